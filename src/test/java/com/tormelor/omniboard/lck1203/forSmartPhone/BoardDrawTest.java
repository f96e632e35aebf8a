package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.PenItemCv;
import com.tormelor.omniboard.lck1203.view.PenSeekerBarCv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import boardserver.BoardServer;

/**
 * Draw and share: the finger draws as pen, highlighter and eraser in what the pen and colour
 * popups chose; tools and points reach the other client (Bob) with Alice's id, and Bob's strokes
 * come back drawn in Bob's colour, width and tool at the same place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardDrawTest {
	private static final int ALICE = 2, BOB = 1;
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
	public void strokesAndToolsAreSharedBothWays() throws Exception {
		server = startServer();
		try (Peer bob = new Peer("Bob")) {
			bob.expect("its master flag", startsWith(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01));
			MainActivity main = join("Alice").get();
			ItemContanerCv toolbar = toolbar(main);
			DrawView dv = drawView(main);
			Bitmap strokes = dv.getStrokeBm();

			// pen popup: 15 tool changes in a row; each, like the join's pen, reaches Bob as R, T, U in that order
			tap(main, toolbar.getPenItemCv());
			for (int i = 1; i <= 15; i++) tap(main, views(main, PenItemCv.class).get(i % 3));
			tap(main, toolbar.getPenItemCv());
			List<byte[]> tools = new ArrayList<>();
			bob.expect("Alice's tools", p -> startsWith(0xAA, 0xB8, 0x45, 0xA3).test(p) && tools.add(p) && tools.size() == 48);
			for (int i = 0; i < 48; i++) {
				assertEquals(i % 3 + 1, tools.get(i)[4]);
				assertEquals(ALICE, tools.get(i)[tools.get(i).length - 1]);
				if (i % 3 == 0) assertEquals(i / 3 % 3 + 1, tools.get(i)[5]);   // pen, highlighter, eraser, pen, ...
			}

			// colour popup: the red cell (second row, first column)
			tap(main, toolbar.getColorItemCv());
			ColorPickerRefineCv picker = views(main, ColorPickerRefineCv.class).get(0);
			tapAt(main, picker, picker.getWidth() * 34f / 223, picker.getHeight() * 72f / 261);
			tap(main, toolbar.getColorItemCv());
			int red = PenToolValue.penColorValue;
			assertTrue(Color.red(red) > 200 && Color.green(red) < 60 && Color.blue(red) < 60);
			bob.expect("Alice's colour", startsWith(0xAA, 0xB8, 0x45, 0xA3, 0x02, 0xFF, Color.red(red), Color.green(red), Color.blue(red), ALICE));

			// pen popup: a size from the seek bar
			tap(main, toolbar.getPenItemCv());
			PenSeekerBarCv bar = views(main, PenSeekerBarCv.class).get(0);
			tapAt(main, bar, bar.getWidth() * 0.3f, bar.getHeight() / 2f);
			tap(main, toolbar.getPenItemCv());
			float size = PenToolValue.penStrokeSize;
			assertTrue(size > 5);
			bob.expect("Alice's width", startsWith(0xAA, 0xB8, 0x45, 0xA3, 0x03, (int) (size * 800 / dv.getBgBm().getWidth())));

			// pen stroke: drawn here in red up to where the finger lifted, sent as page pixels, its points in order
			stroke(main, dv, 200, 800, 220, 800, 240, 800, 260, 800, 280, 800, 300, 800, 320, 800, 340, 800, 360, 800, 380, 800, 400, 800, 500, 800);
			assertRed(strokes.getPixel(350, 800));
			assertRed(strokes.getPixel(490, 800));
			List<byte[]> points = new ArrayList<>();
			bob.expect("Alice's pen up", p -> startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && points.add(p) && p[9] == 3);
			for (int i = 0; i < points.size(); i++) {   // down, moves (batched samples too), up
				assertEquals(i == 0 ? 1 : i == points.size() - 1 ? 3 : 2, points.get(i)[9]);
				if (i > 0) assertTrue(x(points.get(i)) > x(points.get(i - 1)));
			}
			byte[] down = points.get(0), up = points.get(points.size() - 1);
			int[] page = pageOnScreen(main);
			float r = 800f / dv.getBgBm().getWidth();
			assertEquals((int) (200 * r), x(down), 1);
			int w = dv.getBgBm().getWidth(), top = dv.getBgBm().getHeight() / 2 - (int) (1131 * (w / 800f)) / 2;
			assertEquals(page[1] - 3, top, 2);
			assertEquals((int) ((800 - top) * r), y(down), 1);
			assertEquals(ALICE, down[10]);
			assertEquals((int) (500 * r), x(up), 1);

			// highlighter: chosen in the pen popup, drawn on the highlight layer
			tap(main, toolbar.getPenItemCv());
			tap(main, views(main, PenItemCv.class).get(1));
			tap(main, toolbar.getPenItemCv());
			stroke(main, dv, 200, 1000, 350, 1000, 500, 1000);
			assertTrue(inked(dv.getHighlightBm(), 350, 1000, 0));
			assertFalse(inked(strokes, 350, 1000, 0));

			// eraser: rubs out the pen stroke across its middle, sent with tool 2
			tap(main, toolbar.getPenItemCv());
			tap(main, views(main, PenItemCv.class).get(2));
			tap(main, toolbar.getPenItemCv());
			stroke(main, dv, 350, 700, 350, 800, 350, 900);
			assertFalse(inked(strokes, 350, 800, 20));
			bob.expect("Alice's eraser points", startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x02));

			// Bob draws in blue, width 10 (of 800), along Alice's pen stroke: it lands where hers was
			bob.send(0xAA, 0xB8, 0x45, 0xA3, 0x02, 0xFF, 0x00, 0x00, 0xFF);
			bob.send(0xAA, 0xB8, 0x45, 0xA3, 0x03, 10, 0);
			int mid = (x(down) + x(up)) / 2;
			bob.point(1, x(down), y(down), 1);
			for (int i = 1; i <= 3; i++) bob.point(1, x(down) + (x(up) - x(down)) * i / 4, y(down), 2);
			bob.point(1, x(up), y(up), 3);
			await("Bob's stroke to its last point", () -> strokes.getPixel(490, 800) == Color.BLUE);
			assertEquals(Color.BLUE, strokes.getPixel(350, 800));
			assertEquals(Color.BLUE, strokes.getPixel(350, 804));   // 10 of 800 is 13.5 pixels here
			assertFalse(inked(strokes, 350, 810, 0));

			// Bob's eraser, width 30, clears it
			bob.send(0xAA, 0xB8, 0x45, 0xA3, 0x01, 0x03);
			bob.send(0xAA, 0xB8, 0x45, 0xA3, 0x03, 30, 0);
			for (int i = 0; i <= 4; i++) bob.point(2, mid, y(down) - 40 + 20 * i, i == 0 ? 1 : i == 4 ? 3 : 2);
			await("Bob's eraser", () -> !inked(strokes, 350, 800, 12));
		}
	}

	private static void tapAt(MainActivity main, View v, float x, float y) {
		stroke(main, v, x, y, x, y);
	}

	private static void assertRed(int c) {
		assertTrue(Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60);
	}

	private static int x(byte[] j) {
		return (j[5] & 0xFF) * 255 + (j[6] & 0xFF);
	}

	private static int y(byte[] j) {
		return (j[7] & 0xFF) * 255 + (j[8] & 0xFF);
	}
}
