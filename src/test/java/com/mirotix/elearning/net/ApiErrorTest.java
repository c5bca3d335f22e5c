/*
 * isAuthError follows the error code, not the HTTP status. With 403 it holds for unauthorized but
 * not forbidden, and network_error with status 0 is not an auth error.
 */
package com.mirotix.elearning.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiErrorTest {
    @Test
    public void authErrorsAreRejectedTokensOnly() {
        assertTrue(new ApiError("invalid_token", 401).isAuthError());
        assertTrue(new ApiError("session_expired", 400).isAuthError());
        assertTrue(new ApiError("unauthorized", 403).isAuthError());
        assertFalse(new ApiError("forbidden", 403).isAuthError());
        assertFalse(new ApiError("network_error", 0).isAuthError());
    }
}
