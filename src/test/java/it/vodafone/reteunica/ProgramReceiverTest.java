/*
 * Drives ProgramReceiver through broadcasts under Robolectric and checks which alarm it leaves
 * armed and how it sets reperibilitaAttivaOn. Each test first writes a program into the shared
 * preferences with program(). Then broadcast() delivers a START or STOP program intent, runs the
 * main looper so the receiver executes, and reads back the next alarm from the shadow
 * AlarmManager. The setup puts the phone in a dialable state and leaves a one-row ussd table. All
 * weekday arithmetic is relative to the real current day.
 */
package it.vodafone.reteunica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;

import it.vodafone.reteunica.content.DatabaseHelper;

import java.util.Calendar;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 21: the program alarms, re-armed by ProgramReceiver on START_PROGRAM / STOP_PROGRAM. */
@RunWith(RobolectricTestRunner.class)
public class ProgramReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("reteunicaPreferences", Context.MODE_PRIVATE);
	/**
	 * This is the Calendar weekday, 1 for Sunday to 7 for Saturday. The tests get tomorrow's
	 * weekday as today % 7 + 1, so Saturday (7) gives 1 and Monday (2) gives 3.
	 */
	private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

	@Before
	public void phoneThatCanDialWithItsCodes() {
		Gateway.grantPermissions();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		// the codes table as job 4 leaves it (DatabaseHelper outlives a test: one row only)
		ContentValues codes = new ContentValues();
		codes.put("SEMPRE_RAGGIUNGIBILE", "*123*1#");
		codes.put("RAGGIUNGIBILE_MAI", "*123*0#");
		DatabaseHelper.getInstance(app).getWritableDatabase().delete("ussd", null, null);
		DatabaseHelper.getInstance(app).getWritableDatabase().insert("ussd", null, codes);
	}

	/** A program from yesterday to next week, 00:00 to 23:59, on the given weekdays. */
	private void program(boolean on, int... weekdays) {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, -1);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		Calendar stop = Calendar.getInstance();
		stop.add(Calendar.DATE, 7);
		stop.set(Calendar.HOUR_OF_DAY, 23);
		stop.set(Calendar.MINUTE, 59);
		// The weekdays are stored in Arrays.toString form, so program(true, 2, 3) saves "[2, 3]".
		// commit() writes synchronously, so the receiver reads these values on the following
		// broadcast. reperibilitaAttivaOn is the state each test expects the receiver to flip or
		// leave as it is.
		prefs.edit().putBoolean("reperibilitaAttiva", true).putBoolean("reperibilitaAttivaOn", on)
				.putLong("startProgramma", start.getTimeInMillis()).putLong("stopProgramma", stop.getTimeInMillis())
				.putString("giorniProgramma", Arrays.toString(weekdays)).commit();
	}

	private ShadowAlarmManager.ScheduledAlarm broadcast(String action) {
		app.sendBroadcast(new Intent(action).putExtra("modeFissoOn", true));
		// Idling the main looper runs the receiver before the alarms are read. The returned alarm
		// is null when nothing is scheduled.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private static Calendar at(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	@Test
	public void startInsideTheHoursOfAListedDayArmsTheStop() {
		// Today and tomorrow are listed and the window opens yesterday at 00:00, so now falls
		// inside the program's hours. Starting from false shows the receiver turning
		// reperibilitaAttivaOn on.
		program(false, today, today % 7 + 1);
		ShadowAlarmManager.ScheduledAlarm alarm = broadcast(ReteunicaStatics.mStartProgramAction);

		assertEquals(ReteunicaStatics.mStopProgramAction, shadowOf(alarm.operation).getSavedIntent().getAction());
		Calendar stop = at(alarm.getTriggerAtMs());
		// The stop alarm lands on today's date at the 23:59 stop time, not on the last day of the
		// range.
		assertEquals(Calendar.getInstance().get(Calendar.DATE), stop.get(Calendar.DATE));
		assertEquals(23, stop.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, stop.get(Calendar.MINUTE));
		assertTrue(prefs.getBoolean("reperibilitaAttivaOn", false));
	}

	@Test
	public void outsideTheDaysArmsTomorrowsStart() {
		// Only tomorrow is listed, so today is outside the days and the receiver must move to the
		// next listed day at the 00:00 start time.
		program(true, today % 7 + 1);
		ShadowAlarmManager.ScheduledAlarm alarm = broadcast(ReteunicaStatics.mStopProgramAction);

		assertEquals(ReteunicaStatics.mStartProgramAction, shadowOf(alarm.operation).getSavedIntent().getAction());
		Calendar start = at(alarm.getTriggerAtMs());
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(tomorrow.get(Calendar.DATE), start.get(Calendar.DATE));
		assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
		assertFalse(prefs.getBoolean("reperibilitaAttivaOn", true));
	}

	@Test
	public void beforeTodaysStartTimeArmsTodaysStart() {
		program(true, today);
		// Only the time of day moves to 23:59 and the date stays yesterday. Today is therefore
		// still inside the range, but now is before today's start time.
		Calendar start = at(prefs.getLong("startProgramma", 0));
		start.set(Calendar.HOUR_OF_DAY, 23);
		start.set(Calendar.MINUTE, 59);
		prefs.edit().putLong("startProgramma", start.getTimeInMillis()).commit();
		ShadowAlarmManager.ScheduledAlarm alarm = broadcast(ReteunicaStatics.mStopProgramAction);

		assertEquals(ReteunicaStatics.mStartProgramAction, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(Calendar.getInstance().get(Calendar.DATE), at(alarm.getTriggerAtMs()).get(Calendar.DATE));
	}

	@Test
	public void noActiveProgramArmsNothing() {
		program(true, today);
		prefs.edit().putBoolean("reperibilitaAttiva", false).commit();
		// With reperibilitaAttiva false no alarm is scheduled, and reperibilitaAttivaOn keeps the
		// true written by program().
		assertNull(broadcast(ReteunicaStatics.mStartProgramAction));
		assertTrue(prefs.getBoolean("reperibilitaAttivaOn", false));
	}
}
