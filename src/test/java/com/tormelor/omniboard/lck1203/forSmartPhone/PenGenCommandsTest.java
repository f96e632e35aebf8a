/*
 * Drives PenManager's commands against a PenGen pen connected through PenGenSteps. After each call
 * the test checks the exact frame written to the pen's GATT client, then feeds the pen's reply
 * back as a stream notification. Each listener appends a line to the shared heard list, so the
 * final assertion checks which callbacks fired and in what order. The second test shows that sleep
 * and alarm settings are answered at once or not written at all, while frames the pen sends on its
 * own still reach those listeners.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rallavio.sdk.pen.PGPen;
import com.rallavio.sdk.pen.PenCommand;
import com.rallavio.sdk.pen.PenCommand.PEN_COMMAND_RESULT;
import com.rallavio.sdk.pen.PenManager;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** PenManager's pen commands on a PenGen pen connected over BLE: the frame each sends and the reply's way back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PenGenCommandsTest {
	/**
	 * JUnit builds a fresh instance for each test method, so this list starts empty every time.
	 * The order of its entries is the order in which the replies were handled.
	 */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Runs both before and after each test, so static SDK and app state from another test neither
	 * leaks in nor out.
	 */
	@Before
	@After
	public void reset() throws Exception {
		PenGenSteps.reset();
	}

	@Test
	public void commandsTheBleTransportSendsReachThePenAndItsRepliesTheirListeners() throws Exception {
		PenGenSteps pen = PenGenSteps.connect(StartApp.launch());
		PenManager pm = PenGenPenCtrl.mPenManager;

		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penGetBattery(new PenCommand.OnBatteryInfoListener() {
			public void onResponse(int percent) { heard.add("battery " + percent); }
			public void onTimeout() { heard.add("battery timeout"); }
		}));
		// host(0x03) is EF 01 03 10 01 03 followed by a sum byte of 0x18, which is the sum of
		// every byte after EF.
		assertArrayEquals(PenGenSteps.host(0x03), pen.written());
		// The reply frame's 87 reaches the battery listener as "battery 87".
		pen.send(0x10, 0x02, 87, 0);

		pm.penGetMemoryUsed(new PenCommand.OnMemoryUsedListener() {
			public void onResponse(int percent) { heard.add("memory " + percent); }
			public void onTimeout() { heard.add("memory timeout"); }
		});
		assertArrayEquals(PenGenSteps.host(0x04), pen.written());
		pen.send(0x10, 0x03, 40, 0);

		// BLE clears the memory with the USB command 0x22 (no host header)
		pm.penClearMemory(() -> heard.add("cleared"));
		// The checksum follows the host rule, 01+04+22 = 0x27, but the frame has no 10 n header in
		// front of the command byte.
		assertArrayEquals(new byte[] {(byte) 0xEF, 0x01, 0x04, 0x22, 0, 0, 0, 0x27}, pen.written());
		pen.send(0x10, 0x07);

		// the pen's info came with the handshake; it is answered from there
		pm.penGetPenInfo(new PenCommand.OnPenInfoListener() {
			// The expected serial, ids and firmware text come from the PEN_INFO frame sent during
			// the handshake. The test sends no reply for this call.
			public void onResponse(PGPen p) { heard.add("info " + p.mSerial + " " + p.mVid + " " + p.mPid + " " + p.mFirmwareVer); }
			public void onTimeout() { heard.add("info timeout"); }
		});

		PenCommand.OnStreamStateListener stream = new PenCommand.OnStreamStateListener() {
			public void onStreamPaused() { heard.add("paused"); }
			public void onStreamResumed() { heard.add("resumed"); }
		};
		pm.penPauseStream(stream);
		// Pause and resume share one listener, and their frames differ only in the last payload
		// byte, 00 against 01.
		assertArrayEquals(PenGenSteps.host(0x0A, 0x00), pen.written());
		pen.send(0x10, 0x0A, 0x00);
		pm.penResumeStream(stream);
		assertArrayEquals(PenGenSteps.host(0x0A, 0x01), pen.written());
		pen.send(0x10, 0x0A, 0x01);

		// op mode 1 (low latency); the pen answers 2 for it
		pm.penSetOpMode((byte) 1, mode -> heard.add("mode " + mode));
		assertArrayEquals(PenGenSteps.host(0x06, 0x01), pen.written());
		// The expected list holds "mode 1", so the listener gets 1 rather than the reply's raw 2.
		pen.send(0x10, 0x06, 0x02);

		pm.penSetHoverMode((byte) 1, mode -> heard.add("hover " + mode));
		assertArrayEquals(PenGenSteps.host(0x08, 0x01), pen.written());
		pen.send(0x10, 0x08, 0x01);

		pm.penSetSoundControl((byte) 1, true, (type, value) -> heard.add("sound " + type + " " + value));
		assertArrayEquals(PenGenSteps.host(0x0D, 0x01, 0x01), pen.written());
		pm.penGetSoundStatus((type, value) -> heard.add("sound " + type + " " + value));
		// The sound query writes the same command with a zero payload. The single reply below
		// yields only one "sound 1 1" entry.
		assertArrayEquals(PenGenSteps.host(0x0D, 0x00, 0x00), pen.written());
		pen.send(0x10, 0x0D, 0x01, 0x01);

		// A timeout callback would add a "timeout" entry, and the list would then fail to match.
		assertEquals(List.of("battery 87", "memory 40", "cleared", "info 010-203-040-5060708 4660 22136 0124",
				"paused", "resumed", "mode 1", "hover 1", "sound 1 1"), heard);
	}

	@Test
	public void sleepAndAlarmSettingsAreNotSentOverBleButThePensReportsArrive() throws Exception {
		PenGenSteps pen = PenGenSteps.connect(StartApp.launch());
		PenManager pm = PenGenPenCtrl.mPenManager;
		// Holds the last frame written during the handshake. The final comparison uses it to show
		// that none of the calls below wrote anything.
		byte[] last = pen.written();

		PenCommand.OnSleepStatusListener idle = sleepListener("idle");
		PenCommand.OnSleepStatusListener conn = sleepListener("connection");
		// out of range: PenManager answers at once
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penSetIdleSleepControl(true, (short) 1, idle));
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penSetConnectionSleepControl(true, (short) 5, conn));
		// in range: the BLE transport sends nothing for these
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penSetIdleSleepControl(true, (short) 10, idle));
		// The get calls also return CMD_OK but add nothing to heard until the pen's own reports
		// arrive below.
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penGetIdleSleepControl(idle));
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penSetConnectionSleepControl(true, (short) 30, conn));
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penGetConnectionSleepControl(conn));
		PenCommand.OnConnectionAlarmStatusListener alarm = new PenCommand.OnConnectionAlarmStatusListener() {
			public void onConnectionAlarmStatus(boolean set) { heard.add("alarm " + set); }
			public void onError() { heard.add("alarm error"); }
		};
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penSetNoConnectionAlarm(true, alarm));
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penGetAlarmForConnectionError(alarm));
		PenCommand.OnSleepNotificationStatusListener notice = new PenCommand.OnSleepNotificationStatusListener() {
			public void OnSleepNotification() { heard.add("going to sleep"); }
			public void OnSleepNotificationStatus(boolean on) { heard.add("notification " + on); }
			public void OnSleepNotifcationError() { heard.add("notification error"); }
		};
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penSetSleepNotificationControl(true, notice));
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penGetSleepNotificationStatus(notice));
		assertEquals(PEN_COMMAND_RESULT.CMD_OK, pm.penConfirmSleepNotification(true));
		// The last written frame is still the handshake's, so every set, get and confirm above
		// returned CMD_OK without writing.
		assertArrayEquals(last, pen.written());

		// what the pen reports by itself still reaches the listeners
		pen.send(0x10, 0x0E, 10, 1);
		// With the 0x0E report just above, the four reports give in order "idle 10 1", "connection
		// error", "alarm true" and "going to sleep".
		pen.send(0x10, 0x0F, 0xCC, 0);
		pen.send(0x10, 0x12, 1, 0);
		pen.send(0x10, 0x13, 0, 0);
		assertEquals(List.of("idle error", "connection error", "idle 10 1", "connection error", "alarm true",
				"going to sleep"), heard);
	}

	/**
	 * Each listener tags its entries with the given name, so idle and connection reports can be
	 * told apart in heard.
	 */
	private PenCommand.OnSleepStatusListener sleepListener(String name) {
		return new PenCommand.OnSleepStatusListener() {
			public void onSleepStatus(byte mode, short time) { heard.add(name + " " + mode + " " + time); }
			public void onError() { heard.add(name + " error"); }
		};
	}
}
