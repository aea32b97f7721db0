/*
 * Decides whether the device is in an office area by matching its current GSM cell against home
 * cell ids stored in the "celle" table. A PhoneStateListener runs performAreaCheck on every cell
 * change. The check reads the table through a database query whose cursor comes back to
 * setQueryResult, which compares the cell in two id formats produced by CellConverter. If the
 * table is empty, the list is downloaded from the server, and setJsonResult rewrites the table and
 * runs the check again. Every outcome reaches the parent activity through setInArea.
 */
package it.vodafone.reteunica.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.activities.DashboardBaseActivity;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;
import it.vodafone.reteunica.util.CellConverter;
import it.vodafone.reteunica.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficeAreaHandler implements DatabaseQueryResultHandler, JsonRequestResult {
    private final String TAG = getClass().getSimpleName();
    private DashboardBaseActivity mParent;
    private Context mContext;
    /**
     * Set anew by each performAreaCheck and read later in setQueryResult, so it holds the cell
     * that the pending query belongs to.
     */
    private GsmCellLocation mActualCell;
    private TelephonyManager mPhoneManager;

    /**
     * Registered only while the coarse location permission is granted; each cell change starts a
     * full area check.
     */
    private PhoneStateListener phonestateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            performAreaCheck();
        }
    };

    public OfficeAreaHandler(Context context, DashboardBaseActivity activity, boolean justBeCareful) {
        mContext = context;
        mParent = activity;
        mPhoneManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When true, the home cells are refreshed from the server straight away instead of waiting
        // for an empty table to trigger a download.
        if(justBeCareful) {
            getHomeCellsFromServer();
        }
        setOnCellSwitchListener();
    }

    public void resetOnCellSwitchListener() {
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // LISTEN_NONE stops the cell change callbacks for this listener.
            mPhoneManager.listen(phonestateListener, PhoneStateListener.LISTEN_NONE);
        } else {
            // Without the permission the listener is left as it is, and the area is reported as
            // out.
            mParent.setInArea(false);
        }
    }

    private void setOnCellSwitchListener() {
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mPhoneManager.listen(phonestateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        } else {
            mParent.setInArea(false);
        }
    }

    public void performAreaCheck() {
        Log.d(TAG, "performAreaCheck");
        // Cleared first, so a cell from an earlier check never carries into this one.
        mActualCell = null;
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Only a GSM location gives a cell; another one (e.g. CDMA) leaves it null, so out of area.
            CellLocation location = mPhoneManager.getCellLocation();
            if(location instanceof GsmCellLocation) mActualCell = (GsmCellLocation) location;
        }
        int netType = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
        // On an LTE network the result is always out of area, even when a GSM cell was read.
        if(netType != TelephonyManager.NETWORK_TYPE_LTE) {
            if(mActualCell == null) {
                mParent.setInArea(false);
            }
            else {
                // This handler is passed as the query callback, so the comparison continues in
                // setQueryResult.
                new DatabaseReadQueryHandler(mParent.getDbInterface(), null, this).executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_HOME_CELLS);
            }
        }
        else {
            mParent.setInArea(false);
        }
    }

    public void getHomeCellsFromServer() {
        new JsonAsyncTask(mContext, JSONCommunicationHandler.JsonRequestType.JSON_HOMECELLS, null, null,
                OfficeAreaHandler.this).execute();
    }

    @Override
    public void setQueryResult(SQLiteCursor result) {
        // A null or empty table triggers a download. setJsonResult runs the check again only when
        // the download brought at least one cell, so the two never loop on an empty list.
        if(result == null || result.getCount() <= 0) {
            if(result != null) {
                result.close();
            }
            getHomeCellsFromServer();
        }
        else {
            if(mActualCell == null) {
                result.close();
                mParent.setInArea(false);
                return;
            }
            // Two passes compare the cell in two formats. A match in either reports in area; only
            // when both miss is the device out of area.
            String cellToCompare = CellConverter.getAdjustedCellId20150210(mActualCell);
            Log.d(TAG, "checking for cell: " + cellToCompare + " (searching against " + result.getCount() + " records)");
            while(result.moveToNext()){
                String current = result.getString(result.getColumnIndex("cellids"));
                if(current.equals(cellToCompare)) {
                    result.close();
                    mParent.setInArea(true);
                    return;
                }
            }
            // rewind before the first row so the second pass checks every record
            result.moveToPosition(-1);
            cellToCompare = CellConverter.getAdjustedCellId(mActualCell);
            Log.d(TAG, "checking for cell: " + cellToCompare + " (searching against " + result.getCount() + " records)");
            while(result.moveToNext()){
                String current = result.getString(result.getColumnIndex("cellids"));
                if(current.equals(cellToCompare)) {
                    result.close();
                    mParent.setInArea(true);
                    return;
                }
            }
            result.close();
            mParent.setInArea(false);
        }
    }

    @Override
    public void tokenError() {
        ReteunicaBaseActivity.tokenError(mContext);
    }

    @Override
    public void setJsonResult(JSONObject resultValues) {
        if(resultValues != null) {
            ArrayList<ContentValues> valuesList = new ArrayList<>();
            try {
                // A missing JCellsResponse array or a bad entry returns here, leaving the table
                // and the area state unchanged.
                JSONArray jcellids = resultValues.getJSONArray("JCellsResponse");
                for(int i = 0; i < jcellids.length(); i++) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("cellids", jcellids.getString(i));
                    valuesList.add(contentValues);
                }
            }
            catch(Exception e) {
                Log.e(TAG, "Error reading cells: " + e);
                return;
            }
            ContentValues[] values = valuesList.toArray(new ContentValues[valuesList.size()]);
            // Deleting with a null selection clears every row, so the table holds just the new
            // list.
            new DatabaseWriteQueryHandler().executeDeleteQuery("celle", null, mParent.getDbInterface());
            new DatabaseWriteQueryHandler().executeWriteQuery("celle", values, mParent.getDbInterface());
            // Reloads the favourites once the cell table has been rewritten, then checks the area
            // against the new list; an empty list means out of area, since a check on an empty
            // table would download again.
            mParent.reloadFavoritesList();
            if(values.length > 0) {
                performAreaCheck();
            } else {
                mParent.setInArea(false);
            }
        }
    }
}
