package com.rallavio.lib.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** PGUtilCommon as an Activity uses it: dialogs answering through a Handler, and the device checks. */
@RunWith(RobolectricTestRunner.class)
public class LibUtilCommonTest {
	private final List<String> got = new ArrayList<>();
	private Activity activity;
	private Handler handler;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(getMainLooper(), (Message m) -> got.add(m.what + ":" + m.obj));
	}

	@After
	public void tearDown() throws Exception {
		java.lang.reflect.Field f = PGUtilCommon.class.getDeclaredField("deviceId");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void dialogsReportTheUsersAnswer() {
		EditText name = new EditText(activity);
		AlertDialog confirm = (AlertDialog) PGUtilCommon.CreateDialogConfirm(activity, name, "Name", "Your name?", handler, 1, 2);
		confirm.show();
		assertEquals("OK", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		name.setText("Kim");
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertFalse(confirm.isShowing());
		PGUtilCommon.CreateDialogConfirm(activity, "Exit", "Exit now?", handler, 1, 2).show();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		EditText page = new EditText(activity);
		PGUtilCommon.ShowDialogConfirm(activity, page, "Page", "Go to page", handler, 3, 4);
		page.setText("12");
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		PGUtilCommon.ShowDialogConfirm(activity, "Delete", "Delete the page?", handler, 3, 4);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("1:Kim", "2:null", "3:12", "4:null"), got);

		boolean[] ran = {false};
		PGUtilCommon.ShowDialogAlert(activity, "Saved", () -> ran[0] = true);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(ran[0]);

		int[] picked = {-1};
		PGUtilCommon.ShowDialogItemChoose(activity, "Pen", new String[] {"Pencil", "Eraser"}, (d, which) -> picked[0] = which);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, picked[0]);

		PGUtilCommon.ShowDialogMessage(activity, android.R.string.dialog_alert_title, android.R.string.untitled);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(android.R.string.untitled), shadowOf(message).getMessage().toString());
		click(message, AlertDialog.BUTTON_POSITIVE);
		assertFalse(message.isShowing());

		TextView view = new TextView(activity);
		activity.setContentView(view);
		PGUtilCommon.ShowNotify(activity, view, "Page saved", 3000);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2999));
		assertEquals(0, ShadowToast.shownToastCount());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("Page saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void deviceIdVibrationRunningChecksAndStorage() throws Exception {
		String id = PGUtilCommon.GetDeviceId(activity);
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(activity).getString(PGUtilCommon.DOTNOTE_DEVICE_ID, null));
		tearDown(); // a new process: the id comes back from the preferences
		assertEquals(id, PGUtilCommon.GetDeviceId(activity));

		PGUtilCommon.doVibrate(activity, 150);
		assertTrue(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());
		assertEquals(150, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.note", "com.example.note.Main");
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.service = new ComponentName("com.example.note", "com.example.note.Sync");
		ActivityManager am = activity.getSystemService(ActivityManager.class);
		shadowOf(am).setTasks(List.of(task));
		shadowOf(am).setServices(List.of(service));
		assertTrue(PGUtilCommon.isActivityRunning(activity, "com.example.note.Main"));
		assertTrue(PGUtilCommon.isTopActivityRunning(activity, "com.example.note.Main"));
		assertFalse(PGUtilCommon.isTopActivityRunning(activity, Activity.class));
		assertTrue(PGUtilCommon.isRunningPackage(activity, "com.example.note"));
		assertFalse(PGUtilCommon.isRunningPackage(activity, "com.example"));
		assertTrue(PGUtilCommon.isServiceRunning(activity, "com.example.note.Sync"));
		assertFalse(PGUtilCommon.isServiceRunning(activity, Activity.class));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(PGUtilCommon.isExternalStorage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(PGUtilCommon.isExternalStorage());
	}
}
