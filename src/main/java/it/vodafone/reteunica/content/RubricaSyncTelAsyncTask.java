/*
 * Runs one step of the telephone rubrica sync on a background thread and reports the result to the
 * activity. The constructor takes the step as a state plus two untyped parameters. doInBackground
 * picks the handler call for that state and casts the parameters to match. onPostExecute then runs
 * on the UI thread and passes the state, or STATE_ERROR if the handler flagged one, to the
 * activity's setRubricaResult.
 */
package it.vodafone.reteunica.content;

import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;

import it.vodafone.reteunica.activities.RubricaSyncTelActivity;

import java.util.ArrayList;

/**
 * Runs the contacts operations of the rubrica sync off the UI thread and
 * reports the resulting state back to the parent activity.
 * <p/>
 * Every time an AsyncTask is executed this class is instantiated.
 */
public class RubricaSyncTelAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Not final because onPostExecute may replace it with STATE_ERROR.
     */
    private RubricaSyncTelActivity.RubricaSyncTelStates mState;
    private final RubricaSyncTelActivity mParent;
    private final RubricaSyncHandler mHandler;
    /**
     * Their types depend on mState: a cursor and an ID list for STATE_SYNC and STATE_UPDATED_DB,
     * and two lists of ID pairs for STATE_COMPLETE.
     */
    private final Object mParam1;
    private final Object mParam2;

    public RubricaSyncTelAsyncTask(final RubricaSyncTelActivity parent, final RubricaSyncHandler handler,
                                   final RubricaSyncTelActivity.RubricaSyncTelStates state, final Object param1,
                                   final Object param2) {
        mParent = parent;
        mHandler = handler;
        mState = state;
        mParam1 = param1;
        mParam2 = param2;
    }

    @Override
    protected void onPostExecute(Void e) {
        if (mHandler.mError)
            mState = RubricaSyncTelActivity.RubricaSyncTelStates.STATE_ERROR;
        mParent.setRubricaResult(mState);
    }

    @Override
    protected Void doInBackground(Void... params) {
        switch (mState) {
            case STATE_DOWNLOADED_FISSO:
                mHandler.getRubricaFissoFromDB();
                break;
            case STATE_SYNC:
                mHandler.getContactFromDb((SQLiteCursor) mParam1, (ArrayList<Integer>) mParam2);
                break;
            case STATE_DOWNLOADED_MOBILE:
                mHandler.downloadRubricaFromDevice();
                break;
            case STATE_UPDATED_DB:
                mHandler.putEntriesIntoDb((SQLiteCursor) mParam1, (ArrayList<Integer>) mParam2, null);
                break;
            case STATE_COMPLETE:
                mHandler.putEntriesFinalIntoDB((ArrayList<Integer[]>) mParam1, (ArrayList<Integer[]>) mParam2);
                break;
            // Other states do no background work but are still reported back unchanged.
            default:
                break;
        }
        return null;
    }
}
