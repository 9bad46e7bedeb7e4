/*
 * Shows one slideshow image, loading the asset at the stored path with the stored sample size as
 * the view is created, or showing no image when no path was set.
 */
package com.altero.pugpig.products.slideshow;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowItemFragment extends Fragment {
    private String mImagePath;
    private int mImageSampleSize;

    /**
     * Must be called before the view is created; the values live only in fields, so an instance
     * the framework recreates with its default constructor has a null path and a sample size of 0.
     */
    public void create(String imagePath, int imageSampleSize) {
        mImagePath = imagePath;
        mImageSampleSize = imageSampleSize;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        int circleMargin = (int) res.getDimension(R.dimen.slideshow_indicator_margin);
        int circleRadius = (int) res.getDimension(R.dimen.slideshow_indicator_radius);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(circleRadius, circleRadius);
        params.setMargins(circleMargin, circleMargin, circleMargin, circleMargin);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.slideshow_item, container, false);
        ImageView imageView = rootView.findViewById(R.id.slideshow_image);
        // Both checks keep a layout without the image view, or a fragment never given a path, from
        // failing.
        if (imageView != null) {
            if (mImagePath != null) {
                PPLog.Log("SlideshowItemFragment: loadScaledAssetBitmap %s (scale %s)", mImagePath, mImageSampleSize);
                imageView.setImageBitmap(PPBitmapUtils.loadScaledAssetBitmap(mImagePath, mImageSampleSize));
            }else {
                imageView.setImageDrawable(null);
            }
        }
        return(rootView);
    }
}
