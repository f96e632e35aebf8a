package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.PGBLEInterface;
import com.rallavio.lib.streaming.ble.PGGattAttributes;
import com.rallavio.sdk.pen.PenManager;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenBtConnect;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The user's steps and the PenGen pen's side of the BLE link, played through Android's own
 * Bluetooth classes: the pen advertises, accepts the GATT connection, offers its stream service
 * and sends its frames (FE type len payload sum) as notifications.
 */
final class PenGenSteps {
	static final String ADDRESS = "C4:7F:51:00:06:11";
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final byte[] PEN_INFO = {0x24, 0x01, 0x08, 0x07, 0x06, 0x05, 0x04, 0x03, 0x02, 0x01, 0x34, 0x12, 0x78, 0x56};

	final BluetoothDevice device;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic notify;
	private byte seq;

	PenGenSteps(String name, String address) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
	}

	/** A scan result for this pen to every scan the app has running. */
	void advertise() {
		ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
		for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
		idle();
	}

	/** The pen takes the app's latest GATT connection and offers its stream service. */
	void acceptGatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		notify = new BluetoothGattCharacteristic(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_READ_UUID),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
	}

	/** The pen's RTS, pen info (the app answers with its requests) and the app's CTS. */
	void handshake() throws Exception {
		send(0x10, 0x00, 0x00, seq);
		assertArrayEquals(host(0x05), written());
		send(0x14, PEN_INFO);
		// the connect asked the pen to hold its stream (CTS suspend) and resumes it once the session is in
		awaitWritten(host(0x0A, 0x01));
		idle();
	}

	/** One frame from the pen as a notification of its stream characteristic. */
	void send(int type, byte... payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = (byte) 0xFE;
		frame[1] = (byte) type;
		frame[2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		for (int i = 1; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
		notify.setValue(frame);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
	}

	void send(int type, int... payload) {
		byte[] b = new byte[payload.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
		send(type, b);
	}

	void penDown() {
		send(0x11, 5, seq++);
	}

	void penUp() {
		send(0x11, 6, seq++);
	}

	/** A position: page address 1, x, y, force 60, next sequence number. */
	void coord(int x, int y) {
		send(0x12, 1, 0, 0, 0, 0, 0, 0, 0, x & 0xFF, x >> 8, y & 0xFF, y >> 8, 60, seq++);
	}

	byte[] written() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	void awaitWritten(byte[] frame) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (!java.util.Arrays.equals(frame, written()) && System.currentTimeMillis() < end) Thread.sleep(10);
		assertArrayEquals(frame, written());
	}

	/** The frame the app sends for a host command: EF 01 len 10 n payload sum. */
	static byte[] host(int... payload) {
		byte[] frame = new byte[payload.length + 6];
		frame[0] = (byte) 0xEF;
		frame[1] = 0x01;
		frame[2] = (byte) (payload.length + 2);
		frame[3] = 0x10;
		frame[4] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) frame[5 + i] = (byte) payload[i];
		for (int i = 1; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
		return frame;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the SDK's queue thread posts to it), at most 5 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits, without running the main looper, until PenManager's queue thread has handed on all it holds. */
	static void awaitStreamDelivered() throws Exception {
		Thread queue = (Thread) field(PenGenPenCtrl.mPenManager, "queueThread");
		List<?> events = (List<?>) field(queue, "eventQueue");
		long end = System.currentTimeMillis() + 5000;
		while (!(queue.getState() == Thread.State.WAITING && events.isEmpty()) && System.currentTimeMillis() < end) Thread.sleep(5);
		assertEquals(Thread.State.WAITING, queue.getState());
	}

	/** Whether the bitmap has ink of the colour (any opacity, as anti-aliased edges) in the box around (x, y). */
	static boolean hasColorNear(Bitmap bm, int x, int y, int r, int color) {
		for (int i = Math.max(0, x - r); i <= Math.min(bm.getWidth() - 1, x + r); i++) {
			for (int j = Math.max(0, y - r); j <= Math.min(bm.getHeight() - 1, y + r); j++) {
				int p = bm.getPixel(i, j);
				if (Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(color)) < 8
						&& Math.abs(Color.green(p) - Color.green(color)) < 8 && Math.abs(Color.blue(p) - Color.blue(color)) < 8) return true;
			}
		}
		return false;
	}

	/** The device: Bluetooth on, BLE, location on, the Bluetooth permissions granted. */
	static void bluetoothReady() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Saves a calibration as the calibration view does: two screen points and the pen's points there. */
	static void calibrate(float[] screen, float[] pen) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE).edit();
		e.putFloat("FIRST_POINT_X", screen[0]).putFloat("FIRST_POINT_Y", screen[1])
				.putFloat("SECOND_POINT_X", screen[2]).putFloat("SECOND_POINT_Y", screen[3]);
		e.putFloat("FIRST_PEN_X", pen[0]).putFloat("FIRST_PEN_Y", pen[1])
				.putFloat("SECOND_PEN_X", pen[2]).putFloat("SECOND_PEN_Y", pen[3]).commit();
	}

	/** From the login screen: settings → PenGen → the scan list → tap the pen → the pen connects. */
	static PenGenSteps connect(Activity logo) throws Exception {
		PenGenSteps pen = new PenGenSteps("PGMODEM-1", ADDRESS);
		bluetoothReady();
		assertEquals(logo.getString(R.string.str_connect_pengen_pen_txt), chooseSetting(logo, 2));
		pen.advertise();
		ListView list = shownList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		pen.acceptGatt();
		pen.handshake();
		return pen;
	}

	/** The settings gear (top right of the login screen), then a row of the settings dialog. */
	static String chooseSetting(Activity logo, int row) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		tap(frame.getChildAt(frame.getChildCount() - 1));
		ListView list = shownList();
		String text = list.getAdapter().getItem(row).toString();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		idle();
		return text;
	}

	/** The login screen's single-mode button; returns the SingleActivity it starts. */
	static SingleActivity openSingle(Activity logo) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		tap(frame.getChildAt(6));
		SingleActivity single = Robolectric.buildActivity(SingleActivity.class,
				shadowOf(logo).getNextStartedActivity()).setup().get();
		idle();
		return single;
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The list of the latest dialog on screen that shows one. */
	static ListView shownList() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (!dialogs.get(i).isShowing()) continue;
			for (View v : views(dialogs.get(i).getWindow().getDecorView())) {
				if (v instanceof ListView) return (ListView) v;
			}
		}
		throw new AssertionError("no list on screen");
	}

	static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
		}
		return out;
	}

	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** The app's and the SDK's process-wide state set back to a fresh start. */
	static void reset() throws Exception {
		// a synthetic-stroke generator ends once the transport has no listener
		PGBLEInterface ble = (PGBLEInterface) getStatic(PGBLEInterface.class, "instance");
		if (ble != null) setField(ble, PGPenInterface.class, "mOnPenDataListener", null);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("DummyPushThread")) t.join(5000);
		}
		if (PenGenPenCtrl.mPenManager != null) PenGenPenCtrl.mPenManager.destroy();
		PenGenPenCtrl.mPenManager = null;
		PenGenPenCtrl.isConnected = false;
		PenControl.isPenConnected = false;
		PenControl.currentConnectedPen = PenControl.PEN_TYPE.NONE;
		PenControl.isWaitingPenConnect = false;
		PenControl.waitingPen = PenControl.PEN_TYPE.NONE;
		if (PenService.getInstance() != null) PenService.getInstance().stopPenAliveTimer();
		setStatic(PenService.class, "single", null);
		setStatic(PenGenBtConnect.class, "single", null);
		setStatic(PenManager.class, "managerInstance", null);
		setStatic(PenManager.class, "penInterface", null);
		setStatic(PGBLEInterface.class, "instance", null);
		setStatic(PGPenInterface.class, "mCurSeq", (byte) 0);
		setStatic(PGPenInterface.class, "mErrSeq", (byte) 0);
		setStatic(PGPenInterface.class, "bACK", true);
		setStatic(PGPenInterface.class, "mbRestSeq", false);
	}

	static Object getStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void setField(Object o, Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
