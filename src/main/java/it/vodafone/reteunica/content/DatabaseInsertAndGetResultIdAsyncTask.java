/*
 * Inserts one row into contatti on a background thread inside a transaction, then on the UI thread
 * stores the new row id in the RubricaSchedaContatto screen and calls its setPhoneNumbers, so
 * numbers can be saved against that id.
 */
package it.vodafone.reteunica.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import it.vodafone.reteunica.activities.RubricaSchedaContatto;
import it.vodafone.reteunica.util.Log;

public class DatabaseInsertAndGetResultIdAsyncTask extends AsyncTask<Void, Void, Long> {

    private final String TAG = getClass().getSimpleName();

    private final ContentValues mData;
    private final DatabaseHelper mDbInterface;
    private final RubricaSchedaContatto mParent;

    public DatabaseInsertAndGetResultIdAsyncTask(DatabaseHelper parent, ContentValues data, RubricaSchedaContatto parentContext) {
        mDbInterface = parent;
        mData = data;
        mParent = parentContext;
    }

    @Override
    protected Long doInBackground(Void... params) {
        SQLiteDatabase db = mDbInterface.getWritableDatabase();

        db.beginTransaction();

        // insert returns -1 on failure instead of throwing, and that -1 is still handed to
        // mParent.mInsertedId.
        long res = db.insert("contatti", null, mData);

        try {
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Error writing into DB: " + e);
        } finally {
            db.endTransaction();
        }

        return res;
    }

    @Override
    protected void onPostExecute(Long result) {
        mParent.mInsertedId = result;
        mParent.setPhoneNumbers();
    }

}
