package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.tormelor.omniboard.lck1203.adapter.CustomRowAdapter;
import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.struct.PosData;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.util.PasswordCheckDialog;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.CustomRowCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;
import com.rallavio.sdk.pen.PenCommand;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Whiteboard client screen. It draws remote users' strokes from server packets into per-user
 * engines and sends local touch strokes back with sendCoordData. The screen is locked to portrait,
 * and device rotation is handled by rotating views by hand.
 */
public class MainActivity extends Activity implements PenService.OnPenEventListener {

    public static byte[] colorByteArr;

    private String jinContent;

    private Context context;
    private boolean forceClose;
    private Handler mHandler; // USBReceiverService와 연결되는 중요한 핸들러
    private UsbDevice mDevice;
    private USBReceiverService usbReceiverService;
    private ServiceConnection mConnection;

    private int factoryOrientation; // 제조사 기본 방향
    private int deviceOrientation; // 스마트폰 방향
    private boolean isOrientationReversed; // 뒤집어졌는지 체크 플래그
    private OrientationEventListener orientationEventListener; // 회전 이벤트를 받을 리스너

    /**
     * Static and replaced on every onCreate, so a new instance rebinds them to its own DrawView
     * canvases.
     */
    static PenEngine[] externalEngine;
    static HashMap<String, PenEngine> penMap;
    static HashMap<String, PenEngine> highMap;
    static HashMap<String, PenEngine> eraserMap;
    static HashMap<String, PenEngine> eraserExMap;

    /**
     * Scale from received image pixels to screen pixels; the Reverse field holds the reciprocal.
     */
    private float zoomRateForData;
    private float zoomRateReverseForData;
    private int displayWidth;
    private int displayHeight;

    public PenEngine pencilEngine;
    public PenEngine highlightEngine;
    public PenEngine eraserEngine;
    public PenEngine eraserEngineHigh;

    static PenEngine eraserEngineEx;
    static PenEngine eraserEngineHighEx;
    static PenEngine pencilEngineEx;
    static PenEngine highlightEngineEx;

    private boolean isBackToHome;
    private boolean isMaster;
    private boolean isWatchMode;
    private boolean isWritable;
    private HashMap<Integer, Integer> penTypeMap;

    private float stkXpos;
    private float stkYpos;
    private int mouseYfix;
    private int mouseXsize;
    private int mouseYsize;

    private int receivedStkXsize;
    private int receivedStkYsize;
    private int receivedBmBgXsize;
    private int receivedBmBgYsize;

    private int titleBarSize;
    private int userListWidth;
    private int userListHeight;
    private float userListTextSize;
    /**
     * 1 when the last received page image was landscape and shown rotated 90 degrees, else 0.
     */
    private int aspectState;

    /**
     * Top-left of the fitted page image. Also used as the symmetric margins for clamping touches.
     */
    private float bgBmXpos;
    private float bgBmYpos;
    private boolean isZoomMode;

    private int fakeIvSize;
    private int separatedPenType;

    private Handler packetHandler;
    private PosData jPos;
    private PosData kPos;
    private PosData lPos;
    private MotionEvent[] motionArr;

    private boolean syncKey;
    /**
     * Thread-safe queue of remote points, drained on the main thread by packetHandler message -1.
     */
    private ConcurrentLinkedQueue<PosData> syncQueue;
    private OriginViewBase originViewBase;

    private FrameLayout baseFrame;
    private FrameLayout imageFrame;
    private ItemContanerCv itemContanerCv;
    private DrawView drawView;
    private PalmPad palmpad;
    private ImageView closedIv;
    private ImageView openedIv;
    private Handler exitHandler;
    private Handler itemContanerHandler;
    /**
     * Each flag must change together with addView/removeView of its panel. Adding a view that
     * already has a parent throws IllegalStateException.
     */
    private boolean penSelecterShown;
    private boolean colorPickerShown;
    private boolean boxShown;
    private boolean networkShown;
    /**
     * pageLock blocks page moves, buttonLock blocks toolbar items 2 to 6, and drawLock blocks
     * local touch drawing.
     */
    private boolean pageLock;
    private boolean buttonLock;
    private boolean drawLock;

    private PenSelecterRefineCv penSelectorCv;
    private ColorPickerRefineCv colorPickerCv;
    private BoxRefineCv boxCv;
    private NetworkRefineCv networkCv;

    private ProgressDialog lockDialog;
    private ProgressDialog xDialog;
    private ProgressDialog workDialog;
    private ProgressDialog pDialog;

    private ClientThread clientThread;

    private BufferedOutputStream bsos;

    private Bitmap receivedBm;

    private byte[] packetA;
    private byte[] packetE;
    private byte[] packetR;
    private byte[] packetS;
    private byte[] packetT;
    private byte[] packetU;
    private byte[] packetErase;
    private byte[] packetPM;
    private byte[] packetLD;
    private byte[] packetERR;

    private PasswordCheckDialog certDrg;
    private CustomRowAdapter customRowAdapter;
    private ArrayList<CustomRowCv> customRowCvArr;
    private ArrayList<Byte> userIdByteArr;

    private Uri savePdfUri;
    public int currentByte;
    public int totalByte;
    private BroadcastReceiver homeKeyReceiver;

    /**
     * A user id indexes motionArr (255 slots) and the per-user engine maps keyed "0".."254". Ids
     * from signed bytes above 127 arrive negative and are rejected here, as are ids of 255 or
     * more. Every path that indexes those structures by a packet id must check this first.
     */
    private boolean isValidUserId(int userId) {
        return userId >= 0 && userId < motionArr.length;
    }

    /**
     * Unknown users get type 0, and the packet handler ignores strokes of type 0. A user draws
     * nothing until a type packet (cases 7, 8, 12 or 16) has set 1 = pen, 2 = highlighter or 3 =
     * eraser for that id.
     */
    private int penTypeOf(int userId) {
        Integer penType = penTypeMap.get(userId);
        return penType != null ? penType : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration Home Key Listener
        IntentFilter homeFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, including on the
        // home key.
        registerReceiver(homeKeyReceiver, homeFilter);

        this.context = this;

        this.factoryOrientation = Lib.getDeviceDefaultOrientation(this);

        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // OrientationEventListener reports -1 while the device lies flat; such readings
                // are ignored.
                if (orientation >= 0) {
                    boolean wasOrientationReversed = isOrientationReversed;
                    int prevOrientation = deviceOrientation;
                    // When factoryOrientation is 1, the angle is shifted a quarter turn and
                    // wrapped into 0..359, e.g. 300 becomes 30.
                    if(factoryOrientation == 1) {
                        orientation += 90;
                        orientation = orientation % 360;
                    }
                    // Angle bands: 60-120 portrait, 240-300 reverse portrait, below 30 or above
                    // 330 landscape, 150-210 reverse landscape. Angles in the gaps between bands
                    // keep the previous state, so a phone wobbling near a boundary does not flip
                    // back and forth. The != test on each branch keeps a repeated reading from
                    // re-logging.
                    if(deviceOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && orientation < 120 && orientation > 60) {
                        deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        isOrientationReversed = false;
                        MyLog.i("Jin", "orientation : PORTRAIT");
                    } else if(deviceOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && orientation < 300 && orientation > 240) {
                        deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        isOrientationReversed = true;
                        MyLog.i("Jin", "orientation : REVERSE_PORTRAIT");
                    } else if(deviceOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && (orientation < 30 || orientation > 330)) {
                        deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        isOrientationReversed = false;
                        MyLog.i("Jin", "orientation : LANDSCAPE");
                    } else if(deviceOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE && orientation < 210 && orientation > 150) {
                        deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        isOrientationReversed = true;
                        MyLog.i("Jin", "orientation : REVERSE_LANDSCAPE");
                    }
                    if(prevOrientation != deviceOrientation) {
                        // 원본창을 보고있는 상태에서 세로로 세운 상태에서 뒤집으면 원본을 따라 뒤집어줌
                        if(wasOrientationReversed != isOrientationReversed) {
                            // The whole frame is turned 180 degrees only when the reversed state
                            // flips. A portrait-to-landscape change leaves the frame's rotation
                            // alone. originViewBase is null when no original view is open.
                            if(isOrientationReversed)
                                baseFrame.setRotation(180);
                            else
                                baseFrame.setRotation(0);

                            if (originViewBase != null)
                                originViewBase.setOriginViewRotate(isOrientationReversed);
                        }
                        // The activity stays locked in portrait, so the toolbar items are rotated
                        // by hand: 0 for either portrait, 90 for either landscape.
                        if(deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                            rotateItems(0);
                        else
                            rotateItems(90);
                    }
                }
            }
        };
        orientationEventListener.enable();

