package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardNet.*;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.view.CustomRowCv;
import com.tormelor.omniboard.lck1203.view.NetworkContanerCv;
import com.tormelor.omniboard.lck1203.view.NetworkContentsCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.util.List;

import boardserver.BoardServer;

/** Master's network modes: the mode bar sends SETMODE, every device shows the mode (PM) and may or may not draw (V/W). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardModeTest {
	private BoardServer server;

	@After
	public void end() throws Exception {
		close(server);
	}

	@Test
	public void modesReachEveryDeviceAndPresenterIsPickedFromTheUserList() throws Exception {
		server = server(null);
		MainActivity ann = join("Ann");
		try (Peer bob = new Peer("Bob")) {
			List<CustomRowCv> users = get(ann, "customRowCvArr");
			until(() -> users.size() == 2);   // Bob's arrival asked for the list: one GU per user

			// a finger slid off the mode bar before it lifts picks no mode
			NetworkContanerCv modes = networkPanel(ann).getNetworkContaner();
			int shown = modes.getCurrentBlock();
			long t = SystemClock.uptimeMillis();
			touch(modes.getChildAt(0), t, t, MotionEvent.ACTION_DOWN, 5, 5);
			touch(modes.getChildAt(0), t, t + 50, MotionEvent.ACTION_UP, 5, -50);
			assertEquals(shown, modes.getCurrentBlock());

			int[] icons = {R.drawable.m_mode_master, R.drawable.m_mode_individual, R.drawable.m_mode_presenter, R.drawable.m_mode_discussion};
			int[] bars = {R.drawable.mode_popup_button_master, R.drawable.mode_popup_button_individual,
					R.drawable.mode_popup_button_presenter, R.drawable.mode_popup_button_discussion};
			for (int mode : new int[] {1, 2, 3, 0}) {
				tapMode(ann, mode);
				if (mode == 2) {   // presenter: the list of joined users; a tap on Bob makes him presenter
					NetworkContentsCv list = networkPanel(ann).getNetworkContentsCv();
					assertEquals(View.VISIBLE, list.getVisibility());
					ListView lv = list.getLv();
					until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
					int row = ((CustomRowCv) lv.getAdapter().getItem(0)).getTargetId() == bob.uid ? 0 : 1;
					lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
				}
				assertEquals(mode, bob.await(0x72, 0x86, 0xF5)[4]);
				assertEquals(1, bob.await(0xB4, 0xA4, 0xCB)[4]);   // V: Bob draws in each of these modes
				until(() -> icon(toolbar(ann).getNetworkItemCv()) == icons[mode]);   // PM closed the panel too
				assertEquals(mode, ((NetworkRefineCv) get(ann, "networkCv")).getNetworkContaner().getCurrentBlock());
				assertEquals(bars[mode], modeBarImage(ann));
				until(() -> draws(ann) == (mode != 2));   // W for the master while Bob presents (V or W follows PM)
			}

			// refresh asks for the list again
			tapMode(ann, 2);
			NetworkContentsCv list = networkPanel(ann).getNetworkContentsCv();
			CustomRowCv before = users.get(0);
			tap(list.getChildAt(0));
			until(() -> users.size() == 2 && !users.contains(before) && list.getLv().getAdapter().getCount() == 2);
		}
	}
}
