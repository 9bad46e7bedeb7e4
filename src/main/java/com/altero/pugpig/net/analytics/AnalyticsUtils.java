/*
 * Shared helpers for analytics reporting: classify the current user from subscription state, log
 * errors under one tag, and format a document's issue date with a placeholder fallback.
 */
package com.altero.pugpig.net.analytics;

import android.util.Log;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.utils.DateUtils;

public final class AnalyticsUtils {

    public final static String TAG = "Analytics";

    /**
     * Placeholder returned when a value such as the issue date has no source.
     */
    public final static String NA = "na";

    /**
     * Subscriber status wins over a single-issue purchase; a user who is neither is reported as
     * free.
     */
    public final static String getUserType() {
        return SubsManager.isSubscriber() ? UserType.PAID_USER : (SubsManager.isSingleIssuePurchaser() ? UserType.SINGLE_ISSUE_PURCHASER : UserType.FREE_USER);
    }

    public static void logError(String message, Exception error) {
        Log.e(TAG, message, error);
    }

    /**
     * The edition's issue date as yyyyMMdd (UTC), or "na" without a document.
     */
    public static String getIssueDate(Document document) {
        if (document == null) {
            return NA;
        }

        return DateUtils.getFormattedDate(document.issueDate(), DateUtils.Format.yyyyMMdd);
    }

    public interface UserType {
        String FREE_USER = "Free";
        String PAID_USER = "Paid";
        String SINGLE_ISSUE_PURCHASER = "SingleIssue";
    }
}
