package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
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
import android.widget.EditText;
import android.widget.ListView;

import com.pnf.bt.lib.PNFPenController;
import com.pnf.bt.lib.PenDataClass;
import com.tormelor.omniboard.lck1203.fb_action.ActionItemData;
import com.tormelor.omniboard.lck1203.fb_action.FbActionCtrl;
import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabBtConnect;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.pen.PenCtrl;
import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.PenMsg;

/** Steps the NeoLab and Equil pen tests share: the user's taps and the pens' side of the link. */
final class NeoEquilSteps {
	static final String PEN_SPP = "9C:7B:D2:00:01:02";

	private NeoEquilSteps() {
	}

	/** A NeoLab pen: it answers what the app asks through the SDK stand-in's pen-side entry. */
	static class NeoPen implements PenCtrl.PenSide {
		String connectedSpp;
		String password;
		boolean connected;

		@Override
		public void onConnect(String spp, String le, BTLEAdt.UUID_VER ver, short appType, String protocol) {
			connectedSpp = spp;
		}

		@Override
		public void onDisconnect() {
			if (connected) {
				connected = false;
				send(4, null);
			}
		}

		@Override
		public void onReqAddUsingNoteAll() {
		}

		@Override
		public void onInputPassword(String pw) {
			password = pw;
		}

		void send(int type, String json) {
			if (type == 5) connected = true;
			PenCtrl.getInstance().deliverMessage(new PenMsg(type, json));
			idle();
		}

		void dot(int noteId, float x, float y, int type) {
			PenCtrl.getInstance().deliverDot(new Dot(noteId, x, y, type));
		}
	}

	/** An Equil pen: it reports the disconnect the app asks for while it is connected. */
	static class EquilPen implements PNFPenController.PenSide {
		boolean connected;
		int starts;

		@Override
		public void onStart(boolean restart) {
			starts++;
		}

		@Override
		public void onStop() {
		}

		@Override
		public void onDisconnect() {
			if (connected) {
				connected = false;
				msg(12);
			}
		}

		void msg(int what) {
			if (what == 15) connected = true;
			EquilPenCtrl.penController.postMsgEvent(what, 0, 0, null);
			idle();
		}

		/** A stroke from (x0, y) to (x1, y): down, moves, up; a marker pen sends its state. */
		void stroke(int x0, int x1, int y, int markerStatus) {
			PenDataClass data = new PenDataClass();
			data.MakerPenStatus = markerStatus;
			EquilPenCtrl.penController.postPenEvent(1, x0, y, data);
			for (int x = x0; x <= x1; x += 100) EquilPenCtrl.penController.postPenEvent(2, x, y, data);
			EquilPenCtrl.penController.postPenEvent(3, x1, y, data);
			idle();
		}

		void alive(int seconds) {
			PenDataClass data = new PenDataClass();
			data.Pen_Alive = seconds;
			EquilPenCtrl.penController.postEnvEvent(48, 0, 0, data);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Process-wide state the app keeps in statics, set back to a fresh start. */
	static void reset() throws Exception {
		PenControl.isPenConnected = false;
		PenControl.currentConnectedPen = PenControl.PEN_TYPE.NONE;
		PenControl.isWaitingPenConnect = false;
		PenControl.waitingPen = PenControl.PEN_TYPE.NONE;
		NeoLabPenCtrl.isConnected = false;
		EquilPenCtrl.isEquilConnected = false;
		PenService.getInstance().stopPenAliveTimer();
		setStatic(PenService.class, "single", null);
		setStatic(NeoLabBtConnect.class, "single", null);
		EquilPenCtrl.penController = null;
		FbActionCtrl.getInstance().setOnFbActionCtrlListener(null);
		PenCtrl.getInstance().setPenSide(null);
		PenToolValue.penState = 1;
		PenToolValue.penColorValue = Color.BLACK;
		PenToolValue.highlightColorValue = 0xffffff01;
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

	/** A paper button's action (code 300) with its value, as the paper's action file gives it to the screen. */
	static void paperAction(String name, String value) throws Exception {
		ActionItemData action = new ActionItemData();
		action.actionCode = 300;
		action.valueStrs = new String[] {name, value, "", ""};
		((FbActionCtrl.OnFbActionCtrlListener) field(FbActionCtrl.getInstance(), "mOnFbActionCtrlListener")).onFbActionClicked(action);
	}

	/** Saves a calibration as the origin views do: screen points and the pen's raw points. */
	static void calibrate(float[] screen, float[] pen) {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
				.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE).edit();
		e.putFloat("FIRST_POINT_X", screen[0]).putFloat("FIRST_POINT_Y", screen[1])
				.putFloat("SECOND_POINT_X", screen[2]).putFloat("SECOND_POINT_Y", screen[3]);
		e.putFloat("FIRST_PEN_X", pen[0]).putFloat("FIRST_PEN_Y", pen[1])
				.putFloat("SECOND_PEN_X", pen[2]).putFloat("SECOND_PEN_Y", pen[3]).commit();
	}

	static List<View> views(View root) {
		List<View> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View view, List<View> out) {
		out.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The settings gear (top right of the login screen), then a row of the settings dialog. */
	static String chooseSetting(Activity logo, int row) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		tap(frame.getChildAt(frame.getChildCount() - 1));
		ListView list = shownList();
		View rowView = list.getAdapter().getView(row, null, list);
		String text = list.getAdapter().getItem(row).toString();
		list.performItemClick(rowView, row, row);
		idle();
		return text;
	}

	/** The list of the newest dialog on screen that has one. */
	static ListView shownList() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (!shown.get(i).isShowing()) continue;
			for (View v : views(shown.get(i).getWindow().getDecorView())) {
				if (v instanceof ListView) return (ListView) v;
			}
		}
		throw new AssertionError("no list on screen");
	}

