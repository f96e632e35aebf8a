/*
 * Draws a panel made of a background bitmap and an icon whose corner and rotation follow an
 * orientation value, and reports where that icon sits. The constructor sizes the panel and icon as
 * fixed fractions of Lib.getDisplaySize, paints the background once into drawBm, and calls
 * setMouseBtnRotate(0) to place the icon. onDraw draws drawBm at viewXpos, viewYpos, then draws
 * the icon through mouseBtnMatrix, adding the selected icon on top when mouseOver is true.
 * getMouseBtnRect gives the icon box computed by the last setMouseBtnRotate call.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

import java.io.BufferedOutputStream;

public class MouseCv extends View {
	
	/**
	 * Decides whether onDraw overlays the selected icon bitmap.
	 */
	private boolean mouseOver = false;
	
	/**
	 * Built only by setMouseBtnRotate; onDraw uses it for both icon bitmaps, so they always line
	 * up.
	 */
	private Matrix mouseBtnMatrix = new Matrix();
	
	private int viewWidth;
	private int viewHeight;
	private float viewXpos;
	private float viewYpos;
	/**
	 * Top-left of the icon box in view coordinates, including viewXpos and viewYpos.
	 * setMouseBtnRotate sets it and getMouseBtnRect reads it.
	 */
	private float iconBmXpos;
	private float iconBmYpos;
	
	/**
	 * Stream passed in by the owner; this class only stores it and hands it back through getBsos.
	 */
	private BufferedOutputStream bsos;
	
	private int mouseWidth;
	private int mouseHeight;
	private int iconWidth;
	private int iconHeight;
	
	private Bitmap drawBm;
	private Bitmap bgBm;
	private Bitmap iconBm;
	private Bitmap iconSelectedBm;
	
	private Canvas targetCanvas;
	
	private Paint pnt;
	
	public MouseCv(Context context, int viewWidth, int viewHeight, float viewXpos, float viewYpos, BufferedOutputStream bsos) {
		super(context);
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.viewXpos = viewXpos;
		this.viewYpos = viewYpos;
		this.bsos = bsos;
		
		// The panel is 90.25% of display width and about 72% of its height; the icon is 21.75% by
		// about 13.6%. For example, on a 1000 by 640 display the panel is 902 by 461 and the icon
		// is 217 by 87.
		mouseWidth = (int)(Lib.getDisplaySize(getContext(), true) * 0.9025);
		mouseHeight = (int)(Lib.getDisplaySize(getContext(), false) * 0.7203125);
		iconWidth = (int)(Lib.getDisplaySize(getContext(), true) * 0.2175);
		iconHeight = (int)(Lib.getDisplaySize(getContext(), false) * 0.1359375);
		
		// drawBm holds only the background and is painted once here, so a later change to bgBm
		// does not show unless something draws into targetCanvas again.
		drawBm = Bitmap.createBitmap(mouseWidth, mouseHeight, Bitmap.Config.ARGB_8888);
		targetCanvas = new Canvas(drawBm);
		
		pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		bgBm = Lib.getBitmap(getContext(), R.drawable.mouse_bg_with_close, mouseWidth, mouseHeight);
		iconBm = Lib.getBitmap(getContext(), R.drawable.mouse_icon, iconWidth, iconHeight);
		iconSelectedBm = Lib.getBitmap(getContext(), R.drawable.mouse_icon_select, iconWidth, iconHeight);
		
		iconBmXpos = (float)(Lib.getDisplaySize(getContext(), true) * 0.05);
		iconBmYpos = (float)(Lib.getDisplaySize(getContext(), false) * 0.5546875);
		
		targetCanvas.drawBitmap(bgBm, 0, 0, pnt);
		// Computes the initial icon position and matrix, replacing the iconBmXpos and iconBmYpos
		// values set just above.
		setMouseBtnRotate(0);
	}

	public void setMouseOverImage(boolean over) {
		this.mouseOver = over;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// drawBm is offset by viewXpos, viewYpos here, while the icon matrix already contains that
		// offset from setMouseBtnRotate. After changing viewXpos or viewYpos, call
		// setMouseBtnRotate again to keep the icon on the panel.
		canvas.drawBitmap(drawBm, viewXpos, viewYpos, pnt);
		canvas.drawBitmap(iconBm, mouseBtnMatrix, pnt);
		if(mouseOver) {
			canvas.drawBitmap(iconSelectedBm, mouseBtnMatrix, pnt);
		}
		super.onDraw(canvas);
	}
	
	@Override
	protected void onMeasure(int wms, int hms) {
		// Uses the size from the constructor or the setters and ignores the parent's measure
		// specs.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	public boolean isMouseOver() {
		return mouseOver;
	}

	/**
	 * Unlike setMouseOverImage, this does not request a redraw.
	 */
	public void setMouseOver(boolean mouseOver) {
		this.mouseOver = mouseOver;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	public float getViewXpos() {
		return viewXpos;
	}

	public void setViewXpos(float viewXpos) {
		this.viewXpos = viewXpos;
	}

	public float getViewYpos() {
		return viewYpos;
	}

	public void setViewYpos(float viewYpos) {
		this.viewYpos = viewYpos;
	}

	public Bitmap getDrawBm() {
		return drawBm;
	}

	public void setDrawBm(Bitmap drawBm) {
		this.drawBm = drawBm;
	}

	public Canvas getTargetCanvas() {
		return targetCanvas;
	}

	public void setTargetCanvas(Canvas targetCanvas) {
		this.targetCanvas = targetCanvas;
	}

	public Paint getPnt() {
		return pnt;
	}

	public void setPnt(Paint pnt) {
		this.pnt = pnt;
	}

	public Bitmap getBgBm() {
		return bgBm;
	}

	public void setBgBm(Bitmap bgBm) {
		this.bgBm = bgBm;
	}

	public Bitmap getIconBm() {
		return iconBm;
	}

	public void setIconBm(Bitmap iconBm) {
		this.iconBm = iconBm;
	}

	public Bitmap getIconSelectedBm() {
		return iconSelectedBm;
	}

	public void setIconSelectedBm(Bitmap iconSelectedBm) {
		this.iconSelectedBm = iconSelectedBm;
	}

	public int getMouseWidth() {
		return mouseWidth;
	}

	public void setMouseWidth(int mouseWidth) {
		this.mouseWidth = mouseWidth;
	}

	public int getMouseHeight() {
		return mouseHeight;
	}

	public void setMouseHeight(int mouseHeight) {
		this.mouseHeight = mouseHeight;
	}

	public int getIconWidth() {
		return iconWidth;
	}

	public void setIconWidth(int iconWidth) {
		this.iconWidth = iconWidth;
	}

	public int getIconHeight() {
		return iconHeight;
	}

	public void setIconHeight(int iconHeight) {
		this.iconHeight = iconHeight;
	}

	public BufferedOutputStream getBsos() {
		return bsos;
	}

	public void setBsos(BufferedOutputStream bsos) {
		this.bsos = bsos;
	}
	
	/**
	  * Places the mouse button icon for the given rotation.
	  * @param orientation rotation in degrees: 0, 90 or -90; other values leave the icon as it is
	  */
	public void setMouseBtnRotate(int orientation) {
		// Each branch insets the icon box by 5% of the panel size from two edges, and the
		// translation comes after any rotation. Example with viewXpos and viewYpos at 0, a 902 by
		// 461 panel and a 217 by 87 icon: 0 puts the box bottom-left at (45.1, 350.95), 90 puts it
		// top-left at (45.1, 23.05), and -90 puts it bottom-right at (639.9, 350.95).
		RectF bounds = null;
		
		if(orientation == 0) {
			iconBmXpos = viewXpos + (float)(mouseWidth * 0.05);
			iconBmYpos = viewYpos + (float)((mouseHeight - (mouseHeight * 0.05 + iconHeight)));
			
			mouseBtnMatrix.reset();
			bounds = new RectF(0, 0, iconWidth , iconHeight);
			mouseBtnMatrix.mapRect(bounds);
			mouseBtnMatrix.postTranslate(iconBmXpos, iconBmYpos);
		} else if(orientation == 90) {
			iconBmXpos = viewXpos + (float)(mouseWidth * 0.05);
			iconBmYpos = viewYpos + (float)(mouseHeight * 0.05);
			mouseBtnMatrix.reset();
			bounds = new RectF(0, 0, iconWidth , iconHeight);
			mouseBtnMatrix.mapRect(bounds);
			// The icon is rotated about its own centre before it is moved, so the turned icon
			// stays centred on the same box; iconWidth / 2 uses integer division.
			mouseBtnMatrix.postRotate(90, iconWidth / 2, iconHeight / 2);
			mouseBtnMatrix.postTranslate(iconBmXpos, iconBmYpos);
		} else if(orientation == -90) {
			iconBmXpos = viewXpos + (float)((mouseWidth - (mouseWidth * 0.05 + iconWidth)));
			iconBmYpos = viewYpos + (float)((mouseHeight - (mouseHeight * 0.05 + iconHeight)));
			mouseBtnMatrix.reset();
			bounds = new RectF(0, 0, iconWidth , iconHeight);
			mouseBtnMatrix.mapRect(bounds);
			mouseBtnMatrix.postRotate(-90, iconWidth / 2, iconHeight / 2);
			mouseBtnMatrix.postTranslate(iconBmXpos, iconBmYpos);
		}
		invalidate();
	}
	
	/**
	 * Returns the unrotated box at iconBmXpos, iconBmYpos with coordinates truncated to int; for
	 * 90 and -90 the drawn icon is turned about this box's centre.
	 */
	public Rect getMouseBtnRect() {
		return new Rect((int)iconBmXpos, (int)iconBmYpos, (int)(iconBmXpos + iconWidth), (int)(iconBmYpos + iconHeight));
	}
}
