/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.metadata;

/**
 * Paper metadata; the app uses only the scale between the pen's unit and page points.
 */
public class MetadataCtrl {
    /**
     * Pen units per page point: dot x / PIXEL_TO_DOT_SCALE gives points (1/72 inch). The app's
     * page sizes are whole millimetres in points (589.608 x 802.204 pt = 208 x 283 mm, 668.976 x
     * 915.59 pt = 236 x 323 mm), and this stand-in's pen reports millimetres, so the scale is
     * 25.4 / 72 mm per point.
     */
    public static final float PIXEL_TO_DOT_SCALE = 25.4f / 72f;
}
