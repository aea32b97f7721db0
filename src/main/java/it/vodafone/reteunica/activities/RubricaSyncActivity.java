/*
 * Lets the user download an address book, fixed-line or mobile by the "modeFissoOn" extra, choose
 * contacts from it and import them. The Importa button starts a RubricaSyncManager download with
 * the typed filter. The manager answers through the delegate methods, and onDownloadComplete shows
 * the rows with a checkbox each. Checkbox and select-all changes edit the id list mIdToUpdate
 * shared with the adapter, and the confirm button passes that list to importRubrica, whose
 * completion closes the screen; errors show an alert that also closes it.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.adapters.RubricaImportCursorAdapter;
import it.vodafone.reteunica.content.RubricaSyncManager;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

public class RubricaSyncActivity extends ReteunicaBaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener, RubricaSyncManager.RubricaSyncManagerDelegate{

    private boolean mIsFisso = false;
	
	/**
	 * Downloaded contacts; positions in it are the checkbox tags, and finish closes it.
	 */
	private SQLiteCursor mRubricaCursor;
	
	private RubricaImportCursorAdapter mRubricaAdapter;
	
	/**
	 * Ids of the checked contacts, handed to the adapter and then to importRubrica; replaced by a
	 * new empty list on each download and on deselect-all.
	 */
	private ArrayList<Integer> mIdToUpdate;
	
    /**
     * Created by initializeSinchronization, so the confirm button relies on a download having been
     * started first.
     */
    private RubricaSyncManager mRubricaSyncManager;
    
    public boolean applicaTutti = false;
    
    public boolean setSelection = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mIsFisso = getIntent().getBooleanExtra("modeFissoOn", false);
        
        findViewById(R.id.rlBottom).setVisibility(View.VISIBLE);
        findViewById(R.id.rlSearchAndSync).setVisibility(View.GONE);
        
		findViewById(R.id.ibSettings).setVisibility(View.INVISIBLE);
		findViewById(R.id.ibVodafone).setVisibility(View.INVISIBLE);

		findViewById(R.id.btImporta).setOnClickListener(this);
		findViewById(R.id.btAnnulla).setOnClickListener(this);
        
		TextView tv = (TextView) findViewById(R.id.tvTitle);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(mIsFisso) {
			tv.setText(R.string.title_import_rubrica_aziendale);
			tv.setTextSize(15f);
		}
		else {
			tv.setText(R.string.title_import_rubrica);
			tv.setTextSize(17f);
		}
	}
	
	private void hideFilterLayout() {
        findViewById(R.id.llFilter).setVisibility(View.GONE);
    }

	/**
	 * Shows the download dialog for the mode, resets the selection and starts the download; the
	 * result arrives in onDownloadComplete or onError.
	 */
	private void initializeSinchronization(final String filtro) {
        
        if(mIsFisso)
            initProgressDialog(this.getResources().getText(R.string.rubrica_sync_progress_download_fisso).toString());
        else
            initProgressDialog(this.getResources().getText(R.string.rubrica_sync_progress_download_mobile).toString());
        
        mProgressDialog.show();
        
        mIdToUpdate = new ArrayList<>();
        
        mRubricaSyncManager = new RubricaSyncManager(RubricaSyncActivity.this, true, mIsFisso, this);
        
        mRubricaSyncManager.downloadRubrica(filtro);
    }

	/**
	 * Reuses an existing dialog, only restyling it and setting its text; callers show it
	 * themselves.
	 */
	void initProgressDialog(String message) {
        
        if(mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);
    }	
	
	@Override
	public void onButtonClick(View v) {

		int viewId = v.getId();
		if (viewId == R.id.bt_rubrica_sync_selezionatutti) {
                Button b = (Button)v;
                if(b.getText().toString().equals("Seleziona tutti"))
                    b.setText("Deseleziona tutti");
                else
                    b.setText("Seleziona tutti");
				
				if(setSelection) setSelection = false; else setSelection = true;
				
				if(setSelection) {
					//funzione per impostare tutti i contatti con il checkbox true
					if(mRubricaCursor.getCount() > 0){
						
						// Select-all collects every row id into a new list, and the adapter is
						// rebuilt because it holds the list it was given.
						mIdToUpdate = new ArrayList<>();
						
				        mRubricaCursor.moveToPosition(-1);
				        
				        while(mRubricaCursor.moveToNext()){
				        	mIdToUpdate.add(mRubricaCursor.getInt(mRubricaCursor.getColumnIndex("_id")));
				        }
				        
				        mRubricaAdapter = new RubricaImportCursorAdapter(this,mRubricaCursor,this, mIdToUpdate);
				        
				        ListView list = (ListView) findViewById(R.id.lv_rubrica_listacontatti);
				        list.setAdapter(mRubricaAdapter);
				        
				        mRubricaAdapter.notifyDataSetChanged();
					}
					
				} else {
					//funzione per impostare tutti i contatti con il checkbox false
					mIdToUpdate = new ArrayList<>();
					// Deselect-all swaps in an empty list and a fresh adapter, so the adapter
					// starts from no checked id.
					mRubricaAdapter = new RubricaImportCursorAdapter(this,mRubricaCursor,this, mIdToUpdate);
					ListView list = (ListView) findViewById(R.id.lv_rubrica_listacontatti);
					list.setAdapter(mRubricaAdapter);
					mRubricaAdapter.notifyDataSetChanged();
				}
				
		} else if (viewId == R.id.bt_rubrica_sync_conferma) {
                
                initProgressDialog(this.getResources().getText(R.string.rubrica_sync_progress_import).toString());
                
                if(mProgressDialog != null)
                	mProgressDialog.show();
                
                // Imports the ids checked at this moment; onImportStart and onImportComplete
                // follow.
                mRubricaSyncManager.importRubrica(mIdToUpdate);
		}
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		
		overridePendingTransition(R.anim.activity_from_left,R.anim.activity_to_right);
	}
	
	/**
	 * Moves the bar of whichever dialog is current; ignored when none exists.
	 */
	@Override
	public void onProgress(int value) {
		if(mProgressDialog != null)
			mProgressDialog.setProgress(value);
	}

	/**
	 * Any manager error drops the dialog and ends the screen through a non-cancelable alert, so
	 * the user must confirm before it closes.
	 */
	@Override
	public void onError() {
		
		Log.w(TAG,"onError");
		
		if(mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		
		new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Errore")
                .setMessage(R.string.rubrica_sync_server_error_message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                })
                .create()
                .show();
	}
	
	@Override
	public void onDownloadComplete(SQLiteCursor c) {
		
		Log.w(TAG,"onDownloadComplete");
		
		if(mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		
		// The cursor is kept for the list, the checkbox handler and select-all; finish closes it.
		mRubricaCursor = c;
		
		setUserInterface();
	}

	@Override
	public void onImportStart() {
		
		Log.w(TAG,"onImportStart");
		
		initProgressDialog(this.getResources().getText(R.string.rubrica_sync_progress_sync).toString());
        
        if(mProgressDialog != null)
        	mProgressDialog.show();
	}

	/**
	 * A finished import closes the screen, and finish also closes the cursor.
	 */
	@Override
	public void onImportComplete() {
		
		Log.w(TAG,"onImportComplete");
		
		if(mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}

		finish();
	}
	
	/**
	 * A null or empty result hides the list; otherwise the adapter is built on the first call and
	 * only refreshed on later ones.
	 */
	private void setUserInterface() {
		
		if(mRubricaCursor == null || mRubricaCursor.getCount()==0) {
			findViewById(R.id.llList).setVisibility(View.GONE);
		} else {
			findViewById(R.id.llList).setVisibility(View.VISIBLE);
			if(mRubricaAdapter == null) {
				mRubricaAdapter = new RubricaImportCursorAdapter(this,mRubricaCursor,this, mIdToUpdate);
				ListView list = (ListView) findViewById(R.id.lv_rubrica_listacontatti);
				list.setAdapter(mRubricaAdapter);
			}
			mRubricaAdapter.notifyDataSetChanged();
		}
	}

    @Override
    public void finish() {
        // Whether the screen closes after an import, a cancel, Back or an error, the downloaded
        // cursor is no longer read.
        if (mRubricaCursor != null)
            mRubricaCursor.close();
        super.finish();
    }

    @Override
    protected int getScreenLayout() {
        return R.layout.screen_rubrica_sync;
    }

    @Override
	public void onClick(View v) {
		if (v.getId() == R.id.btImporta) {
        		
        		// Only mobile mode needs READ_CONTACTS; without it a toast is shown and nothing
        		// starts.
        		if (!mIsFisso && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.permission_error,  Toast.LENGTH_LONG).show();
                    return;
                }
        		
        		EditText mFilterEditText = (EditText) findViewById(R.id.etFilter);
        		
        		initializeSinchronization(mFilterEditText.getText().toString());
        		
        		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(mFilterEditText.getWindowToken(), 0);
        		
        		// The filter panel is hidden after the download starts and the keyboard is
        		// dismissed.
        		hideFilterLayout();
		} else if (v.getId() == R.id.btAnnulla) {
        		finish();
    			overridePendingTransition(R.anim.activity_from_left,R.anim.activity_to_right);
    	}
	}

	/**
	 * Toggles the contact's id in mIdToUpdate: the checkbox tag is its cursor position, from which
	 * the id is read.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		int idx = (Integer) buttonView.getTag();
		
		mRubricaCursor.moveToPosition(idx);
		
		int id = mRubricaCursor.getInt(mRubricaCursor.getColumnIndex("_id"));
		
		if(mIdToUpdate.contains(id)) {
			// Integer.valueOf makes remove delete the id by value; remove(int) would delete by
			// index instead, so id 7 would remove the eighth element.
			mIdToUpdate.remove(Integer.valueOf(id));
		} else {
			mIdToUpdate.add(Integer.valueOf(id));
		}
	}	
}
