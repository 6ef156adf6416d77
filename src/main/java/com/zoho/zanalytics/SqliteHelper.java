/*
 * Creates the four tables of the SDK's database file zanalytics.db the first time it is opened, at
 * schema version 1.
 */
package com.zoho.zanalytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The SDK's database: device-info rows, users, crashes and feedback tickets not yet sent. */
class SqliteHelper extends SQLiteOpenHelper {
    /**
     * The null cursor factory gives the platform's default cursors; SQLiteOpenHelper compares the
     * version 1 given here with the stored one to choose between onCreate and onUpgrade.
     */
    SqliteHelper(Context context) {
        super(context, "zanalytics.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE deviceinfo (id INTEGER PRIMARY KEY AUTOINCREMENT, info TEXT, locale TEXT)");
        // identifier is UNIQUE, so a second row with the same user identifier is rejected by the
        // constraint instead of becoming a duplicate user.
        db.execSQL("CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, identifier TEXT UNIQUE, serverid TEXT, status TEXT, properties TEXT, iscurrent INTEGER, anonymous TEXT, crashoptin TEXT, sessiontracked TEXT, fieldsupdatedat INTEGER)");
        db.execSQL("CREATE TABLE crashes (id INTEGER PRIMARY KEY AUTOINCREMENT, info TEXT, trace TEXT)");
        db.execSQL("CREATE TABLE sentiment (_id INTEGER PRIMARY KEY AUTOINCREMENT, feedid TEXT, logs TEXT, dyns TEXT, dinfoid TEXT, uinfoid TEXT, guestid TEXT, infoJSON TEXT, attachments TEXT, isAnon TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
