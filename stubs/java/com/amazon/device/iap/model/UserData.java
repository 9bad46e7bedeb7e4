// Stand-in for the Amazon Appstore SDK's UserData (IAP v2): the signed-in Amazon user.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
