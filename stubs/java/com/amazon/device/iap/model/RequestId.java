// Stand-in for the Amazon Appstore SDK's RequestId (IAP v2): a unique id pairing a request with its response.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
