package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Zalnomex GIF API (https://gifapi.example/v1/, com.zalnomex.core.gfycatapi.GfyApi):
 * answers GET categories and categories/recent with the tags the run gives it. It holds the items
 * the run gives it by gfy id: PUT me/gfycats/{id}/{field} and users/{userId}/gfycats/{id}/{field}
 * with {"value": ...} set the item's field, DELETE me/gfycats/{id} removes the item, PUT
 * gfycats/{id}/report and users/{ownerId}/report are recorded; each answers 200, or 404 for an
 * item it does not hold. Anything else is 404.
 */
public final class GifApiServer {
    public static final String HOST = "gifapi.example";

    private static final Pattern CHANGE = Pattern.compile("/v1/(?:me|users/[^/]+)/gfycats/([^/]+)/([^/]+)");
    private static final Pattern ITEM = Pattern.compile("/v1/me/gfycats/([^/]+)");
    private static final Pattern REPORT = Pattern.compile("/v1/(gfycats|users)/([^/]+)/report");

    private final List<String> categories = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> items = new ConcurrentHashMap<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile String recentCategory;
    private HttpServer server;

    public void addCategory(String tagText) {
        categories.add(tagText);
    }

    public void setRecentCategory(String tagText) {
        recentCategory = tagText;
    }

    /** Holds an item with its gfy id and title. */
    public void addItem(String gfyId, String title) {
        JsonObject item = new JsonObject();
        item.addProperty("gfyId", gfyId);
        item.addProperty("title", title);
        items.put(gfyId, item);
    }

    /** The item's fields as changed so far; null if it is not held (never given, or deleted). */
    public JsonObject getItem(String gfyId) {
        return items.get(gfyId);
    }

    /** The paths reported, without /v1/: gfycats/{id}/report or users/{ownerId}/report. */
    public List<String> getReports() {
        return reports;
    }

    public void start() throws IOException {
        server = StandInServer.start(HOST, 443, true, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher change = CHANGE.matcher(path);
        Matcher item = ITEM.matcher(path);
        Matcher report = REPORT.matcher(path);
        if ("PUT".equals(method) && change.matches()) {
            JsonElement value = new JsonParser().parse(StandInServer.readBody(exchange)).getAsJsonObject().get("value");
            boolean held = items.computeIfPresent(change.group(1), (id, fields) -> {
                fields.add(change.group(2), value);
                return fields;
            }) != null;
            StandInServer.respond(exchange, held ? 200 : 404, null, null);
        } else if ("DELETE".equals(method) && item.matches()) {
            StandInServer.respond(exchange, items.remove(item.group(1)) != null ? 200 : 404, null, null);
        } else if ("PUT".equals(method) && report.matches()) {
            if (report.group(1).equals("gfycats") && !items.containsKey(report.group(2))) {
                StandInServer.respond(exchange, 404, null, null);
            } else {
                reports.add(path.substring("/v1/".length()));
                StandInServer.respond(exchange, 200, null, null);
            }
        } else if (!"GET".equals(method)) {
            StandInServer.respond(exchange, 404, null, null);
        } else if (path.equals("/v1/categories")) {
            JsonArray tags = new JsonArray();
            for (String tag : categories) {
                tags.add(category(tag));
            }
            JsonObject list = new JsonObject();
            list.add("tags", tags);
            StandInServer.respond(exchange, 200, "application/json", list.toString());
        } else if (path.equals("/v1/categories/recent") && recentCategory != null) {
            StandInServer.respond(exchange, 200, "application/json", category(recentCategory).toString());
        } else {
            StandInServer.respond(exchange, 404, null, null);
        }
    }

    private static JsonObject category(String tagText) {
        JsonObject category = new JsonObject();
        category.addProperty("tagText", tagText);
        return category;
    }
}
