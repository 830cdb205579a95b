/*
 * Base for one table or view of a SQLite database. Subclasses supply its creation, its upgrade
 * steps and its content URI, while query, insert, bulkInsert, update and delete run against the
 * name given to the constructor. Each method takes the database handle from its caller and holds
 * none. bulkInsert calls insert for each row inside one transaction, so insert's exception is what
 * makes a batch roll back.
 */
package org.ta.easy.utils.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.sql.SQLException;

public abstract class SQLiteTableProvider {
    /**
     * Table or view name, used as given as the target of every statement below.
     */
    private final String mName;
    private final boolean mIsTable;

    public SQLiteTableProvider(String name, boolean isTable) {
        mName = name;
        mIsTable = isTable;
    }

    public boolean isTable() {
        return mIsTable;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldversion, int newversion);

    public abstract Uri getBaseUri();

    public Cursor query(SQLiteDatabase db, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(mName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * insertOrThrow raises Android's unchecked SQLException when a row is refused. It is rewrapped
     * as the checked java.sql one, so callers must handle it, and bulkInsert lets it propagate.
     */
    public long insert(SQLiteDatabase db, ContentValues values) throws SQLException {
        try {
            return db.insertOrThrow(mName, null, values);
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public int bulkInsert(SQLiteDatabase db, ContentValues[] values) throws SQLException {
        int result = 0;
        // All rows share one transaction. If any insert throws, setTransactionSuccessful is
        // skipped and endTransaction discards the earlier rows, and no count is returned. An empty
        // array commits nothing and returns 0.
        db.beginTransaction();
        try {
            for (ContentValues contentValues : values) {
                insert(db, contentValues);
                result++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public int update(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(mName, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db, String selection, String[] selectionArgs) {
        return db.delete(mName, selection, selectionArgs);
    }
}
