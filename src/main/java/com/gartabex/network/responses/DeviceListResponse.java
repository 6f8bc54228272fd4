/*
 * Response listing the user's devices, parsed into ListDevicesData; ListDevices maps a "devices"
 * array to Device objects.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The devices registered to the user.
 */
public class DeviceListResponse extends Response {

    public static class ListDevices {
        @SerializedName("devices")
        private List<Device> devices;

        /**
         * Null when the JSON had no "devices" field.
         */
        public List<Device> getDevices() {
            return devices;
        }
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return ListDevicesData.class;
    }
}
