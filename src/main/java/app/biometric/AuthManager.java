package app.biometric;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.biometric.BiometricManager;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Biometric availability and the one-time code shown for TOTP approvals. The prompt itself is
 * shown by oneauth/BiometricPromptAuthenticator, which the screens start.
 */
public class AuthManager {

    private static final long TIME_STEP_MILLIS = 30000;

    private final Activity activity;
    private final Context context;

    private AuthManager(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public static AuthManager getInstance(Activity activity, Context context) {
        return new AuthManager(activity, context);
    }

    /**
     * True when the device has a usable, enrolled biometric of the class the prompt asks for
     * (BIOMETRIC_WEAK).
     */
    public boolean isBiometricAvailable() {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * RFC 6238 TOTP (HMAC-SHA1, 30 s steps from the Unix epoch) of the current time. The seed is a
     * hex string, for example a request id with its "-" removed; the code is left-padded with
     * zeros to the given number of digits.
     */
    public String generateTotp(String seed, int digits) {
        return generateTotp(seed, digits, System.currentTimeMillis());
    }

    static String generateTotp(String seed, int digits, long timeMillis) {
        try {
            byte[] key = hexToBytes(seed);
            byte[] counter = ByteBuffer.allocate(8).putLong(timeMillis / TIME_STEP_MILLIS).array();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "RAW"));
            byte[] hash = mac.doFinal(counter);
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            long otp = binary % (long) Math.pow(10, digits);
            StringBuilder code = new StringBuilder(Long.toString(otp));
            while (code.length() < digits) {
                code.insert(0, '0');
            }
            return code.toString();
        } catch (Exception e) {
            Log.d("ADSSPApplication", " Exception occurred:  " + e.getMessage());
            return "";
        }
    }

    private static byte[] hexToBytes(String hex) {
        // An odd length is read as if it had a leading zero, as RFC 6238's reference code does.
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
