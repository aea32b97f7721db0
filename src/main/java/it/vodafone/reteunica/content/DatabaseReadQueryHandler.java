/*
 * Turns a QueryTypes value into SQL over the contatti, numeri, celle and ussd tables, runs it
 * through DatabaseReadAsyncTask, and relays the cursor to the DatabaseQueryResultHandler given at
 * construction. The first constructor parameter is a column list, a contact id or a WHERE fragment
 * depending on the type; the second is the String[] bound to the WITH_CONDITION queries. Fisso and
 * mobile variants differ only in which static flag is compared with contatti.rete.
 */
package it.vodafone.reteunica.content;

import android.database.sqlite.SQLiteCursor;
import android.os.AsyncTask;

import it.vodafone.reteunica.DatabaseQueryResultHandler;
import it.vodafone.reteunica.util.Log;

public class DatabaseReadQueryHandler {

	private final String TAG = getClass().getSimpleName();

	private DatabaseHelper mDbInstance;

	private String mQuery = "";

	private Object mQueryParameter = null;
	
	private Object mQueryParameter2 = null;

	DatabaseQueryResultHandler mParent;

	/**
	 * Values compared with contatti.rete; being public static and non-final, a change alters every
	 * later query from every handler.
	 */
	public static int mFissoFlag = 1;
	public static int mMobileFlag = 0;

	public enum QueryTypes{
		READ_USSD_STRINGS,  
		READ_RUBRICA_MOBILE,
		READ_RUBRICA_FISSA,
		READ_CONTATTO,
		READ_HOME_CELLS,
		READ_PREFERITI_FISSA,
		READ_PREFERITI_MOBILE,
		READ_RUBRICA_MOBILE_WITHCONDITION,
		READ_RUBRICA_FISSA_WITHCONDITION,
		READ_PREFERITI_FISSA_WITH_CONDITION,
		READ_PREFERITI_MOBILE_WITH_CONDITION
	}

	public DatabaseReadQueryHandler(DatabaseHelper dbInterface, Object queryParameter, 
			DatabaseQueryResultHandler parentHandler){
		
		mDbInstance = dbInterface;
		if(queryParameter!=null){
			mQueryParameter = queryParameter;
		}
		mParent = parentHandler;
	}

	public DatabaseReadQueryHandler(DatabaseHelper dbInterface, Object queryParameter, Object queryParameter2,
			DatabaseQueryResultHandler parentHandler){
		
		mDbInstance = dbInterface;
		if(queryParameter!=null){
			mQueryParameter = queryParameter;
		}
		
		if(queryParameter2!=null){
			mQueryParameter2 = queryParameter2;
		}
		
		mParent = parentHandler;
	}
	
