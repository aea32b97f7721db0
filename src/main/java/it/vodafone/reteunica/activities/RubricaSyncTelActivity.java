/*
 * Copies selected fisso contacts into the device's address book in two passes, each run by a
 * RubricaSyncTelAsyncTask that reports back through setRubricaResult. The first pass
 * (STATE_DOWNLOADED_FISSO) fills the list from the handler's cursor; the user ticks rows, whose
 * _id values are collected in mIdToUpdate. Confirming starts the second pass (STATE_SYNC) with
 * that cursor and those ids; it then splits StaticVars.containerValues into contacts inserted
 * directly and contacts left for UnisciTuttiRubAsyncTask to merge. Progress goes through the
 * Handler into the shared progress dialog, and any STATE_ERROR closes the screen after a message.
 */
package it.vodafone.reteunica.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.adapters.RubricaImportCursorAdapter;
import it.vodafone.reteunica.content.RubricaSyncHandler;
import it.vodafone.reteunica.content.RubricaSyncTelAsyncTask;
import it.vodafone.reteunica.content.UnisciTuttiRubAsyncTask;
import it.vodafone.reteunica.util.Log;
import it.vodafone.reteunica.vars.StaticVars;

import java.util.ArrayList;

/**
 * Copies the ticked contacts of the fisso book to the device's address book. A contact whose
 * display name is already in the device's book is not inserted again: its numbers and e-mail are
 * merged into it by UnisciTuttiRubAsyncTask.
 */
