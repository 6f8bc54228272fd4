package standin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Play billing service of the device (the Play Store's in-app billing), which
 * can't be had here; IabHelper is its client. It answers unpaid: it has nothing on sale, so every
 * buy answers "item unavailable" and no payment is ever taken. It holds no purchase but those a
 * test gives it (givePurchase), and hands them over as given: checking their signatures is the
 * client's job. Consuming a purchase it doesn't hold answers "item not owned". Without a Google
 * account on the device the Play Store's sign-in is never completed, so billing setup answers
 * "user cancelled".
 */
public final class PlayBillingService {

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final PlayBillingService INSTANCE = new PlayBillingService();

    /** Item type to the purchases held, each {purchase data, signature, token}. */
    private final Map<String, List<String[]>> purchases = new HashMap<String, List<String[]>>();

    public static PlayBillingService get() {
        return INSTANCE;
    }

    public int isBillingSupported(Context context) {
        return AccountManager.get(context).getAccountsByType("com.google").length == 0
                ? RESULT_USER_CANCELED : RESULT_OK;
    }

    public synchronized List<String[]> getPurchases(String itemType) {
        final List<String[]> held = purchases.get(itemType);
        return held == null ? new ArrayList<String[]>() : new ArrayList<String[]>(held);
    }

    public Intent getBuyIntent(String sku, String itemType, String developerPayload) {
        return new Intent().putExtra(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
    }

    public synchronized int consume(String purchaseToken) {
        for (final List<String[]> held : purchases.values()) {
            for (final Iterator<String[]> it = held.iterator(); it.hasNext(); ) {
                if (it.next()[2].equals(purchaseToken)) {
                    it.remove();
                    return RESULT_OK;
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** A test's own call: the service holds this purchase from now on, with the signature given. */
    public synchronized void givePurchase(String itemType, String purchaseData, String signature)
            throws JSONException {
        final String token = new JSONObject(purchaseData).getString("purchaseToken");
        if (!purchases.containsKey(itemType)) {
            purchases.put(itemType, new ArrayList<String[]>());
        }
        purchases.get(itemType).add(new String[] {purchaseData, signature, token});
    }

    /** Drops every purchase given (the service lives as long as the JVM). */
    public synchronized void clear() {
        purchases.clear();
    }
}
