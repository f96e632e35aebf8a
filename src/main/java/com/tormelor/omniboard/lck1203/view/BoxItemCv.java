/*
 * Draws one square toolbox button from bitmaps loaded at construction, and reports a finished tap
 * to a listener along with the serial number the creator passed in. A touch sets the pressed flag
 * and redraws, so onDraw paints the selection bitmap behind the icon until the finger lifts or the
 * gesture is cancelled. The disabled flag swaps in the disabled icon, hides the selection, and
 * stops the listener call on release.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

public class BoxItemCv extends View{

	private Bitmap itemBm = null;
	private Bitmap selectionBm = null;
	private Bitmap itemDisableBm = null;
	
	private Paint bitmapPaint = null;
	private int itemSerialNumber = 0;
	
	private boolean isDisabled = false;
	
	private boolean isPressed = false;
	
	private ItemPressListener itemPressListener = null;
	
	public BoxItemCv(Context context, int resId, int resIdDsb, final int srlNum, int leftMgn, int topMgn){
		super(context);
		// All three bitmaps are requested at the size Lib.intRatio gives for 45 with each flag,
		// the same values onMeasure reports, so icon, highlight and view line up.
		itemBm = Lib.getBitmap(getContext(), resId, Lib.intRatio(context, true, 45), Lib.intRatio(context, false, 45));
		selectionBm = Lib.getBitmap(getContext(), R.drawable.p_select, Lib.intRatio(context, true, 45), Lib.intRatio(context, false, 45));
		itemDisableBm = Lib.getBitmap(context, resIdDsb, Lib.intRatio(context, true, 45), Lib.intRatio(context, false, 45));
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		itemSerialNumber = srlNum;
		
		// The view's size follows the loaded icon, and the margins place the button inside its
		// FrameLayout parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemBm.getWidth(), itemBm.getHeight());
		params.leftMargin = leftMgn;
		params.topMargin = topMgn;
		setLayoutParams(params);
	}
	
	public interface ItemPressListener{
		public void onItemPress(int serialNumber, MotionEvent event);
	}
	
	public void setOnItemPressListener(ItemPressListener listener){
		itemPressListener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn first so that the icon painted next sits on top of the highlight.
		if(isPressed && !isDisabled){
			canvas.drawBitmap(selectionBm, 0, 0, bitmapPaint);
		}
		if(!isDisabled)
			canvas.drawBitmap(itemBm, 0, 0, bitmapPaint);
		else
			canvas.drawBitmap(itemDisableBm, 0, 0, bitmapPaint);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Lib.intRatio(getContext(), true, 45), Lib.intRatio(getContext(), false, 45));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		// Returning true claims the gesture so that the later move and up events reach this view.
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			invalidate();
			return true;
			
		case MotionEvent.ACTION_MOVE:
			return true;
			
		case MotionEvent.ACTION_UP:
			setPressed(false);
			invalidate();
			// The press look is cleared before the listener runs, and a disabled button gets no
			// callback.
			if(itemPressListener != null && !isDisabled)
				itemPressListener.onItemPress(itemSerialNumber, event);
			return false;
			
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			invalidate();
			return false;
		
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	public boolean isDisabled() {
		return isDisabled;
	}

	/**
	 * Only stores the flag; the new look appears at the next redraw.
	 */
	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public boolean isPressed() {
		return isPressed;
	}

	/**
	 * Overrides View.setPressed, so framework calls land here too and set only the flag onDraw
	 * reads; a caller must invalidate to see the change.
	 */
	public void setPressed(boolean isPressed) {
		this.isPressed = isPressed;
	}
}
