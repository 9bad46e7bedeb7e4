package com.altero.pugpig.promoslots;

import java.net.URL;

/**
 * The screen that shows promo slots: told of changes, clicked links and commands.
 */
public interface PromoSlotsManagerDelegate {
    void promoSlotsChanged();

    /**
     * Returns true when the link should still be opened.
     */
    boolean promoSlotDidClickLink(PromoSlot promo, URL url);

    void promoSlotDidExecuteCommand(PromoSlot promo, URL url);
}
