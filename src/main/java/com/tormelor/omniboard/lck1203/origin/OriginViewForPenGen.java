/*
 * A translucent full-screen overlay that calibrates a pen against screen coordinates in two
 * phases. First the user drags two target markers, the top-left and bottom-right corners of a red
 * rectangle, by touch, then taps the info box to end positioning. Then PenService events take
 * over: pen down on the waiting target turns it red and pen up records the pen coordinates. After
 * the second target, the other two corners are derived, screen and pen corners are saved under
 * "ORIGIN_SETTING", handed to PenGenPenCtrl, and the listener is told. The points, info box and
 * paints are built in onSizeChanged, which touch handling and drawing rely on.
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
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.UtilDialog;

public class OriginViewForPenGen extends View implements PenService.OnPenEventListener{
    private Context context;
    /**
     * Set on pen down while a target waits and cleared on pen up, so repeated downs do not recolor
     * and an up without a prior down is ignored.
     */
    private boolean isStart = false;
    /**
     * Last touch position used as the base for drag deltas; each axis is updated only when that
     * axis's move was accepted.
     */
    private float pointX, pointY;

    /**
     * One paint per target whose color shows its state: green while positioning, blue while
     * waiting for the pen, red while the pen is down, black once recorded.
     */
    private Paint[] pointPaint = new Paint[2];
    private Paint originRectPaint;

    /**
     * Which target the pen phase is on: 0 for the first, 1 for the second; reset to 0 when
     * calibration ends and on every resize.
     */
    private int originCount = 0;
    /**
     * Screen corners clockwise from top-left: 0 top-left, 1 top-right, 2 bottom-right, 3
     * bottom-left; only 0 and 2 are dragged, as target index times two.
     */
    private PointF[] originPoints = new PointF[9];
    /**
     * Pen coordinates in the same corner order as originPoints.
     */
    private PointF[] penPoints = new PointF[9];

    /**
     * Marker size in pixels: the touch hit area reaches this far from the center, while the drawn
     * marker reaches half of it.
     */
    private int originPointSize;

    private int viewWidth, viewHeight;
    /**
     * View width over 800, used to scale text; a 1600 px wide view gives 2, so text size 50.
     */
    private float sizeRate = 1f;

    /**
     * Switches from touch dragging to the pen phase; once true, touches no longer move markers and
     * the info box tap is no longer armed.
     */
    private boolean isPositioningDone = false;
    private RectF infoBoxArea;
    private boolean isPointSelected = false;
    private boolean isInfoBoxSelected = false;
    /**
     * Target being dragged, 0 or 1, or -1 when none.
     */
    private int selectedPointIndex = -1;
    private Paint textPaint = new Paint();
    private Paint infoBoxPaint = new Paint();

    private Bitmap bm;
    private Canvas canvas;

    /**
     * Once true, onPen ignores every event, so a finished calibration cannot be overwritten.
     */
    private boolean isOriginEnd = false;

    private OnOriginEventListener onOriginEventListener;

    public OriginViewForPenGen(Context context) {
        super(context);
        setBackgroundColor(Color.argb(50, 0, 0, 0));

        this.context = context;

        for(int i = 0; i < pointPaint.length; i++) {
            pointPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            pointPaint[i].setStrokeWidth(1);
            pointPaint[i].setStyle(Paint.Style.STROKE);
            pointPaint[i].setColor(Color.GREEN);
        }

        originRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        originRectPaint.setStrokeWidth(1);
        originRectPaint.setStyle(Paint.Style.STROKE);
        originRectPaint.setColor(Color.RED);

        originPointSize = Lib.intRatio(context, true, 80);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // The hit test runs on every event, but only a down selects; moves and ups use the
                // selection made at down.
                int index = isPointSelected(x, y);
                int action = event.getAction();

                // A down on a marker takes priority over the info box; a down inside the box arms
                // a tap that only counts while positioning.
                if(action == MotionEvent.ACTION_DOWN && index >= 0) {
                    isPointSelected = true;
                    selectedPointIndex = index;
                } else if(action == MotionEvent.ACTION_DOWN && !isPositioningDone && infoBoxArea.contains(x, y))
                    isInfoBoxSelected = true;

                if(isPointSelected && !isPositioningDone) {          //누른 포인트가 있을 경우 해당 포인트를 옴직임.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            pointX = x;
                            pointY = y;

                            // On down the marker jumps so its center sits originPointSize above
                            // the finger, keeping it visible. For the second target this is
                            // skipped if it would come within 2*size of the first: with size 80
                            // and first y 100, a press at y 300 gives 100+160=260 > 220, so it
                            // stays put.
                            if(selectedPointIndex == 1 && originPoints[0].y + originPointSize * 2 > y - originPointSize)
                                break;

                            originPoints[selectedPointIndex * 2].y = y - originPointSize;
                            invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Candidate position is the marker moved by the finger's delta since
                            // the last accepted position.
                            float tempX = originPoints[selectedPointIndex * 2].x + (x - pointX);
                            float tempY = originPoints[selectedPointIndex * 2].y + (y - pointY);

                            // Keeps the first target at least 2*size left of the second; with size
                            // 80 and second x 600, the first can reach x 440 at most.
                            if((selectedPointIndex == 0 && tempX + originPointSize * 2 <= originPoints[2].x) ||
                                    (selectedPointIndex == 1 && originPoints[0].x + originPointSize * 2 <= tempX)) {
                                originPoints[selectedPointIndex * 2].x = tempX;
                                pointX = x;
                            }

                            // The same 2*size gap is enforced vertically, independently of x, so a
                            // marker can slide along one axis while blocked on the other.
                            if((selectedPointIndex == 0 && tempY + originPointSize * 2 <= originPoints[2].y) ||
                                    (selectedPointIndex == 1 && originPoints[0].y + originPointSize * 2 <= tempY)) {
                                originPoints[selectedPointIndex * 2].y = tempY;
                                pointY = y;
                            }
                            invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            isPointSelected = false;
                            selectedPointIndex = -1;
                            invalidate();
                            break;
                    }
                } else if(isInfoBoxSelected) {
                    if(infoBoxArea.contains(x, y)) {
                        if(action == MotionEvent.ACTION_UP) {
                            isPositioningDone = true;
                            isInfoBoxSelected = false;
                            pointPaint[0].setColor(Color.BLUE);
                            pointPaint[1].setColor(Color.BLACK);
                            invalidate();
                        }
                    } else
                        isInfoBoxSelected = false;
                }
                // Every touch is consumed so nothing below the overlay receives it.
                return true;
            }
        });
    }

    //터치 좌표가 두 기준점 중 어느 것을 누른 건지 검사함. 없으면 -1.
    private int isPointSelected(float x, float y) {
        int index = -1;
        for(int i = 0; i < 2; i++)
            if((Math.abs(x - originPoints[(i * 2)].x) <= originPointSize &&
                    Math.abs(y - originPoints[(i * 2)].y) <= originPointSize)) {
                index = i;
                break;
            }

        return index;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The red rectangle between the two targets is shown only while positioning.
        if(!isPositioningDone)
            canvas.drawRect(originPoints[0].x, originPoints[0].y, originPoints[2].x, originPoints[2].y, originRectPaint);

        for(int i = 0; i < pointPaint.length; i++)
            drawPoint(canvas, i, pointPaint[i]);

        canvas.drawRoundRect(infoBoxArea, 20, 20, infoBoxPaint);
        // The instruction text centers on the view width, with two lines placed just above and
        // below the middle of the info box.
        if(!isPositioningDone) {
            canvas.drawText(context.getString(R.string.str_calibration_position_info1), viewWidth / 2, (infoBoxArea.top + infoBoxArea.bottom) / 2 - Lib.intRatio(context, false, 10), textPaint);
            canvas.drawText(context.getString(R.string.str_calibration_position_info2), viewWidth / 2, (infoBoxArea.top + infoBoxArea.bottom) / 2 + Lib.intRatio(context, false, 25), textPaint);
        } else {
            canvas.drawText(context.getString(R.string.str_calibration_pengen_cali_info1), viewWidth / 2, (infoBoxArea.top + infoBoxArea.bottom) / 2 - Lib.intRatio(context, false, 10), textPaint);
            canvas.drawText(context.getString(R.string.str_calibration_pengen_cali_info2), viewWidth / 2, (infoBoxArea.top + infoBoxArea.bottom) / 2 + Lib.intRatio(context, false, 25), textPaint);
        }
    }

    private void drawPoint(Canvas canvas, int index, Paint pointPaint) {
        // A grey backing square is drawn during positioning except under the marker being dragged.
        if(!isPositioningDone && selectedPointIndex != index)
            canvas.drawRoundRect(new RectF((originPoints[index * 2].x - originPointSize / 2), (originPoints[index * 2].y - originPointSize / 2), (originPoints[index * 2].x + originPointSize / 2), (originPoints[index * 2].y + originPointSize / 2)), 10, 10, infoBoxPaint);

        // Circles of radius 1/8, 2/8 and 3/8 of the size plus a crosshair spanning the size;
        // integer division, so size 80 gives radii 10, 20 and 30.
        canvas.drawCircle(originPoints[index * 2].x, originPoints[index * 2].y, originPointSize / 8, pointPaint);
        canvas.drawCircle(originPoints[index * 2].x, originPoints[index * 2].y, originPointSize * 2 / 8, pointPaint);
        canvas.drawCircle(originPoints[index * 2].x, originPoints[index * 2].y, originPointSize * 3 / 8, pointPaint);
        canvas.drawLine(originPoints[index * 2].x - originPointSize / 2, originPoints[index * 2].y, originPoints[index * 2].x + originPointSize / 2, originPoints[index * 2].y, pointPaint);
        canvas.drawLine(originPoints[index * 2].x, originPoints[index * 2].y - originPointSize / 2, originPoints[index * 2].x, originPoints[index * 2].y + originPointSize / 2, pointPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        infoBoxArea = new RectF(Lib.intRatio(context, true, 20), Lib.intRatio(context, false, 10), viewWidth - Lib.intRatio(context, true, 20), Lib.intRatio(context, false, 100));
        // Layout, paints, points and bitmap are all rebuilt on each resize, so an in-progress drag
        // or pen calibration is lost and restarts from saved values.
        sizeRate = viewWidth / 800f;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(25 * sizeRate);
        textPaint.setTextAlign(Paint.Align.CENTER);

        infoBoxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoBoxPaint.setColor(Color.argb(200, 100, 100, 100));
        infoBoxPaint.setStyle(Paint.Style.FILL);

        SharedPreferences pref = context.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);

        // Saved corners from the last calibration, or defaults at 15% and 85% of the view: a
        // 1000x600 view gives (150,90) and (850,510).
        float x1 = pref.getFloat("FIRST_POINT_X", viewWidth * 0.15f);
        float y1 = pref.getFloat("FIRST_POINT_Y", viewHeight * 0.15f);
        float x2 = pref.getFloat("SECOND_POINT_X", viewWidth * 0.85f);
        float y2 = pref.getFloat("SECOND_POINT_Y", viewHeight * 0.85f);

        for(int i = 0; i < originPoints.length; i++) {
            originPoints[i] = new PointF();
            penPoints[i] = new PointF();
        }

        // Corners 1 and 3 are built from the two saved corners, so the four always form an
        // axis-aligned rectangle.
        originPoints[0] = new PointF(x1, y1);
        originPoints[1] = new PointF(x2, y1);
        originPoints[2] = new PointF(x2, y2);
        originPoints[3] = new PointF(x1, y2);

        // The previous bitmap is recycled before a new one the size of the view is created.
        if(bm != null && !bm.isRecycled()) {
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
     * Button, sleep, navigation, pen type and connect callbacks take no part in calibration and do
     * nothing.
     */
    @Override
    public void onButtonPressed() {

    }

    @Override
    public void onButtonReleased() {

    }

    @Override
    public void onClosePenSleepAction() {

    }

    @Override
    public void onPageNaviAction(int nNaviNum) {

    }

    @Override
    public void onPenType(int penType, int color, float penWidth) {

    }

    @Override
    public void onPen(PenEvent penEvent) {
        // Pen events count only after positioning ends and before calibration finishes.
        if(!isOriginEnd && isPositioningDone) {
            int action = penEvent.getAction();

            switch (action) {
                //pen down
                case PenEvent.ACTION_DOWN:
                    // Pen down marks the waiting target red: target 0 when originCount is 0,
                    // otherwise target 1.
                    if(!isStart) {
                        isStart = true;
                        if(originCount == 0)
                            pointPaint[0].setColor(Color.RED);
                        else
                            pointPaint[1].setColor(Color.RED);

                        invalidate();
                    }
                    break;
                // The release branch is labelled with MotionEvent.ACTION_UP and records the pen
                // position for the current target.
                case MotionEvent.ACTION_UP:
                    if(isStart) {
                        isStart = false;

                        if(originCount == 0) {
                            penPoints[originCount].x = penEvent.getPenX();
                            penPoints[originCount].y = penEvent.getPenY();

                            pointPaint[0].setColor(Color.BLACK);
                            pointPaint[1].setColor(Color.BLUE);

                            originCount++;
                            invalidate();
                        } else {
                            // The second pen point is the bottom-right corner; the other two mix
                            // both readings: first pen (10,20) and second (300,400) give top-right
                            // (300,20) and bottom-left (10,400).
                            penPoints[2].x = penEvent.getPenX();
                            penPoints[2].y = penEvent.getPenY();
                            penPoints[1].x = penEvent.getPenX();
                            penPoints[1].y = penPoints[0].y;
                            penPoints[3].x = penPoints[0].x;
                            penPoints[3].y = penEvent.getPenY();

                            pointPaint[1].setColor(Color.BLACK);
                            // Screen corners 1 and 3 are rebuilt because dragging moved only
                            // corners 0 and 2.
                            originPoints[1] = new PointF(originPoints[2].x, originPoints[0].y);
                            originPoints[3] = new PointF(originPoints[0].x, originPoints[2].y);

                            invalidate();
                            originCount = 0;
                            isOriginEnd = true;

                            // The same keys as onSizeChanged, so the next calibration starts with
                            // the markers where this one ended; commit writes synchronously before
                            // the data is passed on.
                            SharedPreferences pref = getContext().getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putFloat("FIRST_POINT_X", originPoints[0].x);
                            editor.putFloat("FIRST_POINT_Y", originPoints[0].y);
                            editor.putFloat("SECOND_POINT_X", originPoints[2].x);
                            editor.putFloat("SECOND_POINT_Y", originPoints[2].y);
                            editor.putFloat("FIRST_PEN_X", penPoints[0].x);
                            editor.putFloat("FIRST_PEN_Y", penPoints[0].y);
                            editor.putFloat("SECOND_PEN_X", penPoints[2].x);
                            editor.putFloat("SECOND_PEN_Y", penPoints[2].y);
                            editor.commit();

                            PenGenPenCtrl.setOriginBaseData(originPoints[0].x, originPoints[0].y, originPoints[2].x, originPoints[2].y);
                            PenGenPenCtrl.setOriginPenData(penPoints[0].x, penPoints[0].y, penPoints[2].x, penPoints[2].y);

                            // The listener has to be set before calibration finishes, or this call
                            // has no target.
                            onOriginEventListener.onOriginDone();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBTPenConnected(PenControl.PEN_TYPE _penType) {

    }

    @Override
    public void onBTPenDisconnected(PenControl.PEN_TYPE _penType) {
        // Only a PENGEN disconnect cancels calibration, once the user dismisses the dialog.
        if(_penType == PenControl.PEN_TYPE.PENGEN) {
            // the SDK reports from its own thread; the dialog is shown on the UI thread
            post(new Runnable() { @Override public void run() {
            UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_pengen_pen_disconnected_msg)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onOriginEventListener.onOriginCancel();
                }
            });
            } });
        }
    }

    @Override
    public void onPenSleep() {

    }

    @Override
    public void isConnected(boolean con) {

    }

    /**
     * Callbacks for the host: done after both targets are recorded and saved, cancel after a
     * disconnect dialog is dismissed.
     */
    public interface OnOriginEventListener {
        void onOriginDone();
        void onOriginCancel();
    }

    public void setOnOriginEventListener(OnOriginEventListener onOriginEventListener) {
        this.onOriginEventListener = onOriginEventListener;
    }
}
