package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.view.DrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import kr.neolab.sdk.ink.structure.DotType;

/**
 * Buttons printed on the app's own paper (B5 note 1168, A4 paper 1169): a pen-down in one runs
 * its action from the shipped fbActions.xml instead of drawing. The pen reports millimetres; the
 * button strip runs along the bottom margin (94-98 % of the page height).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class NeoLabPaperButtonTest {
	private static final float B5_W = 208, B5_Y = 283 * 0.96f, A4_W = 236, A4_Y = 323 * 0.96f;

	@Before
	@After
	public void fresh() throws Exception {
		reset();
		calibrate(new float[] {0, 0, 1000, 1000}, new float[] {0, 0, 250, 333});
	}

	private static void press(NeoPen pen, int note, float x, float y) {
		pen.dot(note, x, y, DotType.PEN_ACTION_DOWN);
		pen.dot(note, x + 2, y, DotType.PEN_ACTION_MOVE);
		pen.dot(note, x + 2, y, DotType.PEN_ACTION_UP);
		idle();
	}

	@Test
	public void buttonsRunTheirActionsInsteadOfDrawing() throws Exception {
		Activity logo = StartApp.launch();
		NeoPen pen = connectNeoLab(logo);
		SingleActivity single = openSingle(logo);

		press(pen, 1168, B5_W * 0.50f, B5_Y);      // red
		assertEquals(Color.RED, PenToolValue.penColorValue);
		press(pen, 1168, B5_W * 0.16f, B5_Y);      // highlighter
		assertEquals(2, PenToolValue.penState);
		press(pen, 1169, A4_W * 0.75f, A4_Y);      // rgb #8000ff on the A4 paper
		assertEquals(0xff8000ff, PenToolValue.highlightColorValue);
		press(pen, 1169, A4_W * 0.25f, A4_Y);      // eraser
		assertEquals(3, PenToolValue.penState);
		paperAction("pen", "#00ff00");                // a pen button that carries its colour
		assertEquals(0xff00ff00, PenToolValue.penColorValue);

		Bitmap strokes = ((DrawView) field(single, "drawView")).getStrokeBm();
		Bitmap high = ((DrawView) field(single, "drawView")).getHighlightBm();
		assertEquals(-1, inkNear(strokes, 500, 500, 500));
		assertEquals(-1, inkNear(high, 500, 500, 500));
	}

	@Test
	public void buttonsWorkForAPenThatConnectsAfterTheScreenOpened() throws Exception {
		Activity logo = StartApp.launch();
		NeoPen pen = connectNeoLab(logo);
		chooseSetting(logo, 1);                    // disconnect: the pen is now awaited
		SingleActivity single = openSingle(logo);

		pen.send(2, null);                         // the pen comes back
		press(pen, 1168, B5_W * 0.40f, B5_Y);      // blue
		assertEquals(Color.BLUE, PenToolValue.penColorValue);
	}
}
