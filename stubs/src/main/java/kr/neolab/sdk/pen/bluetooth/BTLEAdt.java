/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.pen.bluetooth;

/**
 * Bluetooth LE adapter of the SDK; the app uses only its service-version enum.
 */
public class BTLEAdt {
    /** Service UUID version of a pen: VER_2 or VER_5. */
    public enum UUID_VER { VER_2, VER_5 }
}
