/*
 * Lists every row of a cursor with a name and a checkbox, ticked when the row's _ID is in the
 * caller's list of selected IDs. It extends ArrayAdapter but holds no array items. getView moves
 * the stored cursor to each position and fills the row from it, and the search string passed to
 * the constructor is only stored. Checkbox changes reach the caller's listener, with the cursor
 * position as the tag.
 */
package it.vodafone.reteunica.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;

import java.util.ArrayList;

/**
 * Adapter that shows one row per cursor row, with the checkbox ticked when its ID is selected.
 */
public class RubricaImportCursorAdapterSearsh extends ArrayAdapter<Object> {

	private ArrayList<Integer> mSelectedIDs;
	private Context context;
	private Cursor c;
	private CompoundButton.OnCheckedChangeListener mListener;
	private String mText;



	public RubricaImportCursorAdapterSearsh(
			String searsh,Context context, 
			Cursor data,CompoundButton.OnCheckedChangeListener listener, ArrayList<Integer> selectedIDs) {

		// The resource id -1 is never used, because getView inflates its own layout.
		super(context, -1);
		this.context = context;
		this.c = data;
		this.mListener = listener;
		this.mSelectedIDs = selectedIDs;
		this.mText=searsh;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final LayoutInflater inflater;

		if(convertView == null){
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.listrow_rubrica_import, parent, false); 
		}

		// One cursor serves every row, so it is moved to the position before each read.
		c.moveToPosition(position);
		final int id = c.getInt(c.getColumnIndex(BaseColumns._ID));

		CheckBox  mCheck = ((CheckBox) convertView.findViewById(R.id.cb_row_rubrica));
		// The listener is detached so that setChecked does not fire it.
		mCheck.setOnCheckedChangeListener(null);
		// contains boxes the id and compares with equals, so equal values match.
		mCheck.setChecked(mSelectedIDs.contains(id));
		((TextView) convertView.findViewById(R.id.tv_row_rubrica_fullname))
		.setText(Html
				.fromHtml(c.getString(c
						.getColumnIndex("givenName"))
						+ " " + c.getString(c
								.getColumnIndex("familyName"))));
		mCheck.setTag(c.getPosition());
		mCheck.setOnCheckedChangeListener(mListener);
		ReteunicaBaseActivity.setCustomFonts(convertView);
		convertView.setBackgroundResource(R.drawable.white_button_bg);


		return convertView;



	}

	@Override
	public int getCount() {
		// One row per cursor row; the selection only ticks the checkboxes.
		return c.getCount();
	}


	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/**
	 * No row is enabled, so list item clicks are not delivered; selection happens only through the
	 * checkboxes.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
