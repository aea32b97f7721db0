/*
 * Tracks whether the device is in one of a stored set of cells, driven by connectivity broadcasts.
 * On a connected mobile network it asks the server in the background whether the user is
 * authorized and, if so, registers a cell-location listener; any other network state unregisters
 * it. Each cell change runs a check on a new thread that compares the current GSM cell with the
 * rows of the celle table. The result goes to shared preferences, and the app notifications are
 * then refreshed. The listener lives in an instance field, so registering and unregistering affect
 * only the listener held by this receiver object.
 */
package it.vodafone.reteunica.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.content.DatabaseHelper;
import it.vodafone.reteunica.content.JSONCommunicationHandler;
import it.vodafone.reteunica.content.NotificationHandler;
import it.vodafone.reteunica.util.CellConverter;
import it.vodafone.reteunica.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";
    /**
     * Set on every broadcast and used by every helper, including the listener's background checks.
     */
    private Context mContext;
    /**
     * Null until an authorized check registers one; cleared on unregister, so the next
     * registration builds a fresh listener.
     */
    private PhoneStateListener mPhoneStateListener;

    @Override
    public void onReceive( final Context context, Intent intent) {
        mContext = context;

        Log.d( TAG, "onReceive called" );
        // Any result other than a connected mobile network stops listening, so area checks run
        // only while on mobile data.
        if ( isNetworkAvailable() ) {
            // The authorization request blocks, so it runs in the background; the listener is
            // created back on the main thread, which has a Looper.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground( Void... params ) {
                    return isUserAuthorized();
                }

                @Override
                protected void onPostExecute( Boolean authorized ) {
                    if ( authorized ) {
                        registerCellPhoneStateListener();
                    }
                }
            }.execute();
        } else {
            unregisterPhoneStateListener();
        }
    }

    /**
     * True only when the active network is mobile and connected. A connected or disconnected Wi-Fi
     * network, any other network type, a missing context or no active network all return false.
     */
    private boolean isNetworkAvailable() {
        if ( mContext == null ) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService( Context.CONNECTIVITY_SERVICE );

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if ( activeNetworkInfo == null ) {
            return false;
        }
        if ( activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ) {
            if ( activeNetworkInfo.isConnected() ) {
                return false;
            }
        } else if ( activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE ) {
            return activeNetworkInfo.isConnected();
        }

        return false;
    }

    /**
     * Blocking network call, so it must stay off the main thread. Authorized only if the response
     * holds JIsCorporateIDResponse equal to the exact, case-sensitive string TRUE; a null
     * response, another value or a missing key (caught as JSONException) all give false.
     */
    private boolean isUserAuthorized() {
        JSONObject response = new JSONCommunicationHandler( mContext.getApplicationContext() ).sendRequest( JSONCommunicationHandler.JsonRequestType.JSON_AUTH, null, null );
        Log.d( getClass().getSimpleName(), "Reteunica service network available" );

        if ( response != null ) {
            try {
                if ( response.getString( "JIsCorporateIDResponse" ).equals( "TRUE" ) ) {
                    return true;
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Runs on a worker thread for each cell change. It stores false when there is no coarse
     * location permission, GSM cell, database, cursor or row. Otherwise it stores whether either
     * id format of the current cell equals a cellids value.
     */
    private void performAreaCheck(){
        if ( ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );
            // Only a GSM cell location is used; one of another radio type counts as none.
            CellLocation location = telephonyManager.getCellLocation();
            GsmCellLocation cellLocation = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
            if ( cellLocation == null ) {
                setInAreaValue( false );
                return;
            }

            SQLiteDatabase database = DatabaseHelper.getInstance( mContext ).getReadableDatabase();
            if ( database == null ) {
                setInAreaValue( false );
                return;
            }

            SQLiteCursor cursor = (SQLiteCursor) database.rawQuery( "SELECT * FROM celle", null );
            if ( cursor == null ) {
                setInAreaValue( false );
                return;
            }
            // An empty table means no cell can match, so the cursor is closed and the result is
            // false.
            if ( !cursor.moveToFirst() ) {
                cursor.close();
                setInAreaValue( false );
                return;
            }

            String adjustedCellId20150210 = CellConverter.getAdjustedCellId20150210( cellLocation );
            Log.d( TAG, "CHECK FOR CELL: " + adjustedCellId20150210 );
            int columnIndex = cursor.getColumnIndex( "cellids" );

            // The current cell is in area if either of its id formats is stored
            boolean inArea = false;
            do {
                if ( cursor.getString( columnIndex ).equals( adjustedCellId20150210 ) ) {
                    inArea = true;
                    break;
                }
            } while ( cursor.moveToNext() );

            // Rewinds before the second pass, since the first loop leaves the cursor past the last
            // row or on a match, and the second format must be compared against every row.
            cursor.moveToFirst();
            String adjustedCellId = CellConverter.getAdjustedCellId( cellLocation );
            Log.d( TAG, "checking for cell " + adjustedCellId );
            do {
                if ( cursor.getString( columnIndex ).equals( adjustedCellId ) ) {
                    inArea = true;
                    break;
                }
            } while ( cursor.moveToNext() );

            cursor.close();
            setInAreaValue( inArea );
        }else{
            setInAreaValue( false );
        }

    }

    /**
     * Runs on the main thread from onPostExecute; does nothing if a listener already exists, so
     * repeated authorized broadcasts do not register twice.
     */
    private void registerCellPhoneStateListener() {
        if ( mPhoneStateListener == null ) {
            mPhoneStateListener = new PhoneStateListener() {
                @Override
                public void onCellLocationChanged( CellLocation location ) {
                    super.onCellLocationChanged( location );
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            Log.d( TAG, "Cell listener performing check" );
                            performAreaCheck();
                        }
                    };

                    // Each callback starts its own thread, so rapid cell changes can run several
                    // checks at once, each writing its own result.
                    new Thread( r ).start();
                }
            };

            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );
            telephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION );
        }
    }

    /**
     * commit writes synchronously, so the flag is stored before the notification handler runs;
     * without a context nothing is written or refreshed.
     */
    private void setInAreaValue( boolean value ) {
        if ( mContext == null ) {
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences( "reteunicaPreferences", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean( "inAreaUfficio", value );
        editor.commit();

        NotificationHandler notificationHandler = new NotificationHandler( mContext );
        notificationHandler.controlReteUnicaNotifications();

    }

    /**
     * LISTEN_NONE stops callbacks to this listener; the field is cleared even when none was
     * registered.
     */
    private void unregisterPhoneStateListener() {
        if ( mPhoneStateListener != null ) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE );
            telephonyManager.listen( mPhoneStateListener, PhoneStateListener.LISTEN_NONE );
        }

        mPhoneStateListener = null;
    }
}
