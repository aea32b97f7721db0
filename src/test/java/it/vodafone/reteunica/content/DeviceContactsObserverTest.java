/*
 * Tests DeviceContactsObserver, which reconciles the app's mobile book (rete 0) with the device's
 * contacts: numbers and e-mail follow the device, and a contact gone from the device is deleted.
 * When a listener is set, that contact is reported to the listener and left in place.
 * DeviceContacts serves the device book from an in-memory SQLite database that tests edit
 * directly, then announce with notifyChange. The static helpers are also used by the import screen
 * tests to seed and read the app's database.
 */
package it.vodafone.reteunica.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import it.vodafone.reteunica.Gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceContactsObserverTest {

    /**
     * The device's contacts provider, which Robolectric 4.18.1 does not have (no ContactsContract
     * provider, only the ContentResolver's registry): the contacts and data tables and the URIs the
     * app reads (contacts, data, data/phones, data/emails); a contact's photo is none.
     */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Static so add(), data() and the tests write the same tables the provider reads; each
         * onCreate, on every setupContentProvider call, replaces it with a new empty in-memory
         * database.
         */
        public static SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY)");
            // data1 holds the number, the e-mail or the display name; data2 and data3 hold the
            // given and family names of a name row.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.equals(List.of("contacts"))) {
                return db.query("contacts", projection, selection, args, null, null, order);
            }
            if (path.equals(List.of("data"))) {
                return db.query("data", projection, selection, args, null, null, order);
            }
            // The phones and emails URIs read the data table limited to the matching mimetype.
            String kind = path.equals(List.of("data", "phones")) ? Phone.CONTENT_ITEM_TYPE
                    : path.equals(List.of("data", "emails")) ? Email.CONTENT_ITEM_TYPE : null;
            if (kind == null) {
                // Any other URI gets no cursor.
                return null;
            }
            return db.query("data", projection, "mimetype=? AND (" + selection + ")", new String[]{kind}, null, null, order);
        }

        /** A device contact with its name, e-mail and numbers; returns its id. */
        public static long add(String given, String family, String email, String... numbers) {
            // The "_id" null-column hack lets an empty row be inserted, taking the next auto id.
            long id = db.insert("contacts", "_id", new ContentValues());
            // Name row: data1 "Mario Rossi", data2 "Mario", data3 "Rossi".
            data(id, StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family);
            data(id, Email.CONTENT_ITEM_TYPE, email, null, null);
            for (String n : numbers) {
                data(id, Phone.CONTENT_ITEM_TYPE, n, null, null);
            }
            return id;
        }

        static void data(long contact, String mimetype, String data1, String data2, String data3) {
            ContentValues v = new ContentValues();
            v.put("contact_id", contact);
            v.put("mimetype", mimetype);
            v.put("data1", data1);
            v.put("data2", data2);
            v.put("data3", data3);
            db.insert("data", null, v);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the resolver are not kept; tests change the device book through db
            // instead.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** DatabaseHelper keeps its instance in a static field; each test starts from its own fresh DB. */
    public static SQLiteDatabase freshAppDb(Application app) throws Exception {
        // Must come before getInstance, so the instance returned is the new database.
        Gateway.freshDatabase();
        return DatabaseHelper.getInstance(app).getWritableDatabase();
    }

    /** A contact of the app's book (rete 0 mobile, 1 fisso) with its numbers; returns its id. */
    public static long contact(SQLiteDatabase db, int rete, String given, String family, int preferito, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("givenName", given);
        v.put("familyName", family);
        v.put("email", "");
        v.put("rete", rete);
        v.put("preferito", preferito);
        v.put("available", 0);
        v.put("avathar", "avathar");
        long id = db.insert("contatti", null, v);
        for (String n : numbers) {
            ContentValues cv = new ContentValues();
            cv.put("numero", n);
            cv.put("contatto", id);
            // No tipo is set for these numbers.
            db.insert("numeri", null, cv);
        }
        return id;
    }

    public static List<String> numbers(SQLiteDatabase db, long contact) {
        List<String> found = new ArrayList<>();
        // ORDER BY numero sorts as text, giving lists a fixed order to compare, e.g. "D3331112222"
        // before "D3339998888".
        try (Cursor c = db.rawQuery("SELECT numero FROM numeri WHERE contatto=" + contact + " ORDER BY numero", null)) {
            while (c.moveToNext()) {
                found.add(c.getString(0));
            }
        }
        return found;
    }

    static String email(SQLiteDatabase db, long contact) {
        try (Cursor c = db.rawQuery("SELECT email FROM contatti WHERE _id=?", new String[]{contact + ""})) {
            // null when no such contact row exists.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Gateway.grantPermissions();
        // Registered anew for each test, so DeviceContacts.db starts empty every time.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        db = freshAppDb(app);
    }

    @After
    public void tearDown() {
        // The observer is a single shared instance and would otherwise keep watching during the
        // next test.
        DeviceContactsObserver.getInstance().unregisterAsContentObserver();
    }

    @Test
    public void aDeviceChangeReconcilesTheMobileBookAndDropsAContactGoneFromTheDevice() {
        long device = DeviceContacts.add("Mario", "Rossi", "", "3331112222");
        // In the app's book device numbers carry a "D" prefix.
        long rossi = contact(db, 0, "Mario", "Rossi", 0, "D3331112222");
        long neri = contact(db, 0, "Luca", "Neri", 0, "D3471234567");

        // As Splashscreen registers it: a first pass runs at once; Luca Neri is not on the device
        DeviceContactsObserver observer = DeviceContactsObserver.getInstance();
        observer.registerAsContentObserver(app);
        // Neri having no numbers left and the pass having ended mark the first reconciliation as
        // done.
        Gateway.waitFor(() -> !observer.isRunning && numbers(db, neri).isEmpty());
        assertEquals(List.of("D3331112222"), numbers(db, rossi));
        try (Cursor c = db.rawQuery("SELECT _id FROM contatti WHERE _id=?", new String[]{neri + ""})) {
            // Neri's contact row itself is deleted, not just its numbers.
            assertFalse(c.moveToFirst());
        }

        // On the device, Mario Rossi's number changes and he gets an e-mail
        DeviceContacts.db.execSQL("UPDATE data SET data1='3339998888' WHERE contact_id=? AND data1='3331112222'", new Object[]{device});
        DeviceContacts.db.execSQL("UPDATE data SET data1='mario@example.com' WHERE contact_id=? AND mimetype=?", new Object[]{device, Email.CONTENT_ITEM_TYPE});
        // Tells the observer the device book changed, starting a new pass.
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);

        Gateway.waitFor(() -> numbers(db, rossi).equals(List.of("D3339998888")));
        // The e-mail set on the device reaches the app's row too.
        assertEquals("mario@example.com", email(db, rossi));
    }

    @Test
    public void aContactGoneFromTheDeviceIsToldToTheOpenCardNotDeleted() {
        long bianchi = contact(db, 0, "Anna", "Bianchi", 0, "D3400000000");
        List<String> told = Collections.synchronizedList(new ArrayList<>());
        // As an open RubricaSchedaContatto does
        DeviceContactsObserver observer = DeviceContactsObserver.getInstance();
        // Set before registering so the first pass reports to it.
        observer.setOnDeviceContactModified(new DeviceContactsObserver.OnDeviceContactModified() {
            @Override
            public void contactModified(String givenName, String familyName) {
            }

            @Override
            public void contactDeleted(String givenName, String familyName) {
                told.add(givenName + " " + familyName);
            }
        });
        observer.registerAsContentObserver(app);

        Gateway.waitFor(() -> !told.isEmpty());
        assertEquals(List.of("Anna Bianchi"), told);
        // His numbers remain: with a listener set, the contact is reported, not deleted.
        assertEquals(List.of("D3400000000"), numbers(db, bianchi));
    }

    @Test
    public void aDeviceChangeOverAnEmptyMobileBookLeavesTheObserverWorking() {
        // As Splashscreen registers it before any import; then a contact is added on the phone
        DeviceContactsObserver.getInstance().registerAsContentObserver(app);
        long device = DeviceContacts.add("Mario", "Rossi", "mario@example.com", "3331112222");
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        ThreadPoolExecutor queries = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until every task on AsyncTask's pool has completed, so the pass over the empty
        // book is over.
        Gateway.waitFor(() -> queries.getCompletedTaskCount() == queries.getTaskCount());
        // Runs what the pass posted back to the main thread before the book changes again.
        shadowOf(Looper.getMainLooper()).idle();

        // A mobile import brings him into the app's book; his number then changes on the device
        long rossi = contact(db, 0, "Mario", "Rossi", 0, "D3331112222");
        DeviceContacts.db.execSQL("UPDATE data SET data1='3339998888' WHERE contact_id=? AND data1='3331112222'", new Object[]{device});
        app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);

        // A later change is still reconciled, so the pass over the empty book did not stop the
        // observer.
        Gateway.waitFor(() -> numbers(db, rossi).equals(List.of("D3339998888")));
        assertEquals("mario@example.com", email(db, rossi));
    }
}
