/*
 * Deletes rows from one table on a background thread, inside a transaction, using a raw WHERE
 * clause fixed at construction; the deleted-row count is only logged.
 */
package it.vodafone.reteunica.content;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import it.vodafone.reteunica.util.Log;

public class DatabaseDeleteAsyncTask extends AsyncTask<Void, Void, Void> {

	private final String TAG = getClass().getSimpleName();
	
	private final String mCondition;
	private final String mTable;
	private final DatabaseHelper mDbInterface;
	
	public DatabaseDeleteAsyncTask(DatabaseHelper parent, String condition, String table){
		mDbInterface = parent;
		mCondition = condition;
		mTable = table;
	}
	
	@Override
	protected Void doInBackground(Void... params) {

		SQLiteDatabase db = mDbInterface.getWritableDatabase();
		
		db.beginTransaction();
		
		 // No selection arguments are passed, so the condition must hold literal values; a null
		 // condition deletes every row.
		 long res = db.delete(mTable, mCondition, null);

        Log.d(TAG, "Deleted rows: "+ res);

		
		try{
			db.setTransactionSuccessful();
			
		}
		 catch(Exception e){
	        	Log.d(TAG,"Error writing into DB: "+ e);
	        }
		finally{
			db.endTransaction();
		}	
		
		return null;
	}
 
}
