package com.altero.pugpig.ui.toolbar;

/**
 * When the toolbar shows over content. PPConfig indexes values(), so the order is fixed.
 */
public enum PPToolbarVisibility {
    Auto,
    AutoTop,
    Always
}
