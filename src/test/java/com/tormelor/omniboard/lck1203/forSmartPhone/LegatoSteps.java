package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowUsbManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's steps and the LEGATO pen's side, played through Android's own USB classes: the pen
 * is a USB device (vendor 0x1b28, product 0x461a) with one interface whose endpoint 0 is an
 * interrupt IN endpoint sending 12-byte reports.
 */
final class LegatoSteps {
	static final String ACTION_EVENT = "TORMELOR_USB_ACTION_EVENT";

	private LegatoSteps() {
	}

	/**
	 * The system's USB host: keeps the app's permission request (the dialog it would show) and
	 * the connection it opens to the device.
	 */
	@Implements(UsbManager.class)
	public static class UsbHost extends ShadowUsbManager {
		static PendingIntent reply;
		static UsbDeviceConnection opened;

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			reply = pi;
		}

		@Implementation
		@Override
		protected UsbDeviceConnection openDevice(UsbDevice device) {
			return opened = super.openDevice(device);
		}

		/** The user answers the permission dialog: the system sends the reply as Android does. */
		static void answer(UsbDevice device, boolean granted) throws Exception {
			usb().addOrUpdateUsbDevice(device, granted);
			PendingIntent pi = reply;
			reply = null;
			pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
					.putExtra(UsbManager.EXTRA_DEVICE, device)
					.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
			idle();
		}
	}

	/** The system's record of the app's services: started, and not stopped since. */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class Services extends ShadowContextImpl {
		static final Set<ComponentName> running = new HashSet<>();

		@Implementation
		@Override
		protected ComponentName startService(Intent service) {
			running.add(service.getComponent());
			return super.startService(service);
		}

		@Implementation
		@Override
		protected boolean stopService(Intent service) {
			running.remove(service.getComponent());
			return super.stopService(service);
		}
	}

	/** The system's list of running services, as it answers the app. */
	@Implements(ActivityManager.class)
	public static class RunningServices extends ShadowActivityManager {
		@Implementation
		@Override
		protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
			List<ActivityManager.RunningServiceInfo> out = new ArrayList<>();
			for (ComponentName c : Services.running) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = c;
				out.add(info);
			}
			return out;
		}
	}

	static ShadowUsbManager usb() {
		return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	/** The LEGATO pen as a USB device. */
	static UsbDevice pen() {
		UsbInterface intf = new UsbInterface(0, 0, "pen", UsbConstants.USB_CLASS_HID, 0, 0);
		intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 12, 1)});
		UsbConfiguration config = new UsbConfiguration(1, "pen", 0x80, 50);
		config.setInterfaces(new Parcelable[] {intf});
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1b28, 0x461a, 0, 0, 0, "pen", "pen", "1.0",
				new UsbConfiguration[] {config}, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
	}

	/** Plugged in: the system lists the device; the app hears of it as the system tells it. */
	static void plug(UsbDevice device) {
		usb().addOrUpdateUsbDevice(device, false);
	}

	/** Unplugged: the system drops the device and broadcasts the detach. */
	static void unplug(UsbDevice device) {
		usb().removeUsbDevice(device);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
	}

	/**
	 * Reports from the pen, each {x, y, tip}: report id 2, x and y little-endian, bit 0 of byte 5
	 * the tip. Waits until the app has broadcast a point for each; returns their ACTIONs.
	 */
	static int[] reports(int[]... points) throws Exception {
		byte[] data = new byte[12 * points.length];
		for (int i = 0; i < points.length; i++) {
			int x = points[i][0], y = points[i][1];
			byte[] r = {2, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) points[i][2]};
			System.arraycopy(r, 0, data, 12 * i, r.length);
		}
		int before = events().size();
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				shadowOf(UsbHost.opened).writeIncomingData(data);
				break;
			} catch (IllegalStateException | NullPointerException notReadingYet) {
				if (System.currentTimeMillis() > end) throw notReadingYet;
				Thread.sleep(10);
				idle();
			}
		}
		while (events().size() < before + points.length || !readerWaiting()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("points not broadcast");
			Thread.sleep(5);
		}
		idle();
		int[] actions = new int[points.length];
		for (int i = 0; i < actions.length; i++) actions[i] = events().get(before + i).getIntExtra("ACTION", -1);
		return actions;
	}

	/** Whether the service's reading threads all wait for the next report (done with the last). */
	private static boolean readerWaiting() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : t.getValue()) {
				if (frame.getClassName().equals(USBReceiverService.class.getName()) && frame.getMethodName().equals("run")
						&& t.getKey().getState() == Thread.State.RUNNABLE) return false;
			}
		}
		return true;
	}

	/** The app's point broadcasts so far (the service adds to the list from its own thread). */
	static List<Intent> events() {
		while (true) {
			try {
				List<Intent> out = new ArrayList<>();
				for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
					if (ACTION_EVENT.equals(i.getAction())) out.add(i);
				}
				return out;
			} catch (java.util.ConcurrentModificationException addedMeanwhile) {
				Thread.yield();
			}
		}
	}

	/** The login screen's single-mode button; returns the SingleActivity it starts. */
	static ActivityController<SingleActivity> openSingle(Activity logo) {
		ViewGroup frame = (ViewGroup) ((ViewGroup) logo.findViewById(android.R.id.content)).getChildAt(0);
		tap(frame.getChildAt(6));
		ActivityController<SingleActivity> single = Robolectric.buildActivity(SingleActivity.class,
				shadowOf(logo).getNextStartedActivity()).setup();
		idle();
		return single;
	}

	/** The panel's toolbox, then its calibration item. */
	static void openCalibration(Activity single) {
		View root = single.getWindow().getDecorView();
		tap(find(root, ItemContanerCv.class).getBoxItemCv());
		tap(find(root, BoxRefineCv.class).getCaliBoxItemCv());
	}

	/** The text of the latest dialog, which the user then closes with its button. */
	static String closeDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = String.valueOf(shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return msg;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** A finger tap in the middle of a view, through its window. */
	static void tap(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		touch(v.getRootView(), MotionEvent.ACTION_DOWN, x, y);
		touch(v.getRootView(), MotionEvent.ACTION_UP, x, y);
	}

	static void touch(View root, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Whether anything is drawn on the stroke layer within 3 pixels of (x, y). */
	static boolean inked(Activity a, float x, float y) {
		Bitmap bm = find(a.getWindow().getDecorView(), DrawView.class).getStrokeBm();
		for (int dx = -3; dx <= 3; dx++) {
			for (int dy = -3; dy <= 3; dy++) {
				if (Color.alpha(bm.getPixel(Math.round(x) + dx, Math.round(y) + dy)) != 0) return true;
			}
		}
		return false;
	}

	/** The app's process-wide state set back to a fresh start. */
	static void reset() throws Exception {
		PenControl.isPenConnected = false;
		PenControl.currentConnectedPen = PenControl.PEN_TYPE.NONE;
		PenControl.isWaitingPenConnect = false;
		PenControl.waitingPen = PenControl.PEN_TYPE.NONE;
		PenToolValue.penState = 1;
		setStatic(PenService.class, "single", null);
		setStatic(PointManager.class, "single", null);
		setStatic(PointManager.class, "init", false);
		setStatic(USBReceiverService.class, "prevPenTip", false);
		UsbHost.reply = null;
		UsbHost.opened = null;
		Services.running.clear();
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
