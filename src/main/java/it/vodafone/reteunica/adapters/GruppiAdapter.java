/*
 * Lists the entries of a map from name to boolean as rows, each showing the name, a checkbox
 * ticked from the value, and a button. Every position is turned into a key by taking the map's key
 * set as an array, so rows follow the map's iteration order, and that order must stay the same
 * between calls from the list.
 */
package it.vodafone.reteunica.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import it.vodafone.reteunica.R;
import it.vodafone.reteunica.activities.ReteunicaBaseActivity;

import java.util.HashMap;

public class GruppiAdapter extends BaseAdapter{

	private HashMap<String, Boolean> mDataset;
	private View.OnClickListener mListener;
	/**
	 * Holds only the row most recently returned by getView; each call overwrites it.
	 */
	private View mBodyView;

	public GruppiAdapter(final HashMap<String, Boolean> dataset,
			final View.OnClickListener listener) {
		mDataset = dataset;
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mDataset.size();
	}

	@Override
	public Object getItem(final int position) {
		// Returns the position's Boolean value, not its key.
		return mDataset.get(mDataset.keySet().toArray()[position]);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		if (convertView != null) {
			mBodyView = convertView;
		} else {
			final LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBodyView = inflater.inflate(R.layout.listrow_gruppooperatore, parent, false);
		}

		ReteunicaBaseActivity.setCustomFonts(mBodyView);

		((TextView) mBodyView.findViewById(R.id.tv_row_gruppooperatori_name))
				.setText((String) mDataset.keySet().toArray()[position]);
		((CheckBox) mBodyView.findViewById(R.id.cb_row_gruppooperatori_connetti))
				.setOnClickListener(mListener);
		((Button) mBodyView.findViewById(R.id.bt_row_gruppooperatori_cancella)).setOnClickListener(mListener);

		((CheckBox) mBodyView.findViewById(R.id.cb_row_gruppooperatori_connetti))
				.setChecked(mDataset.get(mDataset.keySet().toArray()[position]).booleanValue());

		// The row's tag carries the key, so code holding the row can tell which entry it shows.
		mBodyView.setTag(mDataset.keySet().toArray()[position]);

		return mBodyView;
	}

}
