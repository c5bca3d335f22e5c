/*
 * Gson model for the login reply: a token with its expiry string, the signed-in user, and the
 * password_prompt flag.
 */
package com.mirotix.elearning.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {
    public String token;
    @SerializedName("expires_at")
    public String expiresAt;
    public User user;
    @SerializedName("password_prompt")
    public boolean passwordPrompt;
}
