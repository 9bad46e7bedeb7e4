/*
 * Holds one subscription offer: its SKU, an optional description and an availability flag.
 */
package com.altero.pugpig.net.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class KGMultipleStoreSubscription {
	boolean available;
	String sku;
	String description;

	KGMultipleStoreSubscription(@NonNull String sku, @Nullable String description, boolean available) {
		this.sku = sku;
		this.description = description;
		this.available = available;
	}
}
