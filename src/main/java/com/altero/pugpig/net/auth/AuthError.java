package com.altero.pugpig.net.auth;

/**
 * An authorisation failure. Codes: -1 unknown, -2 network failure, -3 purchase cancelled,
 * -4 subscription expired, -5 product unavailable, -6 access expired, -7 sign-in failed,
 * -8 purchasing disabled, -9 no internet connection.
 */
public class AuthError extends Exception {

    private final int code;
    private final String customMessage;
    private final Exception originalError;
    private final boolean suppressDisplay;

    public AuthError(int code) {
        this(code, null, null, false);
    }

    public AuthError(int code, String customMessage, Exception originalError, boolean suppressDisplay) {
        super(customMessage != null ? customMessage : "Authorisation error " + code, originalError);
        this.code = code;
        this.customMessage = customMessage;
        this.originalError = originalError;
        this.suppressDisplay = suppressDisplay;
    }

    public int code() {
        return code;
    }

    public String customMessage() {
        return customMessage;
    }

    public Exception originalError() {
        return originalError;
    }

    public boolean shouldSuppressDisplay() {
        return suppressDisplay;
    }
}
