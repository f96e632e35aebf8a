package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;

import com.tormelor.omniboard.lck1203.util.SocketCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import boardserver.BoardServer;

/**
 * Leaving the board: Back or the Home item asks first; Leave sends the exit packet, closes the
 * socket and returns to the login screen, and the others see the user leave. When the server goes
 * away, the app says so and returns to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardLeaveTest {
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
	public void leaveReturnsToLoginAndOthersSeeIt() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		server = startServer();
		try (Peer bob = new Peer("Bob")) {
			bob.expect("its master flag", startsWith(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01));
			ActivityController<MainActivity> board = join("Alice");
			MainActivity main = board.get();
			// the phone's Home and recent-apps keys reach the app as this broadcast (it then exits)
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
					.anyMatch(w -> w.broadcastReceiver.getClass().getEnclosingClass() == MainActivity.class
						&& w.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));

			// Back asks; Cancel stays on the board
			main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			String title = main.getString(R.string.str_exit_connect_title);
			click(awaitDialog(title), AlertDialog.BUTTON_NEGATIVE);
			assertNull(dialog(title, true));
			assertFalse(main.isFinishing());

			// the Home item asks the same; Leave goes back to the login screen
			tap(main, toolbar(main).getHomeItemCv());
			click(awaitDialog(title), AlertDialog.BUTTON_POSITIVE);
			await("the login screen", main::isFinishing);
			assertEquals(LogoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
			board.pause().stop().destroy();   // what Android runs after finish()
			assertTrue(shadowOf(sensors).getListeners().isEmpty());   // the board no longer follows the phone's turns

			bob.expect("Alice leaving", startsWith(0xAA, 0x85, 0x99, 0xB3, 0xFF, 2));
			await("the joined socket closed", () -> !SocketCtrl.getInstance().getSocket().isConnected());
		}
	}

	@Test
	public void serverLossShowsTheDisconnectedDialog() throws Exception {
		server = startServer();
		ActivityController<MainActivity> board = join("Alice");
		MainActivity main = board.get();
		server.stop();

		click(awaitDialog(main.getString(R.string.str_disconnect_server_title)), AlertDialog.BUTTON_POSITIVE);
		await("the login screen", main::isFinishing);
		assertEquals(LogoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		board.pause().stop().destroy();
	}
}
