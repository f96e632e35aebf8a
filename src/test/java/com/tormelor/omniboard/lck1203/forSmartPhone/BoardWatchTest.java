package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardNet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.view.CustomRowCv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import boardserver.BoardServer;

/** Master watches another user's own page in individual mode, and the watch button returns to its own. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardWatchTest {
	private BoardServer server;

	@After
	public void end() throws Exception {
		close(server);
	}

	@Test
	public void masterWatchesAUsersPageAndReturns() throws Exception {
		server = server(null);
		MainActivity ann = join("Ann");
		try (Peer bob = new Peer("Bob")) {
			List<CustomRowCv> users = get(ann, "customRowCvArr");
			until(() -> users.size() == 2);
			networkPanel(ann);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the panel is drawn, the user list in it
			tapMode(ann, 1);   // individual: each user draws on an own page
			until(() -> icon(toolbar(ann).getNetworkItemCv()) == R.drawable.m_mode_individual);
			MotionEvent[] seen = get(ann, "motionArr");
			bob.stroke(100, 100, 5);

			tapWatch(ann);   // the panel, closed by the mode choice, opens again; the watch button shows the user list
			ListView lv = networkPanel(ann).getNetworkContentsCv().getLv();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame is drawn
			View row = users.get(users.get(0).getTargetId() == bob.uid ? 0 : 1);
			tap(lv, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);   // the first tap on Bob's row: BG-REQ for him
			until(() -> get(ann, "progressFrame") != null);   // blocked until his page arrives
			until(() -> get(ann, "progressFrame") == null);
			assertEquals(R.drawable.mode_popup_watch_able, icon(toolbar(ann).getNetworkItemCv()));
			assertFalse(draws(ann));
			bob.stroke(200, 300, 5);   // Ann is on Bob's page now, so his strokes reach her
			until(() -> seen[bob.uid] != null && seen[bob.uid].getAction() == MotionEvent.ACTION_UP);

			tapWatch(ann);   // back to her own page
			assertNotNull(get(ann, "progressFrame"));
			until(() -> get(ann, "progressFrame") == null);
			assertEquals(R.drawable.m_mode_individual, icon(toolbar(ann).getNetworkItemCv()));
			assertTrue(draws(ann));
		}
	}
}
