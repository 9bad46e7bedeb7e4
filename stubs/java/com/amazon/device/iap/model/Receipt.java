// Stand-in for the Amazon Appstore SDK's Receipt (IAP v2): the store's record of a purchase; a subscription's
// receipt names the parent SKU and the bought term SKU.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final String termSku;
    private final boolean canceled;

    public Receipt(String receiptId, String sku, String termSku, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.termSku = termSku;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public String getTermSku() {
        return termSku;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
