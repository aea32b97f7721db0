/*
 * Runs one raw SQL query on a background thread against the helper's readable database and hands
 * the cursor, or null if the query threw, to DatabaseReadQueryHandler.setQueryResults on the UI
 * thread. Positional ? arguments are bound only when the four-argument constructor supplied them.
 */
package it.vodafone.reteunica.content;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import it.vodafone.reteunica.util.Log;

public class DatabaseReadAsyncTask extends AsyncTask<Void, Void, SQLiteCursor> {
	
	private final static String TAG = "DatabaseReadAsyncTask";

	private final DatabaseHelper mDbInterface;
	private final DatabaseReadQueryHandler mHandler;
	private final String mQuery;
	
	private final String[] mParams;

	
	DatabaseReadAsyncTask(String query, DatabaseHelper parent,DatabaseReadQueryHandler handler){
		mQuery = query;
		mDbInterface = parent;
		mHandler = handler;
		mParams = null;
	}
	
	DatabaseReadAsyncTask(String query, DatabaseHelper parent, DatabaseReadQueryHandler handler, String[] params){
		mQuery = query;
		mDbInterface = parent;
		mHandler = handler;
		
		mParams = params;
	}

	@Override
	protected void onPreExecute() {
		
		Log.d(TAG, "onPreExecute "+mQuery);
		
		super.onPreExecute();
	}

	
	@Override
	protected SQLiteCursor doInBackground(Void... params) {
		
		Log.d(TAG, "doInBackground "+mQuery);
		
		SQLiteCursor res = null;
		
		try{
			SQLiteDatabase db = mDbInterface.getReadableDatabase();
			
			if(db!=null){
				if(mParams != null){
					// The cast relies on the helper's default cursor factory, which yields
					// SQLiteCursor.
					res = (SQLiteCursor) db.rawQuery(mQuery, mParams);
				}
				else{
					res = (SQLiteCursor) db.rawQuery(mQuery, null);
				}

				// getCount makes the query run here, off the UI thread, rather than on the
				// caller's first access.
				Log.d(TAG, "Cursor size: "+ res.getCount());
			}
		}
		
		catch(Exception e){
			Log.e("TAG", e.getMessage());
			e.printStackTrace();
			res = null;
		}
		
		
		return res;
	}
	
	@Override
	protected void onPostExecute(SQLiteCursor result) {
		
		Log.d(TAG, "onPostExecute "+ mQuery);
		mHandler.setQueryResults(result);
	}
}
