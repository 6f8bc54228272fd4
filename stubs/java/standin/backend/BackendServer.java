package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.StandInServer;

/**
 * Stands in for the GartaBex REST backend (the server behind com.gartabex.android.network.UrlHelperImpl,
 * which can't be had): an in-memory HAL server at the LIVE base URL of the setting. CAS-like
 * tickets (a ticket-granting ticket for the credentials, service tickets from it, sent back as
 * "Authorization: CASST ticket"; unknown or expired ones get 401), accounts and their personas,
 * password change, devices, the configuration (xmpp_settings and voip_settings as the run sets
 * them), balance and earning ledger, contact matching by address, personas by JID and their last
 * seen time. Paths are those of UrlHelperImpl.
 */
public final class BackendServer {

    /** How long a service ticket is good for; a run may shorten it. */
    public volatile long serviceTicketLifetimeMillis = 30 * 60 * 1000L;
    /** How long a ticket-granting ticket is good for. */
    public volatile long grantingTicketLifetimeMillis = 8 * 60 * 60 * 1000L;

    private final String xmppDomain;
    private final Map<String, Account> accountsById = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final JsonObject configuration = new JsonObject();
    private int nextId = 1;
    private HttpServer server;

    /** One account: credentials, the persona others see, balance, ledger and its addresses. */
    private static final class Account {
        String id;
        String username;
        String email;
        String password;
        String country;
        String currency;
        double balance;
        String personaId;
        String jid;
        String firstName;
        String lastName;
        String avatarUrl;
        long lastSeen;
        boolean banned;
        final List<JsonObject> ledger = new ArrayList<>();
        final List<String> addresses = new ArrayList<>();
        final List<String> tracked = new ArrayList<>();
    }

    private static final class Ticket {
        final String accountId;
        final long expires;
        final boolean granting;

        Ticket(String accountId, long expires, boolean granting) {
            this.accountId = accountId;
            this.expires = expires;
            this.granting = granting;
        }
    }

    private static final class Reply extends Exception {
        final int status;

