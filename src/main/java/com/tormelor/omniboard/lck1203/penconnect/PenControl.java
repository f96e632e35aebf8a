/*
 * Tracks which pen type is connected or awaited and mirrors the connection flag onto the matching
 * per-brand controller class. penConnected clears any waiting state, while penDisconnected turns
 * the lost pen into the awaited one so a reconnect can target it.
 */
package com.tormelor.omniboard.lck1203.penconnect;

public class PenControl {
    public static boolean isPenConnected = false;
    public static PEN_TYPE currentConnectedPen = PEN_TYPE.NONE;

    public static PEN_TYPE waitingPen = PEN_TYPE.NONE;
    public static boolean isWaitingPenConnect = false;

    public static void penConnected(PEN_TYPE penType) {
        isWaitingPenConnect = false;
        waitingPen = PEN_TYPE.NONE;

        isPenConnected = true;
        currentConnectedPen = penType;

        switch (penType) {
            case NEOLAB:
                NeoLabPenCtrl.isConnected = true;
                break;
            case EQUIL:
                EquilPenCtrl.isEquilConnected = true;
                break;
            case PENGEN:
                PenGenPenCtrl.isConnected = true;
                break;
        }
    }

    public static void penDisconnected() {
        isWaitingPenConnect = true;
        // Must be copied before currentConnectedPen is reset to NONE at the end of this method.
        waitingPen = currentConnectedPen;
        isPenConnected = false;

        // NONE and LEGATO match no case, so no per-brand flag changes for them.
        switch (currentConnectedPen) {
            case NEOLAB:
                NeoLabPenCtrl.isConnected = false;
                break;
            case EQUIL:
                EquilPenCtrl.isEquilConnected = false;
                break;
            case PENGEN:
                PenGenPenCtrl.isConnected = false;
                break;
        }

        currentConnectedPen = PEN_TYPE.NONE;
    }

    /**
     * Only marks the pen as awaited; the connected flags and current pen stay as they are.
     */
    public static void penWaitingconnect(PEN_TYPE penType) {
        isWaitingPenConnect = true;
        waitingPen = penType;
    }

    public static enum PEN_TYPE {
        NONE, LEGATO, EQUIL, NEOLAB, PENGEN;
    }

    public static enum PEN_STATE {
        CONNECT, DISCONNECT, SLEEP, WAKEUP_SLEEP
    }
}
