/*
 * Lists the kinds a promo slot can have: Generic, Marketing or Private.
 */
package com.altero.pugpig.promoslots;

public enum PromoSlotTypes {
    Generic,
    Marketing,
    Private
}
