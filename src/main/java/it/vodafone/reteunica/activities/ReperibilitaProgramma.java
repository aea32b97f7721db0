/*
 * Activity that lets the user build an availability program from selected week days, a date period
 * and a daily time range, then save and activate it. onResume reloads any saved program from
 * mGeneralPrefs into the start/stop fields and redraws it. The click handlers and the shared date
 * and time pickers then edit those same fields. On OK the fields are checked and written back to
 * preferences. With the server API enabled, a background task first deletes the old program, then
 * sends the new one, and setJsonResult schedules the start/stop alarms only on a confirmed reply.
 * Otherwise the alarms are scheduled at once and preference flags are set locally.
 */
package it.vodafone.reteunica.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.content.JSONCommunicationHandler;
import it.vodafone.reteunica.content.JsonAsyncTask;
import it.vodafone.reteunica.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row clicks arrive in onClick, the OK and cancel buttons in onButtonClick, and the server reply
 * in setJsonResult. All three read and write the same start/stop fields.
 */
public class ReperibilitaProgramma extends ReteunicaBaseActivity implements View.OnClickListener, JsonRequestResult {
	/**
	 * Application intent for starting reperibility program
	 */
	private static final String START_PROGRAM_INTENT = "it.vodafone.reteunica.intent.action.START_PROGRAM";
	/**
	 * Application intent for stopping reperibility program
	 */
	private static final String STOP_PROGRAM_INTENT = "it.vodafone.reteunica.intent.action.STOP_PROGRAM";
	/**
	 * Possible program types
	 */
	private enum ProgramType {PROGRAM_START_DATE, PROGRAM_END_DATE, PROGRAM_START_HOUR, PROGRAM_END_HOUR, PROGRAM_NONE};
	
	private TimePickerDialog mTimeDialog;
	private DatePickerDialog mDateDialog;
	/**
	 * Holds Calendar.DAY_OF_WEEK constants (SUNDAY is 1, SATURDAY is 7), one entry per checked
	 * day. It is recreated by readProgramFromPreferences on every resume, so it is only non-null
	 * after the first onResume.
	 */
	private ArrayList<Integer> mWeekDays;
	private ProgressDialog progDialog;
	/**
	 * Date and time parts as Calendar uses them: month is zero-based, hour is 0-23. The zero
	 * defaults are always overwritten in onResume from the stored millisecond values.
	 */
	private int mStartDay = 0;
	private int mStopDay = 0;
	private int mStartMonth = 0;
	private int mStopMonth = 0;
	private int mStartYear = 0;
	private int mStopYear = 0;
	private int mStartHour = 0;
	private int mStopHour = 0;
	private int mStartMinute = 0;
	private int mStopMinute = 0;
	/**
	 * Whole start and stop instants built from the day and hour fields. They serve both as alarm
	 * trigger times and as the source of the daily hour and minute range.
	 */
	private Date mStartDate;
	private Date mStopDate;
	/**
	 * Read from the launching intent and copied into both PendingIntents, so the broadcast
	 * receivers get the same mode.
	 */
	private boolean mIsFisso = false;
	private AlarmManager mScheduler;
	/**
	 * Both use request code 0 but carry different actions, so Android keeps them as two distinct
	 * PendingIntents and two separate alarms.
	 */
	private PendingIntent mStartIntent;
	private PendingIntent mStopIntent;
	/**
	 * Tells the shared picker callbacks which field pair to write; onClick sets it just before
	 * showing a dialog.
	 */
	private ProgramType mProgramType = ProgramType.PROGRAM_NONE;

	/**
	 * Runs after onCreate and on every return to the screen. Reloading replaces any unsaved
	 * in-memory edits with the stored program.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Read values, if any
		readProgramFromPreferences();
		// readProgramFromPreferences sets mStartDate and mStopDate before the step that can fail
		// (parsing the days), so these values exist here even when that method returns false.
		initExistingProgram();
	}

	/**
	 * Plays the same slide-down animation used by every finish() in this activity.
	 */
	@Override
	public void onBackPressed() {
		// Finish activity
		super.onBackPressed();
		// Pull animation
		overridePendingTransition(R.anim.activity_from_below, R.anim.activity_to_below);
	}

