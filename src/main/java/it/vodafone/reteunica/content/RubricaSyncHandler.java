/*
 * Fills a local SQLite address book from either a remote JSON service or the device's contacts,
 * and merges it into final tables. A download call empties the staging tables contattiTemp and
 * numeriTemp, refills them, and leaves a cursor over contattiTemp in mRubricaCursor.
 * putEntriesIntoDb copies the selected staged rows into contatti and numeri, and records which of
 * them already exist there by name and rete. putEntriesFinalIntoDB then applies id pairs for those
 * rows. mDbInstance and mRubricaCursor are shared between calls, so getContactFromDb and
 * putEntriesIntoDb need a method that opens the database to have run first. Progress goes to the
 * optional Handler as Message.arg1.
 */
package it.vodafone.reteunica.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.widget.Toast;

import it.vodafone.reteunica.ReteunicaStatics;
import it.vodafone.reteunica.util.Log;
import it.vodafone.reteunica.vars.StaticVars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one sync run: the fisso flag and the name filter are fixed at construction,
 * while cursor, database and result lists change with each call.
 */
public class RubricaSyncHandler
{
    /**
     * Static and mutable, so every instance shares one value; it is the rete value given to
     * server-imported rows and the one used by the queries and the delete over the fisso address
     * book.
     */
    public static int mFissoFlag = 1;

    private final Handler mMsgHandler;

    private final Context mContext;

    /**
     * Points at different rows depending on the last call: contatti for getRubricaFissoFromDB, the
     * whole of contattiTemp after a download, a passed-in cursor, or one contattiTemp row at a
     * time in putEntriesFinalIntoDB. isAlreadyPresent reads its current row.
     */
    private SQLiteCursor mRubricaCursor;

    /**
     * Assigned only by methods that call getWritableDatabase; getContactFromDb and
     * putEntriesIntoDb use whatever an earlier call left here.
     */
    private SQLiteDatabase mDbInstance;

    private final DatabaseHelper mDbInterface;

    /**
     * Written by the caller's thread and, during a server download, by the Timer thread; the value
     * sent is not clamped beyond what each formula produces.
     */
    private int mProgress = 0;

    /**
     * Read only in putEntriesFinalIntoDB: when false, matched contacts keep their existing names
     * and only the other fields are updated.
     */
    private final boolean fisso;

    /**
     * Compared by case-insensitive prefix; the empty string is a prefix of every string, so ""
     * imports every named contact.
     */
    private final String filterByString;

    /**
     * Filled by countItemsRubricaFisso, 0 until then or after a failed count.
     */
    private int mCountAllFinalDb;

    /**
     * Index-aligned with mIdSyncTempDb: entry n here is the contatti id of the contact whose
     * contattiTemp id is entry n there.
     */
    private ArrayList<Integer> mIdSyncFinalDb;

    private ArrayList<Integer> mIdSyncTempDb;

    private ArrayList<ContactName> mContactNamePreferitiFinalDb;

    private ArrayList<ContactName> mContactNameAllFinalDb;

    public boolean mError = false;

    private ArrayList<ArrayList<String>> mNumbersToUpdate;

    private static final String TAG = "RubricaSyncHandler";

    private boolean didSkipDownload = false;

    /**
     * @param context
     * @param handler
     *            handler using this instance of RubricaSyncHandler
     * @param fisso
     *            flag indicating whether a fisso or a mobile synchronizing

     * @param filterByString
     *            string that all contact's first characters must match for a contact to be imported
     */
    public RubricaSyncHandler( final Context context, final Handler handler, 
                                final boolean fisso, final String filterByString )
    {
        mContext = context;
        mMsgHandler = handler;
        mDbInterface = DatabaseHelper.getInstance( mContext );
        this.fisso = fisso;
        // Null becomes "" so that the later startsWith and equals calls, and the saved-filter
        // comparison, never see null.
        this.filterByString = filterByString == null ? "" : filterByString;
    }

    /**
     * Does nothing without a Handler. Only arg1 is filled in, so the receiver tells progress
     * messages apart by that value alone. It is also called from the Timer thread during a server
     * download.
     */
    private void sendProgress( int progress )
    {
        if ( mMsgHandler == null )
        {
            return;
        }
        Message msg = mMsgHandler.obtainMessage();
        msg.arg1 = progress;
        mMsgHandler.sendMessage( msg );
    }

