/*
 * Merges a batch of prepared contact entries into existing device contacts in the background while
 * a progress dialog is shown. doInBackground walks the shared StaticVars.containerValuesExited
 * list from the end, using StaticVars.count as a position that it decrements. It finds each
 * entry's contact by display name through StaticVars.listID and adds the entry's phone numbers,
 * work email and photo as data rows on that contact's first raw contact. onPreExecute shows the
 * dialog, onProgressUpdate advances it, and onPostExecute closes it and shows the end popup.
 */
package it.vodafone.reteunica.content;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.vars.StaticVars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class handles the process of merging contacts in background with the
 * user experience.
 */
public class UnisciTuttiRubAsyncTask extends AsyncTask<Integer, Integer, Void> {
    protected AlertDialog EndProcessPopup;

    private ProgressDialog progBar;
    /**
     * Entry count at the start, set in doInBackground and used as the base for the percentage.
     */
    private int size;
    private Context context;

    public UnisciTuttiRubAsyncTask(ProgressDialog progBar, AlertDialog popUp, Context context) {
        this.progBar = progBar;
        this.EndProcessPopup = popUp;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progBar.setMessage(context.getResources().getText(R.string.rubrica_sync_merge_all_contacts)
                .toString());
        progBar.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Converts the remaining count to percent done: with size 4, i=4 gives 0 and i=3 gives 25.
        // The last value published is 1, so the bar reaches 75 rather than 100 before the dialog
        // closes.
        progBar.setProgress(100 * (size - progress[0]) / size);
    }

    @Override
    protected void onPostExecute(Void e) {
        progBar.cancel();
        EndProcessPopup.show();
    }

    @Override
    protected Void doInBackground(Integer... innerTelList) {

        size = StaticVars.count;
        for (int i = StaticVars.count; i > 0; i--) {
            publishProgress(i);
            try {
                // The shared count is lowered before the read, so it points at the entry now being
                // handled, and it reaches zero once the loop finishes.
                StaticVars.count = StaticVars.count - 1;
                ContentValues values = StaticVars.containerValuesExited.get(StaticVars.count);

                String display_name = values.getAsString("givenName") + " "
                        + values.getAsString("familyName");
                String numero = values.getAsString("numero");
                String email = values.getAsString("email");
                String avatar = values.getAsString("avathar");
                String available = values.getAsString("available");
                String preferiti = values.getAsString("preferito");
                String rete = values.getAsString("rete");
                String contatto = values.getAsString("contatto");
                String tipo = values.getAsString("tipo");

                ArrayList<String> list = new ArrayList<String>();
                // If the lookup returns no raw contacts, get(0) throws and the outer catch skips
                // this entry; otherwise the first raw contact receives the new rows.
                ArrayList<Long> idContatti = getRawContactIdsForContact(getIDContact(display_name));
                Long ID = idContatti.get(0);
                int j = 0;

                // Numeri
                while (values.containsKey("numero" + j)) {
                    String numeri = values.getAsString("numero" + j);
                    numeri = numeri.replace("D", "");

                    ContentValues phoneValues = new ContentValues();

                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            ID);
                    phoneValues.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numeri);
                    phoneValues.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_HOME);

                    context.getContentResolver().insert(
                            ContactsContract.Data.CONTENT_URI,
                            phoneValues);

                    j++;
                }

                // Email
                if (email != null) {
                    ContentValues emailValues = new ContentValues();
                    emailValues.put(ContactsContract.Data.RAW_CONTACT_ID, ID);
                    emailValues.put(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    emailValues.put(ContactsContract.CommonDataKinds.Email.DATA, email);
                    emailValues.put(ContactsContract.CommonDataKinds.Email.TYPE,
                            ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    context.getContentResolver().insert(
                            ContactsContract.Data.CONTENT_URI,
                            emailValues);
                }
                // Avatar
                if (avatar != null && !avatar.equals("avathar")) {

                    File root = context.getExternalFilesDir(null);
                    File file = new File(root, avatar);

                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getCanonicalPath());

                        ByteArrayOutputStream stream = new ByteArrayOutputStream();

                        if (bitmap != null) {// only if the image could be decoded
                            // PNG is lossless, so the quality value 75 has no effect; the bytes
                            // are stored as the raw contact's super-primary photo.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);

                            ContentValues photoValues = new ContentValues();
                            photoValues.put(ContactsContract.Data.RAW_CONTACT_ID, ID);
                            photoValues.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                            photoValues.put(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                            photoValues.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());

                            context.getContentResolver().insert(
                                    ContactsContract.Data.CONTENT_URI,
                                    photoValues);

                            try {
                                stream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // A failure on one entry is printed and the loop moves on to the next, so one bad
                // entry does not stop the batch.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Looks up a contact ID by display name in StaticVars.listID, whose entries are name,id
     * strings split at the last comma, so 'A, B,42' gives the name 'A, B' and the ID 42. Names
     * match ignoring case, the first match wins, and 0 is returned when none matches.
     */
    public long getIDContact(String display_name) {
        for (int i = 0; i < StaticVars.listID.size(); i++) {
            String curr_name_id = StaticVars.listID.get(i);
            int separator = curr_name_id.lastIndexOf(",");

            String curr_name = curr_name_id.substring(0, separator);
            String curr_id = curr_name_id.substring((separator + 1),
                    curr_name_id.length());

            if (curr_name.equalsIgnoreCase(display_name)) {
                return Long.parseLong(curr_id);
            }
        }
        return 0;
    }

    /**
     * Returns the IDs of every raw contact grouped under the given contact, in query order. The
     * list is empty when none match or the query returns no cursor, and the cursor is closed on
     * both branches.
     */
    private ArrayList<Long> getRawContactIdsForContact(long contactId) {
        ArrayList<Long> result = new ArrayList<Long>();

        // Define the columns to retrieve.
        String[] projection = new String[]{
                ContactsContract.RawContacts._ID
        };

        // Define the condition to select the entries by aggregate ID.
        String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
        String[] selectionArgs = new String[]{
                String.valueOf(contactId)
        };

        // Execute the query and get the raw contact IDs.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.RawContacts.CONTENT_URI,
                projection,
                selection,
                selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Retrieve the raw contact ID from the first column.
                    long rawContactId = cursor.getLong(0);
                    result.add(rawContactId);
                } while (cursor.moveToNext());
                cursor.close();
            } else {
                // Close the cursor although empty to avoid memory leak
                cursor.close();
            }
        }
        return result;
    }
}
