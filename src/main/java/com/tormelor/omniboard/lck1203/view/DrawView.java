/*
 * Renders a drawing board as three full-display bitmap layers (background, highlighter, pen
 * strokes) and composites them on every draw through one shared zoom matrix. Callers paint into
 * the layers through public methods or the exposed canvases, paths and paints, and each write is
 * followed by an invalidate. Touch-screen events passed to setZoomTouchEvent pan or pinch-zoom the
 * matrix, which limitRect then clamps so the board always covers the view. After each zoom event
 * the inverse matrix is refreshed, so updateTouchEvent can turn view coordinates into layer
 * coordinates and setEraserIndicatorPos can do the reverse.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.util.Lib;

/**
 * Layer bitmaps are in display coordinates and the view shows them through zoomMatrix, so any
 * point must be mapped before it crosses between the two spaces.
 */
public class DrawView extends View {
    /**
     * Gesture states held in mode: DRAG after the first finger lands, ZOOM once a second finger
     * lands more than 10 px away, NONE after a second finger lifts.
     */
    private static final int DRAG = 1;
    private static final int NONE = 0;
    private static final float TOUCH_TOLERANCE = 4;
    private static final int ZOOM = 2;
    private static final float MINF = 0.25f;
    private static final float MAXP = 0.75f;
    /**
     * These paints are static and each constructor reassigns them, so every DrawView instance
     * shares the set made by the most recent construction.
     */
    public static Paint strokePnt;
    public static Paint drawPnt;
    public static Paint bgPnt;
    public static Paint highlightPnt;
    public static Paint highlightAlphaPnt;
    private static Paint drawPntEx;
    private static Paint highlightPntEx;
    /**
     * Neither path is drawn here; both are only held for callers through the getters and setters.
     */
    private Path path;
    private Path pathEx;
    private Canvas strokeCanvas;
    private Canvas bgCanvas;
    private Canvas highlightCanvas;
    private int displayWidth;
    private int displayHeight;
    /**
     * Stored only for callers through getters and setters; nothing in this class reads them.
     */
    private float mX;
    private float mY;
    private float eX;
    private float eY;
    /**
     * Each layer is paired with a canvas bound to it, and writes made through that canvas land in
     * the layer.
     */
    private Bitmap strokeBm;
    private Bitmap bgBm;
    private Bitmap highlightBm;
    private Paint erasePnt;
    private Paint erasePntEx;
    private boolean showEraserIndicator = false;
    private float eraserIndicatorX;
    private float eraserIndicatorY;
    private float eraserRadius;
    private Paint eraserIndicatorPaint;
    /**
     * Recreated at view size on each size change and cleared to transparent.
     */
    private Bitmap bm;
    private int viewWidth;
    private int viewHeight;
    /**
     * Filled in onSizeChanged with the corners of a rectangle inset 15% from each edge, clockwise
     * from top-left.
     */
    private float originPoints[] = new float[8]; //4개의 x,y 좌표
    /**
     * Picks the backdrop colour that onDraw paints under the layers: white when true, black
     * otherwise.
     */
    private boolean isSingleMode = false;
    //모드값,  줌 값
    private int mode = NONE;
    /**
     * Copy of the matrix's x scale, refreshed after each zoom event; it sizes the eraser indicator
     * and the dirty area in drawDot.
     */
    private float totalScale = 1.0f;
    //두 손가락 사이 거리
    private float oldDist;
    //두 손가락의 중간 지점
    private PointF mid = new PointF();
    //화면 실시간 변경 임시 변수값
    private PointF start = new PointF();
    private PointF savedMid = new PointF();
    /**
     * zoomMatrix maps layer pixels to view pixels; reverseMatrix holds its inverse for incoming
     * touches.
     */
    private Matrix zoomMatrix = new Matrix();
    private Matrix reverseMatrix = new Matrix();

