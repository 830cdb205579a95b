/*
 * Drives the provider end to end through the application's ContentResolver under Robolectric,
 * checking writes, MIME types, change notifications, the schema and the upgrade. The helpers
 * service and user build valid rows, and a test breaks one when it needs a refusal. A refused
 * table write throws nothing here: logged checks that the provider wrote under its log tag, and
 * column reads back what was kept. Writes on the view and calls on unknown URIs are expected to
 * throw. Two tests open the database file directly, one to read its version and tables and one to
 * place a version 21 database before the provider opens it.
 */
package org.ta.easy.utils.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {
    /**
     * Taken when the field is initialised, from the application Robolectric starts for the test.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * A complete service row. The id also makes the IP distinct, e.g. 3 gives srv3.example, which
     * tests sort and compare.
     */
    private static ContentValues service(int id) {
        ContentValues values = new ContentValues();
        values.put(ServicesTable.Columns.ID, id);
        values.put(ServicesTable.Columns.PROTOCOL, "https");
        values.put(ServicesTable.Columns.IP, "srv" + id + ".example");
        values.put(ServicesTable.Columns.FORMAT, "json");
        values.put(ServicesTable.Columns.DETAIL, "info");
        return values;
    }

    /**
     * The ID written for the user is the ID of the service it belongs to, and the authority view
     * pairs the two on it. A null phone builds a row the provider is expected to refuse.
     */
    private static ContentValues user(int srvId, String phone) {
        ContentValues values = new ContentValues();
        values.put(UserTable.Columns.ID, srvId);
        values.put(UserTable.Columns.FNAME, "Ann");
        values.put(UserTable.Columns.PHONE, phone);
        values.put(UserTable.Columns.TOKEN, "tok");
        return values;
    }

    /**
     * Reads one column of every row, sorted by that same column, so lists compare in a fixed
     * order. Values come back as strings, e.g. IDs 1, 2, 3 as "1", "2", "3".
     */
    private List<String> column(Uri uri, String column) {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, column)) {
            while (cursor.moveToNext()) result.add(cursor.getString(0));
        }
        return result;
    }

    /**
     * True once anything has been logged under the provider's tag, which is the only sign of a
     * write refused without an exception.
     */
    private boolean logged() {
        return !ShadowLog.getLogsForTag("SQLiteContentProvider").isEmpty();
    }

    @Test
    public void servicesInsertBulkInsertQueryUpdateDelete() {
        resolver.insert(ServicesTable.CONTENT_URI, service(1));
        // bulkInsert returns the number of rows added, here 2 for services 2 and 3.
        assertEquals(2, resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(2), service(3)}));
        assertEquals(List.of("1", "2", "3"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID));

        ContentValues change = new ContentValues();
        change.put(ServicesTable.Columns.IP, "srv9.example");
        assertEquals(1, resolver.update(ServicesTable.CONTENT_URI, change, ServicesTable.Columns.ID + "=?", new String[]{"2"}));
        // Sorted by IP, the updated row srv9.example comes last even though its ID is 2.
        assertEquals(List.of("srv1.example", "srv3.example", "srv9.example"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.IP));

        assertEquals(1, resolver.delete(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID + "=?", new String[]{"1"}));
        assertEquals(List.of("2", "3"), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID));
    }

    @Test
    public void userIsQueriedByItsProjectionAndRefusedWithoutPhone() {
        resolver.insert(UserTable.CONTENT_URI, user(7, "+100"));
        try (Cursor cursor = resolver.query(UserTable.CONTENT_URI, UserTable.getProjection(), null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("+100", cursor.getString(cursor.getColumnIndexOrThrow(UserTable.Columns.PHONE)));
            assertEquals("tok", cursor.getString(cursor.getColumnIndexOrThrow(UserTable.Columns.TOKEN)));
        }

        // A user without a phone is refused. Nothing is thrown and the refusal is only logged, so
        // ID 8 never appears.
        resolver.insert(UserTable.CONTENT_URI, user(8, null));
        assertTrue(logged());
        assertEquals(List.of("7"), column(UserTable.CONTENT_URI, UserTable.Columns.ID));
    }

    @Test
    public void messageWithSameTextAndTimeIsRefusedByTheKey() {
        ContentValues message = new ContentValues();
        message.put(MessagesTable.Columns.TITLE, "Hello");
        message.put(MessagesTable.Columns.MESSAGE, "Your car is here");
        message.put(MessagesTable.Columns.TIME, 1000L);
        resolver.insert(MessagesTable.CONTENT_URI, message);
        // Only the title changes, so the message text and time repeat and the second insert breaks
        // the key. The first title stays.
        message.put(MessagesTable.Columns.TITLE, "Again");
        resolver.insert(MessagesTable.CONTENT_URI, message);

        assertTrue(logged());
        assertEquals(List.of("Hello"), column(MessagesTable.CONTENT_URI, MessagesTable.Columns.TITLE));
    }

    @Test
    public void settingsValIsUniqueAndTheFirstValueStays() {
        ContentValues setting = new ContentValues();
        setting.put(SettingsTable.Columns.TYPE, "lang");
        setting.put(SettingsTable.Columns.JSON, "{\"v\":\"en\"}");
        resolver.insert(SettingsTable.CONTENT_URI, setting);
        // Same type with new JSON: the second insert is refused, so the first JSON stays.
        setting.put(SettingsTable.Columns.JSON, "{\"v\":\"ru\"}");
        resolver.insert(SettingsTable.CONTENT_URI, setting);

        // The first column of the settings projection is read, and it is expected to hold the JSON
        // text.
        assertEquals(List.of("{\"v\":\"en\"}"), column(SettingsTable.CONTENT_URI, SettingsTable.getProjection()[0]));
    }

    @Test
    public void companiesAreKeyedBySrvId() {
        ContentValues company = new ContentValues();
        company.put(CompanyTable.Columns.ID, 5);
        company.put(CompanyTable.Columns.JSON, "{\"tariff\":1}");
        resolver.insert(CompanyTable.CONTENT_URI, company);
        company.put(CompanyTable.Columns.JSON, "{\"tariff\":2}");
        // The update selects by the ID column. In the query, columns 0 and 1 are expected to be
        // the ID and the JSON, in that order.
        assertEquals(1, resolver.update(CompanyTable.CONTENT_URI, company, CompanyTable.Columns.ID + "=?", new String[]{"5"}));
        try (Cursor cursor = resolver.query(CompanyTable.CONTENT_URI, CompanyTable.getProjection(), null, null, null)) {
            cursor.moveToFirst();
            assertEquals(5, cursor.getInt(0));
            assertEquals("{\"tariff\":2}", cursor.getString(1));
        }
    }

    @Test
    public void authorityJoinsServicesWithTheirUserAndRefusesWrites() {
        // Both services exist but only service 2 has a user, so the view yields one row that
        // combines service 2's IP with that user's phone.
        resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(1), service(2)});
        resolver.insert(UserTable.CONTENT_URI, user(2, "+200"));
        try (Cursor cursor = resolver.query(AuthorityView.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(cursor.getColumnIndexOrThrow(AuthorityView.Columns.ID)));
            assertEquals("srv2.example", cursor.getString(cursor.getColumnIndexOrThrow(AuthorityView.Columns.IP)));
            assertEquals("+200", cursor.getString(cursor.getColumnIndexOrThrow(AuthorityView.Columns.PHONE)));
        }

        Uri uri = AuthorityView.CONTENT_URI;
        // Every write on the view throws SQLiteException, unlike refused table writes, which are
        // only logged. The insert's message names the action.
        SQLiteException e = assertThrows(SQLiteException.class, () -> resolver.insert(uri, service(3)));
        assertTrue(e.getMessage(), e.getMessage().contains("The action 'insert' is unacceptable on authority"));
        assertThrows(SQLiteException.class, () -> resolver.bulkInsert(uri, new ContentValues[]{service(3)}));
        assertThrows(SQLiteException.class, () -> resolver.update(uri, service(3), null, null));
        assertThrows(SQLiteException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void getTypeGivesEachTableItsMimeTypeAndRejectsTheRest() {
        assertEquals(SQLiteContentProvider.SERVICES_MIME_TYPE, resolver.getType(ServicesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.USERS_MIME_TYPE, resolver.getType(UserTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.MESSAGES_MIME_TYPE, resolver.getType(MessagesTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.SETTINGS_MIME_TYPE, resolver.getType(SettingsTable.CONTENT_URI));
        assertEquals(SQLiteContentProvider.COMPANY_MIME_TYPE, resolver.getType(CompanyTable.CONTENT_URI));
        // getType throws IllegalStateException for the view and for an unknown path. query and
        // insert on that same unknown URI throw SQLiteException instead.
        assertThrows(IllegalStateException.class, () -> resolver.getType(AuthorityView.CONTENT_URI));
        Uri unknown = Uri.parse("content://taxi.atlanta.provider/orders");
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        assertThrows(SQLiteException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(SQLiteException.class, () -> resolver.insert(unknown, new ContentValues()));
    }

    @Test
    public void bulkInsertWithARefusedRowKeepsNoneOfTheBatch() {
        ContentValues broken = service(3);
        broken.remove(ServicesTable.Columns.IP);
        // The third row lacks its IP, so the whole batch is discarded. Rows 1 and 2 do not stay,
        // the returned count is 0 rather than 2, and the failure is logged.
        assertEquals(0, resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(1), service(2), broken}));
        assertTrue(logged());
        assertEquals(List.of(), column(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID));
    }

    @Test
    public void newDatabaseHasEveryTableAndTheViewAtVersion23() {
        // Querying first makes the provider open the database, and so create the file, before it
        // is read directly.
        column(ServicesTable.CONTENT_URI, ServicesTable.Columns.ID);
        File file = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN (?, ?) ORDER BY name",
                     new String[]{"table", "view"})) {
            assertEquals(23, db.getVersion());
            List<String> names = new ArrayList<>();
            while (cursor.moveToNext()) names.add(cursor.getString(0) + " " + cursor.getString(1));
            // containsAll allows other entries in sqlite_master. Each name is prefixed with its
            // type, e.g. "view authority".
            assertTrue(names.toString(), names.containsAll(List.of("view authority", "table companies",
                    "table messages", "table services", "table settings", "table user")));
        }
    }

    @Test
    public void olderDatabaseRunsOnlyTheStepsAfterItsVersion() {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("taxiadmin.db");
        // The databases directory may not exist before the first open, so it is created for
        // openOrCreateDatabase.
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            new ServicesTable().onCreate(db);
            new UserTable().onCreate(db);
            new SettingsTable().onCreate(db);
            new CompanyTable().onCreate(db);
            new AuthorityView().onCreate(db);
            // Messages is made by hand with three columns and no order ID column, so the upgrade
            // has to add that column.
            db.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER NOT NULL, [message] TEXT, [time] INTEGER NOT NULL)");
            db.insert("user", null, user(4, "+400"));
            ContentValues setting = new ContentValues();
            setting.put(SettingsTable.Columns.TYPE, "lang");
            db.insert("settings", null, setting);
            // Version 21 is set, and try-with-resources closes the file, before any resolver call.
            // The provider's first open therefore finds a version below 23 and upgrades it.
            db.setVersion(21);
        }

        // Rows written before the upgrade must still be there, and messages must now have an order
        // ID column.
        assertEquals(List.of("+400"), column(UserTable.CONTENT_URI, UserTable.Columns.PHONE));
        assertEquals(List.of("lang"), column(SettingsTable.CONTENT_URI, SettingsTable.Columns.TYPE));
        try (Cursor cursor = resolver.query(MessagesTable.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.getColumnIndex(MessagesTable.Columns.ORDER_ID) >= 0);
        }
    }

    @Test
    public void writesNotifyObserversAndCursorsCarryTheUri() {
        List<Uri> changes = new ArrayList<>();
        // Registered on the services URI with descendants included. Each write that changes rows
        // is expected to notify once.
        resolver.registerContentObserver(ServicesTable.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        resolver.insert(ServicesTable.CONTENT_URI, service(1));
        resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[]{service(2)});
        resolver.update(ServicesTable.CONTENT_URI, service(2), ServicesTable.Columns.ID + "=?", new String[]{"2"});
        resolver.delete(ServicesTable.CONTENT_URI, null, null);
        // The insert, the bulk insert, the update and the delete of both rows give four
        // notifications.
        assertEquals(4, changes.size());

        changes.clear();
        // An empty batch and a delete on the table that is now empty change no rows, and they are
        // expected to notify nothing.
        resolver.bulkInsert(ServicesTable.CONTENT_URI, new ContentValues[0]);
        resolver.delete(ServicesTable.CONTENT_URI, null, null);
        assertTrue(changes.isEmpty());

        try (Cursor cursor = resolver.query(ServicesTable.CONTENT_URI, null, null, null, null)) {
            // Query cursors are expected to carry the table URI as their notification URI, so they
            // are told of these changes.
            assertEquals(ServicesTable.CONTENT_URI, cursor.getNotificationUri());
        }
    }
}
