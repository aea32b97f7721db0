/*
 * Runs the fixed-line dashboard: before the base activity's onCreate it sets the USSD refresh and
 * request flags, then wires the click listeners. On each resume it decides between a first sync
 * and auto-sync of the contact list, closes the screen if no USSD strings are loaded, redraws the
 * availability and voicemail labels from shared preferences, and registers a broadcast receiver
 * that onPause unregisters. Clicks either turn popup choices into USSD requests, which are sent
 * only when the choice differs from the stored preference, or open other screens. The remaining
 * overrides hand this mode's layout, view, string and drawable ids to the base class.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.ReteunicaStatics.USSDStringType;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler.QueryTypes;

import java.util.ArrayList;
import java.util.Date;

public class DashboardFisso extends DashboardBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// These flags are assigned before super.onCreate, so they are already set when the base
		// class initialisation runs.
		USSDRefreshEnabled = true;
		performRequests = true;
		super.onCreate(savedInstanceState);
		TextView tv = (TextView) findViewById(R.id.tvTitle);
		tv.setText("FISSO");

		findViewById(R.id.ibSwitchToMobile).setOnClickListener(this);
		findViewById(R.id.tvSwitchToMobile).setOnClickListener(this);
		findViewById(R.id.ibSettings).setOnClickListener(this);
		findViewById(R.id.btn_dashboard_fisso_inoffice)
				.setOnClickListener(this);
		findViewById(R.id.btn_dashboard_fisso_phonecall)
				.setOnClickListener(this);
		findViewById(R.id.btn_dashboard_fisso_chiamaSegreteria)
				.setOnClickListener(this);
		findViewById(R.id.btn_dashboard_fisso_attivaSegreteria).setOnClickListener(
				this);
		findViewById(R.id.btn_dashboard_fisso_inoffice).setOnClickListener(
				this);
		findViewById(R.id.btn_dashboard_fisso_phonecall).setOnClickListener(
				this);
		findViewById(R.id.btn_dashboard_reperibile).setOnClickListener(this);

		// The id comes from getRubricaButtonLayoutId below, so this registers the same view that
		// the base class is told about.
		findViewById(getRubricaButtonLayoutId()).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// "isBootFisso" defaults to true, so the first resume after the preference is created asks
		// for a full contact sync. The flag is then stored as false with a sync timestamp, and
		// every later resume takes the auto-sync branch instead.
		mRubricaIsToSync = mGeneralPrefs.getBoolean("isBootFisso", true);
		if (mRubricaIsToSync) {
			// Imposto isBoot = false altrimenti riottiene true, oltre
			// inizializzazioni
			SharedPreferences.Editor editor = mGeneralPrefs.edit();
			editor.putBoolean("isBootFisso", false);
			editor.putLong("nowItIsToSyncF", (new Date()).getTime());
			editor.commit();
		} else
			mRubricaIsToAutoSync = true;

		mDisclaimer = false;

		// Without USSD strings the dashboard cannot work, so a dialog that cannot be cancelled
		// offers only OK, which finishes the activity.
		if (!mUssdHandler.ussd) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setCancelable(false).setTitle("Errore")
					.setMessage("Stringhe USSD non disponibili")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							DashboardFisso.this.finish();
						}
					}).create();

			alertDialog.show();
		}
		// Labels are redrawn on every resume so that preference changes made by other screens
		// while this one was paused appear here.
		controlLabelsWithPrefs();

		IntentFilter filter = new IntentFilter();
		filter.addAction("it.vodafone.reteunica.intent.action.START_PROGRAM");
		filter.addAction("it.vodafone.reteunica.intent.action.STOP_PROGRAM");

		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app; each
		// registration here is paired with the unregister in onPause.
		ContextCompat.registerReceiver(this, availabilityProgReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(availabilityProgReceiver);
	}

	@Override
	protected int getSyncMessageId() {
		return R.string.dashboard_fisso_sync_message;
	}

	@Override
	protected int getFavoritiMobileButtonId() {
		return R.id.btFavMobile;
	}

	@Override
	protected int getPreferitiListId() {
		return R.id.lv_dashboard_fisso_preferiti;
	}

	@Override
	protected int getRubricaButtonLayoutId() {
		return R.id.rlRubrica;
	}

	@Override
	protected QueryTypes getQueryType() {
		return QueryTypes.READ_PREFERITI_FISSA;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		// A single editor serves every branch and is committed once at the end of the method, so
		// branches that write nothing commit an empty edit.
		SharedPreferences.Editor edit = mGeneralPrefs.edit();
		if (id == R.id.bt_popup_segreteria_annulla) {
			mShownPopup.cancel();
		} else if (id == R.id.bt_popup_segreteria_attiva) {
			// For each of the four voicemail conditions, the checkbox is compared with its stored
			// preference, and a request is added only on a change. Checked with the preference
			// false adds the activation string; unchecked with the preference true adds the
			// deactivation string. Example: only "sempre" checked while segreteriaFissoSempre is
			// false gives a one-element list, SEGRETERIA_SEMPRE_FISSO.
			ArrayList<USSDStringType> ussdStrings = new ArrayList<USSDStringType>();
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_sempre)).isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaFissoSempre", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_SEMPRE_FISSO);
			} else if (mGeneralPrefs.getBoolean("segreteriaFissoSempre", false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_SEMPRE_FISSO);
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_senzarisposta))
					.isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaFissoNorisp", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_NORISPOSTA_FISSO);
			} else if (mGeneralPrefs.getBoolean("segreteriaFissoNorisp", false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_NORISPOSTA_FISSO);
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_occupato))
					.isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaFissoOccupato", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_OCCUPATO_FISSO);
			} else if (mGeneralPrefs.getBoolean("segreteriaFissoOccupato",
					false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_OCCUPATO_FISSO);
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_spento))
					.isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaFissoSpento", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_SPENTO_FISSO);
			} else if (mGeneralPrefs.getBoolean("segreteriaFissoSpento", false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_SPENTO_FISSO);
			// An empty list means nothing changed, so no USSD session is started; the popup closes
			// either way.
			if (ussdStrings.size() > 0) {
				sendUssdString(ussdStrings);
			}
			mShownPopup.cancel();
		} else if (id == R.id.bt_popup_generic_btn1) {
			mShownPopup.cancel();
		} else if (id == R.id.bt_popup_generic_btn2) {
			// USSD_ERROR serves as the "nothing to send" marker; the program option keeps it and
			// opens the program screen instead of sending.
			USSDStringType sendString = USSDStringType.USSD_ERROR;
			if (((RadioButton) mReperibilitaPopup
					.findViewById(R.id.rb_popup_generic_radio0)).isChecked()) {
				sendString = USSDStringType.REPERIBILE_SEMPRE_FISSO;
				// When the server API is not used, the choice is stored locally at once. The
				// reperibilita codes 0 (always), 2 (never) and 1 (in area) are the same values
				// that controlLabelsWithPrefs switches on.
				if (!ReteunicaStatics.useUssdServerApi) {
					edit.putBoolean("reperibilitaAttiva", false);
					edit.putInt("reperibilita", 0);
				}
			} else if (((RadioButton) mReperibilitaPopup
					.findViewById(R.id.rb_popup_generic_radio1)).isChecked()) {
				sendString = USSDStringType.REPERIBIlE_MAI_FISSO;
				if (!ReteunicaStatics.useUssdServerApi) {
					edit.putBoolean("reperibilitaAttiva", false);
					edit.putInt("reperibilita", 2);
				}
			} else if (((RadioButton) mReperibilitaPopup
					.findViewById(R.id.rb_popup_generic_radio2)).isChecked()) {
				sendString = USSDStringType.REPERIBILE_INAREA_FISSO;
				if (!ReteunicaStatics.useUssdServerApi) {
					edit.putBoolean("reperibilitaAttiva", false);
					edit.putInt("reperibilita", 1);
				}
			} else if (((RadioButton) mReperibilitaPopup
					.findViewById(R.id.rb_popup_reperibile_programma))
					.isChecked()) {
				sendString = USSDStringType.USSD_ERROR;
				Intent screen = new Intent(getApplicationContext(),
						ReperibilitaProgramma.class);
				screen.putExtra("modeFissoOn", true);
				startActivity(screen);
				overridePendingTransition(R.anim.activity_from_below,
						R.anim.activity_to_below);
			}
			if (sendString != USSDStringType.USSD_ERROR) {
				sendUssdString(sendString, null);
			}
			mShownPopup.cancel();
		} else if (id == R.id.ibVodafone) {
			startActivity(new Intent(getApplicationContext(), Disclaimer.class));
			overridePendingTransition(R.anim.activity_from_below,	R.anim.activity_to_below);
		} else if (id == R.id.ibSwitchToMobile
				|| id == R.id.tvSwitchToMobile) {
			// Without a SIM, the switch happens locally: dashboardFisso is stored false, the
			// mobile dashboard starts and this one finishes. Otherwise the switch is requested
			// over USSD.
			if (ReteunicaStatics.RUN_WITHOUT_SIM) {
				startActivity(new Intent(getApplicationContext(),
						DashboardMobile.class));
				edit.putBoolean("dashboardFisso", false);
				edit.commit();
				finish();
				overridePendingTransition(R.anim.activity_from_right,
						R.anim.activity_to_left);
			} else
				sendUssdString(USSDStringType.SWITCH_TO_MOBILE, null);
		} else if (id == R.id.ibSettings) {
			Intent screen = new Intent(getApplicationContext(),
					ConfiguraServizi.class);
			screen.putExtra("modeFissoOn", true);
			startActivity(screen);
			overridePendingTransition(R.anim.activity_from_below,
					R.anim.activity_to_below);
		} else if (id == R.id.btn_dashboard_fisso_attivaSegreteria) {
			// The button toggles on the stored no-answer flag. In local mode the button text is
			// changed before sending, to show the action that the next press will perform.
			if (mGeneralPrefs.getBoolean("segreteriaFissoNorisp", false)) {
				if (!ReteunicaStatics.useUssdServerApi) {
					Button segreteriaButton;
					segreteriaButton = (Button) findViewById(R.id.btn_dashboard_fisso_attivaSegreteria);
					segreteriaButton.setText(R.string.dashboard_attivasegreteria_fisso);
				}
				sendUssdString(USSDStringType.SEGRETERIA_DISATTIVA_NORISPOSTA_FISSO, null);
			} else {
				if (!ReteunicaStatics.useUssdServerApi) {
					Button segreteriaButton;
					segreteriaButton = (Button) findViewById(R.id.btn_dashboard_fisso_attivaSegreteria);
					segreteriaButton.setText(R.string.dashboard_disattivasegreteria);
				}
			    sendUssdString(USSDStringType.SEGRETERIA_NORISPOSTA_FISSO, null);
			}
		} else if (id == R.id.btn_dashboard_fisso_chiamaSegreteria) {
			callPhoneNumber(getResources().getString(
					R.string.dashboard_numerosegreteria));
		} else if (id == R.id.btn_dashboard_fisso_inoffice) {
			// Office detection needs coarse location; without it a toast is shown and the method
			// returns before the final commit, which has nothing pending in this branch.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
				return;
			}
			mOfficeHandler.checkCells();
		} else if (id == R.id.btn_dashboard_fisso_phonecall) {
			startActivity(new Intent(getApplicationContext(), Tastierino.class));
			overridePendingTransition(R.anim.activity_from_below,
					R.anim.activity_to_below);
		} else if (id == R.id.btn_dashboard_reperibile) {
			initReperibilitaPopup();
			mShownPopup = mReperibilitaPopup;
			mShownPopup.show();
		}
		edit.commit();
	}

	@Override
	protected String savePreferencesAndGetResultMsg(USSDStringType type) {
		// After the base class handling, the three availability results clear reperibilitaAttiva.
		// Labels are then redrawn for every result type so that the screen follows the saved
		// state.
		String ret = super.savePreferencesAndGetResultMsg(type);
		SharedPreferences.Editor edit;
		switch (type) {
		case REPERIBILE_SEMPRE_FISSO:
		case REPERIBILE_INAREA_FISSO:
		case REPERIBIlE_MAI_FISSO:
			edit = mGeneralPrefs.edit();
			edit.putBoolean("reperibilitaAttiva", false);
			edit.commit();
		break;
		}
		controlLabelsWithPrefs();
		return ret;
	}

	@Override
	protected int getFavoritiUfficioButtonId() {
		return R.id.btFavUfficio;
	}

	/**
	 * Maps the stored reperibilita code to the button background and label. Code 0 means
	 * available, 2 means not available, 1 depends on mInOffice, and 3 depends on
	 * reperibilitaAttivaOn. Any other value leaves the availability button as it was. The label
	 * lookup is null-checked in every case. The voicemail button text is then set from
	 * segreteriaFissoNorisp.
	 */
	private void controlLabelsWithPrefs() {
		View reperibileButton;
		reperibileButton = findViewById(R.id.btn_dashboard_reperibile);
		TextView reperibileLabel;
		switch (mGeneralPrefs.getInt("reperibilita", 0)) {
		    case 0:
			// reperibile per impostazione
			reperibileButton.setBackgroundResource(R.drawable.selector_btn_reperibile);
			reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
			if (reperibileLabel != null)
				reperibileLabel.setText(R.string.dashboard_reperibile);
			break;
		    case 2:
			// non reperibile per impostazione
			reperibileButton.setBackgroundResource(R.drawable.selector_btn_non_reperibile);
			reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
			if (reperibileLabel != null)
				reperibileLabel.setText(R.string.dashboard_nonreperibile);
			break;
		    case 1:
			// se in area
			if (mInOffice) {
				reperibileButton.setBackgroundResource(R.drawable.selector_btn_reperibile);
				reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
				if (reperibileLabel != null)
					reperibileLabel.setText(R.string.dashboard_reperibile);
			} else {
				reperibileButton.setBackgroundResource(R.drawable.selector_btn_non_reperibile);
				reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
				if (reperibileLabel != null)
					reperibileLabel.setText(R.string.dashboard_nonreperibile);
			}
			break;
		    case 3:
			// se secondo programma
			if (mGeneralPrefs.getBoolean("reperibilitaAttivaOn", false)) {
				// reperibile
				reperibileButton.setBackgroundResource(R.drawable.selector_btn_reperibile);
				reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
				if (reperibileLabel != null)
					reperibileLabel.setText(R.string.dashboard_reperibile);
			} else {
				// non reperibile
				reperibileButton.setBackgroundResource(R.drawable.selector_btn_non_reperibile);
				reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
				if (reperibileLabel != null)
					reperibileLabel.setText(R.string.dashboard_nonreperibile);
			}
			break;
		}
		//segreteria
		if (mGeneralPrefs.getBoolean("segreteriaFissoNorisp", false)) {
			((Button) findViewById(R.id.btn_dashboard_fisso_attivaSegreteria))
					.setText(R.string.dashboard_disattivasegreteria);
		} else {
			((Button) findViewById(R.id.btn_dashboard_fisso_attivaSegreteria))
					.setText(R.string.dashboard_attivasegreteria_fisso);
		}
	}

	@Override
	protected int getOfficeAreaId() {
		return R.id.btn_dashboard_fisso_inoffice;
	}

	@Override
	protected int getOfficeAreaTextViewId() {
		return R.id.tv_dashboard_fisso_inofficetext;
	}

	@Override
	protected int getScreenLayout() {
		return R.layout.mainscreen_fisso;
	}

	@Override
	protected boolean getIsFisso() {
		// Marks this dashboard as the fixed-line variant for the base class.
		return true;
	}

	/**
	 * The in, out and unknown-4G office icons are the three states the office button can show in
	 * this mode.
	 */
	@Override
	protected int getInOfficeIconResource() {
		return R.drawable.selector_btn_ufficio_in;
	}

	@Override
	protected int getOffOfficeIconResource() {
		return R.drawable.selector_btn_ufficio_out;
	}

	@Override
	protected int getUnknown4G_OfficeIconResource() {
		return R.drawable.selector_btn_ufficio_non_so;
	}

	@Override
	protected int getInAreaTitle() {
		return R.string.dashboard_fisso_inarea_title;
	}

	@Override
	protected int getOffAreaTitle() {
		return R.string.dashboard_fisso_fuoriarea_title;
	}

	@Override
	protected int getInAreaBody() {
		return R.string.dashboard_fisso_inarea_body;
	}

	@Override
	protected int getOffAreaBody() {
		return R.string.dashboard_fisso_fuoriarea_body;
	}


	@Override
	public void onButtonClick(View v) {
	}

	/**
	 * Acts only while reperibilita is 3, that is, availability by program. START_PROGRAM switches
	 * the button to available and STOP_PROGRAM to not available, so the screen follows the program
	 * without waiting for the next resume.
	 */
	private BroadcastReceiver availabilityProgReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			View reperibileButton;
			TextView reperibileLabel;
			// For every other code, broadcasts are ignored, because those modes do not depend on
			// the program's timing.
			if (mGeneralPrefs.getInt("reperibilita", 0) == 3) {
				if (intent.getAction().equalsIgnoreCase(
						"it.vodafone.reteunica.intent.action.START_PROGRAM")) {
					reperibileButton = findViewById(R.id.btn_dashboard_reperibile);
					reperibileButton.setBackgroundResource(R.drawable.selector_btn_reperibile);
					reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
					reperibileLabel.setText(R.string.dashboard_reperibile);
				} else if (intent
						.getAction()
						.equalsIgnoreCase(
								"it.vodafone.reteunica.intent.action.STOP_PROGRAM")) {
					reperibileButton = findViewById(R.id.btn_dashboard_reperibile);
					reperibileButton.setBackgroundResource(R.drawable.selector_btn_non_reperibile);
					reperibileLabel = (TextView) findViewById(R.id.tv_dashboard_reperibile);
					reperibileLabel.setText(R.string.dashboard_nonreperibile);
				}
			}
		}
	};

}
