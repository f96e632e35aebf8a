/*
 * Stand-in for the Equil pen SDK (com.pnf.bt.lib), written for this project; not the vendor's
 * code. Only the members this app calls are here, plus a small pen-side entry.
 */
package com.pnf.bt.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * The SDK's pen controller. It keeps the settings and the three handlers the app hands it, and
 * posts to them what the pen side reports; it reports nothing by itself. Start, stop and
 * disconnect requests go to the PenSide set with setPenSide (none set: they go nowhere).
 * Handlers: SetRetObj gets pen events (what 1 down, 2 move, 3 up; arg1 x, arg2 y; obj
 * PenDataClass), SetRetObjForEnv environment events (what 48 with PenDataClass.Pen_Alive),
 * SetRetObjForMsg status messages (e.g. 15 connected, 12 disconnected). A null handler drops
 * that kind.
 */
public class PNFPenController {
    /** The pen's end of the link: told what the app asks; answers through the post methods. */
    public interface PenSide {
        void onStart(boolean restart);

        void onStop();

        void onDisconnect();
    }

    private final Context context;
    private volatile Handler penHandler;
    private volatile Handler envHandler;
    private volatile Handler msgHandler;
    private volatile PenSide penSide;

    private int modelCode;
    private int mcu1;
    private int mcu2;
    private int hwVersion;
    private boolean connectDelay;
    private int projectiveLevel;
    private int stationPosition;
    private Context calibrationContext;

    public PNFPenController(Context context) {
        this.context = context;
    }

    /** Model assumed until the pen reports its own (setPenInfo). */
    public void setDefaultModelCode(int modelCode) {
        this.modelCode = modelCode;
    }

    public void setConnectDelay(boolean connectDelay) {
        this.connectDelay = connectDelay;
    }

    public void setProjectiveLevel(int projectiveLevel) {
        this.projectiveLevel = projectiveLevel;
    }

    public void fixStationPosition(int stationPosition) {
        this.stationPosition = stationPosition;
    }

    public void setCalibration(Context context) {
        this.calibrationContext = context;
    }

    /** Starts looking for the pen; the pen side is told. */
    public void startPen() {
        PenSide side = penSide;
        if (side != null) {
            side.onStart(false);
        }
    }

    public void restartPen() {
        PenSide side = penSide;
        if (side != null) {
            side.onStart(true);
        }
    }

    public void stopPen() {
        PenSide side = penSide;
        if (side != null) {
            side.onStop();
        }
    }

    /** Asks the pen side to drop the link; it reports the disconnect (e.g. message 12) itself. */
    public void DisconnectPen() {
        PenSide side = penSide;
        if (side != null) {
            side.onDisconnect();
        }
    }

    public void SetRetObj(Handler handler) {
        penHandler = handler;
    }

    public void SetRetObjForEnv(Handler handler) {
        envHandler = handler;
    }

    public void SetRetObjForMsg(Handler handler) {
        msgHandler = handler;
    }

    public int getModelCode() {
        return modelCode;
    }

    public int getMCU1() {
        return mcu1;
    }

    public int getMCU2() {
        return mcu2;
    }

    public int getHWVersion() {
        return hwVersion;
    }

    // ---- pen side ----

    public void setPenSide(PenSide penSide) {
        this.penSide = penSide;
    }

    /** The model and firmware versions the pen reports. */
    public void setPenInfo(int modelCode, int mcu1, int mcu2, int hwVersion) {
        this.modelCode = modelCode;
        this.mcu1 = mcu1;
        this.mcu2 = mcu2;
        this.hwVersion = hwVersion;
    }

    /** Posts a pen event to the SetRetObj handler; false if it was dropped. */
    public boolean postPenEvent(int what, int arg1, int arg2, Object obj) {
        return post(penHandler, what, arg1, arg2, obj);
    }

    /** Posts an environment event to the SetRetObjForEnv handler; false if it was dropped. */
    public boolean postEnvEvent(int what, int arg1, int arg2, Object obj) {
        return post(envHandler, what, arg1, arg2, obj);
    }

    /** Posts a status message to the SetRetObjForMsg handler; false if it was dropped. */
    public boolean postMsgEvent(int what, int arg1, int arg2, Object obj) {
        return post(msgHandler, what, arg1, arg2, obj);
    }

    private boolean post(Handler handler, int what, int arg1, int arg2, Object obj) {
        if (handler == null) {
            return false;
        }
        return handler.sendMessage(Message.obtain(handler, what, arg1, arg2, obj));
    }
}
