package com.gartabex.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.gartabex.util.Logger;

/**
 * Lends the app's one database to its callers. Every openDatabase is counted, per thread and in
 * all; the database closes when the last open is given back. A thread can only give back what it
 * took, so a close more than a thread's opens does nothing and never closes the database under
 * another caller; an open never given back keeps the database open.
 */
public class DatabaseLender {

    private static final String TAG = DatabaseLender.class.getName();

    private static DatabaseLender instance;

    private final Context context;

    private final DatabaseHelper databaseHelper;

    private final ThreadLocal<int[]> threadOpens = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private int opens;

    private SQLiteDatabase database;

    private DatabaseLender(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(context);
    }

    /**
     * One lender for the application; a new application (context) gets a new one.
     */
    public static synchronized DatabaseLender getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new DatabaseLender(appContext);
        }
        return instance;
    }

    /**
     * The shared database, or null when it can't be opened. Each call, null or not, is matched by
     * one closeDatabase.
     */
    public synchronized SQLiteDatabase openDatabase() {
        threadOpens.get()[0]++;
        opens++;
        try {
            if (database == null || !database.isOpen()) {
                database = databaseHelper.getWritableDatabase();
            }
        } catch (Exception e) {
            Logger.error(TAG + " -> openDatabase()", e);
            database = null;
        }
        return database;
    }

    public synchronized void closeDatabase() {
        int[] mine = threadOpens.get();
        if (mine[0] == 0) {
            return;
        }
        mine[0]--;
        opens--;
        if (opens == 0 && database != null) {
            database.close();
            database = null;
        }
    }
}
