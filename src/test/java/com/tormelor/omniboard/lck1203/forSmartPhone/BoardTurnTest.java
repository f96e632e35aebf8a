/*
 * Feeds accelerometer readings through Robolectric's shadow sensor manager and checks rotations.
 * With gravity along x (9.8, 0) the phone lies on its side: the toolbar's pen icon turns 90
 * degrees and the base view stays at 0. With gravity along negative y (0, -9.8) it is upside down:
 * the base view turns 180 and the icon returns to 0. The sensor is registered before the server
 * starts and the activity joins.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import com.tormelor.omniboard.lck1203.view.ItemContanerCv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import boardserver.BoardServer;

/** Turning the phone on the board: on its side the toolbar icons turn, upside down the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardTurnTest {
	private BoardServer server;

	@Before
	public void setUp() {
		resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
		settle();
	}

	@Test
	public void turningThePhoneTurnsIconsOrTheWholeBoard() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Registered ahead of join; getDefaultSensor in tilt looks up this sensor.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		server = startServer();
		MainActivity main = join("Alice").get();
		ItemContanerCv bar = toolbar(main);
		// The first child of the content frame, the root of the activity's own layout, whose
		// rotation shows a whole-screen turn.
		View base = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);

		tilt(sensors, 9.8f, 0); // on its side
		// A delta of 0 makes this an exact match with 90.
		assertEquals(90f, bar.getPenItemCv().getRotation(), 0);
		assertEquals(0f, base.getRotation(), 0);

		tilt(sensors, 0, -9.8f); // upside down
		assertEquals(180f, base.getRotation(), 0);
		assertEquals(0f, bar.getPenItemCv().getRotation(), 0);
	}

	/**
	 * Sends one reading, with x, y and z = 0, to every registered listener, then idles the main
	 * looper so that work posted by the listener runs before the rotations are read.
	 */
	private static void tilt(SensorManager sensors, float x, float y) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {x, y, 0}).build());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
