/*
 * Stands in for the servers the app talks to, which can't be had here: the VPN service API
 * (BraveTroApi), the account API (explicit and implicit login, password recovery), the order API
 * (register, renew, validate an order), the licence-terms API and the public-IP check. One HTTP
 * server on the loopback address; its state lives in memory while it runs.
 */
package localbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {

    private static final long SECOND = 1000L;
    private static final long DAY = 24 * 60 * 60 * SECOND;
    private static final int TRIAL_DAYS = 7;
    private static final int ACCESS_TOKEN_SECONDS = 3600;
    private static final int ACCOUNT_REFRESH_MINUTES = 15;
    private static final int MAX_LOGIN_FAILURES = 5;
    private static final int LOGIN_LOCKOUT_SECONDS = 900;
    private static final int MAX_RESET_REQUESTS = 3;
    private static final int RESET_WINDOW_SECONDS = 900;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern DEVICE_COUNT = Pattern.compile("\\.(\\d+)_");
    private static final String[] SKU_NAMES = {
            "trial.monthly.3", "trial.monthly.5", "trial.yearly.3", "trial.yearly.5",
            "full.monthly.3", "full.monthly.5", "full.yearly.3", "full.yearly.5"};
    private static final String OPENVPN_TEMPLATE = "client\ndev tun\nproto udp\nremote {$DNS} 1194\n"
            + "resolv-retry infinite\nnobind\npersist-key\npersist-tun\nauth-user-pass\n"
            + "remote-cert-tls server\ncipher AES-256-GCM\nverb 3\n";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    private final HttpServer server;
    private final List<JsonObject> locations = new ArrayList<>();
    private long configsUpdatedAt = System.currentTimeMillis();
    private long lastDeployAt;
    private int eulaVersion = 1;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> orders = new HashMap<>();
    private final Map<String, String> installations = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, int[]> loginFailures = new HashMap<>();
    private final Map<String, Long> lockedUntil = new HashMap<>();
    private final Map<String, List<Long>> resetRequests = new HashMap<>();
    private final Map<String, byte[]> flags = new HashMap<>();
    private final List<Received> received = new ArrayList<>();

    /** One account: made by a registration with a purchase token, or read from an accounts file. */
    public static class Account {
        private final String objectId;
        private final String email;
        private final String password;
        private final String licenseCode;
        private final String accessKey;
        private final String secretKey;
        private String applicationToken;
        private final List<long[]> orderTimes = new ArrayList<>();
        private final List<String> orderSkus = new ArrayList<>();
        private final Set<String> favorites = new LinkedHashSet<>();
        private int eulaVersionAgreed;
        /** False while the account API knows the account but the VPN service doesn't hold it yet. */
        private boolean vpnReady = true;

        Account(String objectId, String email, String password, String licenseCode, String accessKey, String secretKey) {
            this.objectId = objectId;
            this.email = email;
            this.password = password;
            this.licenseCode = licenseCode;
            this.accessKey = accessKey;
            this.secretKey = secretKey;
        }

        public String getLicenseCode() {
            return licenseCode;
        }

        public Set<String> getFavorites() {
            return Collections.unmodifiableSet(favorites);
        }

        /** Each order adds its SKU's period, counted from its own time or from the end of the one before. */
        public long getExpiresAt() {
            long end = 0;
            for (int i = 0; i < orderTimes.size(); i++) {
                end = Math.max(end, orderTimes.get(i)[0]) + periodMillis(orderSkus.get(i));
            }
            return end;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= getExpiresAt();
        }

        public boolean isTrial() {
            return !isExpired() && isTrialSku(orderSkus.get(orderSkus.size() - 1));
        }
    }

    /** One request as it arrived, for a test to read what the app sent. */
    public static class Received {
        public final String method;
        public final String path;
        public final String authorization;
        public final String body;

        Received(String method, String path, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static class Session {
        final Account account;
        final String installationId;

        Session(Account account, String installationId) {
            this.account = account;
            this.installationId = installationId;
        }
    }

    private static class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        Reply(int status, JsonElement json) {
            this(status, json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private BackendServer(int port) throws IOException {
        random.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts the server on 127.0.0.1 at the given port (0: any free port), with the accounts of
     * accountsFile (null: none) and the locations of stubs/localbackend/locations.json (or of the
     * file the system property localbackend.locations names).
     */
    public static BackendServer start(int port, File accountsFile) throws IOException {
        BackendServer backend = new BackendServer(port);
        String locationsPath = System.getProperty("localbackend.locations", "stubs/localbackend/locations.json");
        for (JsonElement e : JsonParser.parseString(readFile(new File(locationsPath))).getAsJsonArray()) {
            backend.locations.add(e.getAsJsonObject());
            if (e.getAsJsonObject().get("private").getAsBoolean()) {
                backend.lastDeployAt = backend.configsUpdatedAt;
            }
        }
        if (accountsFile != null) {
            backend.loadAccounts(accountsFile);
        }
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Registers an account the way the order API does; returns its licence code. */
    public synchronized String registerAccount(String email, String password, String purchaseToken, String sku) {
        JsonObject request = new JsonObject();
        request.addProperty("order_token", purchaseToken);
        request.addProperty("application_temporary_token", randomHex(20));
        request.addProperty("email", email);
        request.addProperty("password", password);
        request.addProperty("merchant_product_id", sku);
        Reply reply = register(request);
        if (reply.status != 201) {
            throw new IllegalStateException("registration refused: " + new String(reply.body, StandardCharsets.UTF_8));
        }
        return accounts.get(email.toLowerCase(Locale.US)).licenseCode;
    }

    public synchronized Account getAccount(String email) {
        return accounts.get(email.toLowerCase(Locale.US));
    }

    /** Moves the account's orders back in time so that its last one ended a minute ago. */
    public synchronized void expireAccount(String email) {
        Account account = getAccount(email);
        long shift = account.getExpiresAt() - System.currentTimeMillis() + 60 * SECOND;
        for (long[] time : account.orderTimes) {
            time[0] -= shift;
        }
    }

    /** Deploys a new private location; returns its object id. */
    public synchronized String addPrivateLocation(String name, String dns, double latitude, double longitude) {
        JsonObject location = new JsonObject();
        String objectId = "loc-" + randomHex(6);
        location.addProperty("objectId", objectId);
        location.addProperty("name", name);
        location.addProperty("dns", dns);
        location.addProperty("alternateDns", dns);
        location.addProperty("flag", "private");
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        location.addProperty("public", false);
        location.addProperty("recommended", false);
        location.addProperty("nearest", false);
        location.addProperty("private", true);
        locations.add(location);
        // A deploy time must move forward even when two come within one millisecond.
        lastDeployAt = Math.max(System.currentTimeMillis(), lastDeployAt + 1);
        configsUpdatedAt = lastDeployAt;
        return objectId;
    }

    /** Publishes new licence terms: accounts that agreed to the old ones get status 2. */
    public synchronized void updateEula() {
        eulaVersion++;
    }

    public synchronized List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    /**
     * Arguments: port, accounts file; or, when started by Maven's exec:java, the system properties
     * localbackend.port and localbackend.accounts.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("localbackend.port", 8080);
        String accounts = args.length > 1 ? args[1] : System.getProperty("localbackend.accounts");
        File accountsFile = accounts != null ? new File(accounts) : null;
        BackendServer backend = start(port, accountsFile);
        System.out.println("Local backend listening on " + backend.getBaseUrl());
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        received.add(new Received(method, path, authorization, body));

        Reply reply;
        try {
            reply = route(method, path.split("/"), body, authorization, exchange);
        } catch (RuntimeException e) {
            reply = error(400, 0, "bad request: " + e);
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply route(String method, String[] p, String body, String authorization, HttpExchange exchange) throws IOException {
        String route = method + " " + String.join("/", p);
        // p[0] is the empty text before the leading slash.
        if (p.length > 2 && p[1].equals("api") && p[2].equals("app")) {
            if (route.equals("GET /api/app/config")) return config();
            // The internet-lock probe: any answer means the internet is reachable.
            if (route.equals("GET /api/app/probe")) return new Reply(200, null);
            if (route.equals("POST /api/app/installations")) return createInstallation(json(body));
            if (route.equals("POST /api/app/auth")) return auth(json(body));
            Session session = session(authorization);
            if (route.equals("GET /api/app/auth")) return loginCheck(session);
            if (route.equals("POST /api/app/logout")) return logout(session, json(body));
            if (p.length == 5 && method.equals("GET") && p[3].equals("vpnlocations")) return vpnLocations(session, p[4]);
            if (p.length == 6 && p[3].equals("vpnlocations") && p[5].equals("favorite")) return favorite(session, method, p[4]);
        }
        if (p.length == 5 && method.equals("POST") && p[1].equals("api") && p[2].equals("identity")) {
            if (p[4].equals("login")) return explicitLogin(json(body));
            if (p[4].equals("implicit")) return implicitLogin(json(body));
        }
        if (route.equals("POST /api/account/requests/password/recovery")) return passwordRecovery(json(body));
        if (route.equals("POST /in-app-purchase/orders")) {
            JsonObject request = json(body);
            return request.has("account_hash_id") ? renew(request) : register(request);
        }
        if (route.equals("POST /in-app-purchase/orders/validation")) return validateOrder(json(body));
        if (p.length == 4 && method.equals("GET") && p[1].equals("eula") && p[2].equals("statuses")) return eulaStatus(p[3]);
        if (route.equals("POST /eula/agreements")) return eulaAgreement(json(body));
        if (route.equals("GET /ip")) {
            JsonObject ip = new JsonObject();
            // Gives the caller's address as this loopback-bound server sees it, which is a
            // loopback address, where a public-IP check reports the address the internet sees.
            ip.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            return new Reply(200, ip);
        }
        if (p.length == 3 && method.equals("GET") && p[1].equals("flags") && p[2].endsWith(".png")) {
            return new Reply(200, flag(p[2].substring(0, p[2].length() - 4)), "image/png");
        }
        return error(404, 0, "no such endpoint: " + route);
    }

    // ---------------------------------------------------------------- VPN service API

    private Reply config() {
        JsonObject config = new JsonObject();
        config.addProperty("wr_android_automatic_protocol", "ikev2");
        config.addProperty("openvpnTemplate", OPENVPN_TEMPLATE);
        config.addProperty("vpnConfigsUpdatedAt", formatUtc(configsUpdatedAt));
        config.addProperty("accountRefreshInterval", ACCOUNT_REFRESH_MINUTES);
        config.addProperty("b_link_forgot_password", getBaseUrl() + "/account/password");
        for (int i = 0; i < 4; i++) {
            config.addProperty("wr_android_trial_sub" + (i + 1), "localbackend." + SKU_NAMES[i] + "_");
            config.addProperty("wr_android_full_sub" + (i + 1), "localbackend." + SKU_NAMES[i + 4] + "_");
        }
        for (String api : new String[]{"consumer", "order", "eula"}) {
            config.addProperty("wr_" + api + "_api_base_uri", getBaseUrl());
            config.addProperty("wr_ga_" + api + "_api_base_uri", getBaseUrl());
        }
        JsonObject data = new JsonObject();
        data.add("config", config);
        return new Reply(200, wrap("data", data));
    }

    private Reply createInstallation(JsonObject request) {
        String installationId = string(request, "installationId");
        if (installationId == null) {
            installationId = randomHex(8);
        }
        if (installations.containsKey(installationId)) {
            return error(409, 1, "installation exists");
        }
        installations.put(installationId, string(request, "deviceToken"));
        JsonObject data = new JsonObject();
        data.addProperty("installationId", installationId);
        return new Reply(201, wrap("data", data));
    }

    private Reply auth(JsonObject request) {
        String installationId = string(request, "installationId");
        if (installationId == null || !installations.containsKey(installationId)) {
            return error(403, 1, "installation not found");
        }
        Account account = accountByLicense(string(request, "licenseCode"));
        if (account == null) {
            return error(403, 2, "invalid licence code");
        }
        if (!account.vpnReady) {
            return error(403, 12, "account not yet set up on the VPN service");
        }
        // Each installation holds one session; the account's other installations count against
        // the number of devices its SKU covers.
        Set<String> others = new LinkedHashSet<>();
        for (Session s : sessions.values()) {
            if (s.account == account && !s.installationId.equals(installationId)) {
                others.add(s.installationId);
            }
        }
        if (others.size() >= deviceLimit(account)) {
            return error(403, 3, "too many open sessions");
        }
        sessions.values().removeIf(s -> s.installationId.equals(installationId));
        String token = randomHex(24);
        sessions.put(token, new Session(account, installationId));

        JsonObject data = new JsonObject();
        JsonObject jwt = new JsonObject();
        jwt.addProperty("token", token);
        data.add("jwt", jwt);
        JsonObject vpn = new JsonObject();
        vpn.addProperty("accessKey", account.accessKey);
        vpn.addProperty("secretKey", account.secretKey);
        data.add("vpn", vpn);
        JsonObject user = new JsonObject();
        user.addProperty("objectId", account.objectId);
        user.addProperty("email", account.email);
        data.add("user", user);
        return withAccount(new Reply(200, wrap("data", data)), account);
    }

    private Reply loginCheck(Session session) {
        if (session == null) {
            return error(401, 1, "no session token");
        }
        if (session.account.isExpired()) {
            return withAccount(error(401, 5, "account expired"), session.account);
        }
        return withAccount(new Reply(200, null), session.account).header("X-SVPNAPI-Last-Deploy-At", lastDeploy());
    }

    private Reply logout(Session session, JsonObject request) {
        if (session == null) {
            return error(401, 1, "no session token");
        }
        String installationId = string(request, "installationId");
        if (installationId == null || !installations.containsKey(installationId)) {
            return error(400, 1, "installation not found");
        }
        if (!installationId.equals(session.installationId)) {
            return error(400, 2, "installation does not belong to the session");
        }
        sessions.values().remove(session);
        return withAccount(new Reply(200, new JsonObject()), session.account);
    }

    private Reply vpnLocations(Session session, String filter) {
        if (session == null) {
            return error(401, 1, "no session token");
        }
        Account account = session.account;
        if (account.isExpired()) {
            return withAccount(error(403, 5, "account expired"), account);
        }
        JsonObject groups = new JsonObject();
        for (String group : filter.split(",")) {
            if (group.equals("nearest")) {
                for (JsonObject l : locations) {
                    if (l.get("nearest").getAsBoolean()) {
                        groups.add("nearest", location(l));
                        break;
                    }
                }
                continue;
            }
            JsonArray list = new JsonArray();
            for (JsonObject l : locations) {
                boolean in = group.equals("favorite")
                        ? account.favorites.contains(l.get("objectId").getAsString())
                        : l.has(group) && l.get(group).getAsBoolean();
                if (in) {
                    list.add(location(l));
                }
            }
            groups.add(group, list);
        }
        JsonObject data = new JsonObject();
        data.add("vpnlocations", groups);
        return withAccount(new Reply(200, wrap("data", data)), account).header("X-SVPNAPI-Last-Deploy-At", lastDeploy());
    }

    private Reply favorite(Session session, String method, String locationId) {
        if (session == null) {
            return error(401, 1, "no session token");
        }
        Account account = session.account;
        if (account.isExpired()) {
            return withAccount(new Reply(200, new JsonObject()), account);
        }
        boolean known = false;
        for (JsonObject l : locations) {
            known |= l.get("objectId").getAsString().equals(locationId);
        }
        if (method.equals("POST")) {
            if (!known) {
                return error(404, 1, "location not found");
            }
            if (!account.favorites.add(locationId)) {
                return error(409, 2, "already a favorite");
            }
        } else if (method.equals("DELETE")) {
            if (!account.favorites.remove(locationId)) {
                return error(404, 1, "favorite not found");
            }
        } else {
            return error(405, 0, "method not allowed");
        }
        return withAccount(new Reply(200, new JsonObject()), account);
    }

    // ---------------------------------------------------------------- account API

    private Reply explicitLogin(JsonObject request) {
        String email = string(request, "CustomerIdentifier");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return new Reply(400, fieldError("CustomerIdentifier", "The CustomerIdentifier field is not a valid e-mail address."));
        }
        email = email.toLowerCase(Locale.US);
        long now = System.currentTimeMillis();
        Long locked = lockedUntil.get(email);
        if (locked != null && locked > now) {
            return lockedOut(locked - now);
        }
        Account account = accounts.get(email);
        if (account == null || !account.password.equals(string(request, "Password"))) {
            int[] failures = loginFailures.computeIfAbsent(email, k -> new int[1]);
            if (++failures[0] >= MAX_LOGIN_FAILURES) {
                failures[0] = 0;
                lockedUntil.put(email, now + LOGIN_LOCKOUT_SECONDS * SECOND);
                return lockedOut(LOGIN_LOCKOUT_SECONDS * SECOND);
            }
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            return new Reply(401, error);
        }
        loginFailures.remove(email);
        return loginResponse(account);
    }

    private Reply implicitLogin(JsonObject request) {
        String token = string(request, "ApplicationToken");
        for (Account account : accounts.values()) {
            if (token != null && token.equals(account.applicationToken)) {
                return loginResponse(account);
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "invalid_grant");
        return new Reply(401, error);
    }

    private Reply passwordRecovery(JsonObject request) {
        String email = string(request, "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return new Reply(400, fieldError("Email", "The Email field is not a valid e-mail address."));
        }
        long now = System.currentTimeMillis();
        List<Long> times = resetRequests.computeIfAbsent(email.toLowerCase(Locale.US), k -> new ArrayList<>());
        times.removeIf(t -> t <= now - RESET_WINDOW_SECONDS * SECOND);
        if (times.size() >= MAX_RESET_REQUESTS) {
            return lockedOut(times.get(0) + RESET_WINDOW_SECONDS * SECOND - now);
        }
        times.add(now);
        return new Reply(202, null);
    }

    private Reply loginResponse(Account account) {
        long now = System.currentTimeMillis() / SECOND;
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", getBaseUrl());
        claims.addProperty("sub", account.objectId);
        claims.addProperty("email", account.email);
        claims.addProperty("SecureWifiId", account.licenseCode);
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + ACCESS_TOKEN_SECONDS);
        JsonObject login = new JsonObject();
        login.addProperty("access_token", signedJwt(claims));
        login.addProperty("expires_in", ACCESS_TOKEN_SECONDS);
        login.addProperty("token_type", "Bearer");
        return new Reply(200, login);
    }

    // ---------------------------------------------------------------- order API

    private Reply register(JsonObject request) {
        String token = string(request, "order_token");
        String sku = string(request, "merchant_product_id");
        String email = string(request, "email");
        String password = string(request, "password");
        if (token == null || sku == null) {
            return orderError(400, 7001, "order_token and merchant_product_id are required");
        }
        if (email == null || !EMAIL.matcher(email).matches()) {
            return orderError(400, 7016, "invalid email address");
        }
        if (password == null || !validPassword(password)) {
            return orderError(400, 7019, "invalid password");
        }
        if (accounts.containsKey(email.toLowerCase(Locale.US))) {
            return orderError(409, 7013, "an account exists with this email address");
        }
        if (orders.containsKey(token)) {
            return orderError(409, 7002, "the order is already registered");
        }
        Account account = newAccount(email, password, null);
        account.applicationToken = string(request, "application_temporary_token");
        addOrder(account, token, sku, System.currentTimeMillis());
        return orderError(201, 0, "account created");
    }

    private Reply renew(JsonObject request) {
        String token = string(request, "order_token");
        String sku = string(request, "merchant_product_id");
        if (token == null || sku == null) {
            return orderError(400, 7001, "order_token and merchant_product_id are required");
        }
        Account account = accountByLicense(string(request, "account_hash_id"));
        if (account == null) {
            return orderError(404, 7014, "no account holds this licence");
        }
        Account holder = orders.get(token);
        if (holder != null && holder != account) {
            return orderError(409, 7002, "the order belongs to another account");
        }
        if (holder == null) {
            addOrder(account, token, sku, System.currentTimeMillis());
        }
        return orderError(201, 0, "licence renewed");
    }

    private Reply validateOrder(JsonObject request) {
        Account account = orders.get(string(request, "order_token"));
        if (account == null) {
            return orderError(404, 7014, "no account holds this order");
        }
        JsonObject email = new JsonObject();
        email.addProperty("email", account.email);
        return new Reply(200, email);
    }

    // ---------------------------------------------------------------- licence-terms API

    private Reply eulaStatus(String licenseCode) {
        Account account = accountByLicense(licenseCode);
        if (account == null) {
            return orderError(404, 0, "licence not found");
        }
        int status = account.eulaVersionAgreed == eulaVersion ? 1 : account.eulaVersionAgreed > 0 ? 2 : 0;
        JsonObject reply = new JsonObject();
        reply.addProperty("status_code", status);
        return new Reply(200, reply);
    }

    private Reply eulaAgreement(JsonObject request) {
        Session session = sessions.get(string(request, "session_token"));
        JsonObject reply = new JsonObject();
        if (session == null) {
            reply.addProperty("status", "session not found");
            return new Reply(401, reply);
        }
        if (!session.account.licenseCode.equals(string(request, "safer_license_id"))) {
            reply.addProperty("status", "licence does not belong to the session");
            return new Reply(403, reply);
        }
        if (!request.has("eula_accepted") || request.get("eula_accepted").getAsInt() != 1) {
            reply.addProperty("status", "not accepted");
            reply.addProperty("eula_created", "false");
            return new Reply(400, reply);
        }
        session.account.eulaVersionAgreed = eulaVersion;
        reply.addProperty("status", "created");
        reply.addProperty("eula_created", "true");
        return new Reply(201, reply);
    }

    // ---------------------------------------------------------------- state

    private void loadAccounts(File file) throws IOException {
        for (JsonElement e : JsonParser.parseString(readFile(file)).getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            Account account = newAccount(string(a, "email"), string(a, "password"), string(a, "licenseCode"));
            String token = string(a, "orderToken");
            long time = System.currentTimeMillis();
            String orderedAt = string(a, "orderedAt");
            if (orderedAt != null) {
                try {
                    time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(orderedAt).getTime();
                } catch (ParseException ex) {
                    throw new IOException("orderedAt must be yyyy-MM-dd'T'HH:mm:ss: " + orderedAt, ex);
                }
            }
            addOrder(account, token != null ? token : randomHex(16), string(a, "sku"), time);
            if (a.has("eulaAgreed") && a.get("eulaAgreed").getAsBoolean()) {
                account.eulaVersionAgreed = eulaVersion;
            }
            if (a.has("vpnReady")) {
                account.vpnReady = a.get("vpnReady").getAsBoolean();
            }
        }
    }

    private Account newAccount(String email, String password, String licenseCode) {
        if (licenseCode == null) {
            StringBuilder code = new StringBuilder();
            String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            for (int i = 0; i < 20; i++) {
                code.append(i > 0 && i % 5 == 0 ? "-" : "").append(alphabet.charAt(random.nextInt(alphabet.length())));
            }
            licenseCode = code.toString();
        }
        Account account = new Account(randomHex(8), email, password, licenseCode, randomHex(10), randomHex(20));
        accounts.put(email.toLowerCase(Locale.US), account);
        return account;
    }

    private void addOrder(Account account, String token, String sku, long time) {
        account.orderTimes.add(new long[]{time});
        account.orderSkus.add(sku);
        orders.put(token, account);
    }

    private Account accountByLicense(String licenseCode) {
        for (Account account : accounts.values()) {
            if (account.licenseCode.equals(licenseCode)) {
                return account;
            }
        }
        return null;
    }

    private Session session(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return sessions.get(authorization.substring("Bearer ".length()));
    }

    private static boolean isTrialSku(String sku) {
        return sku.contains(".trial.");
    }

    private static long periodMillis(String sku) {
        return isTrialSku(sku) ? TRIAL_DAYS * DAY : sku.contains(".yearly.") ? 365 * DAY : 30 * DAY;
    }

    /** The number before the price in a SKU ("...monthly.3_3.99_") is how many devices it covers. */
    private static int deviceLimit(Account account) {
        Matcher m = DEVICE_COUNT.matcher(account.orderSkus.get(account.orderSkus.size() - 1));
        return m.find() ? Integer.parseInt(m.group(1)) : 1;
    }

    /** At least 9 characters, at least 3 digits, not the words "password" or "security". */
    private static boolean validPassword(String password) {
        String lower = password.toLowerCase(Locale.US);
        return password.length() >= 9 && password.replaceAll("[^0-9]", "").length() >= 3
                && !lower.contains("password") && !lower.contains("security");
    }

    // ---------------------------------------------------------------- replies

    private Reply withAccount(Reply reply, Account account) {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        return reply.header("X-SVPNAPI-Account-Expired", account.isExpired() ? "True" : "False")
                .header("X-SVPNAPI-Account-Trial", account.isTrial() ? "True" : "False")
                .header("X-SVPNAPI-Account-Expired-Date", local.format(new Date(account.getExpiresAt())));
    }

    private JsonObject location(JsonObject l) {
        JsonObject location = new JsonObject();
        for (String key : new String[]{"objectId", "name", "dns", "alternateDns"}) {
            location.add(key, l.get(key));
        }
        JsonObject icon = new JsonObject();
        icon.addProperty("url", getBaseUrl() + "/flags/" + l.get("flag").getAsString() + ".png");
        location.add("icon", icon);
        JsonObject geoPoint = new JsonObject();
        geoPoint.add("latitude", l.get("latitude"));
        geoPoint.add("longitude", l.get("longitude"));
        location.add("geoPoint", geoPoint);
        return location;
    }

    private String lastDeploy() {
        return lastDeployAt == 0 ? "none" : formatUtc(lastDeployAt);
    }

    private static Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("code", code);
        error.addProperty("message", message);
        return new Reply(status, error);
    }

    private static Reply orderError(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return new Reply(status, error);
    }

    private static Reply lockedOut(long millis) {
        JsonObject locked = new JsonObject();
        locked.addProperty("lockedOutTimeInSeconds", (int) ((millis + SECOND - 1) / SECOND));
        return new Reply(403, locked);
    }

    private static JsonObject fieldError(String field, String message) {
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject error = new JsonObject();
        error.add(field, messages);
        return error;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject json(String body) {
        return body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private static String formatUtc(long time) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(new Date(time));
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    private String signedJwt(JsonObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return input + "." + b64.encodeToString(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small flag image of one colour, drawn from the name. */
    private byte[] flag(String name) throws IOException {
        byte[] png = flags.get(name);
        if (png == null) {
            BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
            int rgb = (name.hashCode() & 0x7f7f7f) + 0x404040;
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 24; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            flags.put(name, png);
        }
        return png;
    }

    private static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
