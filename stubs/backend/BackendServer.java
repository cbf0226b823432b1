/*
 * STAND-IN: local replacement of the app's REST backend (the real one can't be had).
 *
 * A small HTTP server (JDK com.sun.net.httpserver + Gson) that serves the routes the app's
 * backend client (serviceplus.FulfillmentService, fulfillmentkit.BackendService) calls, from a
 * data folder that a run or a test fills. It computes the library answer from that data and the
 * session token, records every POST/PUT it receives, verifies a purchase only when its data
 * lists the receipt as paid, and forgets a verified purchase that purchases/delete names. It references no class of src/main/java.
 *
 * Start: BackendServer.start(8089, dataDir) (returns the running server; stop() ends it), or
 *        java backend.BackendServer [port] [dataDir]. The app's R.string.service_plus_url is
 *        http://127.0.0.1:8089/ and it appends brand_api_version ("v5") + "/" + route; any
 *        leading /v<n> segment is accepted.
 *
 * Data folder (every file optional):
 *   config.json            GET config (merged over a default that has every block the app reads)
 *   check_access.json      GET config/check_access (default {"access_revoked": false})
 *   issues.json            array of issues (fields of fulfillmentkit.model.Issue) plus the
 *                          server-only fields "free" (entitled for everyone), "roles" (list:
 *                          entitled for library/{role}), "categories" (names), "expires_at"
 *   subscriptions.json     array of subscription products (model.Subscription: id, title,
 *                          product_identifiers, issues = ids it covers, ...)
 *   library.json           fixed parts of the library answer (featured_content, app_view,
 *                          banners, banner_display_time, deleted_issue_ids, unmapped_issue_ids,
 *                          categories, available_issues); the rest is computed
 *   sessions.json          {"<session_token>": {"entitlements": [issue ids],
 *                          "subscriptions": [{"id": n, "expires_at": "..."}],
 *                          "expired_products": [{"issue_id": n, "expires_at": "..."}]}}
 *   paid_receipts.json     array of strings: a purchase verifies (201) only when its receipt, or
 *                          the receipt's orderId / purchaseToken, is listed; otherwise 402
 *   folders.json, categories.json, languages.json   served as they are
 *   content/<id>.mib       the content file of issue <id> (GET issues/<id>/content, entitled only)
 *   covers/<id>.png|jpg    cover image of issue/subscription/folder <id> (else a plain PNG)
 *   files/<name>           any other file (GET files/<name>)
 * Received POST/PUT requests are kept in memory (received()) and appended to received.jsonl.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    private static final Pattern VERSION_PREFIX = Pattern.compile("^/v\\d+(?=/)");
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final File mDataDir;
    private final HttpServer mServer;
    private final String mBaseUrl;
    private final List<JsonObject> mReceived = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Products (google/amazon ids) whose purchase this server verified. */
    private final Set<String> mPurchasedProducts = Collections.synchronizedSet(new LinkedHashSet<String>());

    private BackendServer(int port, File dataDir) throws IOException {
        mDataDir = dataDir;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) serving dataDir. While another run
     * on this machine holds the port, it waits up to two minutes for it.
     */
    public static BackendServer start(int port, File dataDir) throws IOException {
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                BackendServer server = new BackendServer(port, dataDir);
                server.mServer.start();
                return server;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try { Thread.sleep(200); } catch (InterruptedException i) { throw e; }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/catalogue");
        BackendServer server = start(port, dir);
        System.out.println("backend stub serving " + dir.getAbsolutePath() + " at " + server.baseUrl());
    }

    public void stop() {
        mServer.stop(0);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return mBaseUrl;
    }

    /** The POST/PUT requests received so far: {method, path, query, user_agent, body}. */
    public List<JsonObject> received() {
        synchronized (mReceived) {
            return new ArrayList<>(mReceived);
        }
    }

    /** The received requests whose route (path without version prefix) starts with prefix. */
    public List<JsonObject> received(String routePrefix) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : received()) {
            if (r.get("path").getAsString().startsWith(routePrefix)) {
                out.add(r);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            Matcher m = VERSION_PREFIX.matcher(rawPath);
            String version = m.find() ? m.group().substring(1) : "v5";
            String path = URLDecoder.decode(VERSION_PREFIX.matcher(rawPath).replaceFirst(""), "UTF-8");
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod().toUpperCase(Locale.US);
            String[] seg = path.split("/");

            if (method.equals("GET") || method.equals("HEAD")) {
                handleGet(ex, version, path, seg, query);
            } else {
                byte[] body = readAll(ex.getRequestBody());
                record(ex, method, path, query, body);
                handleWrite(ex, path, seg, body);
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void handleGet(HttpExchange ex, String version, String path, String[] seg, Map<String, String> q) throws IOException {
        String token = q.get("session_token");
        if (path.equals("config")) {
            sendJson(ex, 200, config());
        } else if (path.equals("config/check_access")) {
            JsonElement access = readJson("check_access.json");
            sendJson(ex, 200, access != null ? access : parse("{\"access_revoked\": false}"));
        } else if (path.equals("library")) {
            sendJson(ex, 200, library(token, null));
        } else if (seg.length == 2 && seg[0].equals("library")) {
            sendJson(ex, 200, library(token, seg[1]));
        } else if (seg.length == 2 && seg[0].equals("issues")) {
            sendJson(ex, 200, pick(issues(version), seg[1]));
        } else if (seg.length == 3 && seg[0].equals("issues") && seg[2].equals("content")) {
            sendContent(ex, seg[1], token);
        } else if (seg.length == 2 && seg[0].equals("subscription_products")) {
            sendJson(ex, 200, pick(array("subscriptions.json"), seg[1]));
        } else if (path.equals("folders")) {
            sendJsonFile(ex, "folders.json", "{\"folders\": []}");
        } else if (path.equals("categories")) {
            sendJsonFile(ex, "categories.json", "{\"brand_id\": 0, \"categories\": []}");
        } else if (path.equals("languages")) {
            sendJsonFile(ex, "languages.json", "{\"brand_id\": 0, \"languages\": []}");
        } else if (path.equals("device/receipt/subscription")) {
            sendJson(ex, 200, parse("{\"purchase_time\": null}"));
        } else if (path.equals("my_account")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body>My account</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (seg.length == 3 && seg[0].equals("images")) {
            sendCover(ex, seg[2]);
        } else if (seg.length >= 2 && seg[0].equals("files")) {
            sendFile(ex, new File(new File(mDataDir, "files"), path.substring("files/".length())));
        } else if (path.equals("_received")) {
            JsonArray all = new JsonArray();
            for (JsonObject r : received()) {
                all.add(r);
            }
            sendJson(ex, 200, all);
        } else {
            sendJson(ex, 404, error("no route " + path));
        }
    }

    private void handleWrite(HttpExchange ex, String path, String[] seg, byte[] body) throws IOException {
        JsonElement json = parseBody(body);
        if (path.equals("purchases")) {
            JsonObject o = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            String receipt = str(o, "google_receipt");
            boolean paid = isPaid(receipt);
            if (paid) {
                JsonElement data = parseBody(receipt == null ? new byte[0] : receipt.getBytes(StandardCharsets.UTF_8));
                if (data.isJsonObject() && str(data.getAsJsonObject(), "productId") != null) {
                    mPurchasedProducts.add(str(data.getAsJsonObject(), "productId"));
                }
            }
            sendEmpty(ex, paid ? 201 : 402);
        } else if (seg.length == 5 && path.startsWith("markets/amazon/purchase/")) {
            JsonObject o = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            boolean paid = isPaid(str(o, "receipt"));
            if (paid) {
                mPurchasedProducts.add(seg[4]);
            }
            sendEmpty(ex, paid ? 201 : 402);
        } else if (path.equals("purchases/delete")) {
            JsonObject o = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            mPurchasedProducts.remove(str(o, "google_subscription_id"));
            sendEmpty(ex, 200);
        } else if (path.equals("markets/amazon/update_purchases/updates")
                || path.equals("device") || path.equals("subscription_details") || path.equals("social_logins")
                || path.equals("events")
                || (seg.length == 5 && seg[0].equals("issues") && seg[2].equals("mibs") && seg[4].equals("download_complete"))) {
            sendEmpty(ex, 200);
        } else {
            sendJson(ex, 404, error("no route " + path));
        }
    }

    // ---------------------------------------------------------------- answers

    /** The config: config.json merged over defaults holding every block the app reads. */
    JsonObject config() {
        String images = mBaseUrl + "images/";
        JsonObject c = parse("{"
                + "\"max_issue_request_size\": 20, \"enable_oauth\": false, \"preview_enabled\": false,"
                + "\"progressive_download\": false, \"test_device\": false, \"inclusive_issue_id\": 0,"
                + "\"issue_image_url_template\": \"" + images + "issue/<id>?w=<width>&h=<height>\","
                + "\"subscription_image_url_template\": \"" + images + "subscription/<id>?w=<width>&h=<height>\","
                + "\"folder_image_url_template\": \"" + images + "folder/<id>?w=<width>&h=<height>\","
                + "\"integrations\": {}, \"advertisement\": {}, \"logout\": {\"enabled\": false, \"logout_type\": 0},"
                + "\"folder_section\": {\"enabled\": false}, \"sharing\": {\"enabled\": false, \"print_enabled\": false},"
                + "\"subscription_api\": {\"state\": \"inactive\", \"promotion\": {\"message\": \"\", \"code\": \"\"},"
                + "  \"my_account_view\": {\"initial_launch\": false, \"url\": \"" + mBaseUrl + "v5/my_account\", \"width\": 0, \"height\": 0}},"
                + "\"rss_feed\": {\"enabled\": false}, \"live_windows\": [],"
                + "\"android_rate_review\": {\"enabled\": false, \"app_event_count\": 0, \"app_use_count\": 0, \"minimum_days\": 0}"
                + "}").getAsJsonObject();
        JsonElement given = readJson("config.json");
        if (given != null && given.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : given.getAsJsonObject().entrySet()) {
                c.add(e.getKey(), e.getValue());
            }
        }
        return c;
    }

    /** The issues of issues.json, content_url filled in where the data leaves it out. */
    JsonArray issues(String version) {
        JsonArray issues = array("issues.json");
        for (JsonElement e : issues) {
            JsonObject issue = e.getAsJsonObject();
            if (!issue.has("content_url") || issue.get("content_url").isJsonNull()) {
                issue.addProperty("content_url", mBaseUrl + version + "/issues/" + issue.get("id").getAsLong() + "/content");
            }
        }
        return issues;
    }

    /**
     * The library for a session token (may be null) and, for library/{role}, a role: every issue
     * and subscription product is available; entitled are free issues, the issues of the role,
     * the session's own entitlements, issues covered by the session's active subscriptions and
     * products whose purchase this server verified; session products whose expiry has passed are
     * listed as expired.
     */
    JsonObject library(String token, String role) {
        JsonObject lib = new JsonObject();
        JsonElement fixed = readJson("library.json");
        if (fixed != null && fixed.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : fixed.getAsJsonObject().entrySet()) {
                lib.add(e.getKey(), e.getValue());
            }
        }
        JsonArray issues = array("issues.json");
        JsonArray subscriptions = array("subscriptions.json");
        JsonObject session = null;
        JsonElement sessions = readJson("sessions.json");
        if (token != null && sessions != null && sessions.isJsonObject() && sessions.getAsJsonObject().has(token)) {
            session = sessions.getAsJsonObject().getAsJsonObject(token);
        }

        Set<Long> entitled = new java.util.TreeSet<>();
        JsonArray active = new JsonArray();
        JsonArray expired = new JsonArray();
        if (session != null) {
            for (JsonElement id : arrayOf(session, "entitlements")) {
                entitled.add(id.getAsLong());
            }
            for (JsonElement s : arrayOf(session, "subscriptions")) {
                JsonObject sub = s.getAsJsonObject();
                if (isPast(str(sub, "expires_at"))) {
                    continue;
                }
                active.add(sub);
                JsonObject product = byId(subscriptions, sub.get("id").getAsLong());
                if (product != null) {
                    for (JsonElement id : arrayOf(product, "issues")) {
                        entitled.add(id.getAsLong());
                    }
                }
            }
            for (JsonElement e : arrayOf(session, "expired_products")) {
                expired.add(e);
            }
        }
        for (JsonElement e : subscriptions) {
            JsonObject product = e.getAsJsonObject();
            if (isPurchased(product)) {
                JsonObject sub = new JsonObject();
                sub.add("id", product.get("id"));
                sub.addProperty("expires_at", "2999-01-01T00:00:00Z");
                active.add(sub);
                for (JsonElement id : arrayOf(product, "issues")) {
                    entitled.add(id.getAsLong());
                }
            }
        }
        JsonArray available = new JsonArray();
        Map<String, JsonArray> categories = new LinkedHashMap<>();
        for (JsonElement e : issues) {
            JsonObject issue = e.getAsJsonObject();
            long id = issue.get("id").getAsLong();
            available.add(id);
            boolean free = issue.has("free") && issue.get("free").getAsBoolean();
            boolean ofRole = false;
            if (role != null) {
                for (JsonElement r : arrayOf(issue, "roles")) {
                    ofRole |= role.equals(r.getAsString());
                }
            }
            if (free || ofRole || isPurchased(issue)) {
                entitled.add(id);
            }
            if (issue.has("expires_at") && isPast(str(issue, "expires_at")) && entitled.contains(id)) {
                JsonObject ep = new JsonObject();
                ep.addProperty("issue_id", id);
                ep.add("expires_at", issue.get("expires_at"));
                expired.add(ep);
            }
            for (JsonElement c : arrayOf(issue, "categories")) {
                categories.computeIfAbsent(c.getAsString(), k -> new JsonArray()).add(id);
            }
        }
        JsonArray entitlements = new JsonArray();
        for (Long id : entitled) {
            entitlements.add(id);
        }
        JsonArray availableSubs = new JsonArray();
        for (JsonElement e : subscriptions) {
            availableSubs.add(e.getAsJsonObject().get("id"));
        }
        putIfAbsent(lib, "available_issues", available);
        lib.add("entitlements", entitlements);
        lib.add("expired_products", expired);
        lib.add("active_subscription_products", active);
        putIfAbsent(lib, "available_subscription_products", availableSubs);
        putIfAbsent(lib, "unmapped_issue_ids", new JsonArray());
        putIfAbsent(lib, "deleted_issue_ids", new JsonArray());
        putIfAbsent(lib, "banners", new JsonArray());
        putIfAbsent(lib, "banner_display_time", new com.google.gson.JsonPrimitive(5));
        putIfAbsent(lib, "app_view", parse("{\"library_layout\": {\"enable_library_ui\": false, \"template_type\": \"default\"}}"));
        if (!lib.has("categories")) {
            lib.add("categories", GSON.toJsonTree(categories));
        }
        return lib;
    }

    private boolean isPurchased(JsonObject product) {
        JsonElement ids = product.get("product_identifiers");
        if (ids == null || !ids.isJsonObject()) {
            return false;
        }
        for (Map.Entry<String, JsonElement> e : ids.getAsJsonObject().entrySet()) {
            if (!e.getValue().isJsonNull() && mPurchasedProducts.contains(e.getValue().getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** True when paid_receipts.json lists the receipt, or its orderId or purchaseToken. */
    private boolean isPaid(String receipt) {
        if (receipt == null) {
            return false;
        }
        Set<String> keys = new LinkedHashSet<>();
        keys.add(receipt);
        JsonElement data = parseBody(receipt.getBytes(StandardCharsets.UTF_8));
        if (data.isJsonObject()) {
            for (String k : new String[]{"orderId", "purchaseToken", "receiptId"}) {
                if (str(data.getAsJsonObject(), k) != null) {
                    keys.add(str(data.getAsJsonObject(), k));
                }
            }
        }
        for (JsonElement paid : array("paid_receipts.json")) {
            if (keys.contains(paid.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private void sendContent(HttpExchange ex, String idString, String token) throws IOException {
        long id;
        try {
            id = Long.parseLong(idString);
        } catch (NumberFormatException e) {
            sendJson(ex, 404, error("no issue " + idString));
            return;
        }
        JsonArray entitled = library(token, null).getAsJsonArray("entitlements");
        if (!entitled.contains(new com.google.gson.JsonPrimitive(id))) {
            sendJson(ex, 403, error("not entitled to issue " + id));
            return;
        }
        sendFile(ex, new File(new File(mDataDir, "content"), id + ".mib"));
    }

    private void sendCover(HttpExchange ex, String id) throws IOException {
        File dir = new File(mDataDir, "covers");
        for (String ext : new String[]{".png", ".jpg", ".jpeg"}) {
            File f = new File(dir, id + ext);
            if (f.isFile()) {
                sendFile(ex, f);
                return;
            }
        }
        send(ex, 200, "image/png", PLAIN_PNG);
    }

    // ---------------------------------------------------------------- helpers

    private void record(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body) {
        JsonObject r = new JsonObject();
        r.addProperty("method", method);
        r.addProperty("path", path);
        r.add("query", GSON.toJsonTree(query));
        r.addProperty("user_agent", ex.getRequestHeaders().getFirst("User-Agent"));
        r.add("body", parseBody(body));
        r.addProperty("time", System.currentTimeMillis());
        mReceived.add(r);
        if (mDataDir.isDirectory()) {
            try {
                Files.write(new File(mDataDir, "received.jsonl").toPath(),
                        (GSON.toJson(r) + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // the in-memory record is kept
            }
        }
    }

    /** The elements of arr whose "id" is in the comma-separated ids, in the order asked. */
    private static JsonArray pick(JsonArray arr, String ids) {
        JsonArray out = new JsonArray();
        for (String s : ids.split(",")) {
            try {
                JsonObject o = byId(arr, Long.parseLong(s.trim()));
                if (o != null) {
                    out.add(o);
                }
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return out;
    }

    private static JsonObject byId(JsonArray arr, long id) {
        for (JsonElement e : arr) {
            if (e.isJsonObject() && e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isPast(String time) {
        if (time == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return sdf.parse(time).getTime() < System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    private JsonElement readJson(String name) {
        File f = new File(mDataDir, name);
        if (!f.isFile()) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("unreadable " + f, e);
        }
    }

    private JsonArray array(String name) {
        JsonElement e = readJson(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static JsonArray arrayOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static void putIfAbsent(JsonObject o, String key, JsonElement value) {
        if (!o.has(key)) {
            o.add(key, value);
        }
    }

    private static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    private static JsonElement parseBody(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8);
        if (s.trim().isEmpty()) {
            return JsonNull.INSTANCE;
        }
        try {
            return JsonParser.parseString(s);
        } catch (RuntimeException e) {
            return new com.google.gson.JsonPrimitive(s);
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void sendJsonFile(HttpExchange ex, String name, String fallback) throws IOException {
        JsonElement e = readJson(name);
        sendJson(ex, 200, e != null ? e : parse(fallback));
    }

    private static void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendEmpty(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            sendJson(ex, 404, error("no file " + f.getName()));
            return;
        }
        String name = f.getName().toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        byte[] body = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && body.length > 0) {
            // Range requests (bytes=a-b, bytes=a-, bytes=-n), as the app's progressive download reads the zip in parts.
            String[] r = range.substring(6).split("-", -1);
            int start = r[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
            int end = r[0].isEmpty() || r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            send(ex, 206, type, java.util.Arrays.copyOfRange(body, start, end + 1));
            return;
        }
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A small grey PNG, the cover when the data folder has none. */
    private static final byte[] PLAIN_PNG = plainPng();

    private static byte[] plainPng() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 80, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, 0x9e9e9e);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