    /**
     * The display size is read here once and reused by clearScreen, so layers recreated there
     * match the ones made below.
     */
    public DrawView(Context context, boolean isSingleMode) {
        super(context);
        this.isSingleMode = isSingleMode;
        displayWidth = Lib.getDisplaySize(getContext(), true);
        displayHeight = Lib.getDisplaySize(getContext(), false);

        // <-- Initialize StrokeBM
        strokeBm = Bitmap.createBitmap(Lib.getDisplaySize(context, true), Lib.getDisplaySize(context, false), Bitmap.Config.ARGB_8888);
        // All three layers come from the same two Lib.getDisplaySize calls, so they share one size
        // and line up under a single matrix.
        strokeCanvas = new Canvas(strokeBm);
        path = new Path();
        pathEx = new Path();
        strokePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPnt.setAntiAlias(true);
        drawPnt.setDither(true);
        drawPnt.setColor(Color.BLACK);
        drawPnt.setStyle(Paint.Style.STROKE);
        drawPnt.setStrokeJoin(Paint.Join.ROUND);
        drawPnt.setStrokeCap(Paint.Cap.ROUND);
        drawPnt.setStrokeWidth(1);
        // -->


        // <-- Initialize BgBM
        bgBm = Bitmap.createBitmap(Lib.getDisplaySize(context, true), Lib.getDisplaySize(context, false), Bitmap.Config.ARGB_8888);
        bgCanvas = new Canvas(bgBm);
        bgPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPnt.setAntiAlias(true);
        bgPnt.setDither(true);
        bgPnt.setColor(Color.BLACK);
        bgPnt.setStyle(Paint.Style.STROKE);
        bgPnt.setStrokeJoin(Paint.Join.ROUND);
        bgPnt.setStrokeCap(Paint.Cap.ROUND);
        bgPnt.setStrokeWidth(1);
        // -->


        // <-- Initialize HighlightBM
        highlightBm = Bitmap.createBitmap(Lib.getDisplaySize(context, true), Lib.getDisplaySize(context, false), Bitmap.Config.ARGB_8888);
        highlightCanvas = new Canvas(highlightBm);
        highlightPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPnt.setAntiAlias(true);
        highlightPnt.setDither(true);
        highlightPnt.setColor(Color.BLACK);
        highlightPnt.setStyle(Paint.Style.STROKE);
        highlightPnt.setStrokeJoin(Paint.Join.ROUND);
        highlightPnt.setStrokeCap(Paint.Cap.ROUND);
        highlightPnt.setStrokeWidth(1);
        // -->


        // <-- Initialize Eraser
        erasePnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR mode makes the pixels under a stroke transparent, so stroking this paint over a
        // layer erases it and lets lower layers show through.
        erasePnt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePnt.setAntiAlias(true);
        erasePnt.setDither(true);
        erasePnt.setColor(Color.BLACK);
        erasePnt.setStyle(Paint.Style.STROKE);
        erasePnt.setStrokeJoin(Paint.Join.ROUND);
        erasePnt.setStrokeCap(Paint.Cap.ROUND);
        erasePnt.setStrokeWidth(1);

        // <-- Initialize EraserEx
        erasePntEx = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePntEx.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePntEx.setAntiAlias(true);
        erasePntEx.setDither(true);
        erasePntEx.setColor(Color.BLACK);
        erasePntEx.setStyle(Paint.Style.STROKE);
        erasePntEx.setStrokeJoin(Paint.Join.ROUND);
        erasePntEx.setStrokeCap(Paint.Cap.ROUND);
        erasePntEx.setStrokeWidth(1);

        // <-- Initialize Highlight alpha Paint
        highlightAlphaPnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Alpha 128 is applied once when the whole highlighter layer is composited, not per
        // stroke, so the layer shows at about half opacity.
        highlightAlphaPnt.setAlpha(128);
        // -->

        // <-- Initialize drawPntEx
        drawPntEx = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawPntEx.setAntiAlias(true);
        drawPntEx.setDither(true);
        drawPntEx.setColor(Color.BLACK);
        drawPntEx.setStyle(Paint.Style.STROKE);
        drawPntEx.setStrokeJoin(Paint.Join.ROUND);
        drawPntEx.setStrokeCap(Paint.Cap.ROUND);
        drawPntEx.setStrokeWidth(1);

        // <-- Initialize highlightPntEx
        highlightPntEx = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPntEx.setAntiAlias(true);
        highlightPntEx.setDither(true);
        highlightPntEx.setColor(Color.BLACK);
        highlightPntEx.setStyle(Paint.Style.STROKE);
        highlightPntEx.setStrokeJoin(Paint.Join.ROUND);
        highlightPntEx.setStrokeCap(Paint.Cap.ROUND);
        highlightPntEx.setStrokeWidth(1);

        // <-- Initialize EraserIndicatorPaint
        eraserIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserIndicatorPaint.setStrokeWidth(1);
        eraserIndicatorPaint.setStyle(Paint.Style.STROKE);
        // -->

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The backdrop is painted first because the layers are transparent wherever nothing was
        // drawn.
        if (!isSingleMode) {
            canvas.drawColor(Color.BLACK);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // 화면 저장된 BM을 Zoom Matrix Size 에 맞춰 Render 하기
        canvas.drawBitmap(bgBm, zoomMatrix, null);
        // 형광펜 BM Alpha 값 부여해서 Zoom Matrix Size 에 맞춰 Render 하기
        canvas.drawBitmap(highlightBm, zoomMatrix, highlightAlphaPnt);
        // 필기 BM 을 Zoom Matrix Size 에 맞춰 Render 하기
        canvas.drawBitmap(strokeBm, zoomMatrix, null);

        // The indicator is drawn in view coordinates, so its radius is multiplied by totalScale to
        // match the eraser's width on the zoomed layer. For example, size 20 at scale 2 gives 20 ×
        // 0.56 × 2 = 22.4 px.
        if (PenToolValue.penState == 3 && showEraserIndicator) {
            canvas.drawCircle(eraserIndicatorX, eraserIndicatorY, PenToolValue.eraserStrokeSize * 0.56f * totalScale, eraserIndicatorPaint);
        }

        super.onDraw(canvas);
    }

    /**
     * Draws a filled circle straight into one layer in layer coordinates, then repaints only the
     * area around it. It uses its own paint, so the shared paints are left untouched.
     */
    public void drawDot(float centerX, float centerY, int type, float radius, int color, boolean eraserMode) {


        Canvas drawingCanvas = new Canvas();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        // With CLEAR the circle punches a transparent hole rather than painting the colour.
        if (eraserMode) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        // 전송받은 Type 값에 따라 Draw Target 정하기
        switch (type) {
            // Type picks the layer: 1 background, 2 highlighter, 3 strokes.
            case 1:
                drawingCanvas.setBitmap(bgBm);
                break;
            case 2:
                drawingCanvas.setBitmap(highlightBm);
                break;
            case 3:
                drawingCanvas.setBitmap(strokeBm);
                break;
        }
        drawingCanvas.drawCircle(centerX, centerY, radius, paint);
        // Radius scaled by the current zoom
        float rangeX = radius * totalScale;
        float rangeY = radius * totalScale;
        RectF rectF = new RectF(centerX - rangeX, centerY - rangeY, centerX + rangeX, centerY + rangeY);

        // The box is built in layer coordinates and mapped into view space before invalidating.
        // For example, center (100,100), radius 10 and scale 2 give (80,80)-(120,120), which
        // becomes (160,160)-(240,240) under a pure 2× matrix.
        zoomMatrix.mapRect(rectF);
        invalidate((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Runs when the view is laid out or resized, recording the view size that limitRect clamps
        // against.
        this.viewWidth = w;
        this.viewHeight = h;

        float x1 = w * 0.15f;
        float y1 = h * 0.15f;
        float x2 = w * 0.85f;
        float y2 = h * 0.85f;

        // For a 1000×800 view this gives corners (150,120), (850,120), (850,680) and (150,680).
        originPoints = new float[]{x1, y1, x2, y1, x2, y2, x1, y2};

        // The old bitmap is recycled before the new one is made, so its native memory is released
        // rather than left for collection.
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
            bm = null;
        }
        bm = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.TRANSPARENT);

        visiblePoint(originPoints[0], originPoints[1], false);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * The bitmap is copied into the background layer at layer coordinates (x, y); later edits to
     * the source do not reach the layer.
     */
    public void drawImageToBg(Bitmap bitmap, float x, float y) {

        bgCanvas.drawBitmap(bitmap, x, y, null);
        invalidate();
    }

    /**
     * The same copy as drawImageToBg, but into the pen-stroke layer.
     */
    public void drawImage(Bitmap bitmap, float x, float y) {

        strokeCanvas.drawBitmap(bitmap, x, y, null);
        invalidate();
    }

    /**
     * Each clear wipes a single layer to fully transparent pixels and leaves the other two as they
     * are.
     */
    public void clearBgImage() {
        bgCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void clearStrokeImage() {
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void clearHighlightImage() {
        highlightCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * Ignores its arguments and only requests a full redraw.
     */
    private void visiblePoint(float x, float y, boolean isSelected) {
        invalidate();
    }

    /**
     * All three layers are recycled and replaced, so bitmaps or canvases a caller fetched earlier
     * through the getters point at recycled objects afterwards. The zoom matrix is left as it is.
     */
    public void clearScreen() {
        bgBm.recycle();
        strokeBm.recycle();
        highlightBm.recycle();
        bgBm = null;
        strokeBm = null;
        highlightBm = null;
        bgBm = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
        bgCanvas = new Canvas(bgBm);
        strokeBm = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokeBm);
        highlightBm = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
        highlightCanvas = new Canvas(highlightBm);
        invalidate();
    }


    /**
     * The dashed rectangle is baked into the background layer, so it stays until that layer is
     * cleared; its size is in layer pixels.
     */
    public void setRestrictLine(float startX, float startY, int width, int height) {
        float[] intervals = new float[]{3f, 3f};
        float phase = 1f;

        DashPathEffect dashPath = new DashPathEffect(intervals, phase);
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeCap(Paint.Cap.BUTT);
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        // Line width scales with display height; 1280 px gives 1280 × 0.00234375 = 3 px.
        linePaint.setStrokeWidth((float) (Lib.getDisplaySize(getContext(), false) * 0.00234375));
        linePaint.setPathEffect(dashPath);

        bgCanvas.drawRect(startX, startY, startX + width, startY + height, linePaint);
        invalidate();
    }

    //Getter, Setter
    public Bitmap getStrokeBm() {
        return strokeBm;
    }

    /**
     * Each setter replaces only its own field; a new bitmap set here is not bound to strokeCanvas,
     * which keeps drawing into whatever it was created with.
     */
    public void setStrokeBm(Bitmap strokeBm) {
        this.strokeBm = strokeBm;
    }

    public Canvas getStrokeCanvas() {
        return strokeCanvas;
    }

    public void setStrokeCanvas(Canvas strokeCanvas) {
        this.strokeCanvas = strokeCanvas;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * These act on the class-wide paints, so a change here is seen by every instance.
     */
    public static Paint getStrokePnt() {
        return strokePnt;
    }

    public static void setStrokePnt(Paint strokePnt) {
        DrawView.strokePnt = strokePnt;
    }

    public static Paint getDrawPnt() {
        return drawPnt;
    }

    public static void setDrawPnt(Paint drawPnt) {
        DrawView.drawPnt = drawPnt;
    }

    public float getmX() {
        return mX;
    }

    public void setmX(float mX) {
        this.mX = mX;
    }

    public float getmY() {
        return mY;
    }

    public void setmY(float mY) {
        this.mY = mY;
    }

    public float geteX() {
        return eX;
    }

    public void seteX(float eX) {
        this.eX = eX;
    }

    public float geteY() {
        return eY;
    }

    public void seteY(float eY) {
        this.eY = eY;
    }

    /**
     * Only exposed for callers; nothing in this class applies it.
     */
    public static float getTouchTolerance() {
        return TOUCH_TOLERANCE;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public Path getPathEx() {
        return pathEx;
    }

    public void setPathEx(Path pathEx) {
        this.pathEx = pathEx;
    }

    public Bitmap getBgBm() {
        return bgBm;
    }

    public void setBgBm(Bitmap bgBm) {
        this.bgBm = bgBm;
    }

    public Bitmap getHighlightBm() {
        return highlightBm;
    }

    public void setHighlightBm(Bitmap highlightBm) {
        this.highlightBm = highlightBm;
    }

    public Canvas getBgCanvas() {
        return bgCanvas;
    }

    public void setBgCanvas(Canvas bgCanvas) {
        this.bgCanvas = bgCanvas;
    }

    public Canvas getHighlightCanvas() {
        return highlightCanvas;
    }

    public void setHighlightCanvas(Canvas highlightCanvas) {
        this.highlightCanvas = highlightCanvas;
    }

    public static Paint getBgPnt() {
        return bgPnt;
    }

    public static void setBgPnt(Paint bgPnt) {
        DrawView.bgPnt = bgPnt;
    }

    public static Paint getHighlightPnt() {
        return highlightPnt;
    }

    public static void setHighlightPnt(Paint highlightPnt) {
        DrawView.highlightPnt = highlightPnt;
    }

    public static Paint getHighlightAlphaPnt() {
        return highlightAlphaPnt;
    }

    public static void setHighlightAlphaPnt(Paint highlightAlphaPnt) {
        DrawView.highlightAlphaPnt = highlightAlphaPnt;
    }

    public static Paint getDrawPntEx() {
        return drawPntEx;
    }

    public static void setDrawPntEx(Paint drawPntEx) {
        DrawView.drawPntEx = drawPntEx;
    }

    public static Paint getHighlightPntEx() {
        return highlightPntEx;
    }

    public static void setHighlightPntEx(Paint highlightPntEx) {
        DrawView.highlightPntEx = highlightPntEx;
    }

    public Paint getErasePnt() {
        return erasePnt;
    }

    public void setErasePnt(Paint erasePnt) {
        this.erasePnt = erasePnt;
    }

    public Paint getErasePntEx() {
        return erasePntEx;
    }

    public void setErasePntEx(Paint erasePntEx) {
        this.erasePntEx = erasePntEx;
    }


    public float getEraserIndicatorX() {
        return eraserIndicatorX;
    }

    public void setEraserIndicatorX(float eraserIndicatorX) {
        this.eraserIndicatorX = eraserIndicatorX;
    }

    public float getEraserIndicatorY() {
        return eraserIndicatorY;
    }

    public void setEraserIndicatorY(float eraserIndicatorY) {
        this.eraserIndicatorY = eraserIndicatorY;
    }

    public float getEraserRadius() {
        return eraserRadius;
    }

    public void setEraserRadius(float eraserRadius) {
        this.eraserRadius = eraserRadius;
    }

    public Paint getEraserIndicatorPaint() {
        return eraserIndicatorPaint;
    }

    public void setEraserIndicatorPaint(Paint eraserIndicatorPaint) {
        this.eraserIndicatorPaint = eraserIndicatorPaint;
    }

    /**
     * onDraw draws the indicator only when this flag is set and PenToolValue.penState is 3.
     */
    public boolean isShowEraserIndicator() {
        return showEraserIndicator;
    }

    public void setShowEraserIndicator(boolean showEraserIndicator) {
        this.showEraserIndicator = showEraserIndicator;
    }

    //Zoom Panning

    public static float getMaxp() {
        return MAXP;
    }

    public static float getMinf() {
        return MINF;
    }

    //멀티터치 이벤트 핸들러
    public void setZoomTouchEvent(MotionEvent event) {
        // 이벤트 핸들러 적용 부분


        int eventAction = event.getAction();

        // Distance between the two fingers in view pixels; 10 px and below is treated as too close
        // to measure a pinch.
        float newDist = 1;

        // Events from other sources, such as a stylus reported separately, leave the matrix,
        // totalScale and reverseMatrix unchanged.
        if (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {
            switch (eventAction & MotionEvent.ACTION_MASK) {
                // A second finger starts a pinch only if it is more than 10 px from the first;
                // otherwise mode stays DRAG.
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        midPoint(mid, event);
                        mode = ZOOM;
                    }
                    break;
                // The final movement of the gesture is applied once before the state resets. After
                // NONE, the remaining finger does not pan until a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    if (mode == DRAG) {
                        zoomMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                    } else if (mode == ZOOM) {
                        newDist = spacing(event);
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;
                            midPoint(savedMid, event);
                            // The board first follows the drift of the midpoint and then scales
                            // about the new midpoint, so the content under the fingers stays
                            // under them.
                            zoomMatrix.postTranslate(savedMid.x - mid.x, savedMid.y - mid.y);
                            zoomMatrix.postScale(scale, scale, savedMid.x, savedMid.y);
                        }
                    }
                    mode = NONE;
                    break;
                // start anchors the incremental pan that ACTION_MOVE applies.
                case MotionEvent.ACTION_DOWN:
                    mode = DRAG;
                    start.set(event.getX(), event.getY());
                    break;
                // Moves are applied as deltas from the last event, so start, oldDist and mid are
                // updated after each step. For example, a spread from 200 to 220 px scales by 1.1,
                // and the next move is measured from 220.
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        zoomMatrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                        start.set(event.getX(), event.getY());
                    } else if (mode == ZOOM) {
                        newDist = spacing(event);
                        if (newDist > 10f) {
                            float scale = newDist / oldDist;
                            midPoint(savedMid, event);
                            zoomMatrix.postTranslate(savedMid.x - mid.x, savedMid.y - mid.y);
                            zoomMatrix.postScale(scale, scale, savedMid.x, savedMid.y);
                            oldDist = newDist;
                            mid.set(savedMid);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Clamping runs after every handled event, so the matrix never stays in a state where
            // the board leaves a gap in the view.
            limitRect();
            invalidate();

            // Zoom Matrix 의 역에 따른 터치 이벤트의 Point=Pixel 계산값을 설정하는데 사용
            zoomMatrix.invert(reverseMatrix);

            // zoom 값 바꾸기
            float matrixValues[] = new float[9];
            zoomMatrix.getValues(matrixValues);
            // Index 0 is the x scale. Only uniform postScale and postTranslate are applied, so it
            // is the overall zoom.
            totalScale = matrixValues[0];
        }
    }

    // 두 손가락 사이의 거리를 계산하는 매서드
    private float spacing(MotionEvent event) {
        // Uses pointer indices 0 and 1, so the event must carry at least two pointers; callers
        // invoke it only on pointer events or in ZOOM mode.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 두 손가락의 중간 지점을 가져오는 매서드
    private void midPoint(PointF point, MotionEvent event) {
        // Half the sum of the two pointers' positions gives their midpoint in view coordinates.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    // zoom 시 범위를 제한하여 matrix 값을 조정하는 매서드
    private void limitRect() {
        // Maps the view-sized rectangle through the matrix to see where the board now sits on
        // screen.
        RectF rect = new RectF(0, 0, viewWidth, viewHeight);
        RectF rectM = new RectF(rect);
        zoomMatrix.mapRect(rect, rectM);
        float zoom = 1.0f;
        if (rect.width() < viewWidth) {
            zoom = viewWidth / rect.width();
        }
        if (rect.height() < viewHeight) {
            float zoomH = viewHeight / rect.height();
            if (zoom < zoomH) {
                zoom = zoomH;
            }
        }
        // Scaling about the origin until both mapped sides reach the view size keeps the zoom at 1
        // or above. For example, a 1000 px view mapped to 800 px gives 1000 / 800 = 1.25.
        zoomMatrix.postScale(zoom, zoom);
        zoomMatrix.mapRect(rect, rectM);
        // The rectangle is at least as large as the view, so left > 0 and right < viewWidth cannot
        // both hold, and the same goes for top and bottom; at most one shift per axis moves an
        // edge back to the view border.
        if (rect.left > 0) {
            zoomMatrix.postTranslate(-rect.left, 0);
        }
        if (rect.top > 0) {
            zoomMatrix.postTranslate(0, -rect.top);
        }
        if (rect.right < viewWidth) {
            zoomMatrix.postTranslate(viewWidth - rect.right, 0);
        }
        if (rect.bottom < viewHeight) {
            zoomMatrix.postTranslate(0, viewHeight - rect.bottom);
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        // Callers pass dirty areas in layer coordinates; mapping them through the zoom matrix
        // repaints the matching screen area. The int cast truncates the edges.
        RectF dirtyF = new RectF(dirty);
        zoomMatrix.mapRect(dirtyF);
        super.invalidate(new Rect((int) dirtyF.left, (int) dirtyF.top, (int) dirtyF.right, (int) dirtyF.bottom));
    }

    public MotionEvent updateTouchEvent(MotionEvent event) {

        // The caller's event is changed in place and then returned, so its coordinates afterwards
        // are in layer pixels, ready for drawing into the bitmaps.
        event.transform(reverseMatrix);
        return event;
    }

    public void setEraserIndicatorPos(float x, float y) {
        // Takes a point in layer coordinates and stores its view position, which onDraw uses as
        // the indicator centre.
        float[] eraserCenterPosAfterZoom = new float[]{x, y};
        zoomMatrix.mapPoints(eraserCenterPosAfterZoom);
        eraserIndicatorX = eraserCenterPosAfterZoom[0];
        eraserIndicatorY = eraserCenterPosAfterZoom[1];
    }

    public void resetZoom() {
        // Both matrices return to identity so that touch mapping matches the unzoomed view again.
        zoomMatrix.reset();
        reverseMatrix.reset();
        invalidate();
    }
}
