/*
 * Static helpers that show and dismiss PGDialogFragment dialogs on a FragmentActivity's support
 * FragmentManager. Alerts and confirms share one tag and progress spinners use another, so each
 * dismiss method finds its dialog by tag. Every method casts the Context to FragmentActivity, so a
 * Context of any other kind throws ClassCastException.
 */
package com.rallavio.lib.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PGShowDialogFragment {

    private static final String progressTag = "TAG_DIALOG_PROGRESS";
    private static final String alertTag = "TAG_DIALOG_ALERT";
    /**
     * Static, so the constructor and the showProgressDialog methods all overwrite one shared
     * value.
     */
    private static Context appContext = null;
    static private Thread dialogThread = null;

    public PGShowDialogFragment(Context context)
    {
        this.appContext = context;
    }

    /**
     * Does nothing when no fragment carries the alert tag.
     */
    public static void dismissAlertDialog(Context context){
        FragmentActivity activity = (FragmentActivity)context;

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if(fragmentManager != null) {
            Fragment currentAlertDialog = fragmentManager.findFragmentByTag(alertTag);
            if (currentAlertDialog != null) {
                ((DialogFragment) currentAlertDialog).dismiss();
            }
        }
    }

    public static void dismissProgressDialog(Context context){
        FragmentActivity activity = (FragmentActivity)context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if(fragmentManager != null) {
            Fragment currentProgressDialog = fragmentManager.findFragmentByTag(progressTag);
            if (currentProgressDialog != null) {
                ((DialogFragment) currentProgressDialog).dismiss();
            }
        }
    }

    /**
     * The removal of an earlier alert goes into its own transaction. That transaction is committed
     * only after show() has committed the new dialog's transaction.
     */
    public static void showAlertDlg(Context context, String title, String msg, DialogInterface.OnClickListener listener){
        FragmentActivity activity = (FragmentActivity)context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment currentAlertDialog = fragmentManager.findFragmentByTag(alertTag);
        if(currentAlertDialog != null){
            transaction.remove(currentAlertDialog);
        }

        // The alert has no negative button, yet passing null here also clears the static negative
        // listener for later dialogs.
        DialogFragment dialogFrag = PGDialogFragment.newInstance(PGDialogFragment.DLG_ALERT,title, msg, listener, null);
        dialogFrag.show(activity.getSupportFragmentManager(), alertTag);
        transaction.commit();
    }

    /**
     * Unlike showAlertDlg, an earlier dialog with the same tag is not removed first.
     */
    public static void showConfirmDlg(Context context, String title, String msg, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener){
        FragmentActivity activity = (FragmentActivity)context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        PGDialogFragment dialogFrag = PGDialogFragment.newInstance(PGDialogFragment.DLG_CONFIRM,title, msg, yesListener, noListener);
        dialogFrag.show(activity.getSupportFragmentManager(), alertTag);
        transaction.commit();
    }

    public static void showProgressDialog(Context context, String msg){
        appContext = context;

        FragmentActivity activity = (FragmentActivity)context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment currentProgressDialog = fragmentManager.findFragmentByTag(progressTag);
        if(currentProgressDialog != null){
            transaction.remove(currentProgressDialog);
        }

        // The DLG_PROGRESS_NOTEXT branch ignores the message, so msg is not displayed.
        DialogFragment dialogFrag = PGDialogFragment.newInstance(PGDialogFragment.DLG_PROGRESS_NOTEXT,null, msg);
        dialogFrag.show(activity.getSupportFragmentManager(), progressTag);
        transaction.commit();
    }

    public static void showProgressDialog(Context context, String msg, Runnable task)
    {
        appContext = context;
        FragmentActivity activity = (FragmentActivity)context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment currentProgressDialog = fragmentManager.findFragmentByTag(progressTag);
        if(currentProgressDialog != null){
            transaction.remove(currentProgressDialog);
        }

        DialogFragment dialogFrag = PGDialogFragment.newInstance(PGDialogFragment.DLG_PROGRESS_NOTEXT,null, msg);
        dialogFrag.show(activity.getSupportFragmentManager(), progressTag);
        transaction.commit();

        // The task runs on a new background thread. Nothing here dismisses the dialog when the
        // task ends; dismissProgressDialog does that and should be called on the UI thread.
        if(task != null) {
            dialogThread = new Thread(task);
            dialogThread.start();
        }
    }
}
