/*
 * Runs insert, delete and update statements on the writable database of a given DatabaseHelper,
 * each call in its own transaction. Every method follows the same steps: store the arguments in
 * fields, begin a transaction, issue the statements, mark the transaction successful, and end it
 * in finally. An exception thrown partway therefore skips the success mark and rolls back every
 * statement of that call. Exceptions are logged and not rethrown, so callers learn of a failure
 * only from the log.
 */
package it.vodafone.reteunica.content;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import it.vodafone.reteunica.util.Log;

public class DatabaseWriteQueryHandler {
    private final String TAG = getClass().getSimpleName();

    /**
     * These fields only echo the arguments of the latest call. Each method fills the ones it uses
     * before reading them, so no call depends on an earlier one.
     */
    String mTableName, mCondition;
    String[] mMultipleCondition;
    ContentValues[] mValues;
    ContentValues mSingleRow;
    DatabaseHelper mDbInterface;

    /**
     * Incremented on every insert in executeWriteQuery and never reset, so the logged figure is
     * the total across all calls on this instance.
     */
    int count = 0;

    public void executeWriteQuery(String table, ContentValues[] values, DatabaseHelper dbInterface) {
        Log.d(TAG, "Writing rows: " + values);
        this.mTableName = table;
        this.mValues = values;
        this.mDbInterface = dbInterface;

        // Get the database instance
        SQLiteDatabase mDbInstance = mDbInterface.getWritableDatabase();

        // start a transaction
        mDbInstance.beginTransaction();

        try {
            for (ContentValues contentValue : mValues) {
                // insert returns -1 for a row it cannot write instead of throwing. Such a row
                // neither stops the loop nor rolls back the others, and it is still counted.
                mDbInstance.insert(mTableName, null, contentValue);
                count++;
            }

            // This line is reached only when the whole loop has finished; without it,
            // endTransaction rolls back every row inserted above.
            mDbInstance.setTransactionSuccessful();
            Log.d(TAG, "Rows inserted: " + count);
        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            mDbInstance.endTransaction();
        }
    }

    public void executeDeleteMultipleQuery(String[] tables, String[] conditions, DatabaseHelper dbInterface) {
        this.mDbInterface = dbInterface;

        // Get the database instance
        SQLiteDatabase mDbInstance = mDbInterface.getWritableDatabase();

        // start a transaction
        mDbInstance.beginTransaction();

        try {
            // Table i is cleared with conditions[i], so conditions needs at least as many entries
            // as tables. Otherwise the index error is caught and every earlier delete in this call
            // is rolled back. A null condition deletes all rows of its table.
            for (int i = 0; i < tables.length; i++) {
                int rowDeleted = mDbInstance.delete(tables[i], conditions[i], null);
                Log.d(TAG, "Table " + tables[i] + "Rows deleted: " + rowDeleted);
            }

            mDbInstance.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            mDbInstance.endTransaction();
        }
    }

    public void executeDeleteQuery(String table, String conditions, DatabaseHelper dbInterface) {

        this.mTableName = table;
        this.mCondition = conditions;
        this.mDbInterface = dbInterface;

        // Get the database instance
        SQLiteDatabase mDbInstance = mDbInterface.getWritableDatabase();

        // start a transaction
        mDbInstance.beginTransaction();

        try {
            // The condition is used as raw SQL with no bound arguments, and a null condition
            // deletes every row of the table.
            int rowDeleted = mDbInstance.delete(mTableName, mCondition, null);
            Log.d(TAG, "Rows deleted: " + rowDeleted);

            mDbInstance.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            mDbInstance.endTransaction();
        }
    }

    public void executeUpdateQuery(String table, ContentValues singleRow, String condition, DatabaseHelper dbInterface) {
        this.mTableName = table;
        this.mDbInterface = dbInterface;
        this.mCondition = condition;
        this.mSingleRow = singleRow;

        // Get the database instance
        SQLiteDatabase mDbInstance = mDbInterface.getWritableDatabase();

        // start a transaction
        mDbInstance.beginTransaction();

        try {
            // Updates every row the condition matches. A condition that matches nothing leaves the
            // table unchanged and still commits.
            mDbInstance.update(mTableName, mSingleRow, mCondition, null);

            mDbInstance.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            mDbInstance.endTransaction();
        }
    }

    public void executeUpdateOrInsertQuery(String table, ContentValues singleRow, String condition, DatabaseHelper dbInterface) {
        this.mTableName = table;
        this.mDbInterface = dbInterface;
        this.mCondition = condition;
        this.mSingleRow = singleRow;

        // Get the database instance
        SQLiteDatabase mDbInstance = mDbInterface.getWritableDatabase();

        // start a transaction
        mDbInstance.beginTransaction();

        try {
            long updatedRows = mDbInstance.update(mTableName, mSingleRow, mCondition, null);
            Log.d(TAG, "Rows updated: " + updatedRows);
            // When no row matched, the same values are inserted as a new row. For example, an
            // update on "_id=5" with no such row adds one. Both steps share the transaction, so
            // they commit or roll back together.
            if (updatedRows <= 0) {
                mDbInstance.insert(mTableName, null, mSingleRow);
                Log.d(TAG, "Row inserted: " + mSingleRow);
            }

            mDbInstance.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            mDbInstance.endTransaction();
        }
    }

    public void executeUpdateQuery(String table, ContentValues[] values, String[] conditions, DatabaseHelper dbInterface) {
        this.mTableName = table;
        this.mDbInterface = dbInterface;
        this.mMultipleCondition = conditions;
        this.mValues = values;

        // Get the database instance
        SQLiteDatabase mDbInstance = mDbInterface.getWritableDatabase();

        // start a transaction
        mDbInstance.beginTransaction();

        try {
            // values[i] is applied with conditions[i] for values.length rounds, so conditions must
            // be at least that long. Otherwise the caught index error rolls back every update made
            // so far.
            for (int i = 0; i < mValues.length; i++) {
                long rowsUpdated = mDbInstance.update(mTableName, mValues[i], mMultipleCondition[i], null);
                Log.d(TAG, "Rows updated: " + rowsUpdated);
            }

            mDbInstance.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d(TAG, "Error writing into DB: " + e);
        } finally {
            mDbInstance.endTransaction();
        }
    }
}
