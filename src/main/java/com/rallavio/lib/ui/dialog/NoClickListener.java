/*
 * Reports a No click by calling onActivityResult on DialogYesNo's target fragment with its target
 * request code, RESULT_CANCELED and no data. A target fragment must be set before the click.
 */
package com.rallavio.lib.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

final class NoClickListener implements DialogInterface.OnClickListener {
    final DialogYesNo fragment;

    NoClickListener(DialogYesNo dialogfrag) {
        fragment = dialogfrag;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_CANCELED, null);
    }
}
