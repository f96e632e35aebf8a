/*
 * Shows a yes/no AlertDialog whose title and message come from the fragment's arguments. Each
 * button reports to the target fragment through YesClickListener or NoClickListener with RESULT_OK
 * or RESULT_CANCELED.
 */
package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogYesNo extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is built. A missing "title" or "message" key
        // falls back to empty text.
        Bundle args = getArguments();
        String title = args.getString("title", "");
        String message = args.getString("message", "");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new YesClickListener(DialogYesNo.this))
                .setNegativeButton(android.R.string.no,
                        new NoClickListener(DialogYesNo.this))
                .create();
    }
}
