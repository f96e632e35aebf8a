/*
 * DialogFragment that builds one of four dialog kinds chosen by a type string stored in its
 * arguments: an untitled spinner, a spinner with a message, an OK/Cancel confirm, or an OK-only
 * alert. newInstance packs title, message and type into the arguments. onCreateDialog reads them
 * back and picks the branch by comparing the type with the DLG_ constants. Button listeners are
 * held in static fields, so they follow whichever newInstance call set them last rather than the
 * fragment being built.
 */
package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import android.R;

public class PGDialogFragment extends DialogFragment {
    /**
     * These four values are the only types onCreateDialog handles; any other type makes it return
     * null.
     */
    public static final String DLG_ALERT           = "DLG_ALERT";
    public static final String DLG_CONFIRM         = "DLG_CONFIRM";
    public static final String DLG_PROGRESS_NOTEXT       = "DLG_PROGRESS_NOTEXT";
    public static final String DLG_PROGRESS_TEXT         = "DLG_PROGRESS_TEXT";

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CANCELABLE = "cancelable";
    private static final String KEY_TYPE = "type";

    /**
     * The three listeners are static, so they are shared by every instance. The
     * last newInstance call decides them for any fragment that builds its dialog afterwards.
     */
    private static String dialogType = null;
    /**
     * Cached per instance so that repeated onCreateDialog calls on the same fragment reuse one
     * spinner dialog.
     */
    private Dialog noTextProgressDialog = null;
    private AlertDialog alertDialog = null;
    private ProgressDialog textProgressDialog = null;
    private static DialogInterface.OnClickListener positiveListener = null;
    private static DialogInterface.OnClickListener negativeListener = null;
    private static DialogInterface.OnClickListener neutralListener = null;


    /**
     * Leaves the static listeners unchanged, so a later confirm or alert built after this call
     * still uses the listeners from the previous listener-taking call.
     */
    public static PGDialogFragment newInstance(String type, String title, String message){
        PGDialogFragment f = new PGDialogFragment();
        Bundle args = new Bundle();

        if(title != null)
        {
            args.putString(KEY_TITLE, title);
        }

        if(message != null)
        {
            args.putString(KEY_MESSAGE, message);
        }
        args.putString(KEY_TYPE, type);
        f.setArguments(args);
        // The static copy is overwritten again in onCreateDialog from the arguments, so the branch
        // a fragment takes depends on its own stored type.
        dialogType = type;

        return f;
    }


    /**
     * Sets both static listeners before creating the fragment. Passing null for the negative
     * listener leaves the Cancel button with no click action beyond closing.
     */
    public static PGDialogFragment newInstance(String type, String title, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negtive){
        positiveListener = positive;
        negativeListener = negtive;

        PGDialogFragment f = new PGDialogFragment();
        Bundle args = new Bundle();

        if(title != null)
        {
            args.putString(KEY_TITLE, title);
        }

        if(message != null)
        {
            args.putString(KEY_MESSAGE, message);
        }
        args.putString(KEY_TYPE, type);
        f.setArguments(args);
        dialogType = type;

        return f;
    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(KEY_TITLE);
        String msg = getArguments().getString(KEY_MESSAGE);
        // Arguments survive fragment recreation, so re-reading the type here keeps the same branch
        // after a configuration change.
        dialogType = getArguments().getString(KEY_TYPE);

        // The untitled spinner ignores title and message. It cannot be cancelled by the user and
        // is shown here as well as by the fragment.
        if(this.dialogType.equals(DLG_PROGRESS_NOTEXT)) {
            if(this.noTextProgressDialog == null) {
                this.noTextProgressDialog = new Dialog(
                        getActivity(), R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);


                ProgressBar progreebar = new ProgressBar(getActivity());
                ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.noTextProgressDialog.addContentView(progreebar, layout);
                this.noTextProgressDialog.setCancelable(false);
            }

            this.noTextProgressDialog.show();
            return noTextProgressDialog;
        }else if(this.dialogType.equals(DLG_PROGRESS_TEXT))
        {
            // A new ProgressDialog is made on each call. The fragment is made cancelable and
            // retained across configuration changes.
            this.textProgressDialog = new ProgressDialog(getActivity());
            this.textProgressDialog.setMessage(msg);
            this.textProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.textProgressDialog.setIndeterminate(true);
            this.textProgressDialog.setCancelable(true);
            this.setCancelable(true);
            this.setRetainInstance(true);
            return textProgressDialog;
        }else if(dialogType.equals(DLG_CONFIRM))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (title != null) {
                builder.setTitle(title);
            }

            builder.setMessage(msg);

            builder.setPositiveButton(R.string.ok, positiveListener);
            builder.setNegativeButton(R.string.cancel, negativeListener);
            this.alertDialog = builder.create();

            return alertDialog;
        }else if(dialogType.equals(DLG_ALERT))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (title != null) {
                builder.setTitle(title);
            }

            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, positiveListener);
            this.alertDialog = builder.create();

            return alertDialog;
        }
        return null;
    }


}
