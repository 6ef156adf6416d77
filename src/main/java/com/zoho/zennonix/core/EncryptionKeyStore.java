/*
 * Supplies one AES key, kept as Base64 text under the preference "key": getOrCreateKey returns the
 * stored value or, on first use, generates a 256-bit key, stores it and returns it.
 */
package com.zoho.zennonix.core;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

public final class EncryptionKeyStore {
    private final SharedPreferences preferences;

    public EncryptionKeyStore(SharedPreferences sharedPreferences) {
        this.preferences = sharedPreferences;
    }

    public final String getOrCreateKey() {
        String string = this.preferences.getString("key", null);
        if (string == null) {
            string = generateKey();
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putString("key", string);
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so a following getOrCreateKey returns this same key.
            edit.apply();
        }
        return string;
    }

    private final String generateKey() {
        try {
            // API 26 and later use the platform's strong SecureRandom; any failure creating it or
            // the generator is rethrown unchanged through sneakyThrow.
            SecureRandom secureRandom = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? SecureRandom.getInstanceStrong() : new SecureRandom();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, secureRandom);
            // 256 bits is 32 bytes, giving 44 Base64 characters; NO_WRAP leaves out line breaks.
            return Base64.encodeToString(keyGenerator.generateKey().getEncoded(), Base64.NO_WRAP);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
