package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.view.DrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Equil pen strokes, mapped through the saved calibration, drawn in single mode (dropped while it is paused); marker pen states. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class EquilDrawTest {
	@Before
	@After
	public void fresh() throws Exception {
		reset();
	}

	@Test
	public void strokesAndMarkerStates() throws Exception {
		// pen (1000,1000)-(10000,16000) lies on screen (100,100)-(1000,1600): 0.1 px a unit
		calibrate(new float[] {100, 100, 1000, 1600}, new float[] {1000, 1000, 10000, 16000});
		Activity logo = StartApp.launch();
		EquilPen pen = connectEquil(logo);
		SingleActivity single = openSingle(logo);
		Bitmap strokes = ((DrawView) field(single, "drawView")).getStrokeBm();

		pen.stroke(3000, 7000, 5000, 0);
		assertEquals(0x000000, inkNear(strokes, 500, 500, 2));
		assertEquals(-1, inkNear(strokes, 500, 560, 40));

		// a marker pen (model 4): red, then the small eraser across the black stroke
		EquilPenCtrl.penController.setPenInfo(4, 0, 0, 0);
		pen.stroke(3000, 7000, 8000, 0x51);
		assertEquals(Color.RED, PenToolValue.penColorValue);
		assertEquals(0xFF0000, inkNear(strokes, 500, 800, 2));
		pen.stroke(4500, 5500, 5000, 0x59);
		assertEquals(3, PenToolValue.penState);
		assertEquals(-1, inkNear(strokes, 500, 500, 4));
		assertEquals(0x000000, inkNear(strokes, 350, 500, 2));
	}

	@Test
	public void strokeWhileSingleModeIsPausedIsDropped() throws Exception {
		calibrate(new float[] {100, 100, 1000, 1600}, new float[] {1000, 1000, 10000, 16000});
		Activity logo = StartApp.launch();
		EquilPen pen = connectEquil(logo);
		SingleActivity single = openSingle(logo);
		Bitmap strokes = ((DrawView) field(single, "drawView")).getStrokeBm();

		// the system's dialog (or the Home key) pauses single mode while the pen writes on
		getInstrumentation().callActivityOnPause(single);
		pen.stroke(3000, 7000, 5000, 0);
		getInstrumentation().callActivityOnResume(single);
		idle();
		assertEquals(-1, inkNear(strokes, 500, 500, 4));
		pen.stroke(3000, 7000, 5000, 0);
		assertEquals(0x000000, inkNear(strokes, 500, 500, 2));
	}
}
