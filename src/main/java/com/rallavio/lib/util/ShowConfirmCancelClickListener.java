package com.rallavio.lib.util;

import android.os.Handler;

/**
 * Cancel button of ShowDialogConfirm: does what the Cancel button of CreateDialogConfirm does.
 */
final class ShowConfirmCancelClickListener extends CreateConfirmCancelClickListener {

    ShowConfirmCancelClickListener(Handler handler, int what) {
        super(handler, what);
    }
}
