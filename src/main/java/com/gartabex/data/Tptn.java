package com.gartabex.data;

import java.io.Serializable;

/**
 * A phone number the service gave the user.
 */
public class Tptn implements Serializable {

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
