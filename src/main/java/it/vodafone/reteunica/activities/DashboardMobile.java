/*
 * Runs the dashboard for the mobile number on top of DashboardBaseActivity, which drives the
 * screen and calls back into the getters here for the layout, the ids of the favourites list and
 * buttons, the query type, the office-area icons and texts, and whether the mode is fisso.
 * onResume decides between a first contact-book sync and an automatic one from the "isBootMobile"
 * preference, then closes the screen if no USSD strings are available. onClick first lets the base
 * class handle the click, then serves the mobile-only buttons: the voicemail popup, the switch to
 * fisso, settings, calls, the in-office check and the keypad.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.ReteunicaStatics.USSDStringType;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler.QueryTypes;

import java.util.ArrayList;
import java.util.Date;

/**
 * The mobile dashboard: the counterpart of DashboardFisso for the mobile number. It has no
 * availability button, because the availability USSD codes exist only for fisso.
 */
public class DashboardMobile extends DashboardBaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Both flags are set before super.onCreate, so any use of them while the base class is
		// being created already sees true.
		USSDRefreshEnabled = true;
		performRequests = true;
		super.onCreate(savedInstanceState);
		// The views can be looked up only after super.onCreate has set the screen's layout.
		TextView tv = (TextView) findViewById(R.id.tvTitle);
		tv.setText("MOBILE");

		findViewById(R.id.ibSwitchToFisso).setOnClickListener(this);
		findViewById(R.id.tvSwitchToFisso).setOnClickListener(this);
		findViewById(R.id.ibSettings).setOnClickListener(this);
		findViewById(R.id.btn_dashboard_mobile_inoffice).setOnClickListener(this);
		findViewById(R.id.btn_dashboard_mobile_phonecall).setOnClickListener(this);
		findViewById(R.id.btn_dashboard_mobile_chiamaSegreteria).setOnClickListener(this);
		findViewById(R.id.btn_dashboard_mobile_segreteria).setOnClickListener(this);

		// The id comes from getRubricaButtonLayoutId, so the whole contact-book row acts as one
		// button.
		findViewById(getRubricaButtonLayoutId()).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// As in DashboardFisso, with the mobile keys: the first resume after install or reset
		// asks for a contact-book sync, later resumes only for an automatic sync. The disclaimer
		// stays on, so the first favourites load opens it.
		mRubricaIsToSync = mGeneralPrefs.getBoolean("isBootMobile", true);
		if (mRubricaIsToSync) {
			SharedPreferences.Editor editor = mGeneralPrefs.edit();
			editor.putBoolean("isBootMobile", false);
			// Stores the moment of this first resume, in milliseconds since the epoch, under the
			// mobile key.
			editor.putLong("nowItIsToSyncM", (new Date()).getTime());
			editor.commit();
		} else
			mRubricaIsToAutoSync = true;

		// Without USSD strings the screen cannot work, so a dialog that cannot be dismissed by
		// back or by touching outside offers only OK, which closes the activity.
		if (!mUssdHandler.ussd) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setCancelable(false).setTitle("Errore")
					.setMessage("Stringhe USSD non disponibili")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							DashboardMobile.this.finish();
						}
					}).create();

			alertDialog.show();
		}
	}

	@Override
	protected int getSyncMessageId() {
		return R.string.dashboard_mobile_sync_message;
	}

	@Override
	protected int getFavoritiMobileButtonId() {
		return R.id.btFavMobile;
	}

	@Override
	protected int getFavoritiUfficioButtonId() {
		return R.id.btFavUfficio;
	}

	@Override
	protected int getPreferitiListId() {
		return R.id.lv_dashboard_mobile_preferiti;
	}

	@Override
	protected int getRubricaButtonLayoutId() {
		return R.id.rlRubrica;
	}

	/**
	 * Makes the base class load the mobile favourites rather than the fisso ones.
	 */
	@Override
	protected QueryTypes getQueryType() {
		return QueryTypes.READ_PREFERITI_MOBILE;
	}

	@Override
	public void onClick(View v) {
		// The base class handles the ids shared by both dashboards first; the branches below
		// handle only the mobile ones, and an id that matches none of them does nothing here.
		super.onClick(v);
		int id = v.getId();
		// One editor is opened for every click and committed at the end; only the no-SIM switch to
		// fisso puts a value in it.
		SharedPreferences.Editor edit = mGeneralPrefs.edit();
		if (id == R.id.bt_popup_segreteria_annulla) {
			mShownPopup.cancel();
		} else if (id == R.id.bt_popup_segreteria_attiva) {
			// The same rule as DashboardFisso's popup: a USSD string is queued only for an option
			// whose checked state differs from its saved preference, and the queued strings go
			// out as one batch.
			ArrayList<USSDStringType> ussdStrings = new ArrayList<USSDStringType>();
			// For example, with "sempre" ticked and its preference false, SEGRETERIA_SEMPRE_MOBILE
			// is queued; with it unticked and the preference true,
			// SEGRETERIA_DISATTIVA_SEMPRE_MOBILE is queued; if box and preference agree, nothing
			// is queued for that option.
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_sempre)).isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaMobileSempre", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_SEMPRE_MOBILE);
			} else if (mGeneralPrefs.getBoolean("segreteriaMobileSempre", false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_SEMPRE_MOBILE);
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_senzarisposta))
					.isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaMobileNorisp", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_NORISPOSTA_MOBILE);
			} else if (mGeneralPrefs.getBoolean("segreteriaMobileNorisp", false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_NORISPOSTA_MOBILE);
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_occupato))
					.isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaMobileOccupato", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_OCCUPATO_MOBILE);
			} else if (mGeneralPrefs.getBoolean("segreteriaMobileOccupato",
					false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_OCCUPATO_MOBILE);
			if (((CheckBox) mSegreteriaPopup
					.findViewById(R.id.cb_popup_segreteria_spento))
					.isChecked()) {
				if (!mGeneralPrefs.getBoolean("segreteriaMobileSpento", false))
					ussdStrings
							.add(USSDStringType.SEGRETERIA_SPENTO_MOBILE);
			} else if (mGeneralPrefs.getBoolean("segreteriaMobileSpento", false))
				ussdStrings
						.add(USSDStringType.SEGRETERIA_DISATTIVA_SPENTO_MOBILE);
			// If no box changed, no USSD request goes out and the popup simply closes.
			if (ussdStrings.size() > 0) {
				sendUssdString(ussdStrings);
			}
			// The saved preferences are left unchanged here.
			mShownPopup.cancel();
		} else if (id == R.id.ibVodafone) {
			// Opened without the "disclaimer" extra, so Disclaimer only shows the text, without
			// accept or decline buttons.
			startActivity(new Intent(getApplicationContext(), Disclaimer.class));
			overridePendingTransition(R.anim.activity_from_below,	R.anim.activity_to_below);
		} else if (id == R.id.ibSwitchToFisso
				|| id == R.id.tvSwitchToFisso) {
			// In no-SIM mode the switch to the fisso dashboard happens locally and the choice is
			// saved. Otherwise it is requested by USSD, and this screen stays open until the
			// result is handled.
			if (ReteunicaStatics.RUN_WITHOUT_SIM) {
				startActivity(new Intent(getApplicationContext(),
						DashboardFisso.class));
				// Records fisso as the chosen dashboard before this screen closes.
				edit.putBoolean("dashboardFisso", true);
				edit.commit();
				// Finishing keeps the mobile dashboard from staying in the back stack under the
				// fisso one.
				finish();
				overridePendingTransition(R.anim.activity_from_left,
						R.anim.activity_to_right);
			} else
				sendUssdString(USSDStringType.SWITCH_TO_FISSO, null);
		} else if (id == R.id.ibSettings) {
			Intent screen = new Intent(getApplicationContext(),
					ConfiguraServizi.class);
			// Tells the settings screen it was opened from the mobile dashboard.
			screen.putExtra("modeFissoOn", false);
			startActivity(screen);
			overridePendingTransition(R.anim.activity_from_below,
					R.anim.activity_to_below);
		} else if (id == R.id.btn_dashboard_mobile_segreteria) {
			// The popup shows the options as last saved.
			((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_sempre))
					.setChecked(mGeneralPrefs.getBoolean("segreteriaMobileSempre", false));
			((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_spento))
					.setChecked(mGeneralPrefs.getBoolean("segreteriaMobileSpento", false));
			((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_occupato))
					.setChecked(mGeneralPrefs.getBoolean("segreteriaMobileOccupato", false));
			((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_senzarisposta))
					.setChecked(mGeneralPrefs.getBoolean("segreteriaMobileNorisp", false));
			// mShownPopup tracks the open popup, so its cancel and confirm buttons close the right
			// dialog.
			mShownPopup = mSegreteriaPopup;
			mShownPopup.show();
		} else if (id == R.id.btn_dashboard_mobile_chiamaSegreteria) {
			// The voicemail number is read from the string resources and passed to the base
			// class's call helper.
			callPhoneNumber(getResources().getString(
					R.string.dashboard_numerosegreteria));
		} else if (id == R.id.btn_dashboard_mobile_inoffice) {
			// Cell checks need coarse location.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
				// Returning early skips checkCells when the permission is missing; the editor has
				// nothing to commit on this path.
				return;
			}
			mOfficeHandler.checkCells();
		} else if (id == R.id.btn_dashboard_mobile_phonecall) {
			startActivity(new Intent(getApplicationContext(), Tastierino.class));
			overridePendingTransition(R.anim.activity_from_below,
					R.anim.activity_to_below);
		}
		edit.commit();
	}

	@Override
	protected int getOfficeAreaId() {
		return R.id.btn_dashboard_mobile_inoffice;
	}

	@Override
	protected int getOfficeAreaTextViewId() {
		return R.id.tv_dashboard_mobile_inofficetext;
	}

	@Override
	protected int getScreenLayout() {
		return R.layout.mainscreen_mobile;
	}

	@Override
	protected boolean getIsFisso() {
		// false selects the mobile behaviour wherever the base class asks which mode it is in.
		return false;
	}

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
		return R.string.dashboard_mobile_inarea_title;
	}

	@Override
	protected int getOffAreaTitle() {
		return R.string.dashboard_mobile_fuoriarea_title;
	}

	@Override
	protected int getInAreaBody() {
		return R.string.dashboard_mobile_inarea_body;
	}

	@Override
	protected int getOffAreaBody() {
		return R.string.dashboard_mobile_fuoriarea_body;
	}

	@Override
	public void onButtonClick(View v) {
	}

}
