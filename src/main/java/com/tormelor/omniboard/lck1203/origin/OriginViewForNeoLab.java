/*
 * Full-screen overlay that calibrates a NeoLab pen against screen coordinates in two phases. First
 * the user drags two crosshair handles, which are opposite corners of a rectangle, by touch.
 * Lifting a finger on the info box fixes them. Then onPen records where the pen lands on each
 * handle in turn. originPoints holds the screen corners and penPoints the matching pen corners,
 * and the diagonal corners 0 and 2 of each are what gets kept. onSizeChanged must run first, since
 * it loads the saved corners and creates infoBoxArea. After the second pen lift the pairs are
 * saved under ORIGIN_SETTING, passed to NeoLabPenCtrl and reported through OnOriginEventListener.
 */
package com.tormelor.omniboard.lck1203.origin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tormelor.omniboard.lck1203.forSmartPhone.PenEvent;
import com.tormelor.omniboard.lck1203.forSmartPhone.PenService;
import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.UtilDialog;

/**
 * for NeoLab
 */
public class OriginViewForNeoLab extends View implements PenService.OnPenEventListener{

	/**
	 * Set in onSizeChanged; viewWidth / 2 is the x of both text lines, which are drawn with CENTER
	 * alignment.
	 */
	private int viewWidth;
	private int viewHeight;

	private Context context;

	private boolean isPositioningDone;// 箭頭擺正是否已完成

	private Paint infoBoxPaint;
	private RectF infoBoxArea;// 資訊框方框
	private boolean isInfoBoxSelected;//是否選中資訊框
	private Paint textPaint;// 文字筆設

	private Paint originRectPaint;// 校正區域畫筆
	/**
	 * Screen corners once onSizeChanged has run: 0 top-left, 1 top-right, 2 bottom-right, 3
	 * bottom-left. Only indices 0 to 3 are read, and the two handles are corners rotateOffset and
	 * 2 + rotateOffset.
	 */
	private PointF originPoints[];
	/**
	 * Pen coordinates captured at the same corner indices as the handles, then completed to
	 * corners 0 to 3 after the second pen lift.
	 */
	private PointF penPoints[];

	/**
	 * Also the hit-test reach: isPointSelected accepts touches within this distance on each axis,
	 * so the hit box is twice the side of the drawn square.
	 */
	private int originPointSize;// 點(箭頭)直徑
	private Paint pointPaint[];// 點(箭頭)畫筆
	private boolean isPointSelected;// 是否選中點(箭頭)
	/**
	 * 0 or 1 for the handle being dragged, -1 when none; the corner it moves is selectedPointIndex
	 * * 2 + rotateOffset.
	 */
	private int selectedPointIndex;// 被選中點的Index
	/**
	 * Finger x at the last accepted move; a rejected axis keeps the old value, so the delta keeps
	 * growing until the move is allowed.
	 */
	private float pointX;// 觸碰點的x軸
	private float pointY;// 觸碰點的y軸
	private Bitmap bm;
	private Canvas canvas;
	/**
	 * Pen lifts recorded in the current round: 0 targets handle 0, 1 targets handle 1; reset to 0
	 * when the round completes.
	 */
	private int originCount;

	/**
	 * True between a pen down and its up, so repeated downs are ignored and an up with no down is
	 * dropped.
	 */
	private boolean isStart;
	/**
	 * View width over 800, scaling the 25 unit text size; a 1600 pixel wide view gives 50.
	 */
	private float sizeRate;
	private OnOriginEventListener onOriginEventListener;
	/**
	 * Set after the second pen lift; from then on onPen ignores every event.
	 */
	private boolean isOriginEnd;
	/**
	 * Handle corner shift: with 0 the handles are corners 0 and 2, with 1 they are corners 1 and
	 * 3, and any nonzero value takes the branches that rebuild corners 0 and 2 from them.
	 */
	private int rotateOffset=0;

