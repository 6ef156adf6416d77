package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The second factors of a reset or unlock that lean on outside services: Duo, a SAML identity
 * provider, a YubiKey and mobile approval (push on the enrolled device, and the requests Home
 * lists). Its users are those of selfservice.json with a "factor": "duo", "saml" (idpPassword:
 * the identity provider's password), "yubikey" (yubikey: publicId, privateId, aesKey in hex,
 * counter), "push" or "finger" (device: the ANDROID_ID of the enrolled device); the rest are
 * AccountArea's. Pending requests (the data file's oneAuthRequests: DEVICE, REQUEST_ID, MODE_NAME,
 * and CODE, the code in the QR of a QR_CODE_AUTH request) are answered by their device only.
 * The outside services are played here, on a second port of 127.0.0.1 named in the replies: Duo's
 * frame page (/frame/web/v1/auth, signs as Duo Web v2 does: TX/AUTH with Duo's key, APP with the
 * server's) and the identity provider's form (/idp/sso, ends on napp::/result?sec_response=...).
 * A YubiKey OTP is checked as Yubico OTP (AES-128 of private id, counters and CRC, in modhex).
 */
public class SecondFactorArea implements SelfServiceServer.Area {

    /** A reset or unlock in progress on one device. */
    static class Flow {
        String operation;
        JSONObject user;
        JSONObject page;
        String requestId;
        boolean verified;
    }

    private final Map<String, Flow> flows = new HashMap<>();
    /** One-auth request id -> the answer given on the enrolled device ("success", "deny"...). */
    private final Map<String, String> answers = new HashMap<>();
    private final byte[] duoKey = new byte[20], appKey = new byte[20], idpKey = new byte[20];
    private HttpServer web;
    private SelfServiceServer server;

    public SecondFactorArea() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(duoKey);
        random.nextBytes(appKey);
        random.nextBytes(idpKey);
    }

    @Override
    public JSONObject answer(SelfServiceServer server, String api, String operation, Map<String, String> form) throws Exception {
        this.server = server;
        String device = server.deviceId(form);
        Flow flow = flows.get(device);
        if (api.equals("accounts/selfservice") && operation.equals("doAction") && "true".equals(form.get("isFromLoginPage"))) {
            String name = form.getOrDefault("DOMAIN_USER_NAME", "");
            name = name.substring(name.lastIndexOf('\\') + 1).replaceAll("@.*", "");
            JSONObject user = server.user(name, form.get("SELECTED_DOMAIN"));
            flows.remove(device);
            if (user == null || !user.has("factor")) {
                return null;
            }
            flow = new Flow();
            flow.operation = form.getOrDefault("OPERATION", "reset");
            flow.user = user;
            flows.put(device, flow);
            return flow.page = page(flow, device);
        }
        if (api.equals("accounts/mfa") && operation.equals("doAuthenticate") && flow != null) {
            return verify(flow, device, form);
        }
        if (api.equals("accounts/selfservice") && operation.equals("doAction") && flow != null && flow.verified) {
            flows.remove(device);
            return finish(flow, form);
        }
        String id = form.getOrDefault("REQUEST_ID", "");
        if (operation.equals("checkOneAuthStatus") && (answers.containsKey(id) || flows.values().stream().anyMatch(f -> id.equals(f.requestId)))) {
            return new JSONObject().put("ONE_AUTH_STATUS", answers.getOrDefault(id, ""));
        }
        if (operation.equals("passwordSelfService") && "true".equals(form.get("ONE_AUTH_RESULT"))) {
            return approve(form);
        }
        return null;
    }

    // The page of the user's factor, as the reply to Verify User.
    private JSONObject page(Flow flow, String device) throws Exception {
        JSONObject user = flow.user;
        String name = user.getString("name");
        JSONObject page = new JSONObject().put("OPERATION", flow.operation).put("IS_BACKUP_VC_CONFIGURED", false);
        switch (user.getString("factor")) {
            case "duo":
                return page.put("LOAD", "authenticators/duo-authenticator").put("API_HOST_NAME", web())
                        .put("SIG_REQUEST", sign("TX", duoKey, name) + ":" + sign("APP", appKey, name));
            case "saml":
                return page.put("LOAD", "verify-saml").put("AUTHENTICATOR_NAME", "SAML_IDP_AUTH").put("NAPP_SAML_PROPS",
                        new JSONObject().put("SAML_REDIRECT_URL", "http://" + web() + "/idp/sso?SAMLRequest=" + UUID.randomUUID()));
            case "yubikey":
                return page.put("LOAD", "authenticators/yubikey-authenticator");
            default:
                // A push (or fingerprint) request to the enrolled device: it lists the request
                // (Home) or answers it here.
                String mode = user.getString("factor").equals("finger") ? "FINGER_PRINT_AUTH" : "PUSH_NOTIFICATION_AUTH";
                flow.requestId = UUID.randomUUID().toString();
                server.data().getJSONArray("oneAuthRequests").put(new JSONObject().put("DEVICE", user.getString("device"))
                        .put("REQUEST_ID", flow.requestId).put("MODE_NAME", mode));
                server.deliver("push to device " + user.getString("device") + ": approve the password reset of " + name);
                return page.put("LOAD", mode.equals("FINGER_PRINT_AUTH") ? "authenticators/finger-authenticator" : "authenticators/push-authenticator")
                        .put("AUTHENTICATOR_NAME", mode)
                        .put("REQUEST_ID", flow.requestId).put("IS_PUSH_SUCCESS", true).put("REQUEST_ROW_COUNT", 1)
                        .put("IS_ENROLLED_DEVICE", device.equals(user.getString("device")));
        }
    }

    private JSONObject verify(Flow flow, String device, Map<String, String> form) throws Exception {
        JSONObject user = flow.user;
        String name = user.getString("name");
        boolean right;
        switch (user.getString("factor")) {
            case "duo":
                String[] parts = form.getOrDefault("sig_response", "").split(":");
                right = parts.length == 2 && name.equals(signed("AUTH", duoKey, parts[0])) && name.equals(signed("APP", appKey, parts[1]));
                break;
            case "saml":
                right = name.equals(signed("SAML", idpKey, form.getOrDefault("SAML_RESPONSE", "")));
                break;
            case "yubikey":
                right = yubikeyValid(user.getJSONObject("yubikey"), form.getOrDefault("YK_AUTH_CODE", ""));
                break;
            default:
                // The enrolled device answers itself; another device passes on the answer it polled.
                String result = form.getOrDefault("RESULT", "");
                if (!device.equals(user.getString("device")) && !result.equals(answers.get(flow.requestId))) {
                    result = "";
                }
                if (!flow.requestId.equals(form.get("REQUEST_ID"))) {
                    return SelfServiceServer.status("ERROR", "adssp.common.error.session_expired");
                }
                // An answered request leaves the list of pending requests (Home's).
                JSONArray requests = server.data().getJSONArray("oneAuthRequests");
                for (int i = 0; i < requests.length(); i++) {
                    if (result.matches("success|deny") && requests.getJSONObject(i).getString("REQUEST_ID").equals(flow.requestId)) {
                        requests.remove(i);
                    }
                }
                if (result.equals("deny")) {
                    flows.remove(device);
                    return SelfServiceServer.status("ERROR", "adssp.reset_unlock.mobile_one_auth_denied");
                }
                right = result.equals("success");
        }
        if (!right) {
            return new JSONObject(flow.page.toString()).put("eSTATUS", "adssp.reset_unlock.wrong_code").put("ERROR_CODE", "1");
        }
        flow.verified = true;
        return AccountArea.resetPage(server, user, flow.operation);
    }

    // Set the new password or unlock, once verified.
    private JSONObject finish(Flow flow, Map<String, String> form) throws Exception {
        String password = form.getOrDefault("NEW_PASSWORD", "");
        boolean unlock = "true".equals(form.get("unlock"));
        boolean done = unlock ? flow.operation.equals("unlock")
                : flow.operation.equals("reset") && LoginArea.policyFailure(server, password) == null && password.equals(form.get("confirmPassword"));
        if (done && unlock) {
            flow.user.put("locked", false);
        } else if (done) {
            flow.user.put("password", password);
        }
        String message = unlock ? "adssp.reset_unlock.account_unlocked" : done ? "adssp.reset_unlock.password_reset_success" : "adssp.reset_unlock.password_policy_failed";
        JSONArray result = new JSONArray().put(new JSONObject().put("DISPLAY_MESSAGE", message).put("SOURCE", ""));
        return new JSONObject().put("LOAD", "selfservice-components/result-page")
                .put("SUCCEEDED_ACCOUNTS", done ? result : new JSONArray()).put("FAILED_ACCOUNTS", done ? new JSONArray() : result);
    }

    // The enrolled device answers a pending request (Home's list); a waiting reset reads it by polling.
    // Only the request's device answers: deny, or success (for a QR_CODE_AUTH request the code of its QR).
    private JSONObject approve(Map<String, String> form) throws Exception {
        JSONArray requests = server.data().getJSONArray("oneAuthRequests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            if (request.getString("REQUEST_ID").equals(form.get("REQUEST_ID"))) {
                String result = form.getOrDefault("RESULT", "");
                if (!request.getString("DEVICE").equals(server.deviceId(form))) {
                    return SelfServiceServer.status("ERROR", "adssp.common.error.not_authorized");
                }
                if (!result.equals("deny") && !result.equals(request.optString("MODE_NAME").equals("QR_CODE_AUTH") ? request.optString("CODE") : "success")) {
                    return SelfServiceServer.status("ERROR", "adssp.reset_unlock.wrong_code");
                }
                requests.remove(i);
                answers.put(form.get("REQUEST_ID"), result.equals("deny") ? "deny" : "success");
                return SelfServiceServer.status("SUCCESS", "adssp.reset_unlock.mobile_one_auth_answered");
            }
        }
        return SelfServiceServer.status("ERROR", "adssp.reset_unlock.mobile_one_auth_expired");
    }

    // Duo Web's signed values: PREFIX|base64(user|ikey|expiry)|hex(HMAC-SHA1(key, PREFIX|base64)).
    static String sign(String prefix, byte[] key, String user) throws Exception {
        String cookie = prefix + "|" + Base64.getEncoder().encodeToString((user + "|DIXXXXXXXXXXXXXXXXXX|"
                + (System.currentTimeMillis() / 1000 + 300)).getBytes(StandardCharsets.UTF_8));
        return cookie + "|" + hmac(key, cookie);
    }

    /** The user of a value signed by sign with this prefix and key, or null if forged or expired. */
    static String signed(String prefix, byte[] key, String value) throws Exception {
        String[] parts = value.split("\\|");
        if (parts.length != 3 || !parts[0].equals(prefix) || !hmac(key, parts[0] + "|" + parts[1]).equals(parts[2])) {
            return null;
        }
        String[] fields = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8).split("\\|");
        return Long.parseLong(fields[2]) > System.currentTimeMillis() / 1000 ? fields[0] : null;
    }

    private static String hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static final String MODHEX = "cbdefghijklnrtuv";

    // Yubico OTP: public id, then the AES-128 block of private id, counters and CRC, in modhex.
    // A replayed or older OTP (counter not above the last seen) is refused.
    private static boolean yubikeyValid(JSONObject key, String otp) throws Exception {
        if (otp.length() != 44 || !otp.startsWith(key.getString("publicId")) || !otp.matches("[" + MODHEX + "]+")) {
            return false;
        }
        byte[] block = new byte[16];
        for (int i = 0; i < 16; i++) {
            block[i] = (byte) (MODHEX.indexOf(otp.charAt(12 + 2 * i)) << 4 | MODHEX.indexOf(otp.charAt(13 + 2 * i)));
        }
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(key.getString("aesKey")), "AES"));
        byte[] plain = aes.doFinal(block);
        int counter = ((plain[7] & 0xff) << 16) | ((plain[6] & 0xff) << 8) | (plain[11] & 0xff);
        if (crc(plain, 16) != 0xf0b8 || !java.util.Arrays.equals(java.util.Arrays.copyOf(plain, 6), hex(key.getString("privateId")))
                || counter <= key.optInt("counter")) {
            return false;
        }
        key.put("counter", counter);
        return true;
    }

    /** What the YubiKey types at a touch (the key's own part, for the NFC stand-in): a fresh OTP. */
    public static String yubikeyOtp(JSONObject key) throws Exception {
        int counter = key.optInt("keyCounter", key.optInt("counter")) + 1;
        key.put("keyCounter", counter);
        byte[] plain = new byte[16];
        System.arraycopy(hex(key.getString("privateId")), 0, plain, 0, 6);
        plain[6] = (byte) (counter >> 8);
        plain[7] = (byte) (counter >> 16);
        plain[11] = (byte) counter;
        int crc = ~crc(plain, 14) & 0xffff;
        plain[14] = (byte) crc;
        plain[15] = (byte) (crc >> 8);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key.getString("aesKey")), "AES"));
        StringBuilder otp = new StringBuilder(key.getString("publicId"));
        for (byte b : aes.doFinal(plain)) {
            otp.append(MODHEX.charAt((b >> 4) & 0xf)).append(MODHEX.charAt(b & 0xf));
        }
        return otp.toString();
    }

    // CRC-16/ISO 13239 as YubiKeys compute it; over a whole valid block it leaves 0xf0b8.
    private static int crc(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return crc;
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // The outside services' host (Duo, the identity provider): started at first need.
    private synchronized String web() throws IOException {
        if (web == null) {
            web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            web.createContext("/", this::serve);
            web.setExecutor(null);
            web.start();
        }
        return "127.0.0.1:" + web.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String html;
        int code = 200;
        try {
            Map<String, String> form = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
                if (pair.contains("=")) {
                    form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
                }
            }
            boolean post = exchange.getRequestMethod().equals("POST");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/frame/web/v1/auth")) {
                // Duo's frame: the user approves; the frame hands AUTH|... to the page around it.
                String user = signed("TX", duoKey, form.getOrDefault("tx", ""));
                html = user == null ? "<p>Duo stand-in: invalid or expired request.</p>"
                        : !post ? "<form method='post'><input type='hidden' name='tx' value='" + form.get("tx") + "'>"
                        + "<p>Duo stand-in: sign-in request for " + user + ".</p><button type='submit'>Approve</button></form>"
                        : "<p>Approved.</p><script>parent.postMessage('" + sign("AUTH", duoKey, user) + "', '*');</script>";
            } else if (path.equals("/idp/sso")) {
                // The identity provider: user name and password, then back to the app's result URL.
                JSONObject user = server.user(form.getOrDefault("username", ""), null);
                if (post && user != null && user.has("idpPassword") && user.getString("idpPassword").equals(form.get("password"))) {
                    exchange.getResponseHeaders().set("Location", "napp::/result?sec_response="
                            + URLEncoder.encode(sign("SAML", idpKey, user.getString("name")), StandardCharsets.UTF_8));
                    code = 302;
                }
                html = "<form method='post'><p>Identity provider stand-in: sign in.</p>" + (post ? "<p>Wrong user name or password.</p>" : "")
                        + "<input name='username' placeholder='User name'><input name='password' type='password' placeholder='Password'>"
                        + "<button type='submit'>Sign in</button></form>"
                        + "<a href='#' onclick='window.WebviewJSInterface && WebviewJSInterface.webviewBack()'>Back</a>";
            } else {
                html = "<p>Not found.</p>";
                code = 404;
            }
        } catch (Exception e) {
            html = "<p>" + e + "</p>";
            code = 500;
        }
        byte[] bytes = ("<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width'></head><body>" + html + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
