/*
 * Reads and writes the analytics SDK's stored data. Device info and users live in the SQLite
 * tables deviceinfo and users, crash records in crashes, and the cross-promotion list as a JSON
 * array under crosspromo_apps in SharedPreferences. Every method except db() is static
 * synchronized on the class, so calls from different threads run one at a time. Rows are mapped to
 * DInfo and UInfo by column position in each SELECT.
 */
package com.zoho.zanalytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONObject;

/** The SDK's database operations (tables of SqliteHelper, through DataManager's shared handle). */
class DataWrapper {
    private static SQLiteDatabase db() {
        // Each operation asks DataManager for the handle afresh rather than keeping one here.
        return DataManager.getInstance().openDatabase();
    }

    static synchronized ArrayList<DInfo> getDeviceInfoList() {
        ArrayList<DInfo> list = new ArrayList<>();
        // getInt(0), getString(1) and getString(2) below depend on this column order.
        Cursor cursor = db().rawQuery("SELECT id, info, locale FROM deviceinfo ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                // The info column holds JSON; optString with a null fallback leaves a missing
                // key's field null.
                JSONObject json = new JSONObject(cursor.getString(1));
                DInfo info = new DInfo();
                info.setRowId(cursor.getInt(0));
                info.setTimezone(json.optString("timezone", null));
                info.setModel(json.optString("model", null));
                info.setDeviceType(json.optString("devicetype", null));
                info.setOs(json.optString("os", null));
                info.setOsVersion(json.optString("osversion", null));
                info.setLibVersion(json.optString("libversion", null));
                info.setAppRelease(json.optString("apprelease", null));
                info.setAppVersion(json.optString("appversion", null));
                info.setServiceProvider(json.optString("serviceprovider", null));
                // A NULL locale column stays null rather than becoming "null".
                info.setLocale(cursor.isNull(2) ? null : cursor.getString(2));
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Returns the new row id, -1 on failure. */
    static synchronized int insertDeviceInfo(DInfo info) {
        ContentValues values = new ContentValues();
        values.put("info", info.toJson().toString());
        values.put("locale", info.getLocale());
        // insert returns -1 on failure; that value is still written to the DInfo's row id.
        int id = (int) db().insert("deviceinfo", null, values);
        info.setRowId(id);
        return id;
    }

    static synchronized void updateDeviceLocale(String rowId, String locale) {
        ContentValues values = new ContentValues();
        values.put("locale", locale);
        // The row id is matched as a string argument; an unknown id updates nothing.
        db().update("deviceinfo", values, "id = ?", new String[]{rowId});
    }

    static synchronized ArrayList<UInfo> getUsers() {
        ArrayList<UInfo> users = new ArrayList<>();
        // The cursor positions 0 to 8 read below follow this column order.
        Cursor cursor = db().rawQuery("SELECT id, identifier, serverid, status, properties, iscurrent, anonymous, crashoptin, sessiontracked FROM users ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                UInfo user = new UInfo(cursor.getString(1));
                user.setId(cursor.getInt(0));
                user.setServerId(cursor.getString(2));
                user.setStatus(cursor.getString(3));
                user.setProperties(cursor.getString(4));
                // iscurrent is stored as 1 or 0, matching what saveUser writes.
                user.setCurrent(cursor.getInt(5) == 1);
                user.setAnonymous(cursor.getString(6));
                user.setCrashOptIn(cursor.getString(7));
                user.setSessionTracked(cursor.getString(8));
                users.add(user);
            }
        } finally {
            cursor.close();
        }
        return users;
    }

    static synchronized UInfo findUser(UInfo user) {
        // Scans every stored user with UInfo.equals and returns the stored object, with its row id
        // and server id, or null when none matches.
        for (UInfo stored : getUsers()) {
            if (stored.equals(user)) {
                return stored;
            }
        }
        return null;
    }

    /** Inserts the user's row; returns its id. */
    static synchronized int addUser(UInfo user) {
        ContentValues values = new ContentValues();
        values.put("identifier", user.getUserIdentifier());
        // Only the identifier is written; the other columns keep their table defaults until
        // saveUser runs.
        return (int) db().insert("users", null, values);
    }

    /** Writes all of the user's fields to its row (found by identifier). */
    static synchronized void saveUser(UInfo user) {
        ContentValues values = new ContentValues();
        values.put("serverid", user.getServerId());
        values.put("status", user.getStatus());
        values.put("properties", user.getProperties());
        values.put("iscurrent", user.isCurrent() ? 1 : 0);
        values.put("anonymous", user.getAnonymous());
        values.put("crashoptin", user.getCrashOptIn());
        values.put("sessiontracked", user.getSessionTracked());
        // Updates every row with this identifier. If none exists, nothing is written and no row is
        // inserted.
        db().update("users", values, "identifier = ?", new String[]{user.getUserIdentifier()});
    }

    static synchronized void updateUserServerId(String identifier, String serverId) {
        ContentValues values = new ContentValues();
        values.put("serverid", serverId);
        db().update("users", values, "identifier = ?", new String[]{identifier});
    }

    static synchronized void updateUserStatus(String identifier, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        db().update("users", values, "identifier = ?", new String[]{identifier});
    }

    /** Marks the user's custom fields as changed now. */
    static synchronized void updateUserFields(String identifier) {
        ContentValues values = new ContentValues();
        // The time comes from Utils.getCurrentTime; no field values are stored by this method.
        values.put("fieldsupdatedat", Utils.getCurrentTime());
        db().update("users", values, "identifier = ?", new String[]{identifier});
    }

    static synchronized void saveCrash(Crash crash) {
        ContentValues values = new ContentValues();
        values.put("info", crash.toString());
        values.put("trace", crash.getStackTrace());
        // The insert's result is not checked, so a failed write goes unnoticed.
        db().insert("crashes", null, values);
    }

    /** The promoted apps last fetched (kept as JSON in the SDK's prefs), oldest set replaced by the newest. */
    static synchronized ArrayList<crosspromotion.PromoApp> getCrossPromoApps() {
        ArrayList<crosspromotion.PromoApp> apps = new ArrayList<>();
        try {
            // The default "[]" turns a missing key into an empty list.
            org.json.JSONArray rows = new org.json.JSONArray(Singleton.instance.getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE).getString("crosspromo_apps", "[]"));
            // A row missing any of the six keys throws, and the list parsed so far is returned.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                crosspromotion.PromoApp app = new crosspromotion.PromoApp();
                app.setType(row.getInt("type"));
                app.setAppId(row.getString("appid"));
                app.setIdentifier(row.getString("identifier"));
                app.setName(row.getString("name"));
                app.setIconUrl(row.getString("iconurl"));
                app.setDescription(row.getString("description"));
                apps.add(app);
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        return apps;
    }

    static synchronized void clearCrossPromoApps() {
        // commit writes synchronously, so the next read sees the key gone.
        Singleton.instance.getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE).edit().remove("crosspromo_apps").commit();
    }

    static synchronized void addCrossPromoApps(ArrayList<crosspromotion.PromoApp> apps) throws Exception {
        // New apps are appended to the stored array rather than replacing it. For example, 2
        // stored plus 3 new gives 5, unless clearCrossPromoApps runs first.
        org.json.JSONArray rows = new org.json.JSONArray(Singleton.instance.getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE).getString("crosspromo_apps", "[]"));
        for (crosspromotion.PromoApp app : apps) {
            rows.put(new JSONObject().put("type", app.getType()).put("appid", app.getAppId()).put("identifier", app.getIdentifier())
                    .put("name", app.getName()).put("iconurl", app.getIconUrl()).put("description", app.getDescription()));
        }
        // JSON errors propagate to the caller before this write, leaving the stored list
        // unchanged.
        Singleton.instance.getContext().getSharedPreferences("JProxyHandsetId", Context.MODE_PRIVATE).edit().putString("crosspromo_apps", rows.toString()).commit();
    }
}
