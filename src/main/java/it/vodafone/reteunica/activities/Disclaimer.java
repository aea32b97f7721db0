package it.vodafone.reteunica.activities;

import android.os.Bundle;
import android.view.View;

import it.vodafone.reteunica.R;

/**
 * The terms of use. With the extra "disclaimer" set (the dashboard's request 426) the user must
 * accept or decline them; opened from the logo it only shows the text, and back closes it.
 */
public class Disclaimer extends PortraitActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_disclaimer);

		if (getIntent().getBooleanExtra("disclaimer", false)) {
			// Without the extra, the buttons keep the layout's visibility and get no listener, so
			// onClick never runs.
			findViewById(R.id.ll_disclaimer_buttons).setVisibility(View.VISIBLE);
			findViewById(R.id.bt_disclaimer_accetta).setOnClickListener(this);
			findViewById(R.id.bt_disclaimer_rifiuta).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Accepting answers RESULT_OK, so the dashboard opens the tutorial; declining answers
		// RESULT_FIRST_USER, so the dashboard closes.
		if (v.getId() == R.id.bt_disclaimer_accetta)
			setResult(RESULT_OK);
		else
			setResult(RESULT_FIRST_USER);
		// Leaving with back sets no result, so the caller sees RESULT_CANCELED.
		finish();
	}
}
