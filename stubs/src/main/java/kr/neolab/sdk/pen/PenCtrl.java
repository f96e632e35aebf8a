/*
 * Stand-in for the NeoLab pen SDK (kr.neolab.sdk), written for this project; not the vendor's
 * code. Only the members this app calls are here, plus a small pen-side entry.
 */
package kr.neolab.sdk.pen;

import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;
import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.util.UuidUtil;

/**
 * The SDK's pen controller, a process-wide singleton. It keeps the listeners the app hands it
 * and passes on what the pen side reports; it answers nothing by itself. The app's requests go
 * to the PenSide set with setPenSide (none: they are only recorded). Reports are delivered on
 * the caller's thread.
 */
public class PenCtrl implements IPenCtrl {
    private static PenCtrl instance;

    /**
     * The pen's end of the link: told what the app asks; answers through deliverMessage/Dot.
     * For a VER_2 connect, appType is 0 and reqProtocolVer null.
     */
    public interface PenSide {
        void onConnect(String sppAddress, String leAddress, BTLEAdt.UUID_VER uuidVer, short appType, String reqProtocolVer);

        void onDisconnect();

        void onReqAddUsingNoteAll();

        void onInputPassword(String password);
    }

    private volatile IPenMsgListener listener;
    private volatile IPenDotListener dotListener;
    private volatile PenSide penSide;
    private volatile String sppAddress;
    private volatile String leAddress;
    private boolean allowOfflineData;
    private boolean leMode;

    private PenCtrl() {
    }

    public static synchronized PenCtrl getInstance() {
        if (instance == null) {
            instance = new PenCtrl();
        }
        return instance;
    }

    @Override
    public void setAllowOfflineData(boolean allow) {
        allowOfflineData = allow;
    }

    @Override
    public void setListener(IPenMsgListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDotListener(IPenDotListener listener) {
        this.dotListener = listener;
    }

    @Override
    public void connect(String sppAddress, String leAddress) {
        connect(sppAddress, leAddress, BTLEAdt.UUID_VER.VER_2, (short) 0, null);
    }

    @Override
    public void connect(String sppAddress, String leAddress, BTLEAdt.UUID_VER uuidVer, short appType, String reqProtocolVer) {
        this.sppAddress = sppAddress;
        this.leAddress = leAddress;
        PenSide side = penSide;
        if (side != null) {
            side.onConnect(sppAddress, leAddress, uuidVer, appType, reqProtocolVer);
        }
    }

    @Override
    public void disconnect() {
        PenSide side = penSide;
        if (side != null) {
            side.onDisconnect();
        }
    }

    @Override
    public boolean setLeMode(boolean enable) {
        leMode = enable;
        return true;
    }

    /** True when the advertisement carries the stand-in's marker (see UuidUtil). */
    @Override
    public boolean isAvailableDevice(byte[] scanRecordBytes) {
        return UuidUtil.changeAddressFromLeToSpp(scanRecordBytes) != null;
    }

    @Override
    public void reqAddUsingNoteAll() {
        PenSide side = penSide;
        if (side != null) {
            side.onReqAddUsingNoteAll();
        }
    }

    @Override
    public void inputPassword(String password) {
        PenSide side = penSide;
        if (side != null) {
            side.onInputPassword(password);
        }
    }

    // ---- pen side ----

    public void setPenSide(PenSide penSide) {
        this.penSide = penSide;
    }

    /** Passes a pen message to the message listener, with the address given to connect. */
    public void deliverMessage(PenMsg msg) {
        IPenMsgListener l = listener;
        if (l != null) {
            l.onReceiveMessage(sppAddress, msg);
        }
    }

    /** Passes a dot to the dot listener, with the address given to connect. */
    public void deliverDot(Dot dot) {
        IPenDotListener l = dotListener;
        if (l != null) {
            l.onReceiveDot(sppAddress, dot);
        }
    }
}
