/*
 * Checks under Robolectric that VASTLog passes its output to the SDK's logger and follows the SDK
 * debug switch. An error with a cause must show up under the Belbelix_SDK tag, with a "[VAST] "
 * prefix and the same Throwable. The value given to Belbelix.setDebugMode must be what
 * VASTLog.isDebugMode returns.
 */
package com.belbelix.sdk.vast.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbelix.sdk.Belbelix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VASTLogTest {

    @After
    public void tearDown() {
        // Debug mode is global state, so turning it off after each test keeps one test's setting
        // out of the next.
        Belbelix.setDebugMode(false);
    }

    @Test
    public void errorWithThrowableReachesSdkLogger() {
        IOException cause = new IOException("cause");
        VASTLog.e("boom", cause);

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            lines.add(item.tag + ": " + item.msg);
            if (item.msg.equals("[VAST] boom")) {
                assertEquals(cause, item.throwable);
            }
        }
        assertTrue(lines.toString(), lines.contains("Belbelix_SDK: [VAST] boom"));
        assertFalse(lines.contains("VAST: Failed to log"));
    }

    @Test
    public void sdkDebugSwitchReachesVastLog() {
        Belbelix.setDebugMode(true);
        assertTrue(VASTLog.isDebugMode());
        Belbelix.setDebugMode(false);
        assertFalse(VASTLog.isDebugMode());
    }
}
