package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.LegatoSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;

import com.tormelor.omniboard.lck1203.origin.OriginViewForEquil;
import com.tormelor.omniboard.lck1203.origin.OriginViewForNeoLab;
import com.tormelor.omniboard.lck1203.origin.OriginViewForPenGen;
import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.util.Lib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import kr.neolab.sdk.ink.structure.DotType;

/**
 * Calibration of the Bluetooth pens (Equil, NeoLab, PenGen), which share one path: two
 * cross-hairs dragged by finger, the info box tapped, each cross-hair tapped with the pen; the
 * result is saved to ORIGIN_SETTING and maps that pen's points from then on, after a restart too.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class CalibrationTwoPointTest {
	// where the pen is on its paper when it taps the two cross-hairs
	private static final int[] PEN = {2000, 1000, 6000, 7000};

	@Parameters(name = "{0}")
	public static List<Object[]> pens() {
		return Arrays.asList(new Object[] {"EQUIL"}, new Object[] {"NEOLAB"}, new Object[] {"PENGEN"});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Pen pen;

	public CalibrationTwoPointTest(String code) {
		pen = code.equals("EQUIL") ? new Equil() : code.equals("NEOLAB") ? new NeoLab() : new PenGen();
	}

	@Before
	@After
	public void reset() throws Exception {
		LegatoSteps.reset();
		pen.reset();
	}

	@Test
	public void crossHairsTappedWithThePenMapItsPointsThereAfterARestartToo() throws Exception {
		ActivityController<SingleActivity> single = connectedSingle();
		View view = openCalibrationView(single.get());
		float w = view.getWidth(), h = view.getHeight();
		int lift = Lib.intRatio(app, true, 80); // a dragged cross-hair sits this far above the finger
		float[] screen = {0.15f * w + 40, 0.15f * h + 200 - lift, 0.85f * w - 60, 0.85f * h - 100 - lift};
		drag(view, 0.15f * w, 0.15f * h, 40, 200);
		drag(view, 0.85f * w, 0.85f * h, -60, -100);
		touch(view, MotionEvent.ACTION_DOWN, w / 2, Lib.intRatio(app, false, 55));
		touch(view, MotionEvent.ACTION_UP, w / 2, Lib.intRatio(app, false, 55));

		pen.tap(PEN[0], PEN[1]);
		pen.tap(PEN[2], PEN[3]);
		assertEquals(app.getString(R.string.str_calibration_done_msg), closeDialog());
		SharedPreferences saved = app.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
		assertArrayEquals(screen, new float[] {saved.getFloat("FIRST_POINT_X", 0), saved.getFloat("FIRST_POINT_Y", 0),
				saved.getFloat("SECOND_POINT_X", 0), saved.getFloat("SECOND_POINT_Y", 0)}, 0.01f);
		assertEquals(PEN[2], saved.getFloat("SECOND_PEN_X", 0), 0);

		stroke(single.get(), screen);

		single.pause().stop().destroy();
		reset();
		stroke(connectedSingle().get(), screen);
	}

	@Test
	public void penDisconnectingDuringCalibrationCancelsItWithItsDialog() throws Exception {
		SingleActivity single = connectedSingle().get();
		View view = openCalibrationView(single);
		pen.disconnect();
		assertEquals(app.getString(pen.disconnected()), closeDialog());
		assertEquals(View.GONE, view.getVisibility());
	}

	/** From the app's start: the pen connected on the login screen, then single mode. */
	private ActivityController<SingleActivity> connectedSingle() throws Exception {
		Activity logo = StartApp.launch();
		pen.connect(logo);
		return openSingle(logo);
	}

	private View openCalibrationView(SingleActivity single) {
		openCalibration(single);
		return find(single.getWindow().getDecorView(), pen.view());
	}

	/** The pen from the first cross-hair's paper point to the second's lands on the line between them. */
	private void stroke(SingleActivity single, float[] s) throws Exception {
		pen.down(PEN[0], PEN[1]);
		for (int i = 1; i <= 4; i++) pen.move(PEN[0] + (PEN[2] - PEN[0]) * i / 4, PEN[1] + (PEN[3] - PEN[1]) * i / 4);
		pen.up(PEN[2], PEN[3]);
		pen.delivered();
		assertTrue(inked(single, s[0] + (s[2] - s[0]) / 4, s[1] + (s[3] - s[1]) / 4));
		assertTrue(inked(single, s[0] + (s[2] - s[0]) * 3 / 4, s[1] + (s[3] - s[1]) * 3 / 4));
		assertFalse(inked(single, s[0] + (s[2] - s[0]) / 4, s[1] + (s[3] - s[1]) * 3 / 4));
	}

	private static void drag(View view, float x, float y, float dx, float dy) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/** A finger at (x, y) of the view, through its window. */
	private static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		LegatoSteps.touch(view.getRootView(), action, at[0] + x, at[1] + y);
	}

	/** A pen as the app's SDK for it delivers what the pen does. */
	abstract static class Pen {
		abstract void reset() throws Exception;

		abstract void connect(Activity logo) throws Exception;

		abstract void down(int x, int y);

		abstract void move(int x, int y);

		abstract void up(int x, int y);

		abstract void disconnect() throws Exception;

		/** The calibration view for this pen. */
		abstract Class<? extends View> view();

		/** The message of the app's dialog for this pen's disconnect. */
		abstract int disconnected();

		void tap(int x, int y) throws Exception {
			down(x, y);
			up(x, y);
			delivered();
		}

		/** Waits until what the pen did has reached the app. */
		void delivered() throws Exception {
			idle();
		}
	}

	/** Equil: the controller posts the pen's events to the handlers the app gave it. */
	static class Equil extends Pen {
		@Override
		void reset() throws Exception {
			NeoEquilSteps.reset();
		}

		@Override
		void connect(Activity logo) {
			NeoEquilSteps.connectEquil(logo);
		}

		@Override
		void down(int x, int y) {
			EquilPenCtrl.penController.postPenEvent(1, x, y, null);
		}

		@Override
		void move(int x, int y) {
			EquilPenCtrl.penController.postPenEvent(2, x, y, null);
		}

		@Override
		void up(int x, int y) {
			EquilPenCtrl.penController.postPenEvent(3, x, y, null);
		}

		@Override
		void disconnect() {
			EquilPenCtrl.penController.postMsgEvent(12, 0, 0, null);
			idle();
		}

		@Override
		Class<? extends View> view() {
			return OriginViewForEquil.class;
		}

		@Override
		int disconnected() {
			return R.string.str_equil_pen_disconnected;
		}
	}

	/** NeoLab: found by its Bluetooth advertisement; its SDK passes on the pen's messages and dots. */
	static class NeoLab extends Pen {
		private NeoEquilSteps.NeoPen pen;

		@Override
		void reset() throws Exception {
			NeoEquilSteps.reset();
		}

		@Override
		void connect(Activity logo) {
			pen = NeoEquilSteps.connectNeoLab(logo);
		}

		@Override
		void down(int x, int y) {
			pen.dot(1, x, y, DotType.PEN_ACTION_DOWN);
		}

		@Override
		void move(int x, int y) {
			pen.dot(1, x, y, DotType.PEN_ACTION_MOVE);
		}

		@Override
		void up(int x, int y) {
			pen.dot(1, x, y, DotType.PEN_ACTION_UP);
		}

		@Override
		void disconnect() {
			pen.send(4, null);
		}

		@Override
		Class<? extends View> view() {
			return OriginViewForNeoLab.class;
		}

		@Override
		int disconnected() {
			return R.string.str_neolab_pen_disconnected;
		}
	}

	/** PenGen: a BLE pen whose frames the SDK hands to the app's stream listener from its own thread. */
	static class PenGen extends Pen {
		private PenGenSteps pen;

		@Override
		void reset() throws Exception {
			PenGenSteps.reset();
		}

		@Override
		void connect(Activity logo) throws Exception {
			if (pen == null) {
				pen = PenGenSteps.connect(logo);
			} else { // the app connects again at once to the pen it keeps
				PenGenSteps.bluetoothReady();
				PenGenSteps.chooseSetting(logo, 2);
				pen.acceptGatt();
				pen.handshake();
			}
		}

		@Override
		void down(int x, int y) {
			pen.penDown();
			pen.coord(x, y);
		}

		@Override
		void move(int x, int y) {
			pen.coord(x, y);
		}

		@Override
		void up(int x, int y) {
			pen.coord(x, y);
			pen.penUp();
		}

		@Override
		void disconnect() throws Exception {
			shadowOf(pen.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			delivered();
		}

		@Override
		void delivered() throws Exception {
			PenGenSteps.awaitStreamDelivered();
			idle();
		}

		@Override
		Class<? extends View> view() {
			return OriginViewForPenGen.class;
		}

		@Override
		int disconnected() {
			return R.string.str_pengen_pen_disconnected_msg;
		}
	}
}
