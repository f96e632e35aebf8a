package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.SocketCtrl;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.ItemCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import boardserver.BoardServer;

/**
 * Shared steps of the networked-board tests (BoardMode, BoardWatch, BoardSave, BoardPdf,
 * BoardMouse, BoardPassword): the stand-in server on the port the login screen dials, the join as
 * a person does it, waits on the main looper, taps, and a second device on a plain socket.
 */
final class BoardNet {
	private BoardNet() {
	}

	/** The stand-in on 9031; retried while another run on this machine still holds the port. */
	static BoardServer server(String password) throws Exception {
		for (int i = 0; ; i++) {
			BoardServer s = new BoardServer(9031, password, Paths.get("target", "board-server"));
			try {
				s.start();
				return s;
			} catch (BindException e) {
				if (i == 600) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Drops this device's connection (its listener ends on the closed socket), then the stand-in. */
	static void close(BoardServer server) throws IOException {
		SocketCtrl.getInstance().getSocket().close();
		if (server != null) server.stop();
	}

	/** Login screen: address and name, Join, OK on the success dialog; then the board the app starts, once its first page is shown. */
	static MainActivity join(String name) throws Exception {
		LogoActivity logo = (LogoActivity) StartApp.launch();
		((EditText) get(logo, "ipEt")).setText("127.0.0.1");
		((EditText) get(logo, "nmEt")).setText(name);
		tap(get(logo, "joinIv"));
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().equals(logo.getString(R.string.str_connect_done_title)));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
		until(() -> get(main, "boxCv") != null && !((Dialog) get(main, "xDialog")).isShowing());
		return main;
	}

	/** Runs the main looper one message at a time, moving the clock on when nothing is due, until done. */
	static void until(BooleanSupplier done) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) fail("timed out");
			if (!main.isIdle()) {
				main.runOneTask();
			} else {
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				Thread.sleep(1);
			}
		}
	}

	static void click(android.app.AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the button with this text inside a dialog's own view. */
	static void click(Dialog d, String text) {
		button(d, text).performClick();
	}

	/** The button with this text inside a dialog's own view. */
	static Button button(Dialog d, String text) {
		List<View> all = new ArrayList<>();
		views(d.getWindow().getDecorView(), all);
		for (View v : all) if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
		throw new AssertionError("no button " + text);
	}

	static void views(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
	}

	/** The master's toolbox save item: the dialog with "request save" and "download". */
	static android.app.AlertDialog saveDialog(MainActivity m) {
		tap(toolbar(m).getBoxItemCv());
		tap(((BoxRefineCv) get(m, "boxCv")).getSaveBoxItemCv());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A finger's down and up on the view, at (x, y) or near its top-left corner. */
	static void tap(View v, float... xy) {
		float x = xy.length > 0 ? xy[0] : 1, y = xy.length > 0 ? xy[1] : 1;
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t, t, MotionEvent.ACTION_UP, x, y);
	}

	static boolean touch(View v, long down, long at, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		boolean used = v.dispatchTouchEvent(e);
		e.recycle();
		return used;
	}

	/** Whether the board takes a finger down on the page for drawing (the up is sent too, to end the stroke). */
	static boolean draws(MainActivity m) {
		View page = get(m, "drawView");
		long t = SystemClock.uptimeMillis();
		boolean used = touch(page, t, t, MotionEvent.ACTION_DOWN, page.getWidth() / 2f, page.getHeight() / 2f);
		touch(page, t, t + 50, MotionEvent.ACTION_UP, page.getWidth() / 2f, page.getHeight() / 2f);
		return used;
	}

	static ItemContanerCv toolbar(MainActivity m) {
		return get(m, "itemContanerCv");
	}

	/** The network panel, opened with toolbar item 6 if it is closed. */
	static NetworkRefineCv networkPanel(MainActivity m) {
		NetworkRefineCv panel = get(m, "networkCv");
		if (panel.getParent() == null) tap(toolbar(m).getNetworkItemCv());
		return panel;
	}

	/** A tap on segment 0..3 of the mode bar (all together, individual, presenter, discussion). */
	static void tapMode(MainActivity m, int segment) {
		View bar = ((ViewGroup) networkPanel(m).getNetworkContaner()).getChildAt(0);
		int w = Lib.intRatio(m, true, 337) / 4;
		tap(bar, w * segment + w / 2f, 5);
	}

	/** The watch (goggle) button of the mode bar. */
	static void tapWatch(MainActivity m) {
		tap(((ViewGroup) networkPanel(m).getNetworkContaner()).getChildAt(1), 5, 5);
	}

	/** The image the mode bar shows for its segments. */
	static int modeBarImage(MainActivity m) {
		ImageView bar = (ImageView) ((ViewGroup) ((NetworkRefineCv) get(m, "networkCv")).getNetworkContaner()).getChildAt(0);
		return shadowOf(bar.getDrawable()).getCreatedFromResId();
	}

	/** The mode or watch icon the toolbar item shows, found by comparing its pixels. */
	static int icon(ItemCv item) {
		for (int res : new int[] {R.drawable.m_mode_master, R.drawable.m_mode_individual, R.drawable.m_mode_presenter,
				R.drawable.m_mode_discussion, R.drawable.mode_popup_watch_able}) {
			Bitmap bm = item.getItemBm();
			if (bm.sameAs(Lib.getBitmap(item.getContext(), res, bm.getWidth(), bm.getHeight()))) return res;
		}
		return 0;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A second device on the board, speaking the wire protocol itself. */
	static final class Peer implements AutoCloseable {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final int uid;

		Peer(String name) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), 9031);
			socket.setSoTimeout(30_000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			byte[] n = name.getBytes("EUC-KR");
			send(0xAA, 0x85, 0x99, 0xB3, 0x01, n.length);
			out.write(n);
			uid = await(0x85, 0x99, 0xB3)[6];
			while (await(0x8C, 0x38, 0x64)[6] != 1) {
				// the join ends with the page: background, then stroke layer
			}
		}

		void send(int... bytes) throws IOException {
			for (int b : bytes) out.write(b);
			out.flush();
		}

		/** A finger stroke on this device's page: down, moves, up (J packets), at page pixels. */
		void stroke(int x, int y, int n) throws IOException {
			for (int i = 0; i <= n; i++) {
				int px = x + 7 * i, py = y + 5 * i;
				send(0xAA, 0xD3, 0xD9, 0x83, 0x01, px / 255, px % 255, py / 255, py % 255, i == 0 ? 1 : i == n ? 3 : 2);
			}
		}

		/** Reads server packets until one with this header; returns it whole. */
		byte[] await(int h1, int h2, int h3) throws IOException {
			while (true) {
				byte[] p = next();
				if ((p[1] & 0xFF) == h1 && (p[2] & 0xFF) == h2 && (p[3] & 0xFF) == h3) return p;
			}
		}

		/** One server packet, framed by the lengths the app's parser uses. */
		byte[] next() throws IOException {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			while (in.readUnsignedByte() != 0xAA) {
				// outside a packet
			}
			p.write(0xAA);
			int key = 0;
			for (int i = 0; i < 3; i++) {
				int b = in.readUnsignedByte();
				p.write(b);
				key = key << 8 | b;
			}
			int rest;
			if (key == 0x8C3864 || key == 0x375777) {   // X and GD: a little-endian length in a fixed header
				byte[] h = new byte[key == 0x8C3864 ? 12 : 4];
				in.readFully(h);
				p.write(h, 0, h.length);
				int at = key == 0x8C3864 ? 7 : 0;
				rest = (h[at] & 0xFF) | (h[at + 1] & 0xFF) << 8 | (h[at + 2] & 0xFF) << 16 | (h[at + 3] & 0xFF) << 24;
			} else {
				int b4 = in.readUnsignedByte();
				p.write(b4);
				switch (key) {
					case 0x8599B3: rest = b4 == 1 ? 0 : b4 == 2 ? 2 : 1; break;
					case 0xB845A3: rest = b4 == 1 ? 2 : b4 == 2 ? 5 : 3; break;
					case 0xA8C9E5: case 0xC8C8C8: rest = b4; break;
					case 0xE76692: rest = 7; break;
					case 0x112233: rest = 1; break;
					case 0xD3D983: rest = 6; break;
					default: rest = 0;
				}
				if (key == 0x8599B3 && b4 == 1) {   // A: name length, name, uid
					rest = in.readUnsignedByte();
					p.write(rest++);
				}
			}
			byte[] body = new byte[rest];
			in.readFully(body);
			p.write(body, 0, rest);
			return p.toByteArray();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
