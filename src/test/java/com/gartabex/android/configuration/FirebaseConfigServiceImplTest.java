/*
 * Checks FirebaseConfigServiceImpl before and after a sync. Until fetched values are active, the
 * getters return the defaults from the app's XML. syncConfig then calls the registered listener on
 * the main looper, and after that the getters return the server values. The service posts its
 * results through a ListenerRunnable on a main-looper Handler, which is why the test runs the main
 * looper after each step.
 */
package com.gartabex.android.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.gartabex.android.ListenerRunnable;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseConfigServiceImplTest {

    @Test
    public void syncConfigDeliversFetchedValuesOnTheUiThreadAndGettersFallBackToTheXmlDefaults() {
        Map<String, String> server = new HashMap<>();
        server.put("maintenance_mode_enabled", "true");
        server.put("compose_settings_max_recipients", "25");
        server.put("nptn_settings_max_nptn_changes_en_us", "5");
        // The server values are set before the service exists. The max-changes key carries a
        // lower-case locale suffix, en_us.
        FirebaseRemoteConfig.setServerValues(server);

        FirebaseConfigServiceImpl config = new FirebaseConfigServiceImpl(RuntimeEnvironment.getApplication(),
                new ListenerRunnable(new Handler(Looper.getMainLooper())));
        // Before a fetch is active: the XML defaults; a locale without a value takes the default entry.
        assertFalse(config.isMaintenanceModeEnabled());
        assertEquals(10, config.getMaxConvoRecepients());
        assertEquals(3, config.getMaxNptnChangeForLocale("en_US"));
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> calls = new ArrayList<>();
        config.registerFireBaseConfigurationListener(new FireBaseConfigurationListener() {
            @Override
            public void onFireBaseConfigurationLoaded() {
                // Records whether the callback ran on the main looper's thread.
                calls.add("loaded on main " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onFireBaseConfigurationLoadingFailed() {
                calls.add("failed");
            }
        });
        config.syncConfig();
        // Runs the posted fetch result and the listener call.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        assertEquals("loaded on main true", calls.get(0));
        assertTrue(config.isMaintenanceModeEnabled());
        assertEquals(25, config.getMaxConvoRecepients());
        // en_US reads the en_us key and gets 5. fr_FR has no key of its own and keeps the default
        // of 3.
        assertEquals(5, config.getMaxNptnChangeForLocale("en_US"));
        assertEquals(3, config.getMaxNptnChangeForLocale("fr_FR"));
        // A key the server never set keeps its XML default of 100.
        assertEquals(100, config.getBlockingMaxContactMethods());
    }
}
