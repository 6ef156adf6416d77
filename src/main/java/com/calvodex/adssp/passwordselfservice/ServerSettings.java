/*
 * Stores and checks the settings used to reach a server: host name, port and an HTTPS flag, read
 * and written through AppUtils preference helpers. getServerSettingsJson reads the three values
 * under the keys SERVER_NAME, PORT and HTTPS, caches them in static fields and returns them as a
 * JSON object under the same keys. saveServerSettings writes those keys, plus DEVICE_ENROLLED,
 * into the encrypted preferences, but it does not refresh the static cache; only a later call to
 * getServerSettingsJson does that. hasInvalidServerNameChar checks the typed host name before it
 * is saved, and isServerSettingsOk checks a separate SERVER_SETTINGS flag that this class never
 * writes.
 */
package com.calvodex.adssp.passwordselfservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import app.passwordpolicy.AppUtils;
import org.json.JSONObject;

public abstract class ServerSettings {

    /**
     * These four fields are written only by getServerSettingsJson, and each call overwrites them,
     * so they hold the values from its most recent call.
     */
    private static boolean httpsEnabled;
    private static String port;
    private static JSONObject settingsJson;
    private static String serverName;

    public static JSONObject getServerSettingsJson() {
        try {
            // A new object is created before any reads. If a read fails part-way, the caller gets
            // this call's object holding only the keys put so far, not the previous call's object.
            settingsJson = new JSONObject();
            serverName = AppUtils.getEncryptedString("SERVER_NAME");
            port = AppUtils.getEncryptedString("PORT");
            httpsEnabled = AppUtils.getBooleanPref("HTTPS");
            settingsJson.put("SERVER_NAME", serverName);
            settingsJson.put("PORT", port);
            settingsJson.put("HTTPS", httpsEnabled);
        } catch (Exception excep) {
            // Failures are printed and swallowed, so callers cannot tell a partial result from a
            // complete one except by checking which keys are present.
            excep.printStackTrace();
        }
        return settingsJson;
    }

    // Selects and reports the first character that is not allowed in a server name.
    public static boolean hasInvalidServerNameChar(Activity a) {
        // Any exception, such as the view being missing or not an EditText, is caught and reported
        // as false, the same answer as valid text.
        try {
            EditText e = (EditText) a.findViewById(ViewIds.serverNameInput);
            String existingInStringScritps = e.getText().toString();
            // Empty text skips the loop and returns false.
            for (int i = 0; i < existingInStringScritps.length(); i++) {
                char currentChar = existingInStringScritps.charAt(i);
                // This is an int so that -1 can mark the first character, which then never matches
                // the '.' or '/' pair checks.
                int PrevCharacter;
                if (i != 0)
                    PrevCharacter = existingInStringScritps.charAt(i - 1);
                else
                    PrevCharacter = -1;
                // This flags a doubled '/' (47), a doubled '.' (46), or any character that is not
                // a-z, A-Z, '_' (95) or in the range 45 to 57, which covers '-', '.', '/' and the
                // digits. For example, in "host:80" the ':' (58) at index 4 is flagged, and in
                // "a..b" the second dot at index 2 is flagged.
                if ( (PrevCharacter == 47 && currentChar == 47) ||  // //
                        (PrevCharacter == 46 && currentChar == 46) ||
                        (!(currentChar >= 'a') || !(currentChar <= 'z')) && currentChar != 95 && (!(currentChar >= 'A') || !(currentChar <= 'Z')) && (!(currentChar >= 45) || !(currentChar <= 57))) {
                    // The cursor is placed just before the offending character, so for "a..b" it
                    // lands between the two dots.
                    e.setSelection(i);
                    return true;
                }
            }
        } catch (Exception excep) {
            return false;
        }
        return false;
    }

    /**
     * The Context argument is not used; the value comes from the HTTPS boolean preference.
     */
    public static boolean isHttpsEnabled(Context c){
        return AppUtils.getBooleanPref("HTTPS");
    }

    /**
     * Returns true only when the stored value is exactly "SUCCESS"; a missing (null) value or any
     * other string gives false.
     */
    public static boolean isServerSettingsOk(){
        String s = AppUtils.getStringPref("SERVER_SETTINGS");
        if(s!=null && s.equals("SUCCESS")){
            return true;
        }
        return false;
    }

    /**
     * Resets HomeActivity.newTokenSent before saving. It writes the host and port without checking
     * them, and always marks the device as enrolled. commit writes synchronously, so the new
     * values are stored by the time this returns.
     */
    public static void saveServerSettings(String host, String port, boolean https) {
        HomeActivity.newTokenSent = 0;
        SharedPreferences.Editor e = AppUtils.getEncryptedPrefs().edit();
        e.putString("SERVER_NAME", host);
        e.putString("PORT", port);
        e.putBoolean("HTTPS", https);
        e.putBoolean("DEVICE_ENROLLED",true);
        e.commit();
    }
}
