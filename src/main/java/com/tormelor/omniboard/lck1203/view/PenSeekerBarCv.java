/*
 * Draws a horizontal bar with a draggable indicator and turns the indicator's horizontal position
 * into a radius for a listener. Touch down jumps the indicator under the finger, moves shift it by
 * the finger's travel while the finger stays inside limits, and down, move and up each report the
 * radius, clamped to at least 1. parseXposToRadius and parseRadiusToXpos are linear inverses over
 * the same span, so setIndicatorLocation can place the indicator for a given radius without firing
 * the listener.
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

public class PenSeekerBarCv extends View{


	/**
	 * Left margin given at construction; both conversions measure the indicator position relative
	 * to it.
	 */
	private int viewXpos;
	private Paint bitmapPaint;
	private Bitmap seekLineBm;
	private Bitmap seekIndicatorBm;
	/**
	 * Top-left corner where the indicator bitmap is drawn; indiYpos centres the 19-unit indicator
	 * in the 45-unit-high view.
	 */
	private float indiXpos, indiYpos;
	/**
	 * Last finger x, shifted left by half the indicator width, from which each move's travel is
	 * measured.
	 */
	private float xPos;
	private OnIndicatorChangeListener onIndicatorChangeListener;
	public PenSeekerBarCv(Context context, int xpos, int ypos) {
		super(context);
		this.viewXpos = xpos;
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		seekLineBm = Lib.getBitmap(context, R.drawable.p_bar, Lib.intRatio(context, true, 171), Lib.intRatio(context,false, 6));
		seekIndicatorBm = Lib.getBitmap(context, R.drawable.p_indicator, Lib.intRatio(context, true, 19), Lib.intRatio(context, false, 19));
		indiXpos = Lib.floatRatio(context, true, 7.2f);
		indiYpos = Lib.intRatio(getContext(),false, 45)/2 - Lib.intRatio(context, false, 19)/2 ;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Lib.intRatio(getContext(), true, 181)+(Lib.intRatio(getContext(), true, 19)/2), Lib.intRatio(getContext(),false, 45));
		params.leftMargin = xpos;
		params.topMargin = ypos;
		this.setLayoutParams(params);
	}
	public void setOnIndicatorChangeListener(OnIndicatorChangeListener onIndicatorChangeListener){
		this.onIndicatorChangeListener = onIndicatorChangeListener;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The bar is inset by half the indicator width and centred vertically in the view.
		canvas.drawBitmap(seekLineBm, Lib.intRatio(getContext(), true, 19)/2, 
				Lib.intRatio(getContext(),false, 45)/2 - Lib.intRatio(getContext(),false, 6)/2, 
				bitmapPaint);
		canvas.drawBitmap(seekIndicatorBm, indiXpos, indiYpos, bitmapPaint);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Lib.intRatio(getContext(), true, 181)+(Lib.intRatio(getContext(), true, 19)/2), 
				Lib.intRatio(getContext(),false, 45));
	}
	/**
	 * Computes radius = (xpos - viewXpos) * maxRadius / span, where span is the 171-unit bar width
	 * minus half the 19-unit indicator; with span 160 and maxRadius 28, a position 80 past
	 * viewXpos gives 80 * 28 / 160 = 14. Positions left of viewXpos give negative radii.
	 */
	private float parseXposToRadius(float xpos, float maxRadius){
		float parseRelativeX = (xpos - viewXpos);
		float radius = parseRelativeX * maxRadius;
		MyLog.i("LCK", "returned Radius : "+(radius / ((Lib.intRatio(getContext(), true, 171) - Lib.intRatio(getContext(), true, 19)/2) * 1.0f)));
		return radius / ((Lib.intRatio(getContext(), true, 171) - Lib.intRatio(getContext(), true, 19)/2) * 1.0f);
	}
	/**
	 * Reverses parseXposToRadius: with span 160 and maxRadius 28, radius 14 gives viewXpos + 160 *
	 * 14 / 28 = viewXpos + 80.
	 */
	private float parseRadiusToXpos(float radius, float maxRadius){
		float parseRelativeX = 0;
		parseRelativeX = (Lib.intRatio(getContext(), true, 171) - Lib.intRatio(getContext(), true, 19)/2);
		parseRelativeX = parseRelativeX * ((radius * 1.0f) / (maxRadius * 1.0f));
		return viewXpos + parseRelativeX * 1.0f;
	}
	/**
	 * Places the indicator without notifying the listener, where a touch would give this radius
	 * (the inverse of parseXposToRadius).
	 */
	public void setIndicatorLocation(float radius){
		indiXpos = parseRadiusToXpos(radius, Lib.floatRatio(getContext(), true, 28f));
		MyLog.i("LCK","set indiXpos : "+indiXpos);
		invalidate();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// The indicator's left edge goes half its width left of the finger so the finger lands
			// on its centre, and the same value seeds xPos for the next move.
			xPos = indiXpos = (event.getX() - Lib.intRatio(getContext(), true, 19)/2);
			if(onIndicatorChangeListener != null){
				float radius = parseXposToRadius(indiXpos, Lib.floatRatio(getContext(), true, 28f));
				// Radii under 1 are reported as 1, so the listener never gets a zero or negative
				// size.
				onIndicatorChangeListener.onIndicatorChange(radius < 1 ? 1 : parseXposToRadius(indiXpos, Lib.floatRatio(getContext(), true, 28f)), event);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moves whose shifted position reaches the right limit, or falls to or below the left
			// limit, are swallowed without updating xPos, so the indicator stays put until the
			// finger comes back inside.
			if((event.getX() - Lib.intRatio(getContext(), true, 19)/2) >= viewXpos + Lib.intRatio(getContext(), true, 171) - Lib.intRatio(getContext(), true, 19)/2){
				return true;
			}
			if((event.getX() - Lib.intRatio(getContext(), true, 19)/2) <= viewXpos - Lib.intRatio(getContext(), true, 19)/2){
				return true;
			}

			// Both branches add the signed travel since the last event, so the indicator follows
			// the finger's change instead of jumping to it.
			if((event.getX() - Lib.intRatio(getContext(), true, 19)/2) > xPos){
				indiXpos += Math.abs((event.getX() - Lib.intRatio(getContext(), true, 19)/2) - xPos);
			}else{
				indiXpos -= Math.abs((event.getX() - Lib.intRatio(getContext(), true, 19)/2) - xPos);
			}
			xPos = (event.getX() - Lib.intRatio(getContext(), true, 19)/2);
			if(onIndicatorChangeListener != null){
				float radius = parseXposToRadius(indiXpos, Lib.floatRatio(getContext(), true, 28f));
				onIndicatorChangeListener.onIndicatorChange(radius < 1 ? 1 : parseXposToRadius(indiXpos, Lib.floatRatio(getContext(), true, 28f)), event);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// The release reports the final radius without moving the indicator or redrawing.
			if(onIndicatorChangeListener != null){
				float radius = parseXposToRadius(indiXpos, Lib.floatRatio(getContext(), true, 28f));
				onIndicatorChangeListener.onIndicatorChange(radius < 1 ? 1 : parseXposToRadius(indiXpos, Lib.floatRatio(getContext(), true, 28f)), event);
			}
			return false;
		}
		return super.onTouchEvent(event);
	}
	public interface OnIndicatorChangeListener{
		public void onIndicatorChange(float radius, MotionEvent event);
	}
}
