/*
 * Declares a callback that receives an SQLite cursor holding a query result.
 */
package it.vodafone.reteunica;

import android.database.sqlite.SQLiteCursor;

public interface DatabaseQueryResultHandler {
    void setQueryResult(SQLiteCursor queryResult);
}
