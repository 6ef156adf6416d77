package stubs.server;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API of older server builds (BUILD_NO 6111 and below; login 6206 and below), which the
 * screens of backwardcompatibility/ talk to: PasswordSelfServiceAPI?operation=verifyUser (domain
 * list), ?operation=passwordSelfService (one endpoint; the reply's FORWARD names the next screen,
 * the form tells the step), and for old builds AuthenticationAPI domainList/login (the reply
 * carries FORWARD at its top level). It really resets and unlocks the users of the data file.
 * User fields read: name, domain, password, locked, email, mobile, questions [{question, answer}],
 * methods (1 security questions, 2 a code by mail or SMS). The flow in progress (user, operation,
 * code sent, verified) is kept here: the stand-in serves one device, as the real server keeps it
 * in its session.
 */
public class LegacyArea implements SelfServiceServer.Area {

    private final int buildNo;
    private final SecureRandom random = new SecureRandom();
    private String operation = "";
    private JSONObject user;
    private String code;
    private boolean verified;

    public LegacyArea(String buildNo) {
        this.buildNo = Integer.parseInt(buildNo);
    }

    @Override
    public JSONObject answer(SelfServiceServer server, String api, String op, Map<String, String> form) throws Exception {
        if (api.equals("PasswordSelfServiceAPI") && op.equals("verifyUser")) {
            operation = form.getOrDefault("PSS_OPERATION", "");
            user = null;
            return server.domainList();
        }
        if (api.equals("PasswordSelfServiceAPI") && op.equals("passwordSelfService")) {
            return selfService(server, form);
        }
        if (buildNo <= 6206 && api.equals("AuthenticationAPI") && op.equals("domainList")) {
            return server.domainList();
        }
        if (buildNo <= 6206 && api.equals("AuthenticationAPI") && op.equals("login")) {
            return login(server, form);
        }
        return null;
    }

    private JSONObject selfService(SelfServiceServer server, Map<String, String> form) throws Exception {
        if (form.containsKey("userName")) {
            return start(server, form);
        }
        if (user == null) {
            return failure("Your session has expired. Please start again.", operation.equals("unlock") ? "EnterUserUA" : "EnterUserRP");
        }
        if (form.containsKey("Ans")) {
            JSONObject question = user.getJSONArray("questions").getJSONObject(0);
            if (!question.getString("answer").equalsIgnoreCase(form.get("Ans").trim())) {
                return questions(failure("The answer to the security question is incorrect.", "SecurityQA"));
            }
            verified = true;
            return next(server);
        }
        if ("securityQA".equals(form.get("VerifyVia"))) {
            return questions(new JSONObject().put("FORWARD", "SecurityQA"));
        }
        if (form.containsKey("SendVia") && !form.containsKey("CONFIRMATION_CODE")) {
            boolean mail = "MAIL".equals(form.get("SendVia"));
            String to = mail ? user.optString("email") : user.optString("mobile");
            if (to.isEmpty()) {
                return recipients(failure("No " + (mail ? "email address" : "mobile number") + " is registered for you.", "ChooseRecipient"));
            }
            code = String.format("%06d", random.nextInt(1000000));
            server.deliver((mail ? "mail to " : "SMS to ") + to + ": your verification code is " + code);
            return new JSONObject().put("FORWARD", "VerifyCode").put("VerificationCodeLength", 6).put("ENABLE_RESEND", "true")
                    .put("TOAST_MESSAGE", "A verification code has been sent.");
        }
        if (form.containsKey("CONFIRMATION_CODE")) {
            if (code == null || !code.equals(form.get("CONFIRMATION_CODE").trim())) {
                return failure("The verification code is incorrect.", "VerifyCode").put("VerificationCodeLength", 6);
            }
            code = null;
            verified = true;
            return next(server);
        }
        if (!verified) {
            return failure("Verify your identity first.", operation.equals("unlock") ? "EnterUserUA" : "EnterUserRP");
        }
        if ("UnlockAccount".equals(form.get("save"))) {
            user.put("locked", false);
            verified = false;
            return result("Your account has been unlocked.");
        }
        if (form.containsKey("password")) {
            String password = server.decrypt(form, "password");
            if (!password.equals(server.decrypt(form, "confirmPassword"))) {
                return failure("The passwords do not match.", "ResetPassword");
            }
            if (password.length() < 8) {
                return failure("The password must have at least 8 characters.", "ResetPassword");
            }
            user.put("password", password);
            verified = false;
            return result("Your password has been reset.");
        }
        return next(server);
    }

