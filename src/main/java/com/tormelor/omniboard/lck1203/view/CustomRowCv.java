/*
 * Draws a fixed-size list row: an optional square icon, shown only for the master user, followed
 * by one line of black text, and carries a byte id that callers read back.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class CustomRowCv extends View {
	private Bitmap iconBm = null;
	private Paint pnt = null;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private String targetText = null;
	private boolean isMasterUser = false;
	private byte targetId = 0;

	public CustomRowCv(Context context, int width, int height, Bitmap bitmap,
			float textSize, String text, byte targetId, boolean isMaster) {
		super(context);
		viewWidth = width;
		viewHeight = height;
		targetText = text;
		isMasterUser = isMaster;
		this.targetId = targetId;

		// The icon is scaled to a height-by-height square, so text that starts at x = height
		// clears it.
		if (bitmap != null) {
			iconBm = Bitmap
					.createScaledBitmap(bitmap, height, height, false);
		}

		pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setTextSize(textSize);
		pnt.setColor(Color.BLACK);
	}

	public byte getTargetId(){
		return targetId;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		if (isMasterUser && iconBm != null)
			canvas.drawBitmap(iconBm, 0, 0, null);
		// The baseline sits at height / 1.45, for example 40 for a row 58 tall, and the text
		// starts at x = height even when no icon is drawn.
		canvas.drawText(targetText, viewHeight, viewHeight / 1.45f, pnt);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(viewWidth, viewHeight);
	}
}