	/**
	 * Dialogs and PendingIntents are built once here and reused, whereas the program values are
	 * refreshed in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove "Impostazioni" and "Vodafone" button
		findViewById(R.id.ibSettings).setVisibility(View.INVISIBLE);
		findViewById(R.id.ibVodafone).setVisibility(View.INVISIBLE);
		// Acquire work mode
		Intent i = getIntent();
		// Must be read before setProgram, which copies this flag into both broadcast intents.
		mIsFisso = i.getBooleanExtra("modeFissoOn", false);
		Log.d(TAG, "Rete unica in modalita " + (mIsFisso?"Fisso":"Mobile"));
		// Init dialogs
		initDateDialog();
		initTimeDialog();
		// Assign callbacks
		initListeners();
		// Set program
		setProgram();
	}

	/**
	 * Handles OK: validation, then either the server path or the local alarm path; cancel just
	 * closes with the animation.
	 */
	@Override
	public void onButtonClick(View v) {
		int id = v.getId();
		// The date sentinels match what readProgramFromPreferences yields from a stored value of
		// 0. In a zone one hour ahead of UTC that is day 1, month 0, year 1970 at 01:00, which is
		// why the hour test compares with 1 and 0.
		if(id == R.id.bt_reperibilita_programma_ok) {
			// Check if at least a day of the week has been selected; if date is defined and hour is defined
			if((mWeekDays.size() <= 0  
					|| (mStartDay == 1 && mStartMonth == 0 && mStartYear == 1970) 
					|| (mStopDay == 1 && mStopMonth == 0 && mStopYear == 1970)) 
					|| (mStartHour == 1 && mStartMinute == 0) 
					|| (mStopHour == 1 && mStopMinute == 0))
			{
				// Error message: you have to select hour period and date period
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Errore programmazione").setMessage("E' necessario aver selezionato almeno un giorno della settimana, un periodo ed una fascia oraria").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();		
					}		
				});		
				AlertDialog alert = builder.create();
				alert.show();
				return;
			}
			// Set startDate and stopDate in Date format
			Date today = new Date();
			// Seconds and milliseconds default to 0 in the default time zone. For example, day 15,
			// month index 2 and 09:30 give 09:30:00.000 on the 15th of March.
			GregorianCalendar date = new GregorianCalendar(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute);
			mStartDate = new Date(date.getTimeInMillis());
			date = new GregorianCalendar(mStopYear, mStopMonth, mStopDay, mStopHour, mStopMinute);
			mStopDate = new Date(date.getTimeInMillis());
			// Log the two dates
			Log.d(TAG, "Data odierna            : " + today);
			Log.d(TAG, "Data fine programmazione: " + mStopDate);
			// Check if stop date is after today
			if(today.after(mStopDate)) {
				// Error message: you have to select a date post today
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Errore programmazione").setMessage("E' necessario specificare una data fine programmazione posteriore alla data odierna").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();		
					}		
				});		
				AlertDialog alert = builder.create();
				alert.show();
				return;
			}
			// Insert program in USSD server
			if(ReteunicaStatics.useUssdServerApi) {
				// Check if it's connected by mobile data
				if(isMobileDataConnectionOk()) {
					// Acquire JSON object related to program and send it to server
					JSONObject json = writeProgramToPreferences();
					// The activity is passed both as context and as the JsonRequestResult, whose
					// setJsonResult handles the reply.
					JsonAsyncTask sendProgTask = new JsonAsyncTask(this, 
							JSONCommunicationHandler.JsonRequestType.JSON_AVAILABILITY, 
							json, 
							null, 
							this)
					{
						// Overridden so that, on the same background thread, a delete-program
						// request completes before the insert request that super.doInBackground
						// sends.
						@Override
						protected JSONObject doInBackground(Void... params) {
							// Before the availability programming, a delete program reperibility is carried out
							JSONCommunicationHandler jsonHandler = new JSONCommunicationHandler(ReperibilitaProgramma.this);
							jsonHandler.sendRequest(JSONCommunicationHandler.JsonRequestType.JSON_DELETE_AVAILABILITY_PROG, null, null);
							// Lets a cancel made through the progress dialog during the delete
							// request skip the insert.
							if(isCancelled()) return null;
							return super.doInBackground(new Void[]{});
						};
					};
					progDialog = new ProgressDialog(this);
					progDialog.setMessage(getString(R.string.reperibilita_programmazione_sending));
					// Cancelling the progress dialog cancels the task; setJsonResult then
					// dismisses nothing, since the dialog is already gone.
					progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							sendProgTask.cancel(true);
						}
					});
					progDialog.show();
					sendProgTask.execute();
				}
			}
			// Don't use USSD API
			else {
				// Local path: saves the program, then schedules both alarms directly. Setting an
				// alarm with an equal PendingIntent replaces the earlier one, so a repeated OK
				// does not stack alarms.
				writeProgramToPreferences();
				Log.d(TAG, mStartDate.getTime() + "," + new Date().getTime());
				mScheduler.set(AlarmManager.RTC_WAKEUP, mStartDate.getTime(), mStartIntent);
				mScheduler.set(AlarmManager.RTC_WAKEUP, mStopDate.getTime(), mStopIntent);
				SharedPreferences.Editor editor = mGeneralPrefs.edit();
				editor.putInt("reperibilita", 3);
				editor.putBoolean("reperibilitaAttiva", true);
				// The computed current state is only logged here; it is not stored.
				Log.d(TAG, "Actual programming state: " + (getActualStateForProgram()?"AVAILABLE":"NOT AVAILABLE"));
				editor.commit();
				// Field inherited from the base activity, set before the USSD send or finish.
				mFinish = true;
				// If alarm is not forthcoming
				if(mStartDate.getTime() > new Date().getTime())
					sendUssdString(ReteunicaStatics.USSDStringType.REPERIBIlE_MAI_FISSO, null);
				else {
					finish();
					overridePendingTransition(R.anim.activity_from_below, R.anim.activity_to_below);
				}
			}
		} else if(id == R.id.bt_reperibilita_programma_cancel) {
			finish();
			overridePendingTransition(R.anim.activity_from_below, R.anim.activity_to_below);
		}
	}

	@Override
	protected int getScreenLayout() {
		return R.layout.screen_reperibilita_programma;
	}

	/**
	 * Dialog for availability date selection
	 */
	private void initDateDialog() {
		mDateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				TextView periodoDaValue = (TextView) findViewById(R.id.tv_reperibilita_programma_periodo_da_value);
				TextView periodoAValue = (TextView) findViewById(R.id.tv_reperibilita_programma_periodo_a_value);
				switch(mProgramType) {
				case PROGRAM_START_DATE:
					// monthOfYear is zero-based, so +1 gives the shown month; monthOfYear 0
					// displays as "01".
					periodoDaValue.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear+1) + "/" + String.format("%04d", year));
					mStartDay = dayOfMonth;
					mStartMonth = monthOfYear;
					mStartYear = year;
					break;
				case PROGRAM_END_DATE:
					periodoAValue.setText(String.format("%02d", dayOfMonth) + "/" + String.format("%02d", monthOfYear+1) + "/" + String.format("%04d", year));
					mStopDay = dayOfMonth;
					mStopMonth = monthOfYear;
					mStopYear = year;
					break;
				}
			}
		}, 2000, 1, 1);
	}

	/**
	 * Dialog for availability time selection
	 */
	private void initTimeDialog() {
		// The last argument selects 24-hour mode, matching the 0-23 hour fields. The initial 1:01
		// is replaced by updateTime before each show.
		mTimeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				TextView oraDaValue = (TextView) findViewById(R.id.tv_reperibilita_programma_ora_da_value);
				TextView oraAValue = (TextView) findViewById(R.id.tv_reperibilita_programma_ora_a_value);
				switch(mProgramType) {
				case PROGRAM_START_HOUR:
					oraDaValue.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
					mStartHour = hourOfDay;
					mStartMinute = minute;
					break;
				case PROGRAM_END_HOUR:
					oraAValue.setText(String.format("%02d", hourOfDay) + ":" + String.format("%02d", minute));
					mStopHour = hourOfDay;
					mStopMinute = minute;
					break;
				}
			}
		}, 1, 1, true);
	}

	/**
	 * Each week-day row toggles its Calendar constant in mWeekDays and swaps the checkbox icon.
	 * Period and time rows set mProgramType and open the shared picker preset to the current date
	 * and time, not to the stored value.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Initialize calendar with today date
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// Perform operations according to id
		if(id == R.id.ll_reperibilita_programma_lun) {
			int index;
			// indexOf autoboxes the constant; the resulting int index makes remove() delete by
			// position, not by value.
			if((index = mWeekDays.indexOf(Calendar.MONDAY)) >= 0) {
				Log.d(TAG, "Found MONDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_lun)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted MONDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_lun)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.MONDAY);
			}
		} else if(id == R.id.ll_reperibilita_programma_mar) {
			int index;
			if((index = mWeekDays.indexOf(Calendar.TUESDAY)) >= 0) {
				Log.d(TAG, "Found TUESDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_mar)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted TUESDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_mar)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.TUESDAY);
			}
		}
		else if(id == R.id.ll_reperibilita_programma_mer) {
			int index;
			if((index = mWeekDays.indexOf(Calendar.WEDNESDAY)) >= 0) {
				Log.d(TAG, "Found WEDNESDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_mer)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted WEDNESDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_mer)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.WEDNESDAY);
			}
		}
		else if(id == R.id.ll_reperibilita_programma_gio) {
			int index;
			if((index = mWeekDays.indexOf(Calendar.THURSDAY)) >= 0) {
				Log.d(TAG, "Found THURSDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_gio)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted THURSDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_gio)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.THURSDAY);
			}
		}
		else if(id == R.id.ll_reperibilita_programma_ven) {
			int index;
			if((index = mWeekDays.indexOf(Calendar.FRIDAY)) >= 0) {
				Log.d(TAG, "Found FRIDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_ven)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted FRIDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_ven)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.FRIDAY);
			}
		}
		else if(id == R.id.ll_reperibilita_programma_sab) {
			int index;
			if((index = mWeekDays.indexOf(Calendar.SATURDAY)) >= 0) {
				Log.d(TAG, "Found SATURDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_sab)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted SATURDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_sab)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.SATURDAY);
			}
		}
		else if(id == R.id.ll_reperibilita_programma_dom) {
			int index;
			if((index = mWeekDays.indexOf(Calendar.SUNDAY)) >= 0) {
				Log.d(TAG, "Found SUNDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_dom)).setImageResource(R.drawable.icon_box);
				mWeekDays.remove(index);
			} else {
				Log.d(TAG, "Inserted SUNDAY");
				((ImageView) findViewById(R.id.iv_reperibilita_programma_dom)).setImageResource(R.drawable.iconbox_check);
				mWeekDays.add(Calendar.SUNDAY);
			}
		}
		else if(id == R.id.ll_reperibilita_programma_periodo_da) {
			mProgramType = ProgramType.PROGRAM_START_DATE;
			mDateDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			mDateDialog.setMessage(getResources().getString(R.string.reperibilita_programma_setstartdate));
			mDateDialog.show();
		}
		else if(id == R.id.ll_reperibilita_programma_periodo_a) {
			mProgramType = ProgramType.PROGRAM_END_DATE;
			mDateDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			mDateDialog.setMessage(getResources().getString(R.string.reperibilita_programma_setstopdate));
			mDateDialog.show();
		}
		else if(id == R.id.ll_reperibilita_programma_ora_da) {
			mProgramType = ProgramType.PROGRAM_START_HOUR;
			mTimeDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			mTimeDialog.setMessage(getResources().getString(R.string.reperibilita_programma_setstarttime));
			mTimeDialog.show();
		}
		else if(id == R.id.ll_reperibilita_programma_ora_a) {
			mProgramType = ProgramType.PROGRAM_END_HOUR;
			mTimeDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
			mTimeDialog.setMessage(getResources().getString(R.string.reperibilita_programma_setstoptime));
			mTimeDialog.show();
		}
	}
	/**
	 * Initialize components' listeners
	 */
	private void initListeners() {
		findViewById(R.id.ll_reperibilita_programma_lun).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_mar).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_mer).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_gio).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_ven).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_sab).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_dom).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_periodo_da).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_periodo_a).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_ora_da).setOnClickListener(this);
		findViewById(R.id.ll_reperibilita_programma_ora_a).setOnClickListener(this);
	}
	
	/**
	 * Read component project values from preferences
	 * @return <b>true</b> if reading from preferences was successful, <b>false</b> otherwise
	 */
	private boolean readProgramFromPreferences() {
		try {
			mWeekDays = new ArrayList<Integer>();
			// Read program dates
			mStartDate = new Date(mGeneralPrefs.getLong("startProgramma", 0));
			mStopDate = new Date(mGeneralPrefs.getLong("stopProgramma", 0));
			Calendar cal = new GregorianCalendar();
			// Read data for starting date
			cal.setTime(mStartDate);
			mStartYear = cal.get(Calendar.YEAR);
			mStartMonth = cal.get(Calendar.MONTH);
			mStartDay = cal.get(Calendar.DAY_OF_MONTH);
			mStartHour = cal.get(Calendar.HOUR_OF_DAY);
			mStartMinute = cal.get(Calendar.MINUTE);
			// Read data for ending date
			cal.setTime(mStopDate);
			mStopYear = cal.get(Calendar.YEAR);
			mStopMonth = cal.get(Calendar.MONTH);
			mStopDay = cal.get(Calendar.DAY_OF_MONTH);
			mStopHour = cal.get(Calendar.HOUR_OF_DAY);
			mStopMinute = cal.get(Calendar.MINUTE);
			// The days are stored as a JSON array string of Calendar day constants, as written by
			// writeProgramToPreferences.
			JSONArray daysArray = new JSONArray(mGeneralPrefs.getString("giorniProgramma", null));
			for(int i = 0; i < daysArray.length(); i++)
				mWeekDays.add(daysArray.getInt(i));
		} catch(Exception e) {
			Log.d(TAG, "Error reading program: " + e);
			return false;
		}
		return true;
	}
	
	/**
	 * Write program parameters to preferences
	 * @return JSON object in case of success, <b>null</b> otherwise
	 */
	private JSONObject writeProgramToPreferences() {
		try {
			SharedPreferences.Editor editor = mGeneralPrefs.edit();
			// Convert absolute days to dates
			mStartDate = new Date(new GregorianCalendar(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute).getTimeInMillis());
			mStopDate = new Date(new GregorianCalendar(mStopYear, mStopMonth, mStopDay, mStopHour, mStopMinute).getTimeInMillis());
			editor.putLong("startProgramma", mStartDate.getTime());
			editor.putLong("stopProgramma", mStopDate.getTime());
			Log.d(TAG, "Inserting days: " + mWeekDays);
			editor.putString("giorniProgramma", new JSONArray(mWeekDays).toString());
			// commit writes synchronously, so the values are saved before the request or alarms
			// that follow.
			editor.commit();
			// JSON object to send to server
			JSONObject json = new JSONObject();
			// Formatter for the time range
			SimpleDateFormat parser = new SimpleDateFormat("HH:mm", Locale.US);
			json.put("Fascia oraria da", parser.format(mStartDate));
			json.put("Fascia oraria a", parser.format(mStopDate));
			// The month abbreviation follows the device's default locale, unlike the Locale.US
			// time format above.
			json.put("Periodo da", DateFormat.format("dd MMM yyyy", mStartDate));
			json.put("Periodo a", DateFormat.format("dd MMM yyyy", mStopDate));
			// Each day flag is "S" when that day is selected and "N" otherwise, one key for each
			// of the seven days.
			json.put("fl_lun", mWeekDays.indexOf(Calendar.MONDAY) >= 0 ? "S" : "N");
			json.put("fl_mar", mWeekDays.indexOf(Calendar.TUESDAY) >= 0 ? "S" : "N");
			json.put("fl_mer", mWeekDays.indexOf(Calendar.WEDNESDAY) >= 0 ? "S" : "N");
			json.put("fl_gio", mWeekDays.indexOf(Calendar.THURSDAY) >= 0 ? "S" : "N");
			json.put("fl_ven", mWeekDays.indexOf(Calendar.FRIDAY) >= 0 ? "S" : "N");
			json.put("fl_sab", mWeekDays.indexOf(Calendar.SATURDAY) >= 0 ? "S" : "N");
			json.put("fl_dom", mWeekDays.indexOf(Calendar.SUNDAY) >= 0 ? "S" : "N");
			return json;
		} catch(Exception e) {
			Log.d(TAG, "Error writing program: " + e);
			return null;
		}
	}
	
	/**
	 * Initialize existing program
	 */
	private void initExistingProgram() {
		// Check if old program exists
		if(mStartDate.getTime() != 0 && mStopDate.getTime() != 0) {
			// Initialize components by preferences
			TextView oraDaValue = (TextView) findViewById(R.id.tv_reperibilita_programma_ora_da_value);
			TextView oraAValue = (TextView) findViewById(R.id.tv_reperibilita_programma_ora_a_value);
			TextView periodoDaValue = (TextView) findViewById(R.id.tv_reperibilita_programma_periodo_da_value);
			TextView periodoAValue = (TextView) findViewById(R.id.tv_reperibilita_programma_periodo_a_value);
			// Update times
			oraDaValue.setText(String.format("%02d", mStartHour) + ":" + String.format("%02d", mStartMinute));
			oraAValue.setText(String.format("%02d", mStopHour) + ":" + String.format("%02d", mStopMinute));
			// Update periods
			periodoDaValue.setText(String.format("%02d", mStartDay) + "/" + String.format("%02d", mStartMonth+1) + "/" + String.format("%04d", mStartYear));
			periodoAValue.setText(String.format("%02d", mStopDay) + "/" + String.format("%02d", mStopMonth+1) + "/" + String.format("%04d", mStopYear));
		}
		// If no week days are selected
		if(mWeekDays.size() == 0) 
			return;		
		// Update values in GUI with read ones
		if(mWeekDays.contains(Calendar.MONDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_lun)).setImageResource(R.drawable.iconbox_check);
		if(mWeekDays.contains(Calendar.TUESDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_mar)).setImageResource(R.drawable.iconbox_check);
		if(mWeekDays.contains(Calendar.WEDNESDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_mer)).setImageResource(R.drawable.iconbox_check);
		if(mWeekDays.contains(Calendar.THURSDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_gio)).setImageResource(R.drawable.iconbox_check);
		if(mWeekDays.contains(Calendar.FRIDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_ven)).setImageResource(R.drawable.iconbox_check);
		if(mWeekDays.contains(Calendar.SATURDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_sab)).setImageResource(R.drawable.iconbox_check);
		if(mWeekDays.contains(Calendar.SUNDAY)) 
			((ImageView) findViewById(R.id.iv_reperibilita_programma_dom)).setImageResource(R.drawable.iconbox_check);
	}
	
	/**
	 * Set start and stop intents
	 */
	private void setProgram() {
		// Get alarm scheduler
		mScheduler = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Start program
		Intent i = new Intent(START_PROGRAM_INTENT);
		i.putExtra("modeFissoOn", mIsFisso);
		// FLAG_IMMUTABLE prevents the receiving side from filling in the intent; the extras set
		// above are fixed at creation.
		mStartIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_IMMUTABLE);
		// Stop program
		Intent j = new Intent(STOP_PROGRAM_INTENT);
		j.putExtra("modeFissoOn", mIsFisso);
		mStopIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, j, PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Evaluates whether the current moment falls within the programmed availability
	 * @return <b>true</b> if now is inside the program's date range, week days and time range, <b>false</b> otherwise
	 */
	private boolean getActualStateForProgram() {
		// Init calendar with today's date
		GregorianCalendar today = (GregorianCalendar) Calendar.getInstance();
		long now = today.getTime().getTime();
		// If I'm not in the date range, do nothing
		if(now < mStartDate.getTime() || now > mStopDate.getTime())
			return false;
		// If I'm not in a valid day of week, do nothing
		int day = today.get(Calendar.DAY_OF_WEEK);
		if(!mWeekDays.contains(day)) return false;
		// Evaluate time range
		Date ranged = new Date();
		// Start hours and minutes are applied to today's date
		ranged.setHours(mStartDate.getHours());
		ranged.setMinutes(mStartDate.getMinutes());
		// If now is before start time, not available
		if(now < ranged.getTime()) return false;
		// Stop hours and minutes are applied to today's date
		ranged.setHours(mStopDate.getHours());
		ranged.setMinutes(mStopDate.getMinutes());
		return now < ranged.getTime();
	}
	
	/**
	 * Reply handler for the task started in onButtonClick. status stays null when no reply
	 * arrived, becomes true for "INSERITA", and stays false otherwise. A reply lacking the
	 * expected keys or failing to parse therefore shows the failure toast, not the error toast.
	 */
	@Override
	public void setJsonResult(JSONObject json) {
		if(progDialog != null && progDialog.isShowing())
			progDialog.dismiss();
		// Program status
		Boolean status = false;
		// If no json response is available
		if(json == null)
			status = null;
		else {
			if(json.has("JSetReperibilityResponse")) {
				try {
					JSONObject response = json.getJSONObject("JSetReperibilityResponse");
					if(response.has("status")) {
						String statusStr = response.getString("status");
						if(statusStr.equalsIgnoreCase("INSERITA")) 
							status = true;
						else if(statusStr.equalsIgnoreCase("FALLITA")) 
							status = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
				}
			}
		}
		// Check status
		if(status == null)
			Toast.makeText(this, getString(R.string.reperibilita_programmazione_error), Toast.LENGTH_LONG).show();
		else if(status == true) {
			Toast.makeText(this, getString(R.string.reperibilita_programmazione_success), Toast.LENGTH_LONG).show();
			// Alarms are scheduled only after the server has accepted the program.
			mScheduler.set(AlarmManager.RTC_WAKEUP, mStartDate.getTime(), mStartIntent);
			mScheduler.set(AlarmManager.RTC_WAKEUP, mStopDate.getTime(), mStopIntent);
			SharedPreferences.Editor edit = mGeneralPrefs.edit();
			edit.putInt("reperibilita", 3);
			edit.putBoolean("reperibilitaAttiva", true);
			// reperibilitaAttivaOn is true only when the start instant has already passed when the
			// reply arrives.
			if(mStartDate.getTime() > new Date().getTime()) edit.putBoolean("reperibilitaAttivaOn", false);
			else edit.putBoolean("reperibilitaAttivaOn", true);
			edit.commit();
			finish();
			overridePendingTransition(R.anim.activity_from_below, R.anim.activity_to_below);
		}
		else if(status == false)
			Toast.makeText(this, getString(R.string.reperibilita_programmazione_fail), Toast.LENGTH_LONG).show();
	}
}
