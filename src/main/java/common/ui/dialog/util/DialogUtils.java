/*
 * Builds and shows framework dialogs in one call. Neither method returns the dialog, so a caller
 * can't dismiss it later. A null context makes both methods return without showing anything or
 * calling a listener.
 */
package common.ui.dialog.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert and yes/no dialogs. Uses the framework AlertDialog, so any activity can show them,
 * AppCompat or not. Nothing is shown without a context.
 */
public final class DialogUtils {

    /** An alert with an OK button; the icon is shown when iconId is not 0; onOk may be null. */
    public static void showAlert(Context ctx, String title, String message, int iconId,
                                 DialogInterface.OnClickListener onOk) {
        if (ctx == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk);
        // 0 means no icon; any other value is passed through as a drawable id.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        builder.show();
    }

    /** A yes/no question (OK / Cancel); onYes is called on OK, Cancel just closes the dialog. */
    public static void showConfirmation(Context ctx, String message,
                                        DialogInterface.OnClickListener onYes) {
        // Unlike showAlert there is no title and no icon; the message alone carries the question.
        if (ctx == null) return;
        new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onYes)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
