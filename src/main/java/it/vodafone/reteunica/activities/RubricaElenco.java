/*
 * Lists the contacts of one address book, fixed-line or mobile as chosen by the "modeFissoOn"
 * extra, with a header of favourite contacts above the others. Each reload runs two queries in a
 * chain. updateContents or a text change starts the favourites query, whose handler rebuilds the
 * header and then calls doQueryForRubrica, whose handler installs the adapter for the
 * non-favourite rows. Both queries use the same name filter from the search field. In fixed-line
 * mode the screen also starts the background auto sync and follows it through EventBus events,
 * sharing the in-progress flag with AppDelegate, and a click on a row opens the contact card.
 */
package it.vodafone.reteunica.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.vodafone.reteunica.AppDelegate;
import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.R;
import it.vodafone.reteunica.adapters.RubricaCursorAdapter;
import it.vodafone.reteunica.content.DatabaseReadQueryHandler;
import it.vodafone.reteunica.services.RubricaAutoSyncService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RubricaElenco extends ReteunicaBaseActivity implements TextWatcher {

    /**
     * Adapter for the non-favourite rows; it holds the cursor of the latest list query, which is
     * closed when a newer result replaces it.
     */
    private RubricaCursorAdapter mRubricaAdapter;
    /**
     * True for the fixed-line book; read in onCreate and used to pick each query type, the sync
     * button and the event registration.
     */
    boolean mIsFisso = false;

    private ListView mListView = null;
    /**
     * Header currently attached to the list, holding the favourite rows; kept so the next
     * favourites result can remove it before adding a new one.
     */
    private LinearLayout mHeaderView = null;

    /**
     * Cursor behind the favourite rows; it stays open while the header is shown because the row
     * click handler reads its fields by position.
     */
    private Cursor mPreferitiCursor = null;

    /**
     * Set once an auto sync has finished on this screen; together with the app having been in
     * background, it allows another sync on a later list load.
     */
    private boolean autoSyncComplete = false;

    /**
     * Builds a search condition matching the search text against the start of
     * first name and last name words.
     * @return a SQL search condition string or null if the search text is empty
     */
    private String buildSearchCondition() {
        // single quotes are doubled so the text stays inside the SQL string literal
        String searchText = ((EditText) findViewById(R.id.et_rubrica_ricerca)).getText().toString().replace("'", "''");
        String where = null;
        // An empty text gives a null condition, so callers run the unfiltered queries. For "ro"
        // the condition matches names that start with "ro" or have a word after a space starting
        // with it, such as "Rossi" and "De Rossi".
        if (searchText.length() > 0) {
            where = "familyName" + " LIKE '" + searchText + "%' OR " +
                    "familyName" + " LIKE '% "+searchText+"%' OR " +
                    "givenName" + " LIKE '" + searchText + "%' OR " +
                    "givenName" + " LIKE '% " + searchText + "%'";
        }
        return where;
    }

    /**
     * Acts only on a dialog that is showing: it cancels it and clears the field, so updateContents
     * and rubricaAutoSyncProgress later build a new one.
     */
    private void closeProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    private void doQueryForRubrica() {
        String searchCondition = buildSearchCondition();
        String query;

        if (!TextUtils.isEmpty(searchCondition)) {
            // The parentheses keep all the OR terms under the preferito filter; without them
            // "preferito = 0 AND a OR b" would also return favourites matching any term after the
            // first.
            query = "preferito = 0 AND (" + searchCondition + ")";
        } else {
            query = "preferito = 0";
        }

        Log.d(TAG, "doQueryForRubrica with condition " + query);

        DatabaseReadQueryHandler mGestioneContatti = new DatabaseReadQueryHandler(getDbInterface(), query, rubricaQueryResultHandler);
        mGestioneContatti.executeQuery(mIsFisso ? DatabaseReadQueryHandler.QueryTypes.READ_RUBRICA_FISSA_WITHCONDITION :
                DatabaseReadQueryHandler.QueryTypes.READ_RUBRICA_MOBILE_WITHCONDITION);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		findViewById(R.id.ibSettings).setVisibility(View.INVISIBLE);
		
		mIsFisso = getIntent().getBooleanExtra("modeFissoOn", false);
		
		EditText et = (EditText) findViewById(R.id.et_rubrica_ricerca);
        et.addTextChangedListener(this);

		TextView tv = (TextView) findViewById(R.id.tvTitle);
        tv.setText(mIsFisso ? "RUBRICA FISSO" : "RUBRICA MOBILE");

        // The phone-sync button is offered only in fixed-line mode; INVISIBLE keeps its space in
        // the layout.
        if (mIsFisso)
            ((Button)findViewById(R.id.bt_rubrica_sync_tel)).setVisibility(View.VISIBLE);
        else
            ((Button)findViewById(R.id.bt_rubrica_sync_tel)).setVisibility(View.INVISIBLE);

        mListView = (ListView) findViewById(R.id.lv_rubrica_listacontatti);

        mListView.setOnItemClickListener(mContattiOnClickListener);

	}

    @Override
    public void onResume() {
        super.onResume();
        // While a sync runs the list is not reloaded; rubricaAutoSyncComplete reloads it when the
        // sync ends.
        if (!AppDelegate.instance.rubricaAutoSyncInProgress) {
            updateContents();
        }

        // Only the fixed-line mode listens for sync events, so registration is tied to
        // mIsFisso. A screen opened during a sync registers too, to reload when it ends; one
        // still registered from before (resumed without a stop) is not registered twice.
        if (mIsFisso && !EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // During a sync the stopped screen stays registered, so it still gets the end of the sync
        // and reloads; onDestroy unregisters it in any case.
        if (mIsFisso && !AppDelegate.instance.rubricaAutoSyncInProgress)
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }


    /**
     * Shows sync progress in fixed-line mode, creating the non-cancelable dialog on the first
     * event and only updating it on later ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rubricaAutoSyncProgress(RubricaAutoSyncService.RubricaAutoSyncProgressEvent event) {

        if (mIsFisso) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.rubrica_sync_progress_download_fisso));
                mProgressDialog.show();
            }

            Log.e(TAG, "AYEEEEE: " + event.progress/2);

            // The bar shows half of the reported value, with integer division, so a progress of 81
            // shows as 40.
            mProgressDialog.setProgress(event.progress / 2);
            // Marks the sync as running in the shared AppDelegate flag, which onResume and onStop
            // read to decide on reloading and unregistering.
            AppDelegate.instance.rubricaAutoSyncInProgress = true;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void rubricaAutoSyncComplete(RubricaAutoSyncService.RubricaAutoSyncCompleteEvent event) {
        closeProgressDialog();
        Log.e(TAG, "AYEEEEE: rubricaAutoSyncComplete");
        AppDelegate.instance.rubricaAutoSyncInProgress = false;
        // Recording the completion lets rubricaQueryResultHandler start a new sync after a later
        // return from background.
        autoSyncComplete = true;
        updateContents();
    }

    /**
     * Starts a full reload behind a blocking progress dialog: the list is emptied, then the
     * favourites query runs and its handler continues the chain.
     */
    private void updateContents() {
        Log.e(TAG, "AYEEEEE: updateContents");
        closeProgressDialog();

        mProgressDialog = ProgressDialog.show(this, getString(R.string.generic_progress_title), getString(R.string.generic_progress_body));

        mListView.setAdapter(null);

        String query = buildSearchCondition();

        // With no search text the plain favourites query runs, otherwise the filtered one, with
        // the same condition the list query will use.
        if (TextUtils.isEmpty(query)) {
            DatabaseReadQueryHandler mGestioneContatti = new DatabaseReadQueryHandler(getDbInterface(), null, mRubricaPreferitiResultListener);
            mGestioneContatti.executeQuery(mIsFisso ? DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_FISSA :
                    DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_MOBILE);
        } else {
            DatabaseReadQueryHandler mGestioneContatti = new DatabaseReadQueryHandler(getDbInterface(), query, mRubricaPreferitiResultListener);
            mGestioneContatti.executeQuery(mIsFisso ? DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_FISSA_WITH_CONDITION :
                    DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_MOBILE_WITH_CONDITION);
        }
    }

    /**
     * Receives the non-favourite contacts, which ends the reload chain, and in fixed-line mode
     * decides whether to start an auto sync.
     */
    private final DatabaseQueryResultHandler rubricaQueryResultHandler = new DatabaseQueryResultHandler() {

        @Override
        public synchronized void setQueryResult(SQLiteCursor c) {
            closeProgressDialog();

            // The old adapter's cursor is closed before the new adapter takes over, so each reload
            // leaves one list cursor open.
            if (mRubricaAdapter != null)
                mRubricaAdapter.getCursor().close();
            mRubricaAdapter = new RubricaCursorAdapter(RubricaElenco.this, c);
            mListView.setAdapter(mRubricaAdapter);

            if (mIsFisso) {
                // A sync starts when the app-wide permission flag is set, or when this screen
                // already completed a sync and the app has come back from background; clearing the
                // flag keeps the first case from repeating on the next load.
                if (AppDelegate.instance.rubricaCanAutoSync || (autoSyncComplete && AppDelegate.instance.appWasInBackground())) {
                    Log.e(TAG, "AYEEEE: AUTOSYNC!!!");
                    AppDelegate.instance.rubricaCanAutoSync = false;
                    RubricaAutoSyncService.startRubricaAutoSync();
                } else {
                    Log.e(TAG, "AYEEEE: NO AUTOSYNC!!!");
                }
            }
        }
    };

    /**
     * Receives the favourites, rebuilds the header from them and then starts the list query; it
     * runs on every reload and every search-text change.
     */
    private final DatabaseQueryResultHandler mRubricaPreferitiResultListener = new DatabaseQueryResultHandler() {
        @Override
        public synchronized void setQueryResult(SQLiteCursor c) {
            closeProgressDialog();
            LayoutInflater inflater = null;
            View riga = null;
            View separatore = null;

            mListView.setAdapter(null);

            // The header from the previous result is removed first, so repeated searches never
            // stack headers.
            if (mHeaderView != null)
                mListView.removeHeaderView(mHeaderView);

            // The previous favourites cursor is no longer read once its header is gone.
            if (mPreferitiCursor != null)
                mPreferitiCursor.close();

            // With no favourites the cursor is closed at once and no header is added; the list
            // query still runs.
            if(c.getCount() == 0){
                c.close();
                doQueryForRubrica();
            }else{
                // Kept open because mPreferitiOnClickListener reads the row fields from it.
                mPreferitiCursor = c;
                    	
                /*
                 * Preferiti
                 */

                mHeaderView = new LinearLayout(RubricaElenco.this);
                mHeaderView.setOrientation(LinearLayout.VERTICAL);
                // Not selectable: the favourite rows take their own clicks, and the header has no tag.
                mListView.addHeaderView(mHeaderView, null, false);
                // The adapter is set only after the header is added, which older Android versions
                // require for header views.
                mListView.setAdapter(mRubricaAdapter);
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            	
            	inflater.inflate(R.layout.preferiti_list_header, mHeaderView);
            	
            	// Starting at -1 makes the first moveToNext land on row 0; each row's tag is its
            	// cursor position.
            	for (c.moveToPosition(-1); c.moveToNext();) {
            		riga = inflater.inflate(R.layout.listrow_rubrica, mHeaderView, false);

                    RubricaCursorAdapter.configureRubricaContactView(RubricaElenco.this, c, riga);

                    mHeaderView.addView(riga);
                    riga.setTag(c.getPosition());
                    riga.setOnClickListener(mPreferitiOnClickListener);
                                    
                    separatore = new View(RubricaElenco.this);
                    separatore.setBackgroundColor(getResources().getColor(R.color.boulder));
                    mHeaderView.addView(separatore, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                }
    			
    			// A separator follows every row, so the last one is removed: three favourites give
    			// three rows and two separators.
    			if(separatore != null){
    				mHeaderView.removeView(separatore);
    			}

                ReteunicaBaseActivity.setCustomFonts(mHeaderView);

                doQueryForRubrica();
            }
    	}
    };

    /**
     * Opens the card of a favourite: the clicked row's tag is the position moved to in
     * mPreferitiCursor, and that row's id, favourite flag and network go in the intent with the
     * current mode.
     */
    private final View.OnClickListener mPreferitiOnClickListener =  new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		EditText edText = (EditText) findViewById(R.id.et_rubrica_ricerca);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edText.getWindowToken(), 0);
			            
            SQLiteCursor c = (SQLiteCursor) mPreferitiCursor;

            c.moveToPosition((Integer) (v.getTag()));

            Intent i = new Intent(getApplicationContext(), RubricaSchedaContatto.class);
        	i.putExtra("IDscheda", c.getInt(c.getColumnIndex("_id")));
        	i.putExtra("preferito", c.getInt(c.getColumnIndex("preferito")) != 0);
    		i.putExtra("modeFissoOn", mIsFisso);
    		i.putExtra("rete", c.getInt(c.getColumnIndex("rete")));

            startActivity(i);
            overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
    	}
    };

    private final AdapterView.OnItemClickListener mContattiOnClickListener =  new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            EditText edText = (EditText) findViewById(R.id.et_rubrica_ricerca);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edText.getWindowToken(), 0);

            SQLiteCursor c = (SQLiteCursor) mRubricaAdapter.getCursor();
            // The row's tag is used as the position in the adapter's cursor; the same four extras
            // as for favourites are passed.
            c.moveToPosition((Integer) (view.getTag()));

            Intent i = new Intent(getApplicationContext(), RubricaSchedaContatto.class);
            i.putExtra("IDscheda", c.getInt(c.getColumnIndex("_id")));
            i.putExtra("preferito", c.getInt(c.getColumnIndex("preferito")) != 0);
            i.putExtra("modeFissoOn", mIsFisso);
            i.putExtra("rete", c.getInt(c.getColumnIndex("rete")));

            startActivity(i);
            overridePendingTransition(R.anim.activity_from_right,R.anim.activity_to_left);
        }
    };

	@Override
	public void onButtonClick(View v) {

		int id = v.getId();
		if (id == R.id.bt_rubrica_gestione) {
                Intent i = new Intent(getApplicationContext(), RubricaSyncActivity.class);
                i.putExtra("modeFissoOn", mIsFisso);
                startActivity(i);
                overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
		}
		if (id == R.id.bt_rubrica_sync_tel) {
                Intent n = new Intent(getApplicationContext(), RubricaSyncTelActivity.class);
                n.putExtra("modeFissoOn", mIsFisso);
                startActivity(n);
                overridePendingTransition(R.anim.activity_from_right, R.anim.activity_to_left);
        }
	}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each edit restarts the favourites-then-list chain with the new filter; unlike
     * updateContents, no progress dialog is shown and the list keeps its adapter until the
     * favourites result arrives.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String query = buildSearchCondition();

        if (TextUtils.isEmpty(query)) {
            DatabaseReadQueryHandler mGestioneContatti = new DatabaseReadQueryHandler(getDbInterface(), null, mRubricaPreferitiResultListener);
            mGestioneContatti.executeQuery(mIsFisso ? DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_FISSA :
                    DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_MOBILE);
        } else {
            DatabaseReadQueryHandler mGestioneContatti = new DatabaseReadQueryHandler(getDbInterface(), query, mRubricaPreferitiResultListener);
            mGestioneContatti.executeQuery(mIsFisso ? DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_FISSA_WITH_CONDITION :
                    DatabaseReadQueryHandler.QueryTypes.READ_PREFERITI_MOBILE_WITH_CONDITION);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_from_left,R.anim.activity_to_right);
    }

    @Override
    protected int getScreenLayout() {
        return R.layout.screen_rubrica;
    }
}
