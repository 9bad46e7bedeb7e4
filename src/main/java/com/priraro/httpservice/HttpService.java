package com.priraro.httpservice;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import com.novoda.lib.httpservice.actor.Actor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Runs one HTTP request per intent, one after the other: the action is the method ("GET", "POST",
 * ...), the data the address, the extra PARAMS the parameters (query for GET, form body
 * otherwise) and the extra BODY a JSON body. The Actor named by the extra ACTOR sees the request
 * and the response. With "downloadDirectoryPath" (a directory; the file takes the last path
 * segment) or "writeToUri" (a content URI) the body is stored and DOWNLOAD_COMPLETE is broadcast
 * with the stored file (or URI) as data and the request's extras, and also the action in the
 * extra COMPLETE_ACTION if there is one (the actor then gets no response); on a failure
 * DOWNLOAD_FAILED carries the request intent.
 */
public class HttpService extends IntentService {

	public static final String EXTRA_PARAMS = "novoda.lib.httpservice.extra.PARAMS";
	public static final String EXTRA_ACTOR = "com.priraro.httpservice.extra.ACTOR";
	public static final String EXTRA_BODY = "com.priraro.httpservice.extra.BODY";
	public static final String EXTRA_COMPLETE_ACTION = "com.priraro.httpservice.extra.COMPLETE_ACTION";
	public static final String DOWNLOAD_COMPLETE = "com.novoda.lib.httpservice.action.DOWNLOAD_COMPLETE";
	public static final String DOWNLOAD_FAILED = "com.novoda.lib.httpservice.action.DOWNLOAD_FAILED";

	public HttpService() {
		super(HttpService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Actor actor = createActor(intent.getStringExtra(EXTRA_ACTOR));
		actor.attach(getApplicationContext(), intent);
		HttpContext httpContext = new BasicHttpContext();
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpUriRequest request = buildRequest(intent);
			actor.onPreprocess(request, httpContext);
			HttpResponse response = client.execute(request, httpContext);
			int status = response.getStatusLine().getStatusCode();
			boolean ok = status >= 200 && status < 300;
			if (ok && isDownload(intent)) {
				store(intent, response);
			} else if (ok) {
				actor.onResponseReceived(response);
			} else {
				if (isDownload(intent)) {
					sendBroadcast(new Intent(intent).setAction(DOWNLOAD_FAILED).setComponent(null));
				}
				if (actor.onResponseError(status)) {
					actor.onResponseReceived(response);
				}
			}
			actor.onPostprocess(response, httpContext);
		} catch (Exception e) {
			if (isDownload(intent)) {
				sendBroadcast(new Intent(intent).setAction(DOWNLOAD_FAILED).setComponent(null));
			}
			actor.onThrowable(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private Actor createActor(String className) {
		if (className == null) {
			return new Actor();
		}
		try {
			return (Actor) Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("no actor " + className, e);
		}
	}

	private HttpUriRequest buildRequest(Intent intent) throws IOException {
		String method = intent.getAction() == null ? "GET" : intent.getAction();
		String uri = intent.getData().toString();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		ArrayList<Parcelable> extra = intent.getParcelableArrayListExtra(EXTRA_PARAMS);
		if (extra != null) {
			for (Parcelable p : extra) {
				params.add((NameValuePair) p);
			}
		}
		if ("GET".equals(method) || "DELETE".equals(method)) {
			if (!params.isEmpty()) {
				uri += (uri.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8");
			}
			return "GET".equals(method) ? new HttpGet(uri) : new HttpDelete(uri);
		}
		HttpEntityEnclosingRequestBase request = "PUT".equals(method) ? new HttpPut(uri) : new HttpPost(uri);
		String body = intent.getStringExtra(EXTRA_BODY);
		if (body != null) {
			StringEntity json = new StringEntity(body, "UTF-8");
			json.setContentType("application/json");
			request.setEntity(json);
		} else {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		}
		return request;
	}

	private boolean isDownload(Intent intent) {
		return intent.hasExtra("downloadDirectoryPath") || intent.hasExtra("writeToUri");
	}

	private void store(Intent intent, HttpResponse response) throws IOException {
		Uri target = intent.getParcelableExtra("writeToUri");
		OutputStream out;
		if (target != null) {
			out = getContentResolver().openOutputStream(target);
		} else {
			File dir = new File(intent.getStringExtra("downloadDirectoryPath"));
			dir.mkdirs();
			File file = new File(dir, intent.getData().getLastPathSegment());
			out = new FileOutputStream(file);
			target = Uri.fromFile(file);
		}
		InputStream in = response.getEntity().getContent();
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		// typed as the provider names it, so filters with a data type hear it
		Intent done = new Intent(DOWNLOAD_COMPLETE).setDataAndType(target, getContentResolver().getType(target)).putExtras(intent);
		sendBroadcast(done);
		String completeAction = intent.getStringExtra(EXTRA_COMPLETE_ACTION);
		if (completeAction != null) {
			sendBroadcast(new Intent(completeAction, target).setPackage(getPackageName()));
		}
	}
}
