/*
 * Assigns the popover's seekBar field from the source view when constructed. unbind clears the
 * field and the target, and throws if it is called again.
 */
package com.altero.pugpig.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatSeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class TextResizePopover_ViewBinding implements Unbinder {
    private TextResizePopover target;

    @UiThread
    public TextResizePopover_ViewBinding(TextResizePopover target, View source) {
        this.target = target;

        target.seekBar = Utils.findRequiredViewAsType(source, R.id.text_resize_seekbar, "field 'seekBar'", AppCompatSeekBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        // A null target means unbind has already run.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.seekBar = null;

        target = null;
    }
}
