package it.vodafone.reteunica.activities;

// TEMPORARY compile-only skeleton: being written (issue 5)
public class Disclaimer extends PortraitActivity {
}
