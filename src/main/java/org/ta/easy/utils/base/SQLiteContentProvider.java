/*
 * Exposes the app's SQLite database through a content provider. A static UriMatcher turns each
 * request URI into a table name, and the SCHEMA map turns that name into the SQLiteTableProvider
 * that runs the SQL. Writes are refused when isTable() is false. Query, update and delete narrow
 * the selection to one rowid when the path ends in a number, then use the shared helper's database
 * and notify content observers. The nested helper creates and upgrades all six registered tables
 * in one transaction, calling each table's onUpgrade once per version step.
 */
package org.ta.easy.utils.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SQLiteContentProvider extends ContentProvider {
    private static final String TAG = "SQLiteContentProvider";
    public static final String AUTHORITY = "taxi.atlanta.provider";
    private static final String DATABASE_NAME = "taxiadmin.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which walks each step from the stored
     * version up to this one through every table's switch.
     */
    private static final int DATABASE_VERSION = 23;
    /**
     * Static and assigned in onCreate, so it is shared by all instances and stays null until a
     * provider has been created.
     */
    private static SQLiteOpenHelper mHelper;
    static final String GLOB_TABLES_ID = "_id";
    static final String GLOB_TABLES_ROWID = "rowid";
    private static final int SERVICES = 101;
    private static final int USER = 102;
    private static final int MESSAGES = 103;
    private static final int SETTINGS = 104;
    private static final int COMPANIES = 105;
    private static final int AUTH = 100;
    public static final String SERVICES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.services", AUTHORITY);
    public static final String USERS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.user", AUTHORITY);
    public static final String MESSAGES_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.msg", AUTHORITY);
    public static final String SETTINGS_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.prefs", AUTHORITY);
    public static final String COMPANY_MIME_TYPE = String.format("vnd.android.cursor.dir/vnd.%s.company", AUTHORITY);
    /**
     * Keys are the strings returned by each class's getTableName, the same ones getTableName(Uri)
     * yields, so a lookup after a successful match finds its provider.
     */
    private static final Map<String, SQLiteTableProvider> SCHEMA = new ConcurrentHashMap<>();
    private static final UriMatcher uriMatcher;
    private Context mContext;

    static {
        SCHEMA.put(ServicesTable.getTableName(), new ServicesTable());
        SCHEMA.put(UserTable.getTableName(), new UserTable());
        SCHEMA.put(MessagesTable.getTableName(), new MessagesTable());
        SCHEMA.put(SettingsTable.getTableName(), new SettingsTable());
        SCHEMA.put(CompanyTable.getTableName(), new CompanyTable());
        SCHEMA.put(AuthorityView.getTableName(), new AuthorityView());
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName(), SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName(), USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName(), MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName(), SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName(), COMPANIES);
        uriMatcher.addURI(AUTHORITY, AuthorityView.getTableName(), AUTH);
        uriMatcher.addURI(AUTHORITY, ServicesTable.getTableName() + "/#", SERVICES);
        uriMatcher.addURI(AUTHORITY, UserTable.getTableName() + "/#", USER);
        uriMatcher.addURI(AUTHORITY, MessagesTable.getTableName() + "/#", MESSAGES);
        uriMatcher.addURI(AUTHORITY, SettingsTable.getTableName() + "/#", SETTINGS);
        uriMatcher.addURI(AUTHORITY, CompanyTable.getTableName() + "/#", COMPANIES);
    }

    /**
     * Any path that is not registered, including a number after the view's path, throws
     * SQLiteException, so callers never receive null.
     */
    private static String getTableName(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return ServicesTable.getTableName();
            case USER:
                return UserTable.getTableName();
            case MESSAGES:
                return MessagesTable.getTableName();
            case SETTINGS:
                return SettingsTable.getTableName();
            case COMPANIES:
                return CompanyTable.getTableName();
            case AUTH:
                return AuthorityView.getTableName();
            default:
                throw new SQLiteException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * True only for paths of exactly two segments whose second is all digits. For example,
     * services/5 gives true, while services and services/5/x give false.
     */
    private static boolean hasID(Uri uri) {
        return uri.getPathSegments() != null && uri.getPathSegments().size() == 2 && TextUtils.isDigitsOnly(uri.getPathSegments().get(1));
    }

    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case SERVICES:
                return SERVICES_MIME_TYPE;
            case USER:
                return USERS_MIME_TYPE;
            case MESSAGES:
                return MESSAGES_MIME_TYPE;
            case SETTINGS:
                return SETTINGS_MIME_TYPE;
            case COMPANIES:
                return COMPANY_MIME_TYPE;
            // The view shares the default branch, so getType throws IllegalStateException for it,
            // just as for unregistered URIs.
            case AUTH:
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    @Override
    public boolean onCreate() {
        try {
            mContext = getContext();
            // No database is opened here. The file is opened, created or upgraded on the first
            // getReadableDatabase or getWritableDatabase call.
            mHelper = new SQLiteOpenHelperImpl(getContext());
            return true;
        } catch (Exception e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    private static final class SQLiteOpenHelperImpl extends SQLiteOpenHelper {
        SQLiteOpenHelperImpl(Context context) {
            super(context, SQLiteContentProvider.DATABASE_NAME, null, SQLiteContentProvider.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The services and user tables are created before the view that joins them. If any
            // statement throws, the transaction discards every creation.
            db.beginTransaction();
            try {
                doTableCreate(ServicesTable.getTableName(), db);
                doTableCreate(UserTable.getTableName(), db);
                doTableCreate(AuthorityView.getTableName(), db);
                doTableCreate(MessagesTable.getTableName(), db);
                doTableCreate(SettingsTable.getTableName(), db);
                doTableCreate(CompanyTable.getTableName(), db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
            Log.i("TEST", "onUpgrade: ver:" + oldversion + " to: " + newversion);
            // Keeps the same order as onCreate, so the view's step runs after the tables it
            // selects from. A throw in any table's step rolls back every table's changes.
            db.beginTransaction();
            try {
                doTableUpgrade(ServicesTable.getTableName(), db, oldversion, newversion);
                doTableUpgrade(UserTable.getTableName(), db, oldversion, newversion);
                doTableUpgrade(AuthorityView.getTableName(), db, oldversion, newversion);
                doTableUpgrade(MessagesTable.getTableName(), db, oldversion, newversion);
                doTableUpgrade(SettingsTable.getTableName(), db, oldversion, newversion);
                doTableUpgrade(CompanyTable.getTableName(), db, oldversion, newversion);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        private void doTableCreate(String TABLE, SQLiteDatabase db) {
            if (SCHEMA.containsKey(TABLE)) {
                SQLiteTableProvider provider = SCHEMA.get(TABLE);
                if (provider != null) provider.onCreate(db);
            }
        }

        // Applies every version step after the old version up to the new one.
        private void doTableUpgrade(String TABLE, SQLiteDatabase db, int oldversion, int newversion) {
            if (SCHEMA.containsKey(TABLE)) {
                SQLiteTableProvider provider = SCHEMA.get(TABLE);
                // oldversion is passed unchanged while i carries the step, so 20 to 23 calls
                // onUpgrade(db, 20, 21), then (db, 20, 22), then (db, 20, 23). When newversion is
                // not above oldversion, the loop does not run.
                if (provider != null) for (int i = oldversion + 1; i <= newversion; i++)
                    provider.onUpgrade(db, oldversion, i);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String TABLE = getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(TABLE);
        if (provider == null) throw new SQLiteException("No such table " + TABLE);
        // A numeric last segment replaces any caller selection and arguments with rowid=?, so
        // services/5 returns only the row whose rowid is 5.
        if (hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ROWID + "=?";
        }
        Cursor cursor = provider.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, sortOrder);
        // Registers the cursor for change notifications on the request URI, so a later
        // notifyChange on that URI reaches it.
        cursor.setNotificationUri(mContext.getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
        final String TABLE = getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(TABLE);
        if (provider == null) throw new SQLiteException("No such table " + TABLE);
        // Writes to the view are refused before any database is opened.
        if (!provider.isTable())
            throw new SQLiteException("The action 'bulkInsert' is unacceptable on " + TABLE);
        try {
            // The catch below compiles only because provider.bulkInsert declares
            // java.sql.SQLException. SQLiteException is a different type and is not caught here.
            // After a caught failure, 0 is returned and no notification is sent.
            result = provider.bulkInsert(mHelper.getWritableDatabase(), values);
            if (result > 0) {
                // Observers are notified on the table's base URI, not the request URI.
                mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        final String TABLE = getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(TABLE);
        if (provider == null) throw new SQLiteException("No such table " + TABLE);
        if (!provider.isTable())
            throw new SQLiteException("The action 'insert' is unacceptable on " + TABLE);
        try {
            // The return value of provider.insert is not used, and the request URI is returned
            // unchanged.
            provider.insert(mHelper.getWritableDatabase(), contentValues);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage());
        } finally {
            // Sent from finally, so observers are notified even when the insert failed with a
            // caught SQLException.
            mContext.getContentResolver().notifyChange(provider.getBaseUri(), null);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        final String TABLE = getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(TABLE);
        if (provider == null) throw new SQLiteException("No such table " + TABLE);
        if (!provider.isTable())
            throw new SQLiteException("The action 'delete' is unacceptable on " + TABLE);
        if (hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ROWID + "=?";
        }
        // No exception is caught here. The request URI is notified only when at least one row was
        // removed.
        result = provider.delete(mHelper.getWritableDatabase(), selection, selectionArgs);
        if (result > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int result;
        final String TABLE = getTableName(uri);
        SQLiteTableProvider provider = SCHEMA.get(TABLE);
        if (provider == null) throw new SQLiteException("No such table " + TABLE);
        if (!provider.isTable())
            throw new SQLiteException("The action 'update' is unacceptable on " + TABLE);
        if (hasID(uri)) {
            selectionArgs = new String[]{uri.getLastPathSegment()};
            selection = GLOB_TABLES_ROWID + "=?";
        }
        // Follows the same rowid narrowing as delete, and a count of zero sends no notification.
        result = provider.update(mHelper.getWritableDatabase(), contentValues, selection, selectionArgs);
        if (result > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return result;
    }
}
