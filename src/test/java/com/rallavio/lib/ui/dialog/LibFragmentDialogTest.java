package com.rallavio.lib.ui.dialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PGShowDialogFragment, PGDialogFragment and DialogYesNo on a FragmentActivity, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibFragmentDialogTest {
	private static final String ALERT = "TAG_DIALOG_ALERT", PROGRESS = "TAG_DIALOG_PROGRESS";

	/** The caller's fragment that DialogYesNo answers. */
	public static class Target extends Fragment {
		final StringBuilder answers = new StringBuilder();

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			answers.append(requestCode).append(resultCode == Activity.RESULT_OK ? "ok " : "cancel ");
		}
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static Dialog dialog(FragmentActivity activity, String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null ? null : f.getDialog();
	}

	private static void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	@Test
	public void alertConfirmAndProgressDialogs() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		StringBuilder clicks = new StringBuilder();
		PGShowDialogFragment.showAlertDlg(activity, "Upload", "Done", (d, w) -> clicks.append("alert "));
		idle();
		Dialog alert = dialog(activity, ALERT);
		assertEquals("Done", shadowOf((AlertDialog) alert).getMessage().toString());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertNull(fm.findFragmentByTag(ALERT));

		PGShowDialogFragment.showConfirmDlg(activity, "Delete", "Delete the page?",
				(d, w) -> clicks.append("yes "), (d, w) -> clicks.append("no "));
		idle();
		Dialog confirm = dialog(activity, ALERT);
		assertEquals("Cancel", ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// a spinner shown and dismissed meanwhile leaves the confirm dialog open
		PGShowDialogFragment.showProgressDialog(activity, null);
		idle();
		Dialog spinner = dialog(activity, PROGRESS);
		assertTrue(spinner.isShowing());
		assertTrue(spinner.getWindow().isFloating());
		PGShowDialogFragment.dismissProgressDialog(activity);
		idle();
		assertNull(fm.findFragmentByTag(PROGRESS));
		assertFalse(spinner.isShowing());
		assertTrue(confirm.isShowing());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("alert yes ", clicks.toString());

		PGDialogFragment.newInstance(PGDialogFragment.DLG_PROGRESS_TEXT, null, "Loading").show(fm, "text");
		idle();
		ProgressDialog text = (ProgressDialog) dialog(activity, "text");
		assertEquals("Loading", shadowOf(text).getMessage().toString());
		((DialogFragment) fm.findFragmentByTag("text")).dismiss();
		idle();
		assertFalse(text.isShowing());
		activity.onBackPressed(); // no dialog is left to come back
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dialogYesNoAnswersItsTargetFragment() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FragmentManager fm = activity.getSupportFragmentManager();
		Target target = new Target();
		fm.beginTransaction().add(target, "target").commitNow();
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			DialogYesNo yesNo = new DialogYesNo();
			Bundle args = new Bundle();
			args.putString("title", "Exit");
			yesNo.setArguments(args);
			yesNo.setTargetFragment(target, 7);
			yesNo.show(fm, "yesno");
			idle();
			assertEquals("Exit", shadowOf((AlertDialog) yesNo.getDialog()).getTitle().toString());
			click(yesNo.getDialog(), which);
		}
		assertEquals("7ok 7cancel ", target.answers.toString());
	}

	@Test
	public void dialogsKeepTheirKindWhenTheActivityIsRecreated() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		PGShowDialogFragment.showAlertDlg(controller.get(), "Upload", "Done", null);
		idle();
		PGShowDialogFragment.showProgressDialog(controller.get(), null);
		idle();
		controller.recreate();
		idle();
		Dialog alert = dialog(controller.get(), ALERT);
		assertTrue(alert instanceof AlertDialog);
		assertEquals("Done", shadowOf((AlertDialog) alert).getMessage().toString());
		assertFalse(dialog(controller.get(), PROGRESS) instanceof AlertDialog);
	}
}
