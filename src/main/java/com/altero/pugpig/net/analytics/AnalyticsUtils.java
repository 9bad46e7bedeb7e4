package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.subs.SubsManager;

public final class AnalyticsUtils {

    public final static String TAG = "Analytics";

    public final static String NA = "na";

    public final static String getUserType() {
        // A subscriber counts as Paid even if also a single-issue purchaser. Everyone else is
        // Free.
        return SubsManager.isSubscriber() ? UserType.PAID_USER : (SubsManager.isSingleIssuePurchaser() ? UserType.SINGLE_ISSUE_PURCHASER : UserType.FREE_USER);
    }

    public interface UserType {
        String FREE_USER = "Free";
        String PAID_USER = "Paid";
        String SINGLE_ISSUE_PURCHASER = "SingleIssue";
    }
}
