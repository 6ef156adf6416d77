package stubs.server;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reset-password / unlock-account area of the stand-in (server builds above 6111; the domain
 * list of the verify-user screen is LoginArea's): accounts/selfservice (start a reset or unlock for a user, then
 * set the password, if it keeps the server's passwordPolicy, or unlock), accounts/mfa (the chosen verification: security questions, a code
 * sent by mail or SMS, TOTP authenticators, RSA SecurID, RADIUS, backup codes) and
 * accounts/initApplication. Users are those of selfservice.json with a "methods" list (AUTH_IDs:
 * 1 questions, 2 code by mail, 13 code by SMS, 3 Google Authenticator, 14 Microsoft
 * Authenticator, 16 Zoho OneAuth TOTP, 18 custom TOTP, 5 RSA SecurID, 6 RADIUS); the second
 * factor of a login (LoginArea's) is checked by the same methods. A flow in
 * progress is kept per device (the app's DEVICE_ID). It plays the RSA server (user "rsa": pin,
 * secret; the tokencode is this stand-in's own: TOTP of the secret over 60 s) and the RADIUS
 * server (user "radius": password; a challenge code sent by SMS) with its own data.
 */
public class AccountArea implements SelfServiceServer.Area {

    static final int MAX_FAILURES = 3;

    /** A reset or unlock in progress. */
    static class Flow {
        String operation;
        JSONObject user;
        int method;
        String code;
        boolean verified;
        boolean challenge;
        int failures;
        JSONObject page;
    }

    private final Map<String, Flow> flows = new HashMap<>();
    private final Random random = new Random();

    @Override
    public JSONObject answer(SelfServiceServer server, String api, String operation, Map<String, String> form) throws Exception {
        if (api.equals("accounts/initApplication")) {
            return flows.containsKey(server.deviceId(form)) ? new JSONObject().put("STATUS", new JSONArray()) : null;
        }
        if (api.equals("accounts/selfservice") && operation.equals("doAction")) {
            return "true".equals(form.get("isFromLoginPage")) ? start(server, form) : finish(server, form);
        }
        if (api.equals("accounts/mfa") && operation.equals("doAuthenticate")) {
            Flow flow = flows.get(server.deviceId(form));
            return flow == null ? null : verify(server, flow, form);
        }
        return null;
    }

    // Verify user: who is it, and may it do this operation? Then the first page of verification.
    private JSONObject start(SelfServiceServer server, Map<String, String> form) throws Exception {
        String name = form.getOrDefault("DOMAIN_USER_NAME", "");
        String domain = form.getOrDefault("SELECTED_DOMAIN", "");
        if (name.contains("\\")) {
            domain = name.substring(0, name.indexOf('\\'));
            name = name.substring(name.indexOf('\\') + 1);
        } else if (name.contains("@")) {
            name = name.substring(0, name.indexOf('@'));
        }
        JSONObject user = server.user(name, domain);
        flows.remove(server.deviceId(form));
        if (user != null && user.has("factor")) {
            return null;
        }
        if (user == null || !user.has("methods")) {
            return error(user == null ? "adssp.reset_unlock.user_not_found" : "adssp.reset_unlock.not_enrolled");
        }
        String operation = form.getOrDefault("OPERATION", "reset");
        if (operation.equals("unlock") && !user.optBoolean("locked")) {
            return error("adssp.reset_unlock.account_not_locked");
        }
        return begin(server, server.deviceId(form), user, operation);
    }

    /** A flow of this operation (reset, unlock, twoFactor: a login's second factor) for a user: its first page. */
    JSONObject begin(SelfServiceServer server, String device, JSONObject user, String operation) throws Exception {
        Flow flow = new Flow();
        flow.operation = operation;
        flow.user = user;
        flows.put(device, flow);
        JSONArray methods = user.getJSONArray("methods");
        if (methods.length() == 1) {
            return page(server, flow, methods.getInt(0));
        }
        JSONArray details = new JSONArray();
        for (int i = 0; i < methods.length(); i++) {
            details.put(new JSONObject().put("AUTH_ID", methods.getInt(i)).put("AUTH_DISPLAY_NAME", methods.getInt(i) == 18 ? "Custom TOTP" : ""));
        }
        return new JSONObject().put("LOAD", "authenticators/choose-authenticator").put("AUTH_DETAILS", details);
    }

    // The page of one verification method (kept, to show again with an error).
    private JSONObject page(SelfServiceServer server, Flow flow, int method) throws Exception {
        flow.page = methodPage(server, flow, method);
        return flow.page;
    }

    private JSONObject methodPage(SelfServiceServer server, Flow flow, int method) throws Exception {
        flow.method = method;
        flow.code = null;
        flow.challenge = false;
        JSONObject user = flow.user;
        JSONObject page = new JSONObject().put("IS_BACKUP_VC_CONFIGURED", user.has("backupCodes"));
        switch (method) {
            case 1:
                JSONArray questions = new JSONArray();
                JSONArray qa = user.getJSONArray("questions");
                for (int i = 0; i < qa.length(); i++) {
                    questions.put(new JSONObject().put("QUESTION_TEXT", qa.getJSONObject(i).getString("question"))
                            .put("QUESTION_TYPE", "0").put("QUESTION_ID", i + 1));
                }
                return page.put("LOAD", "authenticators/sqa-authenticator").put("QUE_SHOW_LIST", questions).put("HIDE_ANSWER", "1");
            case 2:
                return page.put("LOAD", "authenticators/mail-authenticator")
                        .put("MAIL_ADDRESSES", new JSONArray().put(recipient(user.getString("email"), "0")));
            case 13:
                return page.put("LOAD", "authenticators/sms-authenticator")
                        .put("MOBILE_NUMBERS", new JSONArray().put(recipient(user.getString("mobile"), "0")));
            case 3:
                return page.put("LOAD", "authenticators/google-authenticator");
            case 14:
                return page.put("LOAD", "authenticators/microsoft-authenticator");
            case 16:
                return page.put("LOAD", "authenticators/zoho-one-auth-authenticator");
            case 18:
                return page.put("LOAD", "authenticators/custom-totp-auth-authenticator").put("DIGITS_LENGTH", 6)
                        .put("AUTHENTICATOR_NAME", "Custom TOTP").put("CUSTOM_TOTP_AUTH_DISPLAY_NAME", "Custom TOTP");
            case 5:
                JSONObject policy = new JSONObject().put("MIN_LEN", 4).put("MAX_LEN", 8).put("IS_ALPHA_NUMERIC", false);
                page.put("LOAD", "authenticators/rsa-authenticator").put("RSA_AUTH_STATUS", new JSONObject().put("PASS_CODE_POLICY", policy));
                return user.getJSONObject("rsa").optString("pin").isEmpty() ? page.put("sSTATUS", "adssp.login.tfa.rsa_new_pin_required") : page;
            case 6:
                return page.put("LOAD", "authenticators/radius-authenticator").put("RADIUS_USER_NAME", user.getString("name"))
                        .put("IS_PASSWORD_VERIFICATION_REQUIRED", true).put("IS_CHALLENGE", false);
            default:
                return error("adssp.reset_unlock.not_enrolled");
        }
    }

    private static JSONObject recipient(String address, String index) throws Exception {
        int at = address.indexOf('@');
        String shown = at > 0 ? address.charAt(0) + "***" + address.substring(at) : "******" + address.substring(Math.max(0, address.length() - 4));
        return new JSONObject().put("CLIENT_VALUE", shown).put("SERVER_VALUE", index);
    }

    // One step of verification: the chosen method, a recipient, an answer, a code.
    private JSONObject verify(SelfServiceServer server, Flow flow, Map<String, String> form) throws Exception {
        JSONObject user = flow.user;
        if (form.containsKey("CHOSEN_AUTH_ID")) {
            int chosen = Integer.parseInt(form.get("CHOSEN_AUTH_ID"));
            JSONArray methods = user.getJSONArray("methods");
            for (int i = 0; i < methods.length(); i++) {
                if (methods.getInt(i) == chosen) {
                    return page(server, flow, chosen);
                }
            }
            return error("adssp.reset_unlock.not_enrolled");
        }
        if (form.containsKey("BACKUP_VERIFICATION_CODE")) {
            JSONArray codes = user.optJSONArray("backupCodes");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                if (codes.getString(i).equals(form.get("BACKUP_VERIFICATION_CODE"))) {
                    codes.remove(i);
                    return verified(server, flow);
                }
            }
            return failed(server, flow, "adssp.reset_unlock.wrong_code");
        }
        switch (flow.method) {
            case 1:
                JSONArray answers = new JSONArray(form.getOrDefault("Ans", "[]"));
                JSONArray qa = user.getJSONArray("questions");
                boolean right = answers.length() == qa.length();
                for (int i = 0; right && i < qa.length(); i++) {
                    right = qa.getJSONObject(i).getString("answer").equalsIgnoreCase(answers.getString(i).trim());
                }
                return right ? verified(server, flow) : failed(server, flow, "adssp.reset_unlock.wrong_answers");
            case 2:
            case 13:
                boolean mail = flow.method == 2;
                if (form.containsKey("SELECTED_INDEX") || "true".equals(form.get("RESEND_OTP"))) {
                    flow.code = String.format("%06d", random.nextInt(1000000));
                    server.deliver((mail ? "mail to " + user.getString("email") : "SMS to " + user.getString("mobile"))
                            + ": your verification code is " + flow.code);
                    JSONObject page = new JSONObject().put("LOAD", "VerifyCode").put("VERIFICATION_CODE_LENGTH", 6).put("ENABLE_RESEND", "true")
                            .put("AUTHENTICATOR_NAME", mail ? "Mail Authentication" : "VerifyCodeSMS");
                    page.put(mail ? "CHOSEN_MAIL_ADDRESS" : "CHOSEN_MOBILE_NUMBER", recipient(user.getString(mail ? "email" : "mobile"), "0").getString("CLIENT_VALUE"));
                    flow.page = page;
                    return "true".equals(form.get("RESEND_OTP")) ? new JSONObject(page.toString()).put("TOAST_MESSAGE", "adssp.reset_unlock.code_resent") : page;
                }
                return flow.code != null && flow.code.equals(form.get("ENTERED_OTP")) ? verified(server, flow) : failed(server, flow, "adssp.reset_unlock.wrong_code");
            case 3:
            case 14:
            case 16:
            case 18:
                String code = form.getOrDefault("AUTH_CODE", form.getOrDefault("MS_AUTH_CODE", form.getOrDefault("ZOHO_ONE_AUTH_CODE", form.get("CUSTOM_TOTP_AUTH_CODE"))));
                return totpValid(user.getString("totpSecret"), 30, code) ? verified(server, flow) : failed(server, flow, "adssp.reset_unlock.wrong_code");
            case 5:
                JSONObject rsa = user.getJSONObject("rsa");
                if (form.containsKey("pin")) {
                    rsa.put("pin", form.get("pin"));
                    return page(server, flow, 5);
                }
                String passCode = form.getOrDefault("passCode", "");
                boolean ok = passCode.startsWith(rsa.getString("pin")) && totpValid(rsa.getString("secret"), 60, passCode.substring(rsa.getString("pin").length()));
                return ok ? verified(server, flow) : failed(server, flow, "adssp.reset_unlock.wrong_code");
            case 6:
                JSONObject radius = user.getJSONObject("radius");
                if (!flow.challenge) {
                    if (!radius.getString("password").equals(form.get("radiusPassword"))) {
                        return failed(server, flow, "adssp.reset_unlock.wrong_code");
                    }
                    JSONObject challenge = page(server, flow, 6).put("IS_CHALLENGE", true).put("IS_PASSWORD_VERIFICATION_REQUIRED", false)
                            .put("CHALLENGE_PROMPT_TEXT", "Enter the code sent to your phone");
                    flow.challenge = true;
                    flow.code = String.format("%06d", random.nextInt(1000000));
                    server.deliver("SMS to " + user.getString("mobile") + ": your RADIUS code is " + flow.code);
                    return challenge;
                }
                return flow.code.equals(form.get("radiusChallenge")) ? verified(server, flow) : failed(server, flow, "adssp.reset_unlock.wrong_code");
            default:
                return error("adssp.common.error.session_expired");
        }
    }

    /** The user of a device's verified flow, which ends here; null while it is not verified. */
    JSONObject verifiedUser(String device) {
        Flow flow = flows.get(device);
        return flow != null && flow.verified ? flows.remove(device).user : null;
    }

    /** Ends a device's flow (a login's second factor given up or past its time). */
    void end(String device) {
        flows.remove(device);
    }

    private JSONObject verified(SelfServiceServer server, Flow flow) throws Exception {
        flow.verified = true;
        return resetPage(server, flow.user, flow.operation);
    }

    /** The page after verification: unlock, or the reset form with the rules of the server's password policy. */
    static JSONObject resetPage(SelfServiceServer server, JSONObject user, String operation) throws Exception {
        JSONObject page = new JSONObject().put("DOMAIN_USER_NAME", user.getString("name")).put("USERNAME", user.getString("name"))
                .put("DOMAIN_NAME", user.getString("domain")).put("DOMAIN_DISPLAY_NAME", user.getString("domain")).put("SHOW_DOMAIN_INFO", true);
        if (operation.equals("unlock")) {
            return page.put("LOAD", "selfservice-components/unlock-account");
        }
        JSONObject properties = LoginArea.passwordProperties(server).put("PREVENT_COPY_PASTE", false).put("USER_PWD_EXPIRED", false).put("USER_CANT_CP", false)
                .put("PWD_NEVER_EXPIRED", false).put("MIN_PWD_AGE", 0).put("ONLY_PWD_EXPIRED", "0").put("HIDE_OLD_PWD", "1")
                .put("ENFORCE_PWD_HIS", "0");
        JSONObject policy = new JSONObject().put("MIN_PWD_LENGTH", server.data().getJSONObject("passwordPolicy").optString("MIN_LEN") + " characters").put("PWD_COMPLEXITY", "");
        return page.put("LOAD", "selfservice-components/reset-password").put("PASSWORD_PROPERTIES", properties).put("PASSWORD_POLICY", policy)
                .put("IS_RETRY_ENABLED", "0");
    }

    // A wrong answer or code: the same page again with the error, until too many.
    private JSONObject failed(SelfServiceServer server, Flow flow, String message) throws Exception {
        if (++flow.failures >= MAX_FAILURES) {
            flows.values().remove(flow);
            return SelfServiceServer.status("ERROR", "adssp.reset_unlock.attempts_exceeded");
        }
        return new JSONObject(flow.page.toString()).put("eSTATUS", message).put("ERROR_CODE", "1");
    }

    // Reset the password or unlock, for a verified flow.
    private JSONObject finish(SelfServiceServer server, Map<String, String> form) throws Exception {
        Flow flow = flows.get(server.deviceId(form));
        if (flow == null) {
            return null;
        }
        if (!flow.verified) {
            return error("adssp.common.error.session_expired");
        }
        JSONObject user = flow.user;
        String message;
        boolean done;
        if ("true".equals(form.get("unlock"))) {
            done = flow.operation.equals("unlock");
            if (done) {
                user.put("locked", false);
            }
            message = "adssp.reset_unlock.account_unlocked";
        } else {
            String password = form.getOrDefault("NEW_PASSWORD", "");
            done = flow.operation.equals("reset") && password.equals(form.get("confirmPassword")) && LoginArea.policyFailure(server, password) == null
                    && !password.equals(user.optString("password"));
            if (done) {
                user.put("password", password);
            }
            message = done ? "adssp.reset_unlock.password_reset_success" : "adssp.reset_unlock.password_policy_failed";
        }
        if (done) {
            flows.values().remove(flow);
        }
        JSONArray result = new JSONArray().put(new JSONObject().put("DISPLAY_MESSAGE", message).put("SOURCE", ""));
        return new JSONObject().put("LOAD", "selfservice-components/result-page")
                .put("SUCCEEDED_ACCOUNTS", done ? result : new JSONArray()).put("FAILED_ACCOUNTS", done ? new JSONArray() : result)
                .put("IS_RETRY_ENABLED", done ? "0" : "1").put("IS_RESET_LIMIT_EXCEEDED", false);
    }

    private static JSONObject error(String message) throws Exception {
        return new JSONObject().put("eSTATUS", message).put("ERROR_CODE", "1");
    }

    /** RFC 6238 TOTP (HMAC-SHA1, 6 digits) of a Base32 secret, accepting one step either side. */
    static boolean totpValid(String base32Secret, int step, String code) throws Exception {
        long counter = System.currentTimeMillis() / 1000 / step;
        for (long c = counter - 1; c <= counter + 1; c++) {
            if (totp(base32Secret, c).equals(code)) {
                return true;
            }
        }
        return false;
    }

    public static String totp(String base32Secret, long counter) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32(base32Secret), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1000000);
    }

    private static byte[] base32(String text) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        String clean = text.replace("=", "").replace(" ", "").toUpperCase();
        byte[] out = new byte[clean.length() * 5 / 8];
        int buffer = 0, bits = 0, index = 0;
        for (char ch : clean.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(ch);
            bits += 5;
            if (bits >= 8) {
                out[index++] = (byte) (buffer >> (bits - 8));
                bits -= 8;
            }
        }
        return out;
    }
}
