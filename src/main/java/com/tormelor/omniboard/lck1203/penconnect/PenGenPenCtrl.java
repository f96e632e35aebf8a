/*
 * Holds the pen SDK manager, the current pen and a connected flag as static state read by the
 * connection code, plus two point pairs that getMappedPostion uses to map pen coordinates linearly
 * onto another space.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.content.Context;
import android.graphics.PointF;

import com.rallavio.sdk.pen.PGPen;
import com.rallavio.sdk.pen.PenManager;

public class PenGenPenCtrl {
	
	public static PenManager mPenManager;
	public static PGPen mCurrentPen;
	
	public static boolean isConnected = false;

	public static void initPenManager(Context context) {
		mPenManager = PenManager.GetInstance(context.getApplicationContext());
		mCurrentPen = new PGPen();
	}
	
	private static PointF originFirstPoint;
	private static PointF originSecondPoint;
	
	private static PointF penFirstPoint;
	private static PointF penSecondPoint;
	
	public static void setOriginBaseData(float fx, float fy, float sx, float sy) {
		originFirstPoint = new PointF(fx, fy);
		originSecondPoint = new PointF(sx, sy);
	}
	
	public static void setOriginPenData(float fx, float fy, float sx, float sy) {
		penFirstPoint = new PointF(fx, fy);
		penSecondPoint = new PointF(sx, sy);
	}
	
	/**
	 * Both setters must run first. Example: origin (0,0)-(100,200), pen (0,0)-(10,20), input x 5
	 * gives 5*100/10 = 50.
	 */
	public static PointF getMappedPostion(float x, float y) {
		float mappedX, mappedY;
		
		// When the pen spans differ in sign the axes swap, pen y feeding mapped x; equal pen
		// values on an axis make the division infinite or NaN.
		if((penSecondPoint.x - penFirstPoint.x) * (penSecondPoint.y - penFirstPoint.y) >= 0) {
			mappedX = ((x - penFirstPoint.x) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.x - penFirstPoint.x)) + originFirstPoint.x;
			mappedY = ((y - penFirstPoint.y) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.y - penFirstPoint.y)) + originFirstPoint.y;
		} else {
			mappedX = ((y - penFirstPoint.y) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.y - penFirstPoint.y)) + originFirstPoint.x;
			mappedY = ((x - penFirstPoint.x) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.x - penFirstPoint.x)) + originFirstPoint.y;
		}
			
		return new PointF(mappedX, mappedY);
	}
}
