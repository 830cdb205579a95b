/*
 * Defines the settings table: its column names, the content URI it is exposed under, and the SQL
 * that creates the table or rebuilds it on upgrade. onCreate makes a table with a unique val text
 * column and a title text column, and getProjection asks only for title.
 */
package org.ta.easy.utils.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class SettingsTable extends SQLiteTableProvider {

	public interface Columns {
		public static final String ROWID = "rowid";

		@Deprecated
		public static final String ID = "srv_id";

		public static final String TYPE = "val";
		
		public static final String JSON = "title";

	}

	public static final String AUTHORITY = "taxi.atlanta.provider";

	protected static final String TABLE_NAME = "settings";

	public static final Uri CONTENT_URI = Uri.parse(String.format(
			"content://%s/%s", AUTHORITY, TABLE_NAME));

	private static final String TRIGGER = "prevent_duplicate_keys";
	private static final String TAG = "SettingsTable";

	SettingsTable() {
		super(TABLE_NAME, true);
	}

	public static String[] getProjection() {
		return new String[]{Columns.JSON};
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The UNIQUE constraint on val makes an insert that repeats an existing val fail instead
		// of adding a second row.
		final String CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS [settings] ("
				+ "[val] CHAR (10) NOT NULL UNIQUE,"
				+ "[title] TEXT);";
		db.execSQL(CREATE_SETTINGS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the listed versions change the schema; any other version is left as is.
		switch (newVersion) {
		// Cases 0 and 1 have no break, so after logging they also run the version-7 statement.
		case 0:
		case 1:
			Log.i(TAG, "Database version 1 or less is not updatable.");
		case 7:
			db.execSQL("CREATE TABLE IF NOT EXISTS [settings] ("
				    + "[srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
					+ "[title] TEXT);");
			break;
		// Case 9 has no break, so after building its three-column table it falls into case 11,
		// which drops that table and recreates the same two-column schema as onCreate.
		case 9:
			db.execSQL("DROP TABLE settings;");
			db.execSQL("CREATE TABLE IF NOT EXISTS [settings] ("
			    + "[srv_id]  INTEGER PRIMARY KEY NOT NULL UNIQUE,"
				+ "[val] CHAR (10) NOT NULL ,"
				+ "[title] TEXT);");
		case 11:
			db.execSQL("DROP TABLE IF EXISTS settings;");
			db.execSQL("CREATE TABLE IF NOT EXISTS [settings] ("
				+ "[val] CHAR (10) NOT NULL UNIQUE,"
				+ "[title] TEXT);");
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