        Reply(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    /** @param xmppDomain the domain of the JIDs given to new accounts (the XMPP server's). */
    public BackendServer(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    /** Listens at the host and port of this base URL (https: TLS, 443 unless it names a port). */
    public void start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        boolean tls = "https".equals(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
        server = StandInServer.start(uri.getHost(), port, tls, this::handle);
    }

    public void stop() {
        server.stop(0);
    }

    /** What the configuration endpoint answers for xmpp_settings (retry_cap, retry_frequency). */
    public synchronized void setXmppSettings(long retryCap, long retryFrequency) {
        JsonObject xmpp = new JsonObject();
        xmpp.addProperty("retry_cap", retryCap);
        xmpp.addProperty("retry_frequency", retryFrequency);
        configuration.add("xmpp_settings", xmpp);
    }

    /** What the configuration endpoint answers for voip_settings: the SIP proxies of the run. */
    public synchronized void setVoipSettings(String[] proxyAddresses, int proxyPort) {
        JsonObject voip = new JsonObject();
        JsonArray addresses = new JsonArray();
        for (String address : proxyAddresses) {
            addresses.add(address);
        }
        voip.add("proxy_addresses", addresses);
        voip.addProperty("proxy_port", proxyPort);
        voip.addProperty("stun_enable", false);
        voip.addProperty("tls_enabled", false);
        configuration.add("voip_settings", voip);
    }

    /** Credits (or debits) an account, with a ledger entry as the earning ledger lists it. */
    public synchronized void addBalance(String username, double amount, String action, String vendor) {
        Account account = byLogin(username);
        account.balance += amount;
        JsonObject entry = new JsonObject();
        entry.addProperty("action", action);
        entry.addProperty("amount", amount);
        entry.addProperty("created", System.currentTimeMillis());
        entry.addProperty("type", amount >= 0 ? "CREDIT" : "DEBIT");
        entry.addProperty("vendor", vendor);
        account.ledger.add(0, entry);
    }

    /** Adds an address (phone number or e-mail) others find this account by. */
    public synchronized void addAddress(String username, String address) {
        byLogin(username).addresses.add(address);
    }

    /** Forgets every service ticket given so far (as when they run out); ticket-granting tickets stay good. */
    public synchronized void expireServiceTickets() {
        tickets.values().removeIf(ticket -> !ticket.granting);
    }

    public synchronized void ban(String username) {
        byLogin(username).banned = true;
    }

    private Account byLogin(String login) {
        for (Account account : accountsById.values()) {
            if (login != null && (login.equalsIgnoreCase(account.username) || login.equalsIgnoreCase(account.email))) {
                return account;
            }
        }
        return null;
    }

    private Account byJid(String jid) {
        for (Account account : accountsById.values()) {
            if (account.jid.equalsIgnoreCase(jid)) {
                return account;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = (server instanceof com.sun.net.httpserver.HttpsServer ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host");
        try {
            String body = StandInServer.readBody(exchange);
            JsonObject json = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
            JsonElement answer;
            synchronized (this) {
                answer = route(exchange, method, path, query, json, base);
            }
            int status = "POST".equals(method) && answer != null ? 201 : 200;
            StandInServer.respond(exchange, status, "application/json", answer == null ? "{ }" : answer.toString());
        } catch (Reply reply) {
            JsonObject error = new JsonObject();
            error.addProperty("code", reply.getMessage());
            StandInServer.respond(exchange, reply.status, "application/json", error.toString());
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", "BAD_REQUEST");
            StandInServer.respond(exchange, 400, "application/json", error.toString());
        }
    }

    private JsonElement route(HttpExchange exchange, String method, String path, Map<String, String> query,
                              JsonObject json, String base) throws Reply {
        if (method.equals("POST") && path.equals("/v1/tickets")) {
            return grantingTicket(exchange, json, base);
        }
        if (method.equals("POST") && path.equals("/v1/tickets/service")) {
            return serviceTicket(json);
        }
        if (method.equals("DELETE") && path.startsWith("/v1/tickets/")) {
            tickets.remove(path.substring("/v1/tickets/".length()));
            return null;
        }
        if (method.equals("POST") && (path.equals("/users") || path.equals("/users/register"))) {
            return register(json, base);
        }
        Account me = authenticate(exchange);
        me.lastSeen = System.currentTimeMillis();
        if (method.equals("GET") && path.equals("/users/search/me")) {
            return links(base + "/users/" + me.id + "{?projection}");
        }
        if (method.equals("GET") && path.equals("/users/" + me.id)) {
            return user(me, base);
        }
        if (method.equals("PATCH") && path.equals("/users/password")) {
            if (!me.password.equals(string(json, "currentPassword"))) {
                throw new Reply(403, "WRONG_PASSWORD");
            }
            me.password = password(string(json, "newPassword"));
            return null;
        }
        if (method.equals("GET") && path.equals("/users/" + me.id + "/balances")) {
            JsonObject balance = new JsonObject();
            balance.addProperty("currency", me.currency);
            balance.addProperty("balance", me.balance);
            return embedded("userBalances", single(balance));
        }
        if (method.equals("GET") && path.equals("/earning/ledger")) {
            return ledger(me, Integer.parseInt(query.get("page")), Integer.parseInt(query.get("size")));
        }
        if (method.equals("PATCH") && path.equals("/personas/" + me.personaId)) {
            if (json.has("firstName")) {
                me.firstName = string(json, "firstName");
                me.lastName = string(json, "lastName");
            }
            if (json.has("avatarUrl")) {
                me.avatarUrl = string(json, "avatarUrl");
            }
            return persona(me, base);
        }
        if (method.equals("GET") && path.equals("/personas/search/findByJid")) {
            return personas(me, base, query.get("jid"));
        }
        if (method.equals("GET") && path.equals("/personas/search/findByJids")) {
            return personas(me, base, query.get("jids").split(","));
        }
        if (method.equals("GET") && path.equals("/users/" + me.id + "/personas/tracked")) {
            return tracked(me, base, Long.parseLong(query.get("since")));
        }
        if (method.equals("POST") && path.equals("/matchables/search/match")) {
            return match(me, base, json.getAsJsonArray("matchables"));
        }
        if (method.equals("POST") && path.equals("/users/" + me.id + "/matchables/addresses")) {
            me.addresses.add(string(json, "value"));
            return null;
        }
        if (method.equals("DELETE") && path.equals("/users/" + me.id + "/matchables/addresses")) {
            me.addresses.remove(query.get("value"));
            return null;
        }
        if (method.equals("POST") && path.equals("/v2/devices")) {
            String id = String.valueOf(nextId++);
            json.addProperty("user", base + "/users/" + me.id);
            json.add("_links", links(base + "/v2/devices/" + id).get("_links"));
            devices.put(id, json);
            exchange.getResponseHeaders().set("Location", base + "/v2/devices/" + id);
            return json;
        }
        if (path.startsWith("/v2/devices/")) {
            return device(me, method, path.substring("/v2/devices/".length()), json, base);
        }
        if (method.equals("GET") && path.equals("/configuration")) {
            return configuration;
        }
        if (path.startsWith("/blocks") || path.equals("/users/" + me.id + "/conversations")) {
            return messaging(me, method, path, query, json);
        }
        throw new Reply(404, "NOT_FOUND");
    }

    private JsonElement grantingTicket(HttpExchange exchange, JsonObject login, String base) throws Reply {
        Account account = byLogin(string(login, "email"));
        if (account == null || !account.password.equals(string(login, "password"))) {
            throw new Reply(401, "BAD_CREDENTIALS");
        }
        if (account.banned) {
            throw new Reply(403, "USER_BANNED");
        }
        String tgt = "TGT-" + UUID.randomUUID();
        tickets.put(tgt, new Ticket(account.id, System.currentTimeMillis() + grantingTicketLifetimeMillis, true));
        exchange.getResponseHeaders().set("Location", base + "/v1/tickets/" + tgt);
        return ticket(tgt, "TGT");
    }

    private JsonElement serviceTicket(JsonObject body) throws Reply {
        Ticket granting = tickets.get(string(body, "sessionID"));
        if (granting == null || !granting.granting || granting.expires < System.currentTimeMillis()) {
            throw new Reply(401, "TICKET_EXPIRED");
        }
        String st = "ST-" + UUID.randomUUID();
        tickets.put(st, new Ticket(granting.accountId, System.currentTimeMillis() + serviceTicketLifetimeMillis, false));
        JsonObject ticket = ticket(st, "ST");
        ticket.addProperty("appToApp", true);
        ticket.addProperty("asyncMessageMigration", true);
        ticket.addProperty("groupChat", true);
        return ticket;
    }

    private static JsonObject ticket(String value, String type) {
        JsonObject ticket = new JsonObject();
        ticket.addProperty("ticket", value);
        ticket.addProperty("type", type);
        return ticket;
    }

    private Account authenticate(HttpExchange exchange) throws Reply {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Ticket ticket = auth != null && auth.startsWith("CASST ") ? tickets.get(auth.substring(6)) : null;
        if (ticket == null || ticket.granting || ticket.expires < System.currentTimeMillis()) {
            throw new Reply(401, "TICKET_EXPIRED");
        }
        return accountsById.get(ticket.accountId);
    }

    private JsonElement register(JsonObject json, String base) throws Reply {
        String username = string(json, "username");
        if (username == null || !username.matches("[A-Za-z0-9._@+-]{3,}")) {
            throw new Reply(400, "BAD_USERNAME");
        }
        String email = string(json, "email");
        if (byLogin(username) != null || (email != null && byLogin(email) != null)) {
            throw new Reply(409, "USERNAME_TAKEN");
        }
        Account account = new Account();
        account.password = password(string(json, "password"));
        account.id = String.valueOf(nextId++);
        account.personaId = String.valueOf(nextId++);
        account.username = username;
        account.email = email;
        account.jid = username.toLowerCase().replaceAll("[^a-z0-9._-]", "_") + "@" + xmppDomain;
        account.country = json.has("country") ? string(json, "country") : "US";
        account.currency = json.has("currency") ? string(json, "currency") : "USD";
        if (email != null) {
            account.addresses.add(email);
        }
        accountsById.put(account.id, account);
        return user(account, base);
    }

    private static String password(String password) throws Reply {
        if (password == null || password.length() < 6) {
            throw new Reply(400, "BAD_PASSWORD");
        }
        return password;
    }

    private JsonObject user(Account account, String base) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", account.id);
        user.addProperty("username", account.username);
        user.addProperty("email", account.email);
        user.addProperty("country", account.country);
        user.addProperty("balance", account.balance);
        user.addProperty("currencyType", account.currency);
        user.add("entitlements", new JsonArray());
        user.add("currentPersona", persona(account, base));
        user.add("_links", links(base + "/users/" + account.id).get("_links"));
        return user;
    }

    private JsonObject persona(Account account, String base) {
        JsonObject persona = new JsonObject();
        persona.addProperty("id", account.personaId);
        persona.addProperty("jid", account.jid);
        persona.addProperty("firstName", account.firstName);
        persona.addProperty("lastName", account.lastName);
        persona.addProperty("avatarUrl", account.avatarUrl);
        persona.addProperty("lastSeen", String.valueOf(account.lastSeen));
        persona.add("_links", links(base + "/personas/" + account.personaId + "{?projection}").get("_links"));
        return persona;
    }

    /** The personas of these JIDs (unknown ones left out); the caller tracks their last seen from now on. */
    private JsonObject personas(Account me, String base, String... jids) {
        JsonArray found = new JsonArray();
        for (String jid : jids) {
            Account account = byJid(jid);
            if (account != null) {
                track(me, account);
                found.add(persona(account, base));
            }
        }
        return embedded("personas", found);
    }

    private static void track(Account me, Account other) {
        if (!me.tracked.contains(other.id) && !me.id.equals(other.id)) {
            me.tracked.add(other.id);
        }
    }

    private JsonObject tracked(Account me, String base, long since) {
        JsonArray found = new JsonArray();
        for (String id : me.tracked) {
            Account account = accountsById.get(id);
            if (account.lastSeen > since) {
                found.add(persona(account, base));
            }
        }
        return embedded("personas", found);
    }

    /** One matchable per given address that an account (not the caller's) is found by: value is its JID. */
    private JsonObject match(Account me, String base, JsonArray addresses) {
        JsonArray matches = new JsonArray();
        for (JsonElement element : addresses) {
            String address = element.getAsString();
            for (Account account : accountsById.values()) {
                if (account != me && account.addresses.contains(address)) {
                    track(me, account);
                    JsonObject matchable = new JsonObject();
                    matchable.addProperty("matchable", address);
                    matchable.addProperty("type", address.contains("@") ? "EMAIL" : "PSTN");
                    matchable.addProperty("value", account.jid);
                    matchable.addProperty("status", "MATCHED");
                    matches.add(matchable);
                }
            }
        }
        return embedded("matchables", matches);
    }

    private JsonObject ledger(Account me, int page, int size) {
        JsonObject answer = new JsonObject();
        JsonArray entries = new JsonArray();
        for (int i = page * size; i < Math.min(me.ledger.size(), (page + 1) * size); i++) {
            entries.add(me.ledger.get(i));
        }
        answer.add("balanceLedgers", entries);
        answer.addProperty("nextPage", (page + 1) * size < me.ledger.size() ? page + 1 : 0);
        return answer;
    }

    private JsonElement device(Account me, String method, String rest, JsonObject json, String base) throws Reply {
        if (method.equals("GET") && rest.equals("search/mine")) {
            JsonArray mine = new JsonArray();
            for (JsonObject device : devices.values()) {
                if (device.get("user").getAsString().equals(base + "/users/" + me.id)) {
                    mine.add(device);
                }
            }
            return embedded("devices", mine);
        }
        boolean logout = rest.endsWith("/logout");
        JsonObject device = devices.get(logout ? rest.substring(0, rest.length() - "/logout".length()) : rest);
        if (device == null || !device.get("user").getAsString().equals(base + "/users/" + me.id)) {
            throw new Reply(404, "NOT_FOUND");
        }
        if (logout && method.equals("POST")) {
            device.addProperty("pushEnabled", false);
            device.remove("pushToken");
            return null;
        }
        if (method.equals("PATCH")) {
            for (Map.Entry<String, JsonElement> field : json.entrySet()) {
                if (!field.getKey().equals("user")) {
                    device.add(field.getKey(), field.getValue());
                }
            }
            return device;
        }
        throw new Reply(405, "METHOD_NOT_ALLOWED");
    }

    /** Messages the run hands to the archive, oldest first; each owner sees it under its own conversation id. */
    private final List<JsonObject> archive = new ArrayList<>();
    /** JIDs each account (by id) has blocked. */
    private final Map<String, List<String>> blocked = new HashMap<>();
    /** How many archived messages one page of history holds. */
    private static final int HISTORY_PAGE_SIZE = 20;

    /**
     * Keeps a message as the XMPP server's archive would: a group thread (JIDs joined with ",") is
     * its own conversation id; a one-to-one message is filed under the other party's JID.
     */
    public synchronized void archive(String id, String fromJid, String toJid, String thread, String body, long timestamp) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("from", fromJid);
        message.addProperty("to", toJid);
        message.addProperty("thread", thread);
        message.addProperty("body", body);
        message.addProperty("timestamp", timestamp);
        archive.add(message);
    }

    /** Blocks (POST /blocks {jid}, DELETE /blocks?jid=, GET /blocks/search/mine) and history pages. */
    private JsonElement messaging(Account me, String method, String path, Map<String, String> query, JsonObject json)
            throws Reply {
        List<String> mine = blocked.computeIfAbsent(me.id, id -> new ArrayList<>());
        if (method.equals("GET") && path.equals("/blocks/search/mine")) {
            JsonArray blocks = new JsonArray();
            for (String jid : mine) {
                JsonObject block = new JsonObject();
                block.addProperty("jid", jid);
                blocks.add(block);
            }
            return embedded("blocks", blocks);
        }
        if (method.equals("POST") && path.equals("/blocks")) {
            if (!mine.contains(string(json, "jid"))) {
                mine.add(string(json, "jid"));
            }
            return json;
        }
        if (method.equals("DELETE") && path.equals("/blocks")) {
            mine.remove(query.get("jid"));
            return null;
        }
        if (method.equals("GET") && path.startsWith("/users/")) {
            return history(me, query.get("conversationId"), Integer.parseInt(query.getOrDefault("page", "0")));
        }
        throw new Reply(405, "METHOD_NOT_ALLOWED");
    }

    /** One page of the account's messages in a conversation, newest first. */
    private JsonObject history(Account me, String conversationId, int page) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : archive) {
            String from = string(message, "from");
            String to = string(message, "to");
            String thread = string(message, "thread");
            boolean group = thread != null && thread.contains(",");
            boolean involved = me.jid.equalsIgnoreCase(from) || me.jid.equalsIgnoreCase(to)
                    || (group && thread.toLowerCase().contains(me.jid.toLowerCase()));
            String filedUnder = group ? thread : me.jid.equalsIgnoreCase(from) ? to : from;
            if (involved && filedUnder.equalsIgnoreCase(conversationId)) {
                JsonObject copy = message.deepCopy();
                copy.addProperty("conversationId", filedUnder);
                found.add(0, copy);
            }
        }
        JsonArray messages = new JsonArray();
        for (int i = page * HISTORY_PAGE_SIZE; i < Math.min(found.size(), (page + 1) * HISTORY_PAGE_SIZE); i++) {
            messages.add(found.get(i));
        }
        return embedded("messages", messages);
    }

    private static JsonObject links(String self) {
        JsonObject href = new JsonObject();
        href.addProperty("href", self);
        JsonObject links = new JsonObject();
        links.add("self", href);
        JsonObject holder = new JsonObject();
        holder.add("_links", links);
        return holder;
    }

    private static JsonObject embedded(String name, JsonArray items) {
        JsonObject list = new JsonObject();
        list.add(name, items);
        JsonObject holder = new JsonObject();
        holder.add("_embedded", list);
        return holder;
    }

    private static JsonArray single(JsonObject item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
