/*
 * Wraps one shared NeoLab pen controller and a two-point calibration that maps pen coordinates
 * onto the board. init must run before startUp, which installs the message listener and connects.
 * The other wrappers return false or do nothing until then.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.graphics.PointF;
import android.graphics.RectF;

import kr.neolab.sdk.pen.IPenCtrl;
import kr.neolab.sdk.pen.PenCtrl;
import kr.neolab.sdk.pen.bluetooth.BTLEAdt;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;

public class NeoLabPenCtrl {
    public static IPenCtrl iPenCtrl;
    public static boolean isConnected = false;


    /**
     * Only the first call fetches the controller and turns off offline data; later calls leave it
     * as it is.
     */
    public static void init() {
        if (iPenCtrl == null) {
            iPenCtrl = PenCtrl.getInstance();
            iPenCtrl.setAllowOfflineData(false); // true : send offline data to host
        }
    }


    /**
     * Needs init to have run, because iPenCtrl is used here without a null check. When isUuidVer2
     * is false, the call forces the VER_5 UUID and passes the app type and protocol version
     * constants.
     */
    public static void startUp(final String penAddress, final String leAddress, boolean isUuidVer2, final IPenMsgListener iPenMsgListener) {
        iPenCtrl.setListener(iPenMsgListener);

        if (isUuidVer2) {
            iPenCtrl.connect(penAddress, leAddress);
        } else {
            iPenCtrl.connect(penAddress, leAddress, BTLEAdt.UUID_VER.VER_5,NeoLabConst.APP_TYPE_FOR_PEN, NeoLabConst.REQ_PROTOCOL_VER);
        }
    }

    public static void disconnect() {
        if (iPenCtrl != null) {
            iPenCtrl.disconnect();
        }
    }

    public static void setListener(IPenMsgListener iPenMsgListener, IPenDotListener iPenDotListener) {
        if (iPenCtrl != null) {
            iPenCtrl.setListener(iPenMsgListener);
            iPenCtrl.setDotListener(iPenDotListener);
        }
    }

    public static boolean setLeMode(boolean bEnable) {
        if (iPenCtrl != null) {
            return iPenCtrl.setLeMode(bEnable);
        } else {
            return false;
        }
    }

    public static boolean isAvailableDevice(byte[] manufactureData) {
        if (iPenCtrl != null) {
            return iPenCtrl.isAvailableDevice(manufactureData);
        } else {
            return false;
        }
    }

    //Neo 펜 좌표보정
    private static PointF originFirstPoint, originSecondPoint;
    /**
     * Both calibration pairs must be set before getMappedPosition, which reads them without null
     * checks.
     */
    private static PointF penFirstPoint, penSecondPoint;

    public static void setOriginBaseData(float ofx, float ofy, float osx, float osy) {
        originFirstPoint = new PointF(ofx, ofy);
        originSecondPoint = new PointF(osx, osy);
    }

    public static void setOriginPenData(float pfx, float pfy, float psx, float psy) {
        penFirstPoint = new PointF(pfx, pfy);
        penSecondPoint = new PointF(psx, psy);
    }

    public static PointF getMappedPosition(float px, float py) {
        float tempX, tempY;

        // A product of zero or more means the pen's x and y deltas share a sign, so each axis maps
        // to itself. A negative product swaps the axes: pen y feeds board x, and pen x feeds board
        // y.
        if((penSecondPoint.x-penFirstPoint.x)*(penSecondPoint.y-penFirstPoint.y)>=0){
            // Linear interpolation per axis: with pen points (0,0),(100,200) and origin points
            // (10,10),(210,410), px=50 gives 10+50*200/100=110, and py=100 gives 210.
            tempX = originFirstPoint.x + ((px-penFirstPoint.x)*(originSecondPoint.x-originFirstPoint.x))/(penSecondPoint.x-penFirstPoint.x) ;
            tempY = originFirstPoint.y + ((py-penFirstPoint.y)*(originSecondPoint.y-originFirstPoint.y))/(penSecondPoint.y-penFirstPoint.y) ;
        }else{
            tempX = originFirstPoint.x + ((py-penFirstPoint.y)*(originSecondPoint.x-originFirstPoint.x))/(penSecondPoint.y-penFirstPoint.y) ;
            tempY = originFirstPoint.y + ((px-penFirstPoint.x)*(originSecondPoint.y-originFirstPoint.y))/(penSecondPoint.x-penFirstPoint.x) ;
        }

        return new PointF(tempX, tempY);
    }

    public static RectF getOriginBaseData() {
        // Treats a missing second point, or one whose x is zero or less, as no calibration and
        // returns null.
        if (originSecondPoint != null && originSecondPoint.x > 0) {
            return new RectF(originFirstPoint.x, originFirstPoint.y, originSecondPoint.x, originSecondPoint.y);
        } else {
            return null;
        }
    }

}
