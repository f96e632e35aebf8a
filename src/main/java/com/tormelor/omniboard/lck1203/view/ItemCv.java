/*
 * Draws one fixed-size toolbar button from a bitmap, tracks its pressed state from touch events
 * and reports a finished tap to a listener along with the button's serial number. A pressed button
 * draws a selection bitmap under its icon. Toggle buttons flip that state on each touch-down and
 * keep it after release; other buttons show it only while the finger is down. In color mode a
 * small square filled with boxColor is drawn between the selection and the icon. A disabled button
 * draws nothing and sends no taps.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

public class ItemCv extends View {
	
	private boolean isDisabled;
	private boolean isPressed;
	private boolean isToggle;
	private boolean isColorMode;
	/**
	 * Stays -1 until the constructor sets it; the listener gets it back unchanged.
	 */
	private int itemSerialNumber = -1;
	private int boxColor;
	
	private Bitmap itemBm = null;
	private Bitmap selectionBm = null;
	private Bitmap colorBm = null;
	
	private Context context = null;
	
	private Paint bitmapPaint = null;
	
	private ItemPressListener itemPressListener = null;
	
	/**
	 * The icon and selection bitmaps are both loaded at 50 by 50 in Lib.intRatio units, and the
	 * layout params take the icon bitmap's actual size. xpos and ypos become the left and top
	 * margins inside the parent LinearLayout.
	 */
	public ItemCv(Context context, int imgResourceId, int itemSerialNumber, int xpos, int ypos, boolean isToggle, boolean isColorMode, int boxColor) {
		super(context);
		this.isToggle = isToggle;
		this.context = context;
		
		itemBm = Lib.getBitmap(context, imgResourceId, Lib.intRatio(context, true, 50), Lib.intRatio(context, false, 50));
		selectionBm = Lib.getBitmap(context, R.drawable.m_select, Lib.intRatio(context, true, 50), Lib.intRatio(context, false, 50));
		
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		this.itemSerialNumber = itemSerialNumber;
		this.isColorMode = isColorMode;
		this.boxColor = boxColor;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemBm.getWidth(), itemBm.getHeight());
		params.leftMargin = xpos;
		params.topMargin = ypos;		
		this.setLayoutParams(params);
		
		// colorBm exists only in color mode; onDraw touches it only under the same check, so it
		// stays null otherwise.
		if(isColorMode) {
			colorBm = Bitmap.createBitmap(Lib.intRatio(context, true, 28), Lib.intRatio(context, false, 28), Bitmap.Config.ARGB_8888);
		}
	}
	
	public ItemCv(Context context, int imgResourceId, int itemSerialNumber, int xpos, int ypos, boolean isColorMode, int boxColor) {
		this(context, imgResourceId, itemSerialNumber, xpos, ypos, false, isColorMode, boxColor);
	}
	
	public void setOnItemPressListemer(ItemPressListener listener) {
		this.itemPressListener = listener;
	}
	
	public void setBoxColor(int color) {
		boxColor = color;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw order sets the stacking: selection at the back, color square next, icon on top.
		if(isPressed && !isDisabled) {
			canvas.drawBitmap(selectionBm, 0, 0, bitmapPaint);
		}
		if(isColorMode && !isDisabled) {
			// The square is refilled with boxColor on every draw, so setBoxColor only needs to
			// call invalidate. The square is drawn at 11 units from the top-left.
			Canvas colorCanvas = new Canvas(colorBm);
			colorCanvas.drawColor(boxColor);
			canvas.drawBitmap(colorBm, Lib.floatRatio(context, true, 11.0F), Lib.floatRatio(context, false, 11.0F), bitmapPaint);
		}
		if(!isDisabled) {
			canvas.drawBitmap(itemBm, 0, 0, bitmapPaint);
		}
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int wms, int hms) {
		// Always 50 by 50 in Lib.intRatio units, whatever the parent offers.
		setMeasuredDimension(Lib.intRatio(context, true, 50), Lib.intRatio(context, false, 50));
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // For a toggle, the first touch-down sets isPressed true and release keeps it; the
                // next touch-down sets it false.
                if(!isToggle) {
                    isPressed = true;
                } else {
                    isPressed ^= true;
                }
                invalidate();
                return true;
 
            case MotionEvent.ACTION_MOVE:
                return true;
 
            case MotionEvent.ACTION_UP:
                if(!isToggle) {
                    isPressed = false;
                }
                invalidate();
                // The listener fires only on ACTION_UP, after the redraw request, and the method
                // then returns false. A disabled button still changes isPressed but sends nothing
                // and draws nothing.
                if(itemPressListener != null && !isDisabled) {
                	itemPressListener.onItemPress(itemSerialNumber, event);
                }
                return false;
 
            // Cancel clears a momentary press like ACTION_UP does, but never calls the listener.
            case MotionEvent.ACTION_CANCEL:
                if(!isToggle) {
                    isPressed = false;
                }
                invalidate();
                return false;
        }
		return super.onTouchEvent(event);
	}
	
	public boolean isDisabled() {
		return isDisabled;
	}

	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
		invalidate();
	}

	@Override
	public boolean isPressed() {
		return isPressed;
	}

	/**
	 * Does not call invalidate, so the new state appears at the next redraw.
	 */
	public void setItemPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}

	public Bitmap getItemBm() {
		return itemBm;
	}

	public void setItemBm(Bitmap itemBm) {
		this.itemBm = itemBm;
	}

	/**
	 * Reloads the icon at the same fixed 50 by 50 size, so the measured size stays the same.
	 */
	public void setImageRes(int imgRes) {
		itemBm = Lib.getBitmap(getContext(), imgRes, Lib.intRatio(getContext(), true, 50), Lib.intRatio(getContext(), false, 50));
		invalidate();
	}

	public interface ItemPressListener {
		void onItemPress(int itemSerialNumber, MotionEvent event);
	}
}
