package com.tormelor.omniboard.lck1203.struct;

/**
 * One received board point: coordinates as sent in packet bytes 5-8, the sender's user id
 * (byte 10) and the action (0 down, 2 move, 1 up).
 */
public class PosData {
	private byte xHi, xLo, yHi, yLo;
	private byte userId;
	private int action;

	public PosData(byte xHi, byte xLo, byte yHi, byte yLo, byte userId, int action) {
		this.xHi = xHi;
		this.xLo = xLo;
		this.yHi = yHi;
		this.yLo = yLo;
		this.userId = userId;
		this.action = action;
	}

	/**
	 * The sender splits a coordinate into quotient and remainder of 255, so 600 arrives as 2 and
	 * 90 and reads back as 2*255+90.
	 */
	public int getX() {
		return (xHi & 0xFF) * 255 + (xLo & 0xFF);
	}

	public int getY() {
		return (yHi & 0xFF) * 255 + (yLo & 0xFF);
	}

	/**
	 * Signed, so ids above 127 come back negative.
	 */
	public int getUserId() {
		return userId;
	}

	public int getAction() {
		return action;
	}
}
