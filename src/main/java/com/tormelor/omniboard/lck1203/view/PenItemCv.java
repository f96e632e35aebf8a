/*
 * Draws one tappable tool icon in a fixed square of 45 ratio units, with a selection backdrop
 * under it while it is pressed and not disabled. A touch release or forceClick latches the item
 * into the pressed state and, unless disabled, tells the registered PenItemPressListener its
 * serial number. Nothing in this class ever clears the latch, so a parent must call
 * setItemPressed(false) and invalidate to deselect it. setImageRes swaps the icon bitmap and
 * redraws.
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
import com.tormelor.omniboard.lck1203.util.MyLog;

public class PenItemCv extends View{

	private Bitmap penItemBm;
	private Bitmap penSelectorBm;
	private Paint bitmapPaint;
	private int itemSerialNumber;
	/**
	 * Latched selection flag; it shadows View's own pressed state, and the isPressed override
	 * below returns this value instead.
	 */
	private boolean isPressed;
	private PenItemPressListener penItemPressListener;
	/**
	 * When true, the selector backdrop is hidden and presses are not reported, though the pressed
	 * flag still latches.
	 */
	private boolean isDisabled;
	public PenItemCv(Context context, int resId, int itemSerialNumber, int xpos, int ypos, boolean initIsPressed) {
		super(context);
		this.itemSerialNumber = itemSerialNumber;
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.isPressed = initIsPressed;
		penItemBm = Lib.getBitmap(getContext(), resId, Lib.intRatio(getContext(), true, 45), Lib.intRatio(getContext(),false, 45));
		penSelectorBm = Lib.getBitmap(getContext(), R.drawable.p_select, Lib.intRatio(getContext(), true, 45), Lib.intRatio(getContext(),false, 45));
		// The layout size comes from the decoded icon bitmap, and the margins place the item
		// inside a FrameLayout parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(penItemBm.getWidth(), penItemBm.getHeight());
		params.leftMargin = xpos;
		params.topMargin = ypos;
		this.setLayoutParams(params);
	}

	public void setOnPenItemPressListener(PenItemPressListener penItemPressListener){
		this.penItemPressListener = penItemPressListener;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		MyLog.i("UI", "onDraw call, num : "+itemSerialNumber+" isPressed "+isPressed+" isDisabled : "+isDisabled);
		// The selector is drawn first so the icon bitmap sits on top of it.
		if(isPressed && !isDisabled){
			canvas.drawBitmap(penSelectorBm, 0, 0, bitmapPaint);
		}
		canvas.drawBitmap(penItemBm, 0, 0, bitmapPaint);
		super.onDraw(canvas);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Lib.intRatio(getContext(), true, 45), Lib.intRatio(getContext(),false, 45));

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			// Down and move are consumed so the view keeps receiving the gesture until its
			// release.
			case MotionEvent.ACTION_DOWN:

				return true;
			case MotionEvent.ACTION_MOVE:
				return true;
			case MotionEvent.ACTION_UP:
					// A release on an item that is already pressed does nothing, so tapping the
					// current tool again fires no callback.
					if(!isPressed){
						isPressed = true;
						if(penItemPressListener != null && !isDisabled){
							penItemPressListener.onPenItemPress(itemSerialNumber, event, true);
						}
						invalidate();
					}
					return false;
			
			}
		return super.onTouchEvent(event);
	}
	
	
	public int getItemSerialNumber() {
		return itemSerialNumber;
	}
	public void setItemSerialNumber(int index) {
		this.itemSerialNumber = index;
	}
	@Override
	public boolean isPressed() {
		return isPressed;
	}
	public void setItemPressed(boolean isPressed) {
		
		this.isPressed = isPressed;
	}
	
	public boolean isDisabled() {
		return isDisabled;
	}
	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}
	public void setImageRes(int resId) {
		penItemBm = Lib.getBitmap(getContext(), resId, Lib.intRatio(getContext(), true, 45), Lib.intRatio(getContext(),false, 45));
		invalidate();
	}
	public interface PenItemPressListener {
		public void onPenItemPress(int itemSerialNumber, MotionEvent event, boolean isPressed);
	}
	/**
	 * Follows the same latch-and-notify path as a touch release but passes a null event, which
	 * listeners must allow for; an item already pressed ignores the call.
	 */
	public void forceClick() {
		if(!isPressed){
			isPressed = true;
			if(penItemPressListener != null && !isDisabled){
				penItemPressListener.onPenItemPress(itemSerialNumber, null, true);
			}
			invalidate();
		}
	}
}
