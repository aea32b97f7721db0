/*
 * Writes one row or a list of rows into a named table on a background thread as an upsert: each
 * ContentValues first updates the rows matching a shared WHERE clause and is inserted only when
 * none matched. All writes share one transaction.
 */
package it.vodafone.reteunica.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

public class DatabaseUpdateOrInsertAsyncTask extends AsyncTask<Void, Void, Void> {

    private final String TAG = getClass().getSimpleName();

    private final ContentValues mData;
    private final DatabaseHelper mDbInterface;
    private final String mTable;
    private final String mCondition;

    private final ArrayList<ContentValues> mMultipleData;

    public DatabaseUpdateOrInsertAsyncTask(DatabaseHelper parent, ContentValues data, String table, String condition) {
        mDbInterface = parent;
        mData = data;
        mTable = table;
        mMultipleData = null;
        mCondition = condition;
    }

    public DatabaseUpdateOrInsertAsyncTask(DatabaseHelper parent, ArrayList<ContentValues> data, String table, String condition) {
        mDbInterface = parent;
        mData = null;
        mTable = table;
        mMultipleData = data;
        mCondition = condition;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDatabase db = mDbInterface.getWritableDatabase();

        db.beginTransaction();

        try {
            if (mData != null) {
                // A null condition updates every row, so the insert happens only when the table is
                // empty.
                long res = db.update(mTable, mData, mCondition, null);
                Log.d(TAG, res + "");
                // nothing updated: insert as a new row
                if (res <= 0) {
                    db.insert(mTable, null, mData);
                }
            }

            if (mMultipleData != null) {

                for (int i = 0; i < mMultipleData.size(); i++) {
                    // Every item is matched with the same mCondition, so when it matches existing
                    // rows each item overwrites them in turn and the last item's values win.
                    long res = db.update(mTable, mMultipleData.get(i), mCondition, null);
                    if (res <= 0) {
                        db.insert(mTable, null, mMultipleData.get(i));
                    }

                }
            }

            // Reached only when no write threw; an exception skips it, so endTransaction rolls
            // back every update and insert made so far.
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            db.endTransaction();
        }

        return null;
    }

}
