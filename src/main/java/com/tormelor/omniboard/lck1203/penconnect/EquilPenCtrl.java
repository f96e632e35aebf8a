/*
 * Holds static pen state and maps pen coordinates onto screen coordinates by two-point
 * calibration. setOriginBaseData must run before setOriginPenData, which reads its screen points
 * to scale markerPenWidth. getMappedPostion then needs both point pairs and penController set, and
 * interpolates each axis linearly, swapping axes when the pen's orientation differs.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.graphics.PointF;

import com.pnf.bt.lib.PNFPenController;

import java.util.Date;

public class EquilPenCtrl {
    public static boolean isEquilConnected = false;//펜이 연결되었는가

    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1.
     */
    public static long GetCurrentSec() {
        return new Date().getTime() / 1000;
    }

    public static PNFPenController penController = null;//콘트롤러
    public static long penDownTime = 0;//첫번째 터치시간 저장
    private static float markerPenBaseWidthFromDevice = 25.0f;//디바이스로부터 받은 마커펜 굵기
    public static float markerPenWidth = 10;

    public static int writeAreaWidth = 0;
    public static int writeAreaHeight = 0;

    //디바이스 화면 좌표축 기준 값. x,y
    private static PointF originFirstPoint;
    private static PointF originSecondPoint;

    public static void setOriginBaseData(float x, float y, float x2, float y2) {
        originFirstPoint = new PointF(x, y);
        originSecondPoint = new PointF(x2, y2);
    }

    //필기펜에서 받은 좌표축 기준 값. x,y
    private static PointF penFirstPoint;
    private static PointF penSecondPoint;

    public static void setOriginPenData(float x, float y, float x2, float y2) {
        penFirstPoint = new PointF(x, y);
        penSecondPoint = new PointF(x2, y2);

        // Screen y span times the device width, over pen y span: screen 100 to 1100 and pen 0 to
        // 500 give 1000 * 25 / 500 = 50.
        markerPenWidth = ((Math.abs(originSecondPoint.y - originFirstPoint.y) * markerPenBaseWidthFromDevice)
                / Math.abs(penSecondPoint.y - penFirstPoint.y));
    }

    //펜에서 넘어오는 좌표는 작은 범위이기때문에 액션위치와 맞춰주기 위해 매핑 작업을 거쳐야함.
    public static PointF getMappedPostion(float x, float y) {
        // Each branch is the line through the two calibration pairs: pen (0,0),(100,200) and
        // screen (10,20),(210,420) map pen x 50 to 50 * 200 / 100 + 10 = 110.
        float mappedX;
        float mappedY;
        if (penController.getModelCode() != 4) {
            // A non-negative product keeps x to x and y to y; otherwise pen y drives screen x and
            // pen x drives screen y.
            if ((penSecondPoint.x - penFirstPoint.x) * (penSecondPoint.y - penFirstPoint.y) >= 0) {
                mappedX = ((x - penFirstPoint.x) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.x - penFirstPoint.x)) + originFirstPoint.x;
                mappedY = ((y - penFirstPoint.y) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.y - penFirstPoint.y)) + originFirstPoint.y;
            } else {
                mappedX = ((y - penFirstPoint.y) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.y - penFirstPoint.y)) + originFirstPoint.x;
                mappedY = ((x - penFirstPoint.x) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.x - penFirstPoint.x)) + originFirstPoint.y;
            }
        } else {
            // Model 4 picks the branch by the larger pen span instead of by sign.
            if (Math.abs(penSecondPoint.x - penFirstPoint.x) > Math.abs(penSecondPoint.y - penFirstPoint.y)) { //가로모드
                mappedX = ((y - penFirstPoint.y) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.y - penFirstPoint.y)) + originFirstPoint.x;
                mappedY = ((x - penFirstPoint.x) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.x - penFirstPoint.x)) + originFirstPoint.y;
            } else { //세로모드
                mappedX = ((x - penFirstPoint.x) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.x - penFirstPoint.x)) + originFirstPoint.x;
                mappedY = ((y - penFirstPoint.y) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.y - penFirstPoint.y)) + originFirstPoint.y;
            }
        }

        return new PointF(mappedX, mappedY);
    }
}
