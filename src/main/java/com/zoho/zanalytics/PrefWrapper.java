/*
 * Static helpers over SharedPreferences, in two styles. Methods without a Context use a fixed
 * preference file through Singleton.instance's context and save with apply, so Singleton.instance
 * must be set before they run. Methods taking a Context and a file name open that file, store it
 * in the shared static prefs field and save with commit, which writes synchronously. Bitmaps are
 * kept as Base64 text of a PNG through the string helpers.
 */
package com.zoho.zanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class PrefWrapper
{
    /**
     * Overwritten by every Context-taking method with the last file it opened; the no-Context
     * methods do not use it.
     */
    static SharedPreferences prefs;

    static long getInAppSyncInterval()
    {
        // Returns 25000 when the key was never written.
        return getPrefs().getLong("inappsyncinterval", 25000L);
    }
    
    /**
     * Any exception while reading or decoding returns null, and BitmapFactory itself returns null
     * for bytes that are not a decodable image.
     */
    public static Bitmap loadBitmap(Context context, String bitmapId, String preference)
    {
        try
        {
            String s = getString(context, bitmapId, preference);
            byte[] arr = Base64.decode(s, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(arr, 0, arr.length);
        }
        
        catch (Exception e)
        {
            e.getMessage();
            return null;
        }

    }

    static void putInt(int val, String key)
    {
        getEditor().putInt(key, val).apply();
    }

    public static void clearBitmap(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("sff", Context.MODE_PRIVATE);
        // The contains check skips the edit when there is nothing to remove.
        if(prefs.contains("bitmap"))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("bitmap");
            editor.commit();
        }
    }

    static void putString(Context context, String key, String value, String preference)
    {
        prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    static void putBooleanInPreference(Context context, String key, boolean value, String preference)
    {
        prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    static void putBoolean(boolean val, String key)
    {
        getEditor().putBoolean(key, val).apply();
    }

    public static boolean saveBitmap(Bitmap bm, Context context, String bitmapId, String preference)
    {
        try
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] b = byteArrayOutputStream.toByteArray();
            String s = Base64.encodeToString(b, Base64.DEFAULT);
            putString(context, bitmapId, s, preference);
            return true;
        }
        catch (Throwable e)
        {
            // Catching Throwable also turns errors such as running out of memory on a large
            // bitmap, or a null bitmap, into false.
            return false;
        }
    }

    static boolean getBoolean(String key)
    {
        // Absent keys read as true here, unlike getBooleanOrFalse.
        return getPrefs().getBoolean(key, true);
    }

    static int getInt(String key)
    {
        // Absent keys read as 0.
        return getPrefs().getInt(key, 0);
    }

    static boolean getDefaultSendCrashAlone()
    {
        return getPrefs().getBoolean("default_send_crash_alone", true);
    }

    static boolean getBooleanOrFalse(Context context, String key, String preference)
    {
        prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        // Absent keys read as false.
        if(prefs.contains(key))
        {
            return prefs.getBoolean(key, false);
        }
        else
        {
            return false;
        }

    }

    private static SharedPreferences getPrefs()
    {
        return Singleton.instance.getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE);
    }

    public static boolean getBooleanOrTrue(Context context, String key, String preference)
    {
        prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        if(prefs.contains(key))
        {
            return prefs.getBoolean(key, true);
        }
        else
        {
            return true;
        }

    }

    private static SharedPreferences.Editor getEditor()
    {
        return getPrefs().edit();
    }

    static String getString(Context context, String key, String preference)
    {
        prefs = context.getSharedPreferences(preference, Context.MODE_PRIVATE);
        // An absent key returns an empty string rather than null.
        if(prefs.contains(key))
        {
            return prefs.getString(key, null);
        }
        else
        {
            return "";
        }
    }
}
