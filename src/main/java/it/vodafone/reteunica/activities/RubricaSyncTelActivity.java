package it.vodafone.reteunica.activities;

// TEMPORARY compile-only skeleton: being written (issue 7)
public class RubricaSyncTelActivity extends ReteunicaBaseActivity {
	public enum RubricaSyncTelStates {
		STATE_DOWNLOADED_FISSO, STATE_SYNC, STATE_DOWNLOADED_MOBILE, STATE_UPDATED_DB, STATE_COMPLETE, STATE_ERROR
	}

	public void setRubricaResult(RubricaSyncTelStates state) {
	}

	@Override protected int getScreenLayout() { return 0; }
	@Override public void onButtonClick(android.view.View view) { }
}
