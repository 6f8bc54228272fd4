package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

/**
 * Stands in for the Belbelix insights endpoint (https://signals.example, insights/ClientConfig):
 * POST /v1/config answers a configuration with the public half of an RSA key pair made at start
 * ("encryptionKey", X.509 in Base64), the signal keys the run enables and the upload endpoint;
 * POST /v1/signals takes {"id", "visitorId", "signals": [Base64 RSA blocks]}, decrypts each signal
 * with the private key and keeps it. Anything else is 404.
 */
public final class InsightsServer {
    public static final String HOST = "signals.example";

    private final KeyPair keyPair;
    private final List<String> enabledSignals = new CopyOnWriteArrayList<>();
    private final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final List<String> visitorIds = new CopyOnWriteArrayList<>();
    private final AtomicInteger configRequests = new AtomicInteger();
    private volatile long sendInterval;
    private volatile long sendLimitBytes;
    private HttpServer server;

    public InsightsServer() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    /** The configuration asks for this signal key. */
    public void enableSignal(String key) {
        enabledSignals.add(key);
    }

    /** The configuration's sendInterval and sendLimitBytes (0: left out). */
    public void setSending(long sendInterval, long sendLimitBytes) {
        this.sendInterval = sendInterval;
        this.sendLimitBytes = sendLimitBytes;
    }

    public int getConfigRequests() {
        return configRequests.get();
    }

    /** The decrypted signals received so far, in order. */
    public List<JsonObject> getSignals() {
        return new ArrayList<>(received);
    }

    public List<String> getVisitorIds() {
        return new ArrayList<>(visitorIds);
    }

    public void start() throws IOException {
        server = StandInServer.start(HOST, 443, true, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = StandInServer.readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.respond(exchange, 404, null, null);
        } else if (path.equals("/v1/config")) {
            configRequests.incrementAndGet();
            StandInServer.respond(exchange, 200, "application/json", config().toString());
        } else if (path.equals("/v1/signals")) {
            try {
                JsonObject upload = new JsonParser().parse(body).getAsJsonObject();
                List<JsonObject> signals = new ArrayList<>();
                for (JsonElement line : upload.getAsJsonArray("signals")) {
                    signals.add(new JsonParser().parse(decrypt(line.getAsString())).getAsJsonObject());
                }
                received.addAll(signals);
                visitorIds.add(upload.get("visitorId").getAsString());
                StandInServer.respond(exchange, 200, null, null);
            } catch (RuntimeException | GeneralSecurityException e) {
                StandInServer.respond(exchange, 400, "text/plain", String.valueOf(e));
            }
        } else {
            StandInServer.respond(exchange, 404, null, null);
        }
    }

    private JsonObject config() {
        JsonObject config = new JsonObject();
        config.addProperty("encryptionKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        config.addProperty("endpointUrl", "https://" + HOST + "/v1/signals");
        config.addProperty("collectionState", "ENABLED");
        if (sendInterval > 0) {
            config.addProperty("sendInterval", sendInterval);
        }
        if (sendLimitBytes > 0) {
            config.addProperty("sendLimitBytes", sendLimitBytes);
        }
        JsonArray signals = new JsonArray();
        for (String key : enabledSignals) {
            JsonObject metric = new JsonObject();
            metric.addProperty("key", key);
            metric.addProperty("state", "ENABLED");
            signals.add(metric);
        }
        config.add("signals", signals);
        return config;
    }

    /** Base64 of RSA PKCS#1 v1.5 blocks, one per 245 bytes of text. */
    private String decrypt(String line) throws GeneralSecurityException {
        byte[] data = Base64.getMimeDecoder().decode(line);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int block = 256;
        for (int offset = 0; offset < data.length; offset += block) {
            byte[] plain = cipher.doFinal(data, offset, Math.min(block, data.length - offset));
            text.write(plain, 0, plain.length);
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }
}
