/*
 * Keeps a key-to-string map of USSD codes that is loaded from a local database table and refreshed
 * from a server. The constructor starts a database read, and setQueryResult fills mUSSDStore from
 * the first row it gets back. When the table is empty, setQueryResult asks the server instead,
 * unless the last parse of a server reply failed. setJsonResult passes the server reply to
 * parseUSSDStrings, which replaces the table's contents with one row and reads it back, so the
 * store is filled again through setQueryResult. The public ussd flag reports whether usable
 * strings were obtained.
 */
package it.vodafone.reteunica.content;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteCursor;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;
import it.vodafone.reteunica.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UssdStringsHandler implements DatabaseQueryResultHandler, JsonRequestResult {

    private final String TAG = this.getClass().getSimpleName();
    private DatabaseHelper mDbInterface;
    private Activity mContext;
    /**
     * Stays null until a non-empty query result arrives; a getUSSDString call before then catches
     * the resulting exception and returns null.
     */
    private JSONObject mUSSDStore = null;
    /**
     * Cleared when a server reply cannot be parsed. While it is false, an empty database result
     * ends with ussd set to false instead of another server request.
     */
    private boolean mCanReachServer = true;

    public boolean ussd = true;

    public UssdStringsHandler(Activity context, DatabaseHelper db, boolean forceReload) {
        mContext = context;
        mDbInterface = db;
        // get USSD values from database (for when the phone is not connected and the database is already init)
        DatabaseReadQueryHandler queryHandler = new DatabaseReadQueryHandler(mDbInterface, null, this);
        queryHandler.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_USSD_STRINGS);

        // get updated values from server (API)
        Log.w(TAG, "UssdStringsHandler: forceReload: "+ forceReload);
        // With forceReload the server is asked at once, alongside the database read; otherwise the
        // server is asked only if the table turns out to be empty.
        if (forceReload) {
            getUSSDStringsFromServer(true);
        }
    }

    /**
     * Returns null when the key is absent or the store is not loaded yet; the error is logged, not
     * thrown.
     */
    public String getUSSDString(String key) {
        String value = null;
        try {
            value = mUSSDStore.getString(key);
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving string: " + e);
        }
        return value;
    }

    public void getUSSDStringsFromServer(boolean forceReload) {
        Log.w(TAG, "getUSSDStringsFromServer: " + forceReload + " - " + mContext);

        JsonAsyncTask task = new JsonAsyncTask(mContext, JSONCommunicationHandler.JsonRequestType.JSON_USSD,forceReload, null, this);
        task.execute();
    }

    private void parseUSSDStrings(JSONObject json) {
        Log.w(TAG, "parseUSSDStrings: " + json);
        try {
            // A value of "N" returns without touching the table, the store, mCanReachServer or
            // ussd. A missing "Aggiornamenti" key throws and goes to the catch.
            String updateStore = json.getString("Aggiornamenti");
            if (updateStore.equals("N"))
                return;

            // Each key must be present under "JUSSDListResponse". A single missing key throws
            // before anything is deleted, so the old row stays and mCanReachServer becomes false.
            String[] keys = new String[] {
                    "USCITA_FISSO_FISSO",
                    "OPERATORE_ATTIVA_DA_FISSO",
                    "OPERATORE_ATTIVA_DA_MOBILE",
                    "OPERATORE_DISATTIVA_DA_FISSO",
                    "OPERATORE_DISATTIVA_DA_MOBILE",
                    "USCITA_FISSO_MOBILE",
                    "RAGGIUNGIBILE_SOLO_IN_AREA",
                    "RAGGIUNGIBILE_MAI",
                    "SEMPRE_RAGGIUNGIBILE",
                    "DEV_ATTIVA_FISSO",
                    "DEV_NORISP_ATTIVA_MOBILE",
                    "DEV_DISATTIVA_FISSO",
                    "DEV_NORISP_DISATTIVA_MOBILE",
                    "DEV_OCCUPATO_ATTIVA_FISSO",
                    "DEV_OCCUPATO_ATTIVA_MOBILE",
                    "DEV_OCCUPATO_DISATTIVA_FISSO",
                    "DEV_OCCUPATO_DISATTIVA_MOBILE",
                    "DEV_SPENTO_ATTIVA_MOBILE",
                    "DEV_SPENTO_DISATTIVA_MOBILE",
                    "DEV_TUTTE_ATTIVA_FISSO",
                    "DEV_TUTTE_ATTIVA_MOBILE",
                    "DEV_TUTTE_DISATTIVA_FISSO",
                    "DEV_TUTTE_DISATTIVA_MOBILE"
            };
            ContentValues ussdValues = new ContentValues();
            for (String key : keys) {
                String ussd = json.getJSONObject("JUSSDListResponse").getString(key);
                ussdValues.put(key, ussd);
            }
            // All keys go into one row, and the table is emptied before that row is written;
            // setQueryResult reads only the first row anyway.
            ContentValues[] ussdContentValues = new ContentValues[] {ussdValues};
            //delete the already present ussd strings
            new DatabaseWriteQueryHandler().executeDeleteQuery("ussd", null, mDbInterface);
            //write the new ussd strings in the db
            new DatabaseWriteQueryHandler().executeWriteQuery("ussd", ussdContentValues, mDbInterface);

        } catch (Exception e) {
            Log.e(TAG, "Error decoding JSON: " + e);
            mCanReachServer = false;
            return;
        }
        mCanReachServer = true;

        // The table is read back so that mUSSDStore is rebuilt from the new row by setQueryResult.
        DatabaseReadQueryHandler queryHandler = new DatabaseReadQueryHandler(mDbInterface, null, this);
        queryHandler.executeQuery(DatabaseReadQueryHandler.QueryTypes.READ_USSD_STRINGS);

    }

    @Override
    public void setQueryResult(SQLiteCursor result) {
        Log.w(TAG, "setQueryResult");
        // A null or empty cursor is closed, and then either the handler gives up with ussd false
        // or it fetches from the server with forceReload set.
        if (result == null || result.getCount() < 1) {
            if (result != null)
                result.close();
            Log.w(TAG, "setQueryResult: mCanReachServer" + mCanReachServer);
            if (!mCanReachServer) {
                ussd = false;
                return;
            }
            getUSSDStringsFromServer(true);
            return;
        }

        ussd = true;
        // The store is rebuilt from scratch. Each column name of the first row becomes a key, with
        // that column's string value.
        mUSSDStore = new JSONObject();
        String[] colNames = result.getColumnNames();
        if (result.moveToFirst()) {
            try {
                for (String col : colNames) {
                    mUSSDStore.put(col, result.getString(result.getColumnIndex(col)));
                }
            } catch (JSONException e) {
                // A JSON error leaves the store partly filled and marks ussd false.
                e.printStackTrace();
                ussd = false;
            }
        }

        result.close();
    }

    @Override
    public void tokenError() {
        ReteunicaBaseActivity.tokenError(mContext);
    }

    @Override
    public void setJsonResult(JSONObject json) {
        // A null reply sets ussd false and leaves the database and mCanReachServer unchanged.
        if (json == null) {
            ussd = false;
        }else {
            parseUSSDStrings(json);
        }
    }
}
