/*
 * Builds a themed panel that lets the user pick a content font size, either from a segmented
 * control of two or three icons or, when more sizes are configured, from a seek bar between small
 * and large icons. The number of configured font sizes and the text-resize switch decide which
 * widget is shown; when resizing is off or only one size exists, neither gets configured. Either
 * widget reports a zero-based size index, which textSizeChange reads back and passes to
 * PugpigProducts. Theme keys are built from themePrefix, so it must be set before the view is
 * created.
 */
package com.altero.pugpig.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

// Fragment for resizing the content text.

public class ResizeTextFragment extends  Fragment {

	private PPSegmentedControl _textSize;
    private SeekBar _textSizeSeek;

	private PPConfig config = PPConfig.sharedConfig();
    /**
     * Read once when the fragment object is built; onCreateView reads the count again into a local
     * variable.
     */
    private int numFontSizes = config.sharedConfig().fontSizes().size();

	public String themePrefix;

    private void textSizeChange() {
        // The seek bar is assigned only in the continuous branch, so a null bar means the
        // segmented control is the active widget.
        if(_textSizeSeek == null) {
            PugpigProducts.setContentFontSize(_textSize.selectedItem());
        } else {
            PugpigProducts.setContentFontSize(_textSizeSeek.getProgress());
        }

    }

	public Size getPreferredContentSize(){
		Size preferredContentSize;
		// More than three sizes matches the case where the seek bar is shown, which gets 320 dp
		// instead of 175 dp; e.g. if 320 dp converts to 640 px on a 600 px-wide device, the width
		// is 600, and the height is left to wrap content.
		float minWidth = (numFontSizes > 3) ? 320.f : 175.0f;
		float maxWidth = PPTheme.dpToPixels(minWidth);
		float width = (Application.deviceWidth() < maxWidth) ? Application.deviceWidth() : (int) maxWidth;
		preferredContentSize = new Size((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
		return preferredContentSize;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		PPTheme theme = PPTheme.currentTheme();
		View rootView;
        int bgColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.BackgroundColor", themePrefix));
		rootView = inflater.inflate(R.layout.resize_text_fragment,container,false);
        rootView.setBackgroundColor(bgColor);

		// theme and localise the text label
		TextView title = (TextView) rootView.findViewById(R.id.text_resize_label);
		final String titleName = StringUtils.machineFormat("%s.TextResize",themePrefix);
        theme.styleTextViewWithName(title,titleName,20.0f,bgColor);
		PPStringUtils.setTextView(R.string.pugpig_title_textresize_dynamic,title);

		// the segmented control
		_textSize = (PPSegmentedControl) rootView.findViewById(R.id.text_resize);
        LinearLayout seekBarLayout = (LinearLayout) rootView.findViewById(R.id.text_resize_continuous);

		// add the icons here
        ArrayList<Integer> items;
        int numFontSizes = config.sharedConfig().fontSizes().size();

		// Seek bar for more than three sizes, segmented control for two or three, and neither when
		// resizing is disabled or at most one size exists.
		if (numFontSizes > 3 || !config.enableTextResize() || numFontSizes<=1) {
            //Hide segmented control
            _textSize.setVisibility(View.GONE);

            if (numFontSizes>1 && config.enableTextResize()) {
                //Display Continuous
                _textSizeSeek = (SeekBar) rootView.findViewById(R.id.text_resize_seekbar);
                // With n sizes the bar runs from 0 to n-1, so each step maps to one font size
                // index; e.g. 5 sizes give positions 0 to 4.
                _textSizeSeek.setMax(numFontSizes-1);
                _textSizeSeek.setProgress(PugpigProducts.contentFontSize());
                _textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        textSizeChange();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                theme.styleSeekBarWithName(_textSizeSeek,themePrefix);

                final String sliderImageTint = StringUtils.machineFormat("%s.TextResize.Slider.ImageTintColor",themePrefix);
                // Falls back to a colour readable on the panel background when no tint is themed.
                int imageTintColour = theme.colorForKey(sliderImageTint,PPColorUtils.textColorForBackgroundColor(bgColor));

                ImageView smallA = (ImageView) rootView.findViewById(R.id.text_resize_minimum);
                smallA.setImageResource(R.drawable.small);
                theme.setIconForegroundColor(smallA, imageTintColour);

                ImageView largeA = (ImageView) rootView.findViewById(R.id.text_resize_maximum);
                largeA.setImageResource(R.drawable.large);
                theme.setIconForegroundColor(largeA, imageTintColour);
            }


		} else {

            //Display Segmented Control and hide continuous
            _textSize.setVisibility(View.VISIBLE);
            seekBarLayout.setVisibility(View.GONE);
			int spacer = 32;
			_textSize.spacerWidth = (int) (theme.scaleToDisplaySize(spacer));
            items = new ArrayList<>();
			items.add(R.drawable.small);
			// The medium icon is added only when there are three sizes, so item indexes still
			// match font size indexes: 0 small, 1 medium, 2 large, or 0 small, 1 large with two
			// sizes.
			if (numFontSizes > 2) {
				items.add(R.drawable.medium);
			}
			items.add(R.drawable.large);

            _textSize.setItems(items);
			
			int normalColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.NormalColor",themePrefix));
			// NO_COLOR_PROVIDED is returned when no colour is configured for the key
			if(normalColor == ColorUtils.NO_COLOR_PROVIDED){
				normalColor = PPColorUtils.textColorForBackgroundColor(bgColor);
			}
			
			int selectionColor = theme.colorForKey(StringUtils.machineFormat("%s.TextResize.SegmentedControl.SelectionColor",themePrefix));

            // set up actions, text sizes and selected item
            _textSize.setNormalColor(normalColor);
            _textSize.setHighlightedColor(selectionColor);
            _textSize.setSelectedColor(selectionColor);
            _textSize.setSelectedItem(PugpigProducts.contentFontSize());
            // Names textSizeChange as a string, so renaming that method needs this string changed
            // too.
            _textSize.addActionForControlEvents(this,"textSizeChange",2);


        }

        return rootView;
	}

}
