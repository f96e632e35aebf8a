/*
 * Checks where PenGen pen input lands on the screen's bitmaps after a calibration saved through
 * PenGenSteps.calibrate. Pen frames pass through the SDK's queue thread, which posts to the main
 * looper, so each test first polls with await for the far end of the stroke and only then asserts
 * on the rest. The expected pixels follow linearly from the two pairs of calibration points. The
 * board test also runs a BoardServer with a peer and checks the pen packets it receives.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import boardserver.BoardServer;

/**
 * A connected PenGen pen draws through the PenGen calibration in single mode and on the board (and
 * its points go to the board server); the SDK's synthetic strokes draw in single mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PenGenDrawTest {
	@Before
	@After
	public void reset() throws Exception {
		PenGenSteps.reset();
		// penState is static, so without this reset a value left by another test would carry over;
		// the strokes checked here are in penColorValue on strokeBm.
		PenToolValue.penState = 1;
	}

	@Test
	public void penStrokeIsDrawnInSingleMode() throws Exception {
		// pen (1000,1000)..(5000,7000) lies on screen (100,300)..(900,1500)
		PenGenSteps.calibrate(new float[] {100, 300, 900, 1500}, new float[] {1000, 1000, 5000, 7000});
		Activity logo = StartApp.launch();
		PenGenSteps pen = PenGenSteps.connect(logo);
		SingleActivity single = PenGenSteps.openSingle(logo);
		// Read once; the await below keeps polling this same bitmap object.
		Bitmap strokes = (Bitmap) PenGenSteps.field(PenGenSteps.field(single, "drawView"), "strokeBm");

		pen.penDown();
		// Sends 21 coordinate frames, x from 2000 to 4000 in steps of 100. coord writes each value
		// low byte first, so 2000 goes out as D0 07.
		for (int x = 2000; x <= 4000; x += 100) pen.coord(x, 4000);
		pen.penUp();

		// pen x 2000..4000 at y 4000 is screen x 300..700 at y 900
		PenGenSteps.await(() -> PenGenSteps.hasColorNear(strokes, 650, 900, 2, PenToolValue.penColorValue));
		// The scale is 800/4000 = 0.2 px per pen unit on x and 1200/6000 = 0.2 on y. Pen x 2000
		// maps to 100 + 1000·0.2 = 300 and y 4000 to 300 + 3000·0.2 = 900, so 320 lies near the
		// stroke's start.
		assertTrue(PenGenSteps.hasColorNear(strokes, 320, 900, 2, PenToolValue.penColorValue));
		// This point is 200 px below the line, so ink here would mean a wrong y mapping.
		assertFalse(PenGenSteps.hasColorNear(strokes, 500, 1100, 4, PenToolValue.penColorValue));
	}

	@Test
	public void penStrokeIsDrawnOnTheBoardAndSent() throws Exception {
		PenGenSteps.calibrate(new float[] {100, 300, 900, 1500}, new float[] {1000, 1000, 5000, 7000});
		BoardServer server = BoardKit.startServer();
		try (BoardKit.Peer bob = new BoardKit.Peer("Bob")) {
			// The peer must first receive its master-flag packet, before Alice logs in.
			bob.expect("its master flag", BoardKit.startsWith(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01));
			LogoActivity logo = (LogoActivity) StartApp.launch();
			PenGenSteps pen = PenGenSteps.connect(logo);
			List<EditText> fields = BoardKit.views(logo, EditText.class);
			// The first two edit fields take the server address and the user name.
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("Alice");
			// The connect button is the image view whose drawable was created from button2.
			BoardKit.tap(logo, BoardKit.views(logo, ImageView.class).stream().filter(v -> v.getDrawable() != null
					&& shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.button2).findFirst().get());
			BoardKit.click(BoardKit.awaitDialog(logo.getString(R.string.str_connect_done_title)), AlertDialog.BUTTON_POSITIVE);
			// MainActivity is built from the intent that the login screen started, and then set up
			// here.
			MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
			AlertDialog prepare = BoardKit.dialog(main.getString(R.string.str_prepare_title), false);
			// Waits for the prepare dialog to close before drawing.
			BoardKit.await("the page", () -> !prepare.isShowing());
			Bitmap strokes = BoardKit.drawView(main).getStrokeBm();

			pen.penDown();
			for (int x = 2000; x <= 4000; x += 100) pen.coord(x, 4000);
			pen.penUp();

			// drawn at screen x 300..700, y 900, and sent to the board in page pixels
			PenGenSteps.await(() -> PenGenSteps.hasColorNear(strokes, 650, 900, 2, PenToolValue.penColorValue));
			// Byte 9 marks the event: 1 for the pen down, and 3 for the pen up expected next.
			byte[] down = bob.expect("Alice's pen down", p -> BoardKit.startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && p[9] == 1);
			bob.expect("Alice's pen up", p -> BoardKit.startsWith(0xAA, 0xD3, 0xD9, 0x83, 0x01).test(p) && p[9] == 3);
			// The first point's screen x of 300 is scaled to an 800-wide page by the background
			// bitmap's width. It is read back as the high byte times 255 plus the low byte, with 1
			// allowed for rounding.
			assertEquals((int) (300 * 800f / BoardKit.drawView(main).getBgBm().getWidth()), (down[5] & 0xFF) * 255 + (down[6] & 0xFF), 1);
		} finally {
			// Runs in finally, so a failed assertion does not leave the server running into the
			// next test.
			server.stop();
			BoardKit.settle();
		}
	}

	@Test
	public void dummyStrokesAreDrawnInSingleMode() throws Exception {
		// pen (0,0)..(3000,6000) lies on screen (0,0)..(1080,1920)
		PenGenSteps.calibrate(new float[] {0, 0, 1080, 1920}, new float[] {0, 0, 3000, 6000});
		Activity logo = StartApp.launch();
		PenGenSteps.connect(logo);
		SingleActivity single = PenGenSteps.openSingle(logo);
		Bitmap strokes = (Bitmap) PenGenSteps.field(PenGenSteps.field(single, "drawView"), "strokeBm");

		// Starts the SDK's synthetic stroke generator. The reset after the test ends it by
		// clearing the transport's listener and joining its thread.
		PenGenPenCtrl.mPenManager.penSetDummyTest(true, 30);
		// the grid's first stroke: pen x 600..798 at y 620, screen x 216..287 at y 198
		PenGenSteps.await(() -> PenGenSteps.hasColorNear(strokes, 240, 198, 2, PenToolValue.penColorValue));
		// With scales of 1080/3000 = 0.36 and 1920/6000 = 0.32, pen x 600 maps to 216 and y 620 to
		// 198.4. At y 400, about 200 px lower, the first stroke should leave no ink.
		assertFalse(PenGenSteps.hasColorNear(strokes, 240, 400, 4, PenToolValue.penColorValue));
	}
}
