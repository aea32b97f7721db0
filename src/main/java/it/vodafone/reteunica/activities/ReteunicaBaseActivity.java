/*
 * Provides an abstract base screen that sets up the layout, custom fonts, preferences, shared
 * popups and a process-wide USSD string handler, then sends USSD codes either by dialing them or
 * through a server task. In dial mode a list of codes is queued in mUssdList. Each code is dialed
 * with startActivityForResult, and onActivityResult removes the head, saves the matching
 * preference flags through savePreferencesAndGetResultMsg and dials the next code until the queue
 * is empty. In server mode the codes and their progress text go to UssdToServerAsyncTask together
 * with ussdResultListener, so the listener must be set first. Static fields (performRequests,
 * mUssdHandler, the two typefaces and the token dialog builder) are shared by every activity built
 * on this class for the life of the process.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics.ConnectionControl;
import it.vodafone.reteunica.ReteunicaStatics.USSDStringType;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.DeviceContactsObserver;
import it.vodafone.reteunica.content.NotificationHandler;
import it.vodafone.reteunica.content.UssdStringsHandler;
import it.vodafone.reteunica.content.UssdToServerAsyncTask;
import it.vodafone.reteunica.util.CheckIsCorporate;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

import static it.vodafone.reteunica.ReteunicaStatics.IS_DEMO;
import static it.vodafone.reteunica.ReteunicaStatics.useUssdServerApi;

/**
 * Subclasses supply the layout id through getScreenLayout and a click handler through
 * onButtonClick, and may set USSDRefreshEnabled before calling super.onCreate.
 */
public abstract class ReteunicaBaseActivity extends PortraitActivity {

    /**
     * Holds the simple name of the runtime subclass, so log lines name the concrete screen rather
     * than this base class.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Both typefaces are loaded again from assets on every onCreate; setCustomFonts reads them, so
     * calling it before any onCreate has run applies null typefaces.
     */
    public static Typeface mVodafoneRegular;
    public static Typeface mVodafoneRegularBold;

    /**
     * Marks the dial intent started by sendUssdString, so onActivityResult knows that a queued
     * USSD code has just returned.
     */
    private static final int USSD_INTENT_REQUEST_CODE = 1;
    /**
     * Starts as true and is static, so only the first screen created in the process, or one
     * created after the flag is set again, builds a new USSD handler; onCreate and onResume clear
     * it once they have done so.
     */
    protected static boolean performRequests = true;

    /**
     * Private preferences file that stores the dashboard choice, the voicemail flags and the
     * reachability values written by savePreferencesAndGetResultMsg.
     */
    protected SharedPreferences mGeneralPrefs;

    /**
     * Created in onCreate; savePreferencesAndGetResultMsg calls it after switching or leaving a
     * dashboard.
     */
    protected NotificationHandler notificationHandler;

    /**
     * Passed as is to every UssdToServerAsyncTask in server mode; set it through
     * setUssdToServerRequestListener before any send.
     */
    protected JsonRequestResult ussdResultListener;

    /**
     * The dashboards set this to true before super.onCreate. Elsewhere it stays false, so the
     * rebuild conditions that depend on it reduce to the performRequests flag.
     */
    boolean USSDRefreshEnabled = false;

    // Popups
    protected ProgressDialog mProgressDialog = null;
    /**
     * The no-phone dialog is shown by the single-code send when the device cannot dial and server
     * mode is off.
     */
    protected AlertDialog mNoPhoneDialog = null;
    protected AlertDialog mNoretePopup;
    protected AlertDialog mWifiOnPopup;
    protected AlertDialog EndProcessPopup = null;

    // USSD
    protected static UssdStringsHandler mUssdHandler;
    /**
     * The type most recently given to the single-code send; onActivityResult reads it back to know
     * which code has just completed.
     */
    private USSDStringType mUssdType;
    /**
     * Queue of pending codes in dial mode; the head is the code currently being dialed, and it is
     * null or empty when nothing is pending.
     */
    private ArrayList<USSDStringType> mUssdList = null;

    /**
     * When true, the screen finishes once the dial queue drains, and the reachability "always" and
     * "never" results skip writing the "reperibilita" int.
     */
    protected boolean mFinish = false;

