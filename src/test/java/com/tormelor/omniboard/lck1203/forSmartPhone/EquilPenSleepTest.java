package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenSleepInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * An Equil pen that reports no alive time left: after the app's 1 s checks run out (more than 10
 * in a row, on its own timer) the pen-sleep notice shows; the pen's close message closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class EquilPenSleepTest {
	@Before
	@After
	public void fresh() throws Exception {
		reset();
	}

	@Test
	public void sleepNoticeShowsAndThePenClosesIt() throws Exception {
		calibrate(new float[] {100, 100, 1000, 1600}, new float[] {1000, 1000, 10000, 16000});
		Activity logo = StartApp.launch();
		EquilPen pen = connectEquil(logo);
		openSingle(logo);
		EquilPenCtrl.penController.setPenInfo(2, 2, 2, 2);

		pen.alive(600);
		pen.alive(0);
		Dialog notice = null;
		for (long end = System.currentTimeMillis() + 20000; notice == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(200);
			idle();
			if (ShadowDialog.getLatestDialog() instanceof PenSleepInfoDialog) notice = ShadowDialog.getLatestDialog();
		}
		assertTrue(notice != null && notice.isShowing());

		pen.msg(105);
		assertFalse(notice.isShowing());
	}
}