    // VerifyUser's submit: the user and their verification methods.
    private JSONObject start(SelfServiceServer server, Map<String, String> form) throws Exception {
        String again = operation.equals("unlock") ? "EnterUserUA" : "EnterUserRP";
        JSONObject found = server.user(form);
        if (found == null) {
            return failure("No such user was found.", again);
        }
        if (operation.equals("unlock") && !found.optBoolean("locked")) {
            return failure("Your account is not locked.", again);
        }
        user = found;
        verified = false;
        code = null;
        JSONArray methods = user.optJSONArray("methods");
        boolean questions = methods != null && (methods + ",").matches(".*[\\[,]1[,\\]].*");
        boolean codes = methods != null && (methods + ",").matches(".*[\\[,]2[,\\]].*");
        if (questions && codes) {
            return recipients(new JSONObject().put("FORWARD", "ChooseVerifyMode").put("SHOW_SQA", true));
        }
        if (questions) {
            return questions(new JSONObject().put("FORWARD", "SecurityQA"));
        }
        if (codes) {
            return recipients(new JSONObject().put("FORWARD", "ChooseRecipient"));
        }
        return failure("You are not enrolled for self-service.", again);
    }

    // After verification: the reset form or the unlock form.
    private JSONObject next(SelfServiceServer server) throws Exception {
        JSONObject reply = new JSONObject().put("USERNAME", user.getString("name")).put("DOMAIN_NAME", user.getString("domain"))
                .put("HOST_LIST", new JSONArray());
        if (operation.equals("unlock")) {
            return reply.put("FORWARD", "UnlockAccount");
        }
        return reply.put("FORWARD", "ResetPassword").put("LOGIN_ID", Math.abs(user.getString("name").hashCode()))
                .put("PUBLIC_KEY", server.publicKey())
                .put("PASSWORD_PROPERTIES", new JSONObject().put("PREVENT_COPY_PASTE", false).put("USER_PWD_EXPIRED", false)
                        .put("USER_CANT_CP", false).put("PWD_NEVER_EXPIRED", false).put("MIN_PWD_AGE", 0)
                        .put("ONLY_PWD_EXPIRED", "0").put("HIDE_OLD_PWD", "1").put("ENFORCE_PWD_HIS", "0").put("PASSWORD_STRENGTH", "0"));
    }

    private JSONObject questions(JSONObject reply) throws Exception {
        JSONObject question = user.getJSONArray("questions").getJSONObject(0);
        return reply.put("CONFIRM_ANS", "1").put("QUE_SHOW_LIST", new JSONArray().put(new JSONObject()
                .put("QUESTION_TEXT", question.getString("question")).put("QUESTION_TYPE", "SecurityQA").put("QUESTION_ID", 1)));
    }

    // The addresses shown masked; SERVER_VALUE is the position the app sends back.
    private JSONObject recipients(JSONObject reply) throws Exception {
        JSONObject mails = new JSONObject();
        JSONObject mobiles = new JSONObject();
        if (!user.optString("email").isEmpty()) {
            mails.put("0", new JSONObject().put("CLIENT_VALUE", mask(user.getString("email"))).put("SERVER_VALUE", "0"));
        }
        if (!user.optString("mobile").isEmpty()) {
            mobiles.put("0", new JSONObject().put("CLIENT_VALUE", mask(user.getString("mobile"))).put("SERVER_VALUE", "0"));
        }
        return reply.put("OTHER_EMAIL", mails).put("OTHER_MOBILE", mobiles);
    }

    private static String mask(String text) {
        return text.contains("@") ? text.charAt(0) + "****" + text.substring(text.indexOf('@')) : "****" + text.substring(text.length() - 2);
    }

    private static JSONObject failure(String message, String forward) throws Exception {
        return SelfServiceServer.status("ERROR", message).put("FORWARD", forward);
    }

    private static JSONObject result(String message) throws Exception {
        JSONObject reply = SelfServiceServer.status("SUCCESS", message).put("FORWARD", "Result");
        reply.getJSONArray("STATUS").getJSONObject(0).put("SOURCE", "Active Directory");
        return reply;
    }

    // The app sends IS_ENCRYPTED=true with RSA/PKCS#1 text in Base64 (with line breaks).
    // The old login: the reply names the next screen in FORWARD and in PERMITED_FIELDS.FORWARD.
    private JSONObject login(SelfServiceServer server, Map<String, String> form) throws Exception {
        JSONObject found = server.user(form);
        if (found == null || !found.getString("password").equals(server.decrypt(form, "password"))) {
            return new JSONObject().put("LOGIN_STATUS", "The user name or password is incorrect.");
        }
        if (found.optBoolean("locked")) {
            return new JSONObject().put("LOGIN_STATUS", "Your account is locked.");
        }
        String forward = "true".equals(form.get("isChPwdCall")) ? "ChangePwd" : !found.optBoolean("enrolled") ? "Enrollment" : "UnAvailable";
        return new JSONObject().put("AUTH_TOKEN", UUID.randomUUID().toString()).put("LOGIN_NAME", found.getString("name"))
                .put("DOMAIN_NAME", found.getString("domain")).put("FORWARD", forward)
                .put("PERMITED_FIELDS", new JSONObject().put("FORWARD", forward));
    }
}
