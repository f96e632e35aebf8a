/*
 * Runs the login screen's Join against a local board server and checks both outcomes. With a
 * server, the app joins as Alice and reaches the board. A raw-socket peer then finds Alice in the
 * server's user list, and a fresh launch shows the address and name already filled in. With
 * nothing listening, the failure dialog appears and the app stays on the login screen. tearDown
 * stops the server and waits out packet-listener threads, so the next test finds the port and
 * looper free.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;
import java.util.List;

import boardserver.BoardServer;

/** Join: login screen → Join → success dialog → the board, and the failure dialog with no server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardJoinTest {
	private BoardServer server;

	@Before
	public void setUp() {
		// Pen statics live for the whole JVM, so each test restores them before it runs.
		resetStatics();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
		settle();
	}

	@Test
	public void joinOpensTheBoardAndRemembersTheLogin() throws Exception {
		server = startServer();
		ActivityController<MainActivity> board = join("Alice");
		MainActivity main = board.get();
		assertFalse(main.isFinishing());

		try (Peer peer = new Peer("Bob")) {
			peer.send(0xAA, 0x67, 0xD5, 0x57, 0x34);
			// readServerPacket frames this packet type as a length byte at index 4 followed by the
			// body, so the name decodes from index 6 to the end.
			byte[] gu = peer.expect("Alice in the user list", p -> startsWith(0xAA, 0xA8, 0xC9, 0xE5).test(p)
					&& new String(p, 6, p.length - 6, Charset.forName("EUC-KR")).equals("Alice"));
			assertEquals(1, gu[5]);
		}
		// The two fields come in the order typeAndJoin fills them: address first, then name.
		List<EditText> fields = views(StartApp.launch(), EditText.class);
		assertEquals("127.0.0.1", fields.get(0).getText().toString());
		assertEquals("Alice", fields.get(1).getText().toString());
	}

	@Test
	public void noServerShowsTheFailureDialogAndStays() throws Exception {
		// Waits until a connection to the port is refused, so that Join is sure to fail.
		awaitNothingListening();
		LogoActivity logo = typeAndJoin("127.0.0.1", "Alice");
		AlertDialog fail = awaitDialog(logo.getString(R.string.str_connect_fail_title));
		click(fail, AlertDialog.BUTTON_POSITIVE);
		assertFalse(fail.isShowing());
		// The app started no activity, so it did not move on to the board.
		assertNull(shadowOf(logo).getNextStartedActivity());
		assertFalse(logo.isFinishing());
	}
}
