/*
 * Runs a four-point calibration for a Legato pen, showing one target at a time at the corners of a
 * rectangle inset 15% from each view edge. onPen moves through top-left, top-right, bottom-right
 * and bottom-left, storing each pen-up position beside its screen target. After the fourth reading
 * both coordinate arrays go out in a broadcast and the listener is told calibration is done, while
 * a pen disconnect instead cancels through the listener after a dialog. onSizeChanged must run
 * first, because it computes the targets and the bitmap that onDraw needs.
 */
package com.tormelor.omniboard.lck1203.origin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.tormelor.omniboard.lck1203.forSmartPhone.PenEvent;
import com.tormelor.omniboard.lck1203.forSmartPhone.PenService;
import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.util.UtilDialog;

public class OriginViewForLegato extends View implements PenService.OnPenEventListener {
    /**
     * OriginViewForLegato Listener
     */
    public interface OnOriginEventListener {
        public void onOriginDone();
        public void onOriginCancel();
    }
    private OnOriginEventListener onOriginEventListener;

    private int viewWidth;
    private int viewHeight;

    private Bitmap bm;
    private Canvas canvas;

    /**
     * Index of the target waiting for its pen reading, from 0 to 3.
     */
    private int originCount = 0;

    /**
     * State of the single crosshair on screen: red while the pen is down on it, blue otherwise.
     */
    private boolean isVisiblePointSelected;
    private float visiblePointX;
    private float visiblePointY;
    private Paint visiblePointPaint;

    /**
     * Screen targets as x,y pairs in the order top-left, top-right, bottom-right, bottom-left;
     * target n is at indices 2n and 2n+1.
     */
    private float[] originPoints = new float[8];
    /**
     * Pen readings in the same layout as originPoints.
     */
    private float[] penPoints = new float[8];

    private boolean isStart = false;
    private boolean isOriginEnd = false;
    /**
     * Set on the first reported disconnect and never cleared, so the dialog and the cancel happen
     * at most once per view.
     */
    private boolean isPenLost = false;

    private Paint textPaint;
    private Paint linePaint;

