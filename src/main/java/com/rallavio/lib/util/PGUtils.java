package com.rallavio.lib.util;

/**
 * Hex text and checksums for the pen protocol and the firmware update.
 */
public class PGUtils {

    public PGUtils() {
    }

    /**
     * Two uppercase hex digits; (byte) 0xAB gives "AB".
     */
    public String bytesToHex(byte b) {
        return ByteUtils.bytesToHex(new byte[] { b });
    }

    public String getHex(byte[] data) {
        return ByteUtils.bytesToHex(data);
    }

    /**
     * CRC-8 of the first len bytes: polynomial 0x07, MSB first, no reflection, no final XOR, start value init.
     */
    public static byte crc8(byte[] data, int len, byte init) {
        int crc = init & 0xFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, MSB first, no reflection, no final XOR) continued over the first len
     * bytes of seg from crc; pass the previous result to feed data in pieces. The result is 16 bits.
     */
    public static int crc16Update(byte[] seg, int len, int crc) {
        crc &= 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (seg[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
