/*
 * Keeps one process-wide SQLiteOpenHelper for the database named reteunica at schema version 2,
 * with a fixed map from table name to column names that drives table creation. onCreate builds one
 * CREATE TABLE statement per map entry, each with an autoincrement _id key and untyped columns.
 * onUpgrade only adds the tipo column to the two number tables when moving from version 1 to 2.
 * dumpDb copies the database file to external storage.
 */
package it.vodafone.reteunica.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import it.vodafone.reteunica.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

	private final String TAG = getClass().getSimpleName();

	/**
	 * Raising this makes onUpgrade run, and onUpgrade acts only on the step from 1 to 2.
	 */
	private static final int VERSION_NUMBER = 2;

	/**
	 * Lazily created singleton; only the Context of the first getInstance call is used, and later
	 * calls' contexts are ignored.
	 */
	private static DatabaseHelper _instance = null;

	/**
	 * Live key-set view of tableColumnsMap holding the six tables put in the constructor; HashMap
	 * order means tables are created in no fixed order.
	 */
	private final Set<String> tableNames;

	private final HashMap<String, ArrayList<String>> tableColumnsMap = new HashMap<String, ArrayList<String>>();

	public static DatabaseHelper getInstance(Context context){

		if (_instance == null) {
			_instance = new DatabaseHelper(context, "reteunica", null, VERSION_NUMBER);
		}

		return _instance;
	}

	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
						   int version) {
		super(context, name, factory, version);

		tableColumnsMap.put("contatti", getContattoFields());
		tableColumnsMap.put("contattiTemp", getContattoTempFields());
		tableColumnsMap.put("ussd", getUSSDFields());
		tableColumnsMap.put("numeri", getPhonenumbersFields());
		tableColumnsMap.put("numeriTemp", getPhonenumbersTempFields());
		tableColumnsMap.put("celle", getCellidFields());

		tableNames = tableColumnsMap.keySet();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		if (tableColumnsMap != null) {

			for (String tableName : tableNames) {
				String sqlQuery = "CREATE TABLE IF NOT EXISTS ";
				sqlQuery += tableName + " (";

				sqlQuery += "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
				// For celle the map value prints as [cellids], giving CREATE TABLE IF NOT EXISTS
				// celle (_id INTEGER PRIMARY KEY AUTOINCREMENT, [cellids]); before the brackets
				// go; columns get no declared type.
				sqlQuery += String.valueOf(tableColumnsMap.get(tableName)) + ");";

				// the column list is rendered as "[a, b, c]": strip the brackets
				sqlQuery = sqlQuery.replace("[", "");
				sqlQuery = sqlQuery.replace("]", "");

				// IF NOT EXISTS leaves a table that is already present untouched.
				db.execSQL(sqlQuery);
			}

		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		for (String tableName : tableNames) {

			// Both number tables already list tipo in the map, so a fresh install gets it from
			// onCreate; this branch only serves databases created at version 1.
			if((tableName.equals("numeri") || tableName.equals("numeriTemp")) && oldVersion == 1 && newVersion == 2){
				db.execSQL("ALTER TABLE "+tableName+" ADD COLUMN tipo;");
				Log.d(TAG, "ADDED column tipo to table "+tableName);
			}

		}

	}

	/**
	 * contatti and contattiTemp share this column list; DatabaseReadQueryHandler compares rete
	 * with the fisso/mobile flags and preferito with 1.
	 */
	private ArrayList<String> getContattoFields() {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("familyName");
		fields.add("email");
		fields.add("givenName");
		fields.add("available");
		fields.add("preferito");
		fields.add("rete");
		fields.add("avathar");

		return fields;
	}

	private ArrayList<String> getContattoTempFields() {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("familyName");
		fields.add("email");
		fields.add("givenName");
		fields.add("available");
		fields.add("preferito");
		fields.add("rete");
		fields.add("avathar");

		return fields;
	}

	/**
	 * contatto holds a contatti _id, as the LEFT JOIN in DatabaseReadQueryHandler uses it.
	 */
	private ArrayList<String> getPhonenumbersFields() {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("numero");
		fields.add("contatto");
		fields.add("tipo");

		return fields;
	}
	private ArrayList<String> getPhonenumbersTempFields() {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("numero");
		fields.add("contatto");
		fields.add("tipo");

		return fields;
	}

	private ArrayList<String> getCellidFields() {
		ArrayList<String> fields = new ArrayList<String>();
		fields.add("cellids");
		return fields;
	}

	private ArrayList<String> getUSSDFields() {
		ArrayList<String> fields = new ArrayList<String>();

		fields.add("USCITA_FISSO_FISSO");
		fields.add("OPERATORE_ATTIVA_DA_FISSO");
		fields.add("OPERATORE_ATTIVA_DA_MOBILE");
		fields.add("OPERATORE_DISATTIVA_DA_FISSO");
		fields.add("OPERATORE_DISATTIVA_DA_MOBILE");
		fields.add("USCITA_FISSO_MOBILE");
		fields.add("RAGGIUNGIBILE_SOLO_IN_AREA");
		fields.add("RAGGIUNGIBILE_MAI");
		fields.add("SEMPRE_RAGGIUNGIBILE");
		fields.add("DEV_ATTIVA_FISSO");
		fields.add("DEV_NORISP_ATTIVA_MOBILE");
		fields.add("DEV_DISATTIVA_FISSO");
		fields.add("DEV_NORISP_DISATTIVA_MOBILE");
		fields.add("DEV_OCCUPATO_ATTIVA_FISSO");
		fields.add("DEV_OCCUPATO_ATTIVA_MOBILE");
		fields.add("DEV_OCCUPATO_DISATTIVA_FISSO");
		fields.add("DEV_OCCUPATO_DISATTIVA_MOBILE");
		fields.add("DEV_SPENTO_ATTIVA_MOBILE");
		fields.add("DEV_SPENTO_DISATTIVA_MOBILE");
		fields.add("DEV_TUTTE_ATTIVA_FISSO");
		fields.add("DEV_TUTTE_ATTIVA_MOBILE");
		fields.add("DEV_TUTTE_DISATTIVA_FISSO");
		fields.add("DEV_TUTTE_DISATTIVA_MOBILE");

		return fields;
	}


	@SuppressWarnings("resource")
	public void dumpDb() {

		try {
			File sd = Environment.getExternalStorageDirectory();

			if (sd.canWrite()) {
				// getReadableDatabase opens or creates the database first, so onCreate or
				// onUpgrade may run here.
				File currentDB = new File(getReadableDatabase().getPath());
				File backupDB = new File(sd, "reteunica.sqlite");

				if (currentDB.exists()) {
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
						 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}
				} else {
					Log.e(TAG, "Errore.");
				}
			} else {
				Log.d(TAG, "No SD!!!");
			}
		} catch (Exception e) {
			Log.e(TAG, "Errore: " + e);
		}

	}
}
