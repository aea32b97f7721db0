package it.vodafone.reteunica.activities;

import android.view.View;

import it.vodafone.reteunica.content.DatabaseReadQueryHandler;

// TEMPORARY compile-only skeleton: being written (issue 4)
public class DashboardMobile extends DashboardBaseActivity {
	@Override protected int getScreenLayout() { return 0; }
	@Override protected int getPreferitiListId() { return 0; }
	@Override protected int getOfficeAreaId() { return 0; }
	@Override protected int getOfficeAreaTextViewId() { return 0; }
	@Override protected int getInOfficeIconResource() { return 0; }
	@Override protected int getOffOfficeIconResource() { return 0; }
	@Override protected int getUnknown4G_OfficeIconResource() { return 0; }
	@Override protected int getInAreaTitle() { return 0; }
	@Override protected int getOffAreaTitle() { return 0; }
	@Override protected int getInAreaBody() { return 0; }
	@Override protected int getOffAreaBody() { return 0; }
	@Override protected int getSyncMessageId() { return 0; }
	@Override protected DatabaseReadQueryHandler.QueryTypes getQueryType() { return null; }
	@Override protected boolean getIsFisso() { return false; }
	@Override protected int getFavoritiMobileButtonId() { return 0; }
	@Override protected int getFavoritiUfficioButtonId() { return 0; }
	@Override protected int getRubricaButtonLayoutId() { return 0; }
	@Override public void onButtonClick(View v) { }
}
