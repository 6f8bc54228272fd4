package standin.mopub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Stand-in for MoPub's ad server, which MoPubNative asks for native ads (at mopub.example, the
 * default of the "mopub.adserver" setting; the test hosts file maps it to 127.0.0.60). A run gives
 * each ad unit its ads: a static ad (its assets, of which the answer keeps only those the request's
 * "assets" asks for) or a custom event (an ad network adapter's class name and server extras).
 * GET /m/ad?id=&lt;unit&gt; answers the unit's next ad, in turn, or 204 when it has none; its impression
 * and click trackers point back here (/imp, /click). Every request is kept.
 */
public class MoPubAdServer implements HttpHandler {
    public static final String HOST = "mopub.example";

    /** One request: its path and query parameters. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, List<JSONObject>> ads = new HashMap<>();
    private final Map<String, Integer> served = new HashMap<>();
    private HttpServer server;
    private String base;

    public MoPubAdServer start(boolean tls) throws IOException {
        server = StandInServer.start(HOST, tls ? 443 : 80, tls, this);
        base = (tls ? "https://" : "http://") + HOST;
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a static ad with these assets (title, text, ctatext, iconimage, mainimage, starrating, clk). */
    public synchronized void addStaticAd(String adUnitId, Map<String, String> assets) throws JSONException {
        add(adUnitId, new JSONObject().put("server_extras", new JSONObject(assets)));
    }

    /** Adds an ad that MoPubNative loads by running this custom event class with these extras. */
    public synchronized void addCustomEvent(String adUnitId, String className, Map<String, String> serverExtras) throws JSONException {
        add(adUnitId, new JSONObject().put("custom_event_class", className)
                .put("server_extras", new JSONObject(serverExtras)));
    }

    private void add(String adUnitId, JSONObject ad) {
        if (!ads.containsKey(adUnitId)) {
            ads.put(adUnitId, new ArrayList<JSONObject>());
        }
        ads.get(adUnitId).add(ad);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StandInServer.query(exchange.getRequestURI().getRawQuery());
        received.add(new Received(path, params));
        if (!"/m/ad".equals(path)) {
            StandInServer.respond(exchange, 200, "text/plain", "ok");
            return;
        }
        JSONObject ad = next(params.get("id"));
        if (ad == null) {
            StandInServer.respond(exchange, 204, null, null);
            return;
        }
        JSONObject answer = new JSONObject(ad.toString());
        if (!answer.has("custom_event_class") && params.containsKey("assets")) {
            JSONObject extras = answer.getJSONObject("server_extras");
            List<String> asked = Arrays.asList(params.get("assets").split(","));
            List<String> names = new ArrayList<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                names.add(keys.next());
            }
            for (String name : names) {
                if (!asked.contains(name) && !"clk".equals(name)) {
                    extras.remove(name);
                }
            }
        }
        String tracking = "?id=" + params.get("id");
        answer.put("imptracker", new JSONArray().put(base + "/imp" + tracking));
        answer.put("clktracker", new JSONArray().put(base + "/click" + tracking));
        StandInServer.respond(exchange, 200, "application/json", answer.toString());
    }

    private synchronized JSONObject next(String adUnitId) throws JSONException {
        List<JSONObject> unitAds = ads.get(adUnitId);
        if (unitAds == null || unitAds.isEmpty()) {
            return null;
        }
        int turn = served.containsKey(adUnitId) ? served.get(adUnitId) : 0;
        served.put(adUnitId, turn + 1);
        return unitAds.get(turn % unitAds.size());
    }
}
