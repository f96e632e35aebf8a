package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.origin.OriginViewForNeoLab;
import com.tormelor.omniboard.lck1203.util.Lib;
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
 * NeoLab pen dots, mapped through the saved calibration, draw a stroke in single mode; the NeoLab
 * calibration laid out for the board's landscape page saves the cross-hairs where they are shown.
 */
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

	@Test
	public void crossHairOnlyTouchedOnATurnedPageIsSavedWhereItIsShown() throws Exception {
		Activity logo = StartApp.launch();
		NeoPen pen = connectNeoLab(logo);
		SingleActivity single = openSingle(logo);
		// opened as the board opens it over a landscape page (its aspect state 1)
		new OriginViewBase(single, false, 1).setOnOriginViewCloseListener(() -> {});
		idle();
		View view = LegatoSteps.find(single.getWindow().getDecorView(), OriginViewForNeoLab.class);
		float w = view.getWidth(), h = view.getHeight();
		touch(view, MotionEvent.ACTION_DOWN, 0.85f * w, 0.15f * h);   // the top cross-hair, lifted above the finger
		touch(view, MotionEvent.ACTION_UP, 0.85f * w, 0.15f * h);
		touch(view, MotionEvent.ACTION_DOWN, w / 2, Lib.intRatio(single, false, 55));
		touch(view, MotionEvent.ACTION_UP, w / 2, Lib.intRatio(single, false, 55));
		for (int[] at : new int[][] {{2000, 1000}, {6000, 7000}}) {
			pen.dot(1, at[0], at[1], DotType.PEN_ACTION_DOWN);
			pen.dot(1, at[0], at[1], DotType.PEN_ACTION_UP);
			idle();
		}
		LegatoSteps.closeDialog();
		SharedPreferences saved = single.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
		assertEquals(0.15f * h - Lib.intRatio(single, true, 80), saved.getFloat("FIRST_POINT_Y", 0), 0.01f);
	}

	/** A finger at (x, y) of the view, through its window. */
	private static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		LegatoSteps.touch(view.getRootView(), action, at[0] + x, at[1] + y);
	}
}