	public void executeQuery(QueryTypes type){

		Log.d(TAG, "executeQuery "+ type);

		try{

			switch(type){

				case READ_USSD_STRINGS:
					mQuery = buildReadUssdQuery();
					break;



					case READ_HOME_CELLS:
						mQuery = buildReadHomeCellsQuery();
						break;

					case READ_RUBRICA_MOBILE:
						mQuery = buildReadRubricaMobileQuery((String) mQueryParameter);
						break;

					case READ_RUBRICA_FISSA:
						mQuery = buildReadRubricaFissaQuery();
						break;

                    case READ_PREFERITI_FISSA:
                        mQuery = buildReadPreferitiFissoQuery();
                        break;

                    case READ_PREFERITI_MOBILE:
                        mQuery = buildReadPreferitiMobileQuery();
                        break;

					// Condition types return early on a null fragment; otherwise they run via
					// execute() rather than the thread pool below, with mQueryParameter2 bound to
					// the ? placeholders and null meaning no arguments.
					case READ_PREFERITI_FISSA_WITH_CONDITION:

						if(mQueryParameter == null){
							return;
						}

						mQuery = buildReadPreferitiFissoWithConditionQuery((String)mQueryParameter);
						new DatabaseReadAsyncTask(mQuery, mDbInstance, this, (String[]) mQueryParameter2).execute();
						return;

                    case READ_PREFERITI_MOBILE_WITH_CONDITION:

                        if(mQueryParameter == null){
                            return;
                        }

                        mQuery = buildReadPreferitiMobileWithConditionQuery((String)mQueryParameter);
                        new DatabaseReadAsyncTask(mQuery, mDbInstance, this, (String[]) mQueryParameter2).execute();
                        return;

					case READ_CONTATTO:
						if(mQueryParameter == null){
							return;
						}

						// The parameter must be an Integer here; another type throws
						// ClassCastException, which the catch below only logs.
						mQuery = buildReadContattoQuery((Integer)mQueryParameter);
						break;

					case READ_RUBRICA_FISSA_WITHCONDITION:

						if(mQueryParameter == null){
							return;
						}

						mQuery = buildReadRubricaFissaWithConditionQuery((String)mQueryParameter);
						new DatabaseReadAsyncTask(mQuery, mDbInstance, this, (String[]) mQueryParameter2).execute();
						return;

					case READ_RUBRICA_MOBILE_WITHCONDITION:

						if(mQueryParameter == null){
							return;
						}	

						mQuery = buildReadRubricaMobileWithConditionQuery((String)mQueryParameter);
						new DatabaseReadAsyncTask(mQuery, mDbInstance, this, (String[]) mQueryParameter2).execute();
						return;



			}

			Log.d(TAG, "Query: "+ mQuery);

			// Other queries run on the thread pool executor, so several can be in flight at once
			// and their results may arrive in any order.
			new DatabaseReadAsyncTask(mQuery, mDbInstance, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch(Exception e){
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Called by DatabaseReadAsyncTask on the UI thread; a null cursor after a failed query is
	 * passed on unchanged.
	 */
	public void setQueryResults(SQLiteCursor cursor){
		mParent.setQueryResult(cursor);
	}

	/**
	 * fields becomes the SELECT list, e.g. "_id, givenName" gives SELECT _id, givenName FROM
	 * contatti WHERE rete=0 ...; null selects every column; sorting is case-insensitive by family
	 * then given name.
	 */
	private String buildReadRubricaMobileQuery(String fields){
		
		if(fields!=null){
            return "SELECT "+fields+" FROM contatti WHERE rete="+ mMobileFlag + " ORDER BY familyName COLLATE NOCASE,givenName COLLATE NOCASE ASC";
        }

		return "SELECT * FROM contatti WHERE rete="+ mMobileFlag + " ORDER BY familyName COLLATE NOCASE,givenName COLLATE NOCASE ASC";
	}

	private String buildReadRubricaFissaQuery(){
		return "SELECT * FROM contatti WHERE rete="+mFissoFlag + " ORDER BY familyName COLLATE NOCASE,givenName COLLATE NOCASE ASC";
	}

	/**
	 * The LEFT JOIN yields one row per phone number, or one row with null numeri columns when the
	 * contact has none; id 5 gives WHERE contatti._id=5.
	 */
	private String buildReadContattoQuery(int id){
		return "SELECT * FROM contatti LEFT JOIN numeri ON contatti._id = numeri.contatto WHERE contatti._id="+id;
	}
	
	/**
	 * Favourites sort without COLLATE NOCASE, so uppercase names come before lowercase ones.
	 */
	private String buildReadPreferitiFissoQuery(){
		return "SELECT * FROM contatti WHERE rete="+ mFissoFlag + " AND preferito = 1 ORDER BY familyName,givenName ASC";
	}

    private String buildReadPreferitiMobileQuery(){
        return "SELECT * FROM contatti WHERE rete="+ mMobileFlag + " AND preferito = 1 ORDER BY familyName,givenName ASC";
    }

    /**
     * where is wrapped in parentheses so an OR inside it cannot escape the rete and preferito
     * filters.
     */
    private String buildReadPreferitiFissoWithConditionQuery(String where){
		return "SELECT * FROM contatti WHERE rete="+ mFissoFlag + " AND ("+where+") "+" AND preferito = 1 ORDER BY familyName,givenName ASC";
	}

    private String buildReadPreferitiMobileWithConditionQuery(String where){
        return "SELECT * FROM contatti WHERE rete="+ mMobileFlag + " AND ("+where+") "+" AND preferito = 1 ORDER BY familyName,givenName ASC";
    }	
	
	/**
	 * The first result column is familyName || givenName, the same value used for sorting; a null
	 * family or given name makes it null.
	 */
	private String buildReadRubricaFissaWithConditionQuery(String where){
		return "SELECT familyName || givenName, * FROM contatti WHERE rete="+ mFissoFlag + " AND ("+where+") ORDER BY familyName || givenName COLLATE NOCASE ASC";
	}

	private String buildReadRubricaMobileWithConditionQuery(String where){
		return "SELECT familyName || givenName, * FROM contatti WHERE rete="+ mMobileFlag + " AND ("+where+") ORDER BY familyName || givenName COLLATE NOCASE ASC";
	}

	private String buildReadHomeCellsQuery(){
		return "SELECT * FROM celle";
	}

	private String buildReadUssdQuery(){
		return "SELECT * FROM ussd";
	}
}
