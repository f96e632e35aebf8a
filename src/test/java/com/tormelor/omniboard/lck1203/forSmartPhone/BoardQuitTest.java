package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Back on the login screen asks whether to quit. Its "no" stays; its "yes" ends the process
 * (System.exit), which would end the test JVM, so it is checked up to the button and not pressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardQuitTest {
	@Test
	public void backAsksAndNoStays() throws Exception {
		Activity logo = StartApp.launch();
		logo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		String title = logo.getString(R.string.str_exit_app_title);
		AlertDialog quit = awaitDialog(title);
		assertFalse(shadowOf(quit).isCancelable());
		assertEquals(logo.getString(R.string.str_exit_app_yes_btn), quit.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		click(quit, AlertDialog.BUTTON_NEGATIVE);
		assertNull(dialog(title, true));
		assertFalse(logo.isFinishing());
		assertNull(shadowOf(logo).getNextStartedActivity());
	}
}