        // Message 0 returns to LogoActivity. isBackToHome marks that the exit was requested before
        // finish().
        exitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    isBackToHome = true;
                    Intent backToHome = new Intent(MainActivity.this, LogoActivity.class);
                    startActivity(backToHome);
                    finish();
                }
                super.handleMessage(msg);
            }
        };
        // Slides the toolbar in 50-unit steps every 10 ms, with sizes scaled by Lib.intRatio. Only
        // arg1 is read: 1 closes toward -712, 2 opens toward 14. Closing from 14 takes 15 steps
        // (14 - 750 = -736, snapped to -712). Opening takes 15 steps (-712 + 750 = 38 > 14,
        // snapped to 14). The matching tab is added back only at the end, which blocks a second
        // tap mid-slide.
        itemContanerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.arg1 == 1) {
                    int currentXpos = itemContanerCv.getViewXpos() - Lib.intRatio(context, true, 50);
                    itemContanerCv.setViewXpos(currentXpos);
                    itemContanerCv.setViewPosition(currentXpos, 0);
                    if(itemContanerCv.getViewXpos() <= Lib.intRatio(context, true, -712)) {
                        baseFrame.addView(closedIv);
                        itemContanerCv.setViewPosition(Lib.intRatio(context, true, -712), 0);
                        itemContanerCv.setViewXpos(Lib.intRatio(context, true, -712));
                    } else {
                        sendMessageDelayed(obtainMessage(1000, 1, 0), 10);
                    }
                } else if(msg.arg1 == 2) {
                    int currentXpos = itemContanerCv.getViewXpos() + Lib.intRatio(context, true, 50);
                    itemContanerCv.setViewXpos(currentXpos);
                    itemContanerCv.setViewPosition(currentXpos, 0);
                    if(itemContanerCv.getViewXpos() > Lib.intRatio(context, true, 14)) {
                        baseFrame.addView(openedIv);
                        itemContanerCv.setViewPosition(Lib.intRatio(context, true, 14), 0);
                        itemContanerCv.setViewXpos(Lib.intRatio(context, true, 14));
                    } else {
                        sendMessageDelayed(obtainMessage(1000, 2, 0), 10);
                    }
                }
            }
        };
        // Portrait is fixed here; all rotation handling is done by the orientation listener above.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps the screen on for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        syncQueue = new ConcurrentLinkedQueue<PosData>();
        penTypeMap = new HashMap<Integer, Integer>();
        // One MotionEvent slot per remote user id, 0 to 254, matching the engine maps.
        motionArr = new MotionEvent[255];

        Rect rect = new Rect();
        Window win = this.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame's top is taken as the title bar height and subtracted from the usable
        // display height.
        titleBarSize = rect.top;

        displayWidth = Lib.getDisplaySize(this, true);
        displayHeight = Lib.getDisplaySize(this, false) - titleBarSize;

        userListWidth = Lib.intRatio(context, true, 418);
        userListHeight = Lib.intRatio(context, false, 50);
        userListTextSize = Lib.floatRatio(context, false, 20);

        mouseXsize = Lib.intRatio(context, true, 722);
        mouseYsize = Lib.intRatio(context, false, 922);
        mouseYfix = Lib.intRatio(context, false, 20);
        fakeIvSize = Lib.intRatio(context, false, 83);

        baseFrame = Lib.getFrameLayout(this, displayWidth, displayHeight, 0, 0, 0, 0, 0, -1, null);
        imageFrame = Lib.getFrameLayout(this, displayWidth, displayHeight, 0, 0, 0, 0, 0, -1, null);
        drawView = new DrawView(this, false);

        pencilEngine= new PenEngine(context);
        pencilEngine.setColor(PenToolValue.penColorValue);
        pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);

        highlightEngine= new PenEngine(context);
        highlightEngine.setColor(PenToolValue.highlightColorValue);
        highlightEngine.setStrokeWidth(PenToolValue.highlightStrokeSize);

        eraserEngine= new PenEngine(context);
        eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
        eraserEngineHigh= new PenEngine(context);
        eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);

        pencilEngineEx = new PenEngine(context);
        highlightEngineEx = new PenEngine(context);
        eraserEngineEx = new PenEngine(context);
        eraserEngineHighEx = new PenEngine(context);
        externalEngine = new PenEngine[255];
        penMap = new HashMap<String, PenEngine>();
        highMap = new HashMap<String, PenEngine>();
        eraserMap = new HashMap<String, PenEngine>();
        eraserExMap = new HashMap<String, PenEngine>();
        // Builds four engines for each user id 0..254. Keys are decimal strings, so lookups must
        // use the same "" + id form (id 5 -> "5"). Pen and eraser draw on the stroke canvas;
        // highlight and eraserEx draw on the highlight canvas. A remote eraser therefore uses both
        // to clear both layers.
        for (int i = 0; i < 255; i++) {
            penMap.put("" + i, new PenEngine(context));
            penMap.get("" + i).setCanvas(drawView.getStrokeCanvas());

            highMap.put("" + i, new PenEngine(context));
            highMap.get("" + i).setCanvas(drawView.getHighlightCanvas());

            eraserMap.put("" + i, new PenEngine(context));
            eraserMap.get("" + i).setCanvas(drawView.getStrokeCanvas());
            // Under PorterDuff CLEAR the painted pixels become fully transparent whatever the
            // paint colour, so the black set below only has to make the stroke paint at all.
            eraserMap.get("" + i).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserMap.get("" + i).setAntiAlias(true);
            eraserMap.get("" + i).setDither(true);
            eraserMap.get("" + i).setColor(0xFF000000);
            eraserMap.get("" + i).setStyle(Paint.Style.STROKE);
            eraserMap.get("" + i).setStrokeJoin(Paint.Join.ROUND);
            eraserMap.get("" + i).setStrokeCap(Paint.Cap.ROUND);

            eraserExMap.put("" + i, new PenEngine(context));
            eraserExMap.get("" + i).setCanvas(drawView.getHighlightCanvas());
            eraserExMap.get("" + i).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserExMap.get("" + i).setAntiAlias(true);
            eraserExMap.get("" + i).setDither(true);
            eraserExMap.get("" + i).setColor(0xFF000000);
            eraserExMap.get("" + i).setStyle(Paint.Style.STROKE);
            eraserExMap.get("" + i).setStrokeJoin(Paint.Join.ROUND);
            eraserExMap.get("" + i).setStrokeCap(Paint.Cap.ROUND);
        }
        pencilEngine.setCanvas(drawView.getStrokeCanvas());
        highlightEngine.setCanvas(drawView.getHighlightCanvas());
        eraserEngine.setCanvas(drawView.getStrokeCanvas());
        eraserEngine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserEngine.setAntiAlias(true);
        eraserEngine.setDither(true);
        eraserEngine.setColor(0xFF000000);
        eraserEngine.setStyle(Paint.Style.STROKE);
        eraserEngine.setStrokeJoin(Paint.Join.ROUND);
        eraserEngine.setStrokeCap(Paint.Cap.ROUND);

        eraserEngineHigh.setCanvas(drawView.getHighlightCanvas());
        eraserEngineHigh.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserEngineHigh.setAntiAlias(true);
        eraserEngineHigh.setDither(true);
        eraserEngineHigh.setColor(0xFF000000);
        eraserEngineHigh.setStyle(Paint.Style.STROKE);
        eraserEngineHigh.setStrokeJoin(Paint.Join.ROUND);
        eraserEngineHigh.setStrokeCap(Paint.Cap.ROUND);

        pencilEngineEx.setCanvas(drawView.getStrokeCanvas());
        highlightEngineEx.setCanvas(drawView.getHighlightCanvas());
        eraserEngineEx.setCanvas(drawView.getStrokeCanvas());
        eraserEngineEx.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserEngineEx.setAntiAlias(true);
        eraserEngineEx.setDither(true);
        eraserEngineEx.setColor(0xFF000000);
        eraserEngineEx.setStyle(Paint.Style.STROKE);
        eraserEngineEx.setStrokeJoin(Paint.Join.ROUND);
        eraserEngineEx.setStrokeCap(Paint.Cap.ROUND);

        eraserEngineHighEx.setCanvas(drawView.getHighlightCanvas());
        eraserEngineHighEx.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserEngineHighEx.setAntiAlias(true);
        eraserEngineHighEx.setDither(true);
        eraserEngineHighEx.setColor(0xFF000000);
        eraserEngineHighEx.setStyle(Paint.Style.STROKE);
        eraserEngineHighEx.setStrokeJoin(Paint.Join.ROUND);
        eraserEngineHighEx.setStrokeCap(Paint.Cap.ROUND);

        pencilEngine.setCanvas(drawView.getStrokeCanvas());
        highlightEngine.setCanvas(drawView.getHighlightCanvas());
        eraserEngine.setCanvas(drawView.getStrokeCanvas());
        eraserEngineHigh.setCanvas(drawView.getHighlightCanvas());

        colorByteArr = new byte[4];
        colorByteArr[0] = (byte) 0xFF;
        colorByteArr[1] = 0x00;
        colorByteArr[2] = 0x00;
        colorByteArr[3] = 0x00;

        customRowCvArr = new ArrayList<CustomRowCv>();
        customRowAdapter = new CustomRowAdapter(customRowCvArr);
        userIdByteArr = new ArrayList<>();

        // Starts at x = 14, the open resting position the slide handler snaps to.
        itemContanerCv = new ItemContanerCv(this, Lib.intRatio(this.context, true, 14), 0);
        closedIv = Lib.getImageViewByFrame(this, fakeIvSize, fakeIvSize, Gravity.LEFT, 0, 0, 0, 0, null);
        openedIv = Lib.getImageViewByFrame(this, fakeIvSize, fakeIvSize, Gravity.RIGHT, 0, 0, 0, 0, null);

        closedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab is removed before sliding, and a slide only starts from an exact resting
                // position.
                baseFrame.removeView(closedIv);
                if (itemContanerCv.getViewXpos() == Lib.intRatio(context, true, 14)) {
                    itemContanerHandler.obtainMessage(1000, 1, 0).sendToTarget();
                } else if (itemContanerCv.getViewXpos() == Lib.intRatio(context, true, -712)) {
                    itemContanerHandler.obtainMessage(1000, 2, 0).sendToTarget();
                }
            }
        });
        openedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseFrame.removeView(openedIv);
                if (itemContanerCv.getViewXpos() == Lib.intRatio(context, true, 14)) {
                    itemContanerHandler.obtainMessage(1000, 1, 0).sendToTarget();
                } else if (itemContanerCv.getViewXpos() == Lib.intRatio(context, false, -712)) {
                    itemContanerHandler.obtainMessage(1000, 2, 0).sendToTarget();
                }
                // Closing the toolbar also closes whichever panel is open, keeping each shown flag
                // in step with its view.
                if(penSelecterShown) {
                    penSelecterShown = false;
                    baseFrame.removeView(penSelectorCv);
                }
                if(colorPickerShown) {
                    colorPickerShown = false;
                    baseFrame.removeView(colorPickerCv);
                }
                if(boxShown) {
                    boxShown = false;
                    baseFrame.removeView(boxCv);
                }
                if(networkShown) {
                    networkShown = false;
                    baseFrame.removeView(networkCv);
                }
            }
        });
        // Items act only on ACTION_UP. 0/1 are previous/next page, 2 exit, 3 pen selector, 4
        // colour picker, 5 box, 6 network (master only), 7 zoom. Items 2 to 6 need the toolbar
        // shown and no buttonLock. Panels are mutually exclusive: opening one closes the others,
        // and tapping an open one closes it.
        itemContanerCv.setOnItemActionListener(new ItemContanerCv.OnItemActionListener() {
            @Override
            public void onItemAction(int selectedItem, MotionEvent e) {
                switch (selectedItem) {
                    case 0:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            forceMoveToPrevPage();
                        }
                        break;
                    case 1:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            forceMoveToNextPage();
                        }
                        break;
                    case 2:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            if(itemContanerCv.isShown() && !buttonLock) {
                                if(penSelecterShown) {
                                    penSelecterShown = false;
                                    baseFrame.removeView(penSelectorCv);
                                }
                                if(colorPickerShown) {
                                    colorPickerShown = false;
                                    baseFrame.removeView(colorPickerCv);
                                }
                                if(boxShown) {
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                }
                                if(networkShown) {
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                }
                                getExitDialog(MainActivity.this, getString(R.string.str_exit_connect_title), getString(R.string.str_exit_connect_msg), android.R.drawable.ic_dialog_info, 500).show();
                            }
                        }
                        break;
                    case 3:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            if(itemContanerCv.isShown() && !buttonLock) {
                                if(!penSelecterShown) {
                                    if(colorPickerShown) {
                                        colorPickerShown = false;
                                        baseFrame.removeView(colorPickerCv);
                                    }
                                    if(boxShown) {
                                        boxShown = false;
                                        baseFrame.removeView(boxCv);
                                    }
                                    if(networkShown) {
                                        networkShown = false;
                                        baseFrame.removeView(networkCv);
                                    }
                                    baseFrame.addView(penSelectorCv);
                                    penSelecterShown = true;
                                } else {
                                    penSelecterShown = false;
                                    baseFrame.removeView(penSelectorCv);
                                }
                            }
                        }
                        break;
                    case 4:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            if(itemContanerCv.isShown() && !buttonLock) {
                                if(!colorPickerShown) {
                                    if(penSelecterShown) {
                                        penSelecterShown = false;
                                        baseFrame.removeView(penSelectorCv);
                                    }
                                    if(boxShown) {
                                        boxShown = false;
                                        baseFrame.removeView(boxCv);
                                    }
                                    if(networkShown) {
                                        networkShown = false;
                                        baseFrame.removeView(networkCv);
                                    }
                                    baseFrame.addView(colorPickerCv);
                                    colorPickerShown = true;
                                } else {
                                    colorPickerShown = false;
                                    baseFrame.removeView(colorPickerCv);
                                }
                            }
                        }
                        break;
                    case 5:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            if(itemContanerCv.isShown() && !buttonLock) {
                                if(!boxShown) {
                                    if(penSelecterShown) {
                                        penSelecterShown = false;
                                        baseFrame.removeView(penSelectorCv);
                                    }
                                    if(colorPickerShown) {
                                        colorPickerShown = false;
                                        baseFrame.removeView(colorPickerCv);
                                    }
                                    if(networkShown) {
                                        networkShown = false;
                                        baseFrame.removeView(networkCv);
                                    }
                                    baseFrame.addView(boxCv);
                                    boxShown = true;
                                } else {
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                }
                            }
                        }
                        break;
                    case 6:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {
                            if(isMaster && itemContanerCv.isShown() && !buttonLock) {
                                if(!networkShown) {
                                    if(penSelecterShown) {
                                        penSelecterShown = false;
                                        baseFrame.removeView(penSelectorCv);
                                    }
                                    if(colorPickerShown) {
                                        colorPickerShown = false;
                                        baseFrame.removeView(colorPickerCv);
                                    }
                                    if(boxShown) {
                                        boxShown = false;
                                        baseFrame.removeView(boxCv);
                                    }
                                    baseFrame.addView(networkCv);
                                    // Network contents are made visible only in block 2, or in
                                    // block 1 while in watch mode.
                                    if(networkCv.getNetworkContaner().getCurrentBlock() == 2 || (networkCv.getNetworkContaner().getCurrentBlock() == 1 && isWatchMode)) {
                                        networkCv.getNetworkContentsCv().setVisibility(View.VISIBLE);
                                    }
                                    networkShown = true;
                                } else {
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                }
                            }
                        }
                        break;
                    case 7:
                        if(e.getAction() == MotionEvent.ACTION_DOWN) {

                        } else if(e.getAction() == MotionEvent.ACTION_UP) {

                            if(penSelecterShown) {
                                penSelecterShown = false;
                                baseFrame.removeView(penSelectorCv);
                            }
                            if(colorPickerShown) {
                                colorPickerShown = false;
                                baseFrame.removeView(colorPickerCv);
                            }
                            if(boxShown) {
                                boxShown = false;
                                baseFrame.removeView(boxCv);
                            }
                            if(networkShown) {
                                networkShown = false;
                                baseFrame.removeView(networkCv);
                            }

                            // Zoom mode follows the zoom item's pressed state. While zoomed, the
                            // pen, colour, box and network items are disabled.
                            isZoomMode = itemContanerCv.getZoomItemCv().isPressed();
                            if(isZoomMode) {
                                itemContanerCv.getPenItemCv().setDisabled(true);
                                itemContanerCv.getColorItemCv().setDisabled(true);
                                itemContanerCv.getBoxItemCv().setDisabled(true);
                                itemContanerCv.getNetworkItemCv().setDisabled(true);
                            } else {
                                itemContanerCv.getPenItemCv().setDisabled(false);
                                itemContanerCv.getColorItemCv().setDisabled(false);
                                itemContanerCv.getBoxItemCv().setDisabled(false);
                                itemContanerCv.getNetworkItemCv().setDisabled(false);
                            }
                            itemContanerCv.invalidate();
                        }
                        break;
                }
            }
        });

        // Add order sets the stacking order: image frame at the bottom, then drawing, palm pad,
        // tab and toolbar on top.
        baseFrame.addView(imageFrame);
        baseFrame.addView(drawView);
        palmpad = new PalmPad(context, Lib.getActualWindowSize(context, false) - itemContanerCv.getHeight());
        baseFrame.addView(palmpad);

        // With a pen already connected the palm pad is hidden. A PenGen pen is also switched with
        // penSetOpMode(1), and its response is ignored.
        if (PenControl.isPenConnected) {
            palmpad.setVisibility(View.INVISIBLE);
            if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.PENGEN) {
                PenGenPenCtrl.mPenManager.penSetOpMode((byte) 1, new PenCommand.OnPenModeChangedListener() {
                    @Override
                    public void onResponse(short i) {
                    }
                });
            }
        } else
            palmpad.setVisibility(View.VISIBLE);

        baseFrame.addView(openedIv);
        baseFrame.addView(itemContanerCv);

        setContentView(baseFrame);

        // This loading dialog is dismissed when the first stroke page arrives (packet case 3).
        xDialog = Lib.startLoading(this, getString(R.string.str_prepare_title), getString(R.string.str_prepare_msg));

        // The connection thread is a daemon so it does not keep the process alive. A missing port
        // extra becomes 0.
        clientThread = new ClientThread(this.getIntent().getStringExtra("IPADDRESS"), this.getIntent().getStringExtra("USERNAME"), this.getIntent().getIntExtra("PORTNUMBER", 0));
        clientThread.setDaemon(true);
        clientThread.start();

        packetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Locks the handler object itself. The nested synchronized (this) blocks below
                // take the same monitor again, which Java allows for the thread already holding
                // it.
                synchronized (this) {
                    switch (msg.what) {
                        case -1: {
                            synchronized (this) {
                                // Drains every queued point before the redraw. Each action case
                                // must poll exactly one entry and then continue; otherwise the
                                // loop would see the same head forever. An entry with a bad user
                                // id is still consumed.
                                while (syncQueue.size() > 0) {
                                    if (syncQueue.peek() != null) {
                                        switch (syncQueue.peek().getAction()) {
                                            // Actions follow the MotionEvent codes: 0 down, 2
                                            // move, 1 up. Any other action is discarded.
                                            case 0: {  /** ACTION_DOWN **/
                                                jPos = syncQueue.poll();
                                                if (!isValidUserId(jPos.getUserId())) break;
                                                MyLog.e("DEBUG", "down, x: " + jPos.getX() + " y:" + jPos.getY());
                                                separatedPenType = penTypeOf(jPos.getUserId());

                                                float xPos, yPos;
                                                if (aspectState == 0) {
                                                    // Mapped coordinates are truncated to whole pixels,
                                                    // e.g. 123.8 becomes 123.0.
                                                    xPos = (int) computePosition(jPos.getX(), jPos.getY(), 0);
                                                    yPos = (int) computePosition(jPos.getX(), jPos.getY(), 1);
                                                } else {
                                                    xPos = (int) computePosition(jPos.getX(), jPos.getY(), 0);
                                                    yPos = (int) computePosition(jPos.getX(), jPos.getY(), 1);
                                                }

                                                // The event uses uptimeMillis for both the down and
                                                // event times, so the engines get only the position,
                                                // not the sender's timing. Each user has one slot,
                                                // replaced on every sample.
                                                motionArr[jPos.getUserId()] = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, xPos, yPos, 0);
                                                switch (separatedPenType) {
                                                    case 0:
                                                        break;
                                                    case 1: {
                                                        try {
                                                            penMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                            // Dot radius is 0.54 of the user's stroke width,
                                                            // with a floor of 1: width 10 gives 5.4, width 1
                                                            // gives 1.0.
                                                            drawView.drawDot(xPos, yPos, 3, penMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f >= 1.0f ? penMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f : 1.0f, penMap.get("" + jPos.getUserId()).getColor(), false);
                                                        } catch (Exception e) {
                                                            MyLog.e("DEBUG", "draw packet down failed");
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        highMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                        drawView.drawDot(xPos, yPos, 2, highMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f >= 1.0f ? highMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f : 1.0f, highMap.get("" + jPos.getUserId()).getColor(), false);
                                                        break;
                                                    }
                                                    case 3: {
                                                        // A remote eraser runs both eraser engines so it
                                                        // clears strokes and highlights at once.
                                                        eraserMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                        eraserExMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                        drawView.drawDot(xPos, yPos, 3, eraserMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f >= 1.0f ? eraserMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f : 1.0f, eraserMap.get("" + jPos.getUserId()).getColor(), true);
                                                        drawView.drawDot(xPos, yPos, 2, eraserExMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f >= 1.0f ? eraserExMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f : 1.0f, eraserExMap.get("" + jPos.getUserId()).getColor(), true);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 2: {  /** ACTION_MOVE **/
                                                kPos = syncQueue.poll();
                                                if (!isValidUserId(kPos.getUserId())) break;
                                                MyLog.d("DEBUG", "move, x: " + kPos.getX() + " y:" + kPos.getY());
                                                separatedPenType = penTypeOf(kPos.getUserId());

                                                float xPos, yPos;
                                                if (aspectState == 0) {
                                                    xPos = (int) computePosition(kPos.getX(), kPos.getY(), 0);
                                                    yPos = (int) computePosition(kPos.getX(), kPos.getY(), 1);
                                                } else {
                                                    xPos = (int) computePosition(kPos.getX(), kPos.getY(), 0);
                                                    yPos = (int) computePosition(kPos.getX(), kPos.getY(), 1);
                                                }

                                                motionArr[kPos.getUserId()] = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xPos, yPos, 0);
                                                switch (separatedPenType) {
                                                    case 0: {
                                                        break;
                                                    }
                                                    case 1: {
                                                        try {
                                                            Rect rect1 = null;
                                                            try {
                                                                rect1 = penMap.get("" + kPos.getUserId()).penMove(motionArr[kPos.getUserId()]);
                                                            } catch (Exception e) {
                                                                MyLog.e("DEBUG", "무브 실패");
                                                            }
                                                            drawView.invalidate(rect1);
                                                        } catch (Exception e) {
                                                            MyLog.e("DEBUG", "일반펜 무브 오류");
                                                        }
                                                        break;
                                                    }
                                                    case 2: {
                                                        Rect rect = highMap.get("" + kPos.getUserId()).penMove(motionArr[kPos.getUserId()]);
                                                        drawView.invalidate(rect);
                                                        break;
                                                    }
                                                    case 3: {
                                                        eraserMap.get("" + kPos.getUserId()).penMove(motionArr[kPos.getUserId()]);
                                                        eraserExMap.get("" + kPos.getUserId()).penMove(motionArr[kPos.getUserId()]);
                                                        // The eraser's dirty rectangles are not used, so the
                                                        // whole view is redrawn.
                                                        drawView.invalidate();
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case 1: {  /** ACTION_UP **/
                                                lPos = syncQueue.poll();
                                                if (!isValidUserId(lPos.getUserId())) break;
                                                MyLog.i("DEBUG", "up, x: " + lPos.getX() + " y:" + lPos.getY());
                                                separatedPenType = penTypeOf(lPos.getUserId());

                                                float xPos, yPos;
                                                if (aspectState == 0) {
                                                    xPos = (int) computePosition(lPos.getX(), lPos.getY(), 0);
                                                    yPos = (int) computePosition(lPos.getX(), lPos.getY(), 1);
                                                } else {
                                                    xPos = (int) computePosition(lPos.getX(), lPos.getY(), 0);
                                                    yPos = (int) computePosition(lPos.getX(), lPos.getY(), 1);
                                                }

                                                motionArr[lPos.getUserId()] = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xPos, yPos, 0);
                                                switch (separatedPenType) {
                                                    case 0:
                                                        break;
                                                    case 1:
                                                        try {
                                                            penMap.get("" + lPos.getUserId()).penEnd(motionArr[lPos.getUserId()]);
                                                        } catch (Exception e) {
                                                            MyLog.e("DEBUG", "일반펜 릴리즈 오류");
                                                        }
                                                        break;
                                                    case 2:
                                                        highMap.get("" + lPos.getUserId()).penEnd(motionArr[lPos.getUserId()]);
                                                        break;
                                                    case 3:
                                                        eraserMap.get("" + lPos.getUserId()).penEnd(motionArr[lPos.getUserId()]);
                                                        eraserExMap.get("" + lPos.getUserId()).penEnd(motionArr[lPos.getUserId()]);
                                                        drawView.invalidate();
                                                        break;
                                                }
                                                break;
                                            }
                                            default:
                                                syncQueue.poll();
                                                break;
                                        }
                                        continue;
                                    }
                                    // Reached only when peek returned null; the null head is
                                    // removed and the loop goes on.
                                    syncQueue.poll();
                                }
                                MyLog.i("QLOGMOVE", "패킷 언락. " + syncQueue.size());
                                syncQueue.clear();
                                syncKey = false;
                            }
                            break;
                        }
                        // Background page image. The first 16 bytes of the packet are a header and
                        // are skipped, so the image data starts at offset 16. If the first decode
                        // throws, the current background stays as it is.
                        case 2: { // packet B, 배경화면
                            byte[] packetFile = (byte[]) msg.obj;
                            try {
                                receivedBm = BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            } catch (Exception e) {
                                break;
                            }

                            drawView.clearBgImage();

                            // Lib.OPTION is shared by every decode. With inJustDecodeBounds set,
                            // the decode returns no bitmap and only fills outWidth/outHeight, so
                            // both flags must be restored right after. Otherwise the next packet
                            // decodes to nothing.
                            Lib.OPTION.inJustDecodeBounds = true;
                            Lib.OPTION.inScaled = false;
                            BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            receivedBmBgXsize = Lib.OPTION.outWidth;
                            receivedBmBgYsize = Lib.OPTION.outHeight;
                            Lib.OPTION.inJustDecodeBounds = false;
                            Lib.OPTION.inScaled = true;

                            // A landscape image is rotated 90 degrees, so its width ends up along
                            // the display height. The fit therefore compares height/width with
                            // displayWidth/displayHeight. Example: a 1600x1000 image on a
                            // 1080x1920 area gives 0.625 > 0.5625, so zoom = 1080/1000 = 1.08. It
                            // scales to 1728x1080 and rotates to 1080x1728.
                            if (receivedBmBgXsize > receivedBmBgYsize) {
                                aspectState = 1;
                                if ((float) receivedBmBgYsize / (float) receivedBmBgXsize > (float) displayWidth / (float) displayHeight) {
                                    // zoomRateReverseForData is always the reciprocal of
                                    // zoomRateForData, kept for mapping screen sizes back to the
                                    // sender's image size.
                                    zoomRateForData = (float) displayWidth / (float) receivedBmBgYsize;
                                    zoomRateReverseForData = (float) receivedBmBgYsize / (float) displayWidth;
                                } else {
                                    zoomRateForData = (float) displayHeight / (float) receivedBmBgXsize;
                                    zoomRateReverseForData = (float) receivedBmBgXsize / (float) displayHeight;
                                }
                                try {
                                    receivedBm = Bitmap.createScaledBitmap(receivedBm, (int) (receivedBmBgXsize * zoomRateForData), (int) (receivedBmBgYsize * zoomRateForData), false);
                                } catch (Exception e) {
                                    break;
                                }
                                Matrix matrix = new Matrix();
                                matrix.setRotate(90);
                                Bitmap ro_bitmap = Bitmap.createBitmap(receivedBm, 0, 0, receivedBm.getWidth(), receivedBm.getHeight(), matrix, false);
                                receivedBm = ro_bitmap;
                                // Centres the fitted image. In the example above, x =
                                // (1080-1080)/2 = 0 and y = 1920/2 - 1728/2 = 96. The y value uses
                                // integer division, so odd heights lose half a pixel: height 1727
                                // gives 960 - 863 = 97.
                                bgBmXpos = (displayWidth - receivedBm.getWidth()) / 2.0f;
                                bgBmYpos = displayHeight / 2 - receivedBm.getHeight() / 2;

                            } else {
                                // Portrait image, no rotation. It is fitted by width when it is
                                // relatively wider than the display, else by height. Example:
                                // 1000x1600 on 1080x1920 gives 0.625 > 0.5625, zoom = 1.08,
                                // 1080x1728, placed at y = 96.
                                aspectState = 0;
                                if ((float) receivedBmBgXsize / (float) receivedBmBgYsize > (float) displayWidth / (float) displayHeight) {
                                    zoomRateForData = (float) displayWidth / (float) receivedBmBgXsize;
                                    zoomRateReverseForData = (float) receivedBmBgXsize / (float) displayWidth;
                                } else {
                                    zoomRateForData = (float) displayHeight / (float) receivedBmBgYsize;
                                    zoomRateReverseForData = (float) receivedBmBgYsize / (float) displayHeight;
                                }

                                receivedBm = Bitmap.createScaledBitmap(receivedBm, (int) (receivedBmBgXsize * zoomRateForData), (int) (receivedBmBgYsize * zoomRateForData), false);

                                bgBmXpos = (displayWidth - receivedBm.getWidth()) / 2.0f;
                                bgBmYpos = displayHeight / 2 - receivedBm.getHeight() / 2;
                            }

                            drawView.drawImageToBg(receivedBm, bgBmXpos, bgBmYpos);
                            // The field only carries the bitmap while this case runs; it is
                            // dropped once handed to drawView.
                            receivedBm = null;
                            System.gc();
                            break;
                        }
                        // Stroke page snapshot, using the same 16-byte header and the same fit as
                        // the background. aspectState, zoomRateForData and zoomRateReverseForData
                        // are overwritten by whichever of the background or stroke packet was
                        // handled last.
                        case 3: { // packet C, stroke
                            byte[] packetFile = (byte[]) msg.obj;
                            try {
                                receivedBm = BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            } catch (Exception e) {
                                break;
                            }

                            Lib.OPTION.inJustDecodeBounds = true;
                            Lib.OPTION.inScaled = false;
                            BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            receivedStkXsize = Lib.OPTION.outWidth;
                            receivedStkYsize = Lib.OPTION.outHeight;
                            Lib.OPTION.inJustDecodeBounds = false;
                            Lib.OPTION.inScaled = true;

                            stkXpos = 0;
                            stkYpos = displayHeight / 2 - receivedStkYsize / 2;

                            if (receivedStkXsize > receivedStkYsize) {
                                aspectState = 1;
                                if ((float) receivedStkYsize / (float) receivedStkXsize > (float) displayWidth / (float) displayHeight) {
                                    zoomRateForData = (float) displayWidth / (float) receivedStkYsize;
                                    zoomRateReverseForData = (float) receivedStkYsize / (float) displayWidth;
                                } else {
                                    zoomRateForData = (float) displayHeight / (float) receivedStkXsize;
                                    zoomRateReverseForData = (float) receivedStkXsize / (float) displayHeight;
                                }

                                receivedBm = Bitmap.createScaledBitmap(receivedBm, (int) (receivedStkXsize * zoomRateForData), (int) (receivedStkYsize * zoomRateForData), false);

                                Matrix matrix = new Matrix();
                                matrix.setRotate(90);
                                Bitmap ro_bitmap = Bitmap.createBitmap(receivedBm, 0, 0, receivedBm.getWidth(), receivedBm.getHeight(), matrix, false);
                                receivedBm = ro_bitmap;
                                stkXpos = (displayWidth - receivedBm.getWidth()) / 2.0f;
                                stkYpos = displayHeight / 2 - receivedBm.getHeight() / 2;

                            } else {
                                aspectState = 0;
                                if ((float) receivedStkXsize / (float) receivedStkYsize > (float) displayWidth / (float) displayHeight) {
                                    zoomRateForData = (float) displayWidth / (float) receivedStkXsize;
                                    zoomRateReverseForData = (float) receivedStkXsize / (float) displayWidth;
                                } else {
                                    zoomRateForData = (float) displayHeight / (float) receivedStkYsize;
                                    zoomRateReverseForData = (float) receivedStkYsize / (float) displayHeight;
                                }

                                receivedBm = Bitmap.createScaledBitmap(receivedBm, (int) (receivedStkXsize * zoomRateForData), (int) (receivedStkYsize * zoomRateForData), false);

                                stkXpos = (displayWidth - receivedBm.getWidth()) / 2.0f;
                                stkYpos = displayHeight / 2 - receivedBm.getHeight() / 2;
                            }

                            // Both local layers are wiped before the snapshot is drawn, so strokes
                            // not in the snapshot disappear with the page change.
                            drawView.clearStrokeImage();
                            drawView.clearHighlightImage();
                            drawView.drawImage(receivedBm, stkXpos, stkYpos);
                            if (xDialog != null)
                                xDialog.dismiss();
                            // Drawing is restricted to the fitted page rectangle. Arrival of a
                            // page also ends the page lock and closes the waiting dialogs,
                            // including the startup one.
                            drawView.setRestrictLine(stkXpos, stkYpos, receivedBm.getWidth(), receivedBm.getHeight());
                            pageLock = false;
                            removeBlockDialog();
                            if(workDialog != null) workDialog.dismiss();
                            break;
                        }
                        case 6: {
                            // Reads the packetT field, not msg.obj, so the values applied are
                            // those of the latest stored T packet when this message is handled.
                            // Byte 9 is the user id, and bytes 5 to 8 are alpha, red, green and
                            // blue.
                            int separatedPenId = packetT[9];
                            if (!isValidUserId(separatedPenId)) break;
                            int A = Lib.byteArrayToInt(new byte[]{packetT[5]});
                            int R = Lib.byteArrayToInt(new byte[]{packetT[6]});
                            int G = Lib.byteArrayToInt(new byte[]{packetT[7]});
                            int B = Lib.byteArrayToInt(new byte[]{packetT[8]});

                            // The colour is set on all four engines of the user so it survives a
                            // tool switch.
                            penMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            highMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            eraserMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            eraserExMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            break;
                        }
                        case 7: {
                            int separatedPenId = Lib.byteArrayToInt(new byte[]{packetR[6]});
                            // Type ids are stored without a range check. penTypeOf is only called
                            // after isValidUserId, so an out-of-range entry is never read.
                            penTypeMap.put(separatedPenId, 1);
                            break;
                        }
                        case 8: {
                            int separatedPenId = Lib.byteArrayToInt(new byte[]{packetS[6]});
                            penTypeMap.put(separatedPenId, 2);
                            break;
                        }
                        case 9: {
                            // packetU[7] is a signed byte used directly as both the check value
                            // and the map key.
                            if (!isValidUserId(packetU[7])) break;
                            // Width is a whole part plus tenths: bytes 3 and 5 give 3.5.
                            float penSize = Lib.byteArrayToInt(new byte[]{packetU[5]}) + Lib.byteArrayToInt(new byte[]{packetU[6]}) / 10.0f;
                            penMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            highMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            eraserMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            eraserExMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            break;
                        }
                        case 10: {
                            MyLog.i("IO", "PDF스트림 생성완료");
                            Toast.makeText(MainActivity.this, getString(R.string.str_pdf_receive_done), Toast.LENGTH_LONG).show();
                            // Once the PDF is complete, savePdfUri is cleared.
                            savePdfUri = null;
                            if(pDialog != null) pDialog.dismiss();
                            break;
                        }
                        case 12: {
                            int separatedPenId = Lib.byteArrayToInt(new byte[]{packetErase[6]});
                            penTypeMap.put(separatedPenId, 3);
                            break;
                        }
                        case 15: {    // packet 1
                            // A new adapter over the same customRowCvArr list is set on the list
                            // view to refresh the user rows.
                            customRowAdapter = new CustomRowAdapter(customRowCvArr);
                            networkCv.getNetworkContentsCv().getLv().setAdapter(customRowAdapter);
                            break;
                        }
                        case 16: {    // packet A
                            penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetA[packetA.length - 1]}), 1);
                            MyLog.v("PACKET", "packet A received.");
                            break;
                        }
                        case 17: {   // packet E
                            MyLog.v("PACKET", "packet E received.");
                            // The last byte of packetE is the user id. The user is reset to width
                            // 1 and black on every engine, then packet G is sent back over bsos.
                            if (!isValidUserId(packetE[packetE.length - 1])) break;
                            penMap.get("" + packetE[packetE.length - 1]).setStrokeWidth(1);
                            highMap.get("" + packetE[packetE.length - 1]).setStrokeWidth(1);
                            eraserMap.get("" + packetE[packetE.length - 1]).setStrokeWidth(1);
                            eraserExMap.get("" + packetE[packetE.length - 1]).setStrokeWidth(1);
                            penMap.get("" + packetE[packetE.length - 1]).setColor(Color.BLACK);
                            highMap.get("" + packetE[packetE.length - 1]).setColor(Color.BLACK);
                            eraserMap.get("" + packetE[packetE.length - 1]).setColor(Color.BLACK);
                            eraserExMap.get("" + packetE[packetE.length - 1]).setColor(Color.BLACK);
                            /** packet g 송신**/
                            PacketWork.sendPacketGQ((byte) 0xAA, (byte) 0x67, (byte) 0xD5, (byte) 0x57, (byte) 0x34, bsos);
                            break;
                        }
                        case 20: {
                            // Becoming master clears watch mode and closes every panel.
                            // Calibration is enabled only while a pen is connected.
                            isMaster = true;
                            isWatchMode = false;

                            if(penSelecterShown) {
                                penSelecterShown = false;
                                baseFrame.removeView(penSelectorCv);
                            }
                            if(colorPickerShown) {
                                colorPickerShown = false;
                                baseFrame.removeView(colorPickerCv);
                            }
                            if(boxShown) {
                                boxShown = false;
                                baseFrame.removeView(boxCv);
                            }
                            if(networkShown) {
                                networkShown = false;
                                baseFrame.removeView(networkCv);
                            }
                            Toast.makeText(MainActivity.this, getString(R.string.str_set_as_master_user), Toast.LENGTH_SHORT).show();
                            itemContanerCv.getPrevItemCv().setDisabled(false);
                            itemContanerCv.getNextItemCv().setDisabled(false);
                            itemContanerCv.invalidate();
                            boxCv.getSaveBoxItemCv().setDisabled(false);
                            if (!PenControl.isPenConnected) boxCv.getCaliBoxItemCv().setDisabled(true);
                            else boxCv.getCaliBoxItemCv().setDisabled(false);
                            boxCv.getMouseBoxItemCv().setDisabled(false);
                            boxCv.getNewPageBoxItemCv().setDisabled(false);
                            boxCv.invalidate();
                            break;
                        }
                        case 21: {
                            // Losing master disables page moves, mouse and new page. If watch mode
                            // was on, it also leaves it and shows the individual mode icon.
                            isMaster = false;
                            itemContanerCv.getPrevItemCv().setDisabled(true);
                            itemContanerCv.getNextItemCv().setDisabled(true);
                            itemContanerCv.invalidate();
                            boxCv.getSaveBoxItemCv().setDisabled(false);
                            if (!PenControl.isPenConnected) boxCv.getCaliBoxItemCv().setDisabled(true);
                            else boxCv.getCaliBoxItemCv().setDisabled(false);
                            if (isWatchMode) {
                                isWatchMode = false;
                                itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_individual);
                                networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                            }
                            if(networkShown) {
                                networkShown = false;
                                baseFrame.removeView(networkCv);
                            }
                            boxCv.getMouseBoxItemCv().setDisabled(true);
                            boxCv.getNewPageBoxItemCv().setDisabled(true);
                            boxCv.invalidate();
                            break;
                        }
                        case 999: { // 소켓 종료 이벤트
                            // forceClose suppresses the disconnect dialog, so it must be set
                            // before a deliberate close of the socket.
                            if (!forceClose) {
                                showDisconectedDialog(MainActivity.this, getString(R.string.str_disconnect_server_title), getString(R.string.str_disconnect_server_msg));
                            }
                            break;
                        }
                        case 22: {
                            synchronized (this) {
                                if (isWatchMode) {
                                    isWatchMode = false;
                                    networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                }
                                if(networkShown) {
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                }
                                // Values 0 to 3 pick the mode icon; other values keep the current
                                // icon but are still passed to setMode. Watch mode and the network
                                // panel are closed first in every case.
                                switch (packetPM[4]) {
                                    case 0: {   // packet  MASTER
                                        itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_master);
                                        break;
                                    }
                                    case 1: {   // packet  INDIVIDUAL
                                        itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_individual);
                                        break;
                                    }
                                    case 2: {   // packet  PRESENTOR
                                        itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_presenter);
                                        break;
                                    }
                                    case 3: {   // packet  DISCUSSION
                                        itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_discussion);
                                        break;
                                    }
                                }
                                if (networkCv != null) networkCv.getNetworkContaner().setMode(packetPM[4]);
                            }
                            break;
                        }
                        case 23: {
                            synchronized (this) { // 네트워크모드에서 락된 상태 받음
                                // packetLD[4] 0 locks page moves only. 1 also locks the toolbar
                                // and drawing, closes all panels, and shows a saving dialog to
                                // non-masters. Other values change nothing.
                                switch (packetLD[4]) {
                                    case 0: {
                                        pageLock = true;
                                        showBlockDialog(context);
                                        break;
                                    }
                                    case 1: {
                                        showBlockDialog(context);
                                        pageLock = true;
                                        buttonLock = true;
                                        drawLock = true;
                                        if(!isMaster) lockDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_saving_file_title), getString(R.string.str_saving_file_msg));
                                        if(penSelecterShown) {
                                            penSelecterShown = false;
                                            baseFrame.removeView(penSelectorCv);
                                        }
                                        if(colorPickerShown) {
                                            colorPickerShown = false;
                                            baseFrame.removeView(colorPickerCv);
                                        }
                                        if(boxShown) {
                                            boxShown = false;
                                            baseFrame.removeView(boxCv);
                                        }
                                        if(networkShown) {
                                            networkShown = false;
                                            baseFrame.removeView(networkCv);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        case 24: {
                            synchronized (this) {   // 락걸려있던 상태 해제
                                // Lifts all three locks set by case 23 and closes any lock or work
                                // dialog.
                                removeBlockDialog();
                                pageLock = false;
                                buttonLock = false;
                                drawLock = false;
                                if(lockDialog != null) lockDialog.dismiss();
                                if(workDialog != null) workDialog.dismiss();
                                Toast.makeText(MainActivity.this, getString(R.string.str_file_can_download), Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                        case 26: {
                            synchronized (this) {
                                if(pDialog != null) {
                                    try {
                                        // Sizes are shown in whole KB and the percentage is
                                        // computed from the KB values: 512000 of 1024000 bytes
                                        // shows 500 KB / 1000 KB (50 %). A totalByte under 1024
                                        // makes the divisor 0; the ArithmeticException is caught
                                        // and the message keeps its last text.
                                        pDialog.setMessage(getString(R.string.str_progress_download_pdf_msg) + currentByte / 1024 + " KB / " + totalByte / 1024 + " KB\n\n( " + (currentByte / 1024 * 100) / (totalByte / 1024) + " % )" );
                                    } catch (Exception e) {
                                        MyLog.e("LCK", "0으로 나누거나 0을 나누었다. : currentByte : " + currentByte + " totalByte : " + totalByte);
                                    }
                                }
                                break;
                            }
                        }
                        case 25: {
                            synchronized (this) {
                                pageLock = false;
                                // pageLock is cleared for every error code. Codes 10 and 11 are
                                // missing previous/next page, 2 is save request failed, 3 is
                                // nothing to download, 12 is server busy. Any other code is shown
                                // raw in a dialog.
                                switch (packetERR[4]) {
                                    case 10: {
                                        Toast.makeText(MainActivity.this, getString(R.string.str_no_previous_page), Toast.LENGTH_SHORT).show();
                                        if (workDialog != null) workDialog.dismiss();
                                        break;
                                    }
                                    case 11: {
                                        Toast.makeText(MainActivity.this, getString(R.string.str_no_next_page), Toast.LENGTH_SHORT).show();
                                        if (workDialog != null) workDialog.dismiss();
                                        break;
                                    }
                                    case 2: {
                                        Toast.makeText(MainActivity.this, getString(R.string.str_save_request_fail), Toast.LENGTH_SHORT).show();
                                        if (workDialog != null) workDialog.dismiss();
                                        if (pDialog != null) pDialog.dismiss();
                                        break;
                                    }
                                    case 3: {
                                        try {
                                            // For code 3 the document created at savePdfUri is
                                            // deleted, since nothing will be written to it.
                                            DocumentsContract.deleteDocument(getContentResolver(), savePdfUri);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                        Toast.makeText(MainActivity.this, getString(R.string.str_no_file_to_download), Toast.LENGTH_SHORT).show();
                                        if(workDialog != null) workDialog.dismiss();
                                        if(pDialog != null) pDialog.dismiss();
                                        break;
                                    }
                                    case 12: {
                                        Toast.makeText(MainActivity.this, getString(R.string.str_server_busy), Toast.LENGTH_SHORT).show();
                                        if (workDialog != null) workDialog.dismiss();
                                        break;
                                    }
                                    default: {
                                        if (workDialog != null) workDialog.dismiss();
                                        if (pDialog != null) pDialog.dismiss();
                                        showDebugDialog(MainActivity.this, getString(R.string.str_server_error_title), getString(R.string.str_server_error_msg) + Lib.byteArrayToInt(new byte[]{packetERR[4]}));
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        case 27: {
                            // Only one password dialog is kept; an open one is dismissed before
                            // the new one is shown.
                            if (certDrg != null) certDrg.dismiss();
                            certDrg = checkCertifiedUserDialog(MainActivity.this, getString(R.string.str_check_pwd_title), getString(R.string.str_check_pwd_msg), jinContent);

                            break;
                        }
                    }
                    super.handleMessage(msg);
                }
            }
        };

        drawView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // In zoom mode every touch goes to the zoom handling and nothing is drawn or sent.
                if(isZoomMode) {
                    drawView.setZoomTouchEvent(e);
                    return true;
                } else {
                    // Local finger drawing happens only with no external pen connected, no
                    // drawLock and not in watch mode. Otherwise the touch is not consumed.
                    if(!PenControl.isPenConnected && !drawLock && !isWatchMode) {
                        MotionEvent event_extra = drawView.updateTouchEvent(e);
                        float extraXpos = 0, extraYpos = 0;
                        extraXpos = event_extra.getX();
                        extraYpos = event_extra.getY();
                        int historySize = event_extra.getHistorySize();
                        MotionEvent event;
                        if (historySize > 0) {
                            float firstXpos = event_extra.getHistoricalX(0);
                            float firstYpos = event_extra.getHistoricalY(0);

                            // Touch points outside the fitted image are clamped onto its edge.
                            // bgBmXpos and bgBmYpos act as margins on both sides, which holds
                            // because the image is always centred. Example: with bgBmYpos 96 on a
                            // 1920 display, y = 50 becomes 96 and y = 1900 becomes 1824.
                            if (!(firstXpos >= bgBmXpos && firstXpos <= displayWidth - bgBmXpos && firstYpos >= bgBmYpos && firstYpos <= displayHeight - bgBmYpos)) {
                                if (firstXpos < bgBmXpos) {
                                    firstXpos = bgBmXpos;
                                } else if (firstXpos > displayWidth - bgBmXpos) {
                                    firstXpos = displayWidth - bgBmXpos;
                                }

                                if (firstYpos < bgBmYpos) {
                                    firstYpos = bgBmYpos;
                                } else if (firstYpos > displayHeight - bgBmYpos) {
                                    firstYpos = displayHeight - bgBmYpos;
                                }
                            }

                            // The clamped event is rebuilt sample by sample. The first historical
                            // point opens it, the other historical points follow, and the current
                            // point is appended last, so getX/getY on the result return the
                            // clamped current position.
                            event = MotionEvent.obtain(event_extra.getDownTime(), event_extra.getEventTime(), event_extra.getAction(), firstXpos, firstYpos, 0);

                            for (int i = 1; i < historySize; i++) {
                                float historyXpos = event_extra.getHistoricalX(i);
                                float historyYpos = event_extra.getHistoricalY(i);
                                if (!(historyXpos >= bgBmXpos && historyXpos <= displayWidth - bgBmXpos && historyYpos >= bgBmYpos && historyYpos <= displayHeight - bgBmYpos)) {
                                    if (historyXpos < bgBmXpos) {
                                        historyXpos = bgBmXpos;
                                    } else if (historyXpos > displayWidth - bgBmXpos) {
                                        historyXpos = displayWidth - bgBmXpos;
                                    }

                                    if (historyYpos < bgBmYpos) {
                                        historyYpos = bgBmYpos;
                                    } else if (historyYpos > displayHeight - bgBmYpos) {
                                        historyYpos = displayHeight - bgBmYpos;
                                    }
                                }
                                event.addBatch(
                                        event_extra.getHistoricalEventTime(i),
                                        historyXpos,
                                        historyYpos,
                                        event_extra.getHistoricalPressure(i),
                                        event_extra.getHistoricalSize(i),
                                        event_extra.getMetaState());
                            }
                            extraXpos = event_extra.getX();
                            extraYpos = event_extra.getY();
                            if (!(extraXpos >= bgBmXpos && extraXpos <= displayWidth - bgBmXpos && extraYpos >= bgBmYpos && extraYpos <= displayHeight - bgBmYpos)) {
                                if (extraXpos < bgBmXpos) {
                                    extraXpos = bgBmXpos;
                                } else if (extraXpos > displayWidth - bgBmXpos) {
                                    extraXpos = displayWidth - bgBmXpos;
                                }

                                if (extraYpos < bgBmYpos) {
                                    extraYpos = bgBmYpos;
                                } else if (extraYpos > displayHeight - bgBmYpos) {
                                    extraYpos = displayHeight - bgBmYpos;
                                }
                            }

                            // The current point is added as the final batch sample, with its own
                            // time, pressure and size kept.
                            event.addBatch(event_extra.getEventTime(),
                                    extraXpos,
                                    extraYpos,
                                    event_extra.getPressure(),
                                    event_extra.getSize(),
                                    event_extra.getMetaState());
                        } else {
                            // With no history, an in-bounds event is copied as it is. An
                            // out-of-bounds one is rebuilt from the clamped point, and that
                            // rebuild carries MotionEvent.obtain's default pressure and size.
                            if (extraXpos >= bgBmXpos && extraXpos <= displayWidth - bgBmXpos && extraYpos >= bgBmYpos && extraYpos <= displayHeight - bgBmYpos) {
                                event = MotionEvent.obtain(event_extra);
                            } else {
                                if (extraXpos < bgBmXpos) {
                                    extraXpos = bgBmXpos;
                                } else if (extraXpos > displayWidth - bgBmXpos) {
                                    extraXpos = displayWidth - bgBmXpos;
                                }

                                if (extraYpos < bgBmYpos) {
                                    extraYpos = bgBmYpos;
                                } else if (extraYpos > displayHeight - bgBmYpos) {
                                    extraYpos = displayHeight - bgBmYpos;
                                }
                                event = MotionEvent.obtain(event_extra.getDownTime(), event_extra.getEventTime(), event_extra.getAction(), extraXpos, extraYpos, 0);
                            }
                        }
                        if (extraYpos >= bgBmYpos && extraYpos <= displayHeight - bgBmYpos) {
                            if (isWritable) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {  /** ACTION_DOWN **/
                                        // A touch-down while a panel is open only closes that one
                                        // panel and starts no stroke. Returning false on
                                        // ACTION_DOWN also means no further events of that gesture
                                        // reach this listener.
                                        if(penSelecterShown) {
                                            penSelecterShown = false;
                                            baseFrame.removeView(penSelectorCv);
                                            return false;
                                        }
                                        if(colorPickerShown) {
                                            colorPickerShown = false;
                                            baseFrame.removeView(colorPickerCv);
                                            return false;
                                        }
                                        if(boxShown) {
                                            boxShown = false;
                                            baseFrame.removeView(boxCv);
                                            return false;
                                        }
                                        if(networkShown) {
                                            networkShown = false;
                                            baseFrame.removeView(networkCv);
                                            return false;
                                        }

                                        // pen state: 1 = pen, 2 = highlighter, 3 = eraser
                                        switch (PenToolValue.penState) {
                                            case 3: {
                                                drawView.setShowEraserIndicator(true);
                                                drawView.setEraserIndicatorPos(extraXpos, extraYpos);
                                                // The local eraser runs on both engines so it clears
                                                // the stroke and highlight layers together.
                                                eraserEngine.penStart(event);
                                                eraserEngineHigh.penStart(event);
                                                // The dot radius is about half the stroke width,
                                                // with a floor of 1: eraser size 20 gives 10.2, size
                                                // 1 gives 0.51, which becomes 1.0. Layer 3 pairs
                                                // with the stroke canvas and 2 with the highlight
                                                // canvas, the same pairing as the engines.
                                                drawView.drawDot(extraXpos, extraYpos, 3, PenToolValue.eraserStrokeSize * 0.51f >= 1.0f ? PenToolValue.eraserStrokeSize * 0.51f : 1.0f, PenToolValue.eraserColorValue, true);
                                                drawView.drawDot(extraXpos, extraYpos, 2, PenToolValue.eraserStrokeSize * 0.51f >= 1.0f ? PenToolValue.eraserStrokeSize * 0.51f : 1.0f, PenToolValue.eraserColorValue, true);
                                                break;
                                            }
                                            case 1: {
                                                pencilEngine.penStart(event);
                                                drawView.drawDot(extraXpos, extraYpos, 3, PenToolValue.penStrokeSize * 0.51f >= 1.0f ? PenToolValue.penStrokeSize * 0.51f : 1.0f, PenToolValue.penColorValue, false);
                                                break;
                                            }
                                            case 2: {
                                                highlightEngine.penStart(event);
                                                drawView.drawDot(extraXpos, extraYpos, 2, PenToolValue.highlightStrokeSize * 0.51f >= 1.0f ? PenToolValue.highlightStrokeSize * 0.51f : 1.0f, PenToolValue.highlightColorValue, false);
                                                break;
                                            }
                                        }
                                        if (PenToolValue.penState != 3) {
                                            // The second argument is true only for the eraser.
                                            // Every down, move and up sample that reaches here is
                                            // sent, not just the stroke end.
                                            sendCoordData(event, false);
                                        } else {
                                            sendCoordData(event, true);
                                        }
                                        return true;
                                    }
                                    case MotionEvent.ACTION_MOVE: {  /** ACTION_MOVE **/
                                        Rect rect;
                                        switch (PenToolValue.penState) {
                                            case 3: {
                                                drawView.setEraserIndicatorPos(extraXpos, extraYpos);
                                                rect = eraserEngine.penMove(event);
                                                drawView.invalidate(rect);
                                                rect = eraserEngineHigh.penMove(event);
                                                drawView.invalidate(rect);
                                                break;
                                            }
                                            case 1: {
                                                rect = pencilEngine.penMove(event);
                                                drawView.invalidate(rect);
                                                break;
                                            }
                                            case 2: {
                                                rect = highlightEngine.penMove(event);
                                                drawView.invalidate(rect);
                                                break;
                                            }
                                        }
                                        if (PenToolValue.penState != 3) {
                                            sendCoordData(event, false);
                                        } else {
                                            sendCoordData(event, true);
                                        }
                                        return true;
                                    }
                                    case MotionEvent.ACTION_UP: {  /** ACTION_UP **/
                                        Rect rect;
                                        switch (PenToolValue.penState) {
                                            case 3: {
                                                drawView.setShowEraserIndicator(false);
                                                drawView.setEraserIndicatorPos(extraXpos, extraYpos);
                                                rect = eraserEngine.penEnd(event);
                                                drawView.invalidate(rect);
                                                rect = eraserEngineHigh.penEnd(event);
                                                drawView.invalidate(rect);
                                                break;
                                            }
                                            case 1: {
                                                rect = pencilEngine.penEnd(event);
                                                drawView.invalidate(rect);
                                                break;
                                            }
                                            case 2: {
                                                rect = highlightEngine.penEnd(event);
                                                drawView.invalidate(rect);
                                                break;
                                            }
                                        }
                                        if (PenToolValue.penState != 3) {
                                            sendCoordData(event, false);
                                        } else {
                                            sendCoordData(event, true);
                                        }
                                        return false;
                                    }
                                }
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
            }
        });

        mConnection = new ServiceConnection() {

            // Binding marks a LEGATO pen as connected, then hands the service the mHandler and
            // mDevice fields as they are at that moment.
            public void onServiceConnected(ComponentName className, IBinder service) {
                PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
                usbReceiverService = ((USBReceiverService.LocalBinder) service).getService();
                usbReceiverService.setHandler(mHandler);
                usbReceiverService.startDevice(mDevice);
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        super.onCreate(savedInstanceState);

        initFbActionCtrl();
    }

}
