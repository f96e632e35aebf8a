package com.rallavio.lib.ui.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** PGCustomDialog as an Activity uses it: an alert, a warning posted through a Handler, the loading spinner. */
@RunWith(RobolectricTestRunner.class)
public class LibDialogTest {
	@After
	public void tearDown() {
		PGCustomDialog.dismissProgressDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void alertWarningAndLoading() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] clicks = {0, 0};
		PGCustomDialog.ShowDialogAlert(activity, "Saved", () -> clicks[0]++);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getTitle().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, clicks[0]);
		assertFalse(alert.isShowing());

		Handler handler = new Handler(getMainLooper());
		PGCustomDialog.ShowDialogAlert(activity, handler, android.R.string.untitled, (d, w) -> clicks[1]++);
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog()); // not built before the Handler runs it
		shadowOf(getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		assertEquals(activity.getString(android.R.string.untitled), shadowOf(warning).getMessage().toString());
		assertFalse(shadowOf(warning).isCancelable());
		click(warning, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(warning.isShowing());
		PGCustomDialog.ShowDialogAlert(activity, handler, android.R.string.untitled, (d, w) -> clicks[1]++);
		shadowOf(getMainLooper()).idle();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, clicks[1]);

		PGCustomDialog.showLoading(activity);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertTrue(loading.getWindow().isFloating()); // a dialog theme, not the activity's full window
		loading.onBackPressed();
		assertTrue(loading.isShowing());
		PGCustomDialog.dismissProgressDialog();
		assertFalse(loading.isShowing());
	}

	@Test
	public void loadingShowsOnTheNextActivityAfterOneFinished() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		PGCustomDialog.showLoading(first.get());
		Dialog old = ShadowDialog.getLatestDialog();
		first.get().finish();
		first.pause().stop().destroy();

		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		PGCustomDialog.showLoading(next);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotSame(old, loading);
		assertTrue(loading.isShowing());
	}
}
