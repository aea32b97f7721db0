/*
 * Signs the device in with a phone number and a PIN. Each button click builds a JSON body holding
 * the typed value and the sessionId from the intent, then runs a JsonAsyncTask with this activity
 * as the receiver of the result. setJsonResult tells the two answers apart by their root key: a
 * PIN request only updates the message, while an accepted PIN check stores the token and restarts
 * from the splash screen. The static isOnScreen flag is true while an instance exists.
 */
package it.vodafone.reteunica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.JSONCommunicationHandler;
import it.vodafone.reteunica.content.JsonAsyncTask;
import it.vodafone.reteunica.util.Log;

import org.json.JSONObject;

/**
 * Opened by JSONCommunicationHandler.stopAllTask when the device could not be identified: the user
 * signs in with the phone number (getPin) and the PIN received by SMS (checkPin). The token in the
 * answer is stored and the app starts again from the splash screen.
 */
public class NumberRequestActivity extends PortraitActivity implements View.OnClickListener, JsonRequestResult {
    private final String TAG = getClass().getSimpleName();

    /**
     * True from onCreate to onDestroy; other code can read it to avoid opening this screen twice.
     */
    public static boolean isOnScreen = false;

    private String mSessionId;

    private EditText mNumber;
    private EditText mPin;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_number_request);

        isOnScreen = true;
        // Sent unchanged with both requests; it is null if the intent carries no such extra.
        mSessionId = getIntent().getStringExtra("sessionId");

        mNumber = (EditText) findViewById(R.id.et_number_request_number);
        mPin = (EditText) findViewById(R.id.et_number_request_pin);
        mMessage = (TextView) findViewById(R.id.tv_number_request_message);
        findViewById(R.id.bt_number_request_getpin).setOnClickListener(this);
        findViewById(R.id.bt_number_request_checkpin).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        isOnScreen = false;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        JSONObject params = new JSONObject();
        JSONCommunicationHandler.JsonRequestType type;

        try {
            // Only the two buttons have this listener, so any click that is not the getpin button
            // is treated as a PIN check.
            if (v.getId() == R.id.bt_number_request_getpin) {
                String number = mNumber.getText().toString().trim();
                if (number.length() == 0) {
                    mMessage.setText(R.string.number_request_number_empty);
                    return;
                }
                params.put("number", number);
                type = JSONCommunicationHandler.JsonRequestType.JSON_REQUEST_PIN;
            } else {
                String pin = mPin.getText().toString().trim();
                if (pin.length() == 0) {
                    mMessage.setText(R.string.number_request_pin_empty);
                    return;
                }
                params.put("pin", pin);
                type = JSONCommunicationHandler.JsonRequestType.JSON_CHECK_PIN;
            }
            // JSONObject.put can throw JSONException, which is caught below and ends the click
            // with only a log line.
            params.put("sessionId", mSessionId);
        } catch (Exception e) {
            Log.e(TAG, "Error building request: " + e);
            return;
        }

        // Shown until setJsonResult replaces it with the outcome.
        mMessage.setText(R.string.generic_progress_body);
        new JsonAsyncTask(this, type, params, null, this).execute();
    }

    @Override
    public void setJsonResult(JSONObject result) {
        Log.d(TAG, "JSON result: " + result);

        // The check-PIN answer is looked for first. For example,
        // {"JGetPinResponse":{"status":"OK"}} leaves checkPin false and shows the "PIN sent"
        // message, while a null result or a result with neither key shows the connection error.
        JSONObject answer = result == null ? null : result.optJSONObject("JCheckPinResponse");
        boolean checkPin = answer != null;
        if (!checkPin && result != null) {
            answer = result.optJSONObject("JGetPinResponse");
        }

        if (answer == null) {
            mMessage.setText(R.string.generic_connection_error_message);
        } else if (!"OK".equals(answer.optString("status"))) {
            // The server's "errore" text is shown when present; otherwise a default refusal
            // message that matches the request type.
            mMessage.setText(answer.optString("errore", getString(checkPin ? R.string.number_request_pin_refused : R.string.number_request_number_refused)));
        } else if (!checkPin) {
            mMessage.setText(R.string.number_request_pin_sent);
        } else {
            // The token is stored before the splash screen starts, so the restart runs with it;
            // finishing removes this screen from the back stack.
            JSONCommunicationHandler.setToken(this, answer.optString("Token"));
            startActivity(new Intent(getApplicationContext(), Splashscreen.class));
            finish();
        }
    }

    @Override
    public void tokenError() {
        ReteunicaBaseActivity.tokenError(this);
    }
}
