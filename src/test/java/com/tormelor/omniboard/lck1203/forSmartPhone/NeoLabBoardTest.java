package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tormelor.omniboard.lck1203.struct.PenToolValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import boardserver.BoardServer;
import kr.neolab.sdk.ink.structure.DotType;

/**
 * A NeoLab pen on the board: its strokes are drawn and sent to the board; the paper's previous and
 * next buttons turn the board's page (the master's request, answered by the stand-in server).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class NeoLabBoardTest {
	/**
	 * Stays null if the test fails before starting the server, which tearDown checks.
	 */
	private BoardServer server;

	@Before
	public void fresh() throws Exception {
		reset();
		BoardKit.resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		// The server is stopped first, then pending work settles, and only then are the statics
		// cleared.
		if (server != null) server.stop();
		BoardKit.settle();
		reset();
	}

	@Test
	public void strokesAreSentAndPaperButtonsTurnThePage() throws Exception {
		// Read as a linear map, pen x 10..100 becomes screen x 100..1000, so one pen unit is 10
		// pixels. The stroke from pen (30, 50) to (70, 50) then lands at screen y 500, from x 300
		// to x 700, which is where the later checks look.
		calibrate(new float[] {100, 100, 1000, 1600}, new float[] {10, 10, 100, 160});
		server = BoardKit.startServer();
		BoardKit.Peer bob = new BoardKit.Peer("Bob");
		bob.expect("its master flag", BoardKit.startsWith(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01));
		peerLine(bob);                                   // on page 1
		bob.send(0xAA, 0x48, 0x66, 0x37, 0x40);           // a new page 2, now current

		Activity logo = StartApp.launch();
		NeoPen pen = connectNeoLab(logo);
		MainActivity main = joinBoard(logo, "Alice");

		pen.dot(1, 30, 50, DotType.PEN_ACTION_DOWN);
		for (int x = 31; x <= 70; x++) pen.dot(1, x, 50, DotType.PEN_ACTION_MOVE);
		pen.dot(1, 70, 50, DotType.PEN_ACTION_UP);
		BoardKit.await("the stroke", () -> BoardKit.inked(BoardKit.drawView(main).getStrokeBm(), 500, 500, 2));
		byte[] down = bob.expect("Alice's pen down", p -> BoardKit.startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && p[9] == 1);
		bob.expect("Alice's pen up", p -> BoardKit.startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && p[9] == 3);
		int[] page = BoardKit.pageOnScreen(main);           // screen x 300 in page pixels
		// The peer's value is byte 5 × 255 + byte 6, in base 255, within 1 of the scaled screen x.
		// For example, a page spanning screen x 20..339 gives (300 − 20) × 800 / 320 = 700.
		assertEquals((300 - page[0]) * 800 / (page[2] - page[0] + 1), (down[5] & 0xFF) * 255 + (down[6] & 0xFF), 1);

		bob.close();                                     // Alice becomes master
		// The paper buttons are pressed only after the toolbar's next item is enabled, which the
		// test takes as the sign that Alice is master.
		BoardKit.await("master", () -> !BoardKit.toolbar(main).getNextItemCv().isDisabled());
		// Both paper buttons share this y; they differ only in x.
		float y = 283 * 0.96f;
		pen.dot(1168, 208 * 0.835f, y, DotType.PEN_ACTION_DOWN);    // previous page
		pen.dot(1168, 208 * 0.835f, y, DotType.PEN_ACTION_UP);
		BoardKit.await("page 1", () -> middleInked(main));
		pen.dot(1168, 208 * 0.918f, y, DotType.PEN_ACTION_DOWN);    // next page
		pen.dot(1168, 208 * 0.918f, y, DotType.PEN_ACTION_UP);
		// Page 2 holds Alice's stroke but not Bob's line, so both conditions are needed to tell it
		// from page 1.
		BoardKit.await("page 2", () -> !middleInked(main) && BoardKit.inked(BoardKit.drawView(main).getStrokeBm(), 500, 500, 2));

		// Calls the board's listener directly with action code 300; the colour strings come back
		// as opaque ARGB values.
		paperAction("highlighter", "#00ff00");                // buttons that choose a tool and its colour
		assertEquals(2, PenToolValue.penState);
		assertEquals(0xff00ff00, PenToolValue.highlightColorValue);
		paperAction("pen", "#0000ff");
		assertEquals(1, PenToolValue.penState);
		assertEquals(0xff0000ff, PenToolValue.penColorValue);
	}
}
