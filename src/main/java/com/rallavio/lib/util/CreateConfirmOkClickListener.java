package com.rallavio.lib.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

/**
 * OK button of CreateDialogConfirm: sends message "what" to the handler. When the dialog's view is
 * an EditText, its text goes along as msg.obj.
 */
class CreateConfirmOkClickListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final int what;
    private final View view;

    CreateConfirmOkClickListener(Handler handler, int what, View view) {
        this.handler = handler;
        this.what = what;
        this.view = view;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            if (view instanceof EditText) {
                msg.obj = ((EditText) view).getText().toString();
            }
            handler.sendMessage(msg);
        }
    }
}
