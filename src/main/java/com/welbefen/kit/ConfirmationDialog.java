/*
 * Builds an AlertDialog whose two buttons both close it with Activity.dismissDialog(dialogId). The
 * dialog must therefore have been shown through showDialog with that same id, as onCreateDialog
 * provides.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * A yes/no dialog for Activity.onCreateDialog: the OK button runs the action.
 */
public class ConfirmationDialog {

    public static Dialog create(final Activity activity, final int dialogId, int title, String message,
                                int confirmButton, int cancelButton, final Runnable action) {
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(confirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissal comes first, so the dialog is already closed when the action
                        // runs.
                        activity.dismissDialog(dialogId);
                        action.run();
                    }
                }).setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog; the action is not run.
                        activity.dismissDialog(dialogId);
                    }
                }).create();
    }
}
