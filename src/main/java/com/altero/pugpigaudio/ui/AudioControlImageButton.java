/*
 * Image button that dims its icon while disabled, so the disabled state shows without a separate
 * drawable.
 */
package com.altero.pugpigaudio.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class AudioControlImageButton extends AppCompatImageButton {
    public AudioControlImageButton(Context context) {
        super(context);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioControlImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // 255 is fully opaque; 63 is about a quarter opacity (63/255 ≈ 25%).
        setImageAlpha(enabled ? 255 : 63);
    }
}
