/*
 * Stores strings under the fixed keys of EmKeyValueKey, in one SQLite table created by
 * DrarinoDbHelper. When the helper cannot be built, the store falls back to an in-memory map, and
 * both getValue and setValue pick their path by checking whether _dbHelper is null.
 */
package com.drarino.appkit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store backed by the drarino_data table. If the helper constructor throws, it uses a
 * static map shared by all instances that lasts only for the process.
 */
class EmLocalStorage {
    /**
     * Stays null when its constructor threw, and that null selects the fallback map.
     */
    private DrarinoDbHelper _dbHelper;
    /**
     * Static, so a fallback filled by one instance is visible to every later instance that also
     * failed.
     */
    private static Map<EmKeyValueKey, String> _fallbackMap;

    EmLocalStorage(Context context) {
        try {
            //instantiate DrarinoDBHelper, if exception, then use the fallbackHashMap
            _dbHelper = new DrarinoDbHelper(context);
        } catch (Exception exception) {
            // A second failing instance reuses the existing map rather than wiping earlier values.
            if (_fallbackMap == null) { //only instantiate once for caching
                _fallbackMap = new HashMap<>();
            }
        }
    }

    String getValue(EmKeyValueKey key) {
        String returnValue = null;

        if (_dbHelper == null) {
            // Returns null for a key never set in this process.
            return _fallbackMap.get(key);
        }

        SQLiteDatabase reader = _dbHelper.getReadableDatabase();
        // key is the primary key, so at most one row comes back.
        Cursor cursor = reader.rawQuery("SELECT value FROM drarino_data WHERE key = ?", new String[] {key.getKey()});

        // A missing key leaves returnValue null.
        if (cursor.moveToFirst()) {
            returnValue = cursor.getString(0);
        }
        cursor.close();

        EmService.log("Local storage " + key + " - " + returnValue);

        return returnValue;
    }

    void setValue(EmKeyValueKey key, String value) {
        if (_dbHelper == null) {
            _fallbackMap.put(key, value);
            return;
        }

        SQLiteDatabase writer = _dbHelper.getWritableDatabase();
        // INSERT OR REPLACE overwrites any row with the same primary key, so each key holds one
        // value.
        writer.execSQL("INSERT OR REPLACE INTO drarino_data(key, value) VALUES(?, ?)",
                new String[]{key.getKey(), value});
    }

    enum EmKeyValueKey {
        DRARINO_GENERATED_DEVICE_ID("drarino_generated_device_id_guid"),
        CACHED_PLACET_STREAM("drarino_plaset_stream_cache"),
        CACHED_KCONF_STREAM("drarino_kconf_stream_cache");

        private String _key;

        EmKeyValueKey(String key) {
            this._key = key;
        }

        String getKey() {
            return _key;
        }
    }

    public static class DrarinoDbHelper extends SQLiteOpenHelper {
        public static final int DATABASE_VERSION = 2;
        public static final String DATABASE_NAME = "Drarino.db";
        private static final String SQL_CREATE_ENTRIES =
                "CREATE TABLE drarino_data (key TEXT PRIMARY KEY, value TEXT)";

        public DrarinoDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_ENTRIES);
        }

        /**
         * Downgrades reuse the upgrade path. Only oldVersion below 2 does anything, so going from
         * 3 to 2, for example, changes nothing.
         */
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                // Moving up from version 1 deletes every cached entry but keeps the generated
                // device ID.
                db.execSQL("DELETE FROM drarino_data WHERE key != ?", new String[] {EmKeyValueKey.DRARINO_GENERATED_DEVICE_ID.getKey()});
            }
        }
    }
}