    /**
     * Singleton from DatabaseHelper.getInstance, handed to each new UssdStringsHandler.
     */
    private DatabaseHelper mDbInterface;

    /**
     * Set to true by every launch and finish override below and cleared again in onResume.
     */
    private boolean startingActivity = false;

    /**
     * The listener is stored only; it takes effect on the next server-mode send.
     */
    protected void setUssdToServerRequestListener(JsonRequestResult listener)
    {
        this.ussdResultListener = listener;
    }

    /**
     * Order matters: the layout must be set before setCustomFonts walks the content view, and the
     * dialogs must exist before any send can show them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activity Setup
        setContentView(getScreenLayout());

        // Font Setup
        mVodafoneRegular = Typeface.createFromAsset(getAssets(), "VodafoneRg.ttf");
        mVodafoneRegularBold = Typeface.createFromAsset(getAssets(), "VodafoneRgBd.ttf");
        // Walks the whole view tree under the content root once, right after inflation; views
        // added later keep their own fonts unless setCustomFonts is called on them.
        setCustomFonts(getWindow().getDecorView().findViewById(android.R.id.content));

        // Preferences Setup
        mDbInterface = DatabaseHelper.getInstance(this);
        // MODE_PRIVATE keeps the file to this app; every screen opens the same named file, so they
        // all read and write one shared set of values.
        mGeneralPrefs = getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);

        // Popup Setup
        initNoPhoneDialog();
        initNoretePopup();
        initWifiOnPopup();
        initEndProcessPopup();

        // USSD
        Log.w(TAG, "onCreate: performRequests: " + performRequests);

        Log.w(TAG, "onCreate: mUssdHandler: " + mUssdHandler);
        Log.w(TAG, "onCreate: USSDRefreshEnabled: " + USSDRefreshEnabled);

        // Network requests run while the static flag is true, or again when no handler exists
        // and refresh is enabled. The flag is static, so every activity built on this class
        // shares it; the dashboards set it again before super.onCreate to rebuild the handler.
        if(performRequests || (mUssdHandler == null && USSDRefreshEnabled))
        {
            Log.d(TAG, "WILL PERFORM NETWORK REQUESTS");
            // The handler is stored in a static field, so later screens reuse it instead of
            // repeating the network requests.
            mUssdHandler = new UssdStringsHandler(this, mDbInterface, true);

            // Clearing the flag here is what makes the next screen's onCreate skip the rebuild.
            performRequests = false;
        }

        // Notifications
        notificationHandler = new NotificationHandler(this);
    }

    /**
     * The test below is the exact negation of the one in onCreate, so a rebuild here happens in
     * the same cases. Example: on first launch onCreate builds the handler and clears the flag, so
     * the resume right after only stores the context.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the foreground means no launch or finish is in progress any more.
        startingActivity = false;

        if(!performRequests && (mUssdHandler != null || !USSDRefreshEnabled))
            CheckIsCorporate.mContext = this;
        else
        {
            Log.d(TAG, "WILL PERFORM NETWORK REQUESTS");
            // Only this path runs the corporate check. That happens when performRequests is true
            // again at resume time, or when no handler exists while USSDRefreshEnabled is true.
            CheckIsCorporate.checkIsCorporate(this);
            mUssdHandler = new UssdStringsHandler(this, mDbInterface, true);

            performRequests = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Set fonts
     *
     * @param v the View that must have its font changed
     */
    public static void setCustomFonts(View v) {
        // Recurses through every ViewGroup child. TextViews get the bold asset font only when
        // their typeface equals Typeface.DEFAULT_BOLD; a null or any other typeface gets the
        // regular one. Any exception during the walk is logged, and the views not yet reached keep
        // their fonts.
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View cv = vg.getChildAt(i);
                    setCustomFonts(cv);
                }
            } else if (v instanceof TextView) {
                TextView tv = ((TextView) v);
                if (tv.getTypeface() == null)
                    tv.setTypeface(mVodafoneRegular);
                else if (tv.getTypeface().equals(Typeface.DEFAULT_BOLD))
                    tv.setTypeface(mVodafoneRegularBold);
                else
                    tv.setTypeface(mVodafoneRegular);
            } else if (v instanceof Button) {
                Button tv = ((Button) v);
                if (tv.getTypeface() == null)
                    tv.setTypeface(mVodafoneRegular);
                else if (tv.getTypeface().equals(Typeface.DEFAULT_BOLD))
                    tv.setTypeface(mVodafoneRegularBold);
                else
                    tv.setTypeface(mVodafoneRegular);
            }
        } catch (Exception e) {
            Log.e("-", "Error setting fonts: " + e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the soft keyboard stays hidden whenever the screen returns, not
        // only the first time.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This override and the five others that follow set startingActivity before delegating, so the
     * flag is true on every route that leaves this screen through a launch or finish.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        startingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        startingActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        startingActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        startingActivity = true;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivities(Intent[] intents) {
        startingActivity = true;
        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        startingActivity = true;
        super.startActivities(intents, options);
    }

    @Override
    public void finish() {
        startingActivity = true;
        super.finish();
    }

    /**
     * Must return a valid layout resource id, because onCreate inflates it before anything else.
     */
    protected abstract int getScreenLayout();

    /**
     * Set the function that will be called from every View with clickable=true
     *
     * @param view the view clicked
     */
    public abstract void onButtonClick(View view);

    /**
     * Relies on CALL_PHONE being granted already; nothing here requests it, so without it the user
     * only sees a toast. ACTION_CALL places the call without a confirmation step.
     */
    protected void callPhoneNumber(String phoneNumber) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Dialing: " + phoneNumber);
            String uri = "tel:" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The url is parsed and handed to ACTION_VIEW as is, so the system picks whichever app handles
     * its scheme.
     */
    protected void openWebPage(String url) {
        Log.d(TAG, "Opening: " + url);
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        startActivity(webIntent);
    }

    /**
     * Empty or null lists do nothing. In server mode every code is built with a null operator name
     * and all of them go out in one task. In dial mode the list is stored and its first entry
     * dialed, and onActivityResult dials the rest one by one.
     */
    protected void sendUssdString(ArrayList<USSDStringType> ussdList) {

        if(ussdList != null && ussdList.size() > 0)
        {
            // Server mode does not need the device to be able to dial, only a usable data
            // connection.
            if(useUssdServerApi)
            {
                if(isMobileDataConnectionOk()) {
                    ArrayList<String> ussdToSend = new ArrayList<String>(ussdList.size());
                    StringBuffer sb = null;

                    for (USSDStringType ussdType : ussdList) {
                        // A fresh buffer is made for each entry, so the task below receives the
                        // progress text built for the last entry in the list.
                        sb = new StringBuffer();
                        ussdToSend.add(getUssdString(ussdType, null, sb));
                    }

                    // The reachability flag is always false for a batch; only the single-code path
                    // can set it.
                    UssdToServerAsyncTask myTask = new UssdToServerAsyncTask(this,
                                                                             ussdResultListener,
                                                                             false,
                                                                             sb != null ? sb.toString() : null);
                    myTask.execute(ussdList, ussdToSend);
                }
            }
            else
            {
                // The caller's list object itself becomes the queue, so onActivityResult's
                // remove(0) empties the list the caller passed in.
                mUssdList = ussdList;
                sendUssdString(mUssdList.get(0), null);
            }
        }
    }

    /**
     * Returns true only when a dial intent was started or the type is USSD_ERROR. Server-mode
     * sends return false even when the task was started, as do a missing permission, a missing
     * string and a device that cannot dial.
     */
    protected boolean sendUssdString(USSDStringType ussdType, String operatorName) {

        mUssdType = ussdType;
        Log.d(TAG, mUssdType.toString());

        boolean ussdSent = true;
        StringBuffer sb = new StringBuffer();
        String ussdToSend = null;

        // canPhoneDial runs first in every call, but only blocks sending when server mode is off.
        // The queue is dropped here, so onActivityResult will not try the remaining codes.
        if (!canPhoneDial() && !useUssdServerApi) {
            mNoPhoneDialog.show();

            if (mUssdList != null && mUssdList.size() > 0)
                mUssdList = null;

            return false;
        }

        // USSD_ERROR sends nothing and reports success; every other type is resolved to a code
        // string and a progress text.
        switch (mUssdType) {
            case USSD_ERROR:
                return true;
            default:
                ussdToSend = getUssdString(mUssdType, operatorName, sb);
                Log.d(TAG, "Sending string: " + ussdToSend);
                break;
        }

        if (ussdToSend != null) {
            if (useUssdServerApi) {
                if (isMobileDataConnectionOk()) {
                    ArrayList<String> listString = new ArrayList<>(1);
                    listString.add(ussdToSend);

                    ArrayList<USSDStringType> listType = new ArrayList<>(1);
                    listType.add(mUssdType);

                    // True only for the three reachability types; the task receives this flag
                    // together with the progress text, or with null when getUssdString added none.
                    boolean isReachabilityFisso = mUssdType.equals(USSDStringType.REPERIBILE_INAREA_FISSO) ||
                                                  mUssdType.equals(USSDStringType.REPERIBILE_SEMPRE_FISSO) ||
                                                  mUssdType.equals(USSDStringType.REPERIBIlE_MAI_FISSO);

                    UssdToServerAsyncTask myTask = new UssdToServerAsyncTask(this,
                                                                             ussdResultListener,
                                                                             isReachabilityFisso,
                                                                             sb.length() > 0 ? sb.toString() : null);

                    // The operator name travels as extra data only for the four connect and
                    // disconnect types, the same ones whose code string had the name substituted
                    // in.
                    if (mUssdType.equals(USSDStringType.GRUPPOOPERATORE_DISCONNETTI_FISSO) ||
                        mUssdType.equals(USSDStringType.GRUPPOOPERATORE_CONNETTI_FISSO) ||
                        mUssdType.equals(USSDStringType.GRUPPOOPERATORE_DISCONNETTI_MOBILE) ||
                        mUssdType.equals(USSDStringType.GRUPPOOPERATORE_CONNETTI_MOBILE))
                        myTask.setExtraStringData(operatorName);

                    myTask.execute(listType, listString);
                }

                // Without a data connection isMobileDataConnectionOk has already shown the
                // no-network popup, and nothing is sent.
                ussdSent = false;
            } else {
                // The permission is checked again at send time, because it can be revoked after
                // the dial check passed.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // Uri.encode is needed because USSD codes end in '#', which an unencoded tel
                    // URI would treat as the start of a fragment; for example "*123#" becomes
                    // "*123%23".
                    String uri = "tel:" + Uri.encode(ussdToSend);
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
                    // Using a request code is what brings control back to onActivityResult, which
                    // advances the queue.
                    startActivityForResult(intent, USSD_INTENT_REQUEST_CODE);
                } else {
                    Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
                    ussdSent = false;
                }
            }
        } else {
            // Reached when the handler has no string for the key, or when the type has no case in
            // getUssdString.
            Toast.makeText(this, "Codice USSD non esistente", Toast.LENGTH_LONG).show();
            ussdSent = false;
        }

        return ussdSent;
    }

    /**
     * Drives the dial queue. Example with three queued codes: each return removes one entry and
     * saves that code's result, and after the third return the queue is empty, so the screen
     * finishes only if mFinish is set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Result: " + resultCode + ", Request: " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Only the USSD request code consumes the head and saves preferences; mUssdType still
        // holds the type that was dialed.
        if (requestCode == USSD_INTENT_REQUEST_CODE) {
            Log.d(TAG, mUssdType.toString());
            if (mUssdList != null && mUssdList.size() > 0)
                mUssdList.remove(0);

            // The returned message is discarded here; the call is made for its preference writes
            // and for the dashboard switch or exit side effects.
            savePreferencesAndGetResultMsg(mUssdType);
        }

        Log.d(TAG, "" + mGeneralPrefs.getBoolean("segreteriaFissoNorisp", false));

        // Runs for any request code, so a pending queue also resumes after an unrelated activity
        // returns.
        if (mUssdList != null && mUssdList.size() > 0)
            sendUssdString(mUssdList.get(0), null);
        else if (mFinish)
            finish();
    }

    /**
     * Returns false when READ_PHONE_STATE is missing, the device has no phone radio, the network
     * type is unknown, the SIM is not ready, or the airplane mode setting is non-zero. The lint
     * suppression covers the telephony calls, since the permission is checked by hand first.
     */
    @SuppressLint("MissingPermission")
    private boolean canPhoneDial() {
        Log.e("AYEEE", "canPhoneDial");

        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return false;

        if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
                || mTelephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN
                || mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY
                || (Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0)) {
            return false;
        }

        return true;
    }

    /**
     * Init the "No phone" dialog
     */
    protected void initNoPhoneDialog() {
        // A non-cancelable dialog whose only button dismisses it; the pending queue has already
        // been dropped by the caller.
        mNoPhoneDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.generic_noussd_title)
                .setMessage(R.string.generic_noussd_body)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNoPhoneDialog.cancel();
                    }
                })
                .create();
    }

    /**
     * Built here with the same single-button pattern; this class creates it but does not show it.
     */
    protected void initEndProcessPopup()
    {
        EndProcessPopup =
                new AlertDialog.Builder(this)
                        .setMessage(R.string.rubrica_sync_processo_terminato)
                        .setCancelable(false)
                        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EndProcessPopup.cancel();
                            }
                        })
                        .create();
    }

    /**
     * Init the "No internet connection" dialog
     */
    protected void initNoretePopup() {
        // Non-cancelable, so the only way out is the OK button, and that button ends the app.
        mNoretePopup = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.avvio_norete_title)
                .setMessage(R.string.avvio_norete_body)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mNoretePopup.cancel();
                        // Kills this app's own process right after closing the dialog, so no
                        // screen is left running without a connection.
                        Process.killProcess(Process.myPid());
                    }
                })
                .create();
    }

    /**
     * Init the "Wifi on" dialog
     */
    protected void initWifiOnPopup() {
        // A plain informational dialog; this class builds it but does not show it.
        mWifiOnPopup = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.wifi_on_turnoff_title)
                .setMessage(R.string.wifi_on_turnoff_message)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWifiOnPopup.cancel();
                    }
                })
                .create();
    }

    /**
     * Demo builds skip the check entirely. Wi-Fi or a connected mobile network returns true. No
     * network, a disconnected mobile network or any other network type shows the no-network popup
     * and returns false.
     */
    protected boolean isMobileDataConnectionOk() {
        if (IS_DEMO) return true;
        // The two popup cases fall through to the final return false after showing it.
        switch (isNetworkAvailable()) {
            case NO_CONNECTION:
            case MOBILE_OFF:
                mNoretePopup.show();
                break;
            case WIFI_ON:
            case MOBILE_OK:
                return true;
        }
        return false;
    }

    /**
     * Looks only at the active network. Example: an active Ethernet link matches neither branch
     * and stays NO_CONNECTION, while a mobile network that is not connected gives MOBILE_OFF.
     */
    protected ConnectionControl isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        ConnectionControl status = ConnectionControl.NO_CONNECTION;
        if (netInfo == null)
            return status;
        // Wi-Fi counts only while connected; a Wi-Fi network that is not connected also ends as
        // NO_CONNECTION.
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected())
            status = ConnectionControl.WIFI_ON;
        else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
            status = (netInfo.isConnected() ? ConnectionControl.MOBILE_OK : ConnectionControl.MOBILE_OFF);

        return status;
    }

    /**
     * Returns true only for a connected active network that is WiMAX, a mobile network with LTE
     * subtype, or any network while the telephony network type is LTE.
     */
    protected boolean isMobileNetwork4G() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        boolean is4GNetwork = false;

        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE the answer is false, even when the active network would
        // qualify.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return false;

        int networkType = mTelephonyManager.getNetworkType();

        if (networkInfo == null) return false;
        if (networkInfo.isConnected()) {
            // The network type here comes from the telephony manager, not from the active network,
            // so a connected Wi-Fi link also yields true while the radio reports LTE.
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX ||
                    networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                is4GNetwork = true;
            }

            else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
                    is4GNetwork = true;
                }
            }
        }

        return is4GNetwork;
    }

    // Getters and Setters
    public synchronized DatabaseHelper getDbInterface() {
        // Synchronized so that callers on other threads read the field under this activity's lock.
        return mDbInterface;
    }

    /**
     * Maps each type to a handler key and, for most types, appends a progress text to sb. Switch
     * and exit types append nothing, so their buffer stays empty. Types without a case return
     * null.
     */
    private String getUssdString(USSDStringType ussdType, String operatorName, StringBuffer sb) {
        String ussdString = null;
        switch (ussdType) {
            case SEGRETERIA_SEMPRE_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_TUTTE_ATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_OCCUPATO_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_OCCUPATO_ATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_NORISPOSTA_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_NORISP_ATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_SPENTO_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_SPENTO_ATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_SEMPRE_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_TUTTE_DISATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_OCCUPATO_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_OCCUPATO_DISATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_NORISPOSTA_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_NORISP_DISATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_SPENTO_MOBILE:
                ussdString = mUssdHandler.getUSSDString("DEV_SPENTO_DISATTIVA_MOBILE");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_SEMPRE_FISSO:
                ussdString = mUssdHandler.getUSSDString("DEV_TUTTE_ATTIVA_FISSO");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_OCCUPATO_FISSO:
                ussdString = mUssdHandler.getUSSDString("DEV_OCCUPATO_ATTIVA_FISSO");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_NORISPOSTA_FISSO:
                ussdString = mUssdHandler.getUSSDString("DEV_ATTIVA_FISSO");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_SEMPRE_FISSO:
                ussdString = mUssdHandler.getUSSDString("DEV_TUTTE_DISATTIVA_FISSO");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_OCCUPATO_FISSO:
                ussdString = mUssdHandler.getUSSDString("DEV_OCCUPATO_DISATTIVA_FISSO");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case SEGRETERIA_DISATTIVA_NORISPOSTA_FISSO:
                ussdString = mUssdHandler.getUSSDString("DEV_DISATTIVA_FISSO");
                sb.append(getString(R.string.configsegreteria_in_corso));
                break;
            case REPERIBILE_SEMPRE_FISSO:
                ussdString = mUssdHandler.getUSSDString("SEMPRE_RAGGIUNGIBILE");
                sb.append(getString(R.string.configreperibilita_in_corso));
                break;
            case REPERIBILE_INAREA_FISSO:
                ussdString = mUssdHandler.getUSSDString("RAGGIUNGIBILE_SOLO_IN_AREA");
                sb.append(getString(R.string.configreperibilita_in_corso));
                break;
            case REPERIBIlE_MAI_FISSO:
                ussdString = mUssdHandler.getUSSDString("RAGGIUNGIBILE_MAI");
                sb.append(getString(R.string.configreperibilita_in_corso));
                break;
            // Both the switch and the exit variants for one side share a single code string;
            // savePreferencesAndGetResultMsg is what tells them apart.
            case SWITCH_TO_MOBILE:
            case EXIT_MOBILE:
                ussdString = mUssdHandler.getUSSDString("USCITA_FISSO_MOBILE");
                break;
            case SWITCH_TO_FISSO:
            case EXIT_FISSO:
                ussdString = mUssdHandler.getUSSDString("USCITA_FISSO_FISSO");
                break;
            case GRUPPOOPERATORE_CONNETTI_FISSO:
                ussdString = mUssdHandler.getUSSDString("OPERATORE_ATTIVA_DA_FISSO");
                // The four operator cases need a non-null operatorName, since contains is called
                // on it. When the name holds "+39" or "0039", "+39" is removed from the template,
                // not from the name.
                if (operatorName.contains("+39") || operatorName.contains("0039"))
                    ussdString = ussdString.replace("+39", "");
                // Every "A" in the template is replaced by the operator name. Example: a template
                // "*1A#" with name "123" gives "*1123#".
                ussdString = ussdString.replace("A", operatorName);
                sb.append(getString(R.string.configuraservizi_connettendo));
                break;
            case GRUPPOOPERATORE_DISCONNETTI_FISSO:
                ussdString = mUssdHandler.getUSSDString("OPERATORE_DISATTIVA_DA_FISSO");
                if (operatorName.contains("+39") || operatorName.contains("0039"))
                    ussdString = ussdString.replace("+39", "");
                ussdString = ussdString.replace("A", operatorName);
                sb.append(getString(R.string.configuraservizi_sconnettendo));
                break;
            case GRUPPOOPERATORE_CONNETTI_MOBILE:
                ussdString = mUssdHandler.getUSSDString("OPERATORE_ATTIVA_DA_MOBILE");
                if (operatorName.contains("+39") || operatorName.contains("0039"))
                    ussdString = ussdString.replace("+39", "");
                ussdString = ussdString.replace("A", operatorName);
                sb.append(getString(R.string.configuraservizi_connettendo));
                break;
            case GRUPPOOPERATORE_DISCONNETTI_MOBILE:
                ussdString = mUssdHandler.getUSSDString("OPERATORE_DISATTIVA_DA_MOBILE");
                if (operatorName.contains("+39") || operatorName.contains("0039"))
                    ussdString = ussdString.replace("+39", "");
                ussdString = ussdString.replace("A", operatorName);
                sb.append(getString(R.string.configuraservizi_sconnettendo));
                break;
        }

        return ussdString;
    }

    /**
     * Writes preference flags for the completed type and returns the matching success message.
     * Switch and exit types return null, as does any type without a case. Each case commits on its
     * own, so the write is synchronous before the return.
     */
    protected String savePreferencesAndGetResultMsg(USSDStringType ussdType) {
        SharedPreferences.Editor ed;
        String msg = null;
        ed = mGeneralPrefs.edit();
        switch (ussdType) {
            // Starts the target dashboard before finishing this one, and the transition override
            // must follow finish to animate that exit.
            case SWITCH_TO_MOBILE:
                startActivity(new Intent(getApplicationContext(), DashboardMobile.class));
                ed.putBoolean("dashboardFisso", false);
                ed.commit();
                notificationHandler.controlReteUnicaNotifications();
                finish();
                overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
                break;
            case SWITCH_TO_FISSO:
                startActivity(new Intent(getApplicationContext(), DashboardFisso.class));
                ed.putBoolean("dashboardFisso", true);
                ed.commit();
                notificationHandler.controlReteUnicaNotifications();
                finish();
                overridePendingTransition(R.anim.activity_from_left, R.anim.activity_to_right);
                break;
            case SEGRETERIA_SEMPRE_MOBILE:
                ed.putBoolean("segreteriaMobileSempre", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_OCCUPATO_MOBILE:
                ed.putBoolean("segreteriaMobileOccupato", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_NORISPOSTA_MOBILE:
                ed.putBoolean("segreteriaMobileNorisp", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_SPENTO_MOBILE:
                ed.putBoolean("segreteriaMobileSpento", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_SEMPRE_MOBILE:
                ed.putBoolean("segreteriaMobileSempre", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_OCCUPATO_MOBILE:
                ed.putBoolean("segreteriaMobileOccupato", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_NORISPOSTA_MOBILE:
                ed.putBoolean("segreteriaMobileNorisp", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_SPENTO_MOBILE:
                ed.putBoolean("segreteriaMobileSpento", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_SEMPRE_FISSO:
                ed.putBoolean("segreteriaFissoSempre", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_OCCUPATO_FISSO:
                ed.putBoolean("segreteriaFissoOccupato", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_NORISPOSTA_FISSO:
                ed.putBoolean("segreteriaFissoNorisp", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_SPENTO_FISSO:
                ed.putBoolean("segreteriaFissoSpento", true);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_SEMPRE_FISSO:
                ed.putBoolean("segreteriaFissoSempre", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_OCCUPATO_FISSO:
                ed.putBoolean("segreteriaFissoOccupato", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_SPENTO_FISSO:
                ed.putBoolean("segreteriaFissoSpento", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case SEGRETERIA_DISATTIVA_NORISPOSTA_FISSO:
                ed.putBoolean("segreteriaFissoNorisp", false);
                ed.commit();
                msg = getString(R.string.configsegreteria_successo);
                break;
            case REPERIBILE_SEMPRE_FISSO:
                // With mFinish set only the active flag changes, and the stored reachability mode
                // keeps its previous value.
                if(!mFinish) {
                    ed.putInt("reperibilita", 0);
                }
                ed.putBoolean("reperibilitaAttivaOn", true);
                ed.commit();
                msg = getString(R.string.configreperibilita_successo);
                break;
            case REPERIBIlE_MAI_FISSO:
                if(!mFinish) {
                    ed.putInt("reperibilita", 2);
                }
                ed.putBoolean("reperibilitaAttivaOn", false);
                ed.commit();
                msg = getString(R.string.configreperibilita_successo);
                break;
            // Always writes 1 and leaves "reperibilitaAttivaOn" unchanged, unlike the two cases
            // above.
            case REPERIBILE_INAREA_FISSO:
                ed.putInt("reperibilita", 1);
                ed.commit();
                msg = getString(R.string.configreperibilita_successo);
                break;
            // Any exception while saving, updating notifications or unregistering the contacts
            // observer is swallowed, and the screen still finishes.
            case EXIT_MOBILE:
                try {
                    ed.putBoolean("dashboardFisso", false);
                    ed.commit();
                    notificationHandler.controlReteUnicaNotifications();
                    // The contacts observer is unregistered only on exit, not when switching
                    // dashboards.
                    DeviceContactsObserver.getInstance().unregisterAsContentObserver();
                    finish();
                }
                catch (Exception e)
                {
                    finish();
                }
                break;

            case EXIT_FISSO:
                try {
                    ed.putBoolean("dashboardFisso", true);
                    ed.commit();
                    notificationHandler.controlReteUnicaNotifications();
                    DeviceContactsObserver.getInstance().unregisterAsContentObserver();
                    finish();
                }
                catch (Exception e)
                {
                    finish();
                }
                break;
        }

        return msg;
    }

    /**
     * Uses this activity as the dialog context.
     */
    public void tokenError() {
        tokenError(this);
    }

    /**
     * Static and never reset here, so only the first token error in a process builds and shows the
     * dialog; later calls do nothing.
     */
    protected static AlertDialog.Builder tokenErrorDialog;

    /**
     * The dialog cannot be canceled. Its OK button ends the whole process, and the back key is
     * swallowed by the key listener.
     */
    public static void tokenError(Context context) {
        if(tokenErrorDialog == null)
        {
            tokenErrorDialog = new AlertDialog.Builder(context);
            tokenErrorDialog.setCancelable(false);
            tokenErrorDialog.setTitle("Problema di autenticazione");
            tokenErrorDialog.setMessage("Non è possibile verificare l’abilitazione del servizio. Per verificare l’abilitazione e potere utilizzare l’applicazione  (anche in copertura WiFi) occorre riavviare l’applicazione collegati alla rete mobile. L’utilizzo dell’applicazione è riservato ai Clienti Vodafone Soluzione Ufficio, Soluzione Azienda e Rete Unica.");
            tokenErrorDialog.setIcon(android.R.drawable.ic_dialog_alert);
            tokenErrorDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    Runtime.getRuntime().exit(0);
                }
            });
            tokenErrorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consuming the key-up event keeps the back key from dismissing the dialog.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            // If showing fails, for example on a context that cannot host a dialog, the app falls
            // back to restarting from the splash screen.
            try {
                tokenErrorDialog.show();
            } catch (Exception e) {
                Log.e("tokenError", "EXCEPTION: " + e);
                restartSplash(context);
            }
        }
    }

    /**
     * A null context just ends the process. Otherwise the splash screen is requested, the calling
     * activity is finished, and the process is ended right after.
     */
    public static void restartSplash(Context context) {
        if (context == null) {
            Runtime.getRuntime().exit(0);
        } else {
            Intent i = new Intent(context, Splashscreen.class);
            // NEW_TASK lets the launch work from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            // Finishing is skipped when the activity is already finishing.
            if (context instanceof Activity) {
                Activity ctx = (Activity) context;
                if (!ctx.isFinishing()) {
                    ctx.finish();
                }
            }

            Runtime.getRuntime().exit(0);
        }
    }

}
