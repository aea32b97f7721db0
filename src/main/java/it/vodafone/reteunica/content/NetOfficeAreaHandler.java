/*
 * Tracks whether the device is in an office area by asking the server for the home cell list and
 * for the cell the device is on now. downloadCells stores the home list in the "celle" table.
 * checkCells fetches the current cell, and a database read of that table then feeds
 * setQueryResult, which compares the two row by row. Both server calls are handled in
 * setJsonResult and told apart by two flags, so only one request runs at a time. Each verdict goes
 * to the parent activity through pushInOfficeStatus, which sets it back to unknown 30 seconds
 * later.
 */
package it.vodafone.reteunica.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.os.Handler;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.activities.DashboardBaseActivity;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetOfficeAreaHandler implements DatabaseQueryResultHandler, JsonRequestResult {
    private final String TAG = getClass().getSimpleName();
    private DashboardBaseActivity mParent;
    private Context mContext;
    /**
     * True from downloadCells until the home-cell reply is handled; while this flag or
     * isWaitingForCurrentCell is set, downloadCells and checkCells do nothing.
     */
    private boolean isWaitingForCells = false;
    /**
     * Stays true from checkCells through the database read until setQueryResult runs, unless
     * handling the server reply fails first.
     */
    private boolean isWaitingForCurrentCell = false;
    private String mActualCell;

    public NetOfficeAreaHandler(Context context, DashboardBaseActivity activity) {
        mContext = context;
        mParent = activity;
        downloadCells();
    }

    public void downloadCells() {
        if(!isWaitingForCells && !isWaitingForCurrentCell) {
            isWaitingForCells = true;
            new JsonAsyncTask(mContext, JSONCommunicationHandler.JsonRequestType.JSON_HOMECELLS, null, null,
                    NetOfficeAreaHandler.this).execute();
        }
    }

    public void checkCells() {
        if(!isWaitingForCells && !isWaitingForCurrentCell) {
            isWaitingForCurrentCell = true;
            new JsonAsyncTask(mContext, JSONCommunicationHandler.JsonRequestType.JSON_CURRENTCELL, null, null,
                    NetOfficeAreaHandler.this).execute();
        }
    }

    @Override
    public void setJsonResult(JSONObject resultValues) {
        // At most one branch runs for one result: a request starts only while neither flag is
        // set, so the two flags are never set together.
        if(isWaitingForCurrentCell) {
            try {
                Log.d(TAG, "Got net cell from server, will check vs area cells");
                JSONArray jcell = resultValues.getJSONArray("JGetLocation");
                // Only the first element of the JGetLocation array is used as the current cell; a
                // missing or empty array throws and ends in the catch below.
                mActualCell = jcell.getString(0);
                new DatabaseReadQueryHandler(mParent.getDbInterface(), null,
                        this).executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_HOME_CELLS);
            } catch (Exception e) {
                Log.e(TAG, "Error reading cells: " + e);
                // Clearing the flag on failure, a null result included, lets later checkCells
                // calls start a new request.
                isWaitingForCurrentCell = false;
                pushInOfficeStatus(false);
            }
        }
        if(isWaitingForCells) {
            // A null reply only clears the flag, leaving the stored cells as they are.
            if(resultValues != null) {
                ArrayList<ContentValues> valuesList = new ArrayList<>();
                try {
                    JSONArray jcellids = resultValues.getJSONArray("JCellsResponse");
                    for(int i = 0; i < jcellids.length(); i++) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("cellids", jcellids.getString(i));
                        valuesList.add(contentValues);
                    }
                }
                catch(Exception e) {
                    Log.e(TAG, "Error reading cells: " + e);
                    // A parse error returns before the table is touched, so the earlier cell list
                    // is kept.
                    isWaitingForCells = false;
                    return;
                }
                ContentValues[] values = valuesList.toArray(new ContentValues[valuesList.size()]);
                // Deleting with a null selection empties the table first, so afterwards it holds
                // only the newly downloaded list and no old rows.
                new DatabaseWriteQueryHandler().executeDeleteQuery("celle", null, mParent.getDbInterface());
                new DatabaseWriteQueryHandler().executeWriteQuery("celle", values, mParent.getDbInterface());
                checkCells();
            }
            isWaitingForCells = false;
        }
    }

    @Override
    public void setQueryResult(SQLiteCursor result) {
        if(isWaitingForCurrentCell) {
            // Cleared before any exit, so a later checkCells can start a new request.
            isWaitingForCurrentCell = false;
            if(result != null && result.getCount() > 0) {
                if(mActualCell == null) {
                    result.close();
                    pushInOfficeStatus(false);
                    return;
                }
                Log.d(TAG, "checking for cell: " + mActualCell + " (searching against " + result.getCount() + " records)");
                // Each stored cellids value is compared by exact string equality; the first hit
                // ends the scan and reports in office.
                while(result.moveToNext()){
                    String cellToCompare = result.getString(result.getColumnIndex("cellids"));
                    if(cellToCompare.equals(mActualCell)) {
                        result.close();
                        pushInOfficeStatus(true);
                        return;
                    }
                }
                result.close();
                pushInOfficeStatus(false);
                return;
            }
            else {
                // An empty cursor is still closed before reporting out of office.
                if(result != null) {
                    result.close();
                }
            }
            pushInOfficeStatus(false);
        }
    }

    @Override
    public void tokenError() {
        ReteunicaBaseActivity.tokenError(mContext);
    }

    public void pushInOfficeStatus(boolean inOffice) {
        mParent.setInArea(inOffice);
        // after 30 seconds the in-office state goes back to unknown
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mParent.setUnknowInOffice();
            }
        }, 30000);
    }
}
