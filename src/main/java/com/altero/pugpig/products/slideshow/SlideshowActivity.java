/*
 * Hosts the help slideshow: it sets the layout, places a new SlideshowFragment in the container
 * and applies the theme's orientation lock. The fragment reports its page through
 * saveCurrentPosition on pause, the activity writes the last reported page into its saved state,
 * and on recreation that saved bundle becomes the new fragment's arguments so it reopens at that
 * page.
 */
package com.altero.pugpig.products.slideshow;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.StringUtils;

public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener {
    static final String SAVE_POSITION = "current_position";
    private int mCurrentPosition;
    private static String[] mImages;

    /**
     * Lists the Help asset folder once and caches the prefixed paths in a static field shared by
     * all callers; any failure caches an empty array, which is not retried.
     */
    public static String[] assetImages() {
		if (mImages == null) {
            try {
                mImages = Application.assets().list("Help");
                String path = "Help" + "/";
                for (int i = 0; i < mImages.length; i++) {
                    mImages[i] = StringUtils.stringByAppendingPathComponent(path, mImages[i]);
                }
            } catch (Exception exception) {
                mImages = new String[0];
            }
        }
		return mImages;
    }

    private void instantiateFragment(Bundle savedState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        SlideshowFragment slideshowFragment = new SlideshowFragment();
        // On first launch savedState is null, so the fragment gets no arguments and starts at page
        // 0.
        slideshowFragment.setArguments(savedState);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.replace(R.id.containerView, slideshowFragment).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slideshowview);
        instantiateFragment(savedInstanceState);
        PPTheme.currentTheme().setOrientation(this, "Slideshow.LockOrientation");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVE_POSITION, mCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void saveCurrentPosition(int position) {
        mCurrentPosition = position;
    } 
}
