package com.rallavio.lib.util;

import android.content.DialogInterface;

/**
 * OK button of ShowDialogAlert: runs the given action. With a null action, the button only closes
 * the dialog.
 */
final class AlertDialogClickListener implements DialogInterface.OnClickListener {
    private final Runnable action;

    AlertDialogClickListener(Runnable action) {
        this.action = action;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (action != null) {
            action.run();
        }
    }
}
