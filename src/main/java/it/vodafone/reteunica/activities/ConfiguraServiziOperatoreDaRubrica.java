/*
 * Lets the user pick a phone number from the fixed or mobile address book in the local database
 * and hands it back to the calling activity. The "modeFissoOn" extra chooses which book each list
 * query reads. Typing in the search field re-queries that book with a name-prefix filter. Clicking
 * a contact sets mState to SCELTA_PHONES and queries that contact's numbers. Results come back
 * through setQueryResult, which uses mState to decide whether a cursor fills the list or the
 * number chooser. Picking a number returns it in the "csnrrubrica" extra with RESULT_OK.
 */
package it.vodafone.reteunica.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.adapters.RubricaSceltaServiziCursorAdapter;
import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler.QueryTypes;

import java.util.ArrayList;

public class ConfiguraServiziOperatoreDaRubrica extends ReteunicaBaseActivity implements AdapterView.OnItemClickListener, DatabaseQueryResultHandler, TextWatcher{

	@Override
	protected int getScreenLayout() {
		
		return R.layout.screen_rubrica;
	}

	private AlertDialog mScegliNumeroPopup;
	private ArrayList<String> mPhones;
	private DatabaseHelper mDbInterface;
	private String mNumber;
	private RubricaSceltaServiziCursorAdapter mRubricaAdapter;
	
	/**
	 * Decides how the next query result is read. Only getPhoneNumbers sets SCELTA_PHONES, and
	 * setQueryResult resets it to SCELTA_INIT as soon as that result arrives.
	 */
	SceltaStates mState = SceltaStates.SCELTA_INIT;
	private Boolean mIsFissoOn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra this defaults to false, so the mobile book is shown.
		mIsFissoOn = this.getIntent().getBooleanExtra("modeFissoOn", false);
		// Stays on screen until the first query result reaches setQueryResult, which cancels it.
		mProgressDialog = ProgressDialog.show(this, getResources().getText(R.string.generic_progress_title),
				  getResources().getText(R.string.generic_progress_body));
		mDbInterface = DatabaseHelper.getInstance(this);
		((EditText)this.findViewById(R.id.et_rubrica_ricerca)).addTextChangedListener(this);
		//hide layout medio
		((Button)this.findViewById(R.id.bt_rubrica_gestione)).setVisibility(View.GONE);
		((Button)this.findViewById(R.id.bt_rubrica_sync_conferma)).setVisibility(View.GONE);
		((Button)this.findViewById(R.id.bt_rubrica_sync_selezionatutti)).setVisibility(View.GONE);
		//hide settings button
		this.findViewById(R.id.ibSettings).setVisibility(View.INVISIBLE);
		((TextView)this.findViewById(R.id.tvTitle)).setText("SELEZIONA");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Querying here instead of in onCreate reloads the list each time the screen comes back to
		// the foreground.
		if(mIsFissoOn){
			new DatabaseReadQueryHandler(mDbInterface, null, this).executeQuery(QueryTypes.READ_RUBRICA_FISSA);
		}
		else{
			new DatabaseReadQueryHandler(mDbInterface, null, this).executeQuery(QueryTypes.READ_RUBRICA_MOBILE);
		}
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		//animazione
		this.overridePendingTransition(R.anim.activity_from_left, R.anim.activity_to_right);
	}
	
	/**
	 * The state must change before the query starts so that its result is read as phone numbers
	 * and not as a contact list.
	 */
	private void getPhoneNumbers(int id){
		mState = SceltaStates.SCELTA_PHONES;
		new DatabaseReadQueryHandler(mDbInterface, id, this).executeQuery(QueryTypes.READ_CONTATTO);
	}
	
	private void initScegliNumeroPopup(){
		
		String[] phonesTemp = new String[mPhones.size()];
		mScegliNumeroPopup = new AlertDialog.Builder(this)
				.setTitle(
						R.string.configuraservizi_sceglinumero_title)
				.setItems(
						mPhones.toArray(phonesTemp),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {

								mNumber = mPhones.get(which);
								mScegliNumeroPopup.cancel();
								returnPhone();
							}
						}).create();

		
	}
	
	
	private void returnPhone(){
		// Reusing the launching intent sends its original extras back to the caller together with
		// the chosen number.
		Intent returnIntent = this.getIntent();
		returnIntent.putExtra("csnrrubrica", mNumber);
		setResult(Activity.RESULT_OK,returnIntent);     
		finish();
		//animazione
		this.overridePendingTransition(R.anim.activity_from_left, R.anim.activity_to_right);
		
	}
	
	@Override
	public synchronized void setQueryResult(SQLiteCursor result) {
		
		if (null != mProgressDialog)
        {
            mProgressDialog.cancel();
        }
		
		if(mState == SceltaStates.SCELTA_PHONES){
			// Only this result holds phone numbers; later results are contact lists again.
			mState = SceltaStates.SCELTA_INIT;
			mPhones = new ArrayList<String>();
			// With a null result no dialog appears, but the state has already been reset, so the
			// list stays usable.
			if(result != null){
				while (result.moveToNext()){
					if (result.getString(result.getColumnIndex("numero")) != null) {
						String number = result.getString(result.getColumnIndex("numero"));
						// Every "D" is stripped, so "D0612345" becomes "0612345"; rows whose
						// number is null are skipped.
						number = number.replace("D", "");
						mPhones.add(number);
					}
				}
				result.close();
				initScegliNumeroPopup();
				mScegliNumeroPopup.show();
				
			}
		}else{

				// The adapter and click listener are set up once; later list results only swap the
				// cursor, and changeCursor closes the previous one.
				if(mRubricaAdapter == null){
					mRubricaAdapter = new RubricaSceltaServiziCursorAdapter( this,result);
					((ListView)this.findViewById(R.id.lv_rubrica_listacontatti)).setAdapter(mRubricaAdapter);
					((ListView)this.findViewById(R.id.lv_rubrica_listacontatti)).setOnItemClickListener(this);					
				}else{
					mRubricaAdapter.changeCursor(result)	;
				}
				mRubricaAdapter.notifyDataSetChanged();
				
			}
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		if(s.length() > 0){
			// escape quotes so the typed text stays inside the SQL literal
			String filter = s.toString().replace("'", "''");
			// Typing O'Br gives "familyName LIKE 'O''Br%' OR givenName LIKE 'O''Br%'", a prefix
			// match on either name.
			String condition = "familyName LIKE '" + filter + "%'";
			condition += " OR givenName LIKE '" + filter + "%'";
			new DatabaseReadQueryHandler(mDbInterface, condition, this).executeQuery(mIsFissoOn ? QueryTypes.READ_RUBRICA_FISSA_WITHCONDITION : QueryTypes.READ_RUBRICA_MOBILE_WITHCONDITION);
		}
		else{
			// Clearing the field runs the unfiltered query again, restoring the full list.
			new DatabaseReadQueryHandler(mDbInterface, null, this).executeQuery(mIsFissoOn ? QueryTypes.READ_RUBRICA_FISSA : QueryTypes.READ_RUBRICA_MOBILE);
		}
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The row id is the contact's _id, which the cursor adapter reads from the cursor.
		this.getPhoneNumbers((int)id);
	}
	
	private enum SceltaStates{
		SCELTA_INIT,
		SCELTA_PHONES
	}

	/**
	 * No button on this screen triggers an action.
	 */
	@Override
	public void onButtonClick(View v) {
		
		
	}

}
