/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.pen;

import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;

/**
 * Pen controller. Requests go to the pen; its answers come back later through the
 * IPenMsgListener, and its strokes through the IPenDotListener.
 */
public interface IPenCtrl {
    void setAllowOfflineData(boolean allow);

    void setListener(IPenMsgListener listener);

    void setDotListener(IPenDotListener listener);

    /** Connects a pen with the version-2 service UUID. */
    void connect(String sppAddress, String leAddress);

    /** Connects a pen of the given service version, telling it the app type and protocol. */
    void connect(String sppAddress, String leAddress, BTLEAdt.UUID_VER uuidVer, short appType, String reqProtocolVer);

    void disconnect();

    /** Returns whether the mode was taken. */
    boolean setLeMode(boolean enable);

    /** True if the advertisement (raw scan record) comes from a pen this SDK serves. */
    boolean isAvailableDevice(byte[] scanRecordBytes);

    void reqAddUsingNoteAll();

    void inputPassword(String password);
}
