/*
 * Builds a pen settings panel: three PenItemCv tool icons (pencil, highlighter and eraser with
 * serials 0, 1 and 2), a PenSeekerBarCv for size, and a circle previewing that size drawn over the
 * children. Each tool's press listener clears the other two so only one stays highlighted, and
 * reports a type only when it differs from currentSelectedPenSN. The seek bar resizes the preview
 * circle on every touch step but reports onChangedPenRadius only on release. The panel consumes
 * every touch that reaches it.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;

public class PenSelecterRefineCv extends FrameLayout {
    private FrameLayout.LayoutParams rootParams;

    private PenItemCv pencilItemCv;
    private PenItemCv highPenItemCv;
    private PenItemCv eraserItemCv;
    private PenSeekerBarCv penSeekerBarCv;
    private Paint circlePaint;
    private float circleRadius;

    /**
     * Serial of the last type reported to the listener; it starts at 0 to match the pencil, which
     * is created already pressed.
     */
    private int currentSelectedPenSN;
    private OnSelecterListener onSelecterListener;

    /**
     * left and top become the panel's margins in its FrameLayout parent; the children take margins
     * inside the panel.
     */
    public PenSelecterRefineCv(Context context, int left, int top) {
        super(context);
        rootParams = null;
        pencilItemCv = null;
        highPenItemCv = null;
        eraserItemCv = null;
        penSeekerBarCv = null;
        circlePaint = null;
        circleRadius = 1.0F;
        currentSelectedPenSN = 0;
        rootParams = new FrameLayout.LayoutParams(Lib.intRatio(context, true, 286), Lib.intRatio(context, false, 118));
        rootParams.setMargins(left, top, 0, 0);
        this.setLayoutParams(rootParams);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pen_bg));
        // Only the pencil starts pressed, in line with currentSelectedPenSN of 0, so no type
        // change is reported at start-up.
        pencilItemCv = new PenItemCv(context, R.drawable.p_pencil, 0, Lib.intRatio(context, true, 26), Lib.intRatio(context, false, 14), true);
        highPenItemCv = new PenItemCv(context, R.drawable.p_highlighter, 1, Lib.intRatio(context, true, 82), Lib.intRatio(context, false, 14), false);
        eraserItemCv = new PenItemCv(context, R.drawable.p_eraser, 2, Lib.intRatio(context, true, 138), Lib.intRatio(context, false, 14), false);
        penSeekerBarCv = new PenSeekerBarCv(context, Lib.intRatio(context, true, 10), Lib.intRatio(context, false, 64));
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.addView(pencilItemCv);
        this.addView(highPenItemCv);
        this.addView(eraserItemCv);
        this.addView(penSeekerBarCv);
        // The three press listeners are the same apart from which two siblings they clear.
        pencilItemCv.setOnPenItemPressListener(new PenItemCv.PenItemPressListener() {
            @Override
            public void onPenItemPress(int itemSerialNumber, MotionEvent event, boolean isPressed) {
                MyLog.v("UI", "[PRESS]Pen Icon, highlight, eraser is press false");
                // setItemPressed does not redraw, so each cleared sibling is invalidated explicitly.
                PenSelecterRefineCv.this.highPenItemCv.setItemPressed(false);
                PenSelecterRefineCv.this.highPenItemCv.invalidate();
                PenSelecterRefineCv.this.eraserItemCv.setItemPressed(false);
                PenSelecterRefineCv.this.eraserItemCv.invalidate();
                // Type changes are reported only on a release (ACTION_UP) or on the
                // null event from forceClick, and only when the serial differs from
                // currentSelectedPenSN, so picking the current pen again stays silent.
                if (PenSelecterRefineCv.this.onSelecterListener != null && (event == null || event.getAction() == MotionEvent.ACTION_UP) && PenSelecterRefineCv.this.currentSelectedPenSN != itemSerialNumber) {
                    PenSelecterRefineCv.this.currentSelectedPenSN = itemSerialNumber;
                    PenSelecterRefineCv.this.onSelecterListener.onChangedPenType(itemSerialNumber);
                }

            }
        });
        this.highPenItemCv.setOnPenItemPressListener(new PenItemCv.PenItemPressListener() {
            @Override
            public void onPenItemPress(int itemSerialNumber, MotionEvent event, boolean isPressed) {
                MyLog.v("UI", "[PRESS]High Pen Icon, pencil, eraser is press false");
                PenSelecterRefineCv.this.pencilItemCv.setItemPressed(false);
                PenSelecterRefineCv.this.pencilItemCv.invalidate();
                PenSelecterRefineCv.this.eraserItemCv.setItemPressed(false);
                PenSelecterRefineCv.this.eraserItemCv.invalidate();
                if (PenSelecterRefineCv.this.onSelecterListener != null && (event == null || event.getAction() == MotionEvent.ACTION_UP) && PenSelecterRefineCv.this.currentSelectedPenSN != itemSerialNumber) {
                    PenSelecterRefineCv.this.currentSelectedPenSN = itemSerialNumber;
                    PenSelecterRefineCv.this.onSelecterListener.onChangedPenType(itemSerialNumber);
                }

            }
        });
        this.eraserItemCv.setOnPenItemPressListener(new PenItemCv.PenItemPressListener() {
            @Override
            public void onPenItemPress(int itemSerialNumber, MotionEvent event, boolean isPressed) {
                MyLog.v("UI", "[PRESS]Eraser Icon, pencil, highlight is press false");
                PenSelecterRefineCv.this.pencilItemCv.setItemPressed(false);
                PenSelecterRefineCv.this.pencilItemCv.invalidate();
                PenSelecterRefineCv.this.highPenItemCv.setItemPressed(false);
                PenSelecterRefineCv.this.highPenItemCv.invalidate();
                if (PenSelecterRefineCv.this.onSelecterListener != null && (event == null || event.getAction() == MotionEvent.ACTION_UP) && PenSelecterRefineCv.this.currentSelectedPenSN != itemSerialNumber) {
                    PenSelecterRefineCv.this.currentSelectedPenSN = itemSerialNumber;
                    PenSelecterRefineCv.this.onSelecterListener.onChangedPenType(itemSerialNumber);
                }

            }
        });
        this.penSeekerBarCv.setOnIndicatorChangeListener(new PenSeekerBarCv.OnIndicatorChangeListener() {
            @Override
            public void onIndicatorChange(float radius, MotionEvent event) {
                // circleRadius follows the bar live; the value arrives already clamped to at least
                // 1 by the seek bar.
                PenSelecterRefineCv.this.circleRadius = radius;
                // The event is not null-checked because the seek bar passes its touch event on
                // each call; drags update only the preview, and the listener hears the size once,
                // at release.
                if (PenSelecterRefineCv.this.onSelecterListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    PenSelecterRefineCv.this.onSelecterListener.onChangedPenRadius(radius);
                }

                // Invalidating the panel repaints the preview circle through draw.
                PenSelecterRefineCv.this.invalidate();
            }
        });
    }

    public void setOnSelecterListener(PenSelecterRefineCv.OnSelecterListener onSelecterListener) {
        this.onSelecterListener = onSelecterListener;
    }

    /**
     * draw is overridden rather than onDraw so the circle is painted after the background and
     * children, on top of them.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // The circle is centred 237 units from the left and 2 units above the vertical middle of
        // the 118-unit-high panel.
        canvas.drawCircle(Lib.floatRatio(this.getContext(), true, 237.0F),
                Lib.floatRatio(this.getContext(), false, 118.0F) / 2.0F - Lib.floatRatio(this.getContext(), false, 2.0F), this.circleRadius, this.circlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consuming touches stops taps on empty panel areas from reaching views behind it;
        // the child items still receive their own touches first.
        return true;
    }

    public PenSeekerBarCv getPenSeekerBarCv() {
        return this.penSeekerBarCv;
    }

    public void setPenSeekerBarCv(PenSeekerBarCv penSeekerBarCv) {
        this.penSeekerBarCv = penSeekerBarCv;
    }

    /**
     * Sets the preview only; it neither notifies the listener nor moves the seek-bar indicator.
     */
    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
        this.invalidate();
    }

    /**
     * rootParams is reused, so the panel size set in the constructor is kept while the margins
     * change.
     */
    public void setViewPosition(int left, int top) {
        this.rootParams.setMargins(left, top, 0, 0);
        this.setLayoutParams(this.rootParams);
    }

    /**
     * Codes 1, 2 and 3 select pencil, highlighter and eraser through forceClick, and any other
     * value does nothing. A tool that is already pressed ignores the call, so no change is
     * reported for it.
     */
    public void forceSelectPenType(int penType) {
        switch (penType) {
            case 1:
                this.pencilItemCv.forceClick();
               break;

            case 2:
                this.highPenItemCv.forceClick();
               break;

            case 3:
                this.eraserItemCv.forceClick();
        }

    }

    /**
     * onChangedPenType receives the PenItemCv serial number (0, 1 or 2); onChangedPenRadius
     * receives the clamped seek-bar radius on release.
     */
    public interface OnSelecterListener {
        void onChangedPenType(int penType);
        void onChangedPenRadius(float radius);
    }
}
