/*
 * Covers three NeoLab flows through the settings dialog, with a NeoPen answering the SDK's pen
 * side. The first is a full connect: a repeated scan result, a PIN dialog, and then a disconnect
 * from the same settings row. The second is a failed connect followed by a new search with no
 * Bluetooth. The third starts a search on one login screen and connects from a later one. The
 * statics are reset before and after each test so pen flags do not carry over between tests.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kr.neolab.sdk.pen.PenCtrl;

/** NeoLab pen: settings → scan → pick the pen → connected, PIN asked and sent, disconnect; a search again with Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class NeoLabConnectTest {
	@Before
	@After
	public void fresh() throws Exception {
		reset();
	}

	@Test
	public void connectsWithPinAndDisconnects() throws Exception {
		Activity logo = StartApp.launch();
		NeoPen pen = new NeoPen();
		PenCtrl.getInstance().setPenSide(pen);
		bluetoothReady();

		// Row 1 reads "Connect" here and "Disconnect" once the pen is connected, as checked
		// further down.
		assertEquals("Connect NeoLab pen", chooseSetting(logo, 1));
		advertise("Pen", "00:11:22:33:44:55");
		// The same device is advertised twice, but the list must still hold one row.
		advertise("Pen", "00:11:22:33:44:55");
		ListView list = shownList();
		assertEquals(1, list.getAdapter().getCount());
		// The row shows the SPP address carried in the scan record, not the LE address that was
		// advertised.
		assertEquals("Pen - " + PEN_SPP, list.getAdapter().getItem(0));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertEquals(PEN_SPP, pen.connectedSpp);

		pen.send(2, null);
		// With retry_count 1 and reset_count 10, the dialog reports 10 − 1 = 9 attempts left.
		pen.send(81, "{\"retry_count\":1,\"reset_count\":10}");
		AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter the 4-digit pen password. Attempts left before the pen is reset: 9", latestMessage());
		EditText field = null;
		for (android.view.View v : views(pin.getWindow().getDecorView())) if (v instanceof EditText) field = (EditText) v;
		// Six digits are typed, but the pen receives only the first four.
		field.setText("123456");
		pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1234", pen.password);

		// Type 5 marks the NeoPen connected, so a later disconnect request makes it answer with
		// type 4.
		pen.send(5, null);
		assertEquals("The NeoLab pen is connected.", latestMessage());
		assertTrue(NeoLabPenCtrl.isConnected);
		assertEquals(PenControl.PEN_TYPE.NEOLAB, PenControl.currentConnectedPen);

		// Choosing the row again asks the pen to disconnect; NeoPen.onDisconnect sends type 4,
		// which brings up the disconnected message.
		assertEquals("Disconnect NeoLab pen", chooseSetting(logo, 1));
		assertEquals("The NeoLab pen is disconnected.", latestMessage());
		assertFalse(PenControl.isPenConnected);
	}

	@Test
	public void searchAgainWithBluetoothOffEndsWithNoPenFound() throws Exception {
		NeoPen pen = pickNeoLab(StartApp.launch());
		pen.send(3, null); // the pen could not be reached
		// Bluetooth off, and the system's Bluetooth scanning too: no scan can run
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
		// The negative button of the failure dialog starts a new search, which finds nothing with
		// both Bluetooth and always-available scanning off.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Search finished: 0 pen(s) found.", latestMessage());
	}

	@Test
	public void searchFromALaterLoginScreenShowsOnIt() throws Exception {
		Activity first = StartApp.launch();
		bluetoothReady();
		chooseSetting(first, 1);
		ShadowDialog.getLatestDialog().cancel(); // the search is cancelled
		idle();
		// single mode, then Back → leave → a new login screen
		SingleActivity single = openSingle(first);
		single.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle() alone runs only tasks that are already due. Advancing the clock 600 ms also lets
		// delayed tasks from leaving the activity run before the next started activity is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Activity second = Robolectric.buildActivity(LogoActivity.class, shadowOf(single).getNextStartedActivity()).setup().get();

		// The first screen's search was cancelled, so the connect result must appear on this
		// second screen.
		connectNeoLab(second);
		assertEquals("The NeoLab pen is connected.", latestMessage()); // made on the second screen
	}
}