	public OriginViewForNeoLab(Context context,int rotateOffset) {
		super(context);
		setBackgroundColor(Color.argb(50, 0, 0, 0));
		this.context = context;
		this.rotateOffset=rotateOffset;
		isStart = false;
		// Paints for handle 0 and 1: green while positioning, then blue marks the next pen target,
		// red a pen down and black a finished corner.
		pointPaint = new Paint[2];
		originCount = 0;
		originPoints = new PointF[9];
		penPoints = new PointF[9];
		sizeRate = 1f;
		isPositioningDone = false;
		isPointSelected = false;
		isInfoBoxSelected = false;
		selectedPointIndex = -1;
		textPaint = new Paint();
		infoBoxPaint = new Paint();
		isOriginEnd=false;

		for (int i = 0; i < pointPaint.length; i++) {
			pointPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			pointPaint[i].setStrokeWidth(1f);
			pointPaint[i].setStyle(Paint.Style.STROKE);
			pointPaint[i].setColor(Color.GREEN);
		}

		originRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		originRectPaint.setStrokeWidth(1f);
		originRectPaint.setStyle(Paint.Style.STROKE);
		originRectPaint.setColor(Color.RED);

		originPointSize = Lib.intRatio(context, true, 80);
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				float x = event.getX();
				float y = event.getY();

				// Hit-tested on every event, but only a DOWN starts a drag; later events use the
				// stored selection. A handle takes precedence over the info box.
				int pointSelected = isPointSelected(x, y);

				if (event.getAction() == MotionEvent.ACTION_DOWN && pointSelected >= 0) {
					isPointSelected = true;
					selectedPointIndex = pointSelected;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN && !isPositioningDone
						&& infoBoxArea.contains(x, y)) {
					isInfoBoxSelected = true;
				}

				// 箭頭選中
				if (isPointSelected && !isPositioningDone) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							pointX = x;
							pointY = y;
							// Handle 1 may not land less than two handle sizes below corner 0, so
							// such a press is ignored. With size 80 and corner 0 at y 100, a touch
							// at y 300 would give 220, under 260, so it is skipped.
							if (selectedPointIndex == 1 && originPoints[0].y + originPointSize * 2 > y - originPointSize)
								break;
							// The handle is placed one handle size above the touch, leaving its x
							// unchanged.
							originPoints[selectedPointIndex * 2 + rotateOffset].y = y - originPointSize;
							// Turned, the handles are corners 1 and 3: corners 0 and 2, drawn and
							// saved, follow the lift as they follow a move.
							if (rotateOffset != 0) {
								originPoints[0] = new PointF(originPoints[3].x, originPoints[1].y);
								originPoints[2] = new PointF(originPoints[1].x, originPoints[3].y);
							}
							invalidate();
							break;
						case MotionEvent.ACTION_MOVE:
							// New position is the old one plus the finger movement since the last
							// accepted point.
							float originX = originPoints[selectedPointIndex * 2 + rotateOffset].x + (x - pointX);
							float originY = originPoints[selectedPointIndex * 2 + rotateOffset].y + (y - pointY);

							if(rotateOffset==0) {

								// Each axis is checked separately: handle 0 must stay at least two
								// handle sizes left of and above corner 2, and handle 1 right of
								// and below corner 0. For example, with size 80 and corner 2 at x
								// 600, handle 0 may go up to x 440.
								if (selectedPointIndex == 0 && originX + originPointSize * 2 <= originPoints[2].x
										|| selectedPointIndex == 1 && originPoints[0].x + originPointSize * 2 <= originX) {
									originPoints[selectedPointIndex * 2 + rotateOffset].x = originX;
									pointX = x;
								}

								if (selectedPointIndex == 0 && originY + originPointSize * 2 <= originPoints[2].y
										|| selectedPointIndex == 1 && originPoints[0].y + originPointSize * 2 <= originY) {
									originPoints[selectedPointIndex * 2 + rotateOffset].y = originY;
									pointY = y;
								}

								// Rebuilding the other two corners from the dragged diagonal keeps
								// the rectangle axis-aligned.
								originPoints[1] = new PointF(originPoints[2].x, originPoints[0].y);
								originPoints[3] = new PointF(originPoints[0].x, originPoints[2].y);

							}else{

								// Turned case: handle 0 is corner 1 (top-right) and handle 1 is
								// corner 3 (bottom-left). Corner 2 shares corner 1's x and corner
								// 0 shares corner 3's x, so the same two-size gap is kept in both
								// directions.
								if (selectedPointIndex == 1 && originX + originPointSize * 2 <= originPoints[2].x
										|| selectedPointIndex == 0 && originPoints[0].x + originPointSize * 2 <= originX) {
									originPoints[selectedPointIndex * 2 + rotateOffset].x = originX;
									pointX = x;
								}

								if (selectedPointIndex == 0 && originY + originPointSize * 2 <= originPoints[2].y
										|| selectedPointIndex == 1 && originPoints[0].y + originPointSize * 2 <= originY) {
									originPoints[selectedPointIndex * 2 + rotateOffset].y = originY;
									pointY = y;
								}
								// Corners 0 and 2 are what onDraw frames and what is saved, so
								// they are rederived after every move.
								originPoints[0] = new PointF(originPoints[3].x, originPoints[1].y);
								originPoints[2] = new PointF(originPoints[1].x, originPoints[3].y);
							}
							invalidate();

							break;
						// Release ends the drag; the handle stays put and its grey backing is
						// drawn again.
						case MotionEvent.ACTION_UP:
							isPointSelected = false;
							selectedPointIndex = -1;
							invalidate();
							break;
					}
				}

				// 資訊框選中
				else if (isInfoBoxSelected) {
					// A finger sliding out of the box cancels the selection; only an UP inside it
					// ends positioning.
					if ((infoBoxArea.contains(x, y))) {
						if (event.getAction() == MotionEvent.ACTION_UP) {// 放開手指 ,可開始校正
							// Enters the pen phase: the red frame and grey backings stop drawing
							// and handle 0 turns blue as the first pen target.
							isPositioningDone = true;
							isInfoBoxSelected = false;
							pointPaint[0].setColor(Color.BLUE);
							pointPaint[1].setColor(Color.BLACK);
							invalidate();
						}
					} else
						isInfoBoxSelected = false;
				}

				return true;
			}
		});
	}

	/**
	 * Returns 0 or 1 for the first handle whose hit box holds the point, so handle 0 wins where
	 * boxes overlap; -1 if neither.
	 */
	private int isPointSelected(float x, float y) {

		for (int i = 0; i < 2; i++) {
			if (Math.abs(x - originPoints[i * 2 + rotateOffset].x) <= originPointSize && Math.abs(y - originPoints[i * 2 + rotateOffset].y) <= originPointSize)
				return i;
		}
		return -1;
	}

	/**
	 * Needs originPoints and infoBoxArea from onSizeChanged. The two text lines sit above and
	 * below the info box centre, and their strings depend on the phase.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if (!isPositioningDone) {// 校正四邊形
			canvas.drawRect(originPoints[0].x, originPoints[0].y, originPoints[2].x, originPoints[2].y, originRectPaint);
		}

		for (int i = 0; i < pointPaint.length; i++)// 校正點
			drawPoint(canvas, i, pointPaint[i]);

		canvas.drawRoundRect(infoBoxArea, 20, 20, infoBoxPaint);// 資訊欄

		if (!isPositioningDone) {
			canvas.drawText(context.getString(R.string.str_calibration_position_info1), viewWidth / 2,
					(infoBoxArea.top + infoBoxArea.bottom) / 2 -Lib.intRatio(context, false, 10), textPaint);
			canvas.drawText(context.getString(R.string.str_calibration_position_info2), viewWidth / 2,
					(infoBoxArea.top + infoBoxArea.bottom) / 2+Lib.intRatio(context, false, 25), textPaint);
		} else {
			canvas.drawText(context.getString(R.string.str_calibration_neolab_cali_info1), viewWidth / 2,
					(infoBoxArea.top + infoBoxArea.bottom) / 2 -Lib.intRatio(context, false, 10), textPaint);
			canvas.drawText(context.getString(R.string.str_calibration_neolab_cali_info2), viewWidth / 2,
					(infoBoxArea.top + infoBoxArea.bottom) / 2+Lib.intRatio(context, false, 25), textPaint);
		}
	}

	/**
	 * Draws handle index as a crosshair: a grey square of side originPointSize behind it while
	 * positioning and not dragged, rings of radius 1/8, 2/8 and 3/8 of the size (10, 20, 30 for
	 * size 80, by integer division), and two lines of length originPointSize.
	 */
	private void drawPoint(Canvas canvas, int index, Paint pointPaint) {

		if (!isPositioningDone && selectedPointIndex != index) {// 點設定
			canvas.drawRoundRect(
					new RectF(originPoints[index * 2 + rotateOffset].x - originPointSize / 2,
							originPoints[index * 2 + rotateOffset].y - originPointSize / 2,
							originPoints[index * 2 + rotateOffset].x + originPointSize / 2,
							originPoints[index * 2 + rotateOffset].y + originPointSize / 2),
					10, 10, infoBoxPaint);
		}

		canvas.drawCircle(originPoints[index * 2 + rotateOffset].x, originPoints[index * 2 + rotateOffset].y, originPointSize / 8,
				pointPaint);
		canvas.drawCircle(originPoints[index * 2 + rotateOffset].x, originPoints[index * 2 + rotateOffset].y, originPointSize * 2 / 8,
				pointPaint);
		canvas.drawCircle(originPoints[index * 2 + rotateOffset].x, originPoints[index * 2 + rotateOffset].y, originPointSize * 3 / 8,
				pointPaint);

		canvas.drawLine(originPoints[index * 2 + rotateOffset].x - originPointSize / 2, originPoints[index * 2 + rotateOffset].y,
				originPoints[index * 2 + rotateOffset].x + originPointSize / 2, originPoints[index * 2 + rotateOffset].y, pointPaint);
		canvas.drawLine(originPoints[index * 2 + rotateOffset].x, originPoints[index * 2 + rotateOffset].y - originPointSize / 2,
				originPoints[index * 2 + rotateOffset].x, originPoints[index * 2 + rotateOffset].y + originPointSize / 2, pointPaint);
	}

	/**
	 * Each size change rebuilds paints, info box and handles, and restarts the pen count. Unsaved
	 * handles default to 15% and 85% of width and height; a 1000 by 600 view gives (150, 90) and
	 * (850, 510).
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		viewWidth = w;
		viewHeight = h;

		infoBoxArea = new RectF(Lib.intRatio(context, true, 20), Lib.intRatio(context, false, 10), viewWidth
				- Lib.intRatio(context, true, 20), Lib.intRatio(context, false, 100));
		sizeRate = viewWidth / 800f;

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(sizeRate * 25f);
		textPaint.setTextAlign(Paint.Align.CENTER);

		infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
		infoBoxPaint.setStyle(Paint.Style.FILL);

		SharedPreferences preferences = context.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);

		float firstX = preferences.getFloat("FIRST_POINT_X", viewWidth * 0.15f);
		float firstY = preferences.getFloat("FIRST_POINT_Y", viewHeight * 0.15f);
		float secondX = preferences.getFloat("SECOND_POINT_X", viewWidth * 0.85f);
		float secondY = preferences.getFloat("SECOND_POINT_Y", viewHeight * 0.85f);

		// All nine slots get objects, so penPoints entries are non-null when onPen writes them;
		// corners 0 to 3 are then replaced.
		for (int i = 0; i < originPoints.length; i++) {
			originPoints[i] = new PointF();
			penPoints[i]=new PointF();
		}
		// Saved values are pixel positions and are used without rescaling to the new size.
		originPoints[0] = new PointF(firstX, firstY);
		originPoints[1] = new PointF(secondX, firstY);
		originPoints[2] = new PointF(secondX, secondY);
		originPoints[3] = new PointF(firstX, secondY);

		// The previous bitmap is recycled before one of the new size is created.
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		bm = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.TRANSPARENT);
		canvas = new Canvas(bm);
		originCount = 0;

		invalidate();

		super.onSizeChanged(w, h, oldw, oldh);
	}


	/**
	 * Counts pen events only after positioning and before completion; a down then up on each
	 * handle in turn records the pen position for that corner.
	 */
	@Override
	public void onPen(PenEvent event) {

		if (isOriginEnd ||!isPositioningDone)
			return;

		switch (event.getAction()) {
		case PenEvent.ACTION_DOWN:// 筆按下
			if (!isStart) {
				isStart = true;
				if (originCount == 0)
					pointPaint[0].setColor(Color.RED);
				else
					pointPaint[1].setColor(Color.RED);

				invalidate();
			}
			break;
		case PenEvent.ACTION_UP:// 筆抬起
			if (!isStart) {
				return;
			}

			isStart = false;

			if (originCount == 0) {
				// First lift records the pen corner matching handle 0 and makes handle 1 the blue
				// target.
				penPoints[originCount+rotateOffset].x = event.getPenX();
				penPoints[originCount+rotateOffset].y = event.getPenY();
				pointPaint[0].setColor(Color.BLACK);
				pointPaint[1].setColor(Color.BLUE);
				originCount++;
				invalidate();

			} else {

				// Second lift records the corner matching handle 1.
				penPoints[2+rotateOffset].x = event.getPenX();
				penPoints[2+rotateOffset].y = event.getPenY();
				if(rotateOffset==0){
					// Unturned: corners 1 and 3 are completed from the 0 to 2 diagonal, as on
					// screen.
					penPoints[1].x=penPoints[2].x;
					penPoints[1].y=penPoints[0].y;
					penPoints[3].x=penPoints[0].x;
					penPoints[3].y=penPoints[2].y;

				}else{
					// Turned: the product's sign tells which way the 1 to 3 diagonal runs in pen
					// space. Corners 0 and 2 are then set as the other diagonal. For p1 (10,0) and
					// p3 (0,10) the product is -100, giving 0 (0,0) and 2 (10,10). For p1 (10,10)
					// and p3 (0,0) it is 100, giving 0 (10,0) and 2 (0,10).
					if((penPoints[3].x-penPoints[1].x)*(penPoints[3].y-penPoints[1].y)<0){
						penPoints[0].x=penPoints[3].x;
						penPoints[0].y=penPoints[1].y;
						penPoints[2].x=penPoints[1].x;
						penPoints[2].y=penPoints[3].y;
					}else{
						penPoints[0].x=penPoints[1].x;
						penPoints[0].y=penPoints[3].y;
						penPoints[2].x=penPoints[3].x;
						penPoints[2].y=penPoints[1].y;
					}
				}
				pointPaint[1].setColor(Color.BLACK);
				invalidate();
				originCount = 0;
				isOriginEnd=true;


				SharedPreferences sharedPreferences = getContext().getSharedPreferences("ORIGIN_SETTING",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Only corners 0 and 2 are saved; the screen pair seeds the handles next time
				// onSizeChanged runs.
				editor.putFloat("FIRST_POINT_X", originPoints[0].x);
				editor.putFloat("FIRST_POINT_Y", originPoints[0].y);
				editor.putFloat("SECOND_POINT_X", originPoints[2].x);
				editor.putFloat("SECOND_POINT_Y", originPoints[2].y);

				editor.putFloat("FIRST_PEN_X", penPoints[0].x);
				editor.putFloat("FIRST_PEN_Y", penPoints[0].y);
				editor.putFloat("SECOND_PEN_X", penPoints[2].x);
				editor.putFloat("SECOND_PEN_Y", penPoints[2].y);

				// commit writes synchronously, so the values are stored before NeoLabPenCtrl and
				// the listener are called.
				editor.commit();

				NeoLabPenCtrl.setOriginBaseData(originPoints[0].x, originPoints[0].y, originPoints[2].x, originPoints[2].y);
				NeoLabPenCtrl.setOriginPenData(penPoints[0].x, penPoints[0].y, penPoints[2].x, penPoints[2].y);
				// The listener must be set before the second pen lift, as it is called without a
				// null check.
				onOriginEventListener.onOriginDone();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Calibration has no use for pen type, sleep, button, page or connect callbacks.
	 */
	@Override
	public void onPenType(int type, int color, float penWidth) {}

	@Override
	public void onPenSleep() {}

	@Override
	public void onButtonPressed() {}

	@Override
	public void onButtonReleased() {}

	@Override
	public void onClosePenSleepAction() {}

	@Override
	public void onPageNaviAction(int code) {
	}

	@Override
	public void onBTPenConnected(PenControl.PEN_TYPE penType) {
	}

	/**
	 * Only a NeoLab disconnect aborts: once the info dialog is dismissed, onOriginCancel runs.
	 */
	@Override
	public void onBTPenDisconnected(PenControl.PEN_TYPE penType) {
		if (penType == PenControl.PEN_TYPE.NEOLAB) {
			UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_neolab_pen_disconnected)).setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					onOriginEventListener.onOriginCancel();
				}
			});
		}
	}

	@Override
	public void isConnected(boolean isConnected) {

	}

	public void setOnOriginEventListener(OnOriginEventListener onOriginEventListener) {
		this.onOriginEventListener = onOriginEventListener;
	}

	/**
	 * onOriginDone follows saving and handing over the data; onOriginCancel follows the
	 * pen-disconnected dialog.
	 */
	public interface OnOriginEventListener {
		void onOriginDone();

		void onOriginCancel();
	}
}
