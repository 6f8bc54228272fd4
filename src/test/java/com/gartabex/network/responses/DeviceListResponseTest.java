/*
 * Checks that a device-list JSON body parses with Gson into the class DeviceListResponse names. It
 * also checks that writing that result back to JSON and parsing it again as ListDevicesData keeps
 * the device's ID, OS version, push type, push flag and self link.
 */
package com.gartabex.network.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class DeviceListResponseTest {

    private static final String BODY = "{\"_embedded\":{\"devices\":[{\"deviceUDID\":\"udid-1\","
            + "\"platformOSVersion\":\"14\",\"pushToken\":\"tok\",\"pushType\":2,\"pushEnabled\":true,"
            + "\"_links\":{\"self\":{\"href\":\"https://api.example/devices/7\"}}}]}}";

    @Test
    public void bodyParsesIntoItsClassAndSurvivesARoundTrip() {
        Gson gson = new Gson();
        Object parsed = gson.fromJson(BODY, new DeviceListResponse().getResponseBodyClass());
        // Parses Gson's own output again, so a value lost when the object is written back would
        // fail the asserts for the second element.
        ListDevicesData again = gson.fromJson(gson.toJson(parsed), ListDevicesData.class);

        // The same asserts run on the directly parsed object and on the round-tripped one.
        for (ListDevicesData data : new ListDevicesData[]{(ListDevicesData) parsed, again}) {
            Device device = data.getData().getDevices().get(0);
            assertEquals("udid-1", device.getDeviceID());
            assertEquals("14", device.getAndroidOSVersion());
            assertEquals(2, device.getPushType());
            assertTrue(device.isPushEnabled());
            assertEquals("https://api.example/devices/7", device.getSelfRefString());
        }
    }
}
