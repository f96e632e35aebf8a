/*
 * Paint subclass that turns touch events into smooth strokes drawn straight onto a supplied
 * Canvas. penStart records the first point, each penMove draws quadratic segments through
 * midpoints of consecutive samples, and penEnd draws the last piece to the lift point. Each move
 * and end call returns the dirty rectangle to redraw. setCanvas must be called before penMove or
 * penEnd draw.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.tormelor.omniboard.lck1203.util.MyLog;

public class PenEngine extends Paint {


    public final static float SIZE_1 = 1.1f;
    public final static float SIZE_2 = 3.5f;
    public final static float SIZE_3 = 5.5f;
    public final static float SIZE_4 = 7.5f;

    protected Path path;
    protected RectF bounds;
    protected Rect rect;
    protected float quadX;
    protected float quadY;
    protected float startX;
    protected float startY;
    /**
     * Stays -1 for saveIndex until setSaveable stores a value.
     */
    private int index = -1;
    protected Canvas canvas;
    private boolean drawLock = false;
    private Context context;

    public PenEngine(Context c) {

        context = c;
        setFlags(Paint.ANTI_ALIAS_FLAG);
        // 도형이나 패스를 그릴 경우 가장자리를 얼마나 채울 것인가
        setStyle(Paint.Style.STROKE);
        // 선 끝부분 처리 방법
        setStrokeCap(Paint.Cap.ROUND);
        // 선과 선이 만나는 모서리 처리 방법
        setStrokeJoin(Paint.Join.ROUND);

        path = new Path();
        bounds = new RectF();
        rect = new Rect();

        // 필기선 두께
        setStrokeWidth(SIZE_1);    // 현재 굵기 1
        setColor(Color.BLACK);     // black
        setStrokeWidth(1f);        // 필기선 두께 : 1pt

    }

    public void setSaveable(int n) {
        index = n;
    }

    public int saveIndex() {
        return index;
    }

    public void setCanvas(Canvas c) {
        canvas = c;
    }

    public void penStart(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        quadX = x;
        quadY = y;

        startX = x;
        startY = y;

        // Marks a stroke as in progress, so penMove draws instead of restarting.
        drawLock = true;
    }

    /**
     * path 를 비워주고 다시 그린다. 이전 좌표를 기억해서. 움직이는 좌표까지 그린다.
     * <p/>
     * 히스토리의 사이즈를 하나도 건너띄지 않고 그린다.
     * 변수에 직전까지의 좌표를 계속 들고 다닌다.
     */
    public Rect penMove(MotionEvent event) {

        if (drawLock) {

            float x = event.getX();
            float y = event.getY();

            // A start stored exactly at (0,0) counts as missing, and the previous rect is returned
            // unchanged.
            if (startX == 0 && startY == 0) {
                MyLog.e("DEBUG", "penStart를 받지 못했다.");
                return rect;
            }

            // The path holds only this event's segments, starting from the last midpoint, because
            // earlier ones are already on the canvas.
            path.rewind();
            path.moveTo(quadX, quadY);

            // 히스토리에서 좌표 갯수
            int historySize = event.getHistorySize();


            for (int k = 0; k < historySize; k++) {
                try {
                    float historicalX = event.getHistoricalX(k);
                    float historicalY = event.getHistoricalY(k);

                    // Each sample becomes the control point and the midpoint becomes the end, for
                    // example a previous point (10,10) and a new one (20,30) give the curve to
                    // (15,20).
                    quadX = (historicalX + startX) / 2;
                    quadY = (historicalY + startY) / 2;

                    path.quadTo(startX, startY, quadX, quadY);

                    startX = historicalX;
                    startY = historicalY;

                } catch (Exception e) {
                    // An unreadable history sample stops the loop, and the current point is still
                    // drawn below.
                    break;
                }
            }

            quadX = (x + startX) / 2;
            quadY = (y + startY) / 2;

            path.quadTo(startX, startY, quadX, quadY);

            path.computeBounds(bounds, false);
            bounds.sort();// 펜의 두께만큼 사이즈를 늘린다.
            // Negative inset grows the box by the stroke width on every side, for example left 15
            // and right 20 with width 1 become 14 and 21, before floor and ceil make integers.
            bounds.inset(-getStrokeWidth(), -getStrokeWidth());

            int left = (int) Math.floor(bounds.left);
            int top = (int) Math.floor(bounds.top);
            int right = (int) Math.ceil(bounds.right);
            int bottom = (int) Math.ceil(bounds.bottom);
            rect.set(left, top, right, bottom);

            startX = x;
            startY = y;

            canvas.drawPath(path, PenEngine.this);
        } else {
            // A move with no stroke in progress only starts one and draws nothing.
            startX = event.getX();
            startY = event.getY();

            quadX = startX;
            quadY = startY;

            drawLock = true;
        }
        return rect;
    }

    public Rect penEnd(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        // Clears the flag, so a later move without penStart begins a fresh stroke.
        drawLock = false;
        // 엑션의 마지막 좌표로 딱 한줄 그리기 위해서.
        path.rewind();
        path.moveTo(quadX, quadY);

        quadX = x;
        quadY = y;
        // Uses the last sample as control and ends exactly at the lift point rather than a
        // midpoint.
        path.quadTo(startX, startY, quadX, quadY);

        path.computeBounds(bounds, false);
        bounds.sort();                                        // 펜의 두께만큼 사이즈를 늘린다.
        bounds.inset(-getStrokeWidth(), -getStrokeWidth());

        int left = (int) Math.floor(bounds.left);
        int top = (int) Math.floor(bounds.top);
        int right = (int) Math.ceil(bounds.right);
        int bottom = (int) Math.ceil(bounds.bottom);
        rect.set(left, top, right, bottom);

        canvas.drawPath(path, PenEngine.this);
        path = new Path();
        return rect;
    }
}
