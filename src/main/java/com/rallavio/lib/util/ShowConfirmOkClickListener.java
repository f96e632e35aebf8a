package com.rallavio.lib.util;

import android.os.Handler;
import android.view.View;

/**
 * OK button of ShowDialogConfirm: does what the OK button of CreateDialogConfirm does.
 */
final class ShowConfirmOkClickListener extends CreateConfirmOkClickListener {

    ShowConfirmOkClickListener(Handler handler, int what, View view) {
        super(handler, what, view);
    }
}
