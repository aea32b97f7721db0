/*
 * Asks a server, in the background, whether the user is authorized, and handles its JSON reply.
 * The result is saved as the "auth" boolean in the private "reteunicaPreferences" preferences. A
 * reply that is missing or can't be read goes to ReteunicaBaseActivity.tokenError. A negative
 * answer opens a dialog that can't be cancelled, and its OK button ends the process.
 * checkIsCorporate must run first, because it sets the static mContext that both callbacks use.
 */
package it.vodafone.reteunica.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;
import it.vodafone.reteunica.content.JSONCommunicationHandler;
import it.vodafone.reteunica.content.JsonAsyncTask;

import org.json.JSONObject;

public class CheckIsCorporate implements JsonRequestResult {

    private final String TAG = getClass().getSimpleName();
    AlertDialog.Builder notAuthorizedPopup = null;
    public static Context mContext;

    /**
     * mContext is static and is set before the task starts, so each new call replaces the context
     * used by every reply still pending.
     */
    public static void checkIsCorporate(ContextWrapper context) {
        CheckIsCorporate check = new CheckIsCorporate();
        mContext = context;
        JsonAsyncTask myTask = new JsonAsyncTask(context, JSONCommunicationHandler.JsonRequestType.JSON_AUTH, null, null, check);
        myTask.execute();
    }

    @Override
    public void setJsonResult(JSONObject result) {
        Log.d(TAG,"JSON result: "+result);
        boolean resultOk;
        boolean auth = false;
        // The editor is opened before parsing, so "auth" is written on every path, including
        // failures.
        SharedPreferences.Editor mEditor = mContext.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE).edit();

        try {
            if (result!=null) {
                String risp = result.getString("JIsCorporateIDResponse");
                // Only the exact text "TRUE" grants access, so "true" counts as a valid denial and
                // leads to the dialog, not to tokenError.
                auth = (risp.equals("TRUE")) ? true : false;
                resultOk = true;
            } else {
                resultOk = false;
            }
        } catch (Exception e) {
            // A missing "JIsCorporateIDResponse" key throws, so it counts as a failed request
            // rather than a denial.
            resultOk = false;
        }

        mEditor.putBoolean("auth", auth);
        mEditor.commit();
        if(!resultOk){
            ReteunicaBaseActivity.tokenError(mContext);
        }else {
            if (!auth) {
                if (notAuthorizedPopup==null){
                    notAuthorizedPopup = new AlertDialog.Builder(mContext);
                    notAuthorizedPopup.setCancelable(false);
                    notAuthorizedPopup.setTitle(R.string.avvio_auth_negativa_title);
                    notAuthorizedPopup.setMessage(R.string.avvio_auth_negativa_body);
                    notAuthorizedPopup.setPositiveButton(R.string.generic_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            });
                    // The back key is consumed when released, so the dialog stays open until OK is
                    // pressed.
                    notAuthorizedPopup.setOnKeyListener(new DialogInterface.OnKeyListener() {

                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                return true;
                            }
                            return false;
                        }
                    });
                    notAuthorizedPopup.show();

                }

            }
        }
    }

    /**
     * A token error is handled the same way as an unusable reply.
     */
    @Override
    public void tokenError() {
        ReteunicaBaseActivity.tokenError(mContext);
    }
}
