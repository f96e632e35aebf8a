package com.tormelor.omniboard.lck1203.util;

/**
 * 로그 출력용 클래스. 현재 모든 메서드는 아무 동작도 하지 않는다.
 */
public class MyLog {

	public static void v(final String tag, final String message) {
	}

	public static void d(final String tag, final String message) {
	}

	public static void i(final String tag, final String message) {
	}

	public static void w(final String tag, final String message) {
	}

	public static void e(final String tag, final String message) {
	}
}