    public OriginViewForLegato(Context context) {
        super(context);

        setBackgroundColor(Color.argb(50, 0, 0, 0));

        visiblePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        visiblePointPaint.setStrokeWidth(1f);
        visiblePointPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(20f);
        textPaint.setColor(Color.BLACK);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(1f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
    }

    /**
     * Visible Point
     * @param x : x position
     * @param y : y position
     * @param isSelected : is selected point
     */
    private void visiblePoint(float x, float y, boolean isSelected) {
        // The one place that moves the crosshair; each call requests a redraw.
        visiblePointX = x;
        visiblePointY = y;
        isVisiblePointSelected = isSelected;
        invalidate();
    }

    /**
     * PenService Listener (Function : get pen information)
     */
    @Override
    public void onPen(PenEvent event) {
        // Once all four readings are taken, further pen events are ignored.
        if(!isOriginEnd) {
            int eventType = event.getAction();
            if (eventType == PenEvent.ACTION_DOWN) { // pen down
                if (!isStart) {
                    isStart = true;

                    // A pen down turns the current target red; isStart ignores repeated downs
                    // until the matching up.
                    if(originCount == 0) {
                        visiblePoint(originPoints[0], originPoints[1], true);
                    }else if(originCount == 1) {
                        visiblePoint(originPoints[2], originPoints[3], true);
                    }else if(originCount == 2) {
                        visiblePoint(originPoints[4], originPoints[5], true);
                    }else if(originCount == 3) {
                        visiblePoint(originPoints[6], originPoints[7], true);
                    }
                }
            } else if (eventType == PenEvent.ACTION_UP) { // pen up
                if (isStart) {
                    isStart = false;
                    // The reading goes into the current target's slot, and the crosshair then
                    // moves to the next target in blue.
                    penPoints[originCount * 2] = event.getPenX();
                    penPoints[originCount * 2 + 1] = event.getPenY();
                    if(originCount == 0) {
                        visiblePoint(originPoints[2], originPoints[3], false);
                    }else if(originCount == 1) {
                        visiblePoint(originPoints[4], originPoints[5], false);
                    }else if(originCount == 2) {
                        visiblePoint(originPoints[6], originPoints[7], false);
                    }else if(originCount == 3) {
                        // Any NaN reading aborts before broadcasting and restarts at the first
                        // target, so every reading is taken again.
                        for(float point : penPoints) {
                            if(Float.isNaN(point)) {
                                originCount = 0;
                                visiblePoint(originPoints[0], originPoints[1], false);
                                return;
                            }
                        }

                        // Both eight-float arrays travel as extras of this broadcast action to
                        // whichever receiver handles it.
                        Intent intent = new Intent("tormelor.android.action_usb_origin");
                        intent.putExtra("ORIGIN_POINTS", originPoints);
                        intent.putExtra("PEN_POINTS", penPoints);
                        getContext().sendBroadcast(intent);

                        // originCount resets and isOriginEnd blocks further readings before the
                        // listener is told.
                        originCount = 0;
                        isOriginEnd = true;
                        onOriginEventListener.onOriginDone();
                        invalidate();
                        return;
                    }

                    // Advances only after a recorded reading, so the target index follows pen-up
                    // events one to one.
                    originCount++;
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view is painted white, then the bitmap, then one crosshair: circles of radius 10, 20
        // and 30 and a cross reaching 40 pixels to each side.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bm, 0, 0, null);

        if(isVisiblePointSelected) {
            visiblePointPaint.setColor(Color.RED);
        }else {
            visiblePointPaint.setColor(Color.BLUE);
        }
        canvas.drawCircle(visiblePointX, visiblePointY, 10, visiblePointPaint);
        canvas.drawCircle(visiblePointX, visiblePointY, 10 * 2, visiblePointPaint);
        canvas.drawCircle(visiblePointX, visiblePointY, 10 * 3, visiblePointPaint);

        canvas.drawLine(visiblePointX - 10 * 4, visiblePointY, visiblePointX + 10 * 4, visiblePointY, visiblePointPaint);
        canvas.drawLine(visiblePointX, visiblePointY - 10 * 4, visiblePointX, visiblePointY + 10 * 4, visiblePointPaint);
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        viewWidth = xNew;
        viewHeight = yNew;

        // Default Origin Points
        float firstPointX = viewWidth * 0.15f;
        float firstPointY = viewHeight * 0.15f;
        float secondPointX = viewWidth * 0.85f;
        float secondPointY = viewHeight * 0.85f;
        // Rebuilt on every size change, so a change mid-calibration restarts at the first target;
        // penPoints keeps its old values until they are overwritten.
        originPoints = new float[]{ firstPointX, firstPointY, secondPointX, firstPointY,
                secondPointX, secondPointY, firstPointX, secondPointY };

        if(bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        bm = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bm);

        originCount = 0;
        visiblePoint(originPoints[0], originPoints[1], false);
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    /**
     * Set OnOriginEventListener (interface)
     * @param onOriginEventListener -
     */
    public void setOnOriginEventListener(OnOriginEventListener onOriginEventListener) {
        this.onOriginEventListener = onOriginEventListener;
    }

    /**
     * PenService Listener
     */
    @Override
    public void onClosePenSleepAction() {
    }

    @Override
    public void onButtonPressed() {
    }

    @Override
    public void onButtonReleased() {
    }

    @Override
    public void onPenSleep() {
    }

    @Override
    public void isConnected(boolean isConnected) {
        // Losing the pen cancels calibration once, after the user dismisses the dialog.
        if(!isConnected && !isPenLost) {
            isPenLost = true;
            UtilDialog.showInfoDialog(getContext(), null, getContext().getString(R.string.str_legato_pen_disconnected)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onOriginEventListener.onOriginCancel();
                }
            });
        }
    }

    @Override
    public void onPenType(int type, int color, float penWidth) {}

    @Override
    public void onBTPenConnected(PenControl.PEN_TYPE type) {

    }

    @Override
    public void onBTPenDisconnected(PenControl.PEN_TYPE type) {

    }

    @Override
    public void onPageNaviAction(int naviCode) {
    }
}
