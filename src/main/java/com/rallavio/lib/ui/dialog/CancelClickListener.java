/*
 * Handles the No button of the warning dialog by cancelling the dialog, which runs its cancel
 * handling rather than a plain dismiss.
 */
package com.rallavio.lib.ui.dialog;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final WarningDialogRunnable warningDialog;

    CancelClickListener(WarningDialogRunnable dialogRunnable) {
        warningDialog = dialogRunnable;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
