/*
 * Base for toolbar icons. init stores the toolbar, and getActivity casts its context to Activity,
 * so init must come first.
 */
package com.altero.pugpig.ui.toolbar;

import android.app.Activity;

public abstract class AbstractToolbarIcon implements PPToolbarIconsProvider {

    protected PPToolbar toolbar;

    protected Activity getActivity() {
        return (Activity) toolbar.getContext();
    }

    @Override
    public void init(PPToolbar toolbar) {
        this.toolbar = toolbar;
    }

}
