/*
 * Checks the password gate against a server started with the password "k3y". Ann's dialog is read
 * from the activity's certDrg field; each failed try closes the shown dialog and puts a new
 * instance in its place, whose message names the failure. The tries are an empty field, then
 * "K3Y", which differs from the password only in letter case and is still refused. The correct
 * password closes the dialog, leaves certDrg null and shows the done toast.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardNet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.tormelor.omniboard.lck1203.util.PasswordCheckDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import boardserver.BoardServer;

/** Password gate: a server started with a password sends it (JIN); the masked dialog stays until it is typed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardPasswordTest {
	/**
	 * Handed to close in end after the test.
	 */
	private BoardServer server;

	@After
	public void end() throws Exception {
		close(server);
	}

	@Test
	public void passwordDialogAsksUntilTheServersPasswordIsTyped() throws Exception {
		server = server("k3y");
		MainActivity ann = join("Ann");
		// The dialog is not there at once after join, so the test polls until the field is set.
		until(() -> get(ann, "certDrg") != null);
		PasswordCheckDialog gate = get(ann, "certDrg");
		assertTrue(gate.isShowing());
		assertEquals(ann.getString(R.string.str_check_pwd_msg), shadowOf(gate).getMessage());
		// Cancel ends the app (System.exit), so it is only looked at here, not pressed.
		assertEquals("Cancel", gate.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		// Each row is the text typed and the message expected on the dialog that replaces the one
		// submitted: empty gives the not-input message, the wrong-case password the wrong-password
		// message.
		Object[][] tries = {{"", R.string.str_check_pwd_pwd_not_input_msg}, {"K3Y", R.string.str_check_pwd_wrong_msg}};
		for (Object[] attempt : tries) {
			// Read again on each pass, because every failed try replaces the dialog held in
			// certDrg.
			PasswordCheckDialog shown = get(ann, "certDrg");
			EditText field = field(shown);
			// Text input with the password variation, so what is typed is masked.
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
			field.setText((String) attempt[0]);
			click(shown, DialogInterface.BUTTON_POSITIVE);
			PasswordCheckDialog next = get(ann, "certDrg");
			assertFalse(shown.isShowing());
			// A failed try builds a new dialog instead of reusing the shown one.
			assertNotSame(shown, next);
			assertTrue(next.isShowing());
			assertEquals(ann.getString((int) attempt[1]), shadowOf(next).getMessage());
		}
		// Only the latest toast can be read, so just the last try's toast, from the wrong-case
		// password, is checked.
		assertEquals(ann.getString(R.string.str_check_pwd_wrong_msg), ShadowToast.getTextOfLatestToast());

		PasswordCheckDialog last = get(ann, "certDrg");
		field(last).setText("k3y");
		click(last, DialogInterface.BUTTON_POSITIVE);
		assertFalse(last.isShowing());
		// Success leaves no dialog behind in certDrg.
		assertNull(get(ann, "certDrg"));
		assertEquals(ann.getString(R.string.str_check_pwd_done_msg), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Collects every view under the dialog's decor view and returns the first EditText, failing
	 * the test if there is none.
	 */
	private static EditText field(PasswordCheckDialog d) {
		List<View> all = new ArrayList<>();
		views(d.getWindow().getDecorView(), all);
		for (View v : all) if (v instanceof EditText) return (EditText) v;
		throw new AssertionError("no input field");
	}
}
