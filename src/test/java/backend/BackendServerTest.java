package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The local backend replacement answers the library from its data folder and the session. */
public class BackendServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;

    @Before
    public void setUp() throws IOException {
        File data = tmp.newFolder("backend-data");
        write(data, "issues.json", "[{\"id\": 1, \"title\": \"Free\", \"free\": true, \"categories\": [\"News\"]},"
                + "{\"id\": 2, \"title\": \"Paid\", \"product_identifiers\": {\"google\": \"issue.two\"}},"
                + "{\"id\": 3, \"title\": \"In subscription\"}]");
        write(data, "subscriptions.json", "[{\"id\": 10, \"title\": \"Yearly\", \"issues\": [3]}]");
        write(data, "sessions.json", "{\"tok\": {\"subscriptions\": [{\"id\": 10, \"expires_at\": \"2999-01-01T00:00:00Z\"}]}}");
        write(data, "paid_receipts.json", "[\"order-1\"]");
        new File(data, "content").mkdirs();
        write(new File(data, "content"), "1.mib", "MIB1");
        server = BackendServer.start(0, data);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void libraryFollowsSessionAndVerifiedPurchases() throws IOException {
        JsonObject anonymous = JsonParser.parseString(get("v5/library")).getAsJsonObject();
        assertEquals(3, anonymous.getAsJsonArray("available_issues").size());
        assertEquals(ids(1), anonymous.getAsJsonArray("entitlements"));
        assertEquals(1, anonymous.getAsJsonObject("categories").getAsJsonArray("News").size());

        JsonObject subscriber = JsonParser.parseString(get("v5/library?session_token=tok")).getAsJsonObject();
        assertEquals(ids(1, 3), subscriber.getAsJsonArray("entitlements"));
        assertEquals(1, subscriber.getAsJsonArray("active_subscription_products").size());

        String unpaid = "{\"orderId\": \"order-2\", \"productId\": \"issue.two\"}";
        assertEquals(402, post("v5/purchases", purchase(unpaid)));
        assertFalse(JsonParser.parseString(get("v5/library")).getAsJsonObject().getAsJsonArray("entitlements").contains(ids(2).get(0)));
        String paid = "{\"orderId\": \"order-1\", \"productId\": \"issue.two\"}";
        assertEquals(201, post("v5/purchases", purchase(paid)));
        assertEquals(ids(1, 2), JsonParser.parseString(get("v5/library")).getAsJsonObject().getAsJsonArray("entitlements"));

        JsonArray issues = JsonParser.parseString(get("v5/issues/3,1")).getAsJsonArray();
        assertEquals(3, issues.get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals(server.baseUrl() + "v5/issues/1/content", issues.get(1).getAsJsonObject().get("content_url").getAsString());
        assertEquals("MIB1", get("v5/issues/1/content"));

        assertEquals(200, post("v5/issues/1/mibs/7/download_complete?session_token=tok", ""));
        assertEquals(1, server.received("issues/1/mibs/7/download_complete").size());
        assertTrue(JsonParser.parseString(get("v5/config")).getAsJsonObject().get("max_issue_request_size").getAsInt() > 0);
    }

    private static String purchase(String receipt) {
        JsonObject body = new JsonObject();
        body.addProperty("purchase_type", "issue");
        body.addProperty("google_receipt", receipt);
        body.addProperty("google_signature", "sig");
        return body.toString();
    }

    private static JsonArray ids(long... ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) {
            a.add(id);
        }
        return a;
    }

    private String get(String route) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private int post(String route, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    private static void write(File dir, String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
