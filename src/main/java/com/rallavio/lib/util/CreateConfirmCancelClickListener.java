package com.rallavio.lib.util;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * Cancel button of CreateDialogConfirm: sends the empty message "what" to the handler.
 */
class CreateConfirmCancelClickListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final int what;

    CreateConfirmCancelClickListener(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }
}
