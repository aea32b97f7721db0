package it.vodafone.reteunica.activities;

// TEMPORARY compile-only skeleton: being written (issue 6)
public class NumberRequestActivity extends PortraitActivity {
	public static boolean isOnScreen = false;
}
