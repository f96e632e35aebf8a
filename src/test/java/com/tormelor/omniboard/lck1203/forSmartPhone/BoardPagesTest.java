/*
 * Drives one master through a full page round trip against a started server: a stroke on page 1,
 * previous at the first page, a new page, next at the last page, back, forward, delete and clear.
 * Each step waits for its outcome with await rather than asserting at once, because the answer
 * comes back from the server. The stroke at y = 800 runs from x = 300 to 700, so the point (500,
 * 800) that awaitPage probes is inked only while page 1 with its stroke is shown.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardKit.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.widget.Button;

import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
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
 * The master's page commands: previous and next page (the server's error toast at either end),
 * new page from the toolbox, and delete and clear page from the toolbox trash; each shows the page
 * the server sends back. Page 1 carries a stroke, so which page is shown can be seen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardPagesTest {
	/**
	 * Stopped in tearDown only if startServer got as far as assigning it.
	 */
	private BoardServer server;
	/**
	 * Shared with trash and awaitPage, which read it instead of taking it as a parameter.
	 */
	private MainActivity main;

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
	public void masterMovesAddsDeletesAndClearsPages() throws Exception {
		server = startServer();
		main = join("Alice").get();
		ItemContanerCv toolbar = toolbar(main);
		DrawView dv = drawView(main);
		// Five points along y = 800, with x = 500 in the middle, so awaitPage can tell page 1 from
		// a blank page.
		stroke(main, dv, 300, 800, 400, 800, 500, 800, 600, 800, 700, 800);

		// Page 1 is the first page, so the server answers with an error, shown as a toast, and not
		// with a page.
		tap(main, toolbar.getPrevItemCv());
		awaitToast(R.string.str_no_previous_page);

		tap(main, toolbar.getBoxItemCv());
		tap(main, views(main, BoxRefineCv.class).get(0).getNewPageBoxItemCv());
		// A freshly added page carries no stroke, so the probe point must stay blank.
		awaitPage("the new page", false);

		// The new page is the last one, so next fails the same way previous did on page 1.
		tap(main, toolbar.getNextItemCv());
		awaitToast(R.string.str_no_next_page);

		tap(main, toolbar.getPrevItemCv());
		awaitPage("page 1 with its stroke", true);

		tap(main, toolbar.getNextItemCv());
		awaitPage("page 2", false);

		// Deleting page 2 makes the server send page 1 back, stroke and all.
		trash(R.string.str_delete_task_delete_page);
		awaitPage("page 1 after page 2 is deleted", true);

		// Clearing keeps page 1 but wipes its stroke, so the probe point turns blank again.
		trash(R.string.str_delete_task_clear_page);
		awaitPage("page 1 cleared", false);
	}

	/**
	 * Opens the toolbox, then its trash can, waits for the delete dialog by its title and clicks
	 * the button whose label equals the given string resource; findFirst().get() throws if no
	 * button has that label.
	 */
	private void trash(int button) throws Exception {
		tap(main, toolbar(main).getBoxItemCv());
		tap(main, views(main, BoxRefineCv.class).get(0).getTrashCanBoxItemCv());
		AlertDialog d = awaitDialog(main.getString(R.string.str_delete_task_title));
		views(d.getWindow().getDecorView(), Button.class).stream().filter(b -> b.getText().toString().equals(main.getString(button))).findFirst().get().performClick();
	}

	private void awaitPage(String what, boolean withStroke) throws InterruptedException {
		// Taken once, before waiting; the condition rereads this bitmap's pixels on every poll.
		Bitmap strokes = drawView(main).getStrokeBm();
		await(what, () -> inked(strokes, 500, 800, 4) == withStroke);
	}

	private void awaitToast(int text) throws InterruptedException {
		// Resolved once so each poll only compares strings against the latest toast.
		String s = main.getString(text);
		await(s, () -> s.equals(ShadowToast.getTextOfLatestToast()));
	}
}
