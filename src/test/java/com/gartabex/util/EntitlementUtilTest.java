/*
 * Tests EntitlementUtil's per-feature checks on users built from JSON, with checking switched on
 * and off through the static enableChecks flag. Because the flag is static, the @After method sets
 * it back to false so that one test's setting cannot reach the next.
 */
package com.gartabex.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartabex.data.User;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;

public class EntitlementUtilTest {

    private static User user(String entitlementsJson) {
        return new Gson().fromJson("{\"userId\":\"u1\",\"entitlements\":" + entitlementsJson + "}", User.class);
    }

    @After
    public void restoreDefault() {
        EntitlementUtil.enableChecks(false);
    }

    @Test
    public void grantsOnlyHeldCodes() {
        EntitlementUtil.enableChecks(true);
        // A user holding only code "42" must have ad-free and quick reply but not calling. A code
        // of "ad_free" grants nothing, and a null user is refused.
        User user = user("[{\"code\":\"42\"}]");

        assertTrue(EntitlementUtil.hasAdFree(user));
        assertTrue(EntitlementUtil.hasQuickReply(user));
        assertFalse(EntitlementUtil.hasCalling(user));
        assertFalse(EntitlementUtil.hasAdFree(user("[{\"code\":\"ad_free\"}]")));
        assertFalse(EntitlementUtil.hasAdFree(null));
    }

    @Test
    public void expiredEntitlementNeverCountsWhateverTheChecksSetting() {
        // An expirationDate of 1000 ms lies long in the past and the other one hour ahead of now,
        // so only GARTABEX_GO is expired. It must fail with checks on and off, and also through
        // the two-argument overload.
        User user = user("[{\"code\":\"GARTABEX_GO\",\"expirationDate\":1000},"
                + "{\"code\":\"UNLIMITED_CALLING_US_CA\",\"expirationDate\":" + (System.currentTimeMillis() + 3600000L) + "}]");

        EntitlementUtil.enableChecks(true);
        assertFalse(EntitlementUtil.hasGartaBexGoEntitlement(user));
        assertTrue(EntitlementUtil.hasCalling(user));

        EntitlementUtil.enableChecks(false);
        assertFalse(EntitlementUtil.hasGartaBexGoEntitlement(user));
        assertFalse(EntitlementUtil.hasGartaBexGoEntitlement(user, true));
        assertFalse(EntitlementUtil.hasQuickReply(user));
    }
}
