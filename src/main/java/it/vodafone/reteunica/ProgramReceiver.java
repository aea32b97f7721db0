/*
 * Handles broadcasts that drive a timed availability program. Each receipt rebuilds the start and
 * stop alarm intents. If the program is enabled in preferences, it reads the allowed weekdays and
 * classifies the current time against the stored period and daily hours. From that result it sets
 * the next alarm and, when the stored on/off state differs from what the time calls for, dials a
 * USSD code read from the database to switch state. sendUssdString updates the stored state, so
 * repeated broadcasts within the same phase dial nothing.
 */
package it.vodafone.reteunica;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;

public class ProgramReceiver extends BroadcastReceiver {
    private final String TAG = this.getClass().getSimpleName();
    int mToday;
    /**
     * Set on each onReceive; sendUssdString reads preferences through it, so it must be set before
     * any dial.
     */
    Context mContext;
    private AlarmManager mScheduler;
    /**
     * Allowed days in Calendar.DAY_OF_WEEK numbering (Sunday is 1, Saturday is 7); readWeekdays
     * fills it and getActualStateForProgram requires it.
     */
    ArrayList<Integer> mWeekDays;
    /**
     * Today's start and stop times; set only when getActualStateForProgram returns 0, 2, 3 or 4,
     * so the other branches must not read them.
     */
    private Date mStartDate;
    private Date mStopDate;
    /**
     * Broadcasts for the next start and stop; setProgram rebuilds them on every receipt.
     */
    private PendingIntent mStartIntent;
    private PendingIntent mStopIntent;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        mContext = context;
        // Done before the enabled check so the scheduler and intents exist for the switch below.
        setProgram(context, intent, false);
        SharedPreferences preferences = mContext.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
        boolean programActive = preferences.getBoolean("reperibilitaAttiva", false);

        // A disabled program stops here: no alarm is set and nothing is dialed.
        if (!programActive) {
            return;
        }