    /**
     * For each row of the given cursor whose _id is selected and which already has a row of the
     * same name and rete in contatti, builds one ContentValues with the contact's fields plus its
     * numbers from numeri, and adds it to the shared StaticVars.containerValues list. Returns true
     * after a full pass and false if any exception stopped it, after showing a Toast.
     */
    public boolean getContactFromDb(SQLiteCursor cursorRubricaTemp, 
                                         ArrayList<Integer> listOfSelectionId)
    {
        boolean result = false;
        mRubricaCursor = cursorRubricaTemp;
        // Rewinds to before the first row so the moveToNext loop starts at row 0, even when the
        // cursor was already read.
        mRubricaCursor.moveToPosition( -1 );
        mIdSyncFinalDb = new ArrayList<>();
        mIdSyncTempDb = new ArrayList<>();
        // Replaced with a new list on every call, so entries from an earlier call are dropped.
        StaticVars.containerValues = new ArrayList<>();
        mProgress = 0;
        try
        {
            while( mRubricaCursor.moveToNext() )
            {
                ContentValues values = new ContentValues( 9 );
                // With 50 rows, position 10 sends 10 * 100 / 50 = 20 and the last row, position
                // 49, sends 98; the loop body runs only when getCount is above zero, so this never
                // divides by zero.
                mProgress = ( mRubricaCursor.getPosition() * 100 / mRubricaCursor.getCount() );
                
                sendProgress( mProgress );
                int contactId = mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "_id" ) );
                // The int is boxed and compared with equals, one linear scan of the list per row.
                if ( listOfSelectionId.contains( contactId ) )
                {
                    // Matches on familyName, givenName (case-insensitive) and rete of the current
                    // row of mRubricaCursor.
                    SQLiteCursor isAlreadyPresentInFinal = isAlreadyPresent();
                    
                    if ( isAlreadyPresentInFinal.getCount() > 0 )
                    {
                        values.clear();
                        values.put( "avathar", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "avathar" ) ) );
                        values.put( "familyName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "familyName" ) ) );
                        values.put( "email", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "email" ) ) );
                        values.put( "givenName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "givenName" ) ) );
                        values.put( "preferito", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "preferito" ) ) );
                        values.put( "available", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "available" ) ) );
                        values.put( "rete", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "rete" ) ) );
                        
                        // Numbers are looked up in numeri by the _id of the cursor row.
                        SQLiteCursor cursorNumeriTemp = (SQLiteCursor) mDbInstance.query( "numeri", null, "contatto="
                                + contactId, null, null, null, null );
                        int i = 0;
                        
                        while( cursorNumeriTemp.moveToNext() )
                        {
                            // Numbers go under numero0, numero1 and so on, while the single tipo
                            // key holds the type of the last number read.
                            values.put( "numero" + i, cursorNumeriTemp.getString( cursorNumeriTemp.getColumnIndex( "numero" ) ) );
                            values.put( "tipo", cursorNumeriTemp.getString( cursorNumeriTemp.getColumnIndex( "tipo" ) ) );
                            i++;
                        }
                        
                        StaticVars.containerValues.add( values );
                        cursorNumeriTemp.close();
                    }
                    isAlreadyPresentInFinal.close();
                }
            }
            
            result = true;
        }
        catch( Exception e )
        {
            Toast.makeText( mContext, "Si è verificato un errore durante l'elaborazione dei contatti", Toast.LENGTH_SHORT )
                 .show();
            Log.e(TAG, "---");
            e.printStackTrace();
        }
        
        return result;
    }

    public void getRubricaFissoFromDB()
    {
        // The ORDER BY text rides inside the selection string; the query builder appends it after
        // WHERE, so the resulting SQL sorts by family name then given name, case-insensitively.
        mDbInstance = mDbInterface.getWritableDatabase();
        mRubricaCursor = (SQLiteCursor) mDbInstance.query( "contatti", null, "rete=" + mFissoFlag
                + " ORDER BY familyName COLLATE NOCASE,givenName COLLATE NOCASE ASC", null, null, null, null );
    }

    public boolean didSkipDownload()
    {
        return didSkipDownload;
    }

    /**
     * Decides whether a download is needed, from a saved retry window, the saved filter and the
     * server's change date. If one is needed, it requests the contact list, stages it in
     * contattiTemp and numeriTemp in one transaction, and saves filter, change date, retry delay
     * and time to preferences. didSkipDownload and mError report the outcome, and on success
     * mRubricaCursor covers all staged rows.
     */
    public void downloadRubricaFromServer( boolean isInteractive )
    {
        Log.w( TAG, "downloadRubricaFromServer: isInteractive: " + isInteractive );
        // Reset first, so a value left from an earlier call never leaks into this one.
        this.didSkipDownload = false;
        
        // Read rubbrica update date and delay from SharedPreferences
        SharedPreferences p = mContext.getSharedPreferences( "reteunicaPreferences", Context.MODE_PRIVATE );
        long lastDate = p.getLong( "addressBookDownloadDate", 0 );
        long delay = p.getLong( "addressBookNextRetry", 0 );
        long now = System.currentTimeMillis();
        
        // Example: lastDate 1,000,000 ms and delay 600,000 ms give a window ending at 1,600,000; a
        // non-interactive call at 1,300,000 returns here. Interactive calls ignore the window.
        if ( !isInteractive && ( lastDate + delay > now ) )
        {
            Log.w( TAG, "Not checking until " + DateFormat.getDateTimeInstance().format( lastDate + delay ) );
            this.didSkipDownload = true;
            return;
        }
        
        // Retrieve rubbrica update date from server
        JSONCommunicationHandler jsonCommunicationHandler = new JSONCommunicationHandler( mContext );
        // When this request returns null, date stays "" and retryDelay stays 0, and both are later
        // saved.
        JSONObject responseDate = jsonCommunicationHandler.sendRequest(
                JSONCommunicationHandler.JsonRequestType.JSON_RUBRICA_CHANGE_DATE, null, null );
        String date = "";
        long retryDelay = 0;
        
        if ( responseDate != null )
        {
            try
            {
                JSONObject dateNode = responseDate.getJSONObject( "JGetAddressBookChangeDateResponse" );
                date = dateNode.getString( "change-date" );
                if ( dateNode.has( "next-retry" ) )
                {
                    // The value arrives as a string; "5" becomes 5 * 60 * 1000 = 300,000 ms below.
                    retryDelay = Long.parseLong( dateNode.getString( "next-retry" ) );
                    // Convert retryDelay (value is in minutes) to milliseconds.
                    retryDelay *= 60 * 1000;
                }
            }
            catch( JSONException je )
            {
                je.printStackTrace();
            }
        }
        
        String savedFilter = p.getString( "addressBookFilter", "" );
        Log.w( TAG, "downloadRubricaFromServer: addressBookFilter" + savedFilter );
        
        // Import contacts only if one of these is true: a) it's interactive; b) address book filter has changed; c) change date
        // has changed.
        if ( isInteractive || !savedFilter.equals( filterByString ) )
        {
            
        }
        else
        {
            // Reached only for a non-interactive call with an unchanged filter. An empty saved
            // date never counts as unchanged, so the first run always downloads. A date of "" from
            // a failed date request does not equal a saved non-empty date, so the download goes
            // ahead as well.
            String savedDate = p.getString( "addressBookChangeDate", "" );
            if ( !TextUtils.isEmpty( savedDate ) && savedDate.equals( date ) )
            {
                Log.w( TAG, "Contact book has not been changed since " + date );
                // Remember that we checked.
                p.edit().putLong( "addressBookDownloadDate", System.currentTimeMillis() ).apply();
                this.didSkipDownload = true;
                return;
            }
        }
        
        mError = false;
        
        mDbInstance = mDbInterface.getWritableDatabase();
        // These deletes run before beginTransaction, so they take effect even when the import
        // below fails or is rolled back.
        mDbInstance.delete( "contattiTemp", null, null );
        mDbInstance.delete( "numeriTemp", null, null );
        
        // Committed only through setTransactionSuccessful, which runs only when Aggiornamenti is
        // "S"; every other exit rolls back the inserts.
        mDbInstance.beginTransaction();
        
        mProgress = 0;
        
        // The timer raises progress by one point each second, up to 60, while the blocking
        // request runs. The finally cancels it on every exit path, or it would keep sending
        // messages.
        final Timer t = new Timer();
        try
        {
            // Starts at once and repeats every 1000 ms on the Timer's own thread, so the caller's
            // Handler gets messages while sendRequest blocks.
            t.schedule( new TimerTask() {
                @Override
                public void run()
                {
                    // Go slowly, up to 60%, while waiting for the download.
                    if ( mProgress < 60 )
                    {
                        ++mProgress;
                    }
                    sendProgress( mProgress );
                }
            }, 0, 1000 );
            
            JSONCommunicationHandler restClient = new JSONCommunicationHandler( mContext );
            // Unlike the change-date request, this one passes the filter and the interactive flag
            // to the server.
            JSONObject response = restClient.sendRequest( JSONCommunicationHandler.JsonRequestType.JSON_RUBRICA,
                    this.filterByString, isInteractive );
            
            // The return inside try still runs the finally block, so the timer is cancelled and
            // the transaction ended without success.
            if ( response == null )
            {
                t.cancel();
                mError = true;
                this.didSkipDownload = true;
                return;
            }
            
            // A missing key throws JSONException, which the catch turns into mError. Any value
            // other than "S" stages nothing but still saves the preferences and leaves
            // mRubricaCursor on the now empty contattiTemp.
            if ( response.getString( "Aggiornamenti" ).equals( "S" ) )
            {
                JSONArray json_array = response.getJSONArray( "JSearchUserResponse" );
                // Cancelled here so the timer cannot overwrite the 60–100 progress that the loop
                // sends from now on.
                t.cancel();
                
                ContentValues values = new ContentValues( 7 );
                ContentValues cv = new ContentValues( 3 );
                
                Log.e( ">>>>" + TAG, "Lista contatti importata" );
                
                for ( int i = 0; i < json_array.length(); i++ )
                {
                    JSONObject contact = json_array.getJSONObject( i );
                    
                    // 60% to 100% is for actually importing contacts into the database.
                    mProgress = (60 + i * 40 / json_array.length());
                    sendProgress( mProgress );
                    
                    // optString returns "" for a missing key, so an entry is skipped only when
                    // both names are missing or empty.
                    if ( ! ( contact.optString( "familyName" ).equals( "" ) && contact.optString( "givenName" ).equals( "" ) ) )
                    {
                        // The local prefix filter applies only when IS_DEMO is set; otherwise
                        // every named entry is staged. Example: filter "ro" keeps familyName
                        // "Rossi" or givenName "Roberta".
                        if ( !ReteunicaStatics.IS_DEMO || contact.optString( "familyName" ).toLowerCase().startsWith( this.filterByString.toLowerCase() ) ||
                             contact.optString( "givenName" ).toLowerCase().startsWith( this.filterByString.toLowerCase() ) )
                        {
                            values.clear();
                            
                            values.put( "familyName", contact.optString( "familyName" ).trim() );
                            values.put( "givenName", contact.optString( "givenName" ).trim() );
                            values.put( "email", contact.optString( "email" ) );
                            // Server rows always get mFissoFlag as rete, which is what the fisso
                            // queries and isAlreadyPresent later match on.
                            values.put( "rete", mFissoFlag );
                            
                            values.put( "available", contact.optString( "available" ).equals( "S" ) ? 1 : 0 );
                            values.put( "preferito", 0 );
                            // This is the same literal the device import keeps when it saves no
                            // photo file.
                            values.put( "avathar", "avathar" );
                            
                            // The new contattiTemp row id links the numeriTemp rows below; insert
                            // returns -1 if the row could not be written.
                            long idc = mDbInstance.insert( "contattiTemp", null, values );
                            
                            // Each of the fixed and mobile numbers falls back to its vru variant
                            // when empty, and tipo records which JSON key supplied the number.
                            String tel = contact.optString( "fixedTel" );
                            String telType = "fixedTel";
                            
                            if ( tel.equals( "" ) )
                            {
                                tel = contact.optString( "vruFixedTel" );
                                telType = "vruFixedTel";
                            }
                            
                            String mobile = contact.optString( "mobileTel" );
                            String mobileType = "mobileTel";
                            
                            if ( mobile.equals( "" ) )
                            {
                                mobile = contact.optString( "vruMobileTel" );
                                mobileType = "vruMobileTel";
                            }
                            
                            if ( !tel.equals( "" ) )
                            {
                                cv.clear();
                                
                                cv.put( "numero", tel );
                                cv.put( "contatto", idc );
                                cv.put( "tipo", telType );
                                mDbInstance.insert( "numeriTemp", null, cv );
                            }
                            
                            if ( !mobile.equals( "" ) )
                            {
                                cv.clear();

                                cv.put( "numero", mobile );
                                cv.put( "contatto", idc );
                                cv.put( "tipo", mobileType );
                                mDbInstance.insert( "numeriTemp", null, cv );
                            }
                            
                            // The short numbers are independent of the fallbacks above, so one
                            // contact can get up to four numeriTemp rows.
                            String vruFixedShortNum = contact.optString( "vruFixedShortNum" );
                            String vruMobileShortNum = contact.optString( "vruMobileShortNum" );
                            
                            if ( !(vruFixedShortNum.equals( "" )) )
                            {
                                cv.clear();
                                
                                cv.put( "numero", vruFixedShortNum );
                                cv.put( "contatto", idc );
                                cv.put( "tipo", "vruFixedShortNum" );
                                mDbInstance.insert( "numeriTemp", null, cv );
                            }
                            
                            if ( !(vruMobileShortNum.equals( "" )) )
                            {
                                cv.clear();
                                
                                cv.put( "numero", vruMobileShortNum );
                                cv.put( "contatto", idc );
                                cv.put( "tipo", "vruMobileShortNum" );
                                mDbInstance.insert( "numeriTemp", null, cv );
                            }
                            
                            Log.d( TAG, "Entry added: " + values );
                            Log.d( TAG, "With phones: " + tel + ", " + mobile + ", " + vruFixedShortNum + ", " +
                                        vruMobileShortNum );
                            Log.d( TAG, "With types: " + telType + ", " + mobileType + ", vruFixedShortNum, vruMobileShortNum" );
                        }
                    }
                }
                
                mDbInstance.setTransactionSuccessful();
            }
            
            // At this point we received a correct answer from the backend and imported it, and
            // can remember the settings which were set for this request.
            p.edit().putString( "addressBookFilter", this.filterByString )
                    .putString( "addressBookChangeDate", date )
                    .putLong( "addressBookNextRetry", retryDelay )
                    .putLong( "addressBookDownloadDate", System.currentTimeMillis() ).apply();
        }
        catch( Exception e )
        {
            // Returns without setting mRubricaCursor, so the caller keeps whatever cursor it held
            // before.
            Log.e( TAG, "Error importing rubrica" + e );
            mError = true;
            return;
        }
        finally
        {
            // Runs on every exit, including the early return for a null response, so the timer
            // never outlives the call and the transaction is always ended.
            t.cancel();
            mDbInstance.endTransaction();
        }
        // Only reached on normal completion, so mRubricaCursor covers every staged contact.
        mRubricaCursor = (SQLiteCursor) mDbInstance.query( "contattiTemp", null, null, null, null, null, null );
    }
    
    /**
     * Imports the contacts of the device into the temporary tables.
     */
    public void downloadRubricaFromDevice()
    {
        // Unlike the server path, this import neither checks dates nor reports skips; it always
        // rebuilds the staging tables.
        mError = false;
        
        ContentResolver cr = mContext.getContentResolver();
        // Lists every device contact; each one is then looked up in three further queries, for its
        // name, phones and emails.
        Cursor cursor = cr.query( Contacts.CONTENT_URI, null, null, null, null );
        
        mDbInstance = mDbInterface.getWritableDatabase();
        // Here the deletes run inside the transaction, so a failure rolls them back together with
        // the partial import.
        mDbInstance.beginTransaction();
        mDbInstance.delete( "contattiTemp", null, null );
        mDbInstance.delete( "numeriTemp", null, null );
        
        mProgress = 0;
        
        try
        {
            String where_name;
            String where_phone;
            String where_mail;
            String familyName;
            String givenName;
            String displayName;
            
            Cursor nameCursor = null;
            Cursor phoneCursor = null;
            Cursor mailCursor = null;
            
            ContentValues v = null;
            ArrayList<String> phones = null;
            ContentValues cv;
            long idc;
            
            String avathar;
            
            while( cursor.moveToNext() )
            {
                // Same scale as getContactFromDb: position 10 of 50 sends 20, and the last row
                // sends 98.
                mProgress = ( cursor.getPosition() * 100 / cursor.getCount() );
                sendProgress( mProgress );
                
                // Allocated once on the first row, then cleared and reused for every contact.
                if ( v == null )
                {
                    v = new ContentValues( 7 );
                    phones = new ArrayList<>();
                }
                v.clear();
                phones.clear();
                
                int contactId = cursor.getInt( cursor.getColumnIndex( Contacts._ID ) );
                
                // contactId is an int, so concatenating it into the selection produces plain
                // numeric SQL.
                where_name = Data.CONTACT_ID + "=" + contactId + " AND " + Data.MIMETYPE + "='" +
                             StructuredName.CONTENT_ITEM_TYPE + "' AND " + StructuredName.DISPLAY_NAME + " IS NOT NULL";
                
                nameCursor = cr.query( ContactsContract.Data.CONTENT_URI, // this all need at least active READ_CONTACTS permission
                        new String[] {
                            StructuredName.GIVEN_NAME,
                            StructuredName.FAMILY_NAME,
                            StructuredName.DISPLAY_NAME
                        }, where_name, null, null );
                
                if ( nameCursor.getCount() < 1 ) // if the cursor hasn't data for the name, do not continue
                {
                    nameCursor.close();
                    continue;
                }
                
                where_phone = Data.CONTACT_ID + "=" + contactId + " AND " + Phone.NUMBER + " IS NOT NULL ";

                phoneCursor = cr.query( Phone.CONTENT_URI, new String[] { Phone.NUMBER },
                        where_phone, null, null );
                
                where_mail = Data.CONTACT_ID + "=" + contactId + " AND " + CommonDataKinds.Email.DATA + " IS NOT NULL ";
                mailCursor = cr.query( CommonDataKinds.Email.CONTENT_URI, new String[] { CommonDataKinds.Email.DATA },
                        where_mail, null, null );
                
                familyName = null;
                displayName = null;
                givenName = null;
                
                // Stops at the first name row that has both a given and a family name; otherwise
                // the last non-null value of each across all rows wins.
                while( nameCursor.moveToNext() )
                {
                    if ( nameCursor.getString( nameCursor.getColumnIndex( StructuredName.GIVEN_NAME ) ) != null )
                    {
                        givenName = nameCursor.getString( nameCursor.getColumnIndex( StructuredName.GIVEN_NAME ) );
                    }
                    
                    if ( nameCursor.getString( nameCursor.getColumnIndex( StructuredName.FAMILY_NAME ) ) != null )
                    {
                        familyName = nameCursor.getString( nameCursor.getColumnIndex( StructuredName.FAMILY_NAME ) );
                    }
                    
                    try
                    {
                        nameCursor.getColumnIndex( StructuredName.MIDDLE_NAME );
                    }
                    catch( Exception e )
                    {
                    }
                    
                    try
                    {
                        // Takes the text between the first and last space of DISPLAY_NAME, then
                        // keeps it from its own last space. Example: "Anna Maria Rossi" gives "
                        // Maria", so the family name becomes " Maria Rossi", trimmed later to
                        // "Maria Rossi". For "Anna Rossi" the first step yields "" and the second
                        // throws, so displayName stays "" and the family name is just "Rossi"
                        // after trim. A single word throws at once and leaves the previous value.
                        displayName = nameCursor.getString( nameCursor.getColumnIndex( StructuredName.DISPLAY_NAME ) )
                                      .substring(nameCursor.getString(
                                      nameCursor.getColumnIndex(StructuredName.DISPLAY_NAME))
                                    .indexOf(" "), nameCursor
                                    .getString(nameCursor.getColumnIndex(StructuredName.DISPLAY_NAME))
                                    .lastIndexOf(" "));
                        
                        displayName = displayName.substring( displayName.lastIndexOf( " " ) );
                    }
                    catch( Exception e )
                    {
                    }
                    
                    try
                    {
                        nameCursor.getColumnIndex( StructuredName.PREFIX );
                    }
                    catch( Exception e )
                    {
                    }
                    
                    try
                    {
                        nameCursor.getColumnIndex( StructuredName.SUFFIX );
                    }
                    catch( Exception e )
                    {
                    }
                    
                    if ( givenName != null && familyName != null )
                    {
                        if ( displayName != null )
                        {
                            familyName = displayName + " " + familyName;
                        }
                        
                        break;
                    }
                }
                
                // A single space rather than null lets trim() below yield "" without throwing;
                // such a contact still matches an empty filter.
                if ( givenName == null )
                {
                    givenName = " ";
                }
                
                if ( familyName == null )
                {
                    familyName = " ";
                }
                
                avathar = "avathar";
                
                Bitmap bitmap;
                // Runs before the filter test, so a photo file is written for every named contact
                // that has a photo, whether or not the contact is then staged.
                if ((bitmap = loadContactPhoto(cr, contactId)) != null)
                {
                    String filename = saveContactPhoto(bitmap, contactId);
                    Log.d(TAG, "Got bitmap for contact " + contactId + ": " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    if (filename != null)
                    {
                        avathar = filename;
                    }
                }
                
                // The same case-insensitive prefix rule as the server path, but always applied
                // here and tested on the trimmed names.
                if ( givenName.trim().toLowerCase().startsWith( this.filterByString.toLowerCase() ) ||
                     familyName.trim().toLowerCase().startsWith( this.filterByString.toLowerCase() ) )
                {
                    v.put( "givenName", givenName.trim() );
                    v.put( "familyName", familyName.trim() );
                    
                    // Starts as "" so the column is never null, then takes the first non-null
                    // email row.
                    v.put( "email", "" );
                    while ( mailCursor.moveToNext() )
                    {
                        if ( mailCursor.getString( mailCursor.getColumnIndex( CommonDataKinds.Email.DATA ) ) != null )
                        {
                            v.put( "email", mailCursor.getString( mailCursor.getColumnIndex( CommonDataKinds.Email.DATA ) ) );
                            break;
                        }
                    }
                    
                    // Device contacts get the mobile flag as rete, so they never match the rows
                    // that the fisso queries select by mFissoFlag.
                    v.put( "rete", DatabaseReadQueryHandler.mMobileFlag );
                    v.put( "preferito", 0 );
                    v.put( "available", 0 );
                    v.put( "avathar", avathar );
                    
                    idc = mDbInstance.insert( "contattiTemp", null, v );
                    
                    while( phoneCursor.moveToNext() )
                    {
                        // Each number is stored with a "D" prefix, and duplicates are dropped by
                        // exact text match on the prefixed string, so the same number written in
                        // two formats is kept twice.
                        if ( !phones.contains( "D" + phoneCursor.getString( phoneCursor.getColumnIndex( Phone.NUMBER ) ) ) )
                        {
                            phones.add( "D" + phoneCursor.getString( phoneCursor.getColumnIndex( Phone.NUMBER ) ) );
                        }
                    }
                    
                    cv = null;
                    for ( String p : phones )
                    {
                        if ( cv == null )
                        {
                            cv = new ContentValues( 2 );
                        }
                        
                        // Device numbers get only numero and contatto; tipo is left unset.
                        cv.clear();
                        cv.put( "numero", p );
                        cv.put( "contatto", idc );
                        mDbInstance.insert( "numeriTemp", null, cv );
                    }
                }
                // Closed for every contact that got past the name check, whether or not it matched
                // the filter.
                nameCursor.close();
                mailCursor.close();
                phoneCursor.close();
            }
            
            cursor.close();

            mDbInstance.setTransactionSuccessful();
        }
        catch( Exception e )
        {
            Log.e(TAG, "Error importing rubrica" + e);
            // The error is reported through mError; the device cursor is not closed.
            mError = true;
            return;
        }
        finally
        {
            mDbInstance.endTransaction();
        }
        mRubricaCursor = (SQLiteCursor) mDbInstance.query( "contattiTemp", null, null, null, null, null, null );
    }
    
    
    /**
     * Returns null when the contact has no photo or when opening or decoding fails; errors are
     * only logged.
     */
    private Bitmap loadContactPhoto(ContentResolver cr, long id)
    {
        Bitmap photo = null;
        try
        {
            InputStream input;
            input = Contacts.openContactPhotoInputStream(cr,
                ContentUris.withAppendedId(Contacts.CONTENT_URI, id));

            if (input != null)
            {
                photo = BitmapFactory.decodeStream(input);
                input.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error importing contact photo: " + e);
        }

        return photo;
           
    }
    
    /**
     * Writes the bitmap as <id>.png in the app's external files directory and returns only that
     * file name, not a full path. The result is null when external storage is not mounted or the
     * write fails. A later import of the same contact id overwrites the file.
     */
    private String saveContactPhoto(Bitmap photo, int id)
    {
        String fn = null;
        
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Log.e(TAG, "SD not available");
        }
        else
        {
            File root = mContext.getExternalFilesDir(null);
            fn = id + ".png";
            File file = new File(root, fn);
            
            OutputStream out;
            try 
            {
                out = new FileOutputStream(file);
                photo.compress(Bitmap.CompressFormat.PNG, 85, out);
                out.flush();
                out.close();
            }
            catch (Exception e) 
            {
                Log.e(TAG, "Error opening file: " + e);
                fn = null;
            }
        }
        
        return fn;
    }

    /**
     * Whatever the last call left: a download result, a passed-in cursor, or a single-row cursor
     * closed by putEntriesFinalIntoDB.
     */
    public SQLiteCursor getRubricaCursor()
    {
        return mRubricaCursor;
    }

    /**
     * @param selectedContactIds
     * @param favourites
     *            list of contacts to be marked as favourites during the import. Can be null.
     */
    public boolean putEntriesIntoDb( SQLiteCursor cursorRubricaTemp, ArrayList<Integer> selectedContactIds, 
                                        ArrayList<ContactName> favourites )
    {
        // Walks the staged cursor and, for each selected row, either inserts it with its numbers
        // into contatti and numeri when no row of the same name and rete exists there, or records
        // the existing contatti id and the staged id in the two sync lists. Always returns true;
        // failures are reported only through mError.
        mRubricaCursor = cursorRubricaTemp;
        mIdSyncFinalDb = new ArrayList<>();
        mIdSyncTempDb = new ArrayList<>();
        
        // With a null cursor it returns true and leaves both sync lists empty.
        if ( mRubricaCursor == null )
        {
            return true;
        }
        
        mRubricaCursor.moveToPosition( -1 );
        
        mProgress = 0;
        
        try
        {
            while( mRubricaCursor.moveToNext() )
            {
                ContentValues values = new ContentValues( 7 );
                ContentValues cv = new ContentValues( 3 );
                mProgress = ( mRubricaCursor.getPosition() * 100 / mRubricaCursor.getCount() );
                
                sendProgress( mProgress );
                int id = mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "_id" ) );
                if ( selectedContactIds.contains( id ) )
                {
                    String familyName = mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "familyName" ) );
                    String givenName = mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "givenName" ) );
                    
                    boolean matchInList = false;
                    
                    if ( favourites != null )
                    {
                        for ( ContactName cn : favourites )
                        {
                            // Both names must match, ignoring case; cognome is compared with
                            // familyName and nome with givenName.
                            if ( cn.cognome.equalsIgnoreCase( familyName ) &&
                                 cn.nome.equalsIgnoreCase( givenName ) )
                            {
                                matchInList = true;
                                break;
                            }
                        }
                    }
                    
                    SQLiteCursor isAlreadyPresentInFinal = isAlreadyPresent();
                    
                    // Zero rows means the contact is new, so it is inserted; any match sends it to
                    // the else branch instead.
                    if ( isAlreadyPresentInFinal.getCount() <= 0 )
                    {
                        values.clear();
                        
                        values.put( "avathar", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "avathar" ) ) );
                        
                        values.put( "familyName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "familyName" ) ) );
                        values.put( "email", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "email" ) ) );
                        values.put( "givenName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "givenName" ) ) );

                        // A name found in favourites forces preferito to 1; any other contact
                        // keeps the temp value.
                        values.put( "preferito",
                                matchInList ? 1 : mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "preferito" ) ) );
                        
                        values.put( "available", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "available" ) ) );
                        values.put( "rete", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "rete" ) ) );
                        
                        // The new contatti id replaces the staged id in each copied number, so
                        // numeri rows point at the final contact.
                        long idc = mDbInstance.insert( "contatti", null, values );
                        SQLiteCursor m_cursor2 = (SQLiteCursor) mDbInstance.query( "numeriTemp", null, "contatto=" + id, null,
                                null, null, null );

                        while( m_cursor2.moveToNext() )
                        {
                            cv.clear();
                            cv.put( "numero", m_cursor2.getString( m_cursor2.getColumnIndex( "numero" ) ) );
                            cv.put( "contatto", idc );
                            cv.put( "tipo", m_cursor2.getString( m_cursor2.getColumnIndex( "tipo" ) ) );
                            mDbInstance.insert( "numeri", null, cv );
                        }
                        m_cursor2.close();
                    }
                    else
                    {
                        // Only the first matching final row is used, even if several rows share
                        // the name.
                        isAlreadyPresentInFinal.moveToFirst();
                        
                        mIdSyncFinalDb.add( isAlreadyPresentInFinal.getInt( isAlreadyPresentInFinal.getColumnIndex( "_id" ) ) );
                        mIdSyncTempDb.add( id );
                    }
                    isAlreadyPresentInFinal.close();
                    Log.e( "", "F ************************************************************" );
                }
            }
        }
        catch( Exception e )
        {
            Log.d( "===>" + TAG, e.getMessage() );
            mError = true;
        }
        
        return true;
    }

    /**
     * Fills mContactNamePreferitiFinalDb with the contatti rows that have preferito = 1 and the
     * current fisso rete. On an error the list keeps the rows read before it.
     */
    public void getPreferitiRubricaFisso()
    {
        String query = "SELECT _id,familyName,givenName FROM contatti WHERE preferito = 1 " +
                       " AND rete = " + mFissoFlag;
        mContactNamePreferitiFinalDb = new ArrayList<>();
        
        try
        {
            mDbInstance = mDbInterface.getWritableDatabase();
            SQLiteCursor c = (SQLiteCursor) mDbInstance.rawQuery( query, new String[] {} );
            
            while( c.moveToNext() )
            {
                int id = c.getInt( c.getColumnIndex( "_id" ) );
                String familyName = c.getString( c.getColumnIndex( "familyName" ) );
                String givenName = c.getString( c.getColumnIndex( "givenName" ) );
                mContactNamePreferitiFinalDb.add( new ContactName( id, familyName, givenName ) );
            }
            c.close();
        }
        catch( Exception e )
        {
            Log.e( "*** ***" + TAG, e.getMessage() );
        }
    }
    
    /**
     * Stores the number of contatti rows with the fisso rete in mCountAllFinalDb; it stays 0 if
     * the query fails.
     */
    public void countItemsRubricaFisso()
    {
        String query = "SELECT COUNT(_id) FROM contatti WHERE rete = " + mFissoFlag;
        mCountAllFinalDb = 0;
        
        try
        {
            mDbInstance = mDbInterface.getWritableDatabase();
            SQLiteCursor c = (SQLiteCursor) mDbInstance.rawQuery( query, new String[] {} );
            
            if ( c.moveToNext() )
            {
                mCountAllFinalDb = c.getInt( 0 );
                Log.e( TAG, "COUNT: " + mCountAllFinalDb );
            }
            c.close();
        }
        catch( Exception e )
        {
            Log.e( "*** ***" + TAG, e.getMessage() );
        }
    }
    
    /**
     * Like getPreferitiRubricaFisso, but lists every fisso contact, favourite or not.
     */
    public void getAllRubricaFisso()
    {
        String query = "SELECT _id,familyName,givenName FROM contatti WHERE rete = " + mFissoFlag;
        mContactNameAllFinalDb = new ArrayList<>();
        
        try
        {
            mDbInstance = mDbInterface.getWritableDatabase();
            SQLiteCursor c = (SQLiteCursor) mDbInstance.rawQuery( query, new String[] {} );
            
            while( c.moveToNext() )
            {
                int id = c.getInt( c.getColumnIndex( "_id" ) );
                String familyName = c.getString( c.getColumnIndex( "familyName" ) );
                String givenName = c.getString( c.getColumnIndex( "givenName" ) );
                mContactNameAllFinalDb.add( new ContactName(id, familyName, givenName) );
            }
            c.close();
        }
        catch( Exception e )
        {
            Log.e( "*** ***" + TAG, e.getMessage() );
        }
    }

    public void deleteRubricaFisso()
    {
        mDbInstance = mDbInterface.getWritableDatabase();
        // Numbers go first, because their subquery finds the contacts to clear through contatti
        // rows that the next line deletes.
        mDbInstance.delete( "numeri", "contatto IN ( SELECT _id FROM contatti WHERE rete = " + mFissoFlag + ")", null );
        mDbInstance.delete( "contatti", "rete=" + mFissoFlag, null );
    }

    /**
     * Builds its query from the current row of mRubricaCursor, so the caller must have moved that
     * cursor onto a row. Names are bound as arguments, rete is concatenated as an int, and the
     * comparison ignores case. Returns null if the query throws.
     */
    private SQLiteCursor isAlreadyPresent()
    {
        SQLiteCursor c = null;
        String query = "SELECT _id FROM contatti "
                + "WHERE familyName=? COLLATE NOCASE AND givenName=? COLLATE NOCASE AND rete="
                + mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "rete" ) );
        
        try
        {
            c = (SQLiteCursor) mDbInstance.rawQuery( query, new String[] {
                mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "familyName" ) ),
                mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "givenName" ) )
            } );
        }
        catch( Exception e )
        {
            Log.e( "*** ***" + TAG, e.getMessage() );
        }
        
        return c;
    }
    
    public int getCountAllFinalDB()
    {
        return mCountAllFinalDb;
    }
    
    public ArrayList<ContactName> getContactNamePreferitiFinalDb()
    {
        return mContactNamePreferitiFinalDb;
    }

    public ArrayList<ContactName> getContactNameAllFinalDb()
    {
        return mContactNameAllFinalDb;
    }

    /**
     * Index-aligned with getIdSyncTempDb, as filled by the last putEntriesIntoDb call.
     */
    public ArrayList<Integer> getIdSyncFinalDb()
    {
        return mIdSyncFinalDb;
    }
    
    public ArrayList<Integer> getIdSyncTempDb()
    {
        return mIdSyncTempDb;
    }
    
    public ArrayList<ArrayList<String>> getNumbersToUpdate()
    {
        return mNumbersToUpdate;
    }
    
    /**
     * Each pair k holds a contatti id in k[0] and a contattiTemp id in k[1]. For matchingIds the
     * existing contatti row is updated from the staged row, and its numbers are updated or
     * inserted. For uncheckedIds the staged row is inserted as a new contact with copies of its
     * numbers.
     */
    public void putEntriesFinalIntoDB( ArrayList<Integer[]> matchingIds, ArrayList<Integer[]> uncheckedIds )
    {
        mProgress = 0;
        mDbInstance = mDbInterface.getWritableDatabase();
        ContentValues v = new ContentValues( 7 );
        ContentValues cv = new ContentValues( 3 );

        int index = 0;

        for ( Integer[] k : matchingIds )
        {
            // The first stage sends 0 up to 19: with 10 pairs, index 5 sends 5 * 20 / 10 = 10.
            mProgress = ( index * 20 / matchingIds.size() );
            sendProgress( mProgress );
            
            mRubricaCursor = (SQLiteCursor) mDbInstance.query( "contattiTemp", null, "_id=" + k[1], null, null, null, null );
            
            if ( mRubricaCursor.getCount() >= 0 )
            {
                mRubricaCursor.moveToFirst();
                v.clear();
                v.put( "familyName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "familyName" ) ) );
                v.put( "email", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "email" ) ) );
                
                // An empty staged email is dropped from the update, so the existing email in
                // contatti is kept.
                if ( v.getAsString( "email" ).equals( "" ) )
                {
                    v.remove( "email" );
                }
                v.put( "givenName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "givenName" ) ) );
                v.put( "available", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "available" ) ) );
                v.put( "rete", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "rete" ) ) );
                
                // For a mobile sync only email, available and rete are refreshed; the names in
                // contatti stay as they are.
                if ( !fisso )
                {
                    v.remove( "familyName" );
                    v.remove( "givenName" );
                }
                
                // Update self data
                String whereClause = "_id=" + k[0];
                DatabaseWriteQueryHandler dqh = new DatabaseWriteQueryHandler();
                dqh.executeUpdateQuery( "contatti", v, whereClause, mDbInterface );
                SQLiteCursor m_cursor2 = (SQLiteCursor) mDbInstance.query( "numeriTemp", null, "contatto=" + k[1], null,
                        null, null, null );
                
                while( m_cursor2.moveToNext() )
                {
                    cv.clear();
                    cv.put( "numero", m_cursor2.getString( m_cursor2.getColumnIndex( "numero" ) ) );
                    cv.put( "contatto", k[0] );
                    cv.put( "tipo", m_cursor2.getString( m_cursor2.getColumnIndex( "tipo" ) ) );
                    // A number matches only on the same contact and exact text; sqlEscapeString
                    // quotes it for SQL.
                    String whereClause2 = "contatto=" + k[0] + " AND numero="
                            + DatabaseUtils.sqlEscapeString( String.valueOf( cv.getAsString( "numero" ) ) );
                    
                    DatabaseWriteQueryHandler dqh1 = new DatabaseWriteQueryHandler();
                    dqh1.executeUpdateOrInsertQuery( "numeri", cv, whereClause2, mDbInterface );
                }

                m_cursor2.close();
            }
            mRubricaCursor.close();
            index++;
        }
        
        cv = null;
        index = 0;

        for ( Integer[] k : uncheckedIds )
        {
            // This stage counts again from zero, up to just under 79.
            mProgress = ( index * 79 / uncheckedIds.size() );
            sendProgress( mProgress );
            
            mRubricaCursor = (SQLiteCursor) mDbInstance.query( "contattiTemp", null, "_id=" + k[1], null, null, null, null );
            
            while( mRubricaCursor.moveToNext() )
            {
                v.clear();
                // avathar is set only when the staged value is non-null and non-empty; preferito
                // is copied as staged, unlike putEntriesIntoDb, which can force it to 1.
                if ( mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "avathar" ) ) != null )
                {
                    if ( !mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "avathar" ) ).equals( "" ) )
                    {
                        v.put( "avathar", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "avathar" ) ) );
                    }
                }
                
                v.put( "familyName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "familyName" ) ) );
                v.put( "email", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "email" ) ) );
                v.put( "givenName", mRubricaCursor.getString( mRubricaCursor.getColumnIndex( "givenName" ) ) );
                v.put( "preferito", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "preferito" ) ) );
                v.put( "available", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "available" ) ) );
                v.put( "rete", mRubricaCursor.getInt( mRubricaCursor.getColumnIndex( "rete" ) ) );
                
                // The new row id replaces the staged id in the copied numbers.
                long l = mDbInstance.insert( "contatti", null, v );
                
                SQLiteCursor m_cursor2 = (SQLiteCursor) mDbInstance.query( "numeriTemp", null, "contatto=" + k[1], null,
                        null, null, null );
                
                while( m_cursor2.moveToNext() )
                {
                    if ( cv == null )
                    {
                        cv = new ContentValues( 3 );
                    }
                    cv.clear();
                    cv.put( "numero", m_cursor2.getString( m_cursor2.getColumnIndex( "numero" ) ) );
                    cv.put( "contatto", l );
                    cv.put( "tipo", m_cursor2.getString( m_cursor2.getColumnIndex( "tipo" ) ) );
                    
                    mDbInstance.insert( "numeri", null, cv );
                }
                m_cursor2.close();
            }
            mRubricaCursor.close();
            index++;
        }
    }

    /**
     * An immutable triple of id and two name strings; the queries here fill cognome from
     * familyName and nome from givenName.
     */
    public static class ContactName
    {
        public final int    id;

        public final String cognome;

        public final String nome;

        public ContactName( int identificativo, String cognome, String nome )
        {
            id = identificativo;
            this.cognome = cognome;
            this.nome = nome;
        }
    }
}
