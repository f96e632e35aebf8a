/*
 * Wraps its text to the available width with Paint.breakText, keeps the wrapped lines in cutStr,
 * and draws them itself in place of TextView's own drawing. setTextInfo rebuilds the lines and,
 * when no height was given, works out the height needed. Measuring, text changes and width changes
 * all call it.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomTextView extends TextView {
	private Paint pnt;

	private int mAvailableWidth = 0;

	private List<String> cutStr = new ArrayList<String>();

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * With mWidth 0 nothing is rebuilt and the result is just mHeight plus padding; otherwise,
	 * with mHeight 0, three wrapped lines of line height 20 and padding of 5 top and bottom, it
	 * returns 60 + 10 = 70.
	 */
	private int setTextInfo(String text, int mWidth, int mHeight) {
		pnt = getPaint();
		pnt.setColor(getTextColors().getDefaultColor());
		pnt.setTextSize(getTextSize());
		if (mWidth > 0) {
			mAvailableWidth = mWidth - getPaddingLeft() - getPaddingRight();
			cutStr.clear();

			String[] allStr = text.split("\n");
			// accumulates one line height per wrapped line when no height was given
			int totalHeight = mHeight;
			for (int i = 0; i < allStr.length; i++) {
				// An empty segment from a blank line becomes a space so it still yields one drawn
				// line.
				if (allStr[i].length() == 0) {
					allStr[i] = " ";
				}
				int numCount = 0;
				do {
					// Stops when the rest is empty, or when not even one character fits, in which
					// case the remainder is dropped.
					numCount = pnt.breakText(allStr[i], true, mAvailableWidth,
							null);
					if (numCount > 0) {
						cutStr.add(allStr[i].substring(0, numCount));
						allStr[i] = allStr[i].substring(numCount);

						if (mHeight == 0) {
							totalHeight += getLineHeight();
						}
					}
				} while (numCount > 0);
			}
			mHeight = totalHeight;
		}
		return mHeight + (getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first baseline sits one line height below the top padding, and each later line moves
		// down one more line height.
		float mTextBaseY = getPaddingTop() + getLineHeight();
		for (String str : cutStr) {
			canvas.drawText(str, getPaddingLeft(), mTextBaseY, pnt);
			mTextBaseY += getLineHeight();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		int minHeight = setTextInfo(getText().toString(), width, height);

		// A height of 0 from the spec falls back to the height of the wrapped text.
		setMeasuredDimension(width, height == 0 ? minHeight : height);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		// Uses the current width, which is 0 before the first layout, so early text is wrapped
		// later by onMeasure.
		setTextInfo(text.toString(), getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A change in height alone leaves the wrapped lines as they are.
		if (w != oldw) {
			setTextInfo(getText().toString(), w, h);
		}
	}
}
