package it.vodafone.reteunica.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.os.Handler;
import android.os.Message;

import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

/**
 * Class delegated to all the background operations involved with the rubrica sync
 * functionality for both fisso and mobile.
 */
public class RubricaSyncManager implements RubricaSyncAsyncTask.RubricaSyncAsyncTaskResult {

    /**
     * States reported back through setRubricaResult; each one names the step that just finished,
     * not the one to start next.
     */
    public enum RubricaSyncStates {
        STATE_COUNT_ITEMS_FISSO,
        STATE_DOWNLOADED_FISSO,
        STATE_ERROR,
        STATE_UPDATED_DB,
        STATE_COMPLETE,
        STATE_DOWNLOADED_MOBILE,
        STATE_GET_PREFERITI_FISSO,
        STATE_DELETE_FISSO,
        STATE_GET_ALL_FISSO
    }

    private final boolean isInteractive;
    private final boolean isFisso;
    private final Context context;
    private final RubricaSyncManagerDelegate delegate;

    public interface RubricaSyncManagerDelegate {

        void onImportStart();

        void onImportComplete();

        void onError();

        void onDownloadComplete(SQLiteCursor cursor);

        void onProgress(int value);

    }

    private SQLiteCursor cursor;
    private ArrayList<Integer[]> mIdToAddUser;
    private ArrayList<Integer[]> mIdToReplaceUser;
    private ArrayList<Integer> mIdSyncFinalDb;
    private ArrayList<Integer> mIdSyncTempDb;
    /**
     * Static, so every instance shares this cursor into mIdSyncTempDb; mergeDuplicateContacts
     * resets it to 0 on each pass.
     */
    private static Integer mIndexSuncTempDb = 0;
    private ArrayList<Integer> mIdToUpdate;

    private boolean mContactNamesSaved = false;
    private boolean mContactsDeleted = false;

    private String filterString;

    private ArrayList<RubricaSyncHandler.ContactName> mIdFavouritesFinalDb = null;
    private ArrayList<RubricaSyncHandler.ContactName> mIdAllFinalDb = null;

    private static final String TAG = "RubricaSyncManager";
    private RubricaSyncHandler handler;
    /**
     * Index shared by mIdSyncFinalDb and mIdSyncTempDb when pairing IDs; it is never reset, so it
     * keeps advancing across merge passes.
     */
    private int mSyncArrayPosition = 0;


    public RubricaSyncManager(final Context context,
                              final boolean isInteractive,
                              final boolean isFisso,
                              final RubricaSyncManagerDelegate delegate) {
        this.context = context;
        this.isInteractive = isInteractive;
        this.isFisso = isFisso;
        this.delegate = delegate;
    }

