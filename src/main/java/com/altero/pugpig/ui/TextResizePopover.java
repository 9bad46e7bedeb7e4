/*
 * Shows a seek bar for picking the content font size as an index into the configured font sizes.
 * User drags are debounced through a shared handler, which applies
 * PugpigProducts.setContentFontSize 100 ms after the last change. A delegate hosts the popover and
 * is destroyed on an outside touch or a configuration change.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.PugpigProducts;

import uk.co.priraro.R;

public class TextResizePopover extends Fragment implements PPPopover {
    private static final int MSG_RESIZE = 1;
    private static final long MSG_DELAY = 100;
    /**
     * The no-argument Handler constructor uses the looper of the thread that first loads this
     * class.
     */
    private static Handler resizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_RESIZE) {
                String TAG = "resize ->  " + msg.arg1;
                PugpigProducts.setContentFontSize(msg.arg1);
            }
        }
    };

    private PPPopoverDelegate delegate = null;

    @BindView(R.id.text_resize_seekbar)
    protected AppCompatSeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The setProgress call in onCreateView reports fromUser as false, so opening the
            // popover does not resize anything.
            if (fromUser) {
                // Pending messages are removed first, so only the last value in each 100 ms window
                // is applied. A drag through 2, 3 and 4 within that window applies only 4.
                resizeHandler.removeCallbacksAndMessages(null);
                Message msg = resizeHandler.obtainMessage(MSG_RESIZE, progress, 0);
                resizeHandler.sendMessageDelayed(msg, MSG_DELAY);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void setContainerSize(Configuration config) {
        if (delegate != null) {
            // The delegate is always sized to fill its parent and centered, whatever the
            // configuration.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER
            );
            delegate.setLayoutParams(params);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.delegate != null)
            delegate.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = PugpigProducts.contentNightMode() ? R.layout.popover_text_resize_slider_night : R.layout.popover_text_resize_slider;
        View view = inflater.inflate(layoutId, container, false);
        ButterKnife.bind(this, view);

        setContainerSize(this.getResources().getConfiguration());

        int len = PPConfig.sharedConfig().fontSizes().size();
        int size = PugpigProducts.contentFontSize();
        // A stored size outside 0..len-1 resets to 0, so with 5 sizes a stored 7 shows as 0.
        // Setting max to len-1 keeps every progress value a valid index.
        size = (size < 0 || size > len - 1) ? 0 : size;
        seekBar.setMax(len - 1);
        seekBar.setProgress(size);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

        return view;
    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        if (delegate != null)
            delegate.destroy();

        return false;
    }

    @Override
    public void setDelegate(PPPopoverDelegate pDelegate) {
        delegate = pDelegate;
    }

    /**
     * The document and the page token do not affect this popover, so both setters do nothing.
     */
    @Override
    public void setDocument(Document document) {

    }

    @Override
    public void setPageToken(PPUniquePageToken token) {

    }
}
