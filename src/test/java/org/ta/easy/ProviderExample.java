/*
 * Fills the provider only through the ContentResolver, so each write goes through the provider's
 * URI handling rather than straight to the database: first services 1 and 2, then one user. The
 * user's ID of 2 matches the second service, so the authority view, which joins services to their
 * user, has a row to print.
 */
package org.ta.easy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.utils.base.AuthorityView;
import org.ta.easy.utils.base.ServicesTable;
import org.ta.easy.utils.base.UserTable;

/**
 * The start: Robolectric starts the application of src/main/AndroidManifest.xml, which creates the
 * provider; this writes two services and a user through the ContentResolver and prints what it
 * reads back. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderExample {
    @Test
    public void run() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues[] services = new ContentValues[2];
        // IDs run from 1 to 2 and the array index is id - 1, so id 1 fills slot 0 and id 2 fills
        // slot 1. The ID also makes each IP and detail distinct, e.g. taxi2.example and city2.
        for (int id = 1; id <= 2; id++) {
            services[id - 1] = new ContentValues();
            services[id - 1].put(ServicesTable.Columns.ID, id);
            services[id - 1].put(ServicesTable.Columns.PROTOCOL, "https");
            services[id - 1].put(ServicesTable.Columns.IP, "taxi" + id + ".example");
            services[id - 1].put(ServicesTable.Columns.FORMAT, "json");
            services[id - 1].put(ServicesTable.Columns.DETAIL, "city" + id);
        }
        resolver.bulkInsert(ServicesTable.CONTENT_URI, services);
        ContentValues user = new ContentValues();
        user.put(UserTable.Columns.ID, 2);
        user.put(UserTable.Columns.FNAME, "Ann");
        user.put(UserTable.Columns.PHONE, "+15550100");
        resolver.insert(UserTable.CONTENT_URI, user);

        print(ServicesTable.CONTENT_URI.toString(), resolver.query(ServicesTable.CONTENT_URI, null, null, null, null));
        // The user table is queried with its own projection, while the other two URIs pass null.
        print(UserTable.CONTENT_URI.toString(), resolver.query(UserTable.CONTENT_URI, UserTable.getProjection(), null, null, null));
        print(AuthorityView.CONTENT_URI.toString(), resolver.query(AuthorityView.CONTENT_URI, null, null, null, null));
    }

    private static void print(String title, Cursor cursor) {
        System.out.println(title);
        // try (cursor) closes the cursor that was passed in once printing ends; it compiles
        // because the parameter is effectively final.
        try (cursor) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                // Every column is read with getString whatever its type, so numbers print as text.
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.append(' ').append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                System.out.println(" " + row);
            }
        }
    }
}
