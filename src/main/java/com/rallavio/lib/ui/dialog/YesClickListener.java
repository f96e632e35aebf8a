/*
 * Reports a Yes click by calling onActivityResult on DialogYesNo's target fragment with its target
 * request code, RESULT_OK and no data. A target fragment must be set before the click.
 */
package com.rallavio.lib.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

final class YesClickListener implements DialogInterface.OnClickListener {
    final DialogYesNo fragment;

    YesClickListener(DialogYesNo dialogfrag) {
        fragment = dialogfrag;
    }

    public final void onClick(DialogInterface dialog, int which) {
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, null);
    }
}
