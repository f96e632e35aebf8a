package com.rallavio.lib.streaming.ble;

import java.util.UUID;

/**
 * GATT service and characteristics of the pen stream. The values are chosen here (one random
 * 128-bit base, numbered 0001-0003); a pen or stand-in pen must offer the same ones.
 */
public class PGGattAttributes {
	public static final String PG_STREAMING_SERVICE_UUID = "7d2c0001-4b8e-4f61-a93d-5e0c2b71f8a4";
	/**
	 * Notify characteristic; it needs the 0x2902 descriptor.
	 */
	public static final String PG_STREAMING_SERVICE_READ_UUID = "7d2c0002-4b8e-4f61-a93d-5e0c2b71f8a4";
	public static final String PG_STREAMING_SERVICE_WRITE_UUID = "7d2c0003-4b8e-4f61-a93d-5e0c2b71f8a4";

	public static UUID String2UUID(String uuid) {
		return UUID.fromString(uuid);
	}
}
