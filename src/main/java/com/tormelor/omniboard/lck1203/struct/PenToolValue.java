package com.tormelor.omniboard.lck1203.struct;

import android.graphics.Color;

public class PenToolValue {
	/**
	 * 펜 상태
	 */
	public static byte penState = 1;
	/**
	 * 펜의 굵기
	 */
	public static float penStrokeSize = 1.0f;
	/**
	 * 펜의 색상
	 */
	public static int penColorValue = Color.BLACK;
	/**
	 * 지우기 도구의 굵기
	 */
	public static float eraserStrokeSize = 80.0f;
	/**
	 * 지우기 도구의 색상
	 */
	public static int eraserColorValue = Color.BLACK;

	/**
	 * Set color's highlightColorValue to highlighter
	 */
	public static int highlightColorValue = 0xffffff01;
	/**
	 * Set width's highlightStrokeSize to highlighter
	 */
	public static float highlightStrokeSize = 80.0f;
}
