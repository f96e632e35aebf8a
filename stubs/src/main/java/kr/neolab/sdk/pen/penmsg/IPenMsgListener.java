/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.pen.penmsg;

/**
 * Receives the pen's messages (connection, authorisation, password request).
 */
public interface IPenMsgListener {
    void onReceiveMessage(String macAddress, PenMsg msg);
}
