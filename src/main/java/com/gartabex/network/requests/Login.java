package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;
import com.gartabex.user.UserService;

/**
 * A login request wrapper class to pass to the API.
 *
 */
class Login {

    @SerializedName("oauth_provider")
    private String authenticationProvider;

    @SerializedName("code")
    private String authenticationToken;


    private String email;

    private String password;

    /**
     * Both constructors are private, and name() throws NullPointerException if the provider is
     * null.
     */
    private Login(String email, String password, UserService.AuthenticationProvider authenticationProvider) {
        this.email = email;
        this.password = password;
        this.authenticationProvider = authenticationProvider.name();

    }

    private Login(String authenticationToken, UserService.AuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider.name();
        this.authenticationToken = authenticationToken;
    }
}
