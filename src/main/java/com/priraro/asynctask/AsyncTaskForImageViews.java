package com.priraro.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import uk.co.priraro.util.Log;
import uk.co.priraro.util.image.ImageCache;

/**
 * Reads the image at the URI off the main thread, through the image cache when one is given,
 * and then shows it in the view. A missing or unreadable image leaves the view as it is.
 */
public class AsyncTaskForImageViews extends AsyncTask<Void, Void, Bitmap> {

	private final Context context;
	private final Uri uri;
	private final ImageView view;
	private final ImageCache cache;

	public AsyncTaskForImageViews(Context context, Uri uri, ImageView view, ImageCache cache) {
		this.context = context.getApplicationContext();
		this.uri = uri;
		this.view = view;
		this.cache = cache;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		if (cache != null) {
			return cache.getBitmap(context, uri);
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e("Could not read image " + uri, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}
}
