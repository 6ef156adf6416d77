package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the self-service password server, for running and testing the app here (the real
 * server manages a directory and other machines, so it is not rebuilt). Plain HTTP on 127.0.0.1:
 * it answers the app's /RestAPI/ requests from the form the app sends and from its data file
 * (stubs/server/selfservice.json: home buttons, settings, users, pending one-auth requests).
 * Each area of the API beyond the start (login, account flows, older builds) is an Area class
 * beside this one.
 * Usage: SelfServiceServer PORT [DATA_FILE] [BUILD_NO]
 */
public class SelfServiceServer {

    /** One area of the API (login, account flows, older builds...): answers null to what is not its own. */
    public interface Area {
        JSONObject answer(SelfServiceServer server, String api, String operation, Map<String, String> form) throws Exception;
    }

    private final JSONObject data;
    private final String buildNo;
    private final Map<String, String> deviceTokens = new HashMap<>();
    /** The push (FCM) token each device sent last, and the "device user" pairs that enrollApp enrolled. */
    private final Map<String, String> appTokens = new HashMap<>();
    private final Set<String> pushEnrolled = new HashSet<>();
    private final LoginArea login;
    private final List<Area> areas = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final KeyPair keys;
    private HttpServer http;

    // The key pair for the passwords the app encrypts is made afresh at each start, like the server's own.
    public SelfServiceServer(JSONObject data, String buildNo) throws Exception {
        this.data = data;
        this.buildNo = buildNo != null ? buildNo : data.optString("buildNo");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        areas.add(new SecondFactorArea());
        areas.add(new LegacyArea(this.buildNo));
        AccountArea accounts = new AccountArea();
        login = new LoginArea(accounts);
        areas.add(login);
        areas.add(accounts);
    }

    public static void main(String[] args) throws Exception {
        new SelfServiceServer(dataFile(args.length > 1 ? args[1] : "stubs/server/selfservice.json"),
                args.length > 2 ? args[2] : null).start(Integer.parseInt(args[0]));
        System.out.println("self-service stand-in on http://127.0.0.1:" + args[0] + "/RestAPI/");
    }

    /** The data of a data file (the default one: stubs/server/selfservice.json). */
    public static JSONObject dataFile(String file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/RestAPI/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The key of a reply that is a text file (a download) rather than JSON. */
    public static final String TEXT = "text/plain";

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = null;
        String failure = null;
        try {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            form.putAll(parse(exchange.getRequestURI().getRawQuery()));
            String api = exchange.getRequestURI().getPath().substring("/RestAPI/".length());
            reply = answer(api, form.getOrDefault("operation", ""), form, exchange.getRequestHeaders().getFirst("idm-date"));
        } catch (Exception e) {
            failure = "{\"ERROR\":" + JSONObject.quote(e.toString()) + "}";
        }
        boolean text = reply != null && reply.has(TEXT);
        byte[] body = (text ? reply.optString(TEXT) : reply != null ? reply.toString() : failure).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (text ? TEXT : "application/json") + ";charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject answer(String api, String operation, Map<String, String> form, String date) throws Exception {
        if (!signatureValid(api, form, date)) {
            return status("ERROR", "adssp.common.error.not_authorized");
        }
        switch (operation) {
            case "isServerAlive":
                return new JSONObject().put("SERVER_STATUS", "success").put("MOBILE_APP_AUTH_SUPPORTED", data.optBoolean("mobileAppAuth"))
                        .put("REQUEST_TIMEOUT", data.optInt("requestTimeout", 60));
            case "homeProps":
                return homeProps(form);
            case "checkMobileAppAuthenticatorRequests":
                List<JSONObject> requests = pendingRequests(deviceId(form));
                JSONObject reply = new JSONObject().put("MOBILE_ONE_AUTH_REQ", String.valueOf(!requests.isEmpty()));
                return requests.isEmpty() ? reply : reply.put("MOBILE_ONE_AUTH", requests.get(0)).put("REQUEST_ROW_COUNT", requests.size()).put("TOTP_CODE_LENGTH", 6);
            default:
                for (Area area : areas) {
                    JSONObject answer = area.answer(this, api, operation, form);
                    if (answer != null) {
                        return answer;
                    }
                }
                return status("ERROR", "Unknown operation " + api + " " + operation);
        }
    }

    public JSONObject data() {
        return data;
    }

