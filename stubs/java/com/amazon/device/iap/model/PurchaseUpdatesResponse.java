// Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse (IAP v2).
package com.amazon.device.iap.model;

import java.util.List;

/**
 * hasMore is fixed at false here. In the Amazon SDK it can be true, and the caller then calls
 * getPurchaseUpdates again for the next batch of receipts.
 */
public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData, List<Receipt> receipts) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
        this.receipts = receipts;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    /** The stand-in's store answers every receipt in one response. */
    public boolean hasMore() {
        return false;
    }
}
