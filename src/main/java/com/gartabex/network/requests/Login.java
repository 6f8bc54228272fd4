/*
 * Login request body in one of two shapes: email and password, or a token sent as code. Both
 * shapes carry the provider's enum name as oauth_provider.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;
import com.gartabex.user.UserService;

/**
 * A login request wrapper class to pass to the API.
 *
 */
public class Login {

    @SerializedName("oauth_provider")
    private String authenticationProvider;

    @SerializedName("code")
    private String authenticationToken;


    private String email;

    private String password;

    /**
     * name() throws NullPointerException if the provider is
     * null.
     */
    public Login(String email, String password, UserService.AuthenticationProvider authenticationProvider) {
        this.email = email;
        this.password = password;
        // Stores the enum constant's declared name rather than the constant, so the JSON value is
        // a plain string.
        this.authenticationProvider = authenticationProvider.name();

    }

    /**
     * Token form: email and password stay null.
     */
    public Login(String authenticationToken, UserService.AuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider.name();
        this.authenticationToken = authenticationToken;
    }
}
