package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A connected PenGen pen, and the SDK's synthetic strokes, draw in single mode through the PenGen calibration. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PenGenDrawTest {
	@Before
	@After
	public void reset() throws Exception {
		PenGenSteps.reset();
		PenToolValue.penState = 1;
	}

	@Test
	public void penStrokeIsDrawnInSingleMode() throws Exception {
		// pen (1000,1000)..(5000,7000) lies on screen (100,300)..(900,1500)
		PenGenSteps.calibrate(new float[] {100, 300, 900, 1500}, new float[] {1000, 1000, 5000, 7000});
		Activity logo = StartApp.launch();
		PenGenSteps pen = PenGenSteps.connect(logo);
		SingleActivity single = PenGenSteps.openSingle(logo);
		Bitmap strokes = (Bitmap) PenGenSteps.field(PenGenSteps.field(single, "drawView"), "strokeBm");

		pen.penDown();
		for (int x = 2000; x <= 4000; x += 100) pen.coord(x, 4000);
		pen.penUp();

		// pen x 2000..4000 at y 4000 is screen x 300..700 at y 900
		PenGenSteps.await(() -> PenGenSteps.hasColorNear(strokes, 650, 900, 2, PenToolValue.penColorValue));
		assertTrue(PenGenSteps.hasColorNear(strokes, 320, 900, 2, PenToolValue.penColorValue));
		assertFalse(PenGenSteps.hasColorNear(strokes, 500, 1100, 4, PenToolValue.penColorValue));
	}

	@Test
	public void dummyStrokesAreDrawnInSingleMode() throws Exception {
		// pen (0,0)..(3000,6000) lies on screen (0,0)..(1080,1920)
		PenGenSteps.calibrate(new float[] {0, 0, 1080, 1920}, new float[] {0, 0, 3000, 6000});
		Activity logo = StartApp.launch();
		PenGenSteps.connect(logo);
		SingleActivity single = PenGenSteps.openSingle(logo);
		Bitmap strokes = (Bitmap) PenGenSteps.field(PenGenSteps.field(single, "drawView"), "strokeBm");

		PenGenPenCtrl.mPenManager.penSetDummyTest(true, 30);
		// the grid's first stroke: pen x 600..798 at y 620, screen x 216..287 at y 198
		PenGenSteps.await(() -> PenGenSteps.hasColorNear(strokes, 240, 198, 2, PenToolValue.penColorValue));
		assertFalse(PenGenSteps.hasColorNear(strokes, 240, 400, 4, PenToolValue.penColorValue));
	}
}
