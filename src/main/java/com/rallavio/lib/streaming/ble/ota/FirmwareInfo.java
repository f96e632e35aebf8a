/*
 * Describes the firmware image bundled with the app, version 0.2.4, with its display text and
 * asset file name, and decides whether a pen's reported minor numbers are older than it.
 */
package com.rallavio.lib.streaming.ble.ota;

public class FirmwareInfo {
	public static final int mFW_Minor1 = 2;
	public static final int mFW_Minor2 = 4;
	/**
	 * Not used by IsNewFirmware, which compares only the two minor numbers.
	 */
	private static final int FIRMWARE_MAJOR = 0;
	private static final String FIRMWARE_VERSION_TEXT = "Ver 0.2.4";
	private static final String FIRMWARE_FILE_NAME = "V024.pg";

	/**
	 * True when the pen's version is below the bundled one, minor1 first: (2, 3) gives true, (3, 0)
	 * gives false.
	 */
	public static boolean IsNewFirmware(int fw_minor1, int fw_minor2)
	{
		return fw_minor1 < mFW_Minor1 || (fw_minor1 == mFW_Minor1 && fw_minor2 < mFW_Minor2);
	}

	public static String getFirmwaerVersion() {
		return FIRMWARE_VERSION_TEXT;
	}

	public static String getFirmware() {
		return FIRMWARE_FILE_NAME;
	}

	public static int getFirmwareMajor() {
		return FIRMWARE_MAJOR;
	}

	public static int getFirmwareMinor1() {
		return mFW_Minor1;
	}

	public static int getFirmwareMinor2() {
		return mFW_Minor2;
	}

}
