package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import boardserver.BoardServer;

/**
 * Shared steps of the Board* tests: the app joined from its login screen as a person does it, the
 * stand-in board server on the port the app dials (9031), touches through the window, and a peer
 * (another phone on the board) speaking the wire protocol on a plain socket.
 */
final class BoardKit {
	static final int PORT = 9031;

	private BoardKit() {
	}

	/** The stand-in on 9031; waits while another run on this machine holds the port. */
	static BoardServer startServer() throws Exception {
		long end = System.currentTimeMillis() + 180_000;
		while (true) {
			BoardServer server = new BoardServer(PORT, null);
			try {
				server.start();
				return server;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}
	}

	/** A bare listening socket on 9031, for tests that play the server's part byte by byte. */
	static ServerSocket listen() throws Exception {
		long end = System.currentTimeMillis() + 180_000;
		while (true) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			try {
				ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
				ss.setSoTimeout(30_000);
				return ss;
			} catch (BindException e) {
				ss.close();
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Until a connection to 9031 is refused (no other run on this machine serves there). */
	static void awaitNothingListening() throws Exception {
		long end = System.currentTimeMillis() + 180_000;
		while (System.currentTimeMillis() < end) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
				Thread.sleep(200);
			} catch (ConnectException e) {
				return;
			}
		}
		fail("port " + PORT + " stays in use");
	}

	/** Runs the main looper (and its clock) until cond holds. */
	static void await(String what, BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 30_000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
	}

	/** Resets what the tests change in static state. */
	static void resetStatics() {
		PenToolValue.penState = 1;
		PenToolValue.penStrokeSize = 1.0f;
		PenToolValue.penColorValue = 0xFF000000;
		PenToolValue.eraserStrokeSize = 80.0f;
		PenToolValue.eraserColorValue = 0xFF000000;
		PenToolValue.highlightColorValue = 0xffffff01;
		PenToolValue.highlightStrokeSize = 80.0f;
	}

	/** Ends the app's packet listeners left from a test and runs what they posted. */
	static void settle() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof MainActivity.ClientPacketListener) {
				long end = System.currentTimeMillis() + 5_000;
				while (t.isAlive() && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
					t.join(10);
				}
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// ---------------------------------------------------------------- the app

	/** Starts the app, types the address and name on the login screen and taps Join. */
	static LogoActivity typeAndJoin(String ip, String name) throws Exception {
		LogoActivity logo = (LogoActivity) StartApp.launch();
		List<EditText> fields = views(logo, EditText.class);
		fields.get(0).setText(ip);
		fields.get(1).setText(name);
		// the Join button: the ImageView showing button2
		tap(logo, views(logo, ImageView.class).stream()
				.filter(v -> v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.button2)
				.findFirst().get());
		return logo;
	}

	/** Joins the stand-in from the login screen and returns the board the app opened, loaded. */
	static ActivityController<MainActivity> join(String name) throws Exception {
		return enterBoard(typeAndJoin("127.0.0.1", name));
	}

	/** OK on the join's success dialog; returns the board the app opened, once its page is shown. */
	static ActivityController<MainActivity> enterBoard(LogoActivity logo) throws Exception {
		AlertDialog ok = awaitDialog(logo.getString(R.string.str_connect_done_title));
		click(ok, AlertDialog.BUTTON_POSITIVE);
		Intent intent = shadowOf(logo).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<MainActivity> board = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = board.get();
		AlertDialog prepare = dialog(main.getString(R.string.str_prepare_title), false);
		assertNotNull(prepare);
		await("the page", () -> !prepare.isShowing());
		return board;
	}

	/** Taps a dialog button; the dialog runs its listener from the main looper. */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The newest shown dialog with this title. */
	static AlertDialog awaitDialog(String title) throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		await("dialog " + title, () -> (found[0] = dialog(title, true)) != null);
		return found[0];
	}

