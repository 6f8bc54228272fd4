package standin.belbelix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.StandInServer;

/**
 * Stand-in for the Belbelix ad server (handshake host https://api.mediation.example, base/EndpointMap;
 * the test hosts file maps it to 127.0.0.3). A run gives each ad place its native ads (the "native"
 * assets and the direct URL); ad networks are not rebuilt: every ad is the server's own.
 * POST /v4/handshake?adPlaceId=&amp;deviceId= hands out a handshake key and the endpoint /v4/;
 * POST /v4/mediation answers a SHOW_AD command (or GET_SERVER_AD, whose requestData getAd redeems)
 * for the place's next ad, or GET_CLIENT_AD naming an ad network and its settings, with the place
 * settings a run gives (e.g. nativeVideoAllowed), EMPTY when it has none, ERROR for a handshake key
 * it does not know;
 * POST /v4/getAd answers the ad of a requestData; POST /v4/impression|click|reportClientAd|videoCompleted
 * are kept; GET /beacon/... are the impression and click beacons the ads carry; GET /template answers
 * the layout template a run gives with its ETag and Cache-Control (304 when If-None-Match names that
 * ETag, 500 when there is none). Every request is kept.
 */
public class MediationServer implements HttpHandler {
    public static final String HOST = "api.mediation.example";
    private static final String BASE = "https://" + HOST;

    /** One request: its path, query and JSON body (null for a GET). */
    public static class Received {
        public final String path;
        public final String query;
        public final JSONObject body;

