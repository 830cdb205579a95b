/*
 * Defines the user table: its column names, its content URI, and the SQL that creates it or
 * rebuilds it on upgrade. Each row is keyed by srv_id, must have a phone, and also holds names,
 * email, a code, a picture blob and a token. getProjection reads seven of these columns. onUpgrade
 * chooses its action from newVersion alone and does not read oldVersion.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class UserTable extends SQLiteTableProvider {

	public interface Columns {
		public static final String ROWID = "rowid";

		public static final String ID = "srv_id";

		public static final String FNAME = "fname";

		public static final String LNAME = "lname";

		public static final String MNAME = "mname";

		public static final String EMAIL = "email";

		public static final String PHONE = "phone";

		public static final String CODE = "code";

		public static final String PICTURE = "ava";

		public static final String TOKEN = "token";

	}

	public static final String AUTHORITY = "taxi.atlanta.provider";

	protected static final String TABLE_NAME = "user";

	public static final Uri CONTENT_URI = Uri.parse(String.format(
			"content://%s/%s", AUTHORITY, TABLE_NAME));

	private static final String TRIGGER = "prevent_duplicate_keys";
	private static final String TAG = "UserTable";

	UserTable() {
		super(TABLE_NAME, true);
	}

	/**
	 * Leaves out srv_id and the ava blob, so queries using this projection return no picture data.
	 */
	public static String[] getProjection() {
		return new String[] { Columns.PHONE, Columns.CODE, Columns.TOKEN,
				Columns.FNAME, Columns.LNAME, Columns.MNAME, Columns.EMAIL };
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// srv_id is the integer primary key, so inserting a row with an existing srv_id fails, and
		// phone is NOT NULL, so a row without a phone is rejected.
		final String CREATE_USER = "CREATE TABLE IF NOT EXISTS [user] ("
	            + "[srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
				+ "[fname] TEXT,"
				+ "[lname] TEXT,"
				+ "[mname] TEXT,"
				+ "[email] TEXT,"
				+ "[phone] TEXT NOT NULL,"
				+ "[code] CHAR(8),"
				+ "[ava] BLOB,"
				+ "[token] TEXT);";

		db.execSQL(CREATE_USER);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is only recreated for versions 20 and 21.
		switch (newVersion) {
		// Versions 0 to 2 only log a message and leave the table unchanged.
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
			break;
		case 2:
			Log.i(TAG, "Database version 2 or less is not updatable.");
			break;
		case 20:
		case 21:
			// Dropping first discards every stored user row; the new table has the same schema as
			// onCreate.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME+";");
			db.execSQL("CREATE TABLE [user] ("
				    + "[srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE,"
					+ "[fname] TEXT,"
					+ "[lname] TEXT,"
					+ "[mname] TEXT,"
					+ "[email] TEXT,"
					+ "[phone] TEXT NOT NULL,"
					+ "[code] CHAR(8),"
					+ "[ava] BLOB,"
					+ "[token] TEXT);");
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
