package com.rallavio.lib.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the label of ShowNotify as a toast. A time longer than a short toast (2 s) shows a long
 * one.
 */
final class ShowNotifyRunnable implements Runnable {
    private final Context context;
    private final String label;
    private final int timeMillis;

    ShowNotifyRunnable(Context context, String label, int timeMillis) {
        this.context = context;
        this.label = label;
        this.timeMillis = timeMillis;
    }

    public final void run() {
        Toast.makeText(context, label, timeMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