public class RubricaSyncTelActivity extends ReteunicaBaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * setRubricaResult acts only on STATE_DOWNLOADED_FISSO, STATE_SYNC and STATE_ERROR; the other
	 * states fall through to default.
	 */
	public enum RubricaSyncTelStates {
		STATE_DOWNLOADED_FISSO, STATE_SYNC, STATE_DOWNLOADED_MOBILE, STATE_UPDATED_DB, STATE_COMPLETE, STATE_ERROR
	}

	private RubricaSyncHandler mHandler;

	private SQLiteCursor mRubricaCursor;

	/**
	 * _id values of the ticked rows. The same list object is given to each new adapter, so ticks
	 * made in the list and by "select all" end up here.
	 */
	private ArrayList<Integer> mIdToUpdate = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.rlSearchAndSync).setVisibility(View.GONE);
		findViewById(R.id.llFilter).setVisibility(View.GONE);
		findViewById(R.id.ibSettings).setVisibility(View.INVISIBLE);
		findViewById(R.id.ibVodafone).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.tvTitle)).setText(R.string.rubrica_copia_telefono);

		// The Handler is created on the main thread in onCreate, so progress messages run there;
		// msg.arg1 carries the progress value.
		mHandler = new RubricaSyncHandler(this, new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				if (mProgressDialog != null)
					mProgressDialog.setProgress(msg.arg1);
			}
		}, true, null);

		showProgressDialog(getString(R.string.generic_progress_body));
		// The first pass starts at once, behind a progress dialog that cannot be cancelled.
		new RubricaSyncTelAsyncTask(this, mHandler, RubricaSyncTelStates.STATE_DOWNLOADED_FISSO, null, null).execute();
	}

	private void showProgressDialog(String message) {
		// Each call builds a fresh dialog in mProgressDialog, replacing the reference to any
		// earlier one.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	public void setRubricaResult(RubricaSyncTelStates state) {
		Log.d(TAG, "setRubricaResult: " + state);
		switch (state) {
			case STATE_DOWNLOADED_FISSO:
				mProgressDialog.cancel();
				mRubricaCursor = mHandler.getRubricaCursor();
				// With no rows the list is never made visible and no adapter is set.
				if (mRubricaCursor.getCount() > 0) {
					findViewById(R.id.llList).setVisibility(View.VISIBLE);
					setAdapter();
				}
				break;
			case STATE_SYNC:
				// The merge task gets the progress dialog and EndProcessPopup so it can report its
				// progress and the end.
				UnisciTuttiRubAsyncTask unisci = new UnisciTuttiRubAsyncTask(mProgressDialog, EndProcessPopup, this);
				// Refreshes StaticVars.listID, so it lists the device's contacts as they are at
				// this point.
				readDeviceContacts();
				// Started empty each time, so entries from an earlier sync are not merged again.
				StaticVars.containerValuesExited = new ArrayList<>();
				// For each contact, the name "G F" is built from given name G and family name F. A
				// non-zero id from getIDContact puts the entry in the merge list; zero inserts it
				// as a new device contact.
				for (ContentValues values : StaticVars.containerValues) {
					// The same "givenName familyName" the merge looks the device contact up by
					if (unisci.getIDContact(values.getAsString("givenName") + " " + values.getAsString("familyName")) != 0)
						StaticVars.containerValuesExited.add(values);
					else
						insertIntoDevice(values);
				}
				// The count of contacts still to merge starts at the size of the merge list.
				StaticVars.count = StaticVars.containerValuesExited.size();
				// The list was detached before the sync started; this attaches the cursor again.
				setAdapter();
				// It shows EndProcessPopup when done, also with nothing to merge
				unisci.execute();
				break;
			case STATE_ERROR:
				if (mProgressDialog != null)
					mProgressDialog.cancel();
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle("Errore")
						.setMessage("Si è verificato un errore durante l'elaborazione dei contatti")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						})
						.create()
						.show();
				break;
			default:
				break;
		}
	}

	/**
	 * Fills StaticVars.listID with the device's contacts as "name,id".
	 */
	private void readDeviceContacts() {
		StaticVars.listID = new ArrayList<>();
		// Only _id and display name are needed for the "name,id" entries.
		Cursor c = getContentResolver().query(Contacts.CONTENT_URI,
				new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, null);
		// A null cursor leaves listID empty.
		if (c == null)
			return;
		// For example, a contact "G F" with _id 42 is stored as "G F,42".
		while (c.moveToNext())
			StaticVars.listID.add(c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)) + ","
					+ c.getLong(c.getColumnIndex(Contacts._ID)));
		c.close();
	}

	/**
	 * Inserts one contact of StaticVars.containerValues into the device's book, with its numbers
	 * (without the "D" marker) and e-mail written as UnisciTuttiRubAsyncTask writes them.
	 */
	private void insertIntoDevice(ContentValues values) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// A raw contact with null account type and name is a local device contact. The data rows
		// below take its new id through back-reference 0, the result of this first operation.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, values.getAsString("givenName"))
				.withValue(StructuredName.FAMILY_NAME, values.getAsString("familyName")).build());
		// Numbers are read as numero0, numero1 and so on, stopping at the first missing key; with
		// numero0 and numero2 present, only numero0 is written. Every "D" is removed, so "D0612"
		// becomes "0612".
		for (int j = 0; values.containsKey("numero" + j); j++)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, values.getAsString("numero" + j).replace("D", ""))
					.withValue(Phone.TYPE, Phone.TYPE_HOME).build());
		// The e-mail row is added only when the contact has one.
		if (values.getAsString("email") != null)
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, values.getAsString("email"))
					.withValue(Email.TYPE, Email.TYPE_WORK).build());
		try {
			// The contact's operations are sent together in one batch, and a failure is caught, so
			// the loop in setRubricaResult goes on with the next contact.
			getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			// As in the merge, a failure on one contact is only logged
			Log.e(TAG, "insertIntoDevice: " + e);
		}
	}

	private void setAdapter() {
		((ListView) findViewById(R.id.lv_rubrica_listacontatti))
				.setAdapter(new RubricaImportCursorAdapter(this, mRubricaCursor, this, mIdToUpdate));
	}

	@Override
	public void onButtonClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.bt_rubrica_sync_selezionatutti) {
			// As in RubricaSyncActivity, the label tells whether all are to be ticked or unticked
			Button b = (Button) v;
			// A new list replaces the old one and is passed to the new adapter. With the label
			// "Seleziona tutti", every row's _id is added and the label flips; otherwise the list
			// stays empty, which unticks every row.
			mIdToUpdate = new ArrayList<>();
			if (b.getText().toString().equals("Seleziona tutti")) {
				b.setText("Deseleziona tutti");
				// Position -1 makes the first moveToNext land on row 0.
				mRubricaCursor.moveToPosition(-1);
				while (mRubricaCursor.moveToNext())
					mIdToUpdate.add(mRubricaCursor.getInt(mRubricaCursor.getColumnIndex("_id")));
			} else
				b.setText("Seleziona tutti");
			setAdapter();
		} else if (viewId == R.id.bt_rubrica_sync_conferma) {
			// Both reading and writing contacts are required, because the sync looks up existing
			// device contacts and writes new ones.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, R.string.permission_error, Toast.LENGTH_LONG).show();
				return;
			}
			showProgressDialog(getString(R.string.rubrica_sync_progress_sync));
			// The handler walks the list's cursor in the background: the list lets go of it meanwhile
			((ListView) findViewById(R.id.lv_rubrica_listacontatti)).setAdapter(null);
			// The second pass gets the cursor and the ticked ids.
			new RubricaSyncTelAsyncTask(this, mHandler, RubricaSyncTelStates.STATE_SYNC, mRubricaCursor, mIdToUpdate).execute();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the row's cursor position
		mRubricaCursor.moveToPosition((Integer) buttonView.getTag());
		// id is an Integer, so remove(Object) is used and the value is removed; with an int,
		// remove would take it as a list index. For example, ticking the row with _id 7 adds 7,
		// and unticking it removes 7.
		Integer id = mRubricaCursor.getInt(mRubricaCursor.getColumnIndex("_id"));
		if (mIdToUpdate.contains(id))
			mIdToUpdate.remove(id);
		else
			mIdToUpdate.add(id);
	}

	@Override
	protected int getScreenLayout() {
		// The shared contact-book layout; onCreate hides its search, filter, settings and logo
		// controls for this screen.
		return R.layout.screen_rubrica_sync;
	}
}
