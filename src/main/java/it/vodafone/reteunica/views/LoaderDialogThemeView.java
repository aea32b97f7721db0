package it.vodafone.reteunica.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's one loader dialog, shown while a request runs with no message of its own.
 */
public class LoaderDialogThemeView {
    private static ProgressDialog dialog;

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
                                      boolean indeterminate, boolean cancelable,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Any dialog already shown is dismissed first, so at most one is open at a time.
        dismissDialog();
        dialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
        return dialog;
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // - Window already gone with its activity -
            }
        }
        // Cleared even when the dialog was not showing, so a second dismissDialog does nothing.
        dialog = null;
    }
}