    /** The user of the data file with this name (and domain, if given); null if none. */
    public JSONObject user(String name, String domain) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("name").equalsIgnoreCase(name) && (domain == null || domain.isEmpty() || user.getString("domain").equalsIgnoreCase(domain))) {
                return user;
            }
        }
        return null;
    }

    /** The user a login form names: "DOMAIN\\name", "name@DOMAIN", or userName with domainName. */
    public JSONObject user(Map<String, String> form) throws Exception {
        String name = form.getOrDefault("userName", "");
        String domain = form.get("domainName");
        if (name.contains("\\")) {
            domain = name.substring(0, name.indexOf('\\'));
            name = name.substring(name.indexOf('\\') + 1);
        } else if (name.contains("@")) {
            domain = name.substring(name.indexOf('@') + 1);
            name = name.substring(0, name.indexOf('@'));
        }
        return user(name, domain);
    }

    public JSONObject domainList() throws Exception {
        JSONArray domains = data.getJSONArray("domains");
        JSONArray list = new JSONArray();
        for (int i = 0; i < domains.length(); i++) {
            list.put(new JSONObject().put("DOMAIN_NAME", domains.getString(i)).put("DOMAIN_DISPLAY_NAME", domains.getString(i))
                    .put("SELECT_DOMAIN", i == 0 ? "true" : "false"));
        }
        return new JSONObject().put("PUBLIC_KEY", publicKey()).put("DOMAIN_LIST", list)
                .put("DEFAULT_DOMAIN", domains.length() > 0 ? domains.getString(0) : "")
                .put("SHOW_DOMAIN", domains.length() > 1 ? "true" : "false")
                .put("PRODUCT_MFA_PWDLESS_LOGIN", data.optBoolean("passwordlessLogin"));
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    // The app sends IS_ENCRYPTED=true with RSA/PKCS#1 text in Base64 (with line breaks).
    public String decrypt(Map<String, String> form, String key) throws Exception {
        String value = form.get(key);
        if (value == null || !"true".equals(form.get("IS_ENCRYPTED"))) {
            return value;
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    /** What the server "delivered" (codes by mail or SMS...): printed, and kept for the tests. */
    public synchronized void deliver(String message) {
        log.add(message);
        System.out.println("stand-in: " + message);
    }

    public synchronized List<String> delivered() {
        return new ArrayList<>(log);
    }

    /** Enrols the device's push token for this user (enrollApp); false without a user or a token. */
    public synchronized boolean enrollApp(JSONObject user, Map<String, String> form) throws Exception {
        appToken(form);
        String device = deviceId(form);
        if (user == null || !appTokens.containsKey(device)) {
            return false;
        }
        pushEnrolled.add(device + " " + user.getString("name"));
        return true;
    }

    /** Whether push is set up for this user on this device: the data file's pushConfigured or an enrollApp. */
    public synchronized boolean pushConfigured(JSONObject user, String device) throws Exception {
        return user.optBoolean("pushConfigured", true) || pushEnrolled.contains(device + " " + user.getString("name"));
    }

    // The app sends its current token as newAppToken (and the one it last saw the server take as oldAppToken).
    private void appToken(Map<String, String> form) {
        if (!form.getOrDefault("newAppToken", "").isEmpty()) {
            appTokens.put(deviceId(form), form.get("newAppToken"));
        }
    }

    private JSONObject homeProps(Map<String, String> form) throws Exception {
        appToken(form);
        String device = deviceId(form);
        JSONObject user = login.session(device);
        JSONObject reply = new JSONObject().put("BUILD_NO", buildNo).put("ALLOW_ROOTED_DEVICES", true)
                .put("REQUEST_TIMEOUT", data.optInt("requestTimeout", 60))
                .put("APP_HOME_CUSTOMIZATION", new JSONObject().put("HOME_VIEW_PROPERTIES", data.getJSONArray("home")))
                .put("IS_MOBILE_APP_AUTH_ENABLED", data.optBoolean("mobileAppAuth"))
                .put("MOBILE_APP_AUTH_REQ_COUNT", pendingRequests(device).size())
                .put("IS_PUSH_CONFIGURED", user != null ? pushConfigured(user, device) : pushEnrolled.stream().anyMatch(e -> e.startsWith(device + " ")));
        if ("true".equals(form.get("NEWLY_INSTALLED"))) {
            reply.put("NEW_INSTALLATION_SUCCESS", "true");
        }
        if (!device.isEmpty() && !deviceTokens.containsKey(device)) {
            String token = UUID.randomUUID().toString();
            deviceTokens.put(device, token);
            reply.put("ONE_AUTH_UNIQUE_TOKEN", token);
        }
        return reply;
    }

    // The requests pending for this device, oldest first.
    private List<JSONObject> pendingRequests(String device) throws Exception {
        List<JSONObject> pending = new ArrayList<>();
        JSONArray requests = data.optJSONArray("oneAuthRequests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            if (request.optString("DEVICE").equals(device)) {
                pending.add(request);
            }
        }
        return pending;
    }

    public boolean signed() {
        return Integer.parseInt(buildNo) > 6501;
    }

    // In signed mode DEVICE_ID is Base64 of the device id; before the app has learnt the server's
    // build (its first requests) it is the id itself, which decodes to no printable text.
    public String deviceId(Map<String, String> form) {
        String id = form.getOrDefault("DEVICE_ID", "");
        if (signed() && !id.isEmpty()) {
            try {
                String decoded = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
                if (decoded.chars().allMatch(c -> c > 32 && c < 127)) {
                    return decoded;
                }
            } catch (IllegalArgumentException notBase64) {
                // the id itself
            }
        }
        return id;
    }

    // Above BUILD_NO 6501, once this server has given the device a token, ONE_AUTH_UNIQUE_TOKEN must
    // be Base64(hex(HMAC-SHA256(token, idm-date + "POST" + DEVICE_ID + "/RestAPI/" + api))).
    private boolean signatureValid(String api, Map<String, String> form, String date) throws Exception {
        String token = deviceTokens.get(deviceId(form));
        if (!signed() || token == null || !form.containsKey("ONE_AUTH_UNIQUE_TOKEN")) {
            return true;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((date + "POST" + form.get("DEVICE_ID") + "/RestAPI/" + api).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8)).equals(form.get("ONE_AUTH_UNIQUE_TOKEN"));
    }

    public static JSONObject status(String type, String message) throws Exception {
        return new JSONObject().put("STATUS", new JSONArray().put(new JSONObject().put("TYPE", type).put("DISPLAY_MESSAGE", message)));
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
