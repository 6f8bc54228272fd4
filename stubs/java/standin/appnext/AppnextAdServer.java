package standin.appnext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * Stand-in for the Appnext ad server at api.example (https; the test hosts file maps it to
 * 127.0.0.5). A run gives each placement its ads (bannerId, title, desc, urlImg, urlImgWide,
 * storeRating, buttonText, zoneId, category, package). GET /ads?pid=&amp;cat=&amp;cnt= answers
 * {"apps": [...]}: up to cnt of the placement's ads, those of the category when one is asked,
 * each with its click (/click, which sends to the app's store page) and impression (/imp) URLs.
 * GET /img/&lt;name&gt; answers a solid square PNG. Every request is kept.
 */
public class AppnextAdServer implements HttpHandler {
    public static final String HOST = "api.example";
    private static final String BASE = "https://" + HOST;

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
    private final Map<String, List<Map<String, String>>> ads = new HashMap<>();
    private HttpServer server;

    public AppnextAdServer start() throws IOException {
        server = StandInServer.start(HOST, 443, true, this);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL of an image this server makes. */
    public static String image(String name) {
        return BASE + "/img/" + name;
    }

    public synchronized void addAd(String placementId, Map<String, String> ad) {
        if (!ads.containsKey(placementId)) {
            ads.put(placementId, new ArrayList<Map<String, String>>());
        }
        ads.get(placementId).add(ad);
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
        Map<String, String> params = StandInServer.query(exchange.getRequestURI().getRawQuery());
        received.add(new Received(path, params));
        try {
            if ("/ads".equals(path)) {
                StandInServer.respond(exchange, 200, "application/json", answer(params).toString());
            } else if ("/click".equals(path)) {
                exchange.getResponseHeaders().set("Location", "market://details?id=" + params.get("app"));
                StandInServer.respond(exchange, 302, null, null);
            } else if (path.startsWith("/img/")) {
                byte[] png = square();
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.length);
                OutputStream out = exchange.getResponseBody();
                out.write(png);
                out.close();
            } else {
                StandInServer.respond(exchange, 200, "text/plain", "ok");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized JSONObject answer(Map<String, String> params) throws JSONException {
        JSONArray apps = new JSONArray();
        List<Map<String, String>> placementAds = ads.get(params.get("pid"));
        int count = Integer.parseInt(params.get("cnt"));
        String category = params.get("cat");
        for (int i = 0; placementAds != null && i < placementAds.size() && apps.length() < count; i++) {
            Map<String, String> ad = placementAds.get(i);
            if (category == null || category.isEmpty() || category.equals(ad.get("category"))) {
                String banner = ad.get("bannerId");
                apps.put(new JSONObject(ad)
                        .put("urlClick", BASE + "/click?b=" + banner + "&app=" + ad.get("package"))
                        .put("urlImpression", BASE + "/imp?b=" + banner));
            }
        }
        return new JSONObject().put("apps", apps);
    }

    private static byte[] square() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, Color.GRAY.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
