package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.tormelor.omniboard.lck1203.view.DrawView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The wire rules the jobs rest on, with the test playing the server byte by byte: the join (a
 * Korean name in EUC-KR, nothing after it) and pen-state request on the login's socket, the
 * server's first packets waiting before the board exists, a landscape page shown turned, and
 * points in base 255 through the app's sender and parser landing where they were drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardWireTest {
	private ServerSocket listening;
	private Socket client;
	private final ByteArrayOutputStream fromApp = new ByteArrayOutputStream();

	@Before
	public void setUp() {
		resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		if (client != null) client.close();
		if (listening != null) listening.close();
		settle();
	}

	@Test
	public void joinGoesOutOnTheLoginSocketAndEarlyPacketsWait() throws Exception {
		OutputStream out = acceptLogin();
		// the whole welcome is sent before the board exists: it waits in the socket
		out.write(cat(bytes(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01, 4), bytes(0xAA, 0xB4, 0xA4, 0xCB, 0x01), page(300, 400)));
		MainActivity main = enterBoard(logo).get();

		assertFalse(toolbar(main).getNextItemCv().isDisabled());   // B: master
		byte[] join = cat(bytes(0xAA, 0x85, 0x99, 0xB3, 0x01, 6), "김민수".getBytes(Charset.forName("EUC-KR")));   // 9 bytes in UTF-8
		awaitFromApp(join);
		awaitFromApp(bytes(0xAA, 0x11, 0x22, 0x33));
		awaitFromApp(bytes(0xAA, 0xB8, 0x45, 0xA3, 0x03));   // the pen's width, last of the pen state
		int at = indexOf(join, 0);
		assertEquals(-1, indexOf(bytes(0xAA, 0x85, 0x99, 0xB3, 0x01), at + 1));
		synchronized (fromApp) {
			byte[] all = fromApp.toByteArray();
			if (at + join.length < all.length) assertEquals((byte) 0xAA, all[at + join.length]);   // nothing after the name
		}
		listening.setSoTimeout(200);
		try {
			listening.accept();
			fail("the board opened a second connection");
		} catch (java.net.SocketTimeoutException expected) {
			// the board uses the socket the login connected
		}
	}

	@Test
	public void landscapePageIsTurnedAndPointsComeBackWhereDrawn() throws Exception {
		OutputStream out = acceptLogin();
		out.write(cat(bytes(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01, 4), bytes(0xAA, 0xB4, 0xA4, 0xCB, 0x01), page(1600, 1000)));
		MainActivity main = enterBoard(logo).get();
		DrawView dv = drawView(main);
		Bitmap bg = dv.getBgBm();

		// 1600 x 1000 turned a quarter clockwise and fitted: 1080 wide, 1728 high, from y 96;
		// the image's red top-left corner is now at the top right
		assertEquals(Color.RED, bg.getPixel(1050, 120));
		assertEquals(Color.WHITE, bg.getPixel(30, 120));
		assertEquals(Color.WHITE, bg.getPixel(1050, 1790));

		stroke(main, dv, 200, 1400, 200, 1450, 200, 1500, 200, 1550, 200, 1600);
		List<byte[]> points = awaitPoints(8);   // down, 3 moves with a batched sample each, up
		byte[] first = points.get(0);
		assertEquals(1, first[9]);                              // down
		assertTrue((first[6] & 0xFF) < 255 && (first[8] & 0xFF) < 255);
		assertEquals((int) ((1400 - 96) * 1000f / 1080), x(first), 1);   // page x along the screen's height
		assertEquals((int) ((1080 - 200) * 1000f / 1080), y(first), 1);  // page y from the right edge

		// the server relays them as user 7's, a 16-wide green pen: drawn over the same place
		out.write(cat(bytes(0xAA, 0x11, 0x22, 0x33, 0x01, 7), bytes(0xAA, 0xE7, 0x66, 0x92, 0x01, 0xFF, 0x00, 0xFF, 0x00, 16, 0, 7)));
		for (byte[] p : points) out.write(cat(p, bytes(7)));
		Bitmap strokes = dv.getStrokeBm();
		await("user 7's stroke", () -> strokes.getPixel(200, 1500) == Color.GREEN);
		assertEquals(Color.GREEN, strokes.getPixel(208, 1500));   // 16 of the 800-wide reference is 21.6 pixels here
		assertFalse(inked(strokes, 214, 1500, 0));
	}

	@Test
	public void unknownValuesAndUndecodableImagesAreSkipped() throws Exception {
		OutputStream out = acceptLogin();
		out.write(cat(bytes(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01, 4), bytes(0xAA, 0xB4, 0xA4, 0xCB, 0x01), page(300, 400)));
		MainActivity main = enterBoard(logo).get();

		// a page whose images the phone cannot decode, then a permission of unknown kind before W
		byte[] unreadable = bytes(1, 2, 3, 4, 5, 6, 7, 8);
		out.write(cat(x(0, unreadable), x(1, unreadable), bytes(0xAA, 0xB4, 0xA4, 0xCB, 0x03), bytes(0xAA, 0xB4, 0xA4, 0xCB, 0x02)));
		await("W", () -> !BoardNet.<Boolean>get(main, "isWritable"));
		// a point of user 7 with no known state (0), then V
		out.write(cat(bytes(0xAA, 0xD3, 0xD9, 0x83, 0x01, 0, 100, 0, 100, 0x00, 7), bytes(0xAA, 0xB4, 0xA4, 0xCB, 0x01)));
		await("V", () -> BoardNet.<Boolean>get(main, "isWritable"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.WHITE, drawView(main).getBgBm().getPixel(540, 960));   // the page shown before stays
	}

	private LogoActivity logo;

	/** Login with Join, and the server's end of the socket the login connected. */
	private OutputStream acceptLogin() throws Exception {
		listening = listen();
		logo = typeAndJoin("127.0.0.1", "김민수");
		client = listening.accept();
		InputStream in = client.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] b = new byte[256];
			try {
				for (int n; (n = in.read(b)) > 0; ) {
					synchronized (fromApp) {
						fromApp.write(b, 0, n);
					}
				}
			} catch (IOException e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		return client.getOutputStream();
	}

	/** X kind 0 (white, with a red top-left corner) then kind 1 (transparent), as PNG. */
	private static byte[] page(int w, int h) {
		Bitmap bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bg);
		c.drawColor(Color.WHITE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		c.drawRect(0, 0, w / 8f, h / 8f, red);
		return cat(x(0, png(bg)), x(1, png(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))));
	}

	private static byte[] x(int kind, byte[] image) {
		byte[] h = bytes(0xAA, 0x8C, 0x38, 0x64, 0, 0, kind, 0, 0, 0, 0,
				image.length, image.length >> 8, image.length >> 16, image.length >> 24, 0);
		return cat(h, image);
	}

	private static byte[] png(Bitmap b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private void awaitFromApp(byte[] seq) throws InterruptedException {
		await("the app to send " + java.util.Arrays.toString(seq), () -> indexOf(seq, 0) >= 0);
	}

	/** The J packets the app sent, once there are n of them. */
	private List<byte[]> awaitPoints(int n) throws InterruptedException {
		List<byte[]> points = new ArrayList<>();
		await(n + " points", () -> {
			points.clear();
			byte[] head = bytes(0xAA, 0xD3, 0xD9, 0x83);
			byte[] all;
			synchronized (fromApp) {
				all = fromApp.toByteArray();
			}
			for (int i = indexOf(head, 0); i >= 0 && i + 10 <= all.length; i = indexOf(head, i + 10)) {
				points.add(java.util.Arrays.copyOfRange(all, i, i + 10));
			}
			return points.size() >= n;
		});
		points.sort((a, b) -> a[9] == 1 ? -1 : b[9] == 1 ? 1 : a[9] == 3 ? 1 : b[9] == 3 ? -1 : 0);
		return points;
	}

	private int indexOf(byte[] seq, int from) {
		byte[] all;
		synchronized (fromApp) {
			all = fromApp.toByteArray();
		}
		outer:
		for (int i = Math.max(0, from); i + seq.length <= all.length; i++) {
			for (int j = 0; j < seq.length; j++) if (all[i + j] != seq[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static int x(byte[] j) {
		return (j[5] & 0xFF) * 255 + (j[6] & 0xFF);
	}

	private static int y(byte[] j) {
		return (j[7] & 0xFF) * 255 + (j[8] & 0xFF);
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
		return b;
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