	static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The "single mode" button of the login screen; returns the started SingleActivity. */
	static SingleActivity openSingle(Activity logo) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		tap(frame.getChildAt(6));
		SingleActivity single = Robolectric.buildActivity(SingleActivity.class,
				shadowOf(logo).getNextStartedActivity()).setup().get();
		idle();
		return single;
	}

	/** The device: Bluetooth on, BLE, location on, Bluetooth permissions granted. */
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

	/** From the login screen: the stand-in's address and a name, Join, OK; returns the loaded board. */
	static MainActivity joinBoard(Activity logo, String name) throws Exception {
		List<EditText> fields = BoardKit.views(logo, EditText.class);
		fields.get(0).setText("127.0.0.1");
		fields.get(1).setText(name);
		ViewGroup frame = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		BoardKit.tap(logo, frame.getChildAt(5));
		BoardKit.click(BoardKit.awaitDialog(logo.getString(R.string.str_connect_done_title)), AlertDialog.BUTTON_POSITIVE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
		AlertDialog prepare = BoardKit.dialog(main.getString(R.string.str_prepare_title), false);
		BoardKit.await("the page", () -> !prepare.isShowing());
		return main;
	}

	/** Another client (Bob) draws a line across the middle of the current page (800 x 1131 pixels). */
	static void peerLine(BoardKit.Peer bob) throws Exception {
		bob.send(0xAA, 0xB8, 0x45, 0xA3, 0x03, 10, 0);
		bob.point(1, 300, 565, 1);
		for (int x = 350; x <= 500; x += 50) bob.point(1, x, 565, 2);
		bob.point(1, 500, 565, 3);
	}

	/** Whether the middle of the page on the board's screen is inked (where peerLine draws). */
	static boolean middleInked(MainActivity main) {
		int[] page = BoardKit.pageOnScreen(main);
		return BoardKit.inked(BoardKit.drawView(main).getStrokeBm(), (page[0] + page[2]) / 2f, (page[1] + page[3]) / 2f, 3);
	}

	/** The pen advertises: a scan result with the stand-in's marker carrying its SPP address. */
	static void advertise(String name, String le) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(le);
		shadowOf(device).setName(name);
		byte[] record = {0x02, 0x01, 0x06, 0x09, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0x9C, 0x7B, (byte) 0xD2, 0x00, 0x01, 0x02};
		ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
		for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
		idle();
	}

	/** From the login screen: settings → NeoLab → scan → tap the pen → the pen connects. */
	static NeoPen connectNeoLab(Activity logo) {
		NeoPen pen = pickNeoLab(logo);
		pen.send(2, null);
		pen.send(5, null);
		return pen;
	}

	/** From the login screen: settings → NeoLab → scan → tap the pen, which the app then connects to. */
	static NeoPen pickNeoLab(Activity logo) {
		NeoPen pen = new NeoPen();
		PenCtrl.getInstance().setPenSide(pen);
		bluetoothReady();
		chooseSetting(logo, 1);
		advertise("Pen", "00:11:22:33:44:55");
		ListView list = shownList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		return pen;
	}

	/** From the login screen: settings → Equil → the pen reports connected (message 15). */
	static EquilPen connectEquil(Activity logo) {
		chooseSetting(logo, 0);
		EquilPen pen = new EquilPen();
		EquilPenCtrl.penController.setPenSide(pen);
		pen.msg(15);
		return pen;
	}

	/** The colour (RGB) of the most opaque pixel in the box around (x, y); -1 if none is drawn. */
	static int inkNear(Bitmap bm, int x, int y, int r) {
		int best = 0;
		for (int i = Math.max(0, x - r); i <= Math.min(bm.getWidth() - 1, x + r); i++) {
			for (int j = Math.max(0, y - r); j <= Math.min(bm.getHeight() - 1, y + r); j++) {
				if (Color.alpha(bm.getPixel(i, j)) > Color.alpha(best)) best = bm.getPixel(i, j);
			}
		}
		return best == 0 ? -1 : best & 0xFFFFFF;
	}
}
