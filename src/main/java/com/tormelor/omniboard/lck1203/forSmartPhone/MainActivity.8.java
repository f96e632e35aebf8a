package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.util.SocketCtrl;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.CustomRowCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.MouseCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * MainActivity
 * 이 어플리케이션의 주화면
 */
public class MainActivity extends Activity implements 
PenService.OnPenEventListener {

    private Context context;
    private Socket socket;

    private OutputStream sos;
    private InputStream  sis;
    private BufferedOutputStream bsos;
    private BufferedInputStream  bsis;

    private ClientPacketListener clientPacketListener;

    public PenEngine pencilEngine;
    public PenEngine highlightEngine;
    public PenEngine eraserEngine;
    public PenEngine eraserEngineHigh;
    private DrawView drawView;
    private PenSelecterRefineCv penSelectorCv;
    private ColorPickerRefineCv colorPickerCv;
    private NetworkRefineCv networkCv;
    private BoxRefineCv boxCv;
    private MouseCv mouseCv;

    private ItemContanerCv itemContanerCv;

    private FrameLayout baseFrame;
    private ArrayList<CustomRowCv> customRowCvArr = new ArrayList<>();

    /**
     * The last colour chosen in the picker, whatever the tool.
     */
    private int currentRectColor;
    /**
     * Four bytes of the active tool's colour, shared by every instance, as sent in T packets.
     */
    public static byte[] colorByteArr;

    private int displayWidth;
    private int displayHeight;

    private boolean boxShown;
    private boolean networkShown;

    /**
     * True while the user list is open for watching or a watched background was requested.
     */
    private boolean isWatchMode;
    private boolean isMaster;
    private boolean isOrientationReversed;

    /**
     * Compared with ActivityInfo orientation constants to choose axes and item rotation.
     */
    private int deviceOrientation;

    /**
     * Picker index remembered per tool, restored when that tool is selected.
     */
    private int penSelectedColorIdx;
    private int highlightSelectedColorIdx;
    private int eraserSelectedColorIdx;

    private byte myUserID;

    private Dialog showMasterTrashDialog;
    private Dialog selectWorkDialog;

    private int aspectState;
    private OriginViewBase originViewBase;

    /**
     * Per-event movement in pixels at or below this is not sent.
     */
    private int mouseTolerance;

    private int mouseXsize;
    private int mouseYsize;

    /**
     * Divisor for movement sent in mouse packets, must be nonzero.
     */
    private int mouseRatio;

    private int mouseYfix;

    private int titleBarSize;

    /**
     * 어플리케이션 클라이언트 쓰레드 클래스
     * 서버 소켓 스트림을 얻고 접속 패킷과 펜 상태 요청 패킷을 보낸다.
     */
    class ClientThread extends Thread {
        private String userName = null;
        private String ipAddress = null;
        private int portNumber = 0;

        public ClientThread(String ip, String name, int port) {
            userName = name;
            ipAddress = ip;
            portNumber = port;
        }
        public void run() {
            try {

                MyLog.i("LCK","서버 접속 시도");

                socket = SocketCtrl.getInstance().getSocket();

                // Turns off Nagle buffering so short packets such as mouse moves are sent without
                // waiting to be combined.
                socket.setTcpNoDelay(true);

                MyLog.i("LCK","소켓 스트림 획득");
                sos = socket.getOutputStream();
                sis = socket.getInputStream();

                bsos = new BufferedOutputStream(sos);
                bsis = new BufferedInputStream(sis);

                MyLog.i("LCK","서버에 패킷A 전송");
                PacketWork.sendPacketA(
                        (byte)-86,
                        (byte)-123,
                        (byte)-103,
                        (byte)-77,
                        (byte)1,
                        (byte)userName.getBytes("euc-kr").length,
                        userName,
                        bsos);

                MyLog.i("LCK","서버에 펜 상태 요청 패킷 전송");
                PacketWork.sendPacketRequestPenState(
                        (byte)-86,
                        (byte)17,
                        (byte)34,
                        (byte)51,
                        bsos);

                // The listener starts only after the name packet and the pen state request are
                // written. setDaemon must precede start() or Thread throws
                // IllegalThreadStateException, and as a daemon it does not keep the process alive.
                clientPacketListener = new ClientPacketListener();
                clientPacketListener.setDaemon(true);
                clientPacketListener.start();

            } catch (UnknownHostException uhe) { // 호스트의 IP주소를 식별할 수 없음.
                MyLog.e("LCK",uhe.getMessage());
            } catch (IOException ioe) { // 네트워크 오류가 발생
                MyLog.e("LCK",ioe.getMessage());
            }
            // This is sent after the success path and after either caught exception, so the tool
            // views are built even when the connection failed. In that case bsos is still
            // unassigned when later callbacks pass it to PacketWork. A null userName throws
            // NullPointerException, which is not caught here, so the thread ends before this line
            // and no views are built.
            clientThreadHandler.sendEmptyMessage(0);
            // Thread.run() does nothing here, since this thread was built without a Runnable.
            super.run();
        }
        /**
         * new Handler() binds to the Looper of the thread that creates ClientThread, and
         * handleMessage builds views. So ClientThread must be constructed on the main thread; on a
         * thread without a Looper this initializer throws.
         */
        private Handler clientThreadHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Only what 0 builds the tool views. Other messages pass straight to super.
                if(msg.what==0){
                    /**
                     * 필기구 관련 툴들 ui초기화 작업.
                     */
                    penSelectorCv = new PenSelecterRefineCv(context,Lib.intRatio(context,true,280),Lib.intRatio(context,false,100));
                    penSelectorCv.setOnSelecterListener(new PenSelecterRefineCv.OnSelecterListener() {
                        @Override
                        public void onChangedPenType(int selected) {

                            // This default is what U sends when the state matches no case.
                            float penSize = PenToolValue.penStrokeSize;
                            // Selector index 0, 1, 2 maps to state 1 pencil, 2 highlighter, 3
                            // eraser. Any other index changes no engine but still sends R, then T
                            // with the previous colorByteArr and U with penStrokeSize.
                            byte penState = PenToolValue.penState = (byte)(selected+1);

                            switch (penState){
                                case 1:
                                    pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);

                                    // The seek bar and circle use a radius equal to stroke width /
                                    // 1.7857143. onChangedPenRadius multiplies by the same factor,
                                    // so the two stay inverse. Example: stroke 10 gives radius
                                    // 5.6, and radius 5.6 gives stroke 10.0.
                                    penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize/1.7857143f);
                                    penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize/1.7857143f);

                                    // Each tool restores its own remembered picker index.
                                    // onColorChanged stores it per tool.
                                    colorPickerCv.setSelectedColorIndex(penSelectedColorIdx);
                                    itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.penColorValue);
                                    itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_pencil);

                                    // colorByteArr is static and shared. It must hold four bytes
                                    // before any T packet; it is set here and in onColorChanged.
                                    colorByteArr = Lib.intToByteArray(PenToolValue.penColorValue);
                                    penSize = PenToolValue.penStrokeSize;
                                    break;

                                case 2:
                                    highlightEngine.setStrokeWidth(PenToolValue.highlightStrokeSize);

                                    penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.highlightStrokeSize/1.7857143f);
                                    penSelectorCv.setCircleRadius(PenToolValue.highlightStrokeSize/1.7857143f);

                                    colorPickerCv.setSelectedColorIndex(highlightSelectedColorIdx);
                                    itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.highlightColorValue);
                                    itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_highlighter);

                                    colorByteArr = Lib.intToByteArray(PenToolValue.highlightColorValue);
                                    penSize = PenToolValue.highlightStrokeSize;
                                    break;

                                case 3:
                                    eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
                                    // Both eraser engines always get the same width here and at
                                    // 276, and the same colour at 333.
                                    eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);

                                    penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.eraserStrokeSize/1.7857143f);
                                    penSelectorCv.setCircleRadius(PenToolValue.eraserStrokeSize/1.7857143f);

                                    colorPickerCv.setSelectedColorIndex(eraserSelectedColorIdx);
                                    itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.eraserColorValue);
                                    itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_eraser);

                                    colorByteArr = Lib.intToByteArray(PenToolValue.eraserColorValue);
                                    penSize = PenToolValue.eraserStrokeSize;
                                    break;
                            }
                            //R 명령어 전송 - uint16, 1 바이트
                            PacketWork.sendPacketR(
                                    (byte)-86,
                                    (byte)-72,
                                    (byte)69,
                                    (byte)-93,
                                    (byte)0b00000001,
                                    penState,
                                    bsos);
                            //필기구의 현재의 색상으로 T 명령어 전송 - uint32, 4 바이트
                            PacketWork.sendPacketT(
                                    (byte)-86,
                                    (byte)-72,
                                    (byte)69,
                                    (byte)-93,
                                    (byte)0b00000010,
                                    colorByteArr[0],
                                    colorByteArr[1],
                                    colorByteArr[2],
                                    colorByteArr[3],
                                    bsos);
                            //필기구의 현재의 형태에 따른 굵기로 U 명령어 전송 - singleprecision float, 4 바이트
                            PacketWork.sendPacketU(
                                    (byte)-86,
                                    (byte)-72,
                                    (byte)69,
                                    (byte)-93,
                                    (byte)0b00000011,
                                    (float)((int)(penSize*800/(float)displayWidth)*10)/10.0f,
                                    bsos);
                        }
                        @Override
                        public void onChangedPenRadius(float radius) {
                            byte penState = PenToolValue.penState;
                            switch (penState){
                                case 1:
                                    PenToolValue.penStrokeSize = (radius*1.7857143f);
                                    pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);
                                    break;
                                case 2:
                                    PenToolValue.highlightStrokeSize = (radius*1.7857143f);
                                    highlightEngine.setStrokeWidth(PenToolValue.highlightStrokeSize);
                                    break;
                                case 3:
                                    PenToolValue.eraserStrokeSize = (radius*1.7857143f);
                                    eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
                                    eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
                                    break;
                            }
                            PacketWork.sendPacketU(
                                    (byte)-86,
                                    (byte)-72,
                                    (byte)69,
                                    (byte)-93,
                                    (byte)0b00000011,
                                    (float)( (int)(radius*800/(float)displayWidth*1.7857143f) * 10 / (float)10 ),
                                    bsos);
                        }
                    });

                    colorPickerCv = new ColorPickerRefineCv(context,Lib.intRatio(context,true,400),Lib.intRatio(context,false,100));

                    // Each tool's index is derived from its current colour, and the picker starts
                    // on the pencil's.
                    penSelectedColorIdx = colorPickerCv.getColorIndexByColor(PenToolValue.penColorValue);
                    highlightSelectedColorIdx = colorPickerCv.getColorIndexByColor(PenToolValue.highlightColorValue);
                    eraserSelectedColorIdx = colorPickerCv.getColorIndexByColor(PenToolValue.eraserColorValue);
                    colorPickerCv.setSelectedColorIndex(penSelectedColorIdx);



                    colorPickerCv.setOnColorSelectedListener(new ColorPickerRefineCv.OnColorSelectedListener() {
                        @Override
                        public void onColorChanged(int colorValue, int colorIdx) {
                            // The new colour goes only to the active tool. The T packet is sent
                            // before the state check, so a state outside 1 to 3 still sends it but
                            // stores nothing.
                            currentRectColor = colorValue;
                            itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);

                            colorByteArr = Lib.intToByteArray(currentRectColor);

                            PacketWork.sendPacketT(
                                    (byte)-86,
                                    (byte)-72,
                                    (byte)69,
                                    (byte)-93,
                                    (byte)0b00000010,
                                    colorByteArr[0],
                                    colorByteArr[1],
                                    colorByteArr[2],
                                    colorByteArr[3],
                                    bsos);

                            byte penState = PenToolValue.penState;
                            switch (penState){
                                case 1:
                                    pencilEngine.setColor(currentRectColor);
                                    PenToolValue.penColorValue = currentRectColor;
                                    penSelectedColorIdx = colorIdx;
                                    break;
                                case 2:
                                    highlightEngine.setColor(currentRectColor);
                                    PenToolValue.highlightColorValue = currentRectColor;
                                    highlightSelectedColorIdx = colorIdx;
                                    break;
                                case 3:
                                    eraserEngine.setColor(currentRectColor);
                                    eraserEngineHigh.setColor(currentRectColor);
                                    PenToolValue.eraserColorValue = currentRectColor;
                                    eraserSelectedColorIdx = colorIdx;
                                    break;
                            }
                        }
                    });

                    //let's set mouse cv.
                    mouseCv = new MouseCv(MainActivity.this,displayWidth,displayHeight,displayWidth/2-mouseXsize/2,displayHeight/2-mouseYsize/2+mouseYfix,bsos);
                    mouseCv.setLayoutParams(Lib.getFrameLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,0,0,titleBarSize,0,0));
                    mouseCv.setOnTouchListener(new View.OnTouchListener() {
                        Rect mouseIconRect;

                        // The close area is a fraction of the display size, computed once when the
                        // listener is created. Example for 1080x1920: width 37, height 42, x 963,
                        // y 326.
                        int closeWidth = (int)(Lib.getDisplaySize(MainActivity.this,true)*0.035);
                        int closeHeight = (int)(Lib.getDisplaySize(MainActivity.this,false)*0.021875);
                        int closeXpos = (int)(Lib.getDisplaySize(MainActivity.this,true)*0.8925);
                        int closeYpos = (int)(Lib.getDisplaySize(MainActivity.this,false)*0.17);
                        Rect closeRect = new Rect(
                                closeXpos,
                                closeYpos,
                                closeXpos + closeWidth,
                                closeYpos + closeHeight);

                        boolean mouseOver = false;

                        int dx = 0;
                        int dy = 0;
                        int cdx = 0;
                        int cdy = 0;

                        int deltaX = 0;
                        int deltaY = 0;

                        int MoveMouseIdx = -1;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()){
                                case MotionEvent.ACTION_DOWN:
                                    // A new ACTION_DOWN is ignored while the button is held. The
                                    // close area is checked before the mouse button, so a touch
                                    // inside both closes the mouse view.
                                    if(!mouseOver){
                                        mouseIconRect = mouseCv.getMouseBtnRect();
                                        dx = (int)event.getX(0);
                                        dy = (int)event.getY(0);
                                        cdx = (int)event.getX(0);
                                        cdy = (int)event.getY(0);

                                        if(closeRect.contains(dx,dy)){
                                            MyLog.d("POSITION","클로즈 버튼 눌림 dx = " + dx + " dy : " + dy);
                                            baseFrame.removeView((mouseCv));
                                            return true;
                                        }
                                        if(mouseIconRect.contains(dx,dy)){
                                            mouseCv.setMouseOverImage(true);
                                            mouseOver = true;
                                            /**
                                             * 탭했을때는 왼쪽 클릭 클릭 발생했다는 패킷을 보내야한다.
                                             * mouse 눌림 "GA" 패킷
                                             * **/
                                            //left button down 패킷 보냄.
                                            PacketWork.sendPacketGA(
                                                    (byte)-86,
                                                    (byte)-26,
                                                    (byte)-84,
                                                    (byte)30,
                                                    /**
                                                     * mouseEvent
                                                     * 1 바이트
                                                     * 0x01 : left button down
                                                     * 0x02 : mouse move
                                                     * 0x03 : left button up
                                                     */
                                                    (byte)1,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    bsos);
                                            return true;
                                        }
                                        // A first finger that hit neither the close area nor the
                                        // button becomes the moving pointer.
                                        MoveMouseIdx = 0;
                                    }
                                    break;
                                case MotionEvent.ACTION_POINTER_DOWN:
                                // getAction() keeps the pointer index in its high bits. A second
                                // finger going down therefore arrives as ACTION_POINTER_DOWN with
                                // index 1 (0x105) and only matches this extra label. A third
                                // finger (index 2) matches neither label and falls to default.
                                case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                                    // The button is already held and a second finger lands, so the
                                    // second finger drives movement (a drag). dx/dy are reset to
                                    // its position so the first move does not jump the cursor.
                                    if(mouseOver && event.getPointerCount() == 2){
                                        MoveMouseIdx = 1;
                                        dx = (int)event.getX(MoveMouseIdx);
                                        dy = (int)event.getY(MoveMouseIdx);
                                        cdx = (int)event.getX(MoveMouseIdx);
                                        cdy = (int)event.getY(MoveMouseIdx);
                                    }else{
                                        // Otherwise the new pointer is tested against the button.
                                        // A finger landing on it presses the left button while the
                                        // first finger, at MoveMouseIdx 0, keeps moving.
                                        mouseIconRect = mouseCv.getMouseBtnRect();
                                        int pointerIdx = event.getActionIndex();
                                        if(mouseIconRect.contains((int)event.getX(pointerIdx),(int)event.getY(pointerIdx))){
                                            mouseCv.setMouseOverImage(true);
                                            mouseOver = true;
                                            //left button down 패킷 보냄.
                                            PacketWork.sendPacketGA(
                                                    (byte)-86,
                                                    (byte)-26,
                                                    (byte)-84,
                                                    (byte)30,
                                                    (byte)1,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    (byte)0,
                                                    bsos);
                                        }
                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    /***
                                     * 이동 중인 포인터가 있을 때만 이전 위치와의 차이를 마우스 이동 패킷으로 보낸다.
                                     * 세로 화면이 아니면 x, y 축을 바꿔서 계산한다.
                                     */
                                    if(MoveMouseIdx >= 0){
                                        // Once a finger lifts, the remaining finger has index 0.
                                        // So index 0 is read whenever only one pointer is left,
                                        // even if MoveMouseIdx is still 1.
                                        if(event.getPointerCount() > 1){
                                            cdx = (int)event.getX(MoveMouseIdx);
                                            cdy = (int)event.getY(MoveMouseIdx);
                                        }else{
                                            cdx = (int)event.getX(0);
                                            cdy = (int)event.getY(0);
                                        }

                                        boolean reverseOK = false;

                                        // Portrait reads the screen axes as they are. Every other
                                        // orientation swaps them, matching the 90 degree
                                        // rotateItems call at 846.
                                        if(deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                                                deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ){
                                            reverseOK = true;
                                        }

                                        if(reverseOK) {
                                            deltaX = Math.abs(dx - cdx);
                                            deltaY = Math.abs(dy - cdy);
                                        } else {
                                            deltaX = Math.abs(dy - cdy);
                                            deltaY = Math.abs(dx - cdx);
                                        }

                                        int mX = 0;
                                        int mY = 0;

                                        // Magnitude and direction travel separately: deltaX is an
                                        // absolute value, and mX = 1 marks the negative direction.
                                        // In portrait mX is 1 when the finger moved left and mY is
                                        // 1 when it moved up. In landscape mX follows a falling y
                                        // and mY a rising x. Example: portrait, mouseTolerance 3,
                                        // mouseRatio 2, drag from x 500 to 480: deltaX 20, mX 1,
                                        // sent byte 10.
                                        if(deltaX > mouseTolerance){
                                            if( (reverseOK && cdx < dx) ||
                                                    (!reverseOK && cdy < dy))
                                            {
                                                mX = 1;
                                            }
                                        }else{
                                            deltaX = 0;
                                        }

                                        if(deltaY > mouseTolerance){
                                            if( (reverseOK && cdy < dy) ||
                                                    (!reverseOK && cdx > dx))
                                            {mY = 1;}
                                        }else{
                                            deltaY = 0;
                                        }

                                        if(deltaX>0 || deltaY>0){
                                            PacketWork.sendPacketGA(
                                                    (byte)-86,
                                                    (byte)-26,
                                                    (byte)-84,
                                                    (byte)30,
                                                    /**
                                                     * mouseEvent
                                                     * 1 바이트
                                                     * 0x01 : left button down
                                                     * 0x02 : mouse move
                                                     * 0x03 : left button up
                                                     *
                                                     */
                                                    (byte)2,
                                                    (byte)mX, (byte)(deltaX/mouseRatio),/*deltaX*/
                                                    (byte)mY, (byte)(deltaY/mouseRatio),/*deltaY*/
                                                    (byte)0,
                                                    (byte)0,
                                                    bsos);
                                        }else if(deltaX > mouseTolerance || deltaY > mouseTolerance){
                                            MyLog.e("POSITION","마우스 걸린 패턴이 발견되지 않는다. cdx : " + cdx + " cdy : " + cdy + " tolerance x : " + Math.abs(dx - cdx) + " tolerance y : " + Math.abs(dy - cdy));
                                        }else{
                                            MyLog.i("POSITION","마우스 이동 허용치 이내.");
                                        }
                                        // The reference point moves on every move event, even when
                                        // both deltas were within tolerance. A slow drag that
                                        // stays under mouseTolerance per event is dropped, not
                                        // accumulated.
                                        dx = cdx;
                                        dy = cdy;

                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_POINTER_UP:
                                // Same encoding as the pointer-down labels: index 1 lifting is
                                // 0x106. A lift with index 2 or higher goes to default and returns
                                // false.
                                case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                                    // Button release is sent only when the lifted finger is not
                                    // the moving one and at most two fingers were down.
                                    // MoveMouseIdx is left as it is, so the other finger keeps
                                    // moving the cursor.
                                    if(mouseOver && event.getActionIndex() != MoveMouseIdx && event.getPointerCount() <= 2){
                                        mouseCv.setMouseOverImage(false);
                                        mouseOver = false;
                                        //left button up 패킷 보냄.
                                        PacketWork.sendPacketGA(
                                                (byte)-86,
                                                (byte)-26,
                                                (byte)-84,
                                                (byte)30,
                                                /**
                                                 * mouseEvent
                                                 * 1 바이트
                                                 * 0x01 : left button down
                                                 * 0x02 : mouse move
                                                 * 0x03 : left button up
                                                 *
                                                 */
                                                (byte)3,
                                                (byte)0,
                                                (byte)0,
                                                (byte)0,
                                                (byte)0,
                                                (byte)0,
                                                (byte)0,
                                                bsos);
                                    }else if( event.getPointerCount() == 1 &&
                                            event.getActionIndex() == MoveMouseIdx &&
                                            event.getEventTime() - event.getDownTime() < 100){
                                        //짧게 탭하면 클릭(down, up)으로 보낸다.
                                        PacketWork.sendPacketGA(
                                                (byte)-86,
                                                (byte)-26,
                                                (byte)-84,
                                                (byte)30,
                                                (byte)1,
                                                (byte)0,(byte)0,
                                                (byte)0,(byte)0,
                                                (byte)0,
                                                (byte)0,
                                                bsos);
                                        PacketWork.sendPacketGA(
                                                (byte)-86,
                                                (byte)-26,
                                                (byte)-84,
                                                (byte)30,
                                                (byte)3,
                                                (byte)0,(byte)0,
                                                (byte)0,(byte)0,
                                                (byte)0,
                                                (byte)0,
                                                bsos);
                                        MoveMouseIdx = -1;
                                    }else{
                                        MoveMouseIdx = -1;
                                    }
                                    // Up events return false. Down and move fall through to return
                                    // true, and returning true on ACTION_DOWN is what keeps the
                                    // rest of the gesture coming to this listener.
                                    return false;
                                default:
                                    return false;
                            }

                            return true;
                        }
                    });

                    boxCv = new BoxRefineCv(context,Lib.intRatio(context,true,340),Lib.intRatio(context,false,100));
                    boxCv.setOnItemActionListener(new BoxRefineCv.OnItemActionListener() {
                        @Override
                        public void onItemAction(int itemIdx, MotionEvent motionEvent) {
                            // Every handled item closes the box. Indices other than 0, 1, 2, 3, 5
                            // do nothing and leave it open.
                            switch (itemIdx){
                                case 5 :
                                    // The master is asked to confirm first. Other users send the
                                    // clear request at once.
                                    if(isMaster){
                                        MyLog.i("IO","서버에 페이지 삭제 요청 패킷을 보낸다.");
                                        //삭제창 노출
                                        showMasterTrashDialog = showSelecTrashDialog(MainActivity.this,
                                                getString(R.string.str_delete_task_title),
                                                getString(R.string.str_delete_task_msg));

                                    }else{
                                        //서버에 페이지 전체 삭제 요청 패킷 전송
                                        PacketWork.sendPacketRequestServerClear(
                                                (byte)-86,
                                                (byte)101,
                                                (byte)67,
                                                (byte)33,
                                                bsos);
                                    }
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                    break;

                                case 3 :
                                    // Only the master sends a new page request. Others just close
                                    // the box.
                                    if(isMaster){
                                        MyLog.i("IO","서버에 새 페이지 요청 패킷을 보낸다.");
                                        PacketWork.sendPacketF(
                                                (byte)-86,
                                                (byte)72,
                                                (byte)102,
                                                (byte)55,
                                                (byte) 0b01000000,
                                                bsos);

                                    }
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                    break;

                                case 1 :
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);

                                    // The origin view opens only with a pen connected, and the
                                    // zoom is reset before it is built.
                                    if(PenControl.isPenConnected){
                                        drawView.resetZoom();
                                        originViewBase = new OriginViewBase(MainActivity.this,isOrientationReversed,aspectState);
                                        originViewBase.setOnOriginViewCloseListener(new OriginViewBase.OnOriginViewCloseListener() {
                                            @Override
                                            public void OnOriginViewClose() {
                                                // When the origin view closes, this activity
                                                // registers again for pen events and the reference
                                                // is dropped.
                                                PenService.getInstance().registerReceiver(MainActivity.this,MainActivity.this);
                                                originViewBase = null;
                                            }
                                        });
                                    }
                                    break;
                                case 2 :
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                    // Only the master gets the mouse view. mouseCv must not
                                    // already be attached, since ViewGroup.addView throws for a
                                    // child that has a parent. The close area removes it at 382.
                                    if(isMaster)
                                        baseFrame.addView(mouseCv);

                                    break;

                                case 0 :

                                    // The master gets a save dialog, other users go through
                                    // checkPermission.
                                    if(isMaster){
                                        //탭했을때
                                        selectWorkDialog = showSelectSaveDialog(MainActivity.this,
                                                getString(R.string.str_save_task_title),
                                                getString(R.string.str_save_task_msg));
                                    }else {
                                        checkPermission(9001);
                                    }
                                    MyLog.i("DRAW","서버에 저장요청 킷을 보낸다. 패킷 GD에서 PDF스트림이 날아올 것이다.");
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                    break;
                            }
                        }
                    });


                    networkCv = new NetworkRefineCv(context,Lib.intRatio(context,true,350),Lib.intRatio(context,false,100));

                    networkCv.setOnNetworkStateListener(new NetworkRefineCv.OnNetworkStateListener() {
                        @Override
                        public void onModeChanged(int mode) {
                            // Modes 0, 1 and 3 send the mode and close the panel. Mode 2 only
                            // shows the user list. Modes 0 and 3 clear isWatchMode, and mode 1
                            // leaves it.
                            switch (mode){
                                case 0 :
                                    PacketWork.sendPacketSetMode(
                                            (byte)-86,
                                            (byte)114,
                                            (byte)-122,
                                            (byte)-11,
                                            (byte)0,
                                            (byte)0,
                                            bsos);

                                    networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                    networkShown = false;
                                    isWatchMode = false;
                                    baseFrame.removeView(networkCv);
                                    break;

                                case 1 :
                                    PacketWork.sendPacketSetMode(
                                            (byte)-86,
                                            (byte)114,
                                            (byte)-122,
                                            (byte)-11,
                                            /**
                                             * mode type
                                             * 1바이트
                                             * 0x00 = 일괄
                                             * 0x01 = 개별모드
                                             * 0x02 = user blocking mode
                                             * 0x03 = synchronous mode
                                             */
                                            (byte)1,
                                            (byte)0,/*그룹id 1 바이트*/
                                            bsos);
                                    networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                    break;
                                case 2 :
                                    networkCv.getNetworkContentsCv().setVisibility(View.VISIBLE);
                                    break;
                                case 3 :
                                    PacketWork.sendPacketSetMode(
                                            (byte)-86,
                                            (byte)114,
                                            (byte)-122,
                                            (byte)-11,
                                            /**
                                             * mode type
                                             * 1바이트
                                             * 0x00 = 일괄
                                             * 0x01 = 개별모드
                                             * 0x02 = user blocking mode
                                             * 0x03 = synchronous mode
                                             */
                                            (byte)3,
                                            (byte)0,/*그룹id 1 바이트*/
                                            bsos);

                                    networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);

                                    isWatchMode = false;
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                    break;
                            }
                        }

                        @Override
                        public void onListPressed(int row, View v) {
                            /**
                             * 현재 선택된 탭에 따라 모드 지정 또는 배경 요청 패킷을 보내며,
                             * 두 경우 모두 눌린 row 번째 index로 customRowCvArr에서 유저 id를 가져와 패킷에 포함한다.
                             */
                            if(networkCv.getNetworkContaner().getCurrentBlock() == 2){
                                PacketWork.sendPacketSetMode(
                                        (byte)-86,
                                        (byte)114,
                                        (byte)-122,
                                        (byte)-11,
                                    /*mode type
                                    * 1바이트
                                    * 0x00 = 일괄
                                    * 0x01 = 개별모드
                                    * 0x02 = user blocking mode
                                    * 0x03 = synchronous mode*/
                                        (byte)2,
                                        customRowCvArr.get(row).getTargetId(),/*그룹id 1 바이트*/
                                        bsos);

                                if(networkShown){
                                    networkShown = false;
                                    isWatchMode = false;
                                    networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                    baseFrame.removeView(networkCv);
                                }

                            }else if(networkCv.getNetworkContaner().getCurrentBlock() == 1){
                                // The block dialog is shown before the background request for the
                                // chosen user, and watch mode is then on.
                                showBlockDialog(context);
                                PacketWork.sendPacketRequestBackground(
                                        (byte)-86,
                                        (byte)-126,
                                        (byte)-81,
                                        (byte)-50,
                                        customRowCvArr.get(row).getTargetId(),
                                        bsos);
                                itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.mode_popup_watch_able);
                                isWatchMode = true;
                                if(networkShown){
                                    networkShown = false;
                                    networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                    baseFrame.removeView(networkCv);
                                }
                            }
                        }

                        @Override
                        public void onWatchPressed() {

                            // Leaving watch mode requests this device's own background by
                            // myUserID.
                            if(isWatchMode) {
                                showBlockDialog(context);
                                PacketWork.sendPacketRequestBackground(
                                        (byte)-86,
                                        (byte)-126,
                                        (byte)-81,
                                        (byte)-50,
                                        (byte)myUserID,
                                        bsos);
                                itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_individual);
                                networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                isWatchMode = false;
                                if(networkShown){
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                }
                            }else{
                                // Entering watch mode only shows the list. Nothing is sent until a
                                // row is pressed.
                                isWatchMode = true;
                                networkCv.getNetworkContentsCv().setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onRefreshPressed() {
                            //단말기 목록을 다시 가져오기 위해 전체 단말기 지정 패킷을 보낸다.
                            customRowCvArr.clear();
                            PacketWork.sendPacketRequestUserList(
                                    (byte)-86,
                                    (byte)103,
                                    (byte)-43,
                                    (byte)87,
                                    (byte)52,
                                    bsos);
                        }
                    });

                    // All views exist before penSettingInit. The orientation test matches the one
                    // that swaps axes in the move handler.
                    penSettingInit();
                    if(deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                            deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ){
                        rotateItems(0);
                    }else{
                        rotateItems(90);
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

}
