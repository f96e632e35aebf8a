package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tormelor.omniboard.lck1203.view.ItemContanerCv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import boardserver.BoardServer;

/**
 * The page the server sends (an 800 x 1131 white page, background then stroke layer) is fitted to
 * the 1080-pixel-wide screen and centred; the toolbar's page items follow the master flag.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardPageTest {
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
	public void pageIsFittedAndMasterEnablesThePageItems() throws Exception {
		server = startServer();
		Peer first = new Peer("Bob");
		first.expect("its master flag", startsWith(0xAA, 0x85, 0x99, 0xB3, 0x02, 0x01));
		MainActivity main = join("Alice").get();

		// the white page inside its dashed border: fitted to the width, centred in the height
		int[] page = pageOnScreen(main);
		int w = drawView(main).getBgBm().getWidth(), h = drawView(main).getBgBm().getHeight();
		assertEquals(0, page[0], 4);
		assertEquals(w - 1, page[2], 4);
		assertEquals(1131 * w / 800, page[3] - page[1], 8);
		assertEquals(page[1], h - 1 - page[3], 2);

		ItemContanerCv toolbar = toolbar(main);
		assertTrue(toolbar.getPrevItemCv().isDisabled());
		assertTrue(toolbar.getNextItemCv().isDisabled());

		first.close();   // the master leaves: the server makes Alice master
		await("master", () -> !toolbar.getNextItemCv().isDisabled());
		assertFalse(toolbar.getPrevItemCv().isDisabled());
		assertEquals(main.getString(R.string.str_set_as_master_user), ShadowToast.getTextOfLatestToast());
	}
}
