package crypto;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.calvodex.adssp.passwordselfservice.StringIds;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import app.loginflow.LoginFlowRouter;
import app.passwordpolicy.CommonViewUtil;

/**
 * Base64 helpers over android.util.Base64, RSA encryption with the server's PUBLIC_KEY (Base64 of
 * an X.509 SubjectPublicKeyInfo) and the login form check.
 */
public class CryptoUtils {

    /** Base64 of the bytes with the given android.util.Base64 flags; null for null input. */
    public static String encodeToString(byte[] input, int flags) {
        if (input == null) {
            return null;
        }
        return Base64.encodeToString(input, flags);
    }

    public static String encodeBase64(byte[] input, int flags) {
        return encodeToString(input, flags);
    }

    /** Decodes Base64 text; null for null input. */
    public static byte[] decode(String input, int flags) {
        if (input == null) {
            return null;
        }
        return Base64.decode(input, flags);
    }

    public static byte[] decodeBase64(String input, int flags) {
        return decode(input, flags);
    }

    /** The encoded (X.509) public key bytes of the server's Base64 PUBLIC_KEY. */
    public static byte[] decodeKey(String publicKey, int flags) {
        return decode(publicKey, flags);
    }

    public static byte[] parsePublicKey(String publicKey, int flags) {
        return decode(publicKey, flags);
    }

    /**
     * RSA (PKCS#1 v1.5 padding) encryption of the UTF-8 text with the X.509-encoded public key.
     * Returns null if the key cannot be read or the text cannot be encrypted.
     */
    public static byte[] encrypt(String plainText, byte[] encodedPublicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedPublicKey));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plainText.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred :: " + " " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Checks the login form {DOMAIN_NAME, USER_NAME, PASSWORD, SHOW_DOMAIN}: the user name and, when
     * domains are shown, the domain (LoginFlowRouter.validateUserName), then a non-empty password
     * unless the login is passwordless. The first failure is shown in an alert.
     */
    public static boolean validateLoginFields(JSONObject loginFields, Activity activity, int messageViewId, boolean passwordless) throws JSONException {
        if (!LoginFlowRouter.validateUserName(loginFields, activity, messageViewId)) {
            return false;
        }
        if (!passwordless && loginFields.optString("PASSWORD").length() == 0) {
            CommonViewUtil.showAlert(activity, activity.getResources().getString(StringIds.emptyPasswordMessage));
            return false;
        }
        return true;
    }

    public static boolean validateFields(JSONObject loginFields, Activity activity, int messageViewId, Boolean passwordless) throws JSONException {
        return validateLoginFields(loginFields, activity, messageViewId, passwordless);
    }
}
