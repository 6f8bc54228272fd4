/*
 * Gson unwraps the "_embedded" object into DeviceListResponse.ListDevices; the private constructor
 * leaves construction to Gson.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class ListDevicesData {
    @SerializedName("_embedded")
    private DeviceListResponse.ListDevices data;

    private ListDevicesData(){}

    public DeviceListResponse.ListDevices getData() {
        return data;
    }
}
