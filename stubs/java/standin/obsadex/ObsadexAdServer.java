package standin.obsadex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * Stand-in for the obsadex ("clever") ad server at clever.example (https). A request carries its
 * params as p = URL-safe Base64 of a form string, in the query (GET /clever) or the form body
 * (POST /keyword); "clever" in them is the Base64 JSON list [{"p": package, ...}]. /clever answers
 * {"pnlist": [...]} naming the packages asked for; /keyword takes the report and answers
 * {"status": 1}. Answers are URL-safe Base64 of their JSON. Each request's decoded params are kept.
 */
public class ObsadexAdServer implements HttpHandler {
    public static final String HOST = "clever.example";

    /** The decoded params of one request, in the order sent. */
    public static class Received {
        public final String path;
        public final List<String[]> params = new ArrayList<>();

        Received(String path) {
            this.path = path;
        }

        public List<String> values(String name) {
            List<String> out = new ArrayList<>();
            for (String[] p : params) {
                if (p[0].equals(name)) {
                    out.add(p[1]);
                }
            }
            return out;
        }

        /** The "clever" list, decoded. */
        public JSONArray clever() throws Exception {
            return new JSONArray(new String(Base64.getDecoder().decode(values("clever").get(0)), StandardCharsets.UTF_8));
        }
    }

    public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private HttpServer server;

    public ObsadexAdServer start() throws IOException {
        server = StandInServer.start(HOST, 443, true, this);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String form = "POST".equals(exchange.getRequestMethod())
                    ? StandInServer.readBody(exchange) : exchange.getRequestURI().getRawQuery();
            String p = field(form == null ? "" : form, "p");
            if (p == null) {
                StandInServer.respond(exchange, 400, "text/plain", "no p");
                return;
            }
            Received request = new Received(path);
            for (String pair : new String(Base64.getUrlDecoder().decode(p), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.params.add(new String[]{decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
                }
            }
            received.add(request);
            JSONObject answer = new JSONObject();
            if (path.endsWith("/clever")) {
                JSONArray asked = request.clever();
                JSONArray pnlist = new JSONArray();
                for (int i = 0; i < asked.length(); i++) {
                    pnlist.put(new JSONObject().put("p", asked.getJSONObject(i).getString("p")).toString());
                }
                answer.put("pnlist", pnlist);
            } else if (path.endsWith("/keyword")) {
                answer.put("status", 1);
            } else {
                StandInServer.respond(exchange, 404, "text/plain", "unknown path");
                return;
            }
            StandInServer.respond(exchange, 200, "text/plain", Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(answer.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            StandInServer.respond(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private static String field(String form, String name) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return decode(pair.substring(name.length() + 1));
            }
        }
        return null;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }
}
