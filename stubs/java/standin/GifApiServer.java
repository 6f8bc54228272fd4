package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the Zalnomex GIF API (https://gifapi.example/v1/, com.zalnomex.core.gfycatapi.GfyApi):
 * answers GET categories and categories/recent with the tags the run gives it; anything else is
 * 404.
 */
public final class GifApiServer {
    public static final String HOST = "gifapi.example";

    private final List<String> categories = new CopyOnWriteArrayList<>();
    private volatile String recentCategory;
    private HttpServer server;

    public void addCategory(String tagText) {
        categories.add(tagText);
    }

    public void setRecentCategory(String tagText) {
        recentCategory = tagText;
    }

    public void start() throws IOException {
        server = StandInServer.start(HOST, 443, true, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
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
