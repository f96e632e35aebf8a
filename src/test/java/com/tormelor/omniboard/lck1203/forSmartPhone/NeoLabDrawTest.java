package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tormelor.omniboard.lck1203.view.DrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import kr.neolab.sdk.ink.structure.DotType;

/** NeoLab pen dots, mapped through the saved calibration, draw a stroke in single mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class NeoLabDrawTest {
	@Before
	@After
	public void fresh() throws Exception {
		reset();
	}

	@Test
	public void penStrokeIsDrawnWhereCalibrated() throws Exception {
		// pen (10,10)-(100,160) mm lies on screen (100,100)-(1000,1600): 10 px a mm
		calibrate(new float[] {100, 100, 1000, 1600}, new float[] {10, 10, 100, 160});
		Activity logo = StartApp.launch();
		NeoPen pen = connectNeoLab(logo);
		SingleActivity single = openSingle(logo);

		pen.dot(1, 30, 50, DotType.PEN_ACTION_DOWN);
		for (int x = 31; x <= 70; x++) pen.dot(1, x, 50, DotType.PEN_ACTION_MOVE);
		pen.dot(1, 70, 50, DotType.PEN_ACTION_UP);
		idle();

		Bitmap strokes = ((DrawView) field(single, "drawView")).getStrokeBm();
		assertEquals(0x000000, inkNear(strokes, 500, 500, 2));
		assertEquals(-1, inkNear(strokes, 500, 560, 40));
	}
}
