/*
 * Shows a color swatch bitmap split into a grid of 5 columns by 6 rows and draws a selection
 * marker over the chosen cell. The constructor precomputes each cell's hit rectangle and marker
 * position. A release inside a cell moves the marker and sends the listener the swatch pixel at
 * that cell's center, along with the cell index. Index and color are mapped both ways through the
 * same center pixels, and the index starts at 4 until it is set.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;

import java.util.ArrayList;

/**
 * 修正colorpicker的view
 * 
 */
public class ColorPickerRefineCv extends View {

	private Bitmap colorPanelBm = null;
	private Bitmap colorPickerBm = null;
	private Paint bitmapPaint = null;

	/**
	 * Marker drawing offset, copied from selectImgCoordList for the current index each time the
	 * index changes.
	 */
	private float selectorDx = 0;
	private float selectorDy = 0;

	/**
	 * Parallel lists indexed by cell number 0 to 29, holding the hit rectangle and the marker
	 * position.
	 */
	private ArrayList<Rect> rectList = null;
	private ArrayList<Point> selectImgCoordList = null;

	private FrameLayout.LayoutParams itemLinearParams = null;
	
	private int selectedColorIdx = 4;
	
	private OnColorSelectedListener onColorSelectedListener = null;

	/**
	 * 选择颜色是执行
	 *
	 */
	public interface OnColorSelectedListener {
		public void onColorChanged(int color, int colorIndex);
	}

	/**
	 * Constructor
	 * @param context
	 * @param leftMgn
	 * @param topMgn
	 */
	public ColorPickerRefineCv(Context context, int leftMgn, int topMgn) {
		super(context);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		colorPanelBm = Lib.getBitmap(getContext(), R.drawable.color_swatch,
				Lib.intRatio(getContext(), true, 223), Lib.intRatio(context,
						false, 261));
		colorPickerBm = Lib.getBitmap(context, R.drawable.c_select,
				Lib.intRatio(context, true, 34), Lib.intRatio(context, false,
						34));

		rectList = new ArrayList<Rect>();
		selectImgCoordList = new ArrayList<Point>();
		// Cell idx sits in column idx % 5 and row idx / 5, each cell 38 units wide starting at 15;
		// for idx 7 that is column 2, row 1, spanning 91 to 129 across and 53 to 91 down before
		// scaling, with the marker at 94, 56.
		for (int idx = 0; idx < 30; idx++) {
			int x = idx % 5;
			int y = idx / 5;
			// - 1 keeps neighbouring rects from sharing an edge
			Rect rect = new Rect(Lib.intRatio(context, true, 15 + 38 * x), Lib
					.intRatio(context, false, 15 + 38 * y), Lib.intRatio(
					context, true, 15 + 38 * x + 38) - 1, Lib.intRatio(context,
					false, 15 + 38 * y + 38) - 1);
			rectList.add(rect);
			Point imgPnt = new Point(Lib.intRatio(context, true, 15 + 38 * x
					+ 3), Lib.intRatio(context, false, 15 + 38 * y + 3));
			selectImgCoordList.add(imgPnt);

		}

		// set initial colorpicker selection
		selectorDx = selectImgCoordList.get(selectedColorIdx).x;
		selectorDy = selectImgCoordList.get(selectedColorIdx).y;

		// Sized by the loaded swatch; the grid spans 15 to 205 across and 15 to 243 down, inside
		// the 223 by 261 panel.
		itemLinearParams = new FrameLayout.LayoutParams(
				colorPanelBm.getWidth(), colorPanelBm.getHeight());
		itemLinearParams.leftMargin = leftMgn;
		itemLinearParams.topMargin = topMgn;
		setLayoutParams(itemLinearParams);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		onColorSelectedListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		canvas.drawBitmap(colorPanelBm, 0, 0, bitmapPaint);
		// Drawn after the swatch so the marker covers the chosen cell.
		canvas.drawBitmap(colorPickerBm, selectorDx, selectorDy, bitmapPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Lib.intRatio(getContext(), true, 223), Lib
				.intRatio(getContext(), false, 261));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		// Claiming the down event is what makes the up event arrive; selection happens only on
		// release.
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			return true;
		case MotionEvent.ACTION_UP:
			int cellIdx = -1;
			// The first rectangle containing the release point wins; points in the border around
			// the grid or on the one-pixel seams match no cell and are only logged.
			for (int idx = 0; idx < rectList.size(); idx++) {
				if (rectList.get(idx).contains((int) event.getX(),
						(int) event.getY())) {
					selectorDx = selectImgCoordList.get(idx).x;
					selectorDy = selectImgCoordList.get(idx).y;
					selectedColorIdx = idx;
					// The reported color is read from the swatch bitmap itself, so a different
					// drawable changes the colors sent.
					if (onColorSelectedListener != null) {
						onColorSelectedListener.onColorChanged(colorPanelBm
								.getPixel(rectList.get(idx).centerX(), rectList
										.get(idx).centerY()), selectedColorIdx);
					}
					invalidate();
					cellIdx = idx;
					break;
				}
			}
			if (cellIdx == -1) {
				MyLog.e("LCK", "cannot find cell, x : " + (int) event.getX()
						+ " y : " + (int) event.getY());
			}
			return false;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setViewPosition(int leftMgn, int topMgn) {

		itemLinearParams.setMargins(leftMgn, topMgn, 0, 0);
		setLayoutParams(itemLinearParams);
	}

	/**
	 * Negative input falls back to cell 4, and an index of 30 or more makes ArrayList.get throw,
	 * so callers must stay below 30; no listener is called here.
	 */
	public void setSelectedColorIndex(int index) {
		if (index >= 0) {
			selectedColorIdx = index;
			selectorDx = selectImgCoordList.get(selectedColorIdx).x;
			selectorDy = selectImgCoordList.get(selectedColorIdx).y;
		} else {
			selectedColorIdx = 4;
			selectorDx = selectImgCoordList.get(selectedColorIdx).x;
			selectorDy = selectImgCoordList.get(selectedColorIdx).y;
		}
		invalidate();
	}

	public int getSelectedColorIndex() {
		return selectedColorIdx;
	}

	/**
	 * 根据颜色得到其序号
	 * 
	 * @param c
	 *            颜色
	 * @return 序号
	 */
	public int getColorIndexByColor(int c) {
		// Returns the first cell whose center pixel equals c exactly, so a duplicate color maps to
		// the lower index, and a color not on the swatch gives -1, which setSelectedColorIndex
		// turns into cell 4.
		for (int i = 0; i < 30; i++) {
			if (colorPanelBm.getPixel(rectList.get(i).centerX(), rectList.get(i)
					.centerY()) == c) {
				return i;
			}
		}
		return -1;
	}
}
