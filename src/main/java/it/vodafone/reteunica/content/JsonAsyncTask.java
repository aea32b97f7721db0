/*
 * Runs one JSON request off the main thread and passes its result to a JsonRequestResult. Each
 * task adds itself to the shared static taskList when it is built and leaves it in onPostExecute
 * or onCancelled, so the list holds tasks created but not yet finished. Changes to the list are
 * guarded by the class monitor. doInBackground delegates to JSONCommunicationHandler.sendRequest,
 * and onPostExecute sends the reply either to tokenError or to setJsonResult.
 */
package it.vodafone.reteunica.content;

import android.content.Context;
import android.os.AsyncTask;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.util.Log;

import java.util.LinkedList;

import org.json.JSONObject;

public class JsonAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private static final String TAG = JsonAsyncTask.class.getSimpleName();
    /**
     * Created by the first constructor call. push adds at the head, so the newest task comes
     * first.
     */
    public static LinkedList<JsonAsyncTask> taskList;

    public final Context mContext;
    public final JSONCommunicationHandler.JsonRequestType mType;
    public final Object mRequestParam;
    public final Object mIsInteractive;
    public final JsonRequestResult mParent;

    public JsonAsyncTask(Context context, JSONCommunicationHandler.JsonRequestType type, Object requestParam, Object isInteractive, JsonRequestResult parent){
        Log.w(TAG, "JsonAsyncTask: "+type);
        this.mContext = context;
        this.mType = type;
        this.mRequestParam = requestParam;
        this.mIsInteractive = isInteractive;
        this.mParent = parent;

        synchronized (JsonAsyncTask.class){
            if(taskList == null){
                taskList = new LinkedList<JsonAsyncTask>();
            }

            taskList.push(this);
            Log.w(TAG, "JsonAsyncTask: queue size: "+taskList.size());
        }
    }

    @Override
    protected void onPreExecute() {
        Log.w(TAG, "JsonAsyncTask: onPreExecute");
        super.onPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        Log.w(TAG, "JsonAsyncTask: doInBackground: "+mType+" - queue size: "+taskList.size());

        JSONObject jsonObject = null;
        try {
            final JSONCommunicationHandler communicationHandler = new JSONCommunicationHandler(mContext);
            // Any exception leaves jsonObject null, and onPostExecute passes that on as the
            // result.
            jsonObject = communicationHandler.sendRequest(mType, mRequestParam, mIsInteractive);
        } catch (Exception e) {
            Log.e("-=-=> ", e.getMessage());
        }
        return jsonObject;
    }

    @Override
    protected void onCancelled() {
        // a cancelled task never reaches onPostExecute
        synchronized (JsonAsyncTask.class){
            taskList.remove(this);
        }
    }

    @Override
    protected void onPostExecute(final JSONObject jsonData) {
        // remove from queue
        synchronized (JsonAsyncTask.class){
            taskList.remove(this);
        }

        Log.w(TAG, "JsonAsyncTask: onPostExecute: "+mType+" - queue size: "+taskList.size());

        // call parent
        try{
            // getString throws when the key is missing, so a reply without "TokenError" reaches
            // setJsonResult. A null reply also gets there, through the NullPointerException. Only
            // a reply carrying the key calls tokenError.
            jsonData.getString("TokenError");
            mParent.tokenError();
        }catch (Exception e){
            mParent.setJsonResult(jsonData);
        }
    }
}
