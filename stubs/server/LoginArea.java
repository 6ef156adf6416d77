package stubs.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The login area of the stand-in: the domain list, log in (with the RSA-encrypted password the
 * app sends), log out, change password (also the forced "UMCP" change at login) and backup
 * verification codes (shown, mailed, downloaded), and the device's push enrolment (enrollApp).
 * Answers from the users of the data file and the server's "passwordPolicy";
 * the logged-in user of each device is kept here (the real server keeps a session cookie) until
 * it goes unused for the session time (sessionExpiryTime, minutes).
 * User fields read: name, domain, password, locked, mustChangePassword (forward to Change
 * Password), mustChangeAtLogon (the forced UMCP update), enrolled, secondFactor (true: the login
 * asks for one of the user's AccountArea "methods" before it completes),
 * email, pushConfigured (false: the app offers to set up push notifications), linkedAccounts
 * (USERNAME, HOST_DISPLAY_NAME, PROVIDER_NAME, APP_CONFIG_ID, password: changed with the directory
 * password when the user ticks them), backupCodes (kept here once generated). Server settings in
 * the data file: domains, passwordPolicy (the strengthener's rules), passwordlessLogin,
 * pushAlertDisablePeriod.
 */
public class LoginArea implements SelfServiceServer.Area {

    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** When each device's session (or its login waiting for the second factor) was last used. */
    private final Map<String, Long> lastUse = new HashMap<>();
    private final Map<String, Long> pending = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AccountArea accounts;

    public LoginArea(AccountArea accounts) {
        this.accounts = accounts;
    }

    @Override
    public JSONObject answer(SelfServiceServer server, String api, String operation, Map<String, String> form) throws Exception {
        String device = server.deviceId(form);
        switch (api + "?" + operation) {
            case "AuthenticationAPI?domainList":
                return server.domainList();
            case "accounts/login?doLogin":
            case "AuthenticationAPI?login":
                return login(server, device, form);
            case "accounts/mfa?doAuthenticate":
                // The second factor of a login: AccountArea checks it, the login completes here.
                Long since = pending.get(device);
                if (since == null) {
                    return null;
                }
                if (ended(server, since)) {
                    pending.remove(device);
                    accounts.end(device);
                    return ended();
                }
                pending.put(device, System.currentTimeMillis());
                JSONObject page = accounts.answer(server, api, operation, form);
                JSONObject user = accounts.verifiedUser(device);
                if (user == null) {
                    return page;
                }
                pending.remove(device);
                return loggedIn(server, device, user, form);
            case "AuthenticationAPI?logout":
                // The app's logout sends no device id: it ends the session of the one device
                // this stand-in serves.
                if (device.isEmpty()) {
                    sessions.clear();
                } else {
                    sessions.remove(device);
                }
                return new JSONObject().put("LOGOUT_STATUS", "success");
            case "ChangePasswordAPI?changePassword":
                return changePassword(server, session(server, device), form, false);
            case "ChangePasswordAPI?UMCP":
                return changePassword(server, server.user(form.getOrDefault("loginName", ""), form.get("domainName")), form, true);
            case "MFARecoveryAPI?generateBackupCode":
                return backupCodes(server, session(server, device), device, "true".equals(form.get("generateNew")));
            case "MFARecoveryAPI?emailBackupCode":
                return mailBackupCodes(server, session(server, device), form.get("TO_MAILID"));
            case "MFARecoveryAPI?exportBackupCode":
                return exportBackupCodes(session(server, device));
            case "EnrollmentAPI?enrollApp":
                return new JSONObject().put("LOGIN_STATUS", String.valueOf(server.enrollApp(session(server, device), form)));
            default:
                return null;
        }
    }

    // The user of a device's session, which ends once unused for the session time.
    private JSONObject session(SelfServiceServer server, String device) {
        device = served(device);
        Long since = lastUse.get(device);
        if (since != null && ended(server, since)) {
            sessions.remove(device);
        }
        lastUse.put(device, System.currentTimeMillis());
        return session(device);
    }

    // Whether a session last used at this time (ms) has outlasted the session time (minutes).
    private static boolean ended(SelfServiceServer server, long lastUse) {
        return System.currentTimeMillis() - lastUse > server.data().optInt("sessionExpiryTime", 5) * 60000L;
    }

    // The reply to a request of no (or an ended) session, as the app's screens read it.
    private static JSONObject ended() throws Exception {
        return new JSONObject().put("STATUS_MESSAGE", "ads.restapi.error.api_not_authorized").put("ERROR_CODE", "00001006");
    }

    // The session time (minutes) of a login's screens, and the operation they return to when it runs out.
    private static JSONObject timed(SelfServiceServer server, JSONObject reply) throws Exception {
        return reply.put("SESSION_EXPIRY_TIME", server.data().optInt("sessionExpiryTime", 5)).put("OPERATION", "twoFactor");
    }

    private JSONObject login(SelfServiceServer server, String device, Map<String, String> form) throws Exception {
        JSONObject user = server.user(form);
        String password = server.decrypt(form, "password");
        if (pending.remove(device) != null) {
            accounts.end(device);
        }
        if (password == null) {
            // Passwordless first step: the password is asked for on the next screen.
            return timed(server, new JSONObject().put("LOGIN_STATUS", "PASSWORD").put("PUBLIC_KEY", server.publicKey()));
        }
        if (user == null || !user.getString("password").equals(password)) {
            // FORWARD LOGIN: the password step sends the user back to the login screen.
            return new JSONObject().put("LOGIN_STATUS", "adssp.login.common.error.invalid_credentials").put("FORWARD", "LOGIN");
        }
        if (user.optBoolean("locked")) {
            return new JSONObject().put("LOGIN_STATUS", "adssp.login.common.error.account_locked").put("FORWARD", "LOGIN");
        }
        if (user.optBoolean("secondFactor")) {
            // The first page of the user's second factor, kept by AccountArea.
            pending.put(device, System.currentTimeMillis());
            return timed(server, accounts.begin(server, device, user, "twoFactor")).put("LOGIN_NAME", user.getString("name")).put("DOMAIN_NAME", user.getString("domain"));
        }
        return loggedIn(server, device, user, form);
    }

    // A login that has passed its checks: the session starts and the reply forwards to the user's next screen.
    private JSONObject loggedIn(SelfServiceServer server, String device, JSONObject user, Map<String, String> form) throws Exception {
        sessions.put(device, user);
        lastUse.put(device, System.currentTimeMillis());
        JSONObject reply = timed(server, new JSONObject().put("LOGIN_NAME", user.getString("name")).put("DOMAIN_NAME", user.getString("domain")))
                .put("AUTH_TOKEN", UUID.randomUUID().toString());
        if (form.getOrDefault("REDIRECT_MOBILE_URI", "").endsWith("enrollApp")) {
            // A login from the app's push set-up prompt enrols the device on the way.
            reply.put("PUSH_ENROLLMENT_SUCCESS", String.valueOf(server.enrollApp(user, form)));
        }
        if (user.optBoolean("mustChangeAtLogon")) {
            return passwordForm(server, user, reply.put("FORWARD", "UMCP").put("LOGIN_ID", Math.abs(user.getString("name").hashCode())));
        }
        String forward = "true".equals(form.get("isChPwdCall")) || user.optBoolean("mustChangePassword") ? "ChangePwd"
                : !user.optBoolean("enrolled") ? "Enrollment" : "UnAvailable";
        return passwordForm(server, user, reply.put("FORWARD", forward).put("PERMITED_FIELDS", permitted(server, user, device).put("FORWARD", forward)));
    }

    private JSONObject permitted(SelfServiceServer server, JSONObject user, String device) throws Exception {
        return new JSONObject().put("AVILABLE_OPTIONS", new JSONArray().put("ChangePwd").put("Enrollment"))
                .put("SHOW_BACKUP_VC_MANAGE", true).put("IS_PUSH_CONFIGURED", server.pushConfigured(user, device));
    }

    /** The logged-in user of a device; a download of the device's download manager carries no device id. */
    public JSONObject session(String device) {
        return sessions.get(served(device));
    }

    // The device whose session a request is of: for one with no device id, the one device served.
    private String served(String device) {
        return device.isEmpty() && sessions.size() == 1 ? sessions.keySet().iterator().next() : device;
    }

    private static final String[] RULES = {"MIN_LEN", "MAX_LEN", "NO_OF_SPL_CHARS", "EXCLUDED_WORDS", "START_WITH_ALPHA", "UPPER_CASE", "LOWER_CASE", "NUMERAL_REQ",
            "PALINDROME_REQ", "PREVENT_REPEATED_CHARS", "PREVENT_CHARS_FRM_NAME", "UNICODE_CHARS", "INCREMENTAL_PWD", "PASS_PHRASE_LENGTH",
            "DISALLOW_DIGIT_AS_LAST_CHAR", "DICTIONARY", "DICT_WORDS_CONTAINS", "MIXED_CASE"};
    // The server's texts of the rules it shows on the phone ({0} = the rule's value).
    private static final Map<String, String> RULE_TEXTS = Map.of("MIN_LEN", "At least {0} characters", "MAX_LEN", "At most {0} characters",
            "NO_OF_SPL_CHARS", "At least {0} special characters", "UPPER_CASE", "At least {0} upper-case letters",
            "LOWER_CASE", "At least {0} lower-case letters", "NUMERAL_REQ", "At least {0} digits", "EXCLUDED_WORDS", "No restricted words");

    // The rules of the server's password policy, as the "Custom" level of the password
    // strengthener (every rule present; "0" = off), with the texts and positions of the rules
    // shown on the phone: the change-password and reset forms check a new password by them.
    static JSONObject passwordProperties(SelfServiceServer server) throws Exception {
        JSONObject policy = server.data().getJSONObject("passwordPolicy");
        JSONObject strengthener = new JSONObject().put("SHOW_POLICY_REQUIREMENTS_Custom", "1");
        for (String level : new String[] {"Custom", "Strong", "Good", "Weak", "Too Short"}) {
            strengthener.put("FORCE_LEVEL_" + level, level.equals("Custom") ? "1" : "0");
        }
        JSONObject texts = new JSONObject();
        for (String rule : RULES) {
            String value = policy.optString(rule, rule.equals("EXCLUDED_WORDS") ? "" : rule.equals("DICTIONARY") ? "-1" : "0");
            strengthener.put(rule + "_Custom", value);
            if (RULE_TEXTS.containsKey(rule) && !value.equals("0") && !value.isEmpty()) {
                texts.put(rule + "_MOB", RULE_TEXTS.get(rule)).put(rule + "_POS_M", String.valueOf(texts.length() / 2));
            }
        }
        return new JSONObject().put("PASSWORD_STRENGTH", "1").put("Build_No", server.data().optString("buildNo"))
                .put("PASSWORD_STRENGTHENER", strengthener).put("CUSTOM_TEXT", texts);
    }

    // The change-password form: the server key and the rules of the server's password policy.
    private JSONObject passwordForm(SelfServiceServer server, JSONObject user, JSONObject reply) throws Exception {
        JSONObject policy = server.data().getJSONObject("passwordPolicy");
        // The user's linked accounts (other platforms) whose passwords can be changed too: offered
        // unticked, the directory (AD) account always changed.
        JSONArray hosts = new JSONArray();
        JSONArray linked = user.optJSONArray("linkedAccounts");
        for (int i = 0; linked != null && i < linked.length(); i++) {
            JSONObject account = linked.getJSONObject(i);
            hosts.put(new JSONObject().put("USERNAME", account.getString("USERNAME")).put("HOST_DISPLAY_NAME", account.getString("HOST_DISPLAY_NAME"))
                    .put("PROVIDER_NAME", account.getString("PROVIDER_NAME")).put("APP_CONFIG_ID", account.getString("APP_CONFIG_ID")));
        }
        if (hosts.length() > 0) {
            reply.put("HOST_LIST", hosts).put("HIDE_LINK_ACCOUNTS", "0").put("MAKE_AD_OPTIONAL", "0").put("DESELECT_PWD_SYNC_BY_DEFAULT", "1");
        }
        return reply.put("PUBLIC_KEY", server.publicKey()).put("LOGIN_NAME", user.getString("name")).put("DOMAIN_NAME", user.getString("domain"))
                .put("PASSWORD_PROPERTIES", passwordProperties(server))
                .put("PASSWORD_POLICY", new JSONObject().put("MIN_PWD_LENGTH", policy.optInt("MIN_LEN")).put("MIN_PWD_AGE", 0).put("MAX_PWD_AGE", 42)
                        .put("PWD_HISTORY_LENGTH", 0).put("PWD_COMPLEXITY", policy.optInt("NUMERAL_REQ") > 0));
    }

    // Whether a password keeps the server's policy (the rules it sends as PASSWORD_STRENGTHENER).
    static String policyFailure(SelfServiceServer server, String password) throws Exception {
        JSONObject policy = server.data().getJSONObject("passwordPolicy");
        int digits = 0, upper = 0, lower = 0, special = 0;
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) digits++;
            else if (Character.isUpperCase(c)) upper++;
            else if (Character.isLowerCase(c)) lower++;
            else special++;
        }
        for (String word : policy.optString("EXCLUDED_WORDS").split(",")) {
            if (!word.isEmpty() && password.toLowerCase().contains(word.toLowerCase())) return "adssp.reset_unlock.password_policy_failed";
        }
        if (password.length() < policy.optInt("MIN_LEN", 0)) return "adssp.reset_unlock.password_policy_failed";
        if (digits < policy.optInt("NUMERAL_REQ", 0) || upper < policy.optInt("UPPER_CASE", 0) || lower < policy.optInt("LOWER_CASE", 0)
                || special < policy.optInt("NO_OF_SPL_CHARS", 0)) return "adssp.reset_unlock.password_policy_failed";
        return null;
    }

    private JSONObject changePassword(SelfServiceServer server, JSONObject user, Map<String, String> form, boolean umcp) throws Exception {
        if (user == null) {
            return ended();
        }
        if (!form.containsKey("oldPassword")) {
            return passwordForm(server, user, new JSONObject().put("PERMITED_FIELDS", permitted(server, user, server.deviceId(form))).put("IS_ENROLLED", String.valueOf(user.optBoolean("enrolled"))));
        }
        String oldPassword = server.decrypt(form, "oldPassword"), newPassword = server.decrypt(form, "newPassword");
        String failure = !user.getString("password").equals(oldPassword) ? "adssp.change_password.error.old_password_incorrect"
                : !newPassword.equals(server.decrypt(form, "confirmPassword")) ? "adssp.change_password.error.password_mismatch" : policyFailure(server, newPassword);
        if (failure == null) {
            user.put("password", newPassword).put("mustChangePassword", false).put("mustChangeAtLogon", false);
            JSONArray linked = user.optJSONArray("linkedAccounts");
            for (int i = 0; linked != null && i < linked.length(); i++) {
                if (linked.getJSONObject(i).getString("APP_CONFIG_ID").equals(form.get("hostlist"))) {
                    linked.getJSONObject(i).put("password", newPassword);
                }
            }
        }
        JSONObject reply = SelfServiceServer.status(failure == null ? "SUCCESS" : "ERROR", failure == null ? "adssp.change_password.success" : failure);
        // The forced change (UMCP) answers with STATUS_KEY and isSuccess as well.
        return umcp ? reply.put("FORWARD", "UMCP").put("STATUS_KEY", new JSONArray().put(failure == null ? "adssp.change_password.success" : failure))
                .put("isSuccess", failure == null) : failure == null ? reply : reply.put("FORWARD", "FORWARD_CHANGE_PASSWORD");
    }

    private JSONObject backupCodes(SelfServiceServer server, JSONObject user, String device, boolean generateNew) throws Exception {
        if (user == null) {
            return ended();
        }
        if (generateNew || !user.has("backupCodes")) {
            JSONArray codes = new JSONArray();
            for (int i = 0; i < 10; i++) {
                codes.put(String.format("%08d", random.nextInt(100000000)));
            }
            user.put("backupCodes", codes).put("backupCodesTime", new java.util.Date().toString());
        }
        // The app asks a user without push notifications to set them up, again after this many days.
        return new JSONObject().put("PUSH_CONFIG_ALERT_DISABLE_PERIOD", server.data().optInt("pushAlertDisablePeriod", 7))
                .put("VERIFICATION_CODE", user.getJSONArray("backupCodes")).put("GENERATED_TIME", user.getString("backupCodesTime"))
                .put("userName", user.getString("name")).put("IS_MAIL_CONFIGURED", !user.optString("email").isEmpty())
                .put("PERMITED_FIELDS", permitted(server, user, device));
    }

    // The codes as a text file, one "N.  code" a line as the screen lists them (the app turns the
    // six-space breaks into lines where it writes the file itself).
    private JSONObject exportBackupCodes(JSONObject user) throws Exception {
        if (user == null || !user.has("backupCodes")) {
            return ended();
        }
        StringBuilder text = new StringBuilder("Backup verification codes of " + user.getString("name"));
        JSONArray codes = user.getJSONArray("backupCodes");
        for (int i = 0; i < codes.length(); i++) {
            text.append("      ").append(i + 1).append(".  ").append(codes.getString(i));
        }
        return new JSONObject().put(SelfServiceServer.TEXT, text.append("      Generated time : ").append(user.optString("backupCodesTime")).toString());
    }

    private JSONObject mailBackupCodes(SelfServiceServer server, JSONObject user, String to) throws Exception {
        if (user == null) {
            return ended();
        }
        if (user.has("backupCodes")) {
            server.deliver("mail to " + to + ": backup codes " + user.getJSONArray("backupCodes").join(" ").replace("\"", ""));
            return new JSONObject().put("STATUS_TYPE", 1).put("SUCCESS_MESSAGE", "adssp.backup_codes.mail.sent");
        }
        return new JSONObject().put("STATUS_TYPE", 0).put("ERROR_MESSAGE", "adssp.backup_codes.mail.no_codes");
    }
}
