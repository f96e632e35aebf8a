/*
 * Stand-in for the Equil pen SDK (com.pnf.bt.lib), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package com.pnf.bt.lib;

/**
 * Pen data sent as Message.obj with pen and environment events; the pen side fills it.
 */
public class PenDataClass {
    /** Marker pen state (colour or eraser code, e.g. 0x51 red, 0x59 small eraser). */
    public int MakerPenStatus;
    /** Seconds the pen stays awake; above 0 means alive. */
    public int Pen_Alive;
}
