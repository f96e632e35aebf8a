/*
 * Adapts a Runnable to a dialog button. A click runs it on the thread delivering the click, and a
 * null Runnable makes the button only close the dialog.
 */
package com.rallavio.lib.ui.dialog;

import android.content.DialogInterface;

final class RunnableClickListener implements DialogInterface.OnClickListener {
    private final Runnable action;

    RunnableClickListener(Runnable action) {
        this.action = action;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (action != null) {
            action.run();
        }
    }
}
