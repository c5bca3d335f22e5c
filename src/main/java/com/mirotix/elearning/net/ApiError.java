package com.mirotix.elearning.net;

/** A failed API call: the server's error code and the HTTP status (0 when no reply came). */
public final class ApiError {
    public final String code;
    public final int httpStatus;

    public ApiError(String code, int httpStatus) {
        this.code = code;
        this.httpStatus = httpStatus;
    }

    /** True when the stored token is no longer accepted. */
    public boolean isAuthError() {
        return httpStatus == 401 || "unauthorized".equals(code) || "session_expired".equals(code);
    }
}
