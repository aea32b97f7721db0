/*
 * Sends a list of USSD strings to a server one at a time on a background thread, shows a loader
 * dialog meanwhile, and reports the outcome to a JsonRequestResult. Each string is sent once. If
 * the server replies that it is still processing, the session status is polled, waiting
 * requestInterval ms after each pending reply, up to maxNumRetries times. Sending stops at the
 * first string that is not confirmed OK. The result object carries that string's status and
 * message, plus the types of the strings that succeeded, in order. Instances join the static
 * taskList when constructed and leave it when they finish or are cancelled, and cancelling the
 * dialog cancels the task.
 */
package it.vodafone.reteunica.content;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.util.Log;
import it.vodafone.reteunica.views.LoaderDialogThemeView;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class UssdToServerAsyncTask extends AsyncTask<Object, Void, JSONObject> {
	/** Tag for logging */
    private final String TAG = this.getClass().getSimpleName();
    
    private static final String USSD_SESSION_STRING_RESPONSE = "JGetUSSDSessionStatusResponse";
    private static final String USSD_STRING_RESPONSE = "JSendUSSDStringResponse";
    private static final String USSD_STATUS_DONE = "ELABORATA";
    private static final String USSD_STATUS_ERROR = "errore";
    private static final String USSD_STATUS_FAILURE = "ELABORAZIONE_FALLITA";
    private static final String USSD_STATUS_STANDING_BY = "IN_ELABORAZIONE";
    
    /**
     * With 15 retries at 1500 ms, a string that stays pending is abandoned after 22.5 s of
     * sleeping, plus request time.
     */
    protected final int maxNumRetries = 15;
    protected int requestInterval = 1500; // delay in milliseconds
    /**
     * Holds the current Risultato and Messaggio. sendUssdString resets both to error defaults
     * before each send, so an earlier string's OK is not carried over.
     */
    private JSONObject ussdSendResult;
    
    private ProgressDialog progDialog;
    /**
     * Records which dialog was shown, so that onCancelled and onPostExecute dismiss that same
     * dialog.
     */
    private boolean noMessage;
    
    /**
     * RESULT_OK means the server confirmed the string was processed. RESULT_FAIL means the server
     * reported failure or polling ran out. RESULT_ERROR means no usable response came back.
     */
    public enum USSDResultValue {
        RESULT_OK, RESULT_ERROR, RESULT_FAIL
    }
    
    /** Base context.*/
    public final Context mContext;
    /** Parent class implementing JsonRequestResult.*/
    public final JsonRequestResult mParent;
    
    /**Search For availability.*/
    public boolean isAvailabilityRequest;
    
    /**Extra string data.*/
    private String extraData;
    
    /**
     * Static list with all task executed.
     */
    public static LinkedList<UssdToServerAsyncTask> taskList;
    
    /**
     * Paired by index with ussdListParam; entry i is the type of string i.
     */
    public ArrayList<ReteunicaStatics.USSDStringType> ussdTypesParam;
    public static final String DATA_FIELD = "Data";
    public static final String SEND_RESULT_FIELD = "Risultato";
    public static final String SEND_RESULT_MESSAGE_FIELD = "Messaggio";
    /**
     * Key under which extraData is added to the result passed to mParent.
     */
    public static final String ADDITIONAL_DATA = "string_tag_object";
    public String message;
    /** USSD strings list parameter.*/
    public ArrayList<String> ussdListParam;
    
    /**
     * A null msg shows LoaderDialogThemeView; any other msg shows a ProgressDialog, and an empty
     * msg shows one with no message text.
     */
    public UssdToServerAsyncTask(Context context, JsonRequestResult parent, boolean isAvailability, String msg) {
		super();
		mContext = context;
		mParent = parent;
		isAvailabilityRequest = isAvailability;
		message = msg;
		ussdSendResult = new JSONObject();
		// Every constructed task is pushed onto the shared list and removed in onPostExecute, or
		// in onCancelled for a cancelled task.
		synchronized (UssdToServerAsyncTask.class) {
			if (taskList == null) {
				taskList = new LinkedList<UssdToServerAsyncTask>();
			}
			taskList.push(this);
		}
	}
    
    public void setExtraStringData(String tag) {
    	extraData = tag;
    }
    
    @Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (message != null) {
			progDialog = new ProgressDialog(mContext);
			if (message.length() > 0) {
				progDialog.setMessage(message);
			} else {
				progDialog.setMessage(null);
			}
			// With both set false, the back key and outside touches do not cancel this dialog, so
			// cancelListener runs only if cancel is called on the dialog.
			progDialog.setCancelable(false);
			progDialog.setCanceledOnTouchOutside(false);
			progDialog.setOnCancelListener(cancelListener);
			progDialog.show();
			noMessage = false;
		} else {
			noMessage = true;
			LoaderDialogThemeView.show(mContext, null, null, true, true, cancelListener);
		}
	}
    
    @Override
	protected void onCancelled() {
		synchronized (UssdToServerAsyncTask.class) {
			// Only removes the task from the list and dismisses the dialog; mParent is not
			// notified.
			taskList.remove(this);
		}
		if (noMessage) {
			LoaderDialogThemeView.dismissDialog();
        } else {
        	if (progDialog != null && progDialog.isShowing()) {
        		progDialog.dismiss();
        	}
        }
	}

    @Override
	protected void onPostExecute(JSONObject result) {
    	synchronized (UssdToServerAsyncTask.class) {
    		taskList.remove(this);
    	}
    	if (noMessage) {
			LoaderDialogThemeView.dismissDialog();
        } else {
        	if (progDialog != null && progDialog.isShowing()) {
        		progDialog.dismiss();
        	}
        }
    	if (mParent != null) {
    		// When extraData is set, it is added to the result under ADDITIONAL_DATA before the
    		// result is handed to the parent.
    		if (extraData != null) {
            	try {
            		result.put(ADDITIONAL_DATA, extraData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		mParent.setJsonResult(result);
    	}
	}

	@Override
    protected JSONObject doInBackground(Object... params) {
		// An availability request first sends a delete-availability request, and its response is
		// ignored.
		if (isAvailabilityRequest) {
			JSONCommunicationHandler jsonHandler = new JSONCommunicationHandler(mContext);
			jsonHandler.sendRequest(JSONCommunicationHandler.JsonRequestType.JSON_DELETE_AVAILABILITY_PROG, null, null);
		}
		
		//parse parameters, first parameter is the USSD types list, second is the USSD strings list
		ussdTypesParam = (ArrayList<ReteunicaStatics.USSDStringType>)params[0];
		ussdListParam = (ArrayList<String>)params[1];
		
		int ussdListIndex = 0;
		// Example: strings [A, B, C] with types [T1, T2, T3]. A is OK and B fails, so the loop
		// breaks, Data holds [T1], Risultato is RESULT_FAIL with B's message, and C is never sent.
		ArrayList<ReteunicaStatics.USSDStringType> sordtedUssdTypesOnSuccess = new ArrayList<ReteunicaStatics.USSDStringType>(ussdTypesParam.size());
		
		try {
			for (String ussd : ussdListParam) {
				if (isCancelled()) {
					return null;
				}
				ussdSendResult = sendUssdString(ussd);
				if (((USSDResultValue)ussdSendResult.get(SEND_RESULT_FIELD)).equals(USSDResultValue.RESULT_OK)) {
					sordtedUssdTypesOnSuccess.add(ussdTypesParam.get(ussdListIndex));
				} else {
					break;
				}
				ussdListIndex++;
			}
			//put back USSD string type in progressive order
			ussdSendResult.put(DATA_FIELD, sordtedUssdTypesOnSuccess);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return ussdSendResult;
	}
	
	/**
	 * Sends one string and maps the status in the reply. A missing reply or an unrecognised status
	 * keeps the RESULT_ERROR defaults, while a pending status hands over to sendUssdSessionString.
	 */
	private JSONObject sendUssdString(Object custReq) {
		JSONCommunicationHandler mJSonHandler = new JSONCommunicationHandler(mContext);
		JSONObject jsonUSSDResponse = mJSonHandler.sendRequest(JSONCommunicationHandler.JsonRequestType.JSON_USSD_STRING, custReq, null);
		
		try {
			ussdSendResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_ERROR);
			ussdSendResult.put(SEND_RESULT_MESSAGE_FIELD, mContext.getString(R.string.generic_connection_error_message));

			if (jsonUSSDResponse != null && jsonUSSDResponse.has(USSD_STRING_RESPONSE)) {
				JSONObject ussdResult = jsonUSSDResponse.getJSONObject(USSD_STRING_RESPONSE);
				
				Log.d(TAG, ussdResult.toString());
				
				if (ussdResult.getString("status").equals(USSD_STATUS_FAILURE)) {
					ussdSendResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_FAIL);
					if (ussdResult.has(USSD_STATUS_ERROR)) {
						ussdSendResult.put(SEND_RESULT_MESSAGE_FIELD, ussdResult.getString(USSD_STATUS_ERROR));
					}
				} else if (ussdResult.getString("status").equals(USSD_STATUS_STANDING_BY)) {
					 // Replaces the shared result with the new object built by the polling loop.
					 ussdSendResult = sendUssdSessionString(custReq);
				} else if (ussdResult.getString("status").equals(USSD_STATUS_DONE)) { //check if this really means ok
					ussdSendResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_OK);
				}
				
				return ussdSendResult;
			}
			return ussdSendResult;
		} catch (JSONException e) {
			e.printStackTrace();
			return ussdSendResult;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return ussdSendResult;
		}
		
	}
	
	/**
	 * Polls the session status until it is done, fails, gets no usable reply or runs out of
	 * retries. It returns null if the task is cancelled before a poll.
	 */
	private JSONObject sendUssdSessionString(Object custReq) throws JSONException , InterruptedException {
		JSONObject jsonUSSDResponse = null;
		boolean keepAsking = true;
		JSONObject sessionStringResult = new JSONObject();
		int retries = 0;
		
		do {
			if (isCancelled()) {
				return null;
			}
			JSONCommunicationHandler mJSonHandler = new JSONCommunicationHandler(mContext);
			jsonUSSDResponse = mJSonHandler.sendRequest(JSONCommunicationHandler.JsonRequestType.JSON_USSD_SESSION, custReq, null);
			// A missing response, or one without the session key, stops polling with RESULT_ERROR.
			if (jsonUSSDResponse != null && jsonUSSDResponse.has(USSD_SESSION_STRING_RESPONSE)) {
				JSONObject ussdResult = jsonUSSDResponse.getJSONObject(USSD_SESSION_STRING_RESPONSE);
				
				Log.d(TAG, ussdResult.toString());
				
				if (ussdResult.getString("status").equals(USSD_STATUS_FAILURE)) {
					keepAsking = false;
					sessionStringResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_FAIL);
					if (ussdResult.has(USSD_STATUS_ERROR)) {
						sessionStringResult.put(SEND_RESULT_MESSAGE_FIELD, ussdResult.getString(USSD_STATUS_ERROR));
					} else {
						sessionStringResult.put(SEND_RESULT_MESSAGE_FIELD, mContext.getString(R.string.generic_connection_error_message));
					}
				} else if (!ussdResult.getString("status").equals(USSD_STATUS_DONE)) {
					 // cancel(true) interrupts this sleep. The InterruptedException propagates to
					 // sendUssdString, which returns its error defaults.
					 Thread.sleep(requestInterval);
					 // A pending or unrecognised status waits and counts towards the limit.
					 if ((++retries) == maxNumRetries) {
						 keepAsking = false;
						 sessionStringResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_FAIL);
						 sessionStringResult.put(SEND_RESULT_MESSAGE_FIELD, mContext.getString(R.string.generic_connection_error_message));
					 }
				} else if (ussdResult.getString("status").equals(USSD_STATUS_DONE)) { //check if this really means ok
					 keepAsking = false;
					 sessionStringResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_OK);
				}
			} else {
				keepAsking = false;
				sessionStringResult.put(SEND_RESULT_FIELD, USSDResultValue.RESULT_ERROR);
				sessionStringResult.put(SEND_RESULT_MESSAGE_FIELD, mContext.getString(R.string.generic_connection_error_message));
			}
		} while (keepAsking);
		return sessionStringResult;
	}
	
	/**
	 * cancel(true) interrupts the worker thread; doInBackground and the polling loop also check
	 * isCancelled before each send and each poll.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        	// cancel this task
            cancel(true);
        }
    };
}