	/** The newest dialog with this title; with showing, only one still on screen. */
	static AlertDialog dialog(String title, boolean showing) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && (d.isShowing() || !showing)) {
				TextView t = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
				if (t != null && title.contentEquals(t.getText())) return (AlertDialog) d;
			}
		}
		return null;
	}

	static <T extends View> List<T> views(Activity activity, Class<T> type) {
		return views(activity.getWindow().getDecorView(), type);
	}

	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> out = new ArrayList<>();
		collect(root, type, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
		}
	}

	/** A finger tap at the centre of v, through the activity's window. */
	static void tap(Activity activity, View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		stroke(activity, v, x, y, x, y);
	}

	/**
	 * A finger stroke through the window at points (x0, y0, x1, y1, ...) given in v's coordinates:
	 * down, moves, up. Each move carries a batched sample halfway from the point before, as a
	 * finger's moves do.
	 */
	static void stroke(Activity activity, View v, float... xy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));   // lays out views just added
		int[] at = new int[2];
		v.getLocationInWindow(at);
		View root = activity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		int last = xy.length / 2 - 1;
		for (int i = 0; i <= last; i++) {
			float x = at[0] + xy[2 * i], y = at[1] + xy[2 * i + 1];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e;
			if (action == MotionEvent.ACTION_MOVE) {
				e = MotionEvent.obtain(down, down + 10L * i - 5, action, (x + at[0] + xy[2 * i - 2]) / 2, (y + at[1] + xy[2 * i - 1]) / 2, 0);
				e.addBatch(down + 10L * i, x, y, 1, 1, 0);
			} else {
				e = MotionEvent.obtain(down, down + 10L * i, action, x, y, 0);
			}
			root.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static DrawView drawView(Activity activity) {
		return views(activity, DrawView.class).get(0);
	}

	static ItemContanerCv toolbar(Activity activity) {
		return views(activity, ItemContanerCv.class).get(0);
	}

	/** Whether any pixel within r of (x, y) is drawn (not transparent). */
	static boolean inked(Bitmap bm, float x, float y, int r) {
		for (int i = (int) x - r; i <= (int) x + r; i++) {
			for (int j = (int) y - r; j <= (int) y + r; j++) {
				if (Color.alpha(bm.getPixel(i, j)) != 0) return true;
			}
		}
		return false;
	}

	/** The page on screen as the app fitted it: left, top, right, bottom of the white background. */
	static int[] pageOnScreen(Activity activity) {
		Bitmap bg = drawView(activity).getBgBm();
		int cx = bg.getWidth() / 2, cy = bg.getHeight() / 2;
		int top = cy, bottom = cy, left = cx, right = cx;
		while (top > 0 && bg.getPixel(cx, top - 1) == Color.WHITE) top--;
		while (bottom < bg.getHeight() - 1 && bg.getPixel(cx, bottom + 1) == Color.WHITE) bottom++;
		while (left > 0 && bg.getPixel(left - 1, cy) == Color.WHITE) left--;
		while (right < bg.getWidth() - 1 && bg.getPixel(right + 1, cy) == Color.WHITE) right++;
		return new int[]{left, top, right, bottom};
	}

	// ---------------------------------------------------------------- a peer on the board

	/** Another client on the board, on a plain socket: sends raw packets, collects the server's packets. */
	static final class Peer implements AutoCloseable {
		private final Socket socket;
		private final OutputStream out;
		private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
		private final List<byte[]> seen = new ArrayList<>();

		Peer(String name) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
			out = socket.getOutputStream();
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			Thread reader = new Thread(() -> {
				try {
					while (true) received.add(readServerPacket(in));
				} catch (IOException e) {
					// closed
				}
			});
			reader.setDaemon(true);
			reader.start();
			byte[] n = name.getBytes("EUC-KR");
			byte[] join = new byte[6 + n.length];
			System.arraycopy(new byte[]{(byte) 0xAA, (byte) 0x85, (byte) 0x99, (byte) 0xB3, 1, (byte) n.length}, 0, join, 0, 6);
			System.arraycopy(n, 0, join, 6, n.length);
			out.write(join);
		}

		void send(int... bytes) throws IOException {
			byte[] b = new byte[bytes.length];
			for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
			out.write(b);
			out.flush();
		}

		/** A J point of this peer at page pixel (x, y); s 1 down, 2 move, 3 up. */
		void point(int t, int x, int y, int s) throws IOException {
			send(0xAA, 0xD3, 0xD9, 0x83, t, x / 255, x % 255, y / 255, y % 255, s);
		}

		/** Waits for the next packet the server sent this peer that matches; keeps all it read. */
		byte[] expect(String what, Predicate<byte[]> match) throws InterruptedException {
			long end = System.currentTimeMillis() + 30_000;
			for (byte[] p : seen) if (match.test(p)) return p;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				byte[] p = received.poll(10, TimeUnit.MILLISECONDS);
				if (p == null) continue;
				seen.add(p);
				if (match.test(p)) return p;
			}
			fail("peer did not get " + what);
			return null;
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/** True when p starts with these bytes. */
	static Predicate<byte[]> startsWith(int... head) {
		return p -> {
			if (p.length < head.length) return false;
			for (int i = 0; i < head.length; i++) if ((p[i] & 0xFF) != head[i]) return false;
			return true;
		};
	}

	/** One server packet, framed by the rules of the app's parser (its header, then the body by type). */
	static byte[] readServerPacket(DataInputStream in) throws IOException {
		while (in.readUnsignedByte() != 0xAA) {
			// resync
		}
		int key = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
		List<Integer> p = new ArrayList<>(List.of(0xAA, key >> 16, key >> 8 & 0xFF, key & 0xFF));
		int rest;
		switch (key) {
			case 0x8599B3: {   // A 01 N name uid / B, C 02 f uid / E FF uid
				int sub = add(p, in);
				rest = sub == 1 ? add(p, in) + 1 : sub == 2 ? 2 : 1;
				break;
			}
			case 0xD3D983: rest = 7; break;                     // J relay: t xH xL yH yL s uid
			case 0xB845A3: {                                     // R / T / U relay, uid appended
				int sub = add(p, in);
				rest = sub == 1 ? 2 : sub == 2 ? 5 : 3;
				break;
			}
			case 0x8C3864: {                                     // X: 16-byte header, length at [11..14]
				for (int i = 4; i < 16; i++) add(p, in);
				rest = p.get(11) | p.get(12) << 8 | p.get(13) << 16 | p.get(14) << 24;
				break;
			}
			case 0xE76692: rest = 8; break;                     // GP
			case 0xA8C9E5: rest = add(p, in); break;            // GU: M, then M bytes
			case 0x112233: rest = 2; break;                     // GC
			default: rest = 1;                                   // V/W, PM, ERR
		}
		byte[] b = new byte[p.size() + rest];
		for (int i = 0; i < p.size(); i++) b[i] = (byte) (int) p.get(i);
		in.readFully(b, p.size(), rest);
		return b;
	}

	private static int add(List<Integer> p, DataInputStream in) throws IOException {
		int v = in.readUnsignedByte();
		p.add(v);
		return v;
	}
}
