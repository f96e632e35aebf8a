/*
 * Builds and shows a "Warning" AlertDialog with a message resource. Yes is wired to the caller's
 * listener, and No cancels the dialog through CancelClickListener. It is posted to a Handler, so
 * the dialog is created on that handler's thread.
 */
package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import android.R;

final class WarningDialogRunnable implements Runnable {

    private final Context context;
    private final int messageResId;
    private final DialogInterface.OnClickListener yesListener;

    WarningDialogRunnable(Context context, int messageId, DialogInterface.OnClickListener yesListener) {
        this.context = context;
        this.messageResId = messageId;
        this.yesListener = yesListener;
    }

    public final void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        builder.setTitle("Warning");
        // Not cancelable, so only the Yes or No buttons can close it, not back or an outside
        // touch.
        builder.setMessage(this.messageResId)
                .setCancelable(false)
                .setPositiveButton("Yes", this.yesListener)
                .setNegativeButton("No", new CancelClickListener(this));

        AlertDialog alert = builder.create();
        alert.show();
    }
}
