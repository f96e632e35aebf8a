/*
 * Runs an Equil pen on the shared board against a BoardServer started in the test, with a peer,
 * Bob, who joins before Alice and leaves page 1 showing after creating page 2. Alice's pen stroke
 * must be drawn locally and sent to Bob as pen-down and pen-up packets whose x sits on the page's
 * 800-wide scale. Once Bob leaves, Alice holds the master role, and only then is the pen's page
 * message expected to move to page 2, told apart by its inked middle.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.NeoEquilSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import boardserver.BoardServer;

/** An Equil pen on the board: its strokes are drawn and sent; its page message turns the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class EquilBoardTest {
	private BoardServer server;

	@Before
	public void fresh() throws Exception {
		reset();
		BoardKit.resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
		BoardKit.settle();
		reset();
	}

	@Test
	public void strokesAreSentAndThePageMessageTurnsThePage() throws Exception {
		// Pen x 1000 to 10000 maps to screen x 100 to 1000, 0.1 pixel a unit, so the stroke's
		// start at pen x 3000 lands on screen x 300.
		calibrate(new float[] {100, 100, 1000, 1600}, new float[] {1000, 1000, 10000, 16000});
		server = BoardKit.startServer();
		BoardKit.Peer bob = new BoardKit.Peer("Bob");
		// Bob waits for his own master flag, so he is on the server before he sends page commands
		// and before Alice joins.
		bob.expect("its master flag", BoardKit.startsWith(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01));
		bob.send(0xAA, 0x48, 0x66, 0x37, 0x40);           // a new page 2
		peerLine(bob);
		bob.send(0xAA, 0xA9, 0x95, 0x16, 0x02);           // back to page 1

		Activity logo = StartApp.launch();
		EquilPen pen = connectEquil(logo);
		MainActivity main = joinBoard(logo, "Alice");
		assertFalse(middleInked(main));

		pen.stroke(3000, 7000, 5000, 0);
		BoardKit.await("the stroke", () -> BoardKit.inked(BoardKit.drawView(main).getStrokeBm(), 500, 500, 2));
		byte[] down = bob.expect("Alice's pen down", p -> BoardKit.startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && p[9] == 1);
		bob.expect("Alice's pen up", p -> BoardKit.startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && p[9] == 3);
		int[] page = BoardKit.pageOnScreen(main);           // screen x 300 in page pixels
		// The x is two base-255 digits; with a tolerance of 1 it must match screen x 300 scaled
		// onto the 800-wide page.
		assertEquals((300 - page[0]) * 800 / (page[2] - page[0] + 1), (down[5] & 0xFF) * 255 + (down[6] & 0xFF), 1);

		bob.close();                                     // Alice becomes master
		BoardKit.await("master", () -> !BoardKit.toolbar(main).getNextItemCv().isDisabled());
		pen.msg(49);
		BoardKit.await("page 2", () -> middleInked(main));
	}
}
