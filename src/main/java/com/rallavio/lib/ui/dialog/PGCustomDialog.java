package com.rallavio.lib.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import android.R;

/**
 * Static helpers for simple alerts and for a single shared loading dialog.
 */
public class PGCustomDialog {

    public static void ShowDialogAlert(Context context, int titleId, Runnable positiveAction) {
        // Resolves the string resource, then uses the String overload.
        ShowDialogAlert(context, context.getString(titleId), positiveAction);
    }

    public static void ShowDialogAlert(Context context, Handler handler, int messageId, DialogInterface.OnClickListener yesListener)
    {
        // With zero delay the dialog is still built later, on the Handler's thread, when that
        // thread next takes a message.
        handler.postDelayed(new WarningDialogRunnable(context, messageId, yesListener), 0L);
    }

    public static void ShowDialogAlert(Context context, String title, Runnable positiveAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        // A null or empty title leaves the dialog without a title.
        if (title != null && title.length() > 0)
            builder.setTitle(title);
        builder.setPositiveButton(R.string.ok,
                new RunnableClickListener(positiveAction)).create().show();
    }

    /**
     * Only one loading dialog exists at a time. It keeps the Context it was created with until
     * dismissProgressDialog clears it or showLoading is called with another Context.
     */
    private static Dialog progressDialog = null;
    public static void dismissProgressDialog() {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public static void showLoading(Context context)
    {
        // Later calls with the same Context reuse the existing dialog and only show it again; a
        // dialog of another (perhaps finished) Context is dropped for a new one.
        if(progressDialog == null || ((ContextThemeWrapper) progressDialog.getContext()).getBaseContext() != context) {
            progressDialog = new Dialog(context, R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
            ProgressBar progreebar = new ProgressBar(context);
            ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressDialog.addContentView(progreebar, layout);
            // Not cancelable, so only dismissProgressDialog closes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
}
