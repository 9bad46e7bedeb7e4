/*
 * Shows the help images as pages of a ViewPager, with a row of dots marking the current page and a
 * close button that finishes the host activity. When the view is created it sizes the pager from
 * the screen, derives one downsampling factor from the first image and hands each page's path and
 * that factor to a new SlideshowItemFragment. Every page change redraws the dots and reports the
 * position to analytics, and on pause the current page goes back to the host through
 * SaveStateListener.
 */
package com.altero.pugpig.products.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private SaveStateListener mCallback;
    private ViewPager mPager;
    private LinearLayout progressContainer;
    private Size maxImageSize = null;
    private int indicatorIconDimension = 0;
    /**
     * These color defaults are replaced from the theme in onCreateView before any dots are drawn.
     */
    private int indicatorIconColor = 0xFFFFFFFF;
    private int selectedIndicatorIconColor = 0xFF000000;
    private int indicatorIconBorderColor = 0xFF000000;
    private int selectedIndicatorIconBorderColor = 0xFF000000;
    private final View.OnClickListener mCloseListener = new View.OnClickListener() {
        public void onClick(View v) {
            getActivity().finish();
        }
    };

    public interface SaveStateListener {
        void saveCurrentPosition(int position);
    }

    /**
     * Shared by every page the adapter creates; 0 until setImageSampleSize runs.
     */
    private int imageSampleSize = 0;

    private GradientDrawable createCircle(int color, int bordercolor) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The stroke width is in pixels, so the border is 2 px whatever the screen density.
        circle.setStroke(2, bordercolor);
        circle.setColor(color);
        return circle;
    }

    /**
     * Needs maxImageSize, which setLayoutParameters sets before calling this. The first image's
     * factor is reused for every page, and with no images the factor is 1.
     */
    private void setImageSampleSize() {
        // Work out a downsampling factor for the expected view size from the first image
        if (SlideshowActivity.assetImages().length > 0) {
            String imageName = SlideshowActivity.assetImages()[0];
            imageSampleSize = PPBitmapUtils.optimalAssetInSampleSize(imageName, (int) maxImageSize.width, (int) maxImageSize.height);
            PPLog.Log("SlideshowFragment: setImageSampleSize %s -> scale %s (max required: %s x %s)",
                    imageName, imageSampleSize, (int) maxImageSize.width, (int) maxImageSize.height);
        }else {
            imageSampleSize = 1;
        }
    }

    /**
     * Always sets maxImageSize to the full screen size first, trims it by the margins only on
     * tablets, and computes the sample size from it before returning. For a tablet in landscape at
     * 1920 x 1200 with a width margin of 100 and a height margin of 60, the limit becomes 1860 x
     * 1100.
     */
    private FrameLayout.LayoutParams setLayoutParameters(boolean istablet) {
        FrameLayout.LayoutParams params;
        int mwidth = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width);
        int mheight = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);
        int orientation = getResources().getConfiguration().orientation;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        maxImageSize = new Size(width, height);
        // Whatever the branch, the sample size is worked out against maxImageSize, which on phones
        // stays the whole screen.
        if (!istablet) {
            // Let the pager wrap its content on phones
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else {
            // On tablets, subtract the configured margins from the screen size
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the margins swap axes
                maxImageSize = new Size(maxImageSize.width -mheight,maxImageSize.height-mwidth);
                params = new FrameLayout.LayoutParams((int) maxImageSize.width, (int) maxImageSize.height);
            } else {
                maxImageSize = new Size(maxImageSize.width-mwidth,maxImageSize.height-mheight);
                params = new FrameLayout.LayoutParams((int) maxImageSize.width, (int) maxImageSize.height);
            }
        }
        setImageSampleSize();
        return(params);
    }

    private void updatePageIndicator(int position) {
        // All dots are rebuilt on each call and share one LayoutParams; with a dimension of 20 px
        // each dot gets 4 px of margin on each side. A position outside the image range leaves
        // every dot unselected.
        progressContainer.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorIconDimension, indicatorIconDimension);
        params.leftMargin = indicatorIconDimension/5;
        params.rightMargin = indicatorIconDimension/5;

        for (int i=0; i < SlideshowActivity.assetImages().length; i++) {
            View v = new View(getContext());
            v.setLayoutParams(params);
            if (i == position) {
                v.setBackground(createCircle(selectedIndicatorIconColor, selectedIndicatorIconBorderColor));
            } else {
                v.setBackground(createCircle(indicatorIconColor, indicatorIconBorderColor));
            }
            progressContainer.addView(v);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallback = (SlideshowFragment.SaveStateListener)context;
        } catch (ClassCastException e) {
            // A host that does not implement SaveStateListener makes attach fail here, since
            // onPause relies on the callback.
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int initialPosition = 0;
        if (getArguments() != null) {
            initialPosition = getArguments().getInt(SlideshowActivity.SAVE_POSITION, 0);
        }
        PPTheme theme = PPTheme.currentTheme();
        View rootView = inflater.inflate(R.layout.slideshow, container, false);
        PPTheme.setMaterialBackgroundColor(rootView, theme.colorForKey("Help.BackgroundColor", Color.WHITE));
        indicatorIconDimension = (int) theme.scaleToDisplayDensity(10);
        indicatorIconColor = theme.colorForKey("Help.Indicator.Icon.Color", Color.WHITE);
        indicatorIconBorderColor = theme.colorForKey("Help.Indicator.Icon.BorderColor", Color.BLACK);
        selectedIndicatorIconColor = theme.colorForKey("Help.Indicator.SelectedIcon.Color", Color.BLACK);
        selectedIndicatorIconBorderColor = theme.colorForKey("Help.Indicator.SelectedIcon.BorderColor", Color.BLACK);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.page_indicator);
        ImageView closeButton = (ImageView) rootView.findViewById(R.id.slideshow_close);
        PPTheme.setIconForegroundColor(closeButton, theme.colorForKey("Help.IconColor", Color.BLACK));
        closeButton.setOnClickListener(mCloseListener);
        mPager = rootView.findViewById(R.id.pager);
        // Sizing the pager also sets imageSampleSize, so it has to come before the adapter, whose
        // getItem passes that value to each page.
        mPager.setLayoutParams(setLayoutParameters(PPTheme.isTablet()));

        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
        mPager.addOnPageChangeListener(this);
        mPager.setCurrentItem(initialPosition);
        // Called directly so the dots and the analytics screen are set for the starting page even
        // when the pager sends no selection event for it.
        onPageSelected(initialPosition);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPager != null) {
            // Detaching the listener stops page events from reaching this fragment once its view
            // is gone.
            mPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updatePageIndicator(position);
        KGAnalyticsManager.sharedInstance().setScreenSlideshow(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the page on screen to the host, which keeps it as the value it writes into its
        // saved state.
        mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows the cached asset list, so an empty Help folder gives an empty
            // pager and no dots.
            return SlideshowActivity.assetImages().length;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            SlideshowItemFragment fragment = new SlideshowItemFragment();
            // Each page gets its path and the shared sample size through create rather than
            // through fragment arguments.
            fragment.create(SlideshowActivity.assetImages()[position], imageSampleSize);
            return fragment;
        }
    }
}
