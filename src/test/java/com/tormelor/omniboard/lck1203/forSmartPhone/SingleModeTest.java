/*
 * Robolectric tests drive single mode the way a person would. openSingle taps the login screen's
 * button and builds SingleActivity from the intent that tap starts. Each test then sends synthetic
 * touches, key events, broadcasts or sensor events, and checks the results in views, in the static
 * PenToolValue and PenControl fields, and in bitmaps drawn from views. Every input helper idles
 * the main looper after dispatching, so posted work is done before any assertion runs. The static
 * tool and pen state outlives each activity, so resetStatics restores it around every test.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.ItemCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Single mode as a person uses it: from the login screen's single-mode button into SingleActivity,
 * driven by touches on its window, the Back key and the accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class SingleModeTest {
	/**
	 * The login activity returned by StartApp.launch, kept so tests can check that it finishes
	 * once single mode opens.
	 */
	private Activity logo;
	/**
	 * Set by openSingle; every helper that uses its window fails with a null pointer until
	 * openSingle has run.
	 */
	private SingleActivity single;
	/**
	 * Shared by all events of one gesture: send sets it only on ACTION_DOWN, so the later MOVE and
	 * UP events report the same down time.
	 */
	private long downTime;

	/**
	 * Runs both before and after each test because these fields are static and would otherwise
	 * carry one test's tool, colour or pen state into the next.
	 */
	@Before
	@After
	public void resetStatics() throws Exception {
		// These are the starting values the assertions rely on, for example penState 1 (the
		// pencil, chosen by pen popup child 0) and black ink.
		PenToolValue.penState = 1;
		PenToolValue.penStrokeSize = 1.0f;
		PenToolValue.penColorValue = Color.BLACK;
		PenToolValue.eraserStrokeSize = 80.0f;
		PenToolValue.eraserColorValue = Color.BLACK;
		PenToolValue.highlightColorValue = 0xffffff01;
		PenToolValue.highlightStrokeSize = 80.0f;
		PenControl.isPenConnected = false;
		PenControl.currentConnectedPen = PenControl.PEN_TYPE.NONE;
		PenControl.isWaitingPenConnect = false;
		PenControl.waitingPen = PenControl.PEN_TYPE.NONE;
		// The field is private, so reflection is used to null it; getDeclaredField throws
		// NoSuchFieldException if the field is renamed, which fails setup.
		Field f = PenService.class.getDeclaredField("single");
		f.setAccessible(true);
		f.set(null, null);
	}

	// ---- jobs ----

	@Test
	public void opensFromLoginWithInfoToastWhitePageAndToolbar() throws Exception {
		openSingle();
		assertTrue(logo.isFinishing());
		assertEquals(single.getString(R.string.str_singlemode_info_msg), ShadowToast.getTextOfLatestToast());

		Bitmap screen = screenshot();
		// The qualifiers give 360dp by 640dp at xxhdpi (3x), so the window is 1080 by 1920 px and
		// (540, 960) is its centre.
		assertEquals(Color.WHITE, screen.getPixel(540, 960));
		ItemContanerCv bar = find(ItemContanerCv.class);
		// In single mode the previous, next and network items are disabled, while the other five
		// toolbar items stay usable.
		assertTrue(bar.getPrevItemCv().isDisabled());
		assertTrue(bar.getNextItemCv().isDisabled());
		assertTrue(bar.getNetworkItemCv().isDisabled());
		for (ItemCv item : new ItemCv[] {bar.getHomeItemCv(), bar.getZoomItemCv(), bar.getPenItemCv(),
				bar.getColorItemCv(), bar.getBoxItemCv()}) {
			assertFalse(item.isDisabled());
		}
	}

	@Test
	public void penPopupChoosesToolAndSizeAndEachStrokeIsDrawnWhole() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		DrawView draw = find(DrawView.class);

		tap(bar.getPenItemCv());
		PenSelecterRefineCv pen = find(PenSelecterRefineCv.class);
		assertNotNull(pen);
		// the size slider at its middle: radius about 14 design units, shown by the preview circle
		View slider = pen.getPenSeekerBarCv();
		// Taps the middle of the slider track in window coordinates, the same coordinate space
		// touch() dispatches in.
		int[] at = centre(slider);
		tap(at[0], at[1]);
		float size = PenToolValue.penStrokeSize;
		// A range, not an exact value, because the result depends on the slider's mapping from
		// position to size.
		assertTrue("size " + size, size > 25 && size < 50);
		Bitmap popup = render(pen);
		// The preview circle's centre in the popup bitmap, given in design units and passed
		// through Lib.floatRatio, with true for the x value and false for the y value.
		int cx = (int) Lib.floatRatio(single, true, 237), cy = (int) (Lib.floatRatio(single, false, 118) / 2 - Lib.floatRatio(single, false, 2));
		// Worked example: a size of 35 gives a radius of 19.6, so the pixel 17 px right of the
		// centre must be black and the pixel 22 px right of it must not be.
		float radius = size / 1.7857143f;
		assertEquals(Color.BLACK, popup.getPixel(cx + (int) radius - 2, cy));
		assertNotEquals(Color.BLACK, popup.getPixel(cx + (int) radius + 3, cy));

		// a tap on the page closes the popup and draws nothing
		tap(540, 1000);
		assertNull(find(PenSelecterRefineCv.class));
		// A value of 0 is a fully transparent pixel, so the tap that closes the popup left no ink.
		assertEquals(0, draw.getStrokeBm().getPixel(540, 1000));

		stroke(200, 600, 300, 600, 400, 600, 500, 600);
		Bitmap ink = draw.getStrokeBm();
		// Samples every 20 px along the row, from the first point to the last, so a gap between
		// move events would fail here.
		for (int x = 200; x <= 500; x += 20) assertEquals("x " + x, Color.BLACK, ink.getPixel(x, 600));
		// Thickness check: with size 35, (int)(35/2) = 17, so row 614 must be inked and row 620
		// must be clear.
		assertEquals(Color.BLACK, ink.getPixel(480, 600 + (int) (size / 2) - 3));
		assertEquals(0, ink.getPixel(400, 600 + (int) (size / 2) + 3));
		// The pencil writes only to the stroke layer; the highlight layer stays empty.
		assertEquals(0, draw.getHighlightBm().getPixel(400, 600));

		// highlighter: the toolbar pen icon follows
		tap(bar.getPenItemCv());
		pen = find(PenSelecterRefineCv.class);
		// Child 1 of the pen popup is the highlighter, which sets penState to 2.
		tap(pen.getChildAt(1));
		assertEquals(2, PenToolValue.penState);
		Bitmap chosen = render(pen.getChildAt(1));   // still shown chosen after another window had the focus
		// The chosen look of the button is captured before the focus change and must match exactly
		// afterwards.
		loseFocusAndBack();
		assertTrue(render(pen.getChildAt(1)).sameAs(chosen));
		// The expected toolbar icon is the highlighter drawable scaled to 50 by 50 design units.
		Bitmap icon = Lib.getBitmap(single, R.drawable.p_highlighter, Lib.intRatio(single, true, 50), Lib.intRatio(single, false, 50));
		assertTrue(bar.getPenItemCv().getItemBm().sameAs(icon));

		// back to the pencil: the slider knob stands at the pencil's size, a tap on it keeps it
		tap(pen.getChildAt(0));
		assertEquals(1, PenToolValue.penState);
		// knobX finds the knob by its colour rather than by the size value, so this checks where
		// the knob is drawn.
		int knob = knobX(slider);
		at = centre(slider);
		tap(knob, at[1]);
		// Allows 1 of drift, since tapping the knob maps a pixel position back to a size.
		assertEquals(size, PenToolValue.penStrokeSize, 1f);
	}

	@Test
	public void colourPopupPaintsHighlighterTranslucentlyAndEraserClearsBothLayers() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		DrawView draw = find(DrawView.class);
		stroke(100, 500.5f, 400, 500.5f, 700, 500.5f, 900, 500.5f);

		tap(bar.getPenItemCv());
		tap(find(PenSelecterRefineCv.class).getChildAt(1));
		tap(bar.getColorItemCv());
		ColorPickerRefineCv colours = find(ColorPickerRefineCv.class);
		// tapCell indexes a five-column grid, so index 5 is column 0 of row 1.
		tapCell(colours, 5); // second row, first column: red
		int red = PenToolValue.highlightColorValue;
		assertEquals(Color.RED, red);
		// The colour item paints the chosen colour at its centre.
		assertEquals(Color.RED, render(bar.getColorItemCv()).getPixel(bar.getColorItemCv().getWidth() / 2, bar.getColorItemCv().getHeight() / 2));
		// Picking cell 0 and then cell 5 again shows that each tap replaces the highlighter
		// colour, with no toggling.
		tapCell(colours, 0);
		assertEquals(Color.BLACK, PenToolValue.highlightColorValue);
		tapCell(colours, 5);

		tap(540, 1400); // closes the colour popup
		stroke(100, 800, 400, 800, 700, 800, 900, 800);
		// The highlighter writes only to the highlight layer, and the stroke layer at the same
		// point stays transparent.
		assertEquals(Color.RED, draw.getHighlightBm().getPixel(900, 800));
		assertEquals(0, draw.getStrokeBm().getPixel(500, 800));
		int seen = screenshot().getPixel(500, 800);
		// The highlighter is drawn translucently over white: red stays 255 and green keeps
		// 255*(1-a). A green value from 100 to 160 means an alpha of about 0.61 to 0.37.
		assertEquals(255, Color.red(seen));
		assertTrue(Color.green(seen) > 100 && Color.green(seen) < 160);

		// eraser: its circle shows while erasing and both layers clear under it
		tap(bar.getPenItemCv());
		// Child 2 of the pen popup is the eraser.
		tap(find(PenSelecterRefineCv.class).getChildAt(2));
		tap(540, 1400);
		// Down and a move with no up yet, so the gesture is still in progress while the indicator
		// is checked.
		touch(MotionEvent.ACTION_DOWN, 500, 300);
		touch(MotionEvent.ACTION_MOVE, 500, 650);
		assertTrue(draw.isShowEraserIndicator());
		Bitmap during = screenshot();
		// With the reset eraser size of 80, r = 44.8, so the pixel at y 694 on the circle's edge
		// must not be white.
		float r = PenToolValue.eraserStrokeSize * 0.56f;
		assertNotEquals(Color.WHITE, during.getPixel(500, (int) (650 + r)));
		touch(MotionEvent.ACTION_MOVE, 500, 900);
		touch(MotionEvent.ACTION_UP, 500, 900);
		assertFalse(draw.isShowEraserIndicator());
		// The eraser ran down x 500 from y 300 to y 900, crossing both lines, so both layers are
		// cleared there.
		assertEquals(0, draw.getStrokeBm().getPixel(500, 500));
		assertEquals(0, draw.getHighlightBm().getPixel(500, 800));
		// At x 200, outside the eraser's path, the ink and the red highlight are untouched.
		assertTrue(dark(draw.getStrokeBm().getPixel(200, 500)));
		assertEquals(Color.RED, draw.getHighlightBm().getPixel(200, 800));
	}

	@Test
	public void zoomPinchesAndPansAndTurningItOffGivesDrawingBack() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		DrawView draw = find(DrawView.class);
		// A horizontal line from x 300 to x 780 on the screen's centre row.
		stroke(300, 960.5f, 540, 960.5f, 780, 960.5f);

		tap(bar.getZoomItemCv());
		// Zoom mode disables the drawing tools, and a tap on the disabled pen item opens no popup.
		assertTrue(bar.getPenItemCv().isDisabled());
		assertTrue(bar.getColorItemCv().isDisabled());
		assertTrue(bar.getBoxItemCv().isDisabled());
		tap(bar.getPenItemCv());
		assertNull(find(PenSelecterRefineCv.class));

		// pinch apart twice as wide about the centre, then pan 100 px to the right
		pinch(440, 640, 340, 740, 960);
		// In zoom mode a one-finger drag pans instead of drawing, which the next check on the
		// stroke layer confirms.
		stroke(540, 1200, 640, 1200);
		Bitmap screen = screenshot();
		// the line at y 960 stays at the centre row, its ends now reach beyond 300 and 780
		assertTrue(dark(screen.getPixel(200, 960)));
		assertTrue(dark(screen.getPixel(1060, 961)));
		assertEquals(0, draw.getStrokeBm().getPixel(590, 1200));

		loseFocusAndBack();   // zoom stays on meanwhile, so one tap turns it off
		tap(bar.getZoomItemCv());
		assertFalse(bar.getPenItemCv().isDisabled());
		// Drawn after zoom is turned off, so the touch passes back through the zoom transform into
		// bitmap coordinates.
		stroke(440, 1201, 540, 1201, 640, 1201);
		// screen x' = 2x - 440 and y' = 2y - 960: the stroke lands at bitmap y 1080, x 440..540
		Bitmap ink = draw.getStrokeBm();
		assertTrue(dark(ink.getPixel(490, 1080)));
		// Nothing is drawn at the raw touch row, which shows the point was not used untransformed.
		assertEquals(0, Color.alpha(ink.getPixel(490, 1200)));
	}

	@Test
	public void trashAsksAndClearsThePage() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		DrawView draw = find(DrawView.class);
		stroke(200, 700.5f, 600, 700.5f, 900, 700.5f);
		assertTrue(dark(draw.getStrokeBm().getPixel(600, 700)));

		tap(bar.getBoxItemCv());
		BoxRefineCv box = find(BoxRefineCv.class);
		// Calibration stays disabled while no pen is connected, and tapping it leaves the box
		// popup open.
		assertTrue(box.getCaliBoxItemCv().isDisabled());
		assertFalse(box.getTrashCanBoxItemCv().isDisabled());
		tap(box.getCaliBoxItemCv());
		assertNotNull(find(BoxRefineCv.class));

		tap(box.getTrashCanBoxItemCv());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(single.getString(R.string.str_clear_page_title), shadowOf(dialog).getTitle().toString());
		// The positive button clears the page; idle lets the dialog's click work run before the
		// checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, draw.getStrokeBm().getPixel(600, 700));
		assertNull(find(BoxRefineCv.class));
	}

	@Test
	public void usbPenAttachAndDetachSwitchPalmPadAndCalibration() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		PalmPad pad = find(PalmPad.class);
		assertEquals(View.VISIBLE, pad.getVisibility());

		// The broadcast goes to the receiver the activity registered; CONNECT 1 attaches a pen and
		// CONNECT 2 below detaches it.
		single.sendBroadcast(new Intent("TORMELOR_USB_CONNECT_EVENT").putExtra("CONNECT", 1));
		idle();
		assertTrue(PenControl.isPenConnected);
		// While a pen is attached the palm pad is hidden and calibration becomes available.
		assertEquals(View.INVISIBLE, pad.getVisibility());
		tap(bar.getBoxItemCv());
		BoxRefineCv box = find(BoxRefineCv.class);
		assertFalse(box.getCaliBoxItemCv().isDisabled());
		tap(bar.getBoxItemCv());

		single.sendBroadcast(new Intent("TORMELOR_USB_CONNECT_EVENT").putExtra("CONNECT", 2));
		idle();
		assertFalse(PenControl.isPenConnected);
		assertEquals(View.VISIBLE, pad.getVisibility());
		// Checks the same BoxRefineCv object captured while the pen was attached.
		assertTrue(box.getCaliBoxItemCv().isDisabled());
	}

	@Test
	public void cornerTabSlidesToolbarOutAndBack() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		// The toolbar's x position when open and when slid out, in design units: 14 and -712.
		int open = Lib.intRatio(single, true, 14), closed = Lib.intRatio(single, true, -712);
		// The corner tab is the only ImageView in the window, so counting ImageViews finds it.
		List<ImageView> tabs = findAll(ImageView.class);
		assertEquals(1, tabs.size());
		tap(tabs.get(0));
		// Advances the clock 500 ms so the slide finishes before its final position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(closed, bar.getViewXpos());
		assertEquals(closed, ((FrameLayout.LayoutParams) bar.getLayoutParams()).leftMargin);
		assertTrue(bar.getRight() < Lib.intRatio(single, false, 83));

		// The tab is looked up again rather than reusing the earlier reference.
		tabs = findAll(ImageView.class);
		assertEquals(1, tabs.size());
		tap(tabs.get(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(open, bar.getViewXpos());
		assertEquals(open, bar.getLeft());
		// Once slid back, the toolbar responds to taps again.
		tap(bar.getPenItemCv());
		assertNotNull(find(PenSelecterRefineCv.class));
	}

	@Test
	public void palmPadPulledUpCoversThePageAndDoubleTapCyclesItsLayout() throws Exception {
		openSingle();
		DrawView draw = find(DrawView.class);
		PalmPad pad = find(PalmPad.class);
		int[] before = new int[2];
		pad.getLocationInWindow(before);
		// Child 1 of the pad is its handle.
		int[] h = centre(pad.getChildAt(1));
		touch(MotionEvent.ACTION_DOWN, h[0], h[1]);
		touch(MotionEvent.ACTION_MOVE, h[0], h[1] - 600);
		// frame() advances 50 ms between moves so delayed layout and animation work runs as the
		// drag goes on.
		frame();
		touch(MotionEvent.ACTION_MOVE, h[0], h[1] - 1200);
		frame();
		touch(MotionEvent.ACTION_UP, h[0], h[1] - 1200);
		frame();
		int[] top = new int[2];
		pad.getLocationInWindow(top);
		// The pad follows the drag exactly: it rises by the full 1200 px.
		assertEquals(before[1] - 1200, top[1]);

		stroke(300, 1000, 600, 1000, 800, 1000);
		// The pad now covers y 1000, so a stroke there draws nothing, while a stroke at y 300,
		// above the pad, still draws.
		assertEquals(0, draw.getStrokeBm().getPixel(600, 1000));
		stroke(300, 300.5f, 600, 300.5f, 800, 300.5f);
		assertTrue(dark(draw.getStrokeBm().getPixel(600, 300)));

		// double tap on the handle: the pad turns to slide in from the left, below the toolbar
		h = centre(pad.getChildAt(1));
		tap(h[0], h[1]);
		tap(h[0], h[1]);
		frame();
		ItemContanerCv bar = find(ItemContanerCv.class);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pad.getLayoutParams();
		// Layout for the left position: off to the left, starting just below the toolbar and
		// filling the window height that remains.
		assertTrue(lp.leftMargin < 0);
		assertEquals(bar.getHeight(), lp.topMargin);
		assertEquals(Lib.getActualWindowSize(single, false) - bar.getHeight(), lp.height);
		h = centre(pad.getChildAt(1));
		// The second double tap moves the pad to the right edge, leaving 50 design units visible.
		tap(h[0], h[1]);
		tap(h[0], h[1]);
		frame();
		lp = (FrameLayout.LayoutParams) pad.getLayoutParams();
		assertEquals(Lib.getDisplaySize(single, true) - Lib.intRatio(single, true, 50), lp.leftMargin);
		h = centre(pad.getChildAt(1));
		// The third double tap returns it to the bottom, with 50 design units showing above the
		// window's lower edge.
		tap(h[0], h[1]);
		tap(h[0], h[1]);
		frame();
		lp = (FrameLayout.LayoutParams) pad.getLayoutParams();
		assertEquals(0, lp.leftMargin);
		assertEquals(Lib.getActualWindowSize(single, false) - Lib.intRatio(single, false, 50), lp.topMargin);
	}

	@Test
	public void homeOrBackAsksAndLeavesToTheLoginScreen() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		// Back opens the exit dialog, and its negative button keeps single mode open.
		single.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(single.getString(R.string.str_exit_single_mode_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(single.isFinishing());

		tap(bar.getHomeItemCv());
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The home dialog cannot be dismissed by cancelling; one of its buttons must be chosen.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Advances the clock 600 ms so the delayed exit runs before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(single.isFinishing());
		Intent next = shadowOf(single).getNextStartedActivity();
		assertEquals(LogoActivity.class.getName(), next.getComponent().getClassName());
		// The intent must be enough to build and set up the login activity.
		assertNotNull(Robolectric.buildActivity(LogoActivity.class, next).setup().get());
	}

	@Test
	public void turningThePhoneTurnsIconsAndPopupsOrTheWholeScreen() throws Exception {
		openSingle();
		ItemContanerCv bar = find(ItemContanerCv.class);
		// base is the first child of the content frame, the view whose rotation turns the whole
		// screen.
		View base = find(DrawView.class).getRootView().findViewById(android.R.id.content);
		base = ((ViewGroup) base).getChildAt(0);
		tap(bar.getPenItemCv());
		PenSelecterRefineCv pen = find(PenSelecterRefineCv.class);

		tilt(9.8f, 0); // on its side
		// Tipped on its side, only the icons and the open popup turn by 90 degrees; the screen
		// itself does not.
		assertEquals(90f, bar.getPenItemCv().getRotation(), 0);
		assertEquals(90f, bar.getHomeItemCv().getRotation(), 0);
		assertEquals(90f, pen.getRotation(), 0);
		assertEquals(0f, base.getRotation(), 0);

		tilt(0, -9.8f); // upside down
		// Upside down, the whole screen turns by 180 degrees and the icons go back to 0.
		assertEquals(180f, base.getRotation(), 0);
		assertEquals(0f, bar.getPenItemCv().getRotation(), 0);

		tilt(0, 9.8f); // upright again
		assertEquals(0f, base.getRotation(), 0);
		assertEquals(0f, pen.getRotation(), 0);
	}

	@Test
	public void lowMemoryShowsTheToast() throws Exception {
		openSingle();
		single.onLowMemory();
		assertEquals(single.getString(R.string.str_memory_error_msg), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	/** The login screen's single-mode button, then the activity it starts. */
	private void openSingle() throws Exception {
		// The accelerometer must be registered before the app starts so SingleActivity can find
		// it; tilt later sends events to its listeners.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		logo = StartApp.launch();
		idle();
		// Centre of the single-mode button: its left edge at 276 plus half of its 113 width, and
		// its top at 683 plus half of its 42 height, in design units.
		int x = Lib.intRatio(logo, true, 276) + Lib.intRatio(logo, true, 113) / 2;
		int y = Lib.intRatio(logo, false, 683) + Lib.intRatio(logo, false, 42) / 2;
		send(logo, MotionEvent.ACTION_DOWN, x, y);
		send(logo, MotionEvent.ACTION_UP, x, y);
		Intent intent = shadowOf(logo).getNextStartedActivity();
		assertEquals(SingleActivity.class.getName(), intent.getComponent().getClassName());
		// Builds the activity from the very intent the login screen sent, so its extras pass
		// through; setup() moves it to the resumed state.
		single = Robolectric.buildActivity(SingleActivity.class, intent).setup().get();
		idle();
	}

	/** Another window (a dialog, the home screen) takes the focus and gives it back. */
	private void loseFocusAndBack() {
		// Focus is lost and then regained, in that order, so views can react to both changes.
		single.getWindow().getDecorView().dispatchWindowFocusChanged(false);
		single.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		idle();
	}

	/**
	 * Sends one accelerometer reading (x, y, 0) in m/s² to every registered listener, then idles
	 * so the work it posts runs.
	 */
	private void tilt(float x, float y) {
		SensorManager sensors = (SensorManager) single.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] {x, y, 0}).build());
		idle();
	}

	/**
	 * Two fingers on one row y: down, second finger down, one move to the new x values, then both
	 * lift. The scale jumps in a single step, and the ratio of the new gap to the old gives the
	 * zoom factor.
	 */
	private void pinch(float x0, float x1, float toX0, float toX1, float y) {
		long t = SystemClock.uptimeMillis();
		dispatch(multi(t, MotionEvent.ACTION_DOWN, new float[] {x0}, y));
		// Pointer index 1 is encoded in the action's upper bits so the view knows which finger
		// went down.
		dispatch(multi(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {x0, x1}, y));
		dispatch(multi(t, MotionEvent.ACTION_MOVE, new float[] {toX0, toX1}, y));
		dispatch(multi(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[] {toX0, toX1}, y));
		dispatch(multi(t, MotionEvent.ACTION_UP, new float[] {toX0}, y));
	}

	/**
	 * Builds a touchscreen event with pointer ids 0 to n-1, all fingers at pressure 1. The obtain
	 * arguments are metaState 0, buttonState 0, precision 1 by 1, deviceId 0, edgeFlags 0, the
	 * source and flags 0.
	 */
	private MotionEvent multi(long t, int action, float[] xs, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** A finger stroke: down at the first point, moves through the rest, up at the last. */
	private void stroke(float... xy) {
		// Needs x, y pairs; with one pair the loop is skipped and the stroke is just a tap, while
		// an odd count overruns the array.
		touch(MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) touch(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	private void tap(View view) {
		// Window coordinates of the centre, so the view must already be laid out and attached.
		int[] c = centre(view);
		tap(c[0], c[1]);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void tapCell(ColorPickerRefineCv colours, int idx) {
		int[] at = new int[2];
		colours.getLocationInWindow(at);
		// Cells are 38 design units apart after a 15-unit margin, and +19 hits a cell's middle;
		// index 5 lands at (34, 72) units from the picker's corner.
		tap(at[0] + Lib.intRatio(single, true, 15 + 38 * (idx % 5) + 19), at[1] + Lib.intRatio(single, false, 15 + 38 * (idx / 5) + 19));
	}

	private void touch(int action, float x, float y) {
		send(single, action, x, y);
	}

	private void send(Activity activity, int action, float x, float y) {
		// Only ACTION_DOWN renews the down time; other actions reuse the last gesture's time.
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		activity.getWindow().getDecorView().dispatchTouchEvent(ev);
		idle();
	}

	private void dispatch(MotionEvent ev) {
		// Unlike send, this leaves downTime alone, since multi sets the times itself.
		single.getWindow().getDecorView().dispatchTouchEvent(ev);
		idle();
	}

	private static void idle() {
		// Runs every task already due, without moving the clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void frame() {
		// Moves the looper clock 50 ms so delayed tasks due in that window run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static int[] centre(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Integer halves, so for an odd width the result is the pixel just left of the true
		// centre.
		return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
	}

	/** x in the window of the middle of the blue slider knob. */
	private static int knobX(View slider) {
		// Scans the middle row for bluish pixels and returns the midpoint of the first and last,
		// e.g. a knob at x 300 to 340 gives 320. If none match, first and last stay -1 and the
		// result is the slider's left edge minus 1.
		Bitmap b = render(slider);
		int first = -1, last = -1;
		for (int x = 0; x < b.getWidth(); x++) {
			int p = b.getPixel(x, b.getHeight() / 2);
			if (Color.blue(p) > 150 && Color.red(p) < 80) {
				if (first < 0) first = x;
				last = x;
			}
		}
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		return at[0] + (first + last) / 2;
	}

	private static boolean dark(int pixel) {
		// True for opaque black ink; red highlight fails the red test, and a transparent pixel
		// fails the alpha test.
		return Color.alpha(pixel) > 200 && Color.red(pixel) < 80;
	}

	private Bitmap screenshot() {
		// Draws the decor view, so the result holds every layer shown in the activity's window.
		return render(single.getWindow().getDecorView());
	}

	private static Bitmap render(View v) {
		// The view must be laid out: a width or height of 0 makes createBitmap throw
		// IllegalArgumentException.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private <T extends View> T find(Class<T> type) {
		List<T> all = findAll(type);
		// Returns the first match in depth-first order, or null, which tests use to assert that a
		// popup has closed.
		return all.isEmpty() ? null : all.get(0);
	}

	private <T extends View> List<T> findAll(Class<T> type) {
		List<T> out = new ArrayList<>();
		// Searches only the activity's own window, so dialogs, which have windows of their own,
		// are never found here.
		collect(single.getWindow().getDecorView(), type, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		// A parent is added before its children, which fixes the order find relies on.
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
		}
	}
}
