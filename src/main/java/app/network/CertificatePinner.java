/*
 * Decides whether an HTTPS connection to the server may be used. It compares a stored SHA-256 hash
 * of the server's public key with the live certificate and, when configured, validates the
 * certificate chain against the device trust stores. applySecuritySettings saves the server's JSON
 * flags as preferences and can start a background fetch of the pin. The request tasks call
 * shouldRejectConnection after connect() and before the body is read or written, and that method
 * reads those same preferences. When it rejects a connection, the stored AUTH_TOKEN is cleared,
 * and every member is static, so the only shared state is in the AppUtils stores.
 */
package app.network;

import android.app.Activity;
import android.net.http.X509TrustManagerExtensions;
import android.util.Base64;
import android.util.Log;

import com.calvodex.adssp.passwordselfservice.ServerSettings;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import app.passwordpolicy.AppUtils;
import app.passwordpolicy.CommonViewUtil;
import app.passwordpolicy.DialogCallback;

/**
 * Holds only static helpers and no fields, so members are called on the class itself and no
 * instance is needed.
 */
public abstract class CertificatePinner implements DialogCallback {

    /**
     * Returns true when the connection must not be used. The pin test runs for HTTPS with a stored
     * pin when either pinning is forced on a request other than isServerAlive, or the
     * isPublicPinKeySavedFromMDM preference is true. Since && binds tighter than ||, that second
     * case also covers isServerAlive. A URL with no query string counts as not isServerAlive.
     * Chain validation then runs on its own terms when forced, again skipping isServerAlive.
     */
    public static boolean shouldRejectConnection(URLConnection connection, Activity activity){
        String url = connection.getURL().getQuery();
        boolean isServerAlive = url != null && url.contains("operation=isServerAlive");

        if(connection instanceof HttpsURLConnection && hasPublicKeyPin() &&
                (isSslPinningForced() && !isServerAlive || isPinSavedFromMdm())){
            if(!matchesStoredPin(connection)){
                // Empties the stored AUTH_TOKEN before reporting rejection; a failed chain check
                // below does the same.
                AppUtils.putEncryptedString("AUTH_TOKEN","");
                return true;
            }
        }

        if(connection instanceof HttpsURLConnection && isTlsValidationForced() && !isServerAlive) {
            if(!validateChain(connection)) {
                AppUtils.putEncryptedString("AUTH_TOKEN","");
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true when the chain passes the default trust check for this host, or the
     * user-certificate path below. Any exception gives false, including an ArrayStoreException
     * from the copy when a certificate is not X.509.
     */
    public static boolean validateChain(URLConnection connection) {
        try{
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            Certificate[] certs = httpsConnection.getServerCertificates();
            X509Certificate[] x509Certificates = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
            String host = connection.getURL().getHost();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust store.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager x509TrustManager = null;
            // Takes the first X509TrustManager offered, since X509TrustManagerExtensions wraps one
            // for the host-aware check.
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    x509TrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            X509TrustManagerExtensions x509TrustManagerExtensions = new X509TrustManagerExtensions(x509TrustManager);
            boolean isValid = checkServerTrusted(x509TrustManagerExtensions, x509Certificates, host);
            // A chain that fails the system check is still accepted when it contains a user-added
            // certificate and validates against the device's CA store, which holds those certificates
            if (!isValid) {
                if (!hasUserAddedCertificate(x509TrustManagerExtensions, x509Certificates)) {
                    return false;
                }
                KeyStore deviceStore = KeyStore.getInstance("AndroidCAStore");
                deviceStore.load(null);
                // Re-initialising the same factory replaces its trust managers with ones backed by
                // the device CA store; the first of them is used for the second check.
                trustManagerFactory.init(deviceStore);
                if (!checkServerTrusted(new X509TrustManagerExtensions((X509TrustManager) trustManagerFactory.getTrustManagers()[0]), x509Certificates, host)) {
                    return false;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean hasPublicKeyPin(){
        // A pin counts as present when the decrypted PUBLIC_KEY_PIN value is non-empty.
        return (AppUtils.getEncryptedString("PUBLIC_KEY_PIN").length() > 0);
    }

    public static boolean isPinSavedFromMdm(){
        // Preference flags here and below compare case-insensitively with "true"; any other value,
        // such as "1" or an empty string, counts as off.
        return AppUtils.getStringPref("isPublicPinKeySavedFromMDM").equalsIgnoreCase("true");
    }

    public static boolean isSslPinningForced(){
        return AppUtils.getStringPref("FORCE_SSL_PINNING").equalsIgnoreCase("true");
    }

    public static boolean isTlsValidationForced(){
        return AppUtils.getStringPref("FORCE_TLS_VALIDATION").equalsIgnoreCase("true");
    }

    /**
     * Hashes the leaf certificate's encoded public key (its X.509 SubjectPublicKeyInfo) with
     * SHA-256 and Base64-encodes the 32-byte digest without line breaks, which gives 44 characters
     * ending in one '='. The connection must already be connected so server certificates exist. On
     * any failure a single-space string is returned.
     */
    public static String computePublicKeyPin(URLConnection connection) {
        try {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            Certificate[] certs = httpsConnection.getServerCertificates();
            X509Certificate[] x509Certificates = Arrays.copyOf(certs, certs.length, X509Certificate[].class);
            byte[] publicKey = x509Certificates[0].getPublicKey().getEncoded();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(publicKey, 0, publicKey.length);
            byte[] digestSum = digest.digest();
            String digestAsString = Base64.encodeToString(digestSum, Base64.NO_WRAP);
            return digestAsString;
        } catch (Exception ex) {
            Log.d("ADSSPApplication", "Exception occurred :" + ex);
            return " ";
        }
    }

    /**
     * Compares the stored pin with one computed from the live connection; String.equals makes the
     * match exact and case-sensitive.
     */
    public static boolean matchesStoredPin(URLConnection connection){
        try {
            String pin = AppUtils.getEncryptedString("PUBLIC_KEY_PIN");
            String computedPin = computePublicKeyPin(connection);
            boolean isPinMatch = pin.equals(computedPin);
            return isPinMatch;
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Turns the trust manager's verdict into a boolean; an exception from checkServerTrusted means
     * rejection and is printed, not rethrown. The auth type is always passed as "RSA".
     */
    public static boolean checkServerTrusted(X509TrustManagerExtensions x509TrustManagerExtensions, X509Certificate[] x509Certificates, String host) {
        try {
            x509TrustManagerExtensions.checkServerTrusted(x509Certificates, "RSA", host);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true as soon as any certificate in the chain was installed by the user; an empty
     * chain gives false.
     */
    public static boolean hasUserAddedCertificate(X509TrustManagerExtensions x509TrustManagerExtensions, X509Certificate[] x509Certificates) {
        for (int i = 0; i < x509Certificates.length; i++) {
            if (x509TrustManagerExtensions.isUserAddedCertificate(x509Certificates[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a PEM or DER certificate held in a string, taking its bytes in the platform default
     * charset; returns null on any parse failure.
     */
    public static X509Certificate parseCertificate(String certString) {
        try {
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(certString.getBytes())) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(inStream);
                return cert;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ADSSPApplication", "getX509CertificateFromString: " + e.getMessage());
            return null;
        }
    }

    /**
     * Stores the pin of whatever certificate the configured server presents now, on a new thread,
     * so the caller returns before PUBLIC_KEY_PIN is written. With no network it does nothing.
     * Exceptions from opening or connecting are printed and store nothing.
     */
    public static void fetchPublicKeyPin(final Activity activity){
        try{
            Thread pinThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!CommonViewUtil.isNetworkAvailable(activity)) {
                            return;
                        }
                        String url = AppUtils.getServerUrl(ServerSettings.getServerSettingsJson());
                        URLConnection connection = AppUtils.openHttpsConnection(url);
                        if (connection != null) {
                            connection.connect();
                            AppUtils.putEncryptedString("PUBLIC_KEY_PIN",computePublicKeyPin(connection));
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
            pinThread.start();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies FORCE_SSL_PINNING and FORCE_TLS_VALIDATION from the server JSON into preferences,
     * writing "false" when a key is absent. A pin fetch starts when pinning is on and HTTPS is
     * enabled, which reduces to https && (!isOnboarded || !hasPublicKeyPin()). For example, an
     * onboarded app that already holds a pin keeps it, while a not-yet-onboarded app always
     * refetches.
     */
    public static void applySecuritySettings(JSONObject jsonObject, boolean isOnboarded, Activity activity){
        if(jsonObject.has("FORCE_SSL_PINNING")){
            // Stores the string form, so both JSON true and "true" become "true" for
            // isSslPinningForced.
            AppUtils.putStringPref("FORCE_SSL_PINNING", jsonObject.optString("FORCE_SSL_PINNING", "false"));
            if(jsonObject.optBoolean("FORCE_SSL_PINNING",false)
                    && (ServerSettings.isHttpsEnabled(activity) && !isOnboarded
                    || (ServerSettings.isHttpsEnabled(activity) && isOnboarded && !hasPublicKeyPin()))){
                fetchPublicKeyPin(activity);
            }
        } else {
            AppUtils.putStringPref("FORCE_SSL_PINNING", "false");
        }
        if(jsonObject.has("FORCE_TLS_VALIDATION")){
            AppUtils.putStringPref("FORCE_TLS_VALIDATION", jsonObject.optString("FORCE_TLS_VALIDATION", "false"));
        } else {
            AppUtils.putStringPref("FORCE_TLS_VALIDATION", "false");
        }
    }
    
}
