package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardNet.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;

import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import boardserver.BoardServer;

/** Master's PC mouse: the pad sends pointer moves, down and up (GA); the stand-in prints what it gets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardMouseTest {
	private final PrintStream out = System.out;
	private BoardServer server;

	@After
	public void end() throws Exception {
		System.setOut(out);
		close(server);
	}

	@Test
	public void padMovesAndClicksThePcPointer() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				out.write(b);
				printed.write(b);
			}
		}, true));
		server = server(null);
		MainActivity ann = join("Ann");
		tap(toolbar(ann).getBoxItemCv());
		tap(((BoxRefineCv) get(ann, "boxCv")).getMouseBoxItemCv());
		View pad = get(ann, "mouseCv");
		assertNotNull(pad.getParent());

		// the pad fills the screen: its button is at the bottom left, its close area at the top right
		int w = Lib.getDisplaySize(ann, true), h = Lib.getDisplaySize(ann, false);
		long t = 1000;
		touch(pad, t, t, MotionEvent.ACTION_DOWN, w / 2, h * 0.35f);
		touch(pad, t, t + 20, MotionEvent.ACTION_MOVE, w / 2 + 30, h * 0.35f + 40);   // right and down
		touch(pad, t, t + 40, MotionEvent.ACTION_MOVE, w / 2 + 10, h * 0.35f + 30);   // left and up
		touch(pad, t, t + 400, MotionEvent.ACTION_UP, w / 2 + 10, h * 0.35f + 30);    // a slow lift sends nothing
		touch(pad, t + 500, t + 500, MotionEvent.ACTION_DOWN, w / 2, h * 0.35f);
		touch(pad, t + 500, t + 550, MotionEvent.ACTION_UP, w / 2, h * 0.35f);        // a tap is a click
		String uid = "GA from uid 1: ";
		until(() -> printed.toString().contains(uid + "f=2 sx=0 dx=30 sy=0 dy=40")
				&& printed.toString().contains(uid + "f=2 sx=1 dx=20 sy=1 dy=10")
				&& printed.toString().contains(uid + "f=1 sx=0 dx=0 sy=0 dy=0")
				&& printed.toString().contains(uid + "f=3 sx=0 dx=0 sy=0 dy=0"));

		tap(pad, w * 0.9f, h * 0.18f);   // the close area
		assertNull(pad.getParent());
	}
}
