/*
 * Inserts either one row or a list of rows into a named table on a background thread, all within
 * one transaction on the shared helper's writable database; each constructor sets exactly one of
 * the two data fields and leaves the other null.
 */
package it.vodafone.reteunica.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

public class DatabaseInsertAsyncTask extends AsyncTask<Void, Void, Void> {

    private final String TAG = getClass().getSimpleName();

    private final ContentValues mData;
    private final DatabaseHelper mDbInterface;
    private final String mTable;

    private final ArrayList<ContentValues> mMultipleData;

    public DatabaseInsertAsyncTask(DatabaseHelper parent, ContentValues data, String table) {
        mDbInterface = parent;
        mData = data;
        mTable = table;
        mMultipleData = null;
    }

    public DatabaseInsertAsyncTask(DatabaseHelper parent, ArrayList<ContentValues> data, String table) {
        mDbInterface = parent;
        mData = null;
        mTable = table;
        mMultipleData = data;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SQLiteDatabase db = mDbInterface.getWritableDatabase();

        // One transaction makes a batch of many rows a single commit instead of one per row.
        db.beginTransaction();

        if (mData != null) {
            long res = db.insert(mTable, null, mData);

            Log.d(TAG, "Inserted row id: " + res);
        }

        if (mMultipleData != null) {

            // Return values are ignored, so a row that fails (insert returns -1) neither stops the
            // loop nor rolls back the batch.
            for (int i = 0; i < mMultipleData.size(); i++) {
                db.insert(mTable, null, mMultipleData.get(i));
            }
        }

        try {
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error writing into DB: " + e);
        } finally {
            db.endTransaction();
        }

        return null;
    }

}
