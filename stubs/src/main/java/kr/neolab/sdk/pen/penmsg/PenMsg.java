/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here.
 */
package kr.neolab.sdk.pen.penmsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message from the pen: a type and an optional JSON content. The types the app handles are
 * 2 connection success, 3 connection failure, 4 disconnected, 5 authorised and 0x51 (81)
 * password request, whose content carries the int keys "retry_count" and "reset_count".
 */
public class PenMsg {
    public int penMsgType;
    private String content;

    /** Made by the pen side. */
    public PenMsg(int penMsgType, String content) {
        this.penMsgType = penMsgType;
        this.content = content;
    }

    /**
     * The content as a JSON object. A missing or unreadable content gives an empty object, so a
     * reader of a key gets a JSONException.
     */
    public JSONObject getContentByJSONObject() {
        if (content == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
