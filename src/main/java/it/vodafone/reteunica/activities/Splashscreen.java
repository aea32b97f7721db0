/*
 * Runs at app launch: resets stored preferences on the first run, asks for runtime permissions
 * when needed, then sends an authentication request whose JSON answer decides what happens next.
 * onCreate ends either in a permission request, whose result callback calls startApp, or in a
 * direct startApp call. startApp hands the request to JsonAsyncTask, which reports back through
 * setJsonResult. A positive answer schedules a one-off timer task that sets program alarms when
 * enabled, opens one of two dashboards and finishes this screen. The steps share state through
 * mGeneralPrefs, notably the "auth" flag written by setJsonResult and read by the timer task.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.content.DeviceContactsObserver;
import it.vodafone.reteunica.content.JSONCommunicationHandler;
import it.vodafone.reteunica.content.JsonAsyncTask;
import it.vodafone.reteunica.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Splashscreen extends ReteunicaBaseActivity implements JsonRequestResult {
    private final String TAG = getClass().getSimpleName();

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Makes sure the dashboard timer is scheduled at most once, even if setJsonResult is called
     * again after a positive answer.
     */
    boolean firstAuthorizedCall = true;
    /**
     * Stays null until a negative answer shows the dialog; after that it keeps a second dialog
     * from being built.
     */
    AlertDialog.Builder fatalErrorPopup = null;
    /**
     * Timer whose single task opens the dashboard; that task cancels the timer once it has run.
     */
    private Timer mStartAppTimer;

    @Override
    protected int getScreenLayout() {
            return R.layout.screen_splashscreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before the base class's onCreate runs, so the base setup already sees it as
        // false.
        performRequests = false;

        super.onCreate(savedInstanceState);

        try {
            final File lockfile = new File(getApplicationContext().getFileStreamPath("lockfile").getAbsolutePath().toString());
            // createNewFile returns true only when the file did not exist yet in the app's private
            // files directory, so the preferences are wiped just on the first run with that
            // storage and later launches keep them.
            if (lockfile.createNewFile()) {
                ///prima inizializzazione - reset delle preferenze
                SharedPreferences.Editor prefEditor = mGeneralPrefs.edit();
                prefEditor.clear();
                prefEditor.commit();
            }
        } catch (Exception e) {
        }


        SharedPreferences.Editor prefEditor = mGeneralPrefs.edit();
        // Written on every launch, before any permission or network step.
        prefEditor.putBoolean("isBoot", true);
        prefEditor.commit();

        DeviceContactsObserver.getInstance().registerAsContentObserver(getApplicationContext());

        // FIRSTBOOT defaults to true and ASKEDPHONEPERMISSION to false, so right after the reset
        // above both read as if nothing had been asked yet.
        boolean firstBoot = mGeneralPrefs.getBoolean("FIRSTBOOT", true);
        boolean askedPhonePermission = mGeneralPrefs.getBoolean("ASKEDPHONEPERMISSION", false);

        String[] permissionsList = null;

        // A first boot asks for the full list; a later boot asks only for the phone permissions,
        // and only once, because the flag is committed before asking. Example: a second launch on
        // API 26 with ASKEDPHONEPERMISSION still false requests READ_PHONE_STATE and
        // READ_PHONE_NUMBERS; a third launch leaves permissionsList null.
        if (firstBoot) {
            prefEditor.putBoolean("FIRSTBOOT", false);
            prefEditor.commit();
            prefEditor.putBoolean("ASKEDPHONEPERMISSION", true);
            prefEditor.commit();
            // READ_PHONE_NUMBERS exists from API 26 on, so older systems get the list without it.
            if (Build.VERSION.SDK_INT >= 26) {
                permissionsList = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_PHONE_NUMBERS};

            } else {
                permissionsList = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE};
            }

        } else {
            if (!askedPhonePermission) {
                prefEditor.putBoolean("ASKEDPHONEPERMISSION", true);
                prefEditor.commit();
                if (Build.VERSION.SDK_INT >= 26) {
                    permissionsList = new String[]{
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_PHONE_NUMBERS};

                } else {
                    permissionsList = new String[]{
                            Manifest.permission.READ_PHONE_STATE};
                }
            }
        }

        // If any of the six base permissions is missing, the list built above is requested; when
        // nothing is left to ask on this launch (null list), the app starts anyway without them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            if (permissionsList != null) {
                ActivityCompat.requestPermissions(this, permissionsList, REQUEST_PERMISSIONS);
            } else {
                startApp();
            }

        } else {
            //Tutti i permessi richiesti diversi dal permesso phone sono stati dati
            if (Build.VERSION.SDK_INT >= 26) {
                //è richiesto anche il permesso di poter leggere il numero telefonico della SIM
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    // Same rule as above: ask only if a list was built on this launch, otherwise
                    // go on with startup.
                    if (permissionsList != null) {
                        ActivityCompat.requestPermissions(this, permissionsList, REQUEST_PERMISSIONS);
                    } else {
                        startApp();
                    }
                } else {
                    startApp();
                }
            } else {
                startApp();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onButtonClick(View clickedButton) {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] pPermissions, int[] grantResults) {
        // startApp runs for this request code whatever the user chose; grantResults is not
        // inspected, so a denied permission does not stop startup.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                startApp();
                break;
        }
    }

    private void startApp() {
        // Authentication request; this activity is passed both as context and as the
        // JsonRequestResult that receives the answer in setJsonResult.
        JsonAsyncTask asyncTask = new JsonAsyncTask(Splashscreen.this,
                JSONCommunicationHandler.JsonRequestType.JSON_AUTH,
                null,
                null,
                Splashscreen.this);
        asyncTask.execute();


    }

    /**
     * Schedules two wake-up broadcasts, one at the program start time and one at its stop time,
     * each carrying modeFissoOn set to true.
     */
    private void setProgram(Date startProgram, Date stopProgram) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
        //notify start of program

        Intent intentStart = new Intent("it.vodafone.reteunica.intent.action.START_PROGRAM");
        intentStart.putExtra("modeFissoOn", true);
        // Both PendingIntents use request code 0 but have different actions, so they stay separate
        // and neither replaces the other; FLAG_IMMUTABLE keeps their extras fixed once handed to
        // the system.
        PendingIntent pendingIntentStart = PendingIntent.getBroadcast(
                this.getApplicationContext(), 0, intentStart,
                PendingIntent.FLAG_IMMUTABLE);

        Intent intentStop = new Intent("it.vodafone.reteunica.intent.action.STOP_PROGRAM");
        intentStop.putExtra("modeFissoOn", true);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(
                this.getApplicationContext(), 0, intentStop,
                PendingIntent.FLAG_IMMUTABLE);

        // At the start time notify that the program starts.
        alarmManager.set(AlarmManager.RTC_WAKEUP, startProgram.getTime(),
                pendingIntentStart);

        // At the stop time notify that the program stops.
        alarmManager.set(AlarmManager.RTC_WAKEUP, stopProgram.getTime(),
                pendingIntentStop);
    }

    @Override
    public void setJsonResult(JSONObject object) {
        Log.d(TAG, "JSON result: " + object);
        boolean value = false;
        boolean communicationError = false;

        SharedPreferences.Editor prefEditor = mGeneralPrefs.edit();

        if (object != null) {
            try {
                // Positive only when the field is exactly the string "TRUE"; "true" or "FALSE"
                // count as a negative answer, while a missing field throws and is treated as a
                // communication error, like a null object.
                value = object.getString("JIsCorporateIDResponse").equals("TRUE");
            } catch (Exception e) {
                value = false;
                communicationError = true;
            }
        } else {
            communicationError = true;
        }

        // The outcome is stored even on error, so a failed call leaves "auth" false for the timer
        // task and for later screens.
        prefEditor.putBoolean("auth", value);
        prefEditor.commit();

        if (value) {  // autenticazione positiva
            if (firstAuthorizedCall) {
                mStartAppTimer = new Timer();
                // The dashboard opens 2000 ms later, on the Timer's own background thread rather
                // than the UI thread.
                mStartAppTimer.schedule(mStartAppTimerTask, 2000);
                firstAuthorizedCall = false;
            }
        } else if (communicationError) {
            tokenError();
        } else if (fatalErrorPopup == null) {
            // autenticazione negativa
            fatalErrorPopup = new AlertDialog.Builder(this);
            // Not cancelable and with Back swallowed, so OK is the only way out, and OK ends the
            // whole process.
            fatalErrorPopup.setCancelable(false);
            fatalErrorPopup.setTitle(R.string.avvio_auth_negativa_title);
            fatalErrorPopup.setMessage(R.string.avvio_auth_negativa_body);

            fatalErrorPopup.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });

            fatalErrorPopup.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface pDialogInterface, int pKeyCode, KeyEvent pKeyEvent) {
                    // Consumes only the Back key release; returning false lets every other key
                    // through.
                    if (pKeyCode == KeyEvent.KEYCODE_BACK && pKeyEvent.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            fatalErrorPopup.show();

        }

    }

    @Override
    protected void initNoretePopup() {
        // Built through the base class hook; OK closes the dialog and finishes this splash screen,
        // so startup goes no further.
        mNoretePopup = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.avvio_norete_title)
                .setMessage(R.string.avvio_norete_body)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mNoretePopup.cancel();
                        finish();
                    }
                })
                .create();
    }

    @Override
    protected void initWifiOnPopup() {
        // Same shape as the no-network dialog: OK cancels the dialog and finishes this screen.
        mWifiOnPopup = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.wifi_on_turnoff_title)
                .setMessage(R.string.wifi_on_turnoff_message)
                .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mWifiOnPopup.cancel();
                        finish();
                    }
                })
                .create();
    }

    /**
     * Runs once, off the UI thread, after the delay set when authentication succeeds.
     */
    private TimerTask mStartAppTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Program alarms are set only when availability is active and the stored auth flag is
            // still true. Missing start or stop values default to 0, the epoch, a time already
            // past, and AlarmManager fires alarms set in the past right away.
            if (mGeneralPrefs.getBoolean("reperibilitaAttiva", false) && mGeneralPrefs.getBoolean("auth", false)) {
                Date startDate = new Date(mGeneralPrefs.getLong("startProgramma", 0));
                Date stopDate = new Date(mGeneralPrefs.getLong("stopProgramma", 0));
                setProgram(startDate, stopDate);
            }

            // dashboardFisso picks the dashboard; with no stored value the mobile one opens.
            if (mGeneralPrefs.getBoolean("dashboardFisso", false)) {
                startActivity(new Intent(getApplicationContext(), DashboardFisso.class));
                Log.d(TAG, "FISSO");
            } else {
                startActivity(new Intent(getApplicationContext(), DashboardMobile.class));
                Log.d(TAG, "MOBILE");
            }
            // Finishing here removes the splash from the back stack, so Back from the dashboard
            // does not return to it.
            finish();
            // Its only task has run, so the timer's thread ends.
            mStartAppTimer.cancel();
        }
    };

}
