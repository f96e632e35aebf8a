/*
 * Runs a standalone drawing screen. Finger touches, or events from an external pen, are drawn into
 * a DrawView through PenEngine instances: one for the pen, one for the highlighter, and two for
 * the eraser, which works on the stroke and highlight layers. PenToolValue.penState (1 pen, 2
 * highlighter, 3 eraser) picks which engines get each down, move and up, both in the onTouch
 * listener and in onPen. A slide-in panel bar toggles one of three popups (pen selector, color
 * picker, box), tracked by three boolean flags; the popups are built on the main thread by a
 * message that ClientThread posts once onCreate has finished. onResume registers the pen and USB
 * permission receivers and onPause unregisters them; onDestroy releases the bitmaps and stops
 * USBReceiverService.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.tormelor.omniboard.lck1203.adapter.PdfCustomRowAdapter;
import com.tormelor.omniboard.lck1203.fb_action.ActionItemData;
import com.tormelor.omniboard.lck1203.fb_action.FbActionCtrl;
import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenSleepInfoDialog;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.UtilDialog;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.PdfCustomRowCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;
import com.rallavio.sdk.pen.PenCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SingleActivity extends Activity
implements
	PenService.OnPenEventListener{
	
	/**
	 * Top of the visible display frame read in onCreate; it is taken off the screen height so the
	 * frames fit below the status bar.
	 */
	private int titleBarSize=0;
	private int displayWidth;
	private int displayHeight;
	/**
	 * Last orientation band chosen by the orientation listener. It starts as portrait, so portrait
	 * readings at startup cause no rotation work.
	 */
	private int deviceOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
	/**
	 * Each map holds exactly one entry, under key "0", because the setup loop in onCreate runs
	 * once. The pen and highlight maps draw on the stroke and highlight canvases; the two eraser
	 * maps clear those canvases.
	 */
	static HashMap<String, PenEngine> penMap, highMap, eraserMap, eraserExMap;
	static PenEngine[]externalEngine;
	/**
	 * Extra engines set up in onCreate with the same canvases and eraser paint settings as the
	 * instance engines below.
	 */
	static PenEngine pencilEngineEx, highlightEngineEx, eraserEngineEx, eraserEngineHighEx;
	
	private FrameLayout baseFrame;
	private FrameLayout imageFrame;
	private ImageView closedIv;
	private ImageView openedIv;
	private ClientThread clientThread;
	
	private PenSelecterRefineCv penSelectorCv;
	/**
	 * Each popup flag is true exactly while its view is attached to baseFrame. Every add or remove
	 * changes the flag at the same time, so a view is not added twice; adding a view that already
	 * has a parent throws IllegalStateException.
	 */
	private boolean penSelecterShown=false;
	private ColorPickerRefineCv colorPickerCv;
	private boolean colorPickerShown=false;
	private BoxRefineCv boxCv;
	private boolean boxShown=false;
	
	private OriginViewBase originViewBase;
	
	public static int preventOverChecking = 0;
	
    private PdfCustomRowAdapter pdfCustomRowAdapter; // PDF List UI 제작용 어댑터
    private ArrayList<PdfCustomRowCv> pdfCustomRowArr; // PDF 내 각 항목의 정보를 가질 ArrayList
    private ListView pdfLv; // 전체 PDF 리스트를 가질 ListView
	
	/**
	 * Engines that take touch and pen gestures. The two eraser engines run together so that one
	 * erase gesture clears both the stroke layer and the highlight layer.
	 */
	public PenEngine pencilEngine=null,
						highlightEngine=null,
							eraserEngine=null,
								eraserEngineHigh=null;
	public static byte My_buffer[] = new byte[12];
    public static boolean isOnPauseAlive = false;

	/**
	 * Side length of the square panel open/close image views, scaled from 83 on the height axis by
	 * Lib.intRatio.
	 */
	private int fakeIvSize=0;
	
	/////////////////////////////////////////////////////////////////////////////////////////
	private ItemContanerCv itemContanerCv;
	/**
	 * Set to this at the start of onCreate; the inner listeners and handlers use it in place of
	 * SingleActivity.this.
	 */
	private Context context = null;
	/**
	 * While true, panel actions 2 to 5 do nothing.
	 */
	private boolean buttonLock=false; // panel 메뉴 버튼 잠금 여부
	/**
	 * Runs the panel slide animation by reposting itself every 10 ms until the panel reaches its
	 * end position.
	 */
	private Handler itemContanerHandler=null;
	private DrawView drawView;
	private PalmPad palmpad;
	/**
	 * Recycled and cleared in resourceNeutralizing.
	 */
	private Bitmap receivedBm;
	/**
	 * Color-picker index saved per tool; it stays -1 until the ClientThread message handler looks
	 * each tool's color up in the picker. When the tool changes, the picker's selection is
	 * restored from these.
	 */
	private int penSelectedColorIdx=-1, highlightSelectedColorIdx=-1, eraserSelectedColorIdx=-1;  // 펜, 하이라이트 펜, 지우개의 선택된 색의 Index
	
	/**
	 * Starts as {-1,0,0,0}; in ARGB byte order a byte -1 is 0xFF, so this is opaque black.
	 */
	public static byte[] colorByteArr;  // 현재 설정된 펜의 색, 하이라이트 펜의 색, 지우개의 색 중에 현재 정보색상 (펜종류가 변경됨에 따라 변경되는 색상의 정보)
	private int currentRectColor = Color.BLACK;   // 현재 설정되어 있는 색상 (그리기 색상 또는 지우개 색상)
	
	private Handler exitHandler=null;  // 지정한 시간 후 화면을 종료하기 위한 핸들러
	
	/**
	 * Decides whether the sensor angle is shifted by 90 degrees before it is sorted into a band.
	 */
	private int factoryOrientation = Configuration.ORIENTATION_PORTRAIT;// 장치의 기본 화면 방향
	private OrientationEventListener orientationEventListener;
	/**
	 * True for reverse portrait and reverse landscape. It drives the 180 degree rotation of
	 * baseFrame and the coordinate flip in makeEventsForPenEvent.
	 */
	private boolean isOrientationReversed = false;
	
	private Dialog dDialog = null;
	private boolean isZoomMode = false;  // Zoom 모드 설정 유무 판단
	//////////////////////////////////////////////////////////////////////////////////////////
    private HashMap<String, UsbDevice> deviceList;
    private UsbManager mUsbManager;
    /**
     * Device from the permission reply. The service connection passes it to startDevice, and
     * isConnected(false) stops the service only when it is non-null.
     */
    private UsbDevice mDevice;
    /**
     * The PendingIntent that requests permission and the IntentFilter that hears the reply must
     * use this same action for the reply to reach mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "forui.android.OmniNote.USB_PERMISSION";
    private BroadcastReceiver mUsbReceiver;
    /**
     * Bound in the permission receiver and unbound in onDestroy or isConnected(false), in each
     * case only while the service is running.
     */
    private ServiceConnection mConnection;
    /**
     * Created the first time onPenSleep runs; dismissed and set to null in onPause and
     * onClosePenSleepAction, so the next sleep builds a new one.
     */
    private PenSleepInfoDialog penSleepInfoDialog;
    private USBReceiverService usbReceiverService = null;
    boolean prevPenTip = false;
    /**
     * Handler given to USBReceiverService; its handleMessage is empty, so any message the service
     * sends here is dropped.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    
    
    //**********************************************************************//
    
	protected void onCreate(Bundle savedInstanceState) {
		// Set first, because the handlers and listeners built below read context.
		context=this;

		/*** 시작시 화면 방향 세팅 시작 *****************************************/
		factoryOrientation = Lib.getDeviceDefaultOrientation(this);
		
		// The sensor angle runs from 0 to 359, or is negative when the device lies flat; negative
		// readings are dropped at once.
		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				if(orientation<0) return;  // 유효하지 않은 경우 진행하지 않는다.
				
				boolean prevRotation = isOrientationReversed;
				int prevDeviceOrientation = deviceOrientation;
				
				// 장치의 기본 방향 값이 1인 경우 좌표축을 90도 보정
				if(factoryOrientation==Configuration.ORIENTATION_PORTRAIT){
					// On a portrait-default device, sensor 0 (upright) becomes 90, which lands in
					// the portrait band; for example, sensor 350 becomes 440 % 360 = 80, also
					// portrait.
					orientation += 90;
					orientation= orientation%360;
				}
				
				// Each band spans 30 degrees either side of 90 (portrait), 270 (reverse portrait)
				// or 180 (reverse landscape); landscape is below 30 or above 330. A reading
				// between bands, such as 45, keeps the current value. This gap stops the layout
				// flickering near a band edge.
				if(deviceOrientation!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						&& orientation < (90+30)
						&& orientation > (90-30)){ // 세로
					deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					isOrientationReversed = false;
				} else if(deviceOrientation!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						&& orientation < (270+30)
						&& orientation > (270-30)){ // 세로 역방향
					deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					isOrientationReversed = true;
				} else if(deviceOrientation!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						&& (orientation < (0+30) || orientation > (330))){ // 가로
					deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					isOrientationReversed = false;
				} else if(deviceOrientation!=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						&& orientation < (180+30)
						&& orientation > (180-30)){ // 가로 역방향
					deviceOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					isOrientationReversed = true;
				}  // 그 이외의 경우 해당 없음
				
				// 방향이 변경된 경우
				if(prevDeviceOrientation != deviceOrientation){
					
					if(prevRotation != isOrientationReversed){ // 역방향으로 뒤집혔을 경우처리
						// The requested orientation is locked to portrait further down, so the
						// activity never turns itself. Reversed postures are handled by rotating
						// the whole content frame, and the calibration view is told the same.
						if(isOrientationReversed) baseFrame.setRotation(180);
						else baseFrame.setRotation(0);
						
						if(originViewBase!=null)
							originViewBase.setOriginViewRotate(isOrientationReversed);
					}
					
					// 좌우 view 회전 처리
					if (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							|| deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) { // 세로일 때 아이템 원위치
						// Portrait puts the panel items back at 0 degrees; landscape turns them 90
						// so they read upright.
						rotateItems(0);
					} else { // 가로일 때 아이템 회전
						rotateItems(90);
					}
				}
			}
		};
		// The listener only sends callbacks once enabled; onDestroy disables it.
		orientationEventListener.enable();
		/*** 시작시 화면 방향 세팅 끝 *****************************************/  
		
		exitHandler=new Handler(){
			public void handleMessage(Message msg) {
				// The only message sent here is what 0, posted by the exit dialog after its delay;
				// the app then goes back to LogoActivity and closes this activity.
				if(msg.what==0) {  // 앱을 종료 시킨다.
					Intent intent=new Intent(SingleActivity.this, LogoActivity.class);
					startActivity(intent);
					finish();
				}
				super.handleMessage(msg);
			}
		};

		itemContanerHandler=new Handler(){
			public void handleMessage(Message msg) {
				int viewXpos=0;
				// arg1 1 slides the panel left by 50 scaled units each step, every 10 ms. From the
				// open position 14, fifteen steps reach 14 - 750 = -736, which passes -712, so the
				// panel snaps to exactly -712. The click handlers compare against that exact value
				// to know the panel is closed.
				if(msg.arg1==1){  // PanelBar가 사라지게 한다.
					viewXpos=itemContanerCv.getViewXpos()-Lib.intRatio(context, true, 50);
					itemContanerCv.setViewXpos(viewXpos);
					itemContanerCv.setViewPosition(viewXpos, 0);
					
					if(itemContanerCv.getViewXpos()<=Lib.intRatio(context, true, -(712))) { // PanelBar를 숨기는 작업을 서서히 완료한 후
						// The closed-state icon is added only when the slide ends, so no click can
						// start a second animation while one is running.
						baseFrame.addView(closedIv);
						itemContanerCv.setViewPosition(Lib.intRatio(context, true, -(712)), 0);
						itemContanerCv.setViewXpos(Lib.intRatio(context, true, -(712)));
					}else{
						// The 1000 in what is only a tag; the handler reads only arg1.
						msg=obtainMessage(1000, 1, 0);
						sendMessageDelayed(msg, 10);
					}//if
				}else if(msg.arg1==2){  // PanelBar가 나타나게 한다.
					// arg1 2 is the reverse slide to the right. Once x passes 14, the panel snaps
					// to 14, the value the click handlers treat as open.
					viewXpos=itemContanerCv.getViewXpos()+Lib.intRatio(context, true, 50);
					itemContanerCv.setViewXpos(viewXpos);
					itemContanerCv.setViewPosition(viewXpos, 0);
					
					if(itemContanerCv.getViewXpos()> Lib.intRatio(context, true, 14)) { // PanelBar를 보여지게 하는 작업을 서서히 완료한 후
						// The open-state icon comes back only when the slide ends, like the closed
						// icon above.
						baseFrame.addView(openedIv);
						itemContanerCv.setViewPosition(Lib.intRatio(context, true, 14), 0);
						itemContanerCv.setViewXpos(Lib.intRatio(context, true, 14));
					}else{
						msg=obtainMessage(1000, 2, 0); // PanelBar를 보여지게 하는 작업을 서서히 진행
						sendMessageDelayed(msg, 10);
					}//if
				}//if
				
			}//handleMessage
		};
		
		//************************** onCreate() **********************************//
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 고정(세로로)
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//항상 켜기
	    
	    Toast.makeText(this, getString(R.string.str_singlemode_info_msg), Toast.LENGTH_LONG).show(); // 단독모드로 동작한다는 안내메시지 출력
		
		// The decor view's visible frame is read before setContentView; its top is taken as the
		// title bar height.
		Rect rec=new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rec);
		titleBarSize=rec.top;	//title bar height
		displayWidth=Lib.getDisplaySize(this, true);
		displayHeight=Lib.getDisplaySize(this, false)-titleBarSize;
		
		// Both frames match the usable display size; imageFrame sits under drawView inside
		// baseFrame.
		fakeIvSize=Lib.intRatio(context, false, 83);
		
		baseFrame=Lib.getFrameLayout(this,
				displayWidth, displayHeight, 0, 0, 0, 0, 0,
				Color.WHITE, null);
		imageFrame=Lib.getFrameLayout(this,
				displayWidth, displayHeight, 0, 0, 0, 0, 0,
				Color.WHITE, null);
		
		// DrawView supplies the separate stroke and highlight canvases that every engine below
		// draws on or clears.
		drawView=new DrawView(this,true);

		// Colors and widths come from the static PenToolValue fields, so tool settings carry over
		// while the process lives, even if the activity is created again.
		pencilEngine = new PenEngine(context);
		pencilEngine.setColor(PenToolValue.penColorValue);
		pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);

		highlightEngine = new PenEngine(context);
		highlightEngine.setColor(PenToolValue.highlightColorValue);
		highlightEngine.setStrokeWidth(PenToolValue.highlightStrokeSize);

		eraserEngine = new PenEngine(context);
		eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
		eraserEngineHigh = new PenEngine(context);
		eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
		
		pencilEngineEx = new PenEngine(context);
		highlightEngineEx = new PenEngine(context);
		eraserEngineEx = new PenEngine(context);
		eraserEngineHighEx = new PenEngine(context);

		externalEngine = new PenEngine[1];  

		penMap = new HashMap<String, PenEngine>();
		highMap = new HashMap<String, PenEngine>();
		eraserMap = new HashMap<String, PenEngine>();
		eraserExMap = new HashMap<String, PenEngine>();

		// The loop bound of 1 gives each map the single key "0".
		for(int i=0;i<1;i++){

			penMap.put(""+i, new PenEngine(context));
			penMap.get(""+i).setCanvas(drawView.getStrokeCanvas());

			highMap.put(""+i, new PenEngine(context));
			highMap.get(""+i).setCanvas(drawView.getHighlightCanvas());

			eraserMap.put(""+i, new PenEngine(context));
			eraserMap.get(""+i).setCanvas(drawView.getStrokeCanvas());
			// With the PorterDuff CLEAR mode the paint color does not matter: pixels under the
			// stroke become transparent, which is what makes these engines erase instead of paint.
			eraserMap.get(""+i).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			eraserMap.get(""+i).setAntiAlias(true);
			eraserMap.get(""+i).setDither(true);
			eraserMap.get(""+i).setColor(Color.BLACK);
			eraserMap.get(""+i).setStyle(Paint.Style.STROKE);
			eraserMap.get(""+i).setStrokeJoin(Paint.Join.ROUND);
			eraserMap.get(""+i).setStrokeCap(Paint.Cap.ROUND);

			eraserExMap.put(""+i, new PenEngine(context));
			eraserExMap.get(""+i).setCanvas(drawView.getHighlightCanvas());
			eraserExMap.get(""+i).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			eraserExMap.get(""+i).setAntiAlias(true);
			eraserExMap.get(""+i).setDither(true);
			eraserExMap.get(""+i).setColor(Color.BLACK);
			eraserExMap.get(""+i).setStyle(Paint.Style.STROKE);
			eraserExMap.get(""+i).setStrokeJoin(Paint.Join.ROUND);
			eraserExMap.get(""+i).setStrokeCap(Paint.Cap.ROUND);	
		}
		pencilEngine.setCanvas(drawView.getStrokeCanvas());

		highlightEngine.setCanvas(drawView.getHighlightCanvas());
		
		// The eraser for the stroke layer; eraserEngineHigh below is its twin on the highlight
		// layer. Both are started, moved and ended with the same event.
		eraserEngine.setCanvas(drawView.getStrokeCanvas());
		eraserEngine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserEngine.setAntiAlias(true);
		eraserEngine.setDither(true);
		eraserEngine.setColor(Color.BLACK);
		eraserEngine.setStyle(Paint.Style.STROKE);
		eraserEngine.setStrokeJoin(Paint.Join.ROUND);
		eraserEngine.setStrokeCap(Paint.Cap.ROUND);

		eraserEngineHigh.setCanvas(drawView.getHighlightCanvas());
		eraserEngineHigh.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserEngineHigh.setAntiAlias(true);
		eraserEngineHigh.setDither(true);
		eraserEngineHigh.setColor(Color.BLACK);
		eraserEngineHigh.setStyle(Paint.Style.STROKE);
		eraserEngineHigh.setStrokeJoin(Paint.Join.ROUND);
		eraserEngineHigh.setStrokeCap(Paint.Cap.ROUND);

		pencilEngineEx.setCanvas(drawView.getStrokeCanvas());
		highlightEngineEx.setCanvas(drawView.getHighlightCanvas());

		eraserEngineEx.setCanvas(drawView.getStrokeCanvas());
		eraserEngineEx.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserEngineEx.setAntiAlias(true);
		eraserEngineEx.setDither(true);
		eraserEngineEx.setColor(Color.BLACK);
		eraserEngineEx.setStyle(Paint.Style.STROKE);
		eraserEngineEx.setStrokeJoin(Paint.Join.ROUND);
		eraserEngineEx.setStrokeCap(Paint.Cap.ROUND);

		eraserEngineHighEx.setCanvas(drawView.getHighlightCanvas());
		eraserEngineHighEx.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserEngineHighEx.setAntiAlias(true);
		eraserEngineHighEx.setDither(true);
		eraserEngineHighEx.setColor(Color.BLACK);
		eraserEngineHighEx.setStyle(Paint.Style.STROKE);
		eraserEngineHighEx.setStrokeJoin(Paint.Join.ROUND);
		eraserEngineHighEx.setStrokeCap(Paint.Cap.ROUND);

		// 내부 펜 설정
		pencilEngine.setCanvas(drawView.getStrokeCanvas());
		highlightEngine.setCanvas(drawView.getHighlightCanvas());
		eraserEngine.setCanvas(drawView.getStrokeCanvas());
		eraserEngineHigh.setCanvas(drawView.getHighlightCanvas());

		// Current tool color as ARGB bytes; it is rebuilt with Lib.intToByteArray whenever the
		// tool or color changes.
		colorByteArr = new byte[]{-1,0,0,0};  // 펜의 색상값을 가진 byte 배열 (색상값은 ARGB이다.)

		//Set main panelBar
		itemContanerCv=new ItemContanerCv(this, Lib.intRatio(context, true, 14), 0);
		itemContanerCv.getPrevItemCv().setDisabled(true);     	  // Prev 버튼을 비활성화 한다.
		itemContanerCv.getNextItemCv().setDisabled(true);         // Next 버튼을 비활성화 한다.
		itemContanerCv.getNetworkItemCv().setDisabled(true);      // NetWork 버튼을 비활성화 한다.
		
		//Init Panel Open/Close ImageView
		closedIv=Lib.getImageViewByFrame(this, fakeIvSize, fakeIvSize, Gravity.LEFT, 0, 0, 0, 0,
				null);
		openedIv=Lib.getImageViewByFrame(this, fakeIvSize, fakeIvSize, Gravity.RIGHT, 0, 0, 0, 0,
				null);
		// The icon removes itself before the slide starts, and the slide adds the other icon when
		// it ends. If the panel is caught between 14 and -712, neither branch fires and no icon is
		// left.
		closedIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				baseFrame.removeView(closedIv); // 닫힌 상자 그림을 제거한다.
				
				if(itemContanerCv.getViewXpos()==Lib.intRatio(context, true, 14)) itemContanerHandler.obtainMessage(1000, 1, 0).sendToTarget();
				else if(itemContanerCv.getViewXpos()==Lib.intRatio(context, true, -(712))) itemContanerHandler.obtainMessage(1000, 2, 0).sendToTarget();
			}});
		// Closing the panel also closes any open popup, since the popups belong to the panel
		// buttons.
		openedIv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				baseFrame.removeView(openedIv);  // 열린 상자 그림을 제거한다.
				if(itemContanerCv.getViewXpos()==Lib.intRatio(context, true, 14)) itemContanerHandler.obtainMessage(1000, 1, 0).sendToTarget();
				else if(itemContanerCv.getViewXpos()==Lib.intRatio(context, false, -(712))) itemContanerHandler.obtainMessage(1000, 2, 0).sendToTarget();
				
				if(penSelecterShown==true) {
					penSelecterShown=false;
					baseFrame.removeView(penSelectorCv);	
				}//if
				if(colorPickerShown==true) {
					colorPickerShown=false;
					baseFrame.removeView(colorPickerCv);	
				}//if
				if(boxShown==true) {
					boxShown=false;
					baseFrame.removeView(boxCv);
				}//if
			}});
		
		itemContanerCv.setOnItemActionListener(new ItemContanerCv.OnItemActionListener() {
			@Override
			public void onItemAction(int actionId,MotionEvent event) {
				switch(actionId) {
					case 2:
						if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP) {
							// Button actions count only while the panel is shown and buttonLock is
							// false.
							if(itemContanerCv.isShown()==true && buttonLock==false){
								if(penSelecterShown==true) {
									penSelecterShown=false;
									baseFrame.removeView(penSelectorCv);						
								}//if
								if(colorPickerShown==true) {
									colorPickerShown=false;
									baseFrame.removeView(colorPickerCv);
								}//if
								if(boxShown==true) {
									boxShown=false;
									baseFrame.removeView(boxCv);
								}//if
								// The exit dialog waits 500 ms after the user confirms before it
								// posts the exit message.
								getExitDialog(SingleActivity.this,
										getString(R.string.str_exit_single_mode_title),
										getString(R.string.str_exit_single_mode_msg),
										android.R.drawable.ic_dialog_info,
										500)
											.show();  // Single mode 종료 경고창 표시
							}//if	
						}
						;break;
						
					case 3: // pen 선택한다.
						if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP){
								
							if(itemContanerCv.isShown()==true && buttonLock==false){
								// Opening one popup first closes the other two, so at most one
								// popup is attached at a time; pressing the same button again
								// closes it.
								if(penSelecterShown==false) {
									if(colorPickerShown==true) {
										colorPickerShown=false;
										baseFrame.removeView(colorPickerCv);
									}//if
									if(boxShown==true) {
										boxShown=false;
										baseFrame.removeView(boxCv);
									}//if
									baseFrame.addView(penSelectorCv);   // PenSelector를 보여주게 한다.
									penSelecterShown=true;									
								}else {
									penSelecterShown=false;
									baseFrame.removeView(penSelectorCv);	
								}//if
							}//if	
						}
						;break;
						
					case 4:
						if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP){
							
							if(itemContanerCv.isShown()==true && buttonLock==false){
								// The same toggle for the color picker.
								if(colorPickerShown==false) {
									if(penSelecterShown==true) {
										penSelecterShown=false;
										baseFrame.removeView(penSelectorCv);
									}//if
									if(boxShown==true) {
										boxShown=false;
										baseFrame.removeView(boxCv);
									}//if
									baseFrame.addView(colorPickerCv);  // ColorPicker를 보여주게 한다.
									colorPickerShown=true;
								}else {
									colorPickerShown=false;
									baseFrame.removeView(colorPickerCv);	
								}//if	
							}
						}
							;break;
					case 5:
						if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP){
							
							if(itemContanerCv.isShown()==true && buttonLock==false){
								// The same toggle for the box popup, which holds the calibration
								// and trash items.
								if(boxShown==false) {
									if(penSelecterShown==true) {
										penSelecterShown=false;
										baseFrame.removeView(penSelectorCv);
									}//if
									if(colorPickerShown==true) {
										colorPickerShown=false;
										baseFrame.removeView(colorPickerCv);
									}//if
									baseFrame.addView(boxCv);  // Box를 보여주게 한다.
									boxShown=true;
								}else {
									boxShown=false;
									baseFrame.removeView(boxCv);								
								}//if
							}
							
						}
							;break;
					case 7 :

						if(event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP){  // Zoom Mode 버튼을 눌렀을때
							
							// Entering or leaving zoom mode closes any open popup first.
							if(penSelecterShown==true) {
								penSelecterShown=false;
								baseFrame.removeView(penSelectorCv);						
							}//if									
							if(colorPickerShown==true) {
								colorPickerShown=false;
								baseFrame.removeView(colorPickerCv);
							}//if
							if(boxShown==true) {
								boxShown=false;
								baseFrame.removeView(boxCv);
							}//if

							// The zoom item's pressed state after the release decides the mode;
							// while zoom mode is on, touches on drawView go to zoom handling
							// instead of drawing.
							isZoomMode = itemContanerCv.getZoomItemCv().isPressed();  // Zoom 모드 여부를 읽어온다.

							// ZoomMode일시 다른 모든 기능들은 disable처리 한다. 
							if(isZoomMode){ 
								itemContanerCv.getPenItemCv().setDisabled(true);
								itemContanerCv.getColorItemCv().setDisabled(true);
								itemContanerCv.getBoxItemCv().setDisabled(true);
							}else{
								itemContanerCv.getPenItemCv().setDisabled(false);
								itemContanerCv.getColorItemCv().setDisabled(false);
								itemContanerCv.getBoxItemCv().setDisabled(false);
							}//end if..else(Zoom 모드 여부에 따른 메뉴활성화/비활성화)

						  // Redraws the panel so the disabled items show their new state.
						  itemContanerCv.invalidate();		
						}//if
						;break;
				}//switch
			}//onItemAction
		});
		
		baseFrame.addView(imageFrame);
		baseFrame.addView(drawView);

		//Add palm pad 
		palmpad=new PalmPad(context, Lib.getActualWindowSize(context, false) - itemContanerCv.getLayoutParams().height);

		baseFrame.addView(palmpad);
		// The palm pad is shown only while no external pen is connected, the case in which finger
		// touches draw.
		if(PenControl.isPenConnected)
			palmpad.setVisibility(View.INVISIBLE);
		else
			palmpad.setVisibility(View.VISIBLE);
		
		// Puts a connected PENGEN pen into op mode 1 for this screen; onDestroy puts it back to 0.
		// The response is ignored.
		if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.PENGEN
				&& PenControl.isPenConnected)
			PenGenPenCtrl.mPenManager.penSetOpMode((byte) 1,
					new PenCommand.OnPenModeChangedListener() {
						@Override
						public void onResponse(short response) {}
					});


		//Add panelBar openedIv, Must be set at last, later place higher priority
		baseFrame.addView(openedIv);
		baseFrame.addView(itemContanerCv);

		setContentView(baseFrame); // 기본적인 view를 적용해줌
		
		//Run Client thread
		clientThread=new ClientThread();
		// As a daemon, the thread does not keep the process alive.
		clientThread.setDaemon(true);
		clientThread.start();
		
		drawView.setOnTouchListener(new View.OnTouchListener() {  // 사용자 터치에 대한 처리

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// In zoom mode every touch goes to drawView's zoom handling, and true keeps the
				// rest of the gesture coming.
				if(isZoomMode == true){  // Zoom Mode가 설정된 경우 터치 이벤트를 Zoom 처리로 넘긴다.
					drawView.setZoomTouchEvent(event);
					return true;  // Zoom Mode는 설정상태에서 계속된 터치를 위해 return true를 발생시킨다.
				}else{  // Zoom mode가 설정되어 있지 않을 경우
					// Finger drawing happens only when no external pen is connected; otherwise
					// this returns false, and strokes come in through onPen.
					if(PenControl.isPenConnected==false){ // 펜 Off-Line 상태 (tablet 자체 펜)
						event=drawView.updateTouchEvent(event); //태블릿 자체 펜일 경우 펜 두께에 대한 처리
						Rect rect;
						int action;
						action=event.getAction();
						switch(action) {
							case MotionEvent.ACTION_DOWN:  // 사용자가 처음 화면을 터치 했을때
								// A touch-down while a popup is open only closes the popup. The
								// break leaves the switch and false is returned, so the rest of
								// that gesture is not delivered and nothing is drawn.
								if(penSelecterShown==true){
									penSelecterShown=false;
									baseFrame.removeView(penSelectorCv);
									break;
								}//if
								
								if(colorPickerShown==true){
									colorPickerShown=false;
									baseFrame.removeView(colorPickerCv);
									break;
								}//if
								
								if(boxShown==true){
									boxShown=false;
									baseFrame.removeView(boxCv);
									break;
								}//if				

								switch(PenToolValue.penState) {  // 화면에 그리기 또는 지우기의 모드를 구분한다.
									case 1:
										pencilEngine.penStart(event);
										// The dot radius is the stroke width times 0.51, at least
										// 1; for example, width 10 gives 5.1, and width 1.5 gives
										// 0.765, which is raised to 1. This draws a single tap,
										// which has no move events, as a visible dot.
										drawView.drawDot(event.getX(), event.getY(), 3, PenToolValue.penStrokeSize*((float) 0.51)>=1?PenToolValue.penStrokeSize*(float)0.51 :1 , PenToolValue.penColorValue, false);

										break;
									case 2:
										highlightEngine.penStart(event);
										drawView.drawDot(event.getX(), event.getY(), 2,
												PenToolValue.highlightStrokeSize*((float) 0.51)>=1?PenToolValue.highlightStrokeSize*(float)0.51 :1,
												PenToolValue.highlightColorValue, false);
										break;
									case 3:
										// The eraser indicator is shown only during an erase
										// gesture and follows each point.
										drawView.setShowEraserIndicator(true);  // 지울때만 Eraser 인디케이터를 띄운다.
										drawView.setEraserIndicatorPos(event.getX(), event.getY());

										eraserEngine.penStart(event);
										eraserEngineHigh.penStart(event);
										
										// Both layers get an erase dot, matching the two eraser
										// engines started above.
										drawView.drawDot(event.getX(), event.getY(), 3,
												PenToolValue.eraserStrokeSize*((float) 0.51)>=1?PenToolValue.eraserStrokeSize*(float)0.51 :1,
												PenToolValue.eraserColorValue, true);
										drawView.drawDot(event.getX(), event.getY(), 2,
												PenToolValue.eraserStrokeSize*((float) 0.51)>=1?PenToolValue.eraserStrokeSize*(float)0.51 :1,
												PenToolValue.eraserColorValue, true);
										
										break;
								}//switch

								// Returning true on DOWN keeps the MOVE and UP events of this
								// gesture coming to this listener.
								return true;
							case MotionEvent.ACTION_MOVE: // 이동중인 경우..
								switch(PenToolValue.penState) {
									case 1:
										// penMove returns the area it changed, and only that
										// rectangle is invalidated, which keeps redraws small
										// while drawing.
										rect=pencilEngine.penMove(event); // 현재 펜을 Tracking 한다.
										drawView.invalidate(rect);
										break;

									case 2:
										rect=highlightEngine.penMove(event);
										drawView.invalidate(rect);
										break;
									case 3:
										drawView.setEraserIndicatorPos(event.getX(), event.getY());
										
										rect = eraserEngine.penMove(event);
										drawView.invalidate(rect);
										rect=eraserEngineHigh.penMove(event);
										drawView.invalidate(rect);
										break;
								}//switch
								return true;
							case MotionEvent.ACTION_UP:  // 화면 터치에서 손을 떼는 순간
								switch(PenToolValue.penState) {
									case 1:
										rect=pencilEngine.penEnd(event);
										drawView.invalidate(rect);
										break;
									case 2:
										rect=highlightEngine.penEnd(event);
										drawView.invalidate(rect);
										break;
									case 3:
										drawView.setShowEraserIndicator(false);  // 지울때만 Eraser 인디케이터를 끈다
										drawView.setEraserIndicatorPos(event.getX(), event.getY());
										
										rect = eraserEngine.penEnd(event);
										drawView.invalidate(rect);
										
										rect=eraserEngineHigh.penEnd(event);
										drawView.invalidate(rect);
										break;
								}//switch

								// The gesture is over after UP, so false is returned.
								return false;
						}//switch
					}//if
					return false;
				}//if... else... Zoom 모드 여부판단
			}//onTouch
		});
		
		/************************* USBReceiverService 연결 ************************/		
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Binding succeeds only after permission for the LEGATO device was granted, so the
                // pen is marked connected here. The service is then given mHandler and told to
                // start mDevice.
                PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);

                USBReceiverService.LocalBinder binder = (USBReceiverService.LocalBinder) service;
                usbReceiverService = binder.getService();
                usbReceiverService.setHandler(mHandler);
                usbReceiverService.startDevice(mDevice);
            }
        };
		/**************************************************************************************************/
		super.onCreate(savedInstanceState);

        // Sets up feedback actions when a NeoLab pen is already connected.
        initFbActionCtrl();
	}//OnCreate()
	
	//************************************ onCreate()의 끝 **********************************************//
	//resource neutralizing method
	private void resourceNeutralizing() {
		// Called from the exit dialog and from onDestroy. The received bitmap is recycled only if
		// it is not already recycled, all three drawing layers are cleared, and a garbage
		// collection is requested.
		if((receivedBm!=null)) {
			if(!receivedBm.isRecycled()) {
				receivedBm.recycle();
			}//if
		}//if
		receivedBm=null;
		drawView.clearBgImage();
		drawView.clearHighlightImage();
		drawView.clearStrokeImage();
		System.gc();
	}//resourceNeutralizing	
	
	//휴지통 다이얼로그 생성
	private AlertDialog.Builder getTrashCanDialog(Context context) {
		// Cancelable dialog. Its positive button clears the background, stroke and highlight
		// layers and closes the box popup that holds the trash item; the negative button only
		// dismisses the dialog.
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
		dBuilder.setTitle(getString(R.string.str_clear_page_title));
		dBuilder.setMessage(getString(R.string.str_clear_page_msg));
		dBuilder.setCancelable(true);
		dBuilder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
		dBuilder.setPositiveButton(getString(R.string.str_clear_page_ok_btn), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				drawView.clearBgImage();
				drawView.clearStrokeImage();
				drawView.clearHighlightImage();
				if(boxShown==true) {
					boxShown=false;
					baseFrame.removeView(boxCv);
				}//if
			}
		});
		dBuilder.setNegativeButton(getString(R.string.str_clear_page_cancel_btn), null);
		return dBuilder;
	}//getTrashCanDialog()
	
	//종료 다이얼로그 생성
	private AlertDialog.Builder getExitDialog(Context context, String title, String msg, int icon, final long waitMilsec) {		
		// The dialog cannot be cancelled, so back or an outside touch does not dismiss it.
		// Confirming releases the bitmaps and posts the exit message after waitMilsec; each caller
		// in this activity passes 500.
		AlertDialog.Builder dBuilder = new AlertDialog.Builder(context);
		dBuilder.setTitle(title);
		dBuilder.setMessage(msg);
		dBuilder.setCancelable(false);
		dBuilder.setIcon(getResources().getDrawable(icon));
		dBuilder.setPositiveButton(getString(R.string.str_exit_single_mode_exit_btn), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resourceNeutralizing();
				exitHandler.sendEmptyMessageDelayed(0, waitMilsec); // 바로 종료하지 않고, 지정한 시간(ms)만큼 딜레이를 주고 종료
			}
		});
		dBuilder.setNegativeButton(getString(R.string.str_exit_single_mode_cancel_btn), null);
		return dBuilder;
	}//getExitDialog
	
	//PDF RowView Arraylist 제작 method
	private void makePdfCustomRowArr(String parentDir) {
		
		// The row list is reused and cleared on each call. Every entry in the directory becomes a
		// row, subdirectories included. If the directory is missing or has no entries, a single
		// placeholder row with a null path is added, so the list is never empty.
		File pdfTFileLoc = new File(parentDir);
		if(pdfCustomRowArr==null) pdfCustomRowArr = new ArrayList<>();
		else pdfCustomRowArr.clear();
		float textSize = Lib.floatRatio(context,false, 20);
		
		if(pdfTFileLoc.exists()){
			File[] fileArr = pdfTFileLoc.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read; that case
			// also falls through to the placeholder row.
			if(fileArr != null && fileArr.length>0){
				for(File file : fileArr){
					String fileTitle = file.getName();
					String pdfPath = file.getAbsolutePath();
					pdfCustomRowArr.add(new PdfCustomRowCv(context, fileTitle, pdfPath, R.drawable.pdficon, textSize, 0xFF333333));
				}//for
			}//if
			if(pdfCustomRowArr.size()==0)
				pdfCustomRowArr.add(new PdfCustomRowCv(context,
						getString(R.string.str_pdf_file_list_no_file_msg), null, R.drawable.nothing, textSize, 0xFF333333));
		}else {
			Toast.makeText(this, getString(R.string.str_pdf_file_list_no_file_msg), Toast.LENGTH_SHORT).show();
			if(pdfCustomRowArr.size()==0)
				pdfCustomRowArr.add(new PdfCustomRowCv(context,
						getString(R.string.str_pdf_file_list_no_file_msg), null, R.drawable.nothing, textSize, 0xFF333333));
		}//if...else(pdf 저장된 디렉토리 존재 유무에 따른 정보제공 및 초기화)
	}//makePdfCustomRowArr
	
    @Override
    protected void onResume() {
		// Records whether the receiver was already registered during the permission request, so
		// the later block does not register it a second time.
		boolean permissionAsked = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// USB Device 연결에 대한 초기 설정
			if(!PenControl.isPenConnected || PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO){ // 펜이 연결되지 않았거나 LEGATO 펜이 연결된 경우
				// A new receiver is made each time this runs; onPause unregisters it and sets the
				// field to null.
				mUsbReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (ACTION_USB_PERMISSION.equals(action)) {
							//권한을 허용한 경우
							mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

							// Granted with a device: the pen is marked LEGATO-connected, the UI
							// switches to pen mode, and the receiver service is started and bound
							// unless it is already running.
							if (mDevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
								isConnected(true); // palm pad hidden, calibration item enabled

								if (boxCv != null)
									boxCv.invalidate();

								// 백그라운드 USBReceiver 서비스 동작
								if(isServiceRunning(USBReceiverService.class)==false) {
									Intent startServiceIntent = new Intent(SingleActivity.this, USBReceiverService.class);
									startService(startServiceIntent);
									Intent bindIntent = new Intent(SingleActivity.this, USBReceiverService.class);
									bindService(bindIntent, mConnection, BIND_AUTO_CREATE);
								}
							} else if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
								// Refused: the pen LogoActivity marked connected at the USB launch
								// counts as not connected.
								PenControl.penDisconnected();
								isConnected(false); // palm pad shown, calibration item disabled
							}
						}
					}
				};

				//USB 드라이버를 이용해 연결된 장치의 고유번호를 얻어와서 각 장치별로 제어 수행
				mUsbManager = (UsbManager) SingleActivity.this.getSystemService(Context.USB_SERVICE);

				// Only the first attached device whose vendor and product ids match is handled;
				// the others are skipped.
				deviceList = mUsbManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next();
					int vendor = device.getVendorId();
					int product = device.getProductId();

					//여기서 지정한 Tag 값(vendor Id, product id)을 지니는 장치만 제어 수행
					if (vendor == 6952 && product == 17946) {
						//권한체크
						PendingIntent p_intent = PendingIntent.getBroadcast(
								this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
						// Only the first device with this vendor and product id is handled. The
						// receiver is registered before the permission request so the reply cannot
						// be missed. The reply must be mutable, so the system can add EXTRA_DEVICE
						// and EXTRA_PERMISSION_GRANTED, and explicit, as Android 14 requires of a
						// mutable PendingIntent.
						IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
						// an app-defined action, for which Android 14 requires an export flag
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
						else registerReceiver(mUsbReceiver, filter);
						// The answer arrives later as an ACTION_USB_PERMISSION broadcast carrying
						// the device and the granted flag, which mUsbReceiver handles.
						mUsbManager.requestPermission(device, p_intent);
						permissionAsked = true;

						break;
					}
				}
			}
		}

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Makes this activity the listener for PenService's pen callbacks; onPause removes it.
            PenService.getInstance().registerReceiver(this, this);

            // Registered once: the pen's permission request above registered it already.
            if (!permissionAsked) {
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
                else registerReceiver(mUsbReceiver, filter);
            }
        }

        isOnPauseAlive = false;

        // The pen state may have changed while the activity was paused, so the palm pad and the
        // calibration item are brought in line with it here.
        if(PenControl.isPenConnected) {
            palmpad.setVisibility(View.INVISIBLE);

            if(boxCv!=null && boxCv.getCaliBoxItemCv() != null)
                boxCv.getCaliBoxItemCv().setDisabled(false);

            // Pen callbacks are reset for the connected type, except LEGATO, which is served
            // through USBReceiverService instead.
            if(PenControl.currentConnectedPen != PenControl.PEN_TYPE.LEGATO)
                PenService.getInstance().resetPenCallback(PenControl.currentConnectedPen);
        }
        else if(PenControl.isWaitingPenConnect &&
                (PenControl.waitingPen == PenControl.PEN_TYPE.EQUIL
                        || PenControl.waitingPen == PenControl.PEN_TYPE.NEOLAB
                        || PenControl.waitingPen == PenControl.PEN_TYPE.PENGEN) ) {
            // A connection still waiting for EQUIL, NEOLAB or PENGEN gets its callbacks reset, so
            // its result reaches this activity.
            PenService.getInstance().resetPenCallback(PenControl.waitingPen);
        }
        else {
            // No pen and none awaited: finger drawing, with calibration unavailable.
            palmpad.setVisibility(View.VISIBLE);

            if(boxCv!=null && boxCv.getCaliBoxItemCv() != null)
                boxCv.getCaliBoxItemCv().setDisabled(true);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //  등록한 펜 콜백리스너를 등록 해제
            PenService.getInstance().unregisterReceiver(this);

            // 등록한 USB BroadCastReceiver를 등록 해제
            if(mUsbReceiver != null) {
                unregisterReceiver(mUsbReceiver);
                mUsbReceiver = null;
            }
        }

        // 펜 타입에 따라 등록해 두었던 PENALIVE 전송 제거
        PenService.getInstance().stopPenAliveTimer();

        // The sleep dialog is closed on pause, and a new one is built the next time the pen
        // sleeps.
        if(penSleepInfoDialog != null) {
            penSleepInfoDialog.dismiss();
            penSleepInfoDialog = null;
        }

        super.onPause();
    }

    @Override
	protected void onDestroy() {
		// 사용한 파일들 및 객체 정리
		
		if(PenControl.isPenConnected && PenControl.currentConnectedPen == PenControl.PEN_TYPE.PENGEN)
			PenGenPenCtrl.mPenManager.penSetOpMode((byte) 0,
					new PenCommand.OnPenModeChangedListener() {
						@Override
						public void onResponse(short response) {}
					});
			
		// Bitmaps and layers are released before the service is torn down.
		resourceNeutralizing();
		
		// USBReceiverService 종료
		if(isServiceRunning(USBReceiverService.class)==true) {
			unbindService(mConnection);
	        stopService(new Intent(SingleActivity.this, USBReceiverService.class));
		}
		
		// Stops sensor callbacks, which would otherwise keep using views of this destroyed
		// activity.
		if(orientationEventListener!=null) orientationEventListener.disable();
		
		super.onDestroy();
	}
	
    @Override
    public void onPen(PenEvent event){

    	MotionEvent touchEvent=null;
    	// The pen event is rebuilt as a MotionEvent with its points flipped where needed, so px
    	// and py are already in screen coordinates.
    	touchEvent = makeEventsForPenEvent(event);
    	Rect rect;
    	float px=touchEvent.getX();
    	float py=touchEvent.getY();
    	
    	switch(touchEvent.getAction()){
    	case MotionEvent.ACTION_DOWN:
    		// A pen-down while a popup is open only closes the popup and starts no stroke.
    		if(penSelecterShown==true){
				penSelecterShown=false;
				baseFrame.removeView(penSelectorCv);
				return;
			}/*if*/
    		if(colorPickerShown==true){
				colorPickerShown=false;
				baseFrame.removeView(colorPickerCv);
				return;
			}/*if*/
    		if(boxShown==true){
				boxShown=false;
				baseFrame.removeView(boxCv);
				return;
			}/*if*/				

    		// Unlike the touch path, a pen-down starts the stroke without drawing a starting dot.
    		switch(PenToolValue.penState){
    			case 1:
    				pencilEngine.penStart(touchEvent);
    				break;
    				
    			case 2:
    				highlightEngine.penStart(touchEvent);
    				break;
    				
    			case 3:
    				drawView.setShowEraserIndicator(true);
    				drawView.setEraserIndicatorPos(px, py);
    				eraserEngine.penStart(touchEvent);
    				eraserEngineHigh.penStart(touchEvent);
    				break;
    		}/*switch*/
    		
    		break;
    		
    	case MotionEvent.ACTION_MOVE:
    		switch(PenToolValue.penState) {  
                case 1:  // 펜의 경우
                    rect=pencilEngine.penMove(touchEvent);
                    drawView.invalidate(rect);
                    break;
                case 2:  // 하이라이트의 경우
                    rect=highlightEngine.penMove(touchEvent);
                    drawView.invalidate(rect);
                    break;
                case 3:
                    drawView.setEraserIndicatorPos(px, py);

                    rect=eraserEngine.penMove(touchEvent);  // 지우개의 경우
                    drawView.invalidate(rect);
                    
                    rect=eraserEngineHigh.penMove(touchEvent);
                    drawView.invalidate(rect);
                    break;
            }//switch
            
    		break;
    		
    	case MotionEvent.ACTION_UP:
    		switch(PenToolValue.penState) {
                case 1:
                    rect=pencilEngine.penEnd(touchEvent);
                    drawView.invalidate(rect);
                    break;
                    
                case 2:
                    rect=highlightEngine.penEnd(touchEvent);
                    drawView.invalidate(rect);
                    break;
                case 3:
                    drawView.setShowEraserIndicator(false);
                    drawView.setEraserIndicatorPos(px, py);

                    rect=eraserEngine.penEnd(touchEvent);
                    drawView.invalidate(rect);
                    
                    rect=eraserEngineHigh.penEnd(touchEvent);
                    drawView.invalidate(rect);
                    break;
            }//switch

    	}/*switch*/
    	
    }
       
    @Override
    public void onPageNaviAction(int action) {

    }
    
	//아이템 컨테이너 처리를 위한 Handler
	class ClientThread extends Thread{
		/**
		 * Handles the single what 0 message that run() posts. It builds the three popups, wires
		 * their listeners, applies the starting pen settings and matches the item rotation to the
		 * current orientation.
		 */
		private Handler clientThreadHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					//Add pen selecter
					penSelectorCv=new PenSelecterRefineCv(context, Lib.intRatio(context, true, 280), Lib.intRatio(context, false, 100));  // pen을 선택하는 뷰를 생성
					penSelectorCv.setOnSelecterListener(new PenSelecterRefineCv.OnSelecterListener() {
						@Override
						public void onChangedPenType(int penState) {  // 펜의 종류가 바뀔 때
							// The selector reports 0, 1 or 2; adding 1 gives the penState values 1
							// pen, 2 highlighter, 3 eraser used everywhere in this class.
							PenToolValue.penState=(byte)(penState+1);  // 펜의 상태가 바뀜을 반영한다.
							switch(PenToolValue.penState) {
								case 1:  // 펜으로 바뀐 경우
									pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);  // 바뀐 펜의 정보를 바뀐 속성으로 반영해준다.(펜의 속성은 그대로 유지가 됨)
									// The selector works in radius units, which are the stroke
									// width divided by 1.7857143; for example, width 10 gives
									// about 5.6. onChangedPenRadius does the reverse
									// multiplication.
									penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize/1.7857143F);
									penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize/1.7857143F);
									// Restores the picker selection saved for this tool, so each
									// tool keeps its own highlighted color.
									colorPickerCv.setSelectedColorIndex(penSelectedColorIdx);  // 아이템 바를 바뀐 펜의 정보로 바꿔준다.
									itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.penColorValue);
									itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_pencil);
									colorByteArr = Lib.intToByteArray(PenToolValue.penColorValue);
									break;

								case 2:  // 하이라이트 펜으로 바뀐 경우
									highlightEngine.setStrokeWidth(PenToolValue.highlightStrokeSize);
									penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.highlightStrokeSize/1.7857143F);
									penSelectorCv.setCircleRadius(PenToolValue.highlightStrokeSize/1.7857143F);
									colorPickerCv.setSelectedColorIndex(highlightSelectedColorIdx);
									itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.highlightColorValue);
									itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_highlighter);
									colorByteArr = Lib.intToByteArray(PenToolValue.highlightColorValue);
									break;
								case 3:  // 지우개로 바뀐 경우
									eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
									eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
									penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.eraserStrokeSize/1.7857143F);
									penSelectorCv.setCircleRadius(PenToolValue.eraserStrokeSize/1.7857143F);
									colorPickerCv.setSelectedColorIndex(eraserSelectedColorIdx);
									itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.eraserColorValue);
									itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_eraser);
									colorByteArr = Lib.intToByteArray(PenToolValue.eraserColorValue);
									break;
							}//switch
						}//onChangedPenType
						
						@Override
						public void onChangedPenRadius(float penRadius) {
							switch(PenToolValue.penState) {
								case 1:
									// The radius from the selector becomes a stroke width; for
									// example, radius 5.6 times 1.7857143 is about 10. Only the
									// current tool's width and engines change.
									PenToolValue.penStrokeSize=penRadius *1.7857143F;
									pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);
									break;
								case 2:
									PenToolValue.highlightStrokeSize=penRadius *1.7857143F;
									highlightEngine.setStrokeWidth(PenToolValue.highlightStrokeSize);
									break;
								case 3:
									PenToolValue.eraserStrokeSize=penRadius *1.7857143F;
									eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
									eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
									break;
							}//switch
						}//onChangedPenRadius
					});
					
					//Add color picker
					colorPickerCv=new ColorPickerRefineCv(context, Lib.intRatio(context, true, 400), Lib.intRatio(context, false, 100));
					// Looks up each tool's saved color to find its picker index; these indices are
					// restored whenever the tool changes.
					penSelectedColorIdx=colorPickerCv.getColorIndexByColor(PenToolValue.penColorValue);
					highlightSelectedColorIdx=colorPickerCv.getColorIndexByColor(PenToolValue.highlightColorValue);
					eraserSelectedColorIdx=colorPickerCv.getColorIndexByColor(PenToolValue.eraserColorValue);
					colorPickerCv.setSelectedColorIndex(penSelectedColorIdx);
					colorPickerCv.setOnColorSelectedListener(new ColorPickerRefineCv.OnColorSelectedListener() {
						@Override
						public void onColorChanged(int colorValue,int selectedIndex) {
							// A picked color updates the panel swatch and the byte array, then
							// only the current tool's engine, stored value and index.
							currentRectColor=colorValue;  // 선택된 색상
							itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);
							colorByteArr = Lib.intToByteArray(currentRectColor);
							switch(PenToolValue.penState) {
								case 1:
									pencilEngine.setColor(currentRectColor);
									PenToolValue.penColorValue=currentRectColor;
									penSelectedColorIdx=selectedIndex;  // 현재 색상에 대한 index저장
									break;
								case 2:
									highlightEngine.setColor(currentRectColor);
									PenToolValue.highlightColorValue=currentRectColor;
									highlightSelectedColorIdx=selectedIndex;
									break;
								case 3:
									eraserEngine.setColor(currentRectColor);
									eraserEngineHigh.setColor(currentRectColor);
									PenToolValue.eraserColorValue=currentRectColor;
									eraserSelectedColorIdx=selectedIndex;
									break;
							}//switch
						}//onColorChanged
					});
					
					//Add box
					boxCv=new BoxRefineCv(context, Lib.intRatio(context, true, 340), Lib.intRatio(context, false, 100));
					// Save, mouse and new page are disabled in single mode; trash stays on;
					// calibration is on only while a pen is connected.
					boxCv.getSaveBoxItemCv().setDisabled(true);
					
					if(!PenControl.isPenConnected)
						boxCv.getCaliBoxItemCv().setDisabled(true);
					else
						boxCv.getCaliBoxItemCv().setDisabled(false);
						
					boxCv.getMouseBoxItemCv().setDisabled(true);
					boxCv.getNewPageBoxItemCv().setDisabled(true);
					boxCv.getTrashCanBoxItemCv().setDisabled(false);
					boxCv.invalidate();
					boxCv.setOnItemActionListener(new BoxRefineCv.OnItemActionListener() {
						
						@Override
						public void onItemAction(int viewId,MotionEvent event) {
							// Calibration closes the box and, only while a pen is connected,
							// resets zoom so the overlay works at the plain scale, then opens the
							// calibration view in the current reversed state.
							if(viewId==1) {  // 보정(Calibration)
								boxShown=false;
								baseFrame.removeView(boxCv);
								
								if(PenControl.isPenConnected){
									drawView.resetZoom();  // 해상도 또는 Zoom Value를 초기화 시킨다.
									originViewBase=new OriginViewBase(SingleActivity.this, isOrientationReversed, 0);
									originViewBase.setOnOriginViewCloseListener(new OriginViewBase.OnOriginViewCloseListener() {
										@Override
										public void OnOriginViewClose() {
											// Re-registers this activity with PenService once
											// calibration closes (the back key path does the same
											// when it closes calibration) and takes the pen state,
											// which may have changed during calibration.
											PenService.getInstance().registerReceiver(SingleActivity.this, SingleActivity.this);
											isConnected(PenControl.isPenConnected);
											originViewBase = null;
										}
									});
								}//if
								
							}//if
							
							else if(viewId==5){  // 휴지통
								getTrashCanDialog(context).show();
							}//if...else
						}//onItemAction
					});
					
					//*****펜 종류 기능별 초기화
					penSettingInit();

					// The orientation listener may already have turned the panel items before the
					// popups existed, and rotateItems skips null popups, so the popups are brought
					// in line here.
					if(deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
							|| deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
								){ // 세로일 때 아이템 원위치
						rotateItems(0);
					}else{ // 가로일 때 아이템 회전
						rotateItems(90);
					}
				}//if
				super.handleMessage(msg);
			}
		};

		public ClientThread() {
			super();
		}

		@Override
		public void run() {
			// The thread's only work is to post the build message; it ends right after.
			clientThreadHandler.sendEmptyMessage(0);
			super.run();
		}
	
	}//ClientThread
	
	@Override
	public void onLowMemory() {
		// 메모리 부족 정보메시지 표시
		Toast.makeText(this, getString(R.string.str_memory_error_msg), Toast.LENGTH_LONG).show();
		super.onLowMemory();
	}//onLowMemory
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back closes the calibration view first and makes this activity the pen listener
				// again; otherwise it opens the exit dialog. Back is always consumed, so it never
				// finishes the activity directly.
				if(originViewBase!=null) {
					originViewBase.close();  // 현재 View를 종료한다.
					originViewBase=null;
					//펜 콜백 리스너 재등록
					PenService.getInstance().registerReceiver(SingleActivity.this, SingleActivity.this);
				}else {  // originViewBase가 null일 때
					getExitDialog(this,
							getString(R.string.str_exit_single_mode_title),
							getString(R.string.str_exit_single_mode_msg),
							android.R.drawable.ic_dialog_info,
							500)
								.show();
				}//if
			return true;
		}//switch
		return super.onKeyDown(keyCode, event);
	}//onKeyDown
	

	//**********************펜 연결 처리 로직************************/
	//********//
	
	@Override
	public void onBTPenConnected(PenControl.PEN_TYPE penType) {//BT펜이 연결되었을 때
		// A connected EQUIL, NEOLAB or PENGEN pen shows a notice, hides the palm pad and enables
		// calibration.
		if(penType == PenControl.PEN_TYPE.EQUIL) {  // Equil pen이 연결된 경우
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_equil_pen_connected));
			
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
		}//if
		
		else if(penType == PenControl.PEN_TYPE.NEOLAB){
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_neolab_pen_connected));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
			
			// A PointManager is created only when none exists yet.
			if(PointManager.getPointManager()==null) {
				new PointManager(context);
			}//if
			// Feedback actions are wired only for NEOLAB, since initFbActionCtrl checks
			// NeoLabPenCtrl.isConnected.
			initFbActionCtrl();
		}//if
		
		else if(penType==PenControl.PEN_TYPE.PENGEN){
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_pengen_pen_connected_msg));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
			
			if(PointManager.getPointManager()==null) {
				new PointManager(context);
			}//if
		}
	}//onBTPenConnected
	
	@Override
	public void onBTPenDisconnected(PenControl.PEN_TYPE penType) {
		// A disconnect reverses the connect handling: notice, palm pad shown, calibration
		// disabled.
		if(penType == PenControl.PEN_TYPE.EQUIL) {  // Equil 펜 연결이 끊어진 경우

			UtilDialog.showInfoDialog(context, null, getString(R.string.str_equil_pen_disconnected));
			palmpad.setVisibility(View.VISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(true);
		}
		
		else if(penType == PenControl.PEN_TYPE.NEOLAB){
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_neolab_pen_disconnected));
			palmpad.setVisibility(View.VISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(true);
		}

        else if(penType == PenControl.PEN_TYPE.PENGEN){
            // The PENGEN case is posted with runOnUiThread, so its view changes run on the main
            // thread whichever thread calls this.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UtilDialog.showInfoDialog(context, null, getString(R.string.str_pengen_pen_disconnected_msg));
                    palmpad.setVisibility(View.VISIBLE);
                    boxCv.getCaliBoxItemCv().setDisabled(true);

                }
            });
        }

	}//onBTPenDisconnected
	
	@Override
	public void isConnected(boolean connect) {// LEGATO USB device attached or detached
		// On detach the receiver service is unbound and stopped; single mode stays open and
		// falls back to touch drawing.
		if(!connect && mDevice != null) {
			if(isServiceRunning(USBReceiverService.class)==true) {
				unbindService(mConnection);
				stopService(new Intent(SingleActivity.this, USBReceiverService.class));
			}
		}
		
		// The views follow PenControl.isPenConnected, not the connect argument, so callers set
		// PenControl before calling this.
		if(PenControl.isPenConnected) {
			palmpad.setVisibility(View.INVISIBLE);
			if(boxCv!=null && boxCv.getCaliBoxItemCv() != null)
				boxCv.getCaliBoxItemCv().setDisabled(false);
		} else {
			palmpad.setVisibility(View.VISIBLE);
			if(boxCv!=null && boxCv.getCaliBoxItemCv() != null)
				boxCv.getCaliBoxItemCv().setDisabled(true);
		}
	}//isConnected
	
	@Override
	public void onPenSleep() {
		
		// No dialog is shown while the activity is finishing, since its window may already be
		// gone.
		if(!this.isFinishing()) {
			if(penSleepInfoDialog == null) {
				penSleepInfoDialog = new PenSleepInfoDialog(context);

				// Cancelling the dialog tells PenService that the user dismissed the sleep notice.
				penSleepInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						PenService.getInstance().canceledPenSleepDialog();
					}
				});
			}//if
			penSleepInfoDialog.show();
		}
	}//onPenSleep

	@Override
	public void onClosePenSleepAction() {
		
		// Setting the field to null makes the next onPenSleep build a new dialog.
		if(penSleepInfoDialog != null) {
			penSleepInfoDialog.dismiss();
			penSleepInfoDialog = null;
		}//if
	}//onClosePenSleepAction

	@Override
	public void onButtonPressed() {
		
	}

	@Override
	public void onButtonReleased() {
		
	}
	
	// ----- 펜 세팅 관련 초기화 메서드 --------------------------------------
	private void penSettingInit(){
		// Sets the tool to the pen and shows the pen's width and color in the selector and the
		// panel swatch.
		PenToolValue.penState=1;  // 펜 모드로 시작한다.
		penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize/1.7857143F);
		penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize/1.7857143F);
		itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.penColorValue);
		colorByteArr = Lib.intToByteArray(PenToolValue.penColorValue);
	}
	//-----------------------------------------------------------------------------------------
	
	// 아이템 뷰들의 회전 처리 (Context-Menu View)
	// rotate => '가로' -> 90, '세로' -> 0
	private void rotateItems(int rotate){
		// Every panel item is turned by the same angle, 0 in portrait and 90 in landscape.
		itemContanerCv.getPrevItemCv().setRotation(rotate);
		itemContanerCv.getNextItemCv().setRotation(rotate);
		itemContanerCv.getHomeItemCv().setRotation(rotate);
		itemContanerCv.getPenItemCv().setRotation(rotate);
		itemContanerCv.getColorItemCv().setRotation(rotate);
		itemContanerCv.getBoxItemCv().setRotation(rotate);
		itemContanerCv.getNetworkItemCv().setRotation(rotate);
		itemContanerCv.getZoomItemCv().setRotation(rotate);
		
		if(penSelectorCv!=null){
			// In landscape the selector and box popups move to other positions to fit the turned
			// items; the color picker keeps its position.
			penSelectorCv.setViewPosition(
					Lib.intRatio(context, true, rotate==0?280:265),
					Lib.intRatio(context, false, rotate==0?100:200));
			penSelectorCv.setRotation(rotate);
		}
		
		if(colorPickerCv!=null){
			colorPickerCv.setViewPosition(
					Lib.intRatio(context, true, 400),
					Lib.intRatio(context, false, 100));
			colorPickerCv.setRotation(rotate);
		}
		
		if(boxCv!=null){
			boxCv.setViewPosition(
					Lib.intRatio(context, true, rotate==0?340:400),
					Lib.intRatio(context, false, rotate==0?100:250));
			boxCv.setRotation(rotate);
		}
	}
	
	// 현재 동작하는 activity와 같은 패키지 내의 Service class 실행상태 구분
	private boolean isServiceRunning(Class<?> serviceClass) {
	    // Looks through the running services for one whose class name equals this class's name.
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public void onPenType(int penType, int color, float width) {

		// Only types 1 (pen) and 3 (eraser) are handled; any other value, the highlighter's 2
		// included, changes nothing.
		switch(penType) {
			case 1:
				// Each setting is compared first, so only the parts that really changed update the
				// engines and views.
				if(PenToolValue.penState != (byte)penType){
					PenToolValue.penState = (byte)penType;
					itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_pencil);
				}

				if(PenToolValue.penStrokeSize != width) {
                    PenToolValue.penStrokeSize = width;
                    pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);
                    penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize / 1.7857143F);
                    penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize / 1.7857143F);
                }

                if(PenToolValue.penColorValue != color) {
                    currentRectColor = color;
                    itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);  // 선택된 색상을 Panel 색상 Box에 반영한다.
                    colorByteArr = Lib.intToByteArray(currentRectColor);
                    pencilEngine.setColor(currentRectColor);

                    PenToolValue.penColorValue = currentRectColor;

                    // The picker selection follows the new color through its index lookup.
                    colorPickerCv.setSelectedColorIndex(colorPickerCv.getColorIndexByColor(currentRectColor));
                }
				break;

            case 3:
                if(PenToolValue.penState != (byte)penType){
					PenToolValue.penState = (byte)penType;
					itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_eraser);
				}

                if(PenToolValue.eraserStrokeSize != width) {
                    PenToolValue.eraserStrokeSize = width;
                    eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
                    eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
                    penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.eraserStrokeSize / 1.7857143F);
                    penSelectorCv.setCircleRadius(PenToolValue.eraserStrokeSize / 1.7857143F);
                }

                // For the eraser the saved picker index, panel swatch and byte array are set again
                // on every call, whether or not anything changed.
                colorPickerCv.setSelectedColorIndex(eraserSelectedColorIdx);  // 아이템 바를 바뀐 펜의 정보로 변경
                itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.eraserColorValue);
                colorByteArr = Lib.intToByteArray(PenToolValue.eraserColorValue);
                break;
        }
	}

	private MotionEvent makeEventsForPenEvent(PenEvent event){
		MotionEvent touchEvent;
		float x, y;
		// A pen event may carry batched historical points. The first historical point opens the
		// new event, the rest are added with addBatch, and the current point is added last, so
		// each point of the move reaches the engines.
		int historySize = event.getHistorySize();
		
		if(historySize>0) {
			x = event.getHistoricalX(0);
			y = event.getHistoricalY(0);

			// In reversed orientation with a LEGATO pen, points are mirrored through the screen
			// centre; for example, on a screen 1080 wide, x = 100 becomes 980. This matches the
			// 180 degree rotation of baseFrame.
			if(isOrientationReversed && PenControl.isPenConnected
					&& PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
				x = Lib.getDisplaySize(context, true) - x;
				y = Lib.getDisplaySize(context, false) - y;
			}

			touchEvent = MotionEvent.obtain(event.getDownTime(),
					event.getHistoricalEventTime(0),
					event.getAction(),
					x, y, 0);
			for(int i=1; i<historySize; i++) {
				x = event.getHistoricalX(i);
				y = event.getHistoricalY(i);

				if(isOrientationReversed && PenControl.isPenConnected
						&& PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
					x = Lib.getDisplaySize(context, true) - x;
					y = Lib.getDisplaySize(context, false) - y;
				}

				touchEvent.addBatch(event.getHistoricalEventTime(i),
						x, y,
						event.getHistoricalPressure(i), 0f, 0);
			}
			x = event.getX();
			y = event.getY();
			if(isOrientationReversed && PenControl.isPenConnected
					&& PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
				x = Lib.getDisplaySize(context, true) - x;
				y = Lib.getDisplaySize(context, false) - y;
			}
			touchEvent.addBatch(event.getEventTime(), x, y, event.getPressure(), 0f, 0);
		}//if
		else {
			x = event.getX();
			y = event.getY();
			if(isOrientationReversed && PenControl.isPenConnected
					&& PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
				x = Lib.getDisplaySize(context, true) - x;
				y = Lib.getDisplaySize(context, false) - y;
			}
			touchEvent = MotionEvent.obtain(event.getDownTime(),
					event.getEventTime(),
					event.getAction(),
					x, y, 0);
		}//if...else
		return touchEvent;
	}

    /**
     * Feedback actions are wired while a NeoLab pen is connected: at creation and when it connects.
     */
    private void initFbActionCtrl(){
		// The listener is set only while a NeoLab pen is connected. FbActionCtrl keeps it and
		// sends clicked feedback actions to runFbAction.
		if(NeoLabPenCtrl.isConnected) {
			FbActionCtrl.getInstance().setOnFbActionCtrlListener(new FbActionCtrl.OnFbActionCtrlListener() {
				@Override
				public void onFbActionClicked(ActionItemData data) {
					runFbAction(data);
				}

				@Override
				public void onFbActionNotFound() {
				}
			});
		}//if
    }

    private void runFbAction(ActionItemData data) {
		// Only action code 300 is handled. valueStrs[0] is the button title and valueStrs[1] an
		// optional color value; the title is lower-cased, so "Pen" and "pen" match alike.
		int feature = data.actionCode;
		
		String btnTitle = data.valueStrs[0];
		String value = data.valueStrs[1];

		if(feature == 300) {
			String _title = btnTitle.toLowerCase();

			if (_title.equals("pen")) {  // 펜으로 변경
				int _color = Color.BLACK;
				// The tool is switched first because forceChangePenColor stores the color on
				// whichever tool PenToolValue.penState names.
				forceChangePenType(1);
				if (value != null && value.isEmpty() == false) {
					// The first character of the value is dropped and "ff" is put in front as the
					// alpha. For example, "#3366cc" becomes "#ff3366cc", an opaque color;
					// Color.parseColor throws IllegalArgumentException on text it cannot read.
					String _colorCode = "ff" + value.substring(1);
					_color = Color.parseColor("#" + _colorCode);
					forceChangePenColor(_color);
				}//if

			} else if (_title.equals("highlighter")) { // 하이라이트 펜으로 변경
				int _color = Color.BLACK;
				forceChangePenType(2);
				if (value != null && value.isEmpty() == false) {
					String _colorCode = "ff" + value.substring(1);
					_color = Color.parseColor("#" + _colorCode);
					forceChangePenColor(_color);
				}//if

			} else if (_title.equals("eraser")) { // 지우개로 변경
				// Switching to the eraser sets no color.
				forceChangePenType(3);

			} else if (_title.equals("black")) {  // Black
				// The fixed color names apply to whichever tool is current.
				forceChangePenColor(Color.BLACK);
			} else if (_title.equals("blue")) {  // blue
				forceChangePenColor(Color.BLUE);
			} else if (_title.equals("red")) {  // red
				forceChangePenColor(Color.RED);
			} else if (_title.equals("yellow")) {
				forceChangePenColor(Color.YELLOW);
			} else if (_title.equals("green")) {
				forceChangePenColor(Color.GREEN);
			} else if (_title.equals("rgb")) {
				if (value != null && value.isEmpty() == false) {
					String _colorCode = "ff" + value.substring(1);
					forceChangePenColor(Color.parseColor("#" + _colorCode));
				}
			}
		}
	}

	//현재 펜의 색을 변경하는 메서드, 자동 제어
	private void forceChangePenColor(int penColor) {
		// Updates the panel swatch, the byte array and the picker selection, then the current
		// tool's engine, stored color and saved picker index. This does the same as a pick in the
		// color picker, without user input.
		currentRectColor = penColor;
		itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);  // 선택된 색상을 Panel 색상 Box에 반영한다.
		colorByteArr = Lib.intToByteArray(currentRectColor);

		int idx = colorPickerCv.getColorIndexByColor(penColor);
		colorPickerCv.setSelectedColorIndex(colorPickerCv.getColorIndexByColor(currentRectColor));

		switch (PenToolValue.penState) {
			case 1:
				pencilEngine.setColor(currentRectColor);
				PenToolValue.penColorValue = currentRectColor;
				penSelectedColorIdx = idx;
				break;

			case 2:
				highlightEngine.setColor(currentRectColor);
				PenToolValue.highlightColorValue = currentRectColor;
				highlightSelectedColorIdx = idx;
				break;

			case 3:
				eraserEngine.setColor(currentRectColor);
				eraserEngineHigh.setColor(currentRectColor);
				PenToolValue.eraserColorValue = currentRectColor;
				eraserSelectedColorIdx = idx;
				break;
		}//switch
	}

	private void forceChangePenType(int type) {
		// Nothing happens when the requested tool is already selected; otherwise the change goes
		// through the selector view.
		if(PenToolValue.penState != (byte)type) {
			penSelectorCv.forceSelectPenType(type);
		}
	}
}//end of class
