/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.ink.structure;

/**
 * One pen point: position in the pen's own unit (see MetadataCtrl.PIXEL_TO_DOT_SCALE), the
 * action (a DotType value) and the note the paper belongs to.
 */
public class Dot {
    public int noteId;
    private float x;
    private float y;
    private int dotType;

    /** Made by the pen side. */
    public Dot(int noteId, float x, float y, int dotType) {
        this.noteId = noteId;
        this.x = x;
        this.y = y;
        this.dotType = dotType;
    }

    public int getDotType() {
        return dotType;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
