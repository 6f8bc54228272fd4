/*
 * A GartabexRequest whose body carries the activation code together with the SIM's IMSI and serial
 * number. Gson serializes the body as "code", "imsi" and "simSerialNumber".
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Redeems a SIM card's activation code for this SIM.
 */
public class ActivateSimCardGartabexRequest extends GartabexRequest {

    /**
     * Immutable: the fields are set once and only read by serialization.
     */
    public static class ActivateSimCardBody {
        @SerializedName("code")
        private final String code;

        @SerializedName("imsi")
        private final String imsi;

        @SerializedName("simSerialNumber")
        private final String simSerialNumber;

        public ActivateSimCardBody(String code, String imsi, String simSerialNumber) {
            this.code = code;
            this.imsi = imsi;
            this.simSerialNumber = simSerialNumber;
        }
    }

    public ActivateSimCardGartabexRequest(String url, String method, ActivateSimCardBody body) {
        super(url, method, body);
    }
}