        readWeekdays(mContext);
        // Last state written by sendUssdString; true once the code for mode true was sent.
        boolean historyState = preferences.getBoolean("reperibilitaAttivaOn", false);
        Log.d(TAG, "programma attivo: " + historyState + " stato: " + getActualStateForProgram(preferences));
        switch (getActualStateForProgram(preferences)) {
            case 0: {
                // - Inside today's program time -
                mScheduler.set(AlarmManager.RTC_WAKEUP, mStopDate.getTime(), mStopIntent);
                // The stop alarm is set either way, and setting the same PendingIntent again
                // replaces the earlier alarm; the code for mode true is dialed only if it was not
                // sent already.
                if (!historyState) {
                    Log.d(TAG, "Starting program");
                    if (canPhoneDial(context))
                        this.sendUssdString(context, true, intent.getBooleanExtra("modeFissoOn", false));
                }
            }
            break;
            // Before the period starts, neither alarm is set here.
            case 1: {
                // - Program not started yet -
            }
            break;
            // Today is not an allowed day: the next start is tried tomorrow at the same time, and
            // a running program is switched off. Date.setDate normalises overflow, so on the 31st
            // the value 32 becomes the 1st of the next month.
            case 2: {
                mStartDate.setDate(Calendar.getInstance().get(Calendar.DATE) + 1);
                mScheduler.set(AlarmManager.RTC_WAKEUP, mStartDate.getTime(), mStartIntent);
                if (historyState) {
                    Log.d(TAG, "Stopping program");
                    if (canPhoneDial(context))
                        this.sendUssdString(context, false, intent.getBooleanExtra("modeFissoOn", false));
                }
            }
            break;
            case 4:
                // - After today's stop time the next start is tomorrow; before today's start (3) it is today -
                mStartDate.setDate(Calendar.getInstance().get(Calendar.DATE) + 1);
            case 3: {
                mScheduler.set(AlarmManager.RTC_WAKEUP, mStartDate.getTime(), mStartIntent);
                // The code for mode false goes out only if the last code sent was the one for mode
                // true.
                if (historyState) {
                    Log.d(TAG, "Stopping program");
                    if (canPhoneDial(context))
                        this.sendUssdString(context, false, intent.getBooleanExtra("modeFissoOn", false));
                }
            }
            break;
            // No alarm is set, so this branch schedules no further broadcast.
            case 5: {
                // - Program period is over -
                if (historyState) {
                    Log.d(TAG, "Stopping program");
                    if (canPhoneDial(context))
                        this.sendUssdString(context, false, intent.getBooleanExtra("modeFissoOn", false));
                }
            }
        }
    }

    /**
     * Returns 1 before the period, 5 after it, 2 on a day not in mWeekDays, 3 before today's
     * start, 4 after today's stop and 0 inside today's hours. Period bounds are epoch milliseconds
     * from preferences defaulting to 0; with both at 0, any current time exceeds stopTime + 1000
     * and yields 5.
     */
    private int getActualStateForProgram(SharedPreferences preferences) {
        // - Get date of this action -
        GregorianCalendar now = (GregorianCalendar) Calendar.getInstance();
        long nowTime = now.getTime().getTime();
        long startTime = preferences.getLong("startProgramma", 0L);
        long stopTime = preferences.getLong("stopProgramma", 0L);

        // Each comparison allows one second of slack, so a time within 1000 ms outside a boundary
        // still counts as inside.
        if (nowTime < (startTime - 1000)) {
            return 1;
        }
        if (nowTime > (stopTime + 1000)) {
            return 5;
        }

        // - Setup Start and Stop dates -
        Date dStart = new Date(startTime);
        Date dStop = new Date(stopTime);

        // Only hours and minutes are copied onto today's date; seconds and milliseconds stay those
        // of the current time. Example: a stored start of 08:30 read at 14:10:25 gives today at
        // 08:30:25.
        mStartDate = new Date();
        mStartDate.setHours(dStart.getHours());
        mStartDate.setMinutes(dStart.getMinutes());

        mStopDate = new Date();
        mStopDate.setHours(dStop.getHours());
        mStopDate.setMinutes(dStop.getMinutes());

        // - Check whether we should run today -
        int thisDay = now.get(Calendar.DAY_OF_WEEK);
        // An empty list, as left by a failed readWeekdays, makes every day inside the period
        // return 2.
        if (!mWeekDays.contains(thisDay)) {
            return 2;
        }
        if (nowTime < mStartDate.getTime() - 1000) {
            return 3;
        }
        if (nowTime > mStopDate.getTime() + 1000) {
            return 4;
        }
        return 0;
    }

    /**
     * Replaces mWeekDays with the JSON array stored under giorniProgramma. The list is created
     * before parsing, so a missing or malformed value leaves it empty or partly filled and returns
     * false.
     */
    private boolean readWeekdays(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
        try {
            mWeekDays = new ArrayList<Integer>();
            JSONArray days = new JSONArray(preferences.getString("giorniProgramma", null));
            for (int index = 0; index < days.length(); index++) {
                mWeekDays.add(days.getInt(index));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting weekdays: " + e);
            return false;
        }
        return true;
    }

    /**
     * Reads the first row of the ussd table, which must have one. Only when hasNumberDifferente is
     * true is a code chosen (SEMPRE_RAGGIUNGIBILE for mode true, RAGGIUNGIBILE_MAI otherwise) and
     * the new state committed. onReceive passes the modeFissoOn extra here, and the alarms from
     * setProgram carry it as true.
     */
    private void sendUssdString(Context context, boolean mode, boolean hasNumberDifferente) {
        final SharedPreferences preferences = mContext.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
        final DatabaseHelper helper = DatabaseHelper.getInstance(context);
        final SQLiteDatabase database = helper.getReadableDatabase();
        final SQLiteCursor queryResult = (SQLiteCursor) database.rawQuery("SELECT * FROM ussd", null);
        String ussdString = null;

        queryResult.moveToFirst();
        if (hasNumberDifferente) {
            ussdString = mode ? queryResult.getString(queryResult.getColumnIndex("SEMPRE_RAGGIUNGIBILE")) : queryResult.getString(queryResult.getColumnIndex("RAGGIUNGIBILE_MAI"));
            final SharedPreferences.Editor editor = preferences.edit();
            // Committed synchronously before any call, so the state is recorded even when the
            // permission check below stops the call.
            editor.putBoolean("reperibilitaAttivaOn", mode);
            editor.commit();
        }

        // With useUssdServerApi set, no call is placed here.
        if (ussdString != null && !ReteunicaStatics.useUssdServerApi) {
            // Encoding keeps characters such as '#' from being read as URI syntax in the tel: URI.
            String encodedUssd = Uri.encode(ussdString);
            ussdString = "tel:" + encodedUssd;
            Log.d(TAG, "Sending USSD: " + encodedUssd + " for state: " + (mode ? "REPERIBILE" : "NON REPERIBILE"));
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                Intent ussdIntent = new Intent(Intent.ACTION_CALL, Uri.parse(ussdString));
                // Needed because the receiver's context is not an activity.
                ussdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(ussdIntent);
            } else {
                Toast.makeText(context, R.string.permission_error, Toast.LENGTH_LONG).show();
            }
        }
        queryResult.close();
        database.close();
    }

    /**
     * Dialing needs a phone radio, a known network type, a ready SIM and airplane mode off; any
     * failed check skips the dial.
     */
    private boolean canPhoneDial(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
                && tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN
                && tm.getSimState() == TelephonyManager.SIM_STATE_READY
                && Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0;
    }

    /**
     * Both broadcasts use request code 0 but different actions, so they are distinct
     * PendingIntents and scheduling one does not replace the other.
     */
    private void setProgram(Context context, Intent intent, boolean refresh) {
        mScheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // - Next start -
        Intent startIntent = new Intent("it.vodafone.reteunica.intent.action.START_PROGRAM");
        // onReceive forwards this extra to sendUssdString, which sends a code only when it is
        // true.
        startIntent.putExtra("modeFissoOn", true);
        mStartIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, startIntent, PendingIntent.FLAG_IMMUTABLE);


        // - Next stop -
        Intent stopIntent = new Intent("it.vodafone.reteunica.intent.action.STOP_PROGRAM");
        stopIntent.putExtra("modeFissoOn", true);
        mStopIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);
    }
}
