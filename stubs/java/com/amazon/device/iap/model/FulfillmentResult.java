// Stand-in for the Amazon Appstore SDK's FulfillmentResult (IAP v2).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