        Received(String path, String query, JSONObject body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private final Map<String, List<JSONObject>> ads = new HashMap<>();
    private final Map<String, JSONObject> serverAds = new HashMap<>();
    private final Set<String> handshakes = new HashSet<>();
    private JSONObject settings = new JSONObject();
    private JSONObject placeSettings;
    private HttpServer server;
    private String template;
    private String templateETag;
    private String templateCacheControl;
    /** The If-None-Match header of each template request (null when absent). */
    public final List<String> templateIfNoneMatch = Collections.synchronizedList(new ArrayList<String>());

    /** The template URL to name in the handshake settings ("TEMPLATE": {"url": ...}). */
    public static final String TEMPLATE_URL = BASE + "/template";

    public MediationServer start() throws IOException {
        server = StandInServer.start(HOST, 443, true, this);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The settings block of every handshake answer (DO_NOT_DISTURB, COOLDOWN, IMPRESSION_CHECKING...). */
    public synchronized void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    /**
     * Queues an ad for an ad place: its "native" assets and the direct URL a click opens. With
     * byGetAd the mediation answer names it by requestData and getAd hands it over.
     */
    public synchronized void addAd(String adPlaceId, JSONObject nativeAssets, String direct, boolean byGetAd)
            throws JSONException {
        addAd(adPlaceId, nativeAssets, new JSONObject().put("direct", direct), byGetAd);
    }

    /** As above, with the whole "url" block (direct and fallback). */
    public synchronized void addAd(String adPlaceId, JSONObject nativeAssets, JSONObject url, boolean byGetAd)
            throws JSONException {
        if (!ads.containsKey(adPlaceId)) {
            ads.put(adPlaceId, new ArrayList<JSONObject>());
        }
        ads.get(adPlaceId).add(new JSONObject().put("native", nativeAssets)
                .put("url", url)
                .put("byGetAd", byGetAd));
    }

    /** The adPlaceSettings block of every mediation answer (nativeVideoAllowed...). */
    public synchronized void setPlaceSettings(JSONObject placeSettings) {
        this.placeSettings = placeSettings;
    }

    /** Queues a GET_CLIENT_AD command for an ad place: the ad network the app builds and its settings. */
    public synchronized void addClientAd(String adPlaceId, String adNetworkId, JSONObject adNetworkSettings)
            throws JSONException {
        if (!ads.containsKey(adPlaceId)) {
            ads.put(adPlaceId, new ArrayList<JSONObject>());
        }
        ads.get(adPlaceId).add(new JSONObject().put("client", new JSONObject()
                .put("adNetworkId", adNetworkId).put("adNetworkSettings", adNetworkSettings)));
    }

    /** The layouts (a JSON array) GET /template answers, with its ETag and Cache-Control; null fails it. */
    public synchronized void setTemplate(String layouts, String eTag, String cacheControl) {
        this.template = layouts;
        this.templateETag = eTag;
        this.templateCacheControl = cacheControl;
    }

    /** Forgets every handshake key it handed out (as after a server restart). */
    public synchronized void forgetHandshakes() {
        handshakes.clear();
    }

    /** The URL of a beacon on this server. */
    public static String beacon(String name) {
        return BASE + "/beacon/" + name;
    }

    /** The requests made to this path. */
    public List<Received> requests(String path) {
        List<Received> out = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            String text = StandInServer.readBody(exchange);
            JSONObject body = text.isEmpty() ? null : new JSONObject(text);
            received.add(new Received(path, query, body));
            if ("/template".equals(path)) {
                template(exchange);
            } else if (path.startsWith("/beacon/")) {
                StandInServer.respond(exchange, 200, "text/plain", "ok");
            } else if (body == null) {
                StandInServer.respond(exchange, 400, "text/plain", "no body");
            } else {
                StandInServer.respond(exchange, 200, "application/json", answer(path, body).toString());
            }
        } catch (JSONException e) {
            StandInServer.respond(exchange, 400, "text/plain", e.getMessage());
        }
    }

    private synchronized void template(HttpExchange exchange) throws IOException {
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        templateIfNoneMatch.add(ifNoneMatch);
        if (template == null) {
            StandInServer.respond(exchange, 500, "text/plain", "no template");
            return;
        }
        exchange.getResponseHeaders().set("ETag", templateETag);
        exchange.getResponseHeaders().set("Cache-Control", templateCacheControl);
        if (templateETag.equals(ifNoneMatch)) {
            StandInServer.respond(exchange, 304, null, null);
        } else {
            StandInServer.respond(exchange, 200, "application/json", template);
        }
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        if ("/v4/handshake".equals(path)) {
            String key = UUID.randomUUID().toString();
            handshakes.add(key);
            return ok(key).put("endpoint", BASE + "/v4/").put("settings", settings);
        }
        JSONObject handshake = body.optJSONObject("handshake");
        String key = handshake == null ? null : handshake.optString("key", null);
        if (!handshakes.contains(key)) {
            return new JSONObject().put("status", "ERROR").put("message", "Unknown handshake");
        }
        String adPlaceId = body.getJSONObject("adPlace").getString("id");
        if ("/v4/mediation".equals(path)) {
            List<JSONObject> queued = ads.get(adPlaceId);
            if (queued == null || queued.isEmpty()) {
                return new JSONObject().put("status", "EMPTY").put("handshake", token(key));
            }
            JSONObject ad = queued.remove(0);
            String mediationToken = UUID.randomUUID().toString();
            JSONObject command;
            if (ad.has("client")) {
                command = new JSONObject().put("command", "GET_CLIENT_AD").put("params", ad.getJSONObject("client"));
            } else if (ad.getBoolean("byGetAd")) {
                String requestData = UUID.randomUUID().toString();
                serverAds.put(requestData, ad);
                command = new JSONObject().put("command", "GET_SERVER_AD")
                        .put("params", new JSONObject().put("requestData", requestData));
            } else {
                command = showAd(ad, mediationToken);
            }
            return ok(key).put("mediationToken", mediationToken)
                    .put("mediation", new JSONArray().put(command)).putOpt("adPlaceSettings", placeSettings);
        }
        if ("/v4/getAd".equals(path)) {
            JSONObject ad = serverAds.remove(body.getString("requestData"));
            if (ad == null) {
                return new JSONObject().put("status", "EMPTY").put("handshake", token(key));
            }
            return ok(key).put("ad", showAd(ad, body.getString("mediationToken")));
        }
        // impression, click, reportClientAd, videoCompleted: kept in received
        return ok(key);
    }

    private static JSONObject showAd(JSONObject ad, String mediationToken) throws JSONException {
        JSONObject callbacks = new JSONObject()
                .put("impression", new JSONArray().put(beacon("impression/" + mediationToken)))
                .put("click", new JSONArray().put(beacon("click/" + mediationToken)));
        return new JSONObject().put("command", "SHOW_AD").put("params", new JSONObject()
                .put("adNetworkId", "belbelix")
                .put("native", ad.getJSONObject("native"))
                .put("url", ad.getJSONObject("url"))
                .put("callbacks", callbacks));
    }

    private static JSONObject ok(String key) throws JSONException {
        return new JSONObject().put("status", "OK").put("handshake", token(key));
    }

    private static JSONObject token(String key) throws JSONException {
        return new JSONObject().put("key", key).put("ttl", 60);
    }
}
