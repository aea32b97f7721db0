/*
 * Binds each contact row of a cursor to a row showing the given name and the family name in bold
 * capitals, with no picture or initials. configureView is static and takes the view as an
 * argument, so any view with the same name field can be filled the same way.
 */
package it.vodafone.reteunica.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;

public class RubricaSceltaServiziCursorAdapter extends CursorAdapter {

	protected final String TAG = getClass().getSimpleName();

	public RubricaSceltaServiziCursorAdapter(final Context context, final Cursor cursor) {
		super(context, cursor);
	}

	@Override
	public void bindView(final View layout, final Context context, final Cursor cursor) {
		configureView(context, cursor, layout);
	}

	public static void configureView(final Context context, final Cursor cursor,
			final View layout) {
		ReteunicaBaseActivity.setCustomFonts(layout);
		layout.setBackgroundResource(R.drawable.white_button_bg);
		final String firstName = cursor.getString(cursor
				.getColumnIndex("givenName"));
		// A contact stored without a family name shows an empty one; the uppercase applied again
		// below changes nothing.
		final String familyName = cursor
				.getString(
						cursor.getColumnIndex("familyName"));
		final String lastName = familyName != null ? familyName.toUpperCase() : "";
		((TextView) layout
				.findViewById(R.id.tv_row_rubrica_fullname))
				.setText(Html.fromHtml(firstName + " <b>" + lastName.toUpperCase() + "</b>"));


		// The tag holds the cursor position, so code holding the row can read back which contact
		// it shows.
		layout.setTag(cursor.getPosition());
		layout.setBackgroundResource(R.drawable.white_button_bg);

	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// configureView reads only the name field from this layout.
		return inflater.inflate(R.layout.listrow_rubrica_scelta_operatore, parent, false);
	}

}
