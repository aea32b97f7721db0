/*
 * Watches the device contacts provider and brings the app's stored contacts in line with the phone
 * book after each change. One shared observer is registered on the contacts URI. Each change, and
 * the registration itself, reads the ids of the stored mobile contacts, and dbQueryHandler hands
 * them to a background task unless isRunning shows one is already active. For each id, that task
 * refreshes the temporary tables from the device and compares the stored numbers and email with
 * the temporary copy. It deletes contacts no longer present and adds or removes numbers, reporting
 * through OnDeviceContactModified when a listener is set.
 */
package it.vodafone.reteunica.content;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceContactsObserver extends ContentObserver {

    private static final String TAG = DeviceContactsObserver.class.getSimpleName();
    private DatabaseHelper mDbInterface;
    /**
     * Monitor used to hand each single-contact read result from its listener back to the
     * background thread waiting for it.
     */
    private Object lock = new Object();
    private Context mContext;
    /**
     * Shared instance, created on first use and cleared by unregisterAsContentObserver.
     */
    private static DeviceContactsObserver _instance;
    private OnDeviceContactModified onDeviceContactModifiedListener;

    private final DatabaseQueryResultHandler dbQueryHandler = new DatabaseQueryResultHandler() {
        @Override
        public void setQueryResult(SQLiteCursor queryResult) {

            // A null result starts nothing, and isRunning keeps its value.
            if (queryResult == null)
                return;

            // Only one sync task runs at a time. A change that arrives while isRunning is true is
            // dropped, not queued.
            synchronized (isRunning) {
                if (!isRunning) {
                    isRunning = true;

                    // prende la prima colonna "_id" dal ResultSet
                    int idColumnIndex = queryResult.getColumnIndex("_id");  // integer _id
                    List<Integer> contactsId = new ArrayList<>();
                    // With an empty result no task runs, so the flag is cleared here for the next change.
                    if (queryResult.moveToFirst()) {
                        do {
                            contactsId.add(queryResult.getInt(idColumnIndex));
                        } while (queryResult.moveToNext());

                        // The ids are turned into an array for AsyncTask.execute and arrive as
                        // params in doInBackground.
                        Integer[] resultId = contactsId.toArray(new Integer[0]);
                        queryResult.close();
                        new ControlContactsAsyncTask().execute(resultId);
                    } else isRunning = false;
                }
                queryResult.close();
            }
        }
    };

    /**
     * Set back to false in onPostExecute of the async task, or at once when the mobile book is empty.
     */
    public Boolean isRunning = false;

    private DeviceContactsObserver() {
        // new Handler() binds to the looper of the thread that first calls getInstance, so that
        // thread must have one, and onChange is delivered on it.
        super(new Handler());
    }

    public void setOnDeviceContactModified(OnDeviceContactModified _onDeviceContactModifiedListener) {
        this.onDeviceContactModifiedListener = _onDeviceContactModifiedListener;
    }

    public static DeviceContactsObserver getInstance() {
        if (_instance == null) {
            _instance = new DeviceContactsObserver();
        }
        return _instance;
    }

    public void controlAllContacts() {
        // The helper is fetched again on every call because the background task sets mDbInterface
        // to null when it ends.
        mDbInterface = DatabaseHelper.getInstance(mContext);
        // Reads the _id of every stored mobile contact; the result arrives in dbQueryHandler.
        new DatabaseReadQueryHandler(mDbInterface, "_id", dbQueryHandler).executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_RUBRICA_MOBILE);

    }

    @Override
    public void onChange(boolean selfChange) {
        controlAllContacts();
    }

    public void registerAsContentObserver(Context context) {
        this.mContext = context;
        // Without READ_CONTACTS the observer is neither registered nor run, though the context
        // above is already kept.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passing false means only notifications for the contacts URI itself reach onChange, not
        // those for its descendant URIs.
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, _instance);

        // Runs one check at once, so differences that arose before registration are also
        // reconciled.
        onChange(false);

    }

    public void unregisterAsContentObserver() {
        // Needs a prior registerAsContentObserver to have set mContext. Clearing _instance makes
        // the next getInstance build a new observer.
        mContext.getContentResolver().unregisterContentObserver(_instance);
        mContext = null;
        _instance = null;
    }

    private class ControlContactsAsyncTask extends AsyncTask<Integer, Void, Void> {

        private SQLiteCursor contactData;
        private SQLiteDatabase mDbInstance;

        protected DatabaseQueryResultHandler contactDbListener = new DatabaseQueryResultHandler() {
            @Override
            public void setQueryResult(SQLiteCursor queryResult) {
                // The cursor is stored before notify so that the waiting doInBackground finds it
                // as soon as it wakes.
                contactData = queryResult;

                synchronized (lock) {
                    lock.notify();
                }
            }
        };

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread once the whole loop is done, letting the next change start a
            // new task.
            isRunning = false;
        }

        @Override
        protected Void doInBackground(Integer... params) {

            // aggiorna le tabelle temporanee con la rubrica del dispositivo
            RubricaSyncHandler deviceRubricaSync = new RubricaSyncHandler(mContext, null,false,null);
            // Refreshes contattiTemp and numeriTemp from the device phone book. Only those tables
            // are used afterwards, so the returned cursor is closed at once.
            deviceRubricaSync.downloadRubricaFromDevice();
            SQLiteCursor rubricaCursor = deviceRubricaSync.getRubricaCursor();
            if (rubricaCursor != null)
                rubricaCursor.close();

            mDbInstance = mDbInterface.getWritableDatabase();

            // i valori vengono azzerati per ogni contatto; un nome nullo vale ""
            String givenName = null;
            String familyName = null;
            String email = null;

            for (Integer id : params) {

                // Reset for each id, so a contact whose read yields nothing cannot reuse the
                // previous contact's cursor.
                contactData = null;
                givenName = familyName = "";
                email = null;

                synchronized (lock) {
                    // The read is issued while holding lock. The listener must take lock to
                    // notify, and wait releases it, so a reply from another thread cannot be lost
                    // before the wait begins.
                    new DatabaseReadQueryHandler(mDbInterface, id, contactDbListener).executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_CONTATTO);
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                    if (contactData != null) {
                        if(!contactData.moveToFirst())
                            contactData.close();
                        else {
                            int numeroIndex = contactData.getColumnIndex("numero");
                            ArrayList<String> numbers = new ArrayList<>();
                            do {
                                String numero = contactData.getString(numeroIndex);
                                // Only stored numbers containing the letter "D" are collected as
                                // candidates for the comparison below.
                                if (numero != null && numero.contains("D"))
                                    numbers.add(numero);
                            } while (contactData.moveToNext());

                            // Rewinds because the number loop left the cursor past the last row;
                            // names and email are read from the first row only.
                            contactData.moveToFirst();
                            int givenIndex = contactData.getColumnIndex("givenName");
                            int familyIndex = contactData.getColumnIndex("familyName");
                            int emailIndex = contactData.getColumnIndex("email");
                            if (contactData.getString(givenIndex) != null)
                                givenName = contactData.getString(givenIndex);
                            if (contactData.getString(familyIndex) != null)
                                familyName = contactData.getString(familyIndex);
                            if (contactData.getString(emailIndex) != null)
                                email = contactData.getString(emailIndex);

                            String[] contactFields = {"_id"};
                            // The stored contact is matched to the device copy by name alone,
                            // ignoring case. For example, stored "anna" "ROSSI" finds the temp row
                            // "Anna" "Rossi".
                            String selection = "givenName= ? COLLATE NOCASE AND familyName= ? COLLATE NOCASE";
                            String[] selectionArgs = {givenName, familyName};

                            SQLiteCursor rubricaLocalCursor = (SQLiteCursor) mDbInstance.query("contattiTemp", contactFields, selection, selectionArgs, null, null, null);
                            if (rubricaLocalCursor == null)
                                contactData.close();
                            else {
                                if (!rubricaLocalCursor.moveToFirst()) {
                                    // With a listener set, only the listener is told and no rows
                                    // are deleted.
                                    if (onDeviceContactModifiedListener != null)
                                        onDeviceContactModifiedListener.contactDeleted(givenName, familyName);
                                    else {
                                        // No device contact carries this name, so its number rows
                                        // are removed first, then the contact row itself.
                                        String whereClause = "contatto=" + id;
                                        mDbInstance.delete("numeri", whereClause, null);

                                        whereClause = "_id=?";
                                        String[] whereArgs = {id + ""};
                                        mDbInstance.delete("contatti", whereClause, whereArgs);
                                    }
                                    rubricaLocalCursor.close();
                                    contactData.close();
                                } else {
                                    int idD = rubricaLocalCursor.getColumnIndex("_id");
                                    String query = buildReadContattoQuery();
                                    // Only the _id of the first temp match is used; other temp
                                    // contacts with the same name are ignored.
                                    SQLiteCursor localContactCursor = (SQLiteCursor) mDbInstance.rawQuery(query, new String[]{rubricaLocalCursor.getInt(idD) + ""});
                                    int localEmailIndex = localContactCursor.getColumnIndex("email");
                                    int numeroIdD = localContactCursor.getColumnIndex("numero");
                                    ArrayList<String> localNumbbers = new ArrayList<>();
                                    while (localContactCursor.moveToNext()) {
                                        // i numeri già salvati restano in "numbers" solo se non più presenti,
                                        // quelli nuovi vengono raccolti in "localNumbbers"
                                        if (localContactCursor.getString(localEmailIndex)!= null)
                                            email = localContactCursor.getString(localEmailIndex);
                                        if(localContactCursor.getString(numeroIdD)!=null){
                                            boolean matched = false;
                                            for (String num:numbers) {
                                                // Worked case: stored numbers [A, B] and temp
                                                // numbers [B, C] leave numbers = [A] to delete and
                                                // localNumbbers = [C] to insert. The remove inside
                                                // the for-each is followed at once by break, so
                                                // iteration never continues over the changed list.
                                                if(num.equalsIgnoreCase(localContactCursor.getString(numeroIdD))){
                                                    numbers.remove(num);
                                                    matched = true;
                                                    break;
                                                }
                                            }
                                            if(!matched){
                                                localNumbbers.add(localContactCursor.getString(numeroIdD));
                                            }
                                        }
                                    }


                                    boolean saved = false;
                                    // The deletes, the inserts and the email update commit
                                    // together or not at all.
                                    mDbInstance.beginTransaction();
                                    try {
                                        String whereClauseD = "contatto= " + id + " AND numero= ?";
                                        for (String number : numbers) {
                                            String[] whereArgsD = {number};
                                            mDbInstance.delete("numeri", whereClauseD, whereArgsD);
                                            saved = true;
                                        }

                                        for (String number : localNumbbers) {
                                            ContentValues numberRow = new ContentValues();
                                            numberRow.put("numero", number);
                                            numberRow.put("contatto", id);
                                            mDbInstance.insert("numeri", null, numberRow);
                                            saved = true;
                                        }

                                        // email holds the last non-null temp email or else the
                                        // stored one. The update can therefore write back an
                                        // unchanged value and still set saved.
                                        if (email != null && email.length() > 0) {
                                            ContentValues contactRow = new ContentValues();
                                            contactRow.put("email", email);
                                            String[] whereArgsD = {id + ""};
                                            mDbInstance.update("contatti", contactRow, "_id= ? ", whereArgsD);
                                            saved = true;
                                        }

                                        mDbInstance.setTransactionSuccessful();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.d(TAG, "-----ERRORE AGGIORNANDO DATI");
                                        // un aggiornamento fallito non viene notificato
                                        saved = false;
                                    } finally {
                                        mDbInstance.endTransaction();
                                        // contactModified fires only when at least one write ran
                                        // and no exception reset saved.
                                        if (saved && onDeviceContactModifiedListener != null)
                                            onDeviceContactModifiedListener.contactModified(givenName, familyName);
                                    }

                                    localContactCursor.close();
                                    rubricaLocalCursor.close();
                                    contactData.close();
                                }
                            }
                        }
                    }
                }


            // Drops the helper reference; controlAllContacts sets it again before the next run.
            mDbInterface = null;
            return null;
        }

        private String buildReadContattoQuery(){
            // The LEFT JOIN keeps the contact row even when it has no numbers. In that case numero
            // is null and the comparison loop skips the row.
            return "SELECT * FROM contattiTemp LEFT JOIN numeriTemp ON contattiTemp._id = numeriTemp.contatto WHERE contattiTemp._id=?";

        }
    }


    public interface OnDeviceContactModified {
        /**
         * Called after a committed change to a stored contact's numbers or email.
         */
        void contactModified(String givenName, String familyName);

        /**
         * Called instead of deleting a stored contact that has no device match by name.
         */
        void contactDeleted(String givenName, String familyName);

    }

}
