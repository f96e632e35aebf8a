/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.ink.structure;

/**
 * Dot actions. The values are this stand-in's own: 1 down, 2 move, 3 up (the pen side must use
 * the same ones when it makes a Dot).
 */
public class DotType {
    public static final int PEN_ACTION_DOWN = 1;
    public static final int PEN_ACTION_MOVE = 2;
    public static final int PEN_ACTION_UP = 3;

    public static boolean isPenActionDown(int dotType) {
        return dotType == PEN_ACTION_DOWN;
    }

    public static boolean isPenActionMove(int dotType) {
        return dotType == PEN_ACTION_MOVE;
    }

    public static boolean isPenActionUp(int dotType) {
        return dotType == PEN_ACTION_UP;
    }
}
