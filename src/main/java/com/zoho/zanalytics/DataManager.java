/*
 * Keeps one lazily created DataManager with a SqliteHelper, and hands out a shared writable
 * database through openDatabase. The database is opened only for the first caller, and every call
 * is counted.
 */
package com.zoho.zanalytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

class DataManager {

    private static DataManager dataManager;
    private static SqliteHelper sqliteH;
    private static SQLiteDatabase sqliteDB;

    private AtomicInteger openCounter = new AtomicInteger();

    /**
     * Returns null when Utils has no context yet, since the helper cannot be built without one.
     */
    static synchronized DataManager getInstance() {
        if (dataManager != null) {
            return dataManager;
        }
        if (Utils.getContext() != null) {
            initialize(Utils.getContext());
        }
        else {
            return null;
        }
        return dataManager;
    }

    static synchronized void initialize(Context context) {
        // Later calls, even with a different context, keep the first helper.
        if (dataManager == null) {
            dataManager = new DataManager();
            sqliteH = new SqliteHelper(context);
        }
    }

    synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase sqliteDB;
        // Only the count going from 0 to 1 opens the database; later calls reuse the handle kept
        // in the static field.
        if (openCounter.incrementAndGet() == 1) {
            sqliteDB = sqliteH.getWritableDatabase();
            DataManager.sqliteDB = sqliteDB;
        }
        sqliteDB = DataManager.sqliteDB;
        return sqliteDB;
    }
}
