/*
 * Static helpers that answer whether a user holds particular entitlements, returning false for a
 * null user; most ask User.hasEntitlement about a fixed code, one scans the entitlement list
 * itself.
 */
package com.gartabex.util;

import com.gartabex.data.Entitlement;
import com.gartabex.data.User;

import java.util.Iterator;

public class EntitlementUtil {
	private static boolean enableChecks = false;

	public static void enableChecks(boolean enable) {
		enableChecks = enable;
	}

	public static boolean hasAdFree(User user) {
		// Either code grants ad-free; both are checked in turn.
		if (user != null && (user.hasEntitlement("AD_FREE") || user.hasEntitlement("42"))) {
			return true;
		}
		return false;
	}

	public static boolean hasCalling(User user) {
		if (user != null && user.hasEntitlement("UNLIMITED_CALLING_US_CA")) {
			return true;
		}
		return false;
	}

	public static boolean hasEntitlement(User user, String code) {

		// Compares each entitlement's code by equals, returning on the first match; an empty list
		// returns false without iterating.
		if (user != null && user.getEntitlements().size() > 0) {
			Iterator<Entitlement> it = user.getEntitlements().iterator();
			while (it.hasNext()) {
				Entitlement entitlement = it.next();
				if (entitlement.getCode().equals(code)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasGartaBexGoEntitlement(User user) {
		if (user != null && user.hasEntitlement("GARTABEX_GO")) {
			return true;
		}
		return false;
	}

	public static boolean hasGartaBexGoEntitlement(User user, boolean overrideChecks) {
		// overrideChecks is passed straight to User's two-argument hasEntitlement.
		if (user != null && user.hasEntitlement("GARTABEX_GO", overrideChecks)) {
			return true;
		}
		return false;
	}

	public static boolean hasQuickReply(User user) {
		// Ad-free users get quick reply too, so this also reuses hasAdFree.
		if (user != null && (user.hasEntitlement("QUICK_REPLY") || hasAdFree(user))) {
			return true;
		}
		return false;
	}
}
