/*
 * Shows contacts from a cursor as an alphabetic list with a header row before each group of names
 * that share an initial, and supports fast scrolling by section. prepareAlphaIndexer builds an
 * AlphabetIndexer from the initials in column 0. It maps each used section to its header's list
 * position and to the number of headers above it. Every position method then converts between list
 * positions and cursor rows through these maps, so they must be rebuilt whenever the cursor
 * changes, as the constructor and changeCursor do.
 */
package it.vodafone.reteunica.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;
import it.vodafone.reteunica.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class RubricaCursorAdapter extends CursorAdapter implements SectionIndexer {

	protected final String TAG = getClass().getSimpleName();

	private AlphabetIndexer mIndexer;
	
	/**
	 * Indexes of the sections that have at least one row, in ascending order; its length is the
	 * number of header rows.
	 */
	private int[] mUsedSectionIndexes;
	
	/**
	 * Once prepareAlphaIndexer finishes, maps each used section to the list position of its header
	 * row.
	 */
	private TreeMap<Integer, Integer> mSectionToPosition;
	
	/**
	 * Maps each used section to its rank among the used sections, which equals the number of
	 * headers above it.
	 */
	private SparseIntArray mSectionToOffset;
	
	private static final int TYPE_HEADER = 1;
	
	private static final int TYPE_NORMAL = 0;
	
	private static final int TYPE_COUNT = 2;
	
	public RubricaCursorAdapter(final Context context, final Cursor cursor) {
		super(context, cursor);
		prepareAlphaIndexer(cursor);
	}

	@Override
	public void bindView(final View layout, final Context context, final Cursor cursor) {
		configureRubricaContactView(context, cursor, layout);
		layout.setTag(cursor.getPosition());
	}

	public static void configureRubricaContactView(final Context context, final Cursor cursor,
			final View layout) {
		ReteunicaBaseActivity.setCustomFonts(layout);
		final String firstName = cursor.getString(cursor
				.getColumnIndex("givenName"));
		// A contact stored without a family name shows an empty one.
		final String familyName = cursor
				.getString(
						cursor.getColumnIndex("familyName"));
		final String lastName = familyName != null ? familyName.toUpperCase() : "";
		((TextView) layout
				.findViewById(R.id.tv_row_rubrica_fullname))
				.setText(Html.fromHtml(firstName + " <b>" + lastName.toUpperCase() + "</b>"));

		final String file = cursor
				.getString(cursor
						.getColumnIndex("avathar"));
		final TextView first1 = (TextView) layout.findViewById(R.id.tvFirstOfName);
		final TextView first2 = (TextView) layout.findViewById(R.id.tvFirstOfSecondName);
		Bitmap bitmap;
		try {
			if (file.equals("avathar")) {
				throw new Exception();
			}
			File directory = context.getExternalFilesDir(null);
			File f = new File(directory, file);
			bitmap = BitmapFactory.decodeFile(f.getCanonicalPath());
			// A missing or undecodable file gives no bitmap, so the initials are shown instead.
			if (bitmap == null) {
				throw new Exception();
			}
			((ImageView) layout.findViewById(R.id.ivImage)).setImageBitmap(bitmap);
			layout.findViewById(R.id.ivImage).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.llInitials).setVisibility(View.GONE);
		} catch (Exception e) {
			if (firstName.length() > 1)
				first1.setText(firstName.substring(0, 1).toUpperCase());
			else
				first1.setText("");

			if (lastName.length() > 1)
				first2.setText(lastName.substring(0, 1).toUpperCase());
			else
				first2.setText("");

			layout.findViewById(R.id.ivImage).setVisibility(View.GONE);
			layout.findViewById(R.id.llInitials).setVisibility(View.VISIBLE);
		}
		layout.setTag(cursor.getPosition());
		layout.setBackgroundResource(R.drawable.white_button_bg);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.listrow_rubrica, parent, false);
	}

	
	
	/**
	 * Column 0 is taken as the sort key. Its first characters, uppercased and kept in order of
	 * first appearance, form the indexer's alphabet, with "-" standing for empty or null values.
	 */
	void prepareAlphaIndexer(final Cursor cursor) {
		final ArrayList<String> arraylist = new ArrayList<String>();
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final String item = cursor.getString(0);
			final String initial;
			if (item != null && item.length() > 0) {
				initial = item.substring(0, 1);
			} else {
				initial = "-";
			}
			if (!arraylist.contains(initial.toUpperCase())) {
				arraylist.add(initial.toUpperCase());
				Log.d(TAG, "Added initial letter '" + initial.toUpperCase() + "'");
			}

		}

		StringBuilder letters = new StringBuilder();
		for (String s : arraylist) {
			letters.append(s);
		}

		cursor.moveToPosition(-1);
		// The space put in front means the letter sections start at index 1.
		mIndexer = new AlphabetIndexer(cursor, 0, " "+letters.toString());

		mSectionToPosition = new TreeMap<Integer, Integer>();
		int offset = 0;
		mSectionToOffset = new SparseIntArray();

		// Walking the rows backwards leaves each section mapped to its first row. For example,
		// rows 0–2 under A and rows 3–4 under B give A→0 and B→3.
		for (int i = super.getCount() - 1; i >= 0; --i) {
			mSectionToPosition.put(mIndexer.getSectionForPosition(i), i);
		}
		
		mUsedSectionIndexes = new int[mSectionToPosition.keySet().size()];
		
		// TreeMap keys come out in ascending order, so offsets run 0, 1, 2…; in the example A gets
		// 0 and B gets 1.
		for (Integer key : mSectionToPosition.keySet()) {
			mSectionToOffset.put(key, offset);
			mUsedSectionIndexes[offset]=key;
			++offset;
		}

		// Adding the offset turns a first-row index into a header position: A→0 and B→3+1=4, so
		// the list reads header A, three rows, header B, two rows. Replacing values of existing
		// keys does not change the TreeMap's structure, so updating while iterating is allowed.
		for (Integer key : mSectionToPosition.keySet()) {
			mSectionToPosition.put(key, mSectionToPosition.get(key)+mSectionToOffset.get(key));
		}
	}
	
	/**
	 * Adds one header per used section, so the example gives 5 + 2 = 7 positions; an empty cursor
	 * gives 0.
	 */
	public int getCount() {
		if (super.getCount() != 0) {
			return super.getCount()+mUsedSectionIndexes.length;
		} else {
			return 0;
		}
	}
	
	@Override
	public Object getItem(int position) {
		// Header rows have no cursor item and return null.
		if (getItemViewType(position) == TYPE_NORMAL)
			return super.getItem(position-mSectionToOffset.get(getSectionForPosition(position))-1);
		else
			return null;
	}
	
	/**
	 * Subtracts the headers above the row and the section's own header. Position 5 lies in B, so 5
	 * − 1 − 1 = cursor row 3.
	 */
	public int getActualPosition(int position) {
		return position-mSectionToOffset.get(getSectionForPosition(position))-1;
	}
	
	@Override
	public int getPositionForSection(int section) {
		// A section with no rows, such as fast scrolling can ask for, resolves to the header of
		// the next used section after it, or to getCount() when none follows.
		if (mSectionToOffset.indexOfKey(section)<0) {
			
			int len=mUsedSectionIndexes.length;
			int index=0;
			
			while((index<len) && (section>mUsedSectionIndexes[index]))
				index++;
			
			if (index == len)
				return getCount();
			else 
				return mIndexer.getPositionForSection(mUsedSectionIndexes[index]) + mSectionToOffset.get(mUsedSectionIndexes[index]);
			
		} else
			return mIndexer.getPositionForSection(section) + mSectionToOffset.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Counts the headers at or above the position and returns the last one's section. Position
		// 5 passes A's header at 0 and B's at 4, so it returns B.
		int len = mUsedSectionIndexes.length;
		int index = 0;
		while ((index < len) && (position>=mSectionToPosition.get(mUsedSectionIndexes[index]))) {
			index++;
		}
		return mUsedSectionIndexes[index-1];
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		// The maps are rebuilt only after the base class has swapped in the new cursor, because
		// all counts and positions come from it.
		super.changeCursor(cursor);
		prepareAlphaIndexer(cursor);
	}
	/**
	 * With two view types, ListView recycles headers only into header positions and contact rows
	 * only into contact positions.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	@Override
	public int getItemViewType(int position) {
		// A position is a header exactly when it equals the header position of its own section.
		if (position == getPositionForSection(getSectionForPosition(position)))
			return TYPE_HEADER;
		else
			return TYPE_NORMAL;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			View layout = null;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) parent
				.getContext()
				.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate(
				R.layout.rubrica_list_header, parent, false);
			} else {
				layout = convertView;
			}
			final TextView headerView = (TextView) layout.findViewById(R.id.tvLetter);
			// The section index also indexes the indexer's sections array, so the header shows
			// that section's character.
			headerView.setText((String)getSections()[getSectionForPosition(position)]);
			ReteunicaBaseActivity.setCustomFonts(layout);
			
			return layout;
		} else {
			// Contact rows are passed to CursorAdapter with the cursor row index; CursorAdapter
			// then moves the cursor and calls newView or bindView.
			return super.getView(position-mSectionToOffset.get(getSectionForPosition(position))-1, convertView, parent);
		}
	}
	/**
	 * Returning false makes ListView consult isEnabled, which turns off clicks on header rows.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

}
