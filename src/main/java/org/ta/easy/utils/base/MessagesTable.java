/*
 * Defines the messages table: titled message texts with a time, a type, an image link and an order
 * number, keyed by the pair of message text and time. onCreate builds the current layout directly.
 * onUpgrade runs once per version step and replays the layout history; most steps drop the table
 * and build a newer layout, so rows stored before such a step are discarded. srv_id here is an
 * ordinary integer defaulting to 0, not the key.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class MessagesTable extends SQLiteTableProvider {
    private static final String TAG = "MessageTable";
    private static final String TRIGGER = "prevent_duplicate_keys";
    public static final String AUTHORITY = "taxi.atlanta.provider";
    protected static final String TABLE_NAME = "messages";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    MessagesTable() {
        super(TABLE_NAME, true);
    }

    public interface Columns {
        String ROWID = "rowid";
        String ID = "srv_id";
        String TITLE = "title";
        String MESSAGE = "message";
        String TIME = "time";
        String TYPE = "type";
        String IMG_LNK = "ilink";
        String ORDER_ID = "ord";
        /**
         * The taxi column exists only in the version-5 layout. Every later step rebuilds the table
         * without it, and getProjection leaves it out.
         */
        @Deprecated
        String SERVICE = "taxi";
    }

    public static String[] getProjection() {
        // Lists every current column except rowid, in an order that differs from the table
        // definition, so cursor columns should be looked up by name rather than by position.
        return new String[]{Columns.ID, Columns.TITLE, Columns.MESSAGE, Columns.TIME, Columns.TYPE, Columns.ORDER_ID, Columns.IMG_LNK};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key makes a second row with the same message text and time a key conflict.
        // BINARY collation compares bytes, so texts that differ only in letter case count as
        // different. srv_id and ord fall back to 0 when an insert omits them, while time must
        // always be given.
        db.execSQL("CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (" +
                "[" + Columns.ID + "]  INTEGER NOT NULL DEFAULT (0)," +
                "[" + Columns.TITLE + "] TEXT," +
                "[" + Columns.MESSAGE + "] TEXT," +
                "[" + Columns.TIME + "] INTEGER NOT NULL," +
                "[" + Columns.TYPE + "] INTEGER(1), " +
                "[" + Columns.IMG_LNK + "] TEXT,"
                + "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                "PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Each step falls through to the schemas of the following versions.
        switch (newversion) {
            // Steps with no branch here (3, 6 to 10, 12 to 14 and 17 to 20) change nothing.
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                // Step 2 runs on into step 4, so its layout with an autoincrement srv_id is
                // replaced at once by the one that adds ilink.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] ([" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");");
            case 4:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");");
                break;
            case 5:
                // Step 5 falls through every later branch down to the break after step 23, so the
                // table ends in the current layout and the taxi column never survives. Example: an
                // upgrade from 4 to 6 calls step 5, which drops and rebuilds five times, then step
                // 6, which matches nothing.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.SERVICE + "] INTEGER NOT NULL," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");");
            case 11:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]  INTEGER PRIMARY KEY NOT NULL UNIQUE," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");");
            case 15:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "]  INTEGER NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL" +
                        ");");
            case 16:
            // Step 21 shares this branch, so it also passes through the 22 and 23 layout below.
            case 21:
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL, " +
                        "PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
            case 22:
            case 23:
                // This is the final layout, identical to onCreate. Steps 22 and 23 also run on
                // their own, each dropping the table again, so an upgrade from 21 to 23 drops and
                // rebuilds it twice.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE TABLE [" + TABLE_NAME + "] (" +
                        "[" + Columns.ID + "] INTEGER NOT NULL DEFAULT (0)," +
                        "[" + Columns.TITLE + "] TEXT," +
                        "[" + Columns.MESSAGE + "] TEXT," +
                        "[" + Columns.TIME + "] INTEGER NOT NULL," +
                        "[" + Columns.TYPE + "] INTEGER(1)," +
                        "[" + Columns.IMG_LNK + "] TEXT," +
                        "[" + Columns.ORDER_ID + "] INTEGER NOT NULL DEFAULT (0), " +
                        "PRIMARY KEY ([message] COLLATE BINARY , [time] COLLATE BINARY));");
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
