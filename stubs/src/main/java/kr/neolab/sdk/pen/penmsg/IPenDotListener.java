/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.pen.penmsg;

import kr.neolab.sdk.ink.structure.Dot;

/**
 * Receives the pen's dots (stroke points).
 */
public interface IPenDotListener {
    void onReceiveDot(String macAddress, Dot dot);
}
