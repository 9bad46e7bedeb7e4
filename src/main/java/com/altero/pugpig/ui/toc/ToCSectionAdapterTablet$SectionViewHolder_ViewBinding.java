/*
 * Looks up the row's root layout, section title and lock icon and stores them in the tablet
 * holder's fields. unbind nulls all three fields and refuses a second call.
 */
package com.altero.pugpig.ui.toc;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class ToCSectionAdapterTablet$SectionViewHolder_ViewBinding implements Unbinder {
    private ToCSectionAdapterTablet.SectionViewHolder target;

    @UiThread
    public ToCSectionAdapterTablet$SectionViewHolder_ViewBinding(ToCSectionAdapterTablet.SectionViewHolder target, View source) {
        this.target = target;

        // Each lookup throws if its id is missing from the row or the view has a different type,
        // so a layout lacking rootView, sectionTitle or section_locked_image fails when the holder
        // is created.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.sectionTitle, "field 'title'", TextView.class);
        target.locked = Utils.findRequiredViewAsType(source, R.id.section_locked_image, "field 'locked'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ToCSectionAdapterTablet.SectionViewHolder target = this.target;
        // The target is cleared on the first call, so any later call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.title = null;
        target.locked = null;
    }
}
