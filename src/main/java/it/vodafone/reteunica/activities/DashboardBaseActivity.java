/*
 * Base screen for the dashboards: subclasses supply layout ids, icons, strings and the starting
 * favorites query through the abstract getters, and this class wires them into popups, the
 * favorites list, the address-book button and the office-area indicator. onCreate builds every
 * dialog and listener, and onResume starts a favorites query with this activity as its result
 * handler; setQueryResult then either opens the disclaimer or binds a new list adapter.
 * mDefaultQueryType is the shared state that links them: it is set lazily from getQueryType,
 * replaced by the mobile/office tab buttons, and read again when choosing which address-book
 * listener to bind. Leaving goes through an exit popup that sends a USSD string, and server
 * answers come back through setJsonResult. EventBus registration runs from onResume to onStop, so
 * finished auto-syncs reload the list only while the screen is visible.
 */
package it.vodafone.reteunica.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import it.vodafone.reteunica.AppDelegate;
import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.adapters.PreferitiCursorAdapter;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler;
import it.vodafone.reteunica.content.DeviceContactsObserver;
import it.vodafone.reteunica.content.NetOfficeAreaHandler;
import it.vodafone.reteunica.content.UssdToServerAsyncTask;
import it.vodafone.reteunica.services.RubricaAutoSyncService;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * onCreate looks up views by the subclass ids right after super.onCreate, so the layout holding
 * those views must already be set by the time it returns.
 */
public abstract class DashboardBaseActivity extends ReteunicaBaseActivity implements View.OnClickListener, DatabaseQueryResultHandler, JsonRequestResult{

	/**
	 * Built once in onCreate and reused; their OK buttons cancel them through these fields.
	 */
	protected AlertDialog mInOfficePopup, mOutOfOfficePopup, mUnknownOfficePopup, mSyncPopup;
	/**
	 * Both generic popup buttons in onClick cancel mShownPopup, so it has to hold a dialog before
	 * either button can be pressed.
	 */
	protected Dialog mSegreteriaPopup, mReperibilitaPopup, mShownPopup;
	protected AlertDialog mExitPopup;
	
	protected PreferitiCursorAdapter mPreferitiAdapter;
	protected NetOfficeAreaHandler mOfficeHandler = null;
	
	/**
	 * Starts true, but onCreate replaces the icon it chose with the unknown state; only setInArea
	 * changes it afterwards.
	 */
	protected boolean mInOffice = true;
	protected boolean is4GConnection = false;
	protected boolean mIsAuthed = false;
	protected boolean mRubricaIsToSync = false;
	protected boolean mRubricaIsToAutoSync = false;
	/**
	 * While true, the next setQueryResult opens the disclaimer instead of binding the list; it is
	 * cleared there, so the following query binds normally.
	 */
	protected boolean mDisclaimer =  true;
	
	/**
	 * Null until the first reloadFavoritesList fills it from getQueryType; the tab buttons
	 * overwrite it, and the lazy default never replaces a value that is already set.
	 */
	private DatabaseReadQueryHandler.QueryTypes mDefaultQueryType = null;

