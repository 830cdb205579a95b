/*
 * Defines the services table: one row per srv_id holding a protocol, an address, a format and a
 * detail value, all required. The authority view's join reuses its column constants. Its upgrade
 * steps only log.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ServicesTable extends SQLiteTableProvider {
    private static final String TAG = "ServicesTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    public static final String AUTHORITY = "taxi.atlanta.provider";
    protected static final String TABLE_NAME = "services";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    ServicesTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String PROTOCOL = "web";
        String IP = "srv_ip";
        String FORMAT = "srv_f";
        String DETAIL = "srv_info";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite gives CHAR(n) text affinity and does not enforce the length. INTEGER PRIMARY KEY
        // makes srv_id the rowid alias, which already keeps each value unique.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                "[" + Columns.ID + "] INTEGER NOT NULL PRIMARY KEY UNIQUE," +
                "[" + Columns.PROTOCOL + "] CHAR (8) NOT NULL," +
                "[" + Columns.IP + "] TEXT NOT NULL," +
                "[" + Columns.FORMAT + "] CHAR(5) NOT NULL," +
                "[" + Columns.DETAIL + "] CHAR(6) NOT NULL" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Steps 0 to 2 only write a log line, and every other step matches no case, so upgrades
        // leave this table as onCreate built it.
        switch (newversion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
        }
    }

    @Override
    public Uri getBaseUri() {
        return CONTENT_URI;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }
}
