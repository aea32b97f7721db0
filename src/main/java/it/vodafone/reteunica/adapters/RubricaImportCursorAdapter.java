/*
 * Binds each contact row of a cursor to a row with a name and a checkbox. The box is ticked when
 * the row's _ID is in a list of selected IDs held by the caller. The adapter reads that list on
 * every bind and never changes it; checkbox changes go to the caller's listener, which gets the
 * cursor position from the checkbox tag.
 */
package it.vodafone.reteunica.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;

import java.util.ArrayList;

public class RubricaImportCursorAdapter extends CursorAdapter {

	private ArrayList<Integer> mSelectedIDs;

	private CompoundButton.OnCheckedChangeListener mListener;

	public RubricaImportCursorAdapter(final Context context, final Cursor c,
			final CompoundButton.OnCheckedChangeListener listener, final ArrayList<Integer> selectedIDs) {
		super(context, c);
		mListener = listener;
		mSelectedIDs = selectedIDs;
	}

	@Override
	public void bindView(final View layout, final Context context, final Cursor cursor) {
		final int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		boolean isSelected = false;
		for (int i = 0, s = mSelectedIDs.size(); i < s; ++i) {
			// The Integer from the list is unboxed, so IDs are compared by value, not by object
			// identity.
			if (id == mSelectedIDs.get(i)) {
				isSelected = true;
				break;
			}
		}
		final CheckBox checkbox = ((CheckBox) layout.findViewById(R.id.cb_row_rubrica));
		// Detaching the listener first keeps setChecked on a reused row from firing it with that
		// row's old tag.
		checkbox.setOnCheckedChangeListener(null);
		checkbox.setChecked(isSelected);
		// A contact stored without a family name shows an empty one.
		final String familyName = cursor.getString(cursor.getColumnIndex("familyName"));
		((TextView) layout
				.findViewById(R.id.tv_row_rubrica_fullname))
				.setText(Html
						.fromHtml(cursor.getString(cursor
								.getColumnIndex("givenName"))
								+ " <b>"
								+ (familyName != null ? familyName
										.toUpperCase()
										.toUpperCase() : "") + "</b>"));
		// The tag is set before the listener is attached again, so any later event reads this
		// row's position.
		checkbox.setTag(cursor.getPosition());
		checkbox.setOnCheckedChangeListener(mListener);
		ReteunicaBaseActivity.setCustomFonts(layout);
		layout.setBackgroundResource(R.drawable.white_button_bg);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.listrow_rubrica_import, parent, false);
	}

}
