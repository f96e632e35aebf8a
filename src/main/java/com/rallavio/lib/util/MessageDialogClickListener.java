package com.rallavio.lib.util;

import android.content.DialogInterface;

/**
 * OK button of ShowDialogMessage: closes the message box.
 */
final class MessageDialogClickListener implements DialogInterface.OnClickListener {

    MessageDialogClickListener() {
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