	/**
	 * Opens the contact list in mobile mode; bound to the address-book button whenever the mobile
	 * favorites are shown.
	 */
	private View.OnClickListener mShowRubricaMobileOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent shoeRubrica = new Intent(getApplicationContext(), RubricaElenco.class);
			shoeRubrica.putExtra("modeFissoOn", false);
			startActivity(shoeRubrica);
			overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
		}
	};
	
	/**
	 * Same as the mobile listener but with modeFissoOn set to true; bound when the office
	 * favorites are shown.
	 */
	private View.OnClickListener mShowRubricaFissoOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent shoeRubrica = new Intent(getApplicationContext(), RubricaElenco.class);
			shoeRubrica.putExtra("modeFissoOn", true);
			startActivity(shoeRubrica);
			overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initReperibilitaPopup reads the stored "reperibilita" value only here, so a change saved
		// later is not reflected in its radio buttons until the activity is created again.
		initSegreteriaPopup();
		initInOfficePopup();
		initOutOfOfficePopup();
		initReperibilitaPopup();
		initUnknownAreaOfficePopup();
		initSyncPopup();

		((ListView)findViewById(getPreferitiListId())).setOnItemClickListener(mOnPreferitoListener);
		
		// mInOffice is still true here, so this always shows the in-office icon and text, and
		// setUnknowInOffice below then replaces them.
		findViewById(getOfficeAreaId()).setBackgroundResource( mInOffice ? getInOfficeIconResource() : getOffOfficeIconResource());
		
		if (findViewById(getOfficeAreaTextViewId()) != null)
			((TextView)findViewById(getOfficeAreaTextViewId())).setText(mInOffice ? R.string.dashboard_inoffice : R.string.dashboard_offoffice);

		findViewById(R.id.ibVodafone).setOnClickListener(this);
		
		initExitPopup();

		// Only when the static flag is set is this activity registered as the USSD server listener
		// whose answers reach setJsonResult.
		if (ReteunicaStatics.useUssdServerApi) 
			setUssdToServerRequestListener(this);	
		
		int mobButtonId = getFavoritiMobileButtonId();
		int fisButtonId = getFavoritiUfficioButtonId();

	    findViewById(mobButtonId).setOnClickListener(this);
	    findViewById(fisButtonId).setOnClickListener(this);
		// Shows the unknown-area icon and text until setInArea reports a real result.
		setUnknowInOffice();
		
		// Created last, after all views and popups exist, with this activity passed as both
		// arguments.
		mOfficeHandler = new NetOfficeAreaHandler(this, this); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so that favorites changed on other screens appear when
		// returning.
		reloadFavoritesList();
		// The tutorial opens on each resume until the "tutorialHasBeenPresented" preference
		// becomes true; nothing in this class writes it.
		if (!mGeneralPrefs.getBoolean("tutorialHasBeenPresented", false))
			startActivity(new Intent(this, TutorialActivity.class));
		// onResume can run many times between stops, and greenrobot EventBus throws when the same
		// subscriber registers twice, hence the check.
		if (!EventBus.getDefault().isRegistered(this))
			EventBus.getDefault().register(this);
	}

	@Subscribe
	public void rubricaAutoSyncComplete(RubricaAutoSyncService.RubricaAutoSyncCompleteEvent event) {
		// Re-draw the list as the auto sync might have changed the favorites
		reloadFavoritesList();
	}

	/**
	 * Each call builds a new query handler with this activity as result receiver, so the cursor
	 * ends up in setQueryResult.
	 */
	public void reloadFavoritesList() {
		if (mDefaultQueryType == null)
			mDefaultQueryType = getQueryType();
		
		DatabaseReadQueryHandler mMeInterface = new DatabaseReadQueryHandler(getDbInterface(), null, this);
		mMeInterface.executeQuery(mDefaultQueryType);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the registration in onResume; events posted while stopped are missed, and the
		// reload in onResume covers them.
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Both buttons route to this activity's onClick listener.
	 */
	protected void initSegreteriaPopup() {
		
		mSegreteriaPopup = new Dialog(this);
		
		mSegreteriaPopup.setContentView(R.layout.popup_segreteria);
		
		mSegreteriaPopup.setTitle(R.string.dashboard_attivasegreteria_title);
		
		((TextView) mSegreteriaPopup.findViewById(R.id.tv_popup_segreteria_message)).setText(R.string.dashboard_attivasegreteria_body);
		((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_sempre)).setText(R.string.dashboard_attivasegreteria_devia);
		((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_spento)).setText(R.string.dashboard_attivasegreteria_spento);
		((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_occupato)).setText(R.string.dashboard_attivasegreteria_occupato);
		((CheckBox) mSegreteriaPopup.findViewById(R.id.cb_popup_segreteria_senzarisposta)).setText(R.string.dashboard_attivasegreteria_senzarisposta);
		
		((Button) mSegreteriaPopup.findViewById(R.id.bt_popup_segreteria_annulla)).setText(R.string.generic_annulla);
		((Button) mSegreteriaPopup.findViewById(R.id.bt_popup_segreteria_attiva)).setText(R.string.dashboard_attivasegreteria_attiva);
		
		((Button) mSegreteriaPopup.findViewById(R.id.bt_popup_segreteria_annulla)).setOnClickListener(this);
		((Button) mSegreteriaPopup.findViewById(R.id.bt_popup_segreteria_attiva)).setOnClickListener(this);
		
	}
	
	/**
	 * Not cancelable, so only the OK button closes it; the same pattern holds for the
	 * out-of-office and unknown-area popups.
	 */
	private void initInOfficePopup() {
		
		mInOfficePopup = 
				new AlertDialog.Builder(this)
				.setTitle( getInAreaTitle() )
				.setMessage( getInAreaBody() )
				.setCancelable(false)
				.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mInOfficePopup.cancel();							
					}
				})
				.create();				
	}
	
    private void initOutOfOfficePopup() {
		
    	mOutOfOfficePopup = 
				new AlertDialog.Builder(this)
				.setTitle( getOffAreaTitle() )
				.setMessage( getOffAreaBody() )
				.setCancelable(false)
				.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mOutOfOfficePopup.cancel();							
					}
				})
				.create();				
	}
	
	/**
	 * Title bar removed and custom fonts applied to the whole decor view before the texts are set.
	 */
	@SuppressWarnings("deprecation")
	protected void initReperibilitaPopup() {
		
		mReperibilitaPopup = new Dialog(this);
	     mReperibilitaPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mReperibilitaPopup.setContentView(R.layout.popup_reperibile);
		((Button) mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn2)).setTypeface(Typeface.DEFAULT);
		((Button) mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn2)).setTextColor(Color.parseColor("#b625a4"));
		
		ReteunicaBaseActivity.setCustomFonts(mReperibilitaPopup.getWindow().getDecorView());
		((TextView) mReperibilitaPopup.findViewById(R.id.tv_popup_title)).setText(R.string.dashboard_reperibilita_title);
		((TextView) mReperibilitaPopup.findViewById(R.id.tv_popup_generic_message)).setText(R.string.dashboard_reperibilita_body);
		((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio0)).setText(R.string.dashboard_reperibilita_sempre);
		((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio1)).setText(R.string.dashboard_reperibilita_mai);
		((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio2)).setText(R.string.dashboard_reperibilita_area);
		((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_reperibile_programma)).setText(R.string.dashboard_reperibilita_programma);
		((Button) mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn1)).setText(R.string.generic_annulla);
		((Button) mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn2)).setText(R.string.dashboard_attivasegreteria_attiva);

		((Button) mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn1)).setOnClickListener(this);
		((Button) mReperibilitaPopup.findViewById(R.id.bt_popup_generic_btn2)).setOnClickListener(this);
		
		// Stored codes do not follow radio order: 0 checks radio0, 1 checks radio2, 2 checks
		// radio1 and 3 checks the schedule radio; any other value leaves none checked.
		int reperibilita = mGeneralPrefs.getInt("reperibilita", 0);
		
		switch (reperibilita) {
		case 0:
			((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio0)).setChecked(true);
			break; 
		case 1:
			((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio2)).setChecked(true);
			break;
		case 2:
			((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_generic_radio1)).setChecked(true);
			break;
		case 3:
			((RadioButton) mReperibilitaPopup.findViewById(R.id.rb_popup_reperibile_programma)).setChecked(true);
			break;
		default:
			break;
		}
	}
	
    private void initUnknownAreaOfficePopup() {	
    	
    	mUnknownOfficePopup = 
				new AlertDialog.Builder(this)
				.setTitle(R.string.dashboard_unknown_area_title)
				.setMessage(R.string.dashboard_unknown_area_body)
				.setCancelable(false)
				.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mUnknownOfficePopup.cancel();							
					}
				})
				.create();			
	}
	
	/**
	 * Dispatches by view id: the two generic popup buttons cancel the shown popup, and the two
	 * favorites buttons switch between the mobile and office lists.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if ( viewId == R.id.bt_popup_generic_btn1 ) {
			mShownPopup.cancel();
		}
		else if ( viewId == R.id.bt_popup_generic_btn2 ) {
			mShownPopup.cancel();
		}
		else if ( viewId == getFavoritiMobileButtonId() ) {
			
			int mobButtonId = getFavoritiMobileButtonId();
			int fisButtonId = getFavoritiUfficioButtonId();
			// The selected tab gets the gold background and the other one the neutral one; the
			// office branch mirrors this.
			findViewById(mobButtonId).setBackgroundResource(R.drawable.favorite_pirate_gold_button_bg);
			findViewById(fisButtonId).setBackgroundResource(R.drawable.favorite_boulder_button_bg);
			
			findViewById(getRubricaButtonLayoutId()).setOnClickListener(mShowRubricaMobileOnClickListener);
			
			// Set before reloading so the lazy default in reloadFavoritesList keeps it and
			// setQueryResult binds the matching address-book listener.
			mDefaultQueryType = DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_MOBILE; 
			reloadFavoritesList();	
		}
		else if ( viewId == getFavoritiUfficioButtonId() ) {
			
			int mobButtonId = getFavoritiMobileButtonId();
			int fisButtonId = getFavoritiUfficioButtonId();
			findViewById(mobButtonId).setBackgroundResource(R.drawable.favorite_boulder_button_bg);
			findViewById(fisButtonId).setBackgroundResource(R.drawable.favorite_pirate_gold_button_bg);
			
			findViewById(getRubricaButtonLayoutId()).setOnClickListener(mShowRubricaFissoOnClickListener);
			
			mDefaultQueryType = DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_FISSA;
			reloadFavoritesList();	
		}
	}
	
	/**
	 * Opens the contact card for the tapped favorite.
	 */
	private AdapterView.OnItemClickListener mOnPreferitoListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter,	View v, int index, long id) {
			
			SQLiteCursor cursor = (SQLiteCursor) mPreferitiAdapter.getCursor();
			// Uses the row view's tag rather than the index argument as the cursor position, so
			// the adapter must tag each row with an Integer.
			cursor.moveToPosition((Integer) v.getTag());		
			
			Intent showScheda = new Intent(getApplicationContext(), RubricaSchedaContatto.class);
			showScheda.putExtra("IDscheda", cursor.getInt(cursor.getColumnIndex("_id")));	
			showScheda.putExtra("preferito", true);
			// Any nonzero "rete" turns office mode on, for example rete 2 gives true; the raw
			// value is also passed separately.
			showScheda.putExtra("modeFissoOn", (cursor.getInt(cursor.getColumnIndex("rete")) != 0));
			showScheda.putExtra("rete", cursor.getInt(cursor.getColumnIndex("rete")));
			startActivity(showScheda);
			overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
		}
	};
	
	/**
	 * Subclass hooks: layout and view ids, icon and string resources, the starting query and the
	 * fixed/mobile mode.
	 */
	@Override
	protected abstract int getScreenLayout();

	protected abstract int getPreferitiListId();
	
	protected abstract int getOfficeAreaId();
	
	protected abstract int getOfficeAreaTextViewId();
	
	protected abstract int getInOfficeIconResource();

	protected abstract int getOffOfficeIconResource();
	
	protected abstract int getUnknown4G_OfficeIconResource();
	
	protected abstract int getInAreaTitle();
	
	protected abstract int getOffAreaTitle();
	
	protected abstract int getInAreaBody();

	protected abstract int getOffAreaBody();
	
	protected abstract int getSyncMessageId();
	
	protected abstract DatabaseReadQueryHandler.QueryTypes getQueryType();

	protected abstract boolean getIsFisso();
	
	protected abstract int getFavoritiMobileButtonId();
	
	protected abstract int getFavoritiUfficioButtonId();
	
	protected abstract int getRubricaButtonLayoutId();
	
	@Override
	public abstract void onButtonClick(View v);

	/**
	 * Called with the favorites cursor; resets boot state, handles the one-time disclaimer, shows
	 * sync prompts, then binds the list.
	 */
	@Override
	public void setQueryResult(SQLiteCursor cursor) {
		
		mIsAuthed = mGeneralPrefs.getBoolean("auth", false);
		if (mProgressDialog != null)
			mProgressDialog.cancel();
		
		// "isBoot" is cleared on every result, including the disclaimer path.
		SharedPreferences.Editor spe = mGeneralPrefs.edit();
		spe.putBoolean("isBoot", false);
		spe.commit();
		
		// On the first result the cursor is closed rather than bound, since the list is not filled
		// on this pass; request code 426 is matched in onActivityResult.
		if(mDisclaimer) {
			Intent showDisclaimer = new Intent(getApplicationContext(), Disclaimer.class);
			showDisclaimer.putExtra("disclaimer", true);
			startActivityForResult(showDisclaimer, 426);
			overridePendingTransition(R.anim.activity_from_below, R.anim.activity_to_below);
			mDisclaimer = false;
			// Opening the disclaimer always resets reperibilita to 0, which is the first radio in
			// the popup.
			spe.putInt("reperibilita", 0);
			spe.commit();
			if (cursor != null)
				cursor.close();
			return;
		}
		
		// Sync prompts appear only for authenticated users; a pending manual sync wins, and
		// auto-sync is only allowed when the app delegate reports a return from background.
		if (mIsAuthed) {
			if (mRubricaIsToSync) {
				mSyncPopup.show();
				mRubricaIsToSync = false;
			}
			else if (mRubricaIsToAutoSync && AppDelegate.instance.appWasInBackground()) {
				AppDelegate.instance.rubricaCanAutoSync = true;
				mRubricaIsToAutoSync = false;
			}
		}

		// The adapter being replaced closes its cursor; nothing reads it any more.
		if (mPreferitiAdapter != null)
			mPreferitiAdapter.changeCursor(null);
		// A fresh adapter per query; the list is re-pointed at it right after.
		mPreferitiAdapter = new PreferitiCursorAdapter(this, cursor);
		((ListView)findViewById(getPreferitiListId())).setAdapter(mPreferitiAdapter);
		
		// Any query type other than READ_PREFERITI_FISSA, including the subclass default, binds
		// the mobile address-book listener.
		if ( mDefaultQueryType == DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_FISSA)
			findViewById(getRubricaButtonLayoutId()).setOnClickListener(mShowRubricaFissoOnClickListener);
		else 
			findViewById(getRubricaButtonLayoutId()).setOnClickListener(mShowRubricaMobileOnClickListener);

	}
	
	/**
	 * Handles the disclaimer result started with code 426.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 426) {
			
			// RESULT_FIRST_USER stores "isBootMobile" and closes the dashboard; any other code,
			// including a plain back press (RESULT_CANCELED), opens the tutorial.
			if (resultCode ==  Activity.RESULT_FIRST_USER) {
				SharedPreferences.Editor spe = mGeneralPrefs.edit();
				spe.putBoolean("isBootMobile", true);
				spe.commit();
				finish();
			}
			else {
				startActivity(new Intent(this, TutorialActivity.class));
			}
			
		}
	}
	
	/**
	 * Persists the area flag and resets the 4G flag in one commit, refreshes notifications, then
	 * redraws the indicator.
	 */
	public void setInArea(boolean flag) {
		Log.e("AREA", "isInArea: " + flag);
		mInOffice = flag;
		SharedPreferences.Editor editor = mGeneralPrefs.edit();
		editor.putBoolean("inAreaUfficio", mInOffice);
		is4GConnection = false;
		editor.putBoolean("connessoCella4G", is4GConnection);
		editor.commit();
		notificationHandler.controlReteUnicaNotifications();
		
		// is4GConnection was set to false just above, so the in/out branch is the one taken here.
		if (is4GConnection){
			findViewById(getOfficeAreaId()).setBackgroundResource(getUnknown4G_OfficeIconResource());
			if (findViewById(getOfficeAreaTextViewId()) != null)
				((TextView)findViewById(getOfficeAreaTextViewId())).setText(R.string.dashboard_office_area_unknown_4g);	
		}
		else {
			findViewById(getOfficeAreaId()).setBackgroundResource( mInOffice ? getInOfficeIconResource() : getOffOfficeIconResource());
			if (findViewById(getOfficeAreaTextViewId()) != null)
				((TextView)findViewById(getOfficeAreaTextViewId())).setText(mInOffice ? R.string.dashboard_inoffice : R.string.dashboard_offoffice);	
		}
	}
	
	/**
	 * With a working mobile data connection, back shows the exit popup instead of leaving.
	 */
	@Override
	public void onBackPressed() {
		if (isMobileDataConnectionOk())
			mExitPopup.show();
		else {
			super.onBackPressed();
			// Without a SIM the contacts observer is unregistered once the default back handling
			// has run.
			if (ReteunicaStatics.RUN_WITHOUT_SIM) DeviceContactsObserver.getInstance().unregisterAsContentObserver();
		}
		
	}
	
	/**
	 * Each button sends its exit USSD string; if sending throws, the activity finishes, otherwise
	 * the popup closes and the reply comes back through setJsonResult.
	 */
	private void initExitPopup() {
	
		mExitPopup = new AlertDialog.Builder(this)
		.setCancelable(true)
		.setTitle(R.string.dashboard_exit_title)
		.setMessage(R.string.dashboard_exit_message)
		.setPositiveButton(R.string.dashboard_exit_fisso, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					sendUssdString(ReteunicaStatics.USSDStringType.EXIT_FISSO, null);
					mExitPopup.cancel();
				} catch (Exception e) {
					finish();
				}				
			}
		})
		.setNegativeButton(R.string.dashboard_exit_mobile, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					sendUssdString(ReteunicaStatics.USSDStringType.EXIT_MOBILE, null);
					mExitPopup.cancel();
				} catch (Exception e) {
					finish();
				}					
			}
		})
		.create();		
	}
	
	/**
	 * OK opens the sync screen, taking its mode from the "dashboardFisso" preference rather than
	 * from the selected tab.
	 */
	private void initSyncPopup() {
		
		mSyncPopup =
				new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.dashboard_sync_title)
				.setMessage(getSyncMessageId())
				.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						Intent i = new Intent(getApplicationContext(), RubricaSyncActivity.class);
						i.putExtra("modeFissoOn", mGeneralPrefs.getBoolean("dashboardFisso", false));
						startActivity(i);
						mSyncPopup.cancel();					
					}
				})
				.setNegativeButton(R.string.generic_annulla, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSyncPopup.cancel();
					}
				})
				.create();		
	}
	
	/**
	 * The unknown state uses the same icon and text as the 4G case in setInArea.
	 */
	public void setUnknowInOffice() {
			findViewById(getOfficeAreaId()).setBackgroundResource(getUnknown4G_OfficeIconResource());
			if (findViewById(getOfficeAreaTextViewId()) != null)
				((TextView)findViewById(getOfficeAreaTextViewId())).setText(R.string.dashboard_office_area_unknown_4g);	
	}
	
	/**
	 * Reads Java objects stored directly in the JSONObject: "Data" as a list of USSD types and
	 * "Risultato" as a result enum; any exception from these lookups or casts ends the method
	 * silently.
	 */
	@Override
	public void setJsonResult(JSONObject json) {
		try {
			
			@SuppressWarnings("unchecked")
			ArrayList<ReteunicaStatics.USSDStringType> usstringtypes = (ArrayList<ReteunicaStatics.USSDStringType>) json.get("Data");
			String result = null;
			// Preferences are saved for every type before the result is checked, and only the
			// message of the last type is kept, for example [EXIT_MOBILE, X] shows X's message.
			if (usstringtypes != null)
				for (ReteunicaStatics.USSDStringType type : usstringtypes) {
					result = savePreferencesAndGetResultMsg(type);
				}
				
			UssdToServerAsyncTask.USSDResultValue value = (UssdToServerAsyncTask.USSDResultValue) json.get("Risultato");
			
			switch (value) {
			case RESULT_OK:
				
				// A successful reply that includes either exit type sets performRequests.
				for (ReteunicaStatics.USSDStringType type : usstringtypes) {
					if (type == ReteunicaStatics.USSDStringType.EXIT_MOBILE || type == ReteunicaStatics.USSDStringType.EXIT_FISSO) {
						performRequests = true;
					}
				}
				
				if (result != null)		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				break;
			// On failure or error the server message is shown, or the generic connection error
			// when it is empty, and the dashboard then closes.
			case RESULT_FAIL:
			case RESULT_ERROR:				
				String message = json.getString("Messaggio");
				Toast.makeText(this, message==null||message.length() == 0?getString(R.string.generic_connection_error_message):message, Toast.LENGTH_LONG).show();
				finish();

			default:
				break;
			}
			
		}
		catch (Exception e) {						
		}

		
	}
	
}
