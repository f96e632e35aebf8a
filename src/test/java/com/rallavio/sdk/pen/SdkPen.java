package com.rallavio.sdk.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.PGBLEInterface;
import com.rallavio.lib.streaming.hid.PGHIDManager;
import com.rallavio.lib.streaming.hid.PGHidParsor;
import com.rallavio.lib.streaming.spp.PGSPPInterface;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the pen for the Sdk* tests: its frames, its socket streams, and a caller's listeners. */
final class SdkPen {
	static final String ADDRESS = "00:11:22:33:44:55";

	private SdkPen() {
	}

	/** The SDK keeps its singletons and sequence state in statics; each test starts from none. */
	static void resetSdk() {
		PenManager.managerInstance = null;
		PenManager.penInterface = null;
		ReflectionHelpers.setStaticField(PGSPPInterface.class, "mInstance", null);
		ReflectionHelpers.setStaticField(PGSPPInterface.class, "m_data", new byte[1024]);
		ReflectionHelpers.setStaticField(PGSPPInterface.class, "m_datasize", 0);
		ReflectionHelpers.setStaticField(PGSPPInterface.class, "m_rtytimeout", 0);
		ReflectionHelpers.setStaticField(PGHIDManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(PGBLEInterface.class, "instance", null);
		ReflectionHelpers.setStaticField(PGPenInterface.class, "mCurSeq", (byte) 0);
		ReflectionHelpers.setStaticField(PGPenInterface.class, "mErrSeq", (byte) 0);
		ReflectionHelpers.setStaticField(PGPenInterface.class, "mbRestSeq", false);
		ReflectionHelpers.setStaticField(PGPenInterface.class, "bACK", true);
		ReflectionHelpers.setStaticField(PGHidParsor.class, "nextSeqNumber", (byte) 0);
	}

	/** Pen to host: FE type len payload sum, the sum over type..payload. */
	static byte[] frame(int type, int... payload) {
		byte[] f = new byte[payload.length + 4];
		f[0] = (byte) 0xFE;
		f[1] = (byte) type;
		f[2] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) f[3 + i] = (byte) payload[i];
		byte sum = 0;
		for (int i = 1; i < f.length - 1; i++) sum += f[i];
		f[f.length - 1] = sum;
		return f;
	}

	/** A host command as the pen receives it: EF 01 len 10 n payload sum. */
	static byte[] hostCommand(int... payload) {
		byte[] f = new byte[payload.length + 6];
		f[0] = (byte) 0xEF;
		f[1] = 1;
		f[2] = (byte) (payload.length + 2);
		f[3] = 0x10;
		f[4] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) f[5 + i] = (byte) payload[i];
		byte sum = 0;
		for (int i = 1; i < f.length - 1; i++) sum += f[i];
		f[f.length - 1] = sum;
		return f;
	}

	static void send(BluetoothSocket socket, byte[]... chunks) throws IOException {
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		for (byte[] c : chunks) feeder.write(c);
		feeder.flush();
	}

	/** Reads n bytes the host wrote to the socket, waiting up to 5 s. */
	static byte[] received(BluetoothSocket socket, int n) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		long end = System.currentTimeMillis() + 5000;
		while (sink.available() < n && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue("host wrote " + sink.available() + " of " + n + " bytes", sink.available() >= n);
		byte[] b = new byte[n];
		int got = 0;
		while (got < n) got += sink.read(b, got, n - got);
		return b;
	}

	/** Waits up to 5 s for PenManager's state: it is set after the listener has heard it. */
	static void awaitState(PenManager manager, PenCommand.PEN_CONNECT_STATE state) throws InterruptedException {
		for (int i = 0; i < 500 && manager.penGetPenState() != state; i++) Thread.sleep(10);
		assertEquals(state, manager.penGetPenState());
	}

	/** Runs the main looper until it is idle, so broadcasts reach their receivers. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A caller of PenManager: its connect-state and stream listeners, each call as a line of text. */
	static class Caller implements PenCommand.OnConnectStateListener, OnPenStreamListener {
		final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
		final List<String> seen = new ArrayList<>();

		/** Waits up to 5 s for the event, which may come after others not yet awaited. */
		void await(String expected) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			for (String e; !seen.remove(expected); seen.add(e)) {
				e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (e == null) throw new AssertionError("no '" + expected + "' in " + seen);
			}
		}

		void add(String e) {
			events.add(e);
		}

		@Override public void onConnectState(PenCommand.PEN_CONNECT_STATE state, PenCommand.PEN_CONNECT_FAILURE_CODE code) { add(state.name() + " " + code.name()); }
		@Override public void onTimeout() { add("timeout"); }
		@Override public int onNewSession(long time, short vid, short pid, String serial, String model) { add("session " + serial); return 0; }
		@Override public int onNewSession(long time, short vid, short pid, String serial, String model, int penMode) {
			add(String.format("session %04x %04x %s %s", vid, pid, serial, model));
			return 0;
		}
		@Override public int onCoord(long time, long pageAddress, short x, short y, byte pressure, byte sequence, boolean coordFlag) {
			add(String.format("coord %x %d %d %d %d", pageAddress, x, y, pressure, sequence));
			return 0;
		}
		@Override public int onNoCoord(short status, byte sequence) { add("nocoord " + status + " " + sequence); return 0; }
		@Override public int onPendown(byte sequence) { add("down " + sequence); return 0; }
		@Override public int onPenup(byte sequence) { add("up " + sequence); return 0; }
		@Override public int onDisconnected() { add("disconnected"); return 0; }
	}
}
