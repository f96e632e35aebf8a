/*
 * Converts signed Java bytes to their unsigned values and to uppercase hex text, two digits per
 * byte, high nibble first.
 */
package com.rallavio.lib.util;

public class ByteUtils {
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static short UNSIGNED16(byte b) {
        return (short) (b & 0xFF);
    }

    public static int UNSIGNED32(byte b) {
        return b & 0xFF;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            // Masking first keeps negative bytes positive: 0x3A gives v=58, 58>>>4=3 and
            // 58&0x0F=10, so "3A", while -1 becomes 255 and prints "FF".
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Converts only the first size bytes; a size larger than bytes.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte[] bytes, int size) {
        char[] hexChars = new char[size * 2];
        for (int i = 0; i < size; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
