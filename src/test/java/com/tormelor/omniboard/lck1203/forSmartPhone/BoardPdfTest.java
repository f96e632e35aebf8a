package com.tormelor.omniboard.lck1203.forSmartPhone;

import static com.tormelor.omniboard.lck1203.forSmartPhone.BoardNet.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.MotionEvent;

import com.tormelor.omniboard.lck1203.view.BoxRefineCv;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import boardserver.BoardServer;

/** Download PDF: the create-document picker, GD-REQ, the saved board's PDF whole in the chosen document's file; ERR 03 before any save; a document that cannot be opened is reported. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BoardPdfTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	private BoardServer server;

	@After
	public void end() throws Exception {
		close(server);
	}

	@Test
	public void downloadWritesTheSavedPdfIntoThePickedDocument() throws Exception {
		Docs.dir = storage.getRoot();
		Docs docs = Robolectric.setupContentProvider(Docs.class, Docs.AUTHORITY);
		server = server(null);
		MainActivity ann = join("Ann");
		try (Peer bob = new Peer("Bob")) {
			Uri first = pick(ann, "first.pdf");   // nothing saved yet: ERR 03, the new document is removed
			until(() -> ShadowToast.showedToast(ann.getString(R.string.str_no_file_to_download)));
			assertFalse(new File(Docs.dir, "first.pdf").exists());

			for (int i = 0; i < 2; i++) {   // three pages make a PDF larger than the app's write buffer
				tap(toolbar(ann).getBoxItemCv());
				tap(((BoxRefineCv) get(ann, "boxCv")).getNewPageBoxItemCv());
				while (bob.await(0x8C, 0x38, 0x64)[6] != 1) {
					// the new page's background, then its stroke layer
				}
			}
			click(saveDialog(ann), ann.getString(R.string.str_save_task_request_save));
			bob.await(0xF0, 0xFB, 0xFC);

			pick(ann, "second.pdf");
			until(() -> docs.held.getCount() == 0);   // the app opens the document as the PDF begins to arrive
			ProgressDialog progress = get(ann, "pDialog");
			assertTrue(progress.isShowing());
			bob.stroke(100, 100, 5);   // relayed to Ann right behind the PDF
			bob.send(0xAA, 0x11, 0x22, 0x33);   // its answer comes once the stroke is relayed
			bob.await(0x11, 0x22, 0x33);
			Thread.sleep(50);
			docs.go.countDown();
			until(() -> ShadowToast.showedToast(ann.getString(R.string.str_pdf_receive_done)));   // written and closed
			assertFalse(progress.isShowing());
			assertArrayEquals(Files.readAllBytes(server.getLastPdf()), Files.readAllBytes(new File(Docs.dir, "second.pdf").toPath()));
			MotionEvent[] seen = get(ann, "motionArr");
			until(() -> seen[bob.uid] != null && seen[bob.uid].getAction() == MotionEvent.ACTION_UP);

			docs.refuse = true;   // the storage cannot open the next picked document
			pick(ann, "third.pdf");
			until(() -> ShadowToast.showedToast(ann.getString(R.string.str_pdf_receive_fail)));
			assertFalse(((ProgressDialog) get(ann, "pDialog")).isShowing());
		}
	}

	/** Toolbox save, download; the picker is answered with a new document of that name. */
	private static Uri pick(MainActivity m, String name) throws Exception {
		click(saveDialog(m), m.getString(R.string.str_save_task_request_download));
		IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
		assertEquals("application/pdf", asked.intent.getType());
		assertTrue(new File(Docs.dir, name).createNewFile());
		Uri doc = Uri.parse("content://" + Docs.AUTHORITY + "/" + name);
		shadowOf(m).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(doc));
		return doc;
	}

	/** Stands for the device's document storage behind the create-document picker: name, files in dir, delete. */
	public static final class Docs extends ContentProvider {
		static final String AUTHORITY = "com.tormelor.test.documents";
		static File dir;
		final CountDownLatch held = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);
		volatile boolean refuse;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			c.addRow(new Object[] {uri.getLastPathSegment()});
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			if ("android:deleteDocument".equals(method)) {
				Uri doc = extras.getParcelable("uri");
				new File(dir, doc.getLastPathSegment()).delete();
			}
			return null;
		}

		/** The document's file; its opening is held until let go, or refused. */
		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			if (refuse) throw new FileNotFoundException(uri + " cannot be opened");
			held.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return "application/pdf";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
