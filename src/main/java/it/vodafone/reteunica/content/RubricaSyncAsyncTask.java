/*
 * Runs one step of the address book sync off the main thread. The state given to the constructor
 * selects which RubricaSyncHandler method runs, and up to three untyped parameters are cast to
 * suit that state. When the step ends, the resulting state goes to the result callback on the main
 * thread, or STATE_ERROR if the handler flagged an error. A static list shared by all instances
 * holds each task from construction until it finishes or is cancelled.
 */
package it.vodafone.reteunica.content;

import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;

public class RubricaSyncAsyncTask extends AsyncTask<Void, Void, Void> {
    public interface RubricaSyncAsyncTaskResult {
        void setRubricaResult(RubricaSyncManager.RubricaSyncStates result);
    }

    public final RubricaSyncAsyncTaskResult mRubricaSyncAsyncTaskResult;
    public final RubricaSyncHandler mHandler;
    public RubricaSyncManager.RubricaSyncStates mState;
    public final Object mParam1;
    public final Object mParam2;
    public final Object mParam3;

    /**
     * Created lazily and changed only under the class lock. push adds new tasks at the head, so
     * the first element is the most recently created task.
     */
    public static LinkedList<RubricaSyncAsyncTask> taskList;

    public RubricaSyncAsyncTask(RubricaSyncAsyncTaskResult result, RubricaSyncHandler handler, RubricaSyncManager.RubricaSyncStates neededState, Object param1, Object param2, Object param3) {
        mRubricaSyncAsyncTaskResult = result;
        mHandler = handler;
        mState = neededState;
        mParam1 = param1;
        mParam2 = param2;
        mParam3 = param3;
        // Registration happens at construction, so a task is listed even before execute is called.
        synchronized (RubricaSyncAsyncTask.class) {
            if(taskList == null) {
                taskList = new LinkedList<>();
            }
            taskList.push(this);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        switch(mState) {
            case STATE_COUNT_ITEMS_FISSO:
                mHandler.countItemsRubricaFisso();
                break;
            case STATE_DOWNLOADED_FISSO:
                // mParam1 must be a Boolean here; a null would throw when unboxed.
                mHandler.downloadRubricaFromServer((Boolean)mParam1);
                break;
            case STATE_DOWNLOADED_MOBILE:
                mHandler.downloadRubricaFromDevice();
                break;
            case STATE_GET_PREFERITI_FISSO:
                mHandler.getPreferitiRubricaFisso();
                break;
            case STATE_GET_ALL_FISSO:
                mHandler.getAllRubricaFisso();
                break;
            case STATE_DELETE_FISSO:
                mHandler.deleteRubricaFisso();
                break;
            case STATE_UPDATED_DB:
                // For this state, mParam1 must be a SQLiteCursor, and mParam2 and mParam3 must be
                // ArrayLists.
                mHandler.putEntriesIntoDb((SQLiteCursor)mParam1, (ArrayList) mParam2, (ArrayList) mParam3);
                break;
            case STATE_COMPLETE:
                mHandler.putEntriesFinalIntoDB((ArrayList)mParam1, (ArrayList) mParam2);
                break;
            // Any other state does no work and is reported back unchanged.
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // a cancelled task never reaches onPostExecute
        synchronized (RubricaSyncAsyncTask.class) {
            taskList.remove(this);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        synchronized (RubricaSyncAsyncTask.class) {
            taskList.remove(this);
        }
        // The handler's error flag overrides the requested state, so the callback receives
        // STATE_ERROR.
        if(mHandler.mError) {
            mState = RubricaSyncManager.RubricaSyncStates.STATE_ERROR;
        }
        mRubricaSyncAsyncTaskResult.setRubricaResult(mState);
    }
}
