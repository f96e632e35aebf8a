/*
 * Provides Android UI and system helpers: themed AlertDialogs that report button presses through a
 * Handler message code, through listeners or through a Runnable; a persisted per-install device
 * id; delayed notifications posted on a View; vibration; and ActivityManager queries for running
 * tasks and services. Every dialog is built the same way, on a DeviceDefault light no-action-bar
 * theme wrapper, with a title only when it is non-empty. Create variants return the dialog
 * unshown, while Show variants show it at once.
 */
package com.rallavio.lib.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import android.R;

import java.util.List;
import java.util.UUID;

public class PGUtilCommon {

    /**
     * Preference key under which the generated id is stored in the default SharedPreferences.
     */
    public static final String DOTNOTE_DEVICE_ID = "DOTnoteDefine.dotnote_device_id";
    /**
     * Process-wide cache filled by the first GetDeviceId call; after that, calls return it without
     * reading preferences.
     */
    private static String deviceId;

    /**
     * 핸들러를 통해서 결과를 받을때, 대화상자 생성
     */
    public static Dialog CreateDialogConfirm(Context context, View v, String title,
            String message, Handler result_handler, int ok_what, int cancel_what) {
        // Builds the dialog but does not show it, so the caller must. result_handler and ok_what
        // go to the OK listener together with the view, and cancel_what goes to the Cancel
        // listener.
        Dialog dlg;

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // With a view, the message is still set and the info icon is added; without one, no icon
        // is shown.
        if (v != null) {
            builder.setView(v);
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }

        // Non-cancelable, so back or an outside touch cannot dismiss it; only the two buttons
        // close it.
        dlg = builder.setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new CreateConfirmOkClickListener(result_handler, ok_what, v))
                .setNegativeButton(R.string.cancel,
                        new CreateConfirmCancelClickListener(result_handler, cancel_what)).create();

        if (v != null && v instanceof EditText) {
            // 키보드 보이기.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        return dlg;
    }

    /**
     * Same dialog without a custom view.
     */
    public static Dialog CreateDialogConfirm(Context context, String title, String message,
            Handler result_handler, int what, int cancelWhat) {
        return CreateDialogConfirm(context, null, title, message, result_handler, what, cancelWhat);
    }

    /**
     * Returns a random UUID string generated once per install and kept in default preferences, so
     * it survives restarts but not a clearing of app data.
     */
    public static String GetDeviceId(Context context) {

        if (deviceId != null)
            return deviceId;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String id = pref.getString(DOTNOTE_DEVICE_ID, null);

        // commit writes synchronously, so the id is stored before it is cached and returned.
        if (id == null) {
            id = UUID.randomUUID().toString();

            final SharedPreferences.Editor edit = pref.edit();
            edit.putString(DOTNOTE_DEVICE_ID, id);
            edit.commit();
        }

        deviceId = id;
        return id;
    }

    /**
     * Resolves the string resource and uses it as the title.
     */
    public static void ShowDialogAlert(Context context, int resId, Runnable runnable) {
        ShowDialogAlert(context, context.getString(resId), runnable);
    }

    public static void ShowDialogAlert(Context context, String title) {
        ShowDialogAlert(context, title, null);
    }

    /**
     * Shows a title-only alert with one OK button; runnable, which may be null, goes to that
     * button's listener. Unlike the confirm dialogs, this one stays cancelable.
     */
    public static void ShowDialogAlert(Context context, String title, final Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        // 대화상자 버튼들을 구성

        builder.setPositiveButton(R.string.ok,
                new AlertDialogClickListener(runnable)).create()
                .show();
    }

    /**
     * Built like CreateDialogConfirm but wired to the Show listener classes and shown right away,
     * so nothing is returned.
     */
    public static void ShowDialogConfirm(Context context, View v, String title, String message,
            Handler result_handler, int ok_what, int cancel_what) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        if (v != null) {
            builder.setView(v);
            builder.setIcon(android.R.drawable.ic_dialog_info);
        }

        // 대화상자 버튼들을 구성
        AlertDialog dlg = builder.setCancelable(false)
                .setPositiveButton(R.string.ok,
                        new ShowConfirmOkClickListener(result_handler, ok_what, v))
                .setNegativeButton(R.string.cancel,
                        new ShowConfirmCancelClickListener(result_handler, cancel_what)).create();

        if (v != null && v instanceof EditText) {
            // 키보드 보이기.
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        dlg.show();
    }

    /**
     * Either listener may be null; the button still closes the dialog.
     */
    public static void ShowDialogConfirm(Context context, String title, String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setCancelable(false)
                .setPositiveButton(R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .create()
                .show();
    }

    /**
     * Handler variant with no custom view.
     */
    public static void ShowDialogConfirm(Context context, String title, String message,
            Handler result_handler, int ok_what, int cancel_what) {
        ShowDialogConfirm(context, null, title, message, result_handler, ok_what, cancel_what);
    }

    /**
     * The listener's which argument is the index of the tapped entry in items.
     */
    public static void ShowDialogItemChoose(Context context, String title, String[] items,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setItems(items, listener).create().show();
    }

    /**
     * Both resources are resolved before delegating.
     */
    public static void ShowDialogMessage(Context context, int resTitle, int resMessage) {
        ShowDialogMessage(context, context.getString(resTitle), context.getString(resMessage));
    }

    public static void ShowDialogMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar));

        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        // An empty message is skipped, so a title-only dialog has no blank message area.
        if (message != null && message.length() > 0)
            builder.setMessage(message);

        // 대화상자 버튼들을 구성
        builder.setPositiveButton(R.string.ok,
                new MessageDialogClickListener())
                .create().show();
    }

    public static void ShowNotify(Context context, View v, int labelId, int timeMillis) {
        ShowNotify(context, v, context.getString(labelId), timeMillis);
    }

    /**
     * Nothing runs until timeMillis has elapsed on the view's queue; the same value is passed to
     * the runnable. v only serves as the posting target and must not be null.
     */
    public static void ShowNotify(final Context context, View v, final String label,
            int timeMillis) {
        v.postDelayed(new ShowNotifyRunnable(context, label,
                timeMillis), timeMillis);
    }

    /**
     * Needs the VIBRATE permission; the duration is in milliseconds.
     */
    public static void doVibrate(Context context, long milliseconds) {
        ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
    }

    public static boolean isActivityRunning(Context ctx, String name) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task. On Android 5.0 and later,
        // only the caller's own tasks are returned.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo info : list) {
            // Matches only the top activity of each task, compared as an exact fully qualified
            // class name, so activities deeper in a task are not found.
            if (info.topActivity.getClassName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
     */
    public static boolean isExternalStorage() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        else
            return false;
    }

    /**
     * True when some task's top activity belongs to exactly this package name.
     */
    public static boolean isRunningPackage(Context ctx, String name) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(name))
                return true;
        }
        return false;
    }

    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        // Class.getName gives the fully qualified name that ActivityManager entries report.
        return isServiceRunning(ctx, serviceClass.getName());
    }

    public static boolean isServiceRunning(Context ctx, String name) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8.0 this list holds only the caller's own services, so other apps' services
        // are not matched.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : list) {
            if (info.service.getClassName().equals(name))
                return true;
        }
        return false;
    }

    public static boolean isTopActivityRunning(Context ctx, Class<?> klass) {
        return isTopActivityRunning(ctx, klass.getName());
    }

    /**
     * Does the same top-of-task class-name match as isActivityRunning, so both give the same
     * answer for the same name.
     */
    public static boolean isTopActivityRunning(Context ctx, String name) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getClassName().equals(name))
                return true;
        }
        return false;
    }
}
