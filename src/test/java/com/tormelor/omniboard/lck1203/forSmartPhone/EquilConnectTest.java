/*
 * Drives the Equil connect item of the login screen's settings with a test pen side set on the
 * controller, reading outcomes from dialog messages and the controller's static flags. Message 15
 * from the pen closes the progress dialog and marks the pen connected. A cancel, or no answer
 * within 60 seconds of the looper's clock, ends in the same failure message.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Equil pen: settings → connecting → connected or, after a cancel or 60 s, failed; disconnect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class EquilConnectTest {
	private static final String FAILED = "Could not connect to the Equil pen. Check that the pen receiver is attached and the pen is on.";

	/**
	 * Runs before and after each test, because connection state is kept in statics that would
	 * otherwise reach the next test.
	 */
	@Before
	@After
	public void fresh() throws Exception {
		reset();
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		Activity logo = StartApp.launch();
		assertEquals("Connect Equil pen", chooseSetting(logo, 0));
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(connecting.isShowing());
		EquilPen pen = new EquilPen();
		EquilPenCtrl.penController.setPenSide(pen);

		pen.msg(15);
		assertFalse(connecting.isShowing());
		assertEquals("The Equil pen is connected.", latestMessage());
		assertEquals(PenControl.PEN_TYPE.EQUIL, PenControl.currentConnectedPen);
		// Idling past the 60-second limit shows that the timeout does not undo a connection
		// already made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(EquilPenCtrl.isEquilConnected);

		assertEquals("Disconnect Equil pen", chooseSetting(logo, 0));
		assertEquals("The Equil pen is disconnected.", latestMessage());
		assertFalse(PenControl.isPenConnected);
	}

	@Test
	public void cancelOrNoAnswerIn60sFails() throws Exception {
		Activity logo = StartApp.launch();
		chooseSetting(logo, 0);
		EquilPen pen = new EquilPen();
		EquilPenCtrl.penController.setPenSide(pen);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(FAILED, latestMessage());

		// Clears the recorded dialogs so latestMessage reads only what the second attempt shows.
		ShadowAlertDialog.reset();
		chooseSetting(logo, 0);
		ProgressDialog connecting = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The pen side was set after the first attempt had begun, so only this second attempt is
		// counted.
		assertEquals(1, pen.starts);
		// At 59 seconds the progress message is still shown; one more second reaches the limit and
		// gives the failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals("Connecting to the pen…", latestMessage());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(FAILED, latestMessage());
		assertFalse(connecting.isShowing());
		assertFalse(EquilPenCtrl.isEquilConnected);
	}
}
