/*
 * Looks up the sectionTitle view inside the row and stores it in the holder's title field, and
 * clears that field again on unbind.
 */
package com.altero.pugpig.ui.toc;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import uk.co.priraro.R;

public class ToCSectionAdapterPhone$SectionViewHolder_ViewBinding implements Unbinder {
    private ToCSectionAdapterPhone.SectionViewHolder target;

    @UiThread
    public ToCSectionAdapterPhone$SectionViewHolder_ViewBinding(ToCSectionAdapterPhone.SectionViewHolder target,
                                                                View source) {
        this.target = target;

        // A layout without R.id.sectionTitle, or one where that view is not a TextView, throws
        // here instead of leaving title null.
        target.title = Utils.findRequiredViewAsType(source, R.id.sectionTitle, "field 'title'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ToCSectionAdapterPhone.SectionViewHolder target = this.target;
        // Unbinding twice is rejected, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
    }
}
