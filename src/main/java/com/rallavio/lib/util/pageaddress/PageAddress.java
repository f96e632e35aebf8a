package com.rallavio.lib.util.pageaddress;

/**
 * A 64-bit page address: bits 52-63 section, 40-51 segment, 24-39 page Y, 12-23 page X, 0-11 page.
 */
public class PageAddress {

	private final long address;

	public PageAddress(long address) {
		this.address = address;
	}

	/**
	 * Returns the address n pages after base. The count is added to the page field (bits 0-11); an
	 * overflow past page 4095 carries into page X.
	 */
	public static long increaseAddress(long base, int n) {
		return base + n;
	}

	/**
	 * "section.segment.pageY.pageX.page" in decimal; 0x0006000001026063 gives "0.1536.1.38.99".
	 */
	@Override
	public String toString() {
		return (address >>> 52) + "." + ((address >>> 40) & 0xFFF) + "." + ((address >>> 24) & 0xFFFF) + "."
				+ ((address >>> 12) & 0xFFF) + "." + (address & 0xFFF);
	}
}