    /**
     * Starts the automatic (non interactive) sync of the fisso rubrica
     * by counting the items already stored.
     */
    public void autoSyncRubrica(String filter) {
        // Only the non-interactive fisso sync counts stored items first; every other combination
        // does nothing here.
        if (isFisso && !isInteractive) {
            this.filterString = filter;
            // The Handler forwards msg.arg1 as progress, and it is built on the calling thread's
            // Looper, so this must run on a thread that has one.
            handler = new RubricaSyncHandler(context, new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    // Notify the progress
                    delegate.onProgress(msg.arg1);
                }
            }, isFisso, filter);
            new RubricaSyncAsyncTask(this,
                    handler,
                    RubricaSyncStates.STATE_COUNT_ITEMS_FISSO,
                    null,
                    null,
                    null).
                    execute();
        }
    }

    /**
     * Start the download of the rubrica.
     */
    public void downloadRubrica(String filter) {

        handler = new RubricaSyncHandler(context, new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // Notify the progress
                delegate.onProgress(msg.arg1);
            }
        }, isFisso, filter);

        // Download the rubrica
        if (isFisso) {
            // Only interactive runs persist the filter; automatic runs take theirs as a parameter.
            if (isInteractive) {
                SharedPreferences settings = context.getSharedPreferences("reteunicaPreferences",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("filterString", filter);
                // commit() writes synchronously, so the saved filter is on disk before the
                // download task starts.
                editor.commit();
            }
            new RubricaSyncAsyncTask(this,
                    handler,
                    RubricaSyncStates.STATE_DOWNLOADED_FISSO,
                    isInteractive,
                    null,
                    null).
                    execute();
        } else {
            new RubricaSyncAsyncTask(this,
                    handler,
                    RubricaSyncStates.STATE_DOWNLOADED_MOBILE,
                    null,
                    null,
                    null).
                    execute();
        }
    }

    /**
     * Import all the downloaded contacts to the device's database excluding the ones
     * contained in mIdToUpdate.
     *
     * @param idToUpdate : list containing the ids to be excluded
     */
    public void importRubrica(final ArrayList<Integer> idToUpdate) {
        // The list given here is replaced by selectPreviousIDs for non-interactive fisso runs, so
        // callers there may pass null.
        mIdToUpdate = idToUpdate;
        if (isFisso) {
            // Check if favourites have been stored
            if (mIdFavouritesFinalDb == null) {
                // Each missing prerequisite starts one task and returns; setRubricaResult then
                // calls back in here, so the order is favourites, then names (non-interactive
                // only), then deletion, then the database update.
                new RubricaSyncAsyncTask(this,
                        handler,
                        RubricaSyncStates.STATE_GET_PREFERITI_FISSO,
                        null,
                        null,
                        null).
                        execute();
                return;
            }

            // If is not interactive, check if the contact names have been retrieved
            if (!isInteractive) {
                if (!mContactNamesSaved) {
                    new RubricaSyncAsyncTask(this,
                            handler,
                            RubricaSyncStates.STATE_GET_ALL_FISSO,
                            null,
                            null,
                            null).
                            execute();
                    return;
                    // Build all the arrays of previous IDs
                } else {
                    // Needs cursor set by a finished download, since selectPreviousIDs reads it.
                    mIdToUpdate = selectPreviousIDs(mIdAllFinalDb);
                }
            }

            // Check if previous contacts have been deleted
            if (!mContactsDeleted) {
                // mContactsDeleted is never cleared, so a manager deletes the previous fisso
                // contacts at most once.
                new RubricaSyncAsyncTask(this,
                        handler,
                        RubricaSyncStates.STATE_DELETE_FISSO,
                        null,
                        null,
                        null).
                        execute();
                return;
            }
        }

        new RubricaSyncAsyncTask(this,
                handler,
                RubricaSyncStates.STATE_UPDATED_DB,
                cursor,
                mIdToUpdate,
                mIdFavouritesFinalDb).
                execute();
    }

    @Override
    public synchronized void setRubricaResult(RubricaSyncStates result) {
        switch (result) {
            // If there are stored items download the rubrica, otherwise terminate
            case STATE_COUNT_ITEMS_FISSO:
                // handler is set by autoSyncRubrica before this state is ever produced.
                if (handler.getCountAllFinalDB() > 0) {
                    downloadRubrica(filterString);
                } else {
                    // If the rubrica is empty, just terminate the sync.
                    delegate.onImportComplete();
                }

                break;
            case STATE_DOWNLOADED_FISSO:
            case STATE_DOWNLOADED_MOBILE:
                // If there are no new items retrieved, just terminate the sync service.
                if (handler.didSkipDownload()) {
                    delegate.onImportComplete();
                } else {
                    // Hand the downloaded contacts to the delegate
                    cursor = handler.getRubricaCursor();

                    delegate.onDownloadComplete(cursor);

                    // Interactive runs stop here and wait for the UI to call importRubrica with
                    // the user's selection; the others start with none, which a fisso run replaces.
                    if (!isInteractive) importRubrica(new ArrayList<Integer>());
                }
                break;
            case STATE_ERROR:
                delegate.onError();
                break;
            case STATE_GET_PREFERITI_FISSO:
                // Store the list of the favourites and retry the sync
                mIdFavouritesFinalDb = handler.getContactNamePreferitiFinalDb();
                // Re-entering importRubrica with the saved list makes it move on to the next
                // pending prerequisite.
                importRubrica(mIdToUpdate);
                break;
            case STATE_GET_ALL_FISSO:
                // Store the list of the previous contacts and retry the sync
                mIdAllFinalDb = handler.getContactNameAllFinalDb();
                mContactNamesSaved = true;
                importRubrica(mIdToUpdate);
                break;
            case STATE_DELETE_FISSO:
                // Store the result of the deletion of all the previous contacts
                mContactsDeleted = true;
                importRubrica(mIdToUpdate);
                break;
            // Merge the duplicate contacts.
            case STATE_UPDATED_DB:
                mergeDuplicateContacts();
                break;
            // The import has been completed, terminate the sync service.
            case STATE_COMPLETE:
                delegate.onImportComplete();
                break;
        }
    }


    /** Select the IDs of the downloaded contacts whose names appear in the given list */
    private ArrayList<Integer> selectPreviousIDs(ArrayList<RubricaSyncHandler.ContactName> list) {
        ArrayList<Integer> previous = new ArrayList<Integer>();
        if (list != null && list.size() > 0) {
            // A row matches when both given and family name equal an entry ignoring case; each
            // row's ID is added at most once because of the break.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String nome = cursor.getString(cursor.getColumnIndex("givenName"));
                String cognome = cursor.getString(cursor.getColumnIndex("familyName"));
                for (RubricaSyncHandler.ContactName f : list) {
                    // f.nome and f.cognome must not be null or this throws; null cursor values
                    // simply never match.
                    if (f.nome.equalsIgnoreCase(nome) && f.cognome.equalsIgnoreCase(cognome)) {
                        previous.add(id);
                        break;
                    }
                }
                cursor.moveToNext();
            }
        }
        return previous;
    }

    /**
     * Prepare the merge of the duplicate entries in the tables.
     */
    private void mergeDuplicateContacts() {
        // Rebuilding the lists from the handler on every pass, while mSyncArrayPosition keeps its
        // value, lets a later pass continue from the pairs already recorded.
        mIndexSuncTempDb = 0;
        mIdSyncFinalDb = handler.getIdSyncFinalDb();
        mIdSyncTempDb = handler.getIdSyncTempDb();

        if (mIdSyncTempDb.size() > 0) {
            cursor.moveToFirst();
            // Made on the first pass only, so a later pass keeps the pairs already recorded.
            if (mIdToReplaceUser == null) {
                mIdToAddUser = new ArrayList<Integer[]>();
                mIdToReplaceUser = new ArrayList<Integer[]>();
            }
            // mIdToAddUser stays empty; only replacement pairs are collected.
            mergeDuplicateContact();
        } else {
            delegate.onImportComplete();
        }
    }

    /**
     * Look up the current temp DB ID in the cursor and merge it when it is
     * one of the IDs to update, otherwise start the final sync.
     */
    private void mergeDuplicateContact() {

        // Each call handles at most one temp ID; when the ID is not among those to update, the
        // final sync starts at once.
        if (mIndexSuncTempDb < mIdSyncTempDb.size()) {
            int ids_syncTempDB = mIdSyncTempDb.get(mIndexSuncTempDb);
            // mIdToUpdate must not be null here, or contains throws.
            if (mIdToUpdate.contains(ids_syncTempDB)) {
                boolean merged = false;
                try {

                    cursor.moveToFirst();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // Search for the corresponding duplicate

                        if (ids_syncTempDB == Integer.parseInt(cursor.getString(cursor
                                .getColumnIndex("_id")))) {
                            mergeContact();
                            merged = true;
                            break;
                        }

                        cursor.moveToNext();
                    }
                } catch (Exception ex) {
                    // A parse or cursor failure, like an ID with no row, starts the final sync
                    // below with the pairs recorded so far.
                    Log.e("@@@@@@ Er" + TAG + ": ", ex.getMessage());
                    ex.printStackTrace();
                }

                if (!merged) startSyncingDb();
                mIndexSuncTempDb++;
            } else {

                startSyncingDb();
            }

        }
    }

    /**
     * Record a replacement for the current cursor row and every following one,
     * removing their IDs from mIdToUpdate. Repeat the merge if more duplicate
     * items remain, otherwise start the final sync.
     */
    private void mergeContact() {

        // From the matched row to the end of the cursor, every row becomes a replacement, paired
        // by position: e.g. with mSyncArrayPosition 0 and rows 3 to 5 matched, the pairs are
        // final/temp entries 0, 1 and 2.
        final int previousId = cursor.getInt(cursor.getColumnIndex("_id"));
        replaceUser();
        mIdToUpdate.remove(Integer.valueOf(previousId));
        mSyncArrayPosition++;

        try {
            // Running past either ID list throws and ends the loop; the catch only logs it.
            while (cursor.moveToNext()) {
                int currentId = cursor.getInt(cursor.getColumnIndex("_id"));

                replaceUser();
                mIdToUpdate.remove(Integer.valueOf(currentId));

                mSyncArrayPosition++;
            }
        } catch (Exception e) {
            Log.d("ERROR Contacts Sync --", e.getMessage());
        }

        // if more duplicate items found again replace
        if (mIndexSuncTempDb < mIdSyncTempDb.size() && mIdToUpdate.size() > 0
                && mSyncArrayPosition < mIdSyncFinalDb.size() && mSyncArrayPosition < mIdSyncTempDb.size()) {
            mergeDuplicateContacts();
        } else {
            startSyncingDb();
        }
    }

    /**
     * Add to mIdToReplaceUser the pair of IDs at the current sync position
     * in the final and temp tables.
     */
    private void replaceUser() {
        Integer[] user = new Integer[2];
        // ID in Final DB
        user[0] = mIdSyncFinalDb.get(mSyncArrayPosition);
        // ID in Temp DB
        user[1] = mIdSyncTempDb.get(mSyncArrayPosition);

        mIdToReplaceUser.add(user);
    }

    // Replace the dirty IDs
    private void startSyncingDb() {
        // The delegate is told the import starts only just before the final write task.
        delegate.onImportStart();
        new RubricaSyncAsyncTask(this,
                handler,
                RubricaSyncStates.STATE_COMPLETE,
                mIdToReplaceUser,
                mIdToAddUser,
                null).
                execute();
    }


}
