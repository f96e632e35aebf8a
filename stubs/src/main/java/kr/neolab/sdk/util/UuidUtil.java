/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.util;

/**
 * Reads the stand-in's marker from a BLE advertisement. The scan record is a run of AD
 * structures [length][type][data]; the marker is a Manufacturer Specific Data structure (type
 * 0xFF) with the company id 0xFFFF (the id the Bluetooth SIG leaves for tests), followed by the
 * pen's 6-byte classic (SPP) address, most significant byte first.
 */
public class UuidUtil {
    private static final int AD_TYPE_MANUFACTURER = 0xFF;
    private static final int MARKER_COMPANY_ID = 0xFFFF;

    /**
     * The SPP address carried in the marker, as "AA:BB:CC:DD:EE:FF", or null if the advertisement
     * carries no marker. E.g. the record {0x09, 0xFF, 0xFF, 0xFF, 0x9C, 0x7B, 0xD2, 0x00, 0x01,
     * 0x02} gives "9C:7B:D2:00:01:02".
     */
    public static String changeAddressFromLeToSpp(byte[] scanRecordBytes) {
        if (scanRecordBytes == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecordBytes.length) {
            int len = scanRecordBytes[i] & 0xFF;
            if (len == 0 || i + len >= scanRecordBytes.length) {
                break;
            }
            int type = scanRecordBytes[i + 1] & 0xFF;
            int companyId = len >= 3 ? (scanRecordBytes[i + 2] & 0xFF) | ((scanRecordBytes[i + 3] & 0xFF) << 8) : -1;
            if (type == AD_TYPE_MANUFACTURER && companyId == MARKER_COMPANY_ID && len >= 9) {
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < 6; k++) {
                    if (k > 0) {
                        sb.append(':');
                    }
                    sb.append(String.format("%02X", scanRecordBytes[i + 4 + k] & 0xFF));
                }
                return sb.toString();
            }
            i += len + 1;
        }
        return null;
    }
}
