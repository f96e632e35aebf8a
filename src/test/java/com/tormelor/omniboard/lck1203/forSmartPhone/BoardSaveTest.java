/*
 * Two tests of a save request, read through the activity's progressFrame, lock flags and dialogs.
 * In the first Ann joins before Bob, asks for the save herself, sees the overlay and both locks
 * but no saving dialog, and after the unlock the server's last PDF starts with the PDF signature.
 * In the second Bob joins first and sends the request, so Ann is one of the others: she gets the
 * saving dialog, which is gone again once progressFrame is cleared. Both end on the can-download
 * toast.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardNet.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import boardserver.BoardServer;

/** Master's save request: every device is locked (LD 01) while the server writes the PDF, then unlocked (EDSV). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardSaveTest {
	private BoardServer server;

	@After
	public void end() throws Exception {
		close(server);
	}

	@Test
	public void masterRequestsSaveAndEveryDeviceIsLockedUntilSaved() throws Exception {
		// Started without a password, so joining needs no password dialog.
		server = server(null);
		MainActivity ann = join("Ann");
		try (Peer bob = new Peer("Bob")) {
			click(saveDialog(ann), ann.getString(R.string.str_save_task_request_save));
			assertTrue(ShadowToast.showedToast(ann.getString(R.string.str_save_task_request_save_sent_msg)));
			// progressFrame is non-null while the device is locked and null again after the
			// unlock, so the test polls it both ways.
			until(() -> get(ann, "progressFrame") != null);   // LD 01: the block overlay, all locks on
			assertTrue((boolean) get(ann, "buttonLock") && (boolean) get(ann, "drawLock"));
			assertNull(get(ann, "lockDialog"));   // the saving dialog is for the others
			until(() -> get(ann, "progressFrame") == null);   // EDSV
			assertTrue(ShadowToast.showedToast(ann.getString(R.string.str_file_can_download)));
			// The save choice dialog must be closed by the time the save is done.
			assertFalse(((Dialog) get(ann, "workDialog")).isShowing());
			assertEquals(1, bob.await(0x10, 0x25, 0x35)[4]);
			// Waited for before the file is read, so the PDF is complete by then.
			bob.await(0xF0, 0xFB, 0xFC);
			// The first four bytes are the standard PDF file signature.
			assertEquals("%PDF", new String(Files.readAllBytes(server.getLastPdf()), 0, 4, "US-ASCII"));
		}
	}

	@Test
	public void othersSeeTheSavingDialogWhileTheMasterSaves() throws Exception {
		server = server(null);
		try (Peer bob = new Peer("Bob")) {   // first in: the master
			MainActivity ann = join("Ann");
			bob.send(0xAA, 0x37, 0x57, 0x77);   // RQSV
			until(() -> get(ann, "progressFrame") != null);
			// On a device that did not ask for the save, lockDialog holds a progress dialog,
			// unlike the master's null.
			ProgressDialog saving = get(ann, "lockDialog");
			assertTrue(saving.isShowing());
			assertEquals(ann.getString(R.string.str_saving_file_title), shadowOf(saving).getTitle());
			until(() -> get(ann, "progressFrame") == null);
			// The same dialog object is closed when progressFrame is cleared.
			assertFalse(saving.isShowing());
			assertTrue(ShadowToast.showedToast(ann.getString(R.string.str_file_can_download)));
		}
	}
}
