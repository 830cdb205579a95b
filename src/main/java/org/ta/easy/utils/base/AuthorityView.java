/*
 * Describes a SQLite view that pairs each services row with the user rows whose srv_id matches it.
 * It is exposed through the shared provider authority under the path authority. The provider
 * creates it after the services and user tables, and rebuilds it at the upgrade step to version
 * 11. Its service column names reuse the services table's constants, so renaming one there also
 * changes the view.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class AuthorityView extends SQLiteTableProvider {
    private static final String TAG = "AuthorityView";
    public static final String AUTHORITY = "taxi.atlanta.provider";
    protected static final String TABLE_NAME = "authority";
    public static final Uri CONTENT_URI = Uri.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));

    AuthorityView() {
        // Passes false as the second argument, where CompanyTable, MessagesTable and ServicesTable
        // pass true.
        super(TABLE_NAME, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is written as a.srv_id because both joined tables carry a srv_id column, and a
        // bare name would be ambiguous. The remaining names are bare and resolve to whichever
        // table has them. Being an inner join, a service with no matching user row does not appear
        // in the view.
        db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME +
                " AS SELECT" +
                " a." + ServicesTable.Columns.ID + "," +
                " " + ServicesTable.Columns.PROTOCOL + "," +
                " " + ServicesTable.Columns.IP + "," +
                " " + ServicesTable.Columns.FORMAT + "," +
                " " + ServicesTable.Columns.DETAIL + "," +
                " fname," +
                " lname," +
                " email," +
                " phone," +
                " code" +
                " FROM " + ServicesTable.getTableName() + " as a INNER JOIN user as b ON " +
                "a." + ServicesTable.Columns.ID + " = b.srv_id;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // Runs once per version step, and only step 11 changes anything. The view is dropped first
        // because CREATE VIEW IF NOT EXISTS alone would keep the old definition.
        switch (newversion) {
            case 0:
            case 1:
                Log.i(TAG, "Database version 1 or less is not updatable.");
                break;
            case 2:
                Log.i(TAG, "Database version 2 or less is not updatable.");
                break;
            case 11:
                db.execSQL("DROP VIEW IF EXISTS " + TABLE_NAME + ";");
                db.execSQL("CREATE VIEW IF NOT EXISTS " + TABLE_NAME +
                        " AS SELECT" +
                        " a." + ServicesTable.Columns.ID + "," +
                        " " + ServicesTable.Columns.PROTOCOL + "," +
                        " " + ServicesTable.Columns.IP + "," +
                        " " + ServicesTable.Columns.FORMAT + "," +
                        " " + ServicesTable.Columns.DETAIL + "," +
                        " fname," +
                        " lname," +
                        " email," +
                        " phone," +
                        " code" +
                        " FROM " + ServicesTable.getTableName() + " as a INNER JOIN user as b ON " +
                        "a." + ServicesTable.Columns.ID + " = b.srv_id;");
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

    /**
     * The service names mirror the services table; the rest are user-table columns read through
     * the join.
     */
    @SuppressWarnings("unused")
    public interface Columns {
        String ROWID = "rowid";
        String ID = ServicesTable.Columns.ID;
        String PROTOCOL = ServicesTable.Columns.PROTOCOL;
        String IP = ServicesTable.Columns.IP;
        String FORMAT = ServicesTable.Columns.FORMAT;
        String DETAIL = ServicesTable.Columns.DETAIL;
        String FNAME = "fname";
        String LNAME = "lname";
        String EMAIL = "email";
        String PHONE = "phone";
        String CODE = "code";
    }
}
