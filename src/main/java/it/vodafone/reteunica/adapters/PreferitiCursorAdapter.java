/*
 * Binds each contact row of a cursor to a list row showing the given name and the uppercased
 * family name, plus either a picture read from the app's external files directory or two initials.
 * newView inflates the row once, and bindView fills it each time it is shown. Every field bindView
 * sets is set on both the picture path and the initials path, so a reused row never keeps the
 * other path's state.
 */
package it.vodafone.reteunica.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;

import java.io.File;

public class PreferitiCursorAdapter extends CursorAdapter {


	public PreferitiCursorAdapter(final Context context, final Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(final View layout, final Context context, final Cursor cursor) {
		final String fristName = cursor.getString(cursor.getColumnIndex("givenName"));
		final String familyName = cursor.getString(cursor.getColumnIndex("familyName"));
		// A contact stored without a family name gets an empty one.
		final String lastName = familyName != null ? familyName : "";
		// The family name is uppercased and wrapped in bold markup for Html.fromHtml.
		final String fullname = fristName + " <b>" + lastName.toUpperCase() + "</b>";
		// The column holds a file name relative to the external files directory. The literal value
		// "avathar" goes straight to the initials. A null value fails on equals, and that
		// exception is caught below as well.
		final String file = cursor
				.getString(cursor
						.getColumnIndex("avathar"));
		final TextView textName = (TextView) layout.findViewById(R.id.tvName);
		final TextView first1 = (TextView) layout.findViewById(R.id.tvFirstOfName);
		final TextView first2 = (TextView) layout.findViewById(R.id.tvFirstOfSecondName);
		textName.setText(Html.fromHtml(fullname));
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
			// Any failure in the picture path lands here. Each initial is the first character of
			// its name, and a name of one character or fewer gives an empty one: "Anna" gives "A",
			// while "A" gives "".
			if (fristName.length() > 1)
				first1.setText(fristName.substring(0, 1));
			else
				first1.setText("");

			if (lastName.length() > 1)
				first2.setText(lastName.substring(0, 1));
			else
				first2.setText("");

			layout.findViewById(R.id.ivImage).setVisibility(View.GONE);
			layout.findViewById(R.id.llInitials).setVisibility(View.VISIBLE);
		}
		// The tag is the cursor position, so code holding the row can read back which cursor row
		// it shows.
		layout.setTag(cursor.getPosition());
		layout.setBackgroundResource(R.drawable.white_button_bg);
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View lil = inflater.inflate(R.layout.listrow_preferiti, parent, false);
		ReteunicaBaseActivity.setCustomFonts(lil);
		return lil;
	}

}
