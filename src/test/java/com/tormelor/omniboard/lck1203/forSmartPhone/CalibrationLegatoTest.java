package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.LegatoSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.view.View;

import com.tormelor.omniboard.lck1203.origin.OriginViewForLegato;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Calibration of the LEGATO pen: four targets tapped with the pen, saved to lck.pnt and used from then on;
 * the pen unplugged cancels it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi", shadows = {LegatoSteps.UsbHost.class, LegatoSteps.Services.class, LegatoSteps.RunningServices.class})
public class CalibrationLegatoTest {
	// where the pen is on its pad when it taps the four targets (clockwise from top-left)
	private static final int[][] PEN = {{1000, 1000}, {3000, 1000}, {3000, 4000}, {1000, 4000}};

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		reset();
	}

	@After
	public void tearDown() throws Exception {
		reset();
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void fourTargetsTappedWithThePenMapItsPointsThereAfterARestartToo() throws Exception {
		UsbDevice pen = pen();
		ActivityController<SingleActivity> single = connected(pen);
		openCalibration(single.get());
		OriginViewForLegato view = find(single.get().getWindow().getDecorView(), OriginViewForLegato.class);
		float w = view.getWidth(), h = view.getHeight();
		float[] targets = {0.15f * w, 0.15f * h, 0.85f * w, 0.15f * h, 0.85f * w, 0.85f * h, 0.15f * w, 0.85f * h};
		int[][] taps = new int[8][];
		for (int i = 0; i < 8; i++) taps[i] = new int[] {PEN[i / 2][0], PEN[i / 2][1], 1 - i % 2};
		assertArrayEquals(new int[] {0, 1, 0, 1, 0, 1, 0, 1}, reports(taps));
		assertEquals(app.getString(R.string.str_calibration_done_msg), closeDialog());
		assertTrue(new File(app.getFilesDir(), "lck.pnt").exists());

		// the pen along the top edge, then down the right edge, lands on the targets' lines
		stroke(single.get(), targets);

		single.pause().stop().destroy();
		reset();
		ActivityController<SingleActivity> again = connected(pen);
		stroke(again.get(), targets);
	}

	@Test
	public void penUnpluggedDuringCalibrationCancelsItAndSingleModeFollows() throws Exception {
		UsbDevice pen = pen();
		SingleActivity single = connected(pen).get();
		openCalibration(single);
		View root = single.getWindow().getDecorView();
		OriginViewForLegato view = find(root, OriginViewForLegato.class);
		int shown = ShadowDialog.getShownDialogs().size();
		unplug(pen); // the host hands it to each of the screen's two registrations: one dialog, one cancel
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(app.getString(R.string.str_legato_pen_disconnected), closeDialog());
		assertEquals(View.GONE, view.getVisibility());
		// back to finger drawing: the palm pad shown, no calibration offered, the receiver service stopped
		assertEquals(View.VISIBLE, find(root, PalmPad.class).getVisibility());
		tap(find(root, ItemContanerCv.class).getBoxItemCv());
		assertTrue(find(root, BoxRefineCv.class).getCaliBoxItemCv().isDisabled());
		assertTrue(Services.running.isEmpty());
	}

	/** From the app's start: the pen plugged, single mode, the USB permission granted. */
	private ActivityController<SingleActivity> connected(UsbDevice pen) throws Exception {
		plug(pen);
		ActivityController<SingleActivity> single = openSingle(StartApp.launch());
		UsbHost.answer(pen, true);
		return single;
	}

	private void stroke(SingleActivity single, float[] t) throws Exception {
		reports(new int[] {PEN[0][0], PEN[0][1], 1}, new int[] {2000, 1000, 1}, new int[] {PEN[1][0], PEN[1][1], 1},
				new int[] {3000, 2500, 1}, new int[] {PEN[2][0], PEN[2][1], 1}, new int[] {PEN[2][0], PEN[2][1], 0});
		assertTrue(inked(single, (t[0] + t[2]) / 2, t[1]));
		assertTrue(inked(single, t[2], (t[3] + t[5]) / 2));
		assertFalse(inked(single, (t[0] + t[2]) / 2, (t[1] + t[5]) / 2));
	}
}
