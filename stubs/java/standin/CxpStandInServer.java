package standin;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the drarino content API ("cxp", https://cxp.example/v2/ and the other
 * environments' hosts, which the test hosts file maps to this server's address). It answers
 * POST /v2/streams/{type}/_pull with the stream and the topics a run gave for that stream type,
 * takes POST /v2/streams/{type}/_push, and records every request. A run may make it answer with
 * the API's error body instead.
 */
public class CxpStandInServer implements HttpHandler {
    private static final Pattern STREAM_PATH = Pattern.compile("^/v2/streams/([^/]+)/_(pull|push)$");

    private final HttpServer server;
    private final Map<String, String> topicsByStream = new ConcurrentHashMap<>();
    private final Map<String, String> psxByStream = new ConcurrentHashMap<>();
    private final List<Exchange> exchanges = new CopyOnWriteArrayList<>();
    private volatile int errorStatus;
    private volatile String errorData;
    private int nextStreamId;

    /** One request as the server got it. */
    public static final class Exchange {
        public final String host;
        public final String streamType;
        public final String action;
        public final JsonObject body;

        Exchange(String host, String streamType, String action, JsonObject body) {
            this.host = host;
            this.streamType = streamType;
            this.action = action;
            this.body = body;
        }
    }

    private CxpStandInServer() throws IOException {
        server = StandInServer.start("cxp.example", 443, true, this);
    }

    public static CxpStandInServer start() throws IOException {
        return new CxpStandInServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** The "topics" object that a pull of this stream type answers with, and the stream's psx. */
    public void setStream(String streamType, String psx, String topicsJson) {
        topicsByStream.put(streamType, topicsJson);
        if (psx != null) {
            psxByStream.put(streamType, psx);
        }
    }

    /** From now on every request is answered {"status":"error","data":data} with this status. */
    public void answerWithError(int status, String data) {
        errorData = data;
        errorStatus = status;
    }

    public List<Exchange> getExchanges() {
        return exchanges;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        Matcher matcher = STREAM_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            StandInServer.respond(exchange, 404, "application/json", error("not found"));
            return;
        }
        String streamType = matcher.group(1);
        String action = matcher.group(2);
        String host = exchange.getRequestHeaders().getFirst("Host");
        exchanges.add(new Exchange(host == null ? null : host.replaceFirst(":\\d+$", ""), streamType, action,
                new JsonParser().parse(body).getAsJsonObject()));

        if (errorStatus != 0) {
            StandInServer.respond(exchange, errorStatus, "application/json", error(errorData));
        } else if ("push".equals(action)) {
            StandInServer.respond(exchange, 200, "application/json", "{\"status\":\"success\",\"data\":null}");
        } else {
            StandInServer.respond(exchange, 200, "application/json", pullAnswer(streamType));
        }
    }

    private synchronized String pullAnswer(String streamType) {
        JsonObject stream = new JsonObject();
        stream.addProperty("type", streamType);
        stream.addProperty("id", streamType + "-" + (++nextStreamId));
        String psx = psxByStream.get(streamType);
        stream.add("psx", psx == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(psx));
        JsonObject data = new JsonObject();
        data.add("stream", stream);
        String topics = topicsByStream.get(streamType);
        data.add("topics", topics == null ? new JsonObject() : new JsonParser().parse(topics));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.add("data", data);
        return answer.toString();
    }

    private static String error(String data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "error");
        answer.addProperty("data", data);
        return answer.toString();
    }
}
