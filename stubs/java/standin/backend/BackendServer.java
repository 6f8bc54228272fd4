package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Stands in for the GartaBex REST backend (the server behind com.gartabex.android.network.UrlHelperImpl,
 * which can't be had): an in-memory HAL server at the LIVE base URL of the setting. CAS-like
 * tickets (a ticket-granting ticket for the credentials, service tickets from it, sent back as
 * "Authorization: CASST ticket"; unknown or expired ones get 401), accounts and their personas,
 * password change, devices, the configuration (xmpp_settings and voip_settings as the run sets
 * them), balance and earning ledger, contact matching by address, personas by JID and their last
 * seen time; numbers (TPTN) from the locales a run adds, invitations, SIM cards and their
 * activation codes, LifeLine forms and their status, products and purchase registration (the
 * store's receipt must be signed with the key the run sets: SHA1withRSA, else it is refused; the
 * product's entitlement is then the account's), the sticker packs an account holds, emojitones
 * with an ETag, analytics uploads, password reset requests, call history (calls as the run records
 * them), read marks (passed on to each message's author through the XMPP server the run wires in),
 * media uploads and downloads, and the files a run gives (sticker images, slides, sounds). Paths are
 * those of UrlHelperImpl.
 */
public final class BackendServer {

    /** How long a service ticket is good for; a run may shorten it. */
    public volatile long serviceTicketLifetimeMillis = 30 * 60 * 1000L;
    /** How long a ticket-granting ticket is good for. */
    public volatile long grantingTicketLifetimeMillis = 8 * 60 * 60 * 1000L;

    /**
     * Told of each service ticket given, with the local part of its account's JID: the XMPP
     * server takes that ticket as the account's password (a run wires it to VysperServer.addUser).
     */
    public volatile java.util.function.BiConsumer<String, String> serviceTicketListener;

    /**
     * Told of each message read (the reader's JID, the JID of the author, the message id): the
     * XMPP server hands the author the reader's read marker (a run wires it to
     * VysperServer.markDisplayed).
     */
    public volatile ReadMarkListener readMarkListener;

    /** Passes one read mark on to a message's author. */
    public interface ReadMarkListener {
        void read(String readerJid, String authorJid, String messageId);
    }

    /** Entries in a page of one conversation's call history. */
    private static final int CALL_LOG_PAGE = 20;

    private final String xmppDomain;
    private final Map<String, Account> accountsById = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final JsonObject configuration = new JsonObject();
    private final Map<String, List<JsonObject>> callLogs = new HashMap<>();
    private final List<com.sun.net.httpserver.Headers> requestHeaders = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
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

    /** The headers of every request so far, oldest first. */
    public synchronized List<com.sun.net.httpserver.Headers> getRequestHeaders() {
        return new ArrayList<>(requestHeaders);
    }

    /** Copies of the devices registered so far, as they stand. */
    public synchronized List<JsonObject> getDevices() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject device : devices.values()) {
            copies.add(device.deepCopy());
        }
        return copies;
    }

    /** The logins a password reset was asked for (the reset mail is not sent), oldest first. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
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

    /** Forgets every ticket given so far, ticket-granting ones too (as when the session runs out). */
    public synchronized void expireTickets() {
        tickets.clear();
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
        Map<String, String> query = StandInServer.query(exchange.getRequestURI().getRawQuery());
        String base = (server instanceof com.sun.net.httpserver.HttpsServer ? "https://" : "http://")
                + exchange.getRequestHeaders().getFirst("Host");
        if (file(exchange, method, path, base)) {
            return;
        }
        try {
            String body = StandInServer.readBody(exchange);
            // IonNetwork sends a request without a body as the JSON text "null"
            JsonElement parsed = body.isEmpty() ? JsonNull.INSTANCE : new JsonParser().parse(body);
            JsonObject json = parsed.isJsonNull() ? new JsonObject() : parsed.getAsJsonObject();
            JsonElement answer;
            synchronized (this) {
                com.sun.net.httpserver.Headers headers = new com.sun.net.httpserver.Headers();
                headers.putAll(exchange.getRequestHeaders());
                requestHeaders.add(headers);
                answer = route(exchange, method, path, query, json, base);
            }
            int status = "POST".equals(method) && answer != null ? 201 : 200;
            StandInServer.respond(exchange, status, "application/json", answer == null ? "{ }" : answer.toString());
        } catch (Reply reply) {
            JsonObject error = new JsonObject();
            error.addProperty("code", reply.getMessage());
            StandInServer.respond(exchange, reply.status, "application/json", reply.status == 304 ? null : error.toString());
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
        if (method.equals("POST") && path.equals("/analytics/events")) {
            return analyticsUpload(json);
        }
        if (method.equals("POST") && path.equals("/users/forgotPassword")) {
            if (byLogin(string(json, "value")) == null) {
                throw new Reply(404, "USER_NOT_FOUND");
            }
            passwordResets.add(string(json, "value"));
            return null;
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
        if (path.startsWith("/blocks") || path.equals("/users/" + me.id + "/conversations")
                || path.equals("/conversations/markAsRead")) {
            return messaging(me, method, path, query, json);
        }
        if (path.equals("/users/" + me.id + "/callLogs") || path.startsWith("/callLogs/")) {
            return callLogs(me, method, path, query, json);
        }
        return serviceRoute(exchange, me, method, path, query, json, base);
    }

    /**
     * A call the SIP server put through (or tried to): it goes into both parties' call history,
     * as a missed call on the callee's side when nobody answered.
     */
    public synchronized void recordCall(String callId, String callerJid, String calleeJid, long timestamp, boolean answered) {
        Account caller = byJid(callerJid);
        Account callee = byJid(calleeJid);
        if (caller != null) {
            callLogsOf(caller).add(0, callLog(callId, calleeJid, timestamp, null, true));
        }
        if (callee != null) {
            callLogsOf(callee).add(0, callLog(callId, callerJid, timestamp, answered ? null : "MISSED", answered));
        }
    }

    private List<JsonObject> callLogsOf(Account account) {
        return callLogs.computeIfAbsent(account.id, id -> new ArrayList<>());
    }

    private static JsonObject callLog(String callId, String otherJid, long timestamp, String callType, boolean read) {
        JsonObject callLog = new JsonObject();
        callLog.addProperty("callId", callId);
        callLog.addProperty("conversationId", otherJid);
        callLog.addProperty("timestamp", timestamp);
        callLog.addProperty("callType", callType);
        callLog.addProperty("read", read);
        return callLog;
    }

    /**
     * The caller's call history, newest first: all of it, the newest cid entries, or a page of
     * CALL_LOG_PAGE of one conversation; marking one as read, deleting some.
     */
    private JsonElement callLogs(Account me, String method, String path, Map<String, String> query, JsonObject json)
            throws Reply {
        List<JsonObject> mine = callLogsOf(me);
        if (method.equals("GET") && path.startsWith("/users/")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject callLog : mine) {
                if (!query.containsKey("conversationId") || query.get("conversationId").equals(string(callLog, "conversationId"))) {
                    found.add(callLog);
                }
            }
            if (query.containsKey("cid")) {
                found = found.subList(0, Math.min(found.size(), Integer.parseInt(query.get("cid"))));
            } else if (query.containsKey("page")) {
                int from = Integer.parseInt(query.get("page")) * CALL_LOG_PAGE;
                found = found.subList(Math.min(found.size(), from), Math.min(found.size(), from + CALL_LOG_PAGE));
            }
            JsonArray answer = new JsonArray();
            for (JsonObject callLog : found) {
                answer.add(callLog);
            }
            return embedded("callLogs", answer);
        }
        if (method.equals("POST") && path.equals("/callLogs/markAsRead")) {
            for (JsonObject callLog : mine) {
                if (callLog.get("callId").getAsString().equals(string(json, "callId"))) {
                    callLog.addProperty("read", json.get("read").getAsBoolean());
                }
            }
            return null;
        }
        if (method.equals("POST") && path.equals("/callLogs/delete")) {
            List<String> ids = new ArrayList<>();
            for (JsonElement id : json.getAsJsonArray("callIds")) {
                ids.add(id.getAsString());
            }
            mine.removeIf(callLog -> ids.contains(callLog.get("callId").getAsString()));
            return null;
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
        if (serviceTicketListener != null) {
            String jid = accountsById.get(granting.accountId).jid;
            serviceTicketListener.accept(jid.substring(0, jid.indexOf('@')), st);
        }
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
        user.add("entitlements", entitlements(account));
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

    // Numbers, invites, SIM cards, LifeLine, the store, stickers, emojitones and analytics.

    private final Map<String, JsonObject> tptnLocales = new LinkedHashMap<>();
    private final Map<String, JsonArray> entitlementsByAccount = new HashMap<>();
    private final Map<String, String> invitesSent = new LinkedHashMap<>();
    private final Map<String, String[]> sims = new HashMap<>();
    private final Map<String, JsonObject> lifeLineStatuses = new LinkedHashMap<>();
    private final Map<String, JsonObject> products = new LinkedHashMap<>();
    private final Map<String, String> registeredOrders = new HashMap<>();
    private final List<JsonObject> stickerPacks = new ArrayList<>();
    private final JsonArray analyticsEvents = new JsonArray();
    private java.security.PublicKey receiptKey;
    private String emojitones;
    private int nextNumber = 1000;

    /** A place numbers are given in (its id, country and area code). */
    public synchronized void addTptnLocale(String id, String country, String areaCode) {
        JsonObject locale = new JsonObject();
        locale.addProperty("id", id);
        locale.addProperty("country", country);
        locale.addProperty("areaCode", areaCode);
        tptnLocales.put(id, locale);
    }

    /** A SIM card the server knows, with the code that activates it. */
    public synchronized void addSim(String iccid, String activationCode) {
        sims.put(iccid, new String[]{"REGISTERED", activationCode});
    }

    /** Sets the status of the account's latest LifeLine submission, as the reviewers would. */
    public synchronized void setLifeLineStatus(String username, String status, String note) {
        JsonObject latest = lifeLineStatuses.get(byLogin(username).id);
        latest.addProperty("status", status);
        latest.addProperty("note", note);
        latest.addProperty("updatedDate", System.currentTimeMillis());
    }

    /** A product on sale, granting the entitlement of this code once bought. */
    public synchronized void addProduct(String productId, String productType, String entitlementCode) {
        JsonObject product = new JsonObject();
        product.addProperty("externalProductId", productId);
        product.addProperty("productType", productType);
        product.addProperty("entitlement", entitlementCode);
        products.put(productId, product);
    }

    /** An entitlement the account holds from now on, as the server's staff would grant it. */
    public synchronized void grantEntitlement(String username, String code) {
        Account account = byLogin(username);
        JsonObject entitlement = new JsonObject();
        entitlement.addProperty("id", code);
        entitlement.addProperty("code", code);
        entitlement.addProperty("created", System.currentTimeMillis());
        JsonArray held = entitlements(account);
        held.add(entitlement);
        entitlementsByAccount.put(account.id, held);
    }

    /**
     * The key the store's receipts are checked against (SHA1withRSA over the receipt data, the
     * signature in Base64); without one every receipt is refused.
     */
    public synchronized void setReceiptKey(java.security.PublicKey key) {
        receiptKey = key;
    }

    /** A sticker pack: free, or held with the entitlement of its code; its stickers' names. */
    public synchronized void addStickerPack(String packId, String code, boolean free, String... stickers) {
        JsonObject data = new JsonObject();
        data.addProperty("pack_id", packId);
        data.addProperty("sticker_url_prefix", "/stickers/" + packId + "/");
        JsonArray names = new JsonArray();
        for (String sticker : stickers) {
            names.add(sticker);
        }
        data.add("sticker_urls", names);
        JsonObject assets = new JsonObject();
        assets.addProperty("type", "sticker");
        assets.add("data", data);
        JsonObject pack = new JsonObject();
        pack.addProperty("id", packId);
        pack.addProperty("code", code);
        pack.addProperty("free", free);
        pack.add("assets", assets);
        stickerPacks.add(pack);
    }

    /** The emojitone packs the server lists ({"emojis": [...]}). */
    public synchronized void setEmojitones(String emojisJson) {
        emojitones = emojisJson;
    }

    public synchronized List<String> getInvitesSent() {
        return new ArrayList<>(invitesSent.keySet());
    }

    public synchronized JsonArray getAnalyticsEvents() {
        return analyticsEvents.deepCopy();
    }

    private JsonElement analyticsUpload(JsonObject json) throws Reply {
        JsonArray events = json.getAsJsonArray("events");
        if (events == null) {
            throw new Reply(400, "NO_EVENTS");
        }
        analyticsEvents.addAll(events);
        return null;
    }

    private JsonArray entitlements(Account account) {
        JsonArray held = entitlementsByAccount.get(account.id);
        return held == null ? new JsonArray() : held;
    }

    private boolean holds(Account account, String code) {
        for (JsonElement entitlement : entitlements(account)) {
            if (code.equals(string(entitlement.getAsJsonObject(), "code"))) {
                return true;
            }
        }
        return false;
    }

    private JsonElement serviceRoute(HttpExchange exchange, Account me, String method, String path,
                                     Map<String, String> query, JsonObject json, String base) throws Reply {
        if (method.equals("POST") && path.equals("/users/" + me.id + "/tptns")) {
            for (JsonObject locale : tptnLocales.values()) {
                if (locale.get("country").getAsString().equalsIgnoreCase(string(json, "country"))) {
                    return giveTptn(me, locale);
                }
            }
            throw new Reply(404, "NO_NUMBERS");
        }
        if (method.equals("GET") && path.equals("/tptns/locales")) {
            JsonArray locales = new JsonArray();
            for (JsonObject locale : tptnLocales.values()) {
                locales.add(locale);
            }
            return embedded("locales", locales);
        }
        if (method.equals("POST") && path.startsWith("/tptns/locales/")) {
            JsonObject locale = tptnLocales.get(path.substring("/tptns/locales/".length()));
            if (locale == null) {
                throw new Reply(404, "NO_NUMBERS");
            }
            return giveTptn(me, locale);
        }
        if (method.equals("POST") && path.equals("/users/" + me.id + "/invites")) {
            int sent = 0;
            for (JsonElement address : json.getAsJsonArray("addresses")) {
                String value = address.getAsString();
                if (value.contains("@") || value.matches("\\+?[0-9]{5,}")) {
                    invitesSent.put(value, me.id);
                    sent++;
                }
            }
            if (sent == 0) {
                throw new Reply(400, "NO_ADDRESSES");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("sent", sent);
            return answer;
        }
        if (path.startsWith("/mvno/sims/")) {
            return sim(me, method, path.substring("/mvno/sims/".length()), json, base);
        }
        if (method.equals("POST") && path.equals("/lifeline/forms")) {
            JsonArray steps = json.getAsJsonArray("steps");
            if (steps == null || steps.size() == 0) {
                throw new Reply(400, "EMPTY_FORM");
            }
            JsonObject status = new JsonObject();
            status.addProperty("submissionId", nextId++);
            status.addProperty("formId", "lifeline");
            status.addProperty("status", "PENDING");
            status.addProperty("createdDate", System.currentTimeMillis());
            status.addProperty("updatedDate", System.currentTimeMillis());
            lifeLineStatuses.put(me.id, status);
            return status;
        }
        if (method.equals("GET") && path.equals("/lifeline/status")) {
            JsonArray statuses = new JsonArray();
            if (lifeLineStatuses.containsKey(me.id)) {
                statuses.add(lifeLineStatuses.get(me.id));
            }
            JsonObject answer = new JsonObject();
            answer.add("statuses", statuses);
            return answer;
        }
        if (method.equals("GET") && path.equals("/products")) {
            JsonArray found = new JsonArray();
            for (JsonObject product : products.values()) {
                String type = query.get("productType");
                if (type == null || type.equals(product.get("productType").getAsString())) {
                    found.add(product);
                }
            }
            return embedded("products", found);
        }
        if (method.equals("POST") && path.equals("/purchases")) {
            return registerPurchase(me, json);
        }
        if (method.equals("GET") && path.equals("/stickers")) {
            JsonArray held = new JsonArray();
            for (JsonObject pack : stickerPacks) {
                if (pack.get("free").getAsBoolean() || holds(me, pack.get("code").getAsString())) {
                    JsonObject copy = pack.deepCopy();
                    JsonObject data = copy.getAsJsonObject("assets").getAsJsonObject("data");
                    data.addProperty("sticker_url_prefix", base + string(data, "sticker_url_prefix"));
                    held.add(copy);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("entitlements", held);
            return answer;
        }
        if (method.equals("GET") && path.equals("/emojitones")) {
            String tag = "\"" + Integer.toHexString(String.valueOf(emojitones).hashCode()) + "\"";
            if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                throw new Reply(304, "NOT_MODIFIED");
            }
            exchange.getResponseHeaders().set("ETag", tag);
            return emojitones == null ? new JsonObject() : new JsonParser().parse(emojitones);
        }
        throw new Reply(404, "NOT_FOUND");
    }

    /** A new number of the locale, which others then find the account by. */
    private JsonObject giveTptn(Account me, JsonObject locale) {
        String number = "+1" + locale.get("areaCode").getAsString() + "555" + (nextNumber++);
        me.addresses.add(number);
        JsonObject tptn = new JsonObject();
        tptn.addProperty("phoneNumber", number);
        return tptn;
    }

    private JsonElement sim(Account me, String method, String iccid, JsonObject json, String base) throws Reply {
        String[] sim = sims.get(iccid);
        if (sim == null) {
            throw new Reply(404, "UNKNOWN_SIM");
        }
        if (method.equals("GET")) {
            JsonObject status = new JsonObject();
            status.addProperty("status", sim[0]);
            return status;
        }
        if (method.equals("POST")) {
            if (!sim[1].equals(string(json, "code")) || !iccid.equals(string(json, "simSerialNumber"))) {
                throw new Reply(400, "BAD_CODE");
            }
            sim[0] = "ACTIVATED";
            JsonObject answer = new JsonObject();
            answer.addProperty("url", base + "/mvno/sims/" + iccid + "/welcome");
            return answer;
        }
        throw new Reply(405, "METHOD_NOT_ALLOWED");
    }

    /**
     * Checks the store's receipt (signed with the receipt key, for this product, an order not
     * registered for another account) and grants the product's entitlement; answers the
     * entitlements the account holds. A receipt sent again by its account is granted once.
     */
    private JsonElement registerPurchase(Account me, JsonObject json) throws Reply {
        String receipt = string(json, "receipt_data");
        String signature = string(json, "receipt_signature");
        if (receipt == null || signature == null || receiptKey == null) {
            throw new Reply(403, "RECEIPT_NOT_SIGNED");
        }
        try {
            java.security.Signature check = java.security.Signature.getInstance("SHA1withRSA");
            check.initVerify(receiptKey);
            check.update(receipt.getBytes(StandardCharsets.UTF_8));
            if (!check.verify(java.util.Base64.getDecoder().decode(signature))) {
                throw new Reply(403, "BAD_SIGNATURE");
            }
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new Reply(403, "BAD_SIGNATURE");
        }
        JsonObject data = new JsonParser().parse(receipt).getAsJsonObject();
        String productId = string(data, "productId");
        JsonObject product = products.get(productId);
        if (product == null || !productId.equals(string(json, "product_id")) || !me.id.equals(string(json, "user_id"))) {
            throw new Reply(400, "RECEIPT_MISMATCH");
        }
        String order = data.has("orderId") ? string(data, "orderId") : string(data, "purchaseToken");
        String holder = registeredOrders.get(order);
        if (holder != null && !holder.equals(me.id)) {
            throw new Reply(409, "ORDER_TAKEN");
        }
        if (holder == null) {
            registeredOrders.put(order, me.id);
            JsonObject entitlement = new JsonObject();
            entitlement.addProperty("id", productId);
            entitlement.addProperty("code", product.get("entitlement").getAsString());
            entitlement.addProperty("created", System.currentTimeMillis());
            JsonArray held = entitlements(me);
            held.add(entitlement);
            entitlementsByAccount.put(me.id, held);
        }
        JsonObject answer = new JsonObject();
        answer.add("entitlements", entitlements(me));
        return answer;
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

    /**
     * Blocks (POST /blocks {jid}, DELETE /blocks?jid=, GET /blocks/search/mine), history pages and
     * read marks (POST /conversations/markAsRead {conversationId, messageIds}, passed on to the authors).
     */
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
        if (method.equals("POST") && path.equals("/conversations/markAsRead")) {
            // a one-to-one conversation's id is its other party's JID, a group's joins its members' JIDs:
            // each member but the reader hears of the messages read, and so does their author
            for (String member : string(json, "conversationId").split(",")) {
                if (!member.equalsIgnoreCase(me.jid) && readMarkListener != null) {
                    for (JsonElement id : json.getAsJsonArray("messageIds")) {
                        readMarkListener.read(me.jid, member, id.getAsString());
                    }
                }
            }
            return null;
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

    // Media uploads and downloads, sticker files, slides and the other files a run gives.

    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> fileRequests = new HashMap<>();
    private final List<String> uploads = new ArrayList<>();

    /**
     * A file served at this path (e.g. /stickers/pack/name, /slides/name, /media/name): under
     * /media/ and /slides/ only to a good service ticket, elsewhere to anyone.
     */
    public synchronized void putFile(String path, byte[] content) {
        files.put(path, content);
    }

    /** The file at this path (an upload's at the path of its URL), or null. */
    public synchronized byte[] getFile(String path) {
        return files.get(path);
    }

    /** The paths of the media uploaded so far, in order. */
    public synchronized List<String> getUploads() {
        return new ArrayList<>(uploads);
    }

    /** How many times the file at this path was fetched. */
    public synchronized int getFileRequests(String path) {
        return fileRequests.getOrDefault(path, 0);
    }

    /**
     * Answers an upload (POST /media, multipart: its mediaFile part is kept under /media/ and its
     * URL answered as mediaUrl) or a fetch of a file; false for any other request.
     */
    private boolean file(HttpExchange exchange, String method, String path, String base) throws IOException {
        boolean upload = method.equals("POST") && path.equals("/media");
        boolean guarded = path.startsWith("/media/") || path.startsWith("/slides/");
        synchronized (this) {
            if (!upload && !(method.equals("GET") && (guarded || files.containsKey(path)))) {
                return false;
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            synchronized (this) {
                if (upload || guarded) {
                    authenticate(exchange);
                }
                if (upload) {
                    Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    if (!parts.containsKey("mediaFile")) {
                        throw new Reply(400, "NO_MEDIA_FILE");
                    }
                    String mediaPath = "/media/" + (nextId++);
                    files.put(mediaPath, parts.get("mediaFile"));
                    uploads.add(mediaPath);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("mediaUrl", base + mediaPath);
                    answer.addProperty("mimeType", new String(parts.get("mimeType"), StandardCharsets.UTF_8));
                    StandInServer.respond(exchange, 201, "application/json", answer.toString());
                    return true;
                }
                byte[] content = files.get(path);
                if (content == null) {
                    throw new Reply(404, "NOT_FOUND");
                }
                fileRequests.merge(path, 1, Integer::sum);
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
                exchange.close();
            }
        } catch (Reply reply) {
            JsonObject error = new JsonObject();
            error.addProperty("code", reply.getMessage());
            StandInServer.respond(exchange, reply.status, "application/json", error.toString());
        }
        return true;
    }

    /** The parts of a multipart body by their form field name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) throws Reply {
        if (contentType == null || !contentType.contains("boundary=")) {
            throw new Reply(400, "NOT_MULTIPART");
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so the file's bytes come through whole.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split > 0 && name.find() && name.start() < split) {
                parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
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
}
