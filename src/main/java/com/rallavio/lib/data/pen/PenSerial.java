package com.rallavio.lib.data.pen;

/**
 * A pen serial number as sent by the pen (8 bytes, kept in a long).
 */
public class PenSerial {

	private final long serial;

	public PenSerial(long serial) {
		this.serial = serial;
	}

	/**
	 * The 16 uppercase hex digits of the value, high digit first, grouped 3-3-3-7:
	 * 0x0123456789ABCDEF gives "012-345-678-9ABCDEF". Separators sit at indexes 3, 7 and 11.
	 */
	@Override
	public String toString() {
		String hex = String.format("%016X", serial);
		return hex.substring(0, 3) + "-" + hex.substring(3, 6) + "-" + hex.substring(6, 9) + "-" + hex.substring(9);
	}
}
