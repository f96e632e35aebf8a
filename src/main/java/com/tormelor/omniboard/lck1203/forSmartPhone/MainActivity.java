/*
 * Runs the shared-whiteboard screen of a client connected to a drawing server over a TCP socket.
 * ClientThread opens the streams and sends the name and pen-state requests, then starts
 * ClientPacketListener, which reads the byte stream, identifies each packet by its four-byte
 * prefix and hands the work to packetHandler on the UI thread. Local strokes from a finger, the
 * USB pen or a Bluetooth pen are drawn with PenEngine objects onto drawView's layers and sent as
 * coordinate packets through PacketWork. Remote strokes arrive through syncQueue and are replayed
 * per user with the 255-entry engine maps. The background offset, zoom rates and aspectState set
 * when a page image arrives are shared by every conversion between server page coordinates and
 * screen pixels.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallavio.sdk.pen.PenCommand;
import com.tormelor.omniboard.lck1203.adapter.CustomRowAdapter;
import com.tormelor.omniboard.lck1203.adapter.PdfCustomRowAdapter;
import com.tormelor.omniboard.lck1203.fb_action.ActionItemData;
import com.tormelor.omniboard.lck1203.fb_action.FbActionCtrl;
import com.tormelor.omniboard.lck1203.fb_action.FbCommonDefine;
import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl.PEN_TYPE;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenSleepInfoDialog;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.struct.PosData;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.util.PasswordCheckDialog;
import com.tormelor.omniboard.lck1203.util.SocketCtrl;
import com.tormelor.omniboard.lck1203.util.UtilDialog;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.CustomRowCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.ItemCv;
import com.tormelor.omniboard.lck1203.view.MouseCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;
import com.tormelor.omniboard.lck1203.view.PdfCustomRowCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 판서, 혹은 전자칠판의 역할을 수행할 Activity이다.
 */
/**
 * MainActivity
 * 이 어플리케이션의 주화면
 */
public class MainActivity extends Activity implements PenService.OnPenEventListener {
	/**
	 * Request code that checkPermission and onRequestPermissionsResult both map to openSaveDialog;
	 * no other request code is acted on there.
	 */
	private final int REQ_CODE_FOR_STORAGE_PERMISSION = 9001;

	/**
	 * Request code of the document-creation picker started by openSaveDialog; onActivityResult
	 * matches it to begin the PDF download.
	 */
	private final int REQ_CODE_FOR_PDF_FILE_SAVE = 8002;
	private final int LIMIT_EVENT_HISTORY_COUNT = 5;
	
	/** 현재 액티비티의 참조값을 저장하기 위한 변수 */
	private Context context = null;
	/**
	 * Text of the last packet of kind 16, decoded as EUC-KR on the listener thread; message 27
	 * passes it to checkCertifiedUserDialog as the password to match. It starts empty.
	 */
	private String jinContent = "";

	/**
	 * Receiver for the USB permission reply. onResume creates it when no pen or the USB pen is
	 * connected, and onPause unregisters it and sets it to null.
	 */
	private BroadcastReceiver mUsbReceiver;
	/**
	 * Dimmed full-screen overlay from showBlockDialog. It is non-null exactly while the overlay is
	 * attached, which is how showBlockDialog avoids adding it twice and how removeBlockDialog
	 * knows there is something to remove.
	 */
	private FrameLayout progressFrame = null;
	/**
	 * Drives the tool bar's slide animation: each message with what 1000 moves the bar one step
	 * and posts the next step 10 ms later, until the bar reaches its open or closed position.
	 */
	private Handler itemContanerHandler = null;
	/**
	 * RGB색상 선택을 위해 사용될 아이템뷰 컨테이너 커스텀 뷰 참조변수
	 */
	private ItemContanerCv itemContanerCv;
	
	/**
	 * 가장 최근에 선택된 펜 색상값의 인덱스
	 */
	private int penSelectedColorIdx = -1;
	/**
	 * 가장 최근에 선택된 형광펜 색상값의 인덱스
	 */
	private int highlightSelectedColorIdx = -1;
	/**
	 * 가장 최근에 선택된 지우개 색상값의 인덱스
	 */
	private int eraserSelectedColorIdx = -1;
	
	/**
	 * Snapshot of the attached USB devices taken in onResume and searched for the pen device by
	 * vendor and product id.
	 */
	private HashMap<String, UsbDevice> deviceList;
	/**
	 * USB device from the last granted permission reply. It is handed to USBReceiverService when
	 * the service binds, and its ids decide in isConnected(false) whether losing the pen ends the
	 * process.
	 */
	private UsbDevice mDevice;
	/**
	 * PDF download progress, written on the listener thread and read by message 26 on the UI
	 * thread. currentByte counts data bytes written so far and totalByte is the announced length
	 * plus 4; both go back to 0 when a download completes.
	 */
	public int currentByte = 0;
	public int totalByte = 0;
	
	private ProgressDialog lockDialog = null;
	private PasswordCheckDialog certDrg = null;
	private UsbManager mUsbManager;
	private final String ACTION_USB_PERMISSION =
			"forui.android.OmniNote.USB_PERMISSION";
	/**
	 * When true, onPause keeps the activity; when false, onPause closes the connection and usually
	 * ends the process. openSaveDialog sets it before the picker opens, and onResume resets it.
	 */
	public boolean isOnPauseAlive = false;
	public int preventOverChecking = 0;
	public byte[] My_buffer = new byte[12];
	/**
	 * Set by doClose before the socket closes, so the listener's read failure, reported as message
	 * 999, does not show the disconnected dialog during a deliberate exit.
	 */
	private boolean forceClose = false;
	
	/**
	 * Bound USB pen service, set in onServiceConnected of mConnection.
	 */
	private USBReceiverService usbReceiverService = null;

	boolean prevPenTip = false;
	private Handler mHandler = new Handler() { // USBReceiverService와 연결되는 중요한 핸들러
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Pixels of movement along one axis that the mouse pad ignores: with 2, a 2 px drag sends
	 * nothing and a 3 px drag sends a move. mouseRatio divides each delta before sending, so 1
	 * sends it unchanged.
	 */
	private int mouseTolerance = 2;
	private int mouseRatio = 1;
	/**
	 * Size and downward nudge of the mouse pad, computed with Lib.intRatio in onCreate. The pad is
	 * centred on the screen and then moved down by mouseYfix.
	 */
	private int mouseXsize;
	private int mouseYsize;
	private int mouseYfix;
	
	/**
	 * Top of the visible window frame measured in onCreate. It is subtracted from the display
	 * height so layout and clamping use the area below it, and it is the top margin of the mouse
	 * pad.
	 */
	private int titleBarSize = 0;
	/**
	 * Connects, sends the opening packets and then starts clientPacketListener; created and
	 * started in onCreate.
	 */
	private ClientThread clientThread = null;
	private ClientPacketListener clientPacketListener = null;

	/**
	 * 본 앱의 일반도구(펜/형광펜/지우개/RGB색상) 선택 영역
	 */
	private PenSelecterRefineCv penSelectorCv = null;
	/**
	 * 색상 선택 시 이용할 커스텀 뷰 영역.
	 */
	private ColorPickerRefineCv colorPickerCv = null;
	/**
	 * Tool popups built in clientThreadHandler after the connection attempt. Each is added to or
	 * removed from baseFrame together with its matching shown flag.
	 */
	private NetworkRefineCv networkCv = null;
	private BoxRefineCv boxCv = null;
	private MouseCv mouseCv = null;
	
	/** 서버(마스터) 역할 여부 */
	private boolean isMaster = false;
	/**
	 * Set by the listener from packet kind 4 (sub-type 1 sets true, 2 sets false). Local finger
	 * and pen strokes are drawn and sent only while it is true.
	 */
	private boolean isWritable = false;
	/**
	 * This client's id from byte 6 of the B or C answer. It is sent with the background request
	 * when leaving watch mode, so the server returns this client's own page.
	 */
	private byte myUserID;
	
	/**
	 * Binding to USBReceiverService; on connect it marks the USB pen connected and starts reading
	 * the device held in mDevice.
	 */
	private ServiceConnection mConnection;
	/**
	 * Maps a user id to the tool used for remote strokes: 1 pen, 2 highlighter, 3 eraser. Several
	 * packet kinds fill it. A user with no entry resolves to 0 in penTypeOf, and that user's
	 * strokes are skipped.
	 */
	private HashMap<Integer, Integer> penTypeMap = null;
	/**
	 * Tool type of the remote point being replayed, reloaded from penTypeMap for every point.
	 */
	private int separatedPenType = 0;
	/**
	 * Display name of the document picked for the PDF, looked up in onActivityResult.
	 */
	private String savePdfFileName = "";

	/**
	 * pDialog shows PDF download progress, xDialog the wait for the first page, and workDialog the
	 * wait for a page or save request. Each is dismissed when the matching server answer or error
	 * arrives.
	 */
	private ProgressDialog pDialog = null;
	private ProgressDialog xDialog = null;
	private ProgressDialog workDialog = null;
	/**
	 * Dialogs kept in fields so their own buttons can dismiss them: the master's save choice and
	 * delete choice.
	 */
	private Dialog selectWorkDialog  = null;
	private Dialog showMasterTrashDialog = null;
	private Dialog dDialog = null;
	/**
	 * Created by onPenSleep and shown again while it exists; onPause and onClosePenSleepAction
	 * dismiss it and drop the reference.
	 */
	private PenSleepInfoDialog penSleepInfoDialog;
	
	/**
	 * 좌표 변환에 사용할 화면 방향 상태값 (0 또는 1)
	 */
	private int aspectState = 0;
	
	/**
	 * Rows listing PDF files, rebuilt by makePdfCustomRowArr.
	 */
	private PdfCustomRowAdapter pdfCustomRowAdapter = null;
	private ArrayList<PdfCustomRowCv> pdfCustomRowArr = null;
	private ListView pdfLv;
	
	/**
	 * Connected users shown in the network popup. The listener clears customRowCvArr when a user
	 * list begins and appends one row per GU packet; message 15 wraps the array in a new adapter.
	 */
	private CustomRowAdapter customRowAdapter = null;
	private ArrayList<CustomRowCv> customRowCvArr = null;
	/**
	 * User ids in the order their GU packets arrived; each GU packet appends one.
	 */
	private ArrayList<Byte> userIdByteArr = null;
	private final int MAXUSERCOUNT = 255;
	
	/**
	 * Row size and text size for user list rows, computed once in onCreate.
	 */
	private int userListWidth = 0;
	private int userListHeight = 0;
	private float userListTextSize = 0;
	/**
	 * 펜, 형광펜, 지우개의 드로잉 엔진
	 */
	public PenEngine pencilEngine = null;
	/**
	 * Engines for this client's own highlighter and erasers. eraserEngine clears the stroke layer
	 * and eraserEngineHigh clears the highlight layer, so one eraser stroke removes ink from both.
	 */
	public PenEngine highlightEngine = null;
	public PenEngine eraserEngine = null;
	public PenEngine eraserEngineHigh = null;

	/**
	 * Static engines set up in onCreate on the same layers and with the same eraser paint as the
	 * local engines; externalEngine is a 255-slot array allocated there.
	 */
	static PenEngine pencilEngineEx;
	static PenEngine highlightEngineEx;
	static PenEngine eraserEngineEx;
	static PenEngine eraserEngineHighEx;
	static PenEngine[] externalEngine;
	
	/**
	 * Per-user engines for remote strokes, keyed by the user id written as a decimal string, "0"
	 * to "254". onCreate fills every key, so a lookup with an id in that range finds an engine.
	 * Remote eraser strokes run through both eraser maps, one per layer.
	 */
	static HashMap<String, PenEngine> penMap;
	static HashMap<String, PenEngine> highMap;
	static HashMap<String, PenEngine> eraserMap;
	static HashMap<String, PenEngine> eraserExMap;

	/**
	 * Side length of the square tap targets closedIv and openedIv, which toggle the tool bar. At
	 * most one of them is attached to baseFrame at a time.
	 */
	private int fakeIvSize = 0;
	private ImageView closedIv = null;
	private ImageView openedIv = null;
	/**
	 * Root view set in onCreate. It holds imageFrame, drawView, the palm pad, the tool bar and
	 * every popup; imageFrame is a plain white layer under the drawing.
	 */
	private FrameLayout baseFrame = null;
	private FrameLayout imageFrame = null;

	/**
	 * 디바이스 너비
	 */
	private int displayWidth;
	/**
	 * 디바이스 높이
	 */
	private int displayHeight = 0;
	/**
	 * Socket from SocketCtrl and its raw and buffered streams, set by ClientThread. doClose closes
	 * them on PacketWork.SENDER after the exit packet.
	 */
	private Socket socket = null;
	private OutputStream sos = null;
	private InputStream sis = null;
	/**
	 * 서버로 패킷을 전송할 출력 스트림
	 */
	private BufferedOutputStream bsos = null;
	private BufferedInputStream bsis = null;

	/**
	 * Each shown flag mirrors whether its popup is attached to baseFrame. A popup is removed only
	 * when its flag is set, so the flag and the view must change together.
	 */
	private boolean penSelecterShown = false;
	private boolean colorPickerShown = false;
	private boolean boxShown = false;
	private boolean networkShown = false;
	/**
	 * pageLock blocks new page requests until a page arrives or an error answers. buttonLock
	 * blocks the tool bar popups and drawLock blocks drawing; both are held while the server keeps
	 * the client locked.
	 */
	private boolean pageLock = false;
	private boolean buttonLock = false;
	private boolean drawLock = false;
	private ConcurrentLinkedQueue<PosData> syncQueue = null; 	// 동기화 큐
	/**
	 * True from the moment the listener posts message -1 until the handler has drained syncQueue.
	 * A burst of points therefore triggers one drain message, not one per point.
	 */
	private boolean syncKey = false;

	private DrawView drawView = null;
	private OriginViewBase originViewBase;
	private PalmPad palmpad;
	
	/**
	 * Pixel size of the last background image, read with a bounds-only decode; it decides
	 * aspectState and the zoom rates.
	 */
	private int receivedBmBgXsize, receivedBmBgYsize;
	/** 배경 이미지의 시작위치 조절을 위한 변수. */
	private float bgBmXpos, bgBmYpos;
	/**
	 * The same size for the stroke image. stkXpos and stkYpos centre that image on screen and also
	 * set drawView's drawing limit through setRestrictLine.
	 */
	private int receivedStkXsize, receivedStkYsize;
	private float stkXpos, stkYpos;
	/**
	 * Converts server page pixels to screen pixels, set from the last page image;
	 * zoomRateReverseForData is its inverse and converts outgoing touches back.
	 */
	private float zoomRateForData;
	/**
	 * 화면 좌표를 서버로 전송할 좌표로 변환하기 위한 배율
	 */
	private float zoomRateReverseForData;
	/**
	 * Working bitmap for the image being decoded. It is set to null after a background is drawn
	 * and recycled in resourceNeutralizing.
	 */
	private Bitmap receivedBm = null;
	/**
	 * 현재 선택된 펜의 색상값을 저장하기 위한 임시 변수(보관용)
	 */
	private int currentRectColor = Color.BLACK;

	/**
	 * Last raw packet of each kind, written on the listener thread. Several handler messages read
	 * fields from these arrays, not from the message, so they see whichever packet of that kind
	 * arrived last.
	 */
	private byte[] packetA = null;
	private byte[] packetB = null;
	private byte[] packetC = null;
	private byte[] packetD = null;
	private byte[] packetE = null;
	private byte[] packetF = null;
	private byte[] packetG = null;
	private byte[] packetH = null;
	private byte[] packetI = null;
	private byte[] packetJ = null;
	private byte[] packetK = null;
	private byte[] packetL = null;
	private byte[] packetM = null;
	private byte[] packetN = null;
	private byte[] packetO = null;
	private byte[] packetP = null;
	private byte[] packetQ = null;
	private byte[] packetR = null;
	private byte[] packetS = null;
	private byte[] packetT = null;
	private byte[] packetU = null;
	private byte[] packetV = null;
	private byte[] packetW = null;
	private byte[] packetX = null;
	private byte[] packetErase = null;
	private byte[] packetGC = null;
	private byte[] packetGP = null;
	private byte[] packetGU = null;
	private byte[] packetGB = null;
	private byte[] packetPM = null;
	private byte[] packetLD = null;
	private byte[] packetEDSV = null;
	private byte[] packetERR = null;
	private byte[] packetJIN = null;
	/** 색상 선택 시, 색상값을 배열 형태로 변환하기 위해서 사용되는 변수(정적) */
	public static byte[] colorByteArr;
	/**
	 * Last synthetic event for each remote user, in 255 slots; isValidUserId bounds every index
	 * into it.
	 */
	private MotionEvent[] motionArr = null;
	/**
	 * Points taken from syncQueue for down, move and up during a drain.
	 */
	private PosData jPos = null;
	private PosData kPos = null;
	private PosData lPos = null;

	/**
	 * UI-thread handler that applies what the listener decodes; the message numbers are the cases
	 * of its switch.
	 */
	private Handler packetHandler = null;
	/**
	 * Message 0 returns to LogoActivity and finishes this activity. isBackToHome is set first, so
	 * the onPause that follows does not end the process.
	 */
	private Handler exitHandler = null;

	/**
	 * Natural orientation from Lib.getDeviceDefaultOrientation. When it is 1, the listener adds 90
	 * degrees to raw sensor angles before classifying them.
	 */
	private int factoryOrientation = 1; // 제조사 기본 방향
	/**
	 * ActivityInfo orientation constant for how the device is held, updated by
	 * orientationEventListener. The mouse pad and rotateItems use it to choose portrait or
	 * landscape handling.
	 */
	private int deviceOrientation = 1; // 스마트폰 방향
	/** 화면 방향이 뒤집혀 있는지 여부 */
	private boolean isOrientationReversed = false; // 뒤집어졌는지 체크 플래그
	private boolean isBackToHome = false;
	private OrientationEventListener orientationEventListener; // 회전 이벤트를 받을 리스너
	
	/**
	 * True while this client is viewing another user's page; local finger and pen drawing are
	 * ignored then.
	 */
	private boolean isWatchMode = false;
	/**
	 * Mirrors the pressed state of the zoom item. While it is true, touches go to drawView's zoom
	 * handling and the pen, color, box and network items are disabled.
	 */
	private boolean isZoomMode = false;
	
	/**
	 * Target document for the PDF download, set from the picker result. The listener writes the
	 * download into it, error 3 deletes it, and message 10 clears it.
	 */
	private Uri savePdfUri = null;
	
	/**
	 * Handles the document picker opened by openSaveDialog. On RESULT_OK with data, it keeps the
	 * target URI, reads its display name, asks the server for the PDF with a GD request and shows
	 * the progress dialog; the listener then streams the file into savePdfUri. Any other result,
	 * or no data, leaves everything unchanged.
	 */
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		super.onActivityResult(_requestCode, _resultCode, _intent);
		switch (_requestCode) {
		case REQ_CODE_FOR_PDF_FILE_SAVE: {
			if (_resultCode != Activity.RESULT_OK)
				return;

			if ( _intent != null ) {
				savePdfUri = _intent.getData();

				// look up the display name of the chosen target document
				ContentResolver cr = getContentResolver();
				java.lang.String[] projection = {
						MediaStore.MediaColumns.DISPLAY_NAME
				};
				// Only DISPLAY_NAME is queried. A null or empty cursor leaves savePdfFileName
				// unchanged, and the finally block closes the cursor even if reading throws.
				Cursor metaCursor = cr.query(savePdfUri, projection, null, null, null);
				if (metaCursor != null) {
					try {
						if (metaCursor.moveToFirst()) {
								savePdfFileName = metaCursor.getString(0);
						}
					} finally {
						metaCursor.close();
					}
				}

				// The request goes out after savePdfUri is set, because the listener opens an
				// output stream on that URI as soon as the GD packet arrives.
				PacketWork.sendPacketGD((byte) -86, (byte) 56, (byte) 88, (byte) 120, bsos, this);
				pDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_progress_request_pdf_file_title),
						getString(R.string.str_progress_request_pdf_file_msg));
			}


		} 
	}
	}
	
	/**
	 * Extra key and reason values of the ACTION_CLOSE_SYSTEM_DIALOGS broadcast that
	 * homeKeyReceiver checks.
	 */
	private final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    // exits the app when the home or recent-apps key closes the system dialogs
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        // Any other reason, or none at all, is ignored. Home and recent apps both end the process
        // at once with System.exit.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                if(reason != null) {
                    if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						System.exit(0);
                    }
                    else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						System.exit(0);
                    }
                }
            }

        }
    };
	
    /**
     * Bounds check for remote user ids before they index motionArr or the engine maps: 0 to 254
     * pass. Ids taken from signed bytes arrive negative above 127, so a byte of 200 unsigned reads
     * as -56 and is rejected.
     */
    private boolean isValidUserId(int userId) {
        return userId >= 0 && userId < motionArr.length;
    }

    /**
     * Tool type for a remote user, or 0 when penTypeMap has no entry; 0 makes the replay switches
     * skip the point.
     */
    private int penTypeOf(int userId) {
        Integer penType = penTypeMap.get(userId);
        return penType != null ? penType : 0;
    }

    /**
     * Builds the whole screen before calling super.onCreate: receivers, orientation tracking,
     * handlers, layers, engines, the tool bar and the touch listener, and then starts
     * ClientThread. The tool popups are not made here; clientThreadHandler makes them after the
     * connection attempt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration Home Key Listener
        IntentFilter homeFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        // Registered first; doClose unregisters it.
        registerReceiver(homeKeyReceiver, homeFilter);

        this.context = this;

        this.factoryOrientation = Lib.getDeviceDefaultOrientation(this);

        // Classifies each sensor angle into one of four 60-degree bands centred on the
        // orientations. Angles in the gaps between bands keep the previous orientation, so a
        // device held near a boundary does not flip back and forth. Example with
        // factoryOrientation 1: raw 350 becomes 80, which lies inside 60 to 120, so the result is
        // PORTRAIT.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports ORIENTATION_UNKNOWN, -1, when the device lies flat; such
                // readings are skipped.
                if (orientation >= 0) {
                    boolean wasOrientationReversed = isOrientationReversed;
                    int prevOrientation = deviceOrientation;
                    // Adds a quarter turn for devices whose natural orientation is 1, so they use
                    // the same bands as the rest; mod 360 turns 300 + 90 = 390 into 30.
                    if(factoryOrientation == 1) {
                        orientation += 90;
                        orientation = orientation % 360;
                    }
                    // Each branch also requires a different current orientation, so repeated
                    // readings inside the same band change nothing.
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
                    // Only a change of band does work. The frame turns 180 degrees when the
                    // reversed state toggles, and the item icons turn 0 or 90 degrees for portrait
                    // or landscape.
                    if(prevOrientation != deviceOrientation) {
                        // 원본창을 보고있는 상태에서 세로로 세운 상태에서 뒤집으면 원본을 따라 뒤집어줌
                        if(wasOrientationReversed != isOrientationReversed) {
                            if(isOrientationReversed)
                                baseFrame.setRotation(180);
                            else
                                baseFrame.setRotation(0);

                            if (originViewBase != null)
                                originViewBase.setOriginViewRotate(isOrientationReversed);
                        }
                        if(deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                            rotateItems(0);
                        else
                            rotateItems(90);
                    }
                }
            }
        };
        orientationEventListener.enable();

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
        // arg1 1 slides the bar left 50 units per step until it reaches -712 or beyond, then pins
        // it there and shows closedIv. arg1 2 slides it right until it passes 14, then pins it at
        // 14 and shows openedIv. With the numbers passed to Lib.intRatio, closing from 14 takes 15
        // steps (14 − 15 × 50 = −736), about 150 ms.
        itemContanerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.arg1 == 1) {
                    int currentXpos = itemContanerCv.getViewXpos() - Lib.intRatio(context, true, 50);
                    itemContanerCv.setViewXpos(currentXpos);
                    itemContanerCv.setViewPosition(currentXpos, 0);
                    // The final position is set explicitly, so the last step's overshoot (−736
                    // against −712) is not kept; the toggle views test for the exact resting
                    // values.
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
        // Portrait is locked, so the activity is not recreated on rotation;
        // orientationEventListener turns the content by hand instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        syncQueue = new ConcurrentLinkedQueue<PosData>();
        penTypeMap = new HashMap<Integer, Integer>();
        // 255 slots, matching the 255 engine keys built below; isValidUserId uses this length.
        motionArr = new MotionEvent[255];

        // The top of the decor view's visible frame gives the height taken above the window
        // content; the drawing area is the display height minus it.
        Rect rect = new Rect();
        Window win = this.getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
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

        // Both frames fill the usable area; imageFrame is attached first, so it lies under
        // drawView.
        baseFrame = Lib.getFrameLayout(this, displayWidth, displayHeight, 0, 0, 0, 0, 0, Color.WHITE, null);
        imageFrame = Lib.getFrameLayout(this, displayWidth, displayHeight, 0, 0, 0, 0, 0, Color.WHITE, null);
        drawView = new DrawView(this, false);

        // Local engines take their starting color and width from PenToolValue, the static tool
        // state that the popups and smart pens also update.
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
        // Creates one pen, one highlighter and two erasers per remote user id. The pen and first
        // eraser draw on the stroke layer; the highlighter and second eraser draw on the highlight
        // layer. Eraser engines use PorterDuff CLEAR, so the black paint color does not show and
        // pixels under the stroke become transparent.
        for (int i = 0; i < 255; i++) {
            penMap.put("" + i, new PenEngine(context));
            penMap.get("" + i).setCanvas(drawView.getStrokeCanvas());

            highMap.put("" + i, new PenEngine(context));
            highMap.get("" + i).setCanvas(drawView.getHighlightCanvas());

            eraserMap.put("" + i, new PenEngine(context));
            eraserMap.get("" + i).setCanvas(drawView.getStrokeCanvas());
            eraserMap.get("" + i).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserMap.get("" + i).setAntiAlias(true);
            eraserMap.get("" + i).setDither(true);
            eraserMap.get("" + i).setColor(Color.BLACK);
            eraserMap.get("" + i).setStyle(Paint.Style.STROKE);
            eraserMap.get("" + i).setStrokeJoin(Paint.Join.ROUND);
            eraserMap.get("" + i).setStrokeCap(Paint.Cap.ROUND);

            eraserExMap.put("" + i, new PenEngine(context));
            eraserExMap.get("" + i).setCanvas(drawView.getHighlightCanvas());
            eraserExMap.get("" + i).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            eraserExMap.get("" + i).setAntiAlias(true);
            eraserExMap.get("" + i).setDither(true);
            eraserExMap.get("" + i).setColor(Color.BLACK);
            eraserExMap.get("" + i).setStyle(Paint.Style.STROKE);
            eraserExMap.get("" + i).setStrokeJoin(Paint.Join.ROUND);
            eraserExMap.get("" + i).setStrokeCap(Paint.Cap.ROUND);
        }
        // The local engines are set up the same way: eraserEngine clears the stroke layer and
        // eraserEngineHigh clears the highlight layer.
        pencilEngine.setCanvas(drawView.getStrokeCanvas());
        highlightEngine.setCanvas(drawView.getHighlightCanvas());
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

        pencilEngine.setCanvas(drawView.getStrokeCanvas());
        highlightEngine.setCanvas(drawView.getHighlightCanvas());
        eraserEngine.setCanvas(drawView.getStrokeCanvas());
        eraserEngineHigh.setCanvas(drawView.getHighlightCanvas());

        // Byte form of the current tool color, sent in T packets; Lib.intToByteArray replaces it
        // on every color change.
        colorByteArr = new byte[4];
        colorByteArr[0] = (byte) 0xFF;
        colorByteArr[1] = 0x00;
        colorByteArr[2] = 0x00;
        colorByteArr[3] = 0x00;

        // The user rows start empty; the listener fills them from GU packets.
        customRowCvArr = new ArrayList<CustomRowCv>();
        customRowAdapter = new CustomRowAdapter(customRowCvArr);
        userIdByteArr = new ArrayList<>();

        // The tool bar starts at x 14, the open position that the slide handler and the toggle
        // views test for.
        itemContanerCv = new ItemContanerCv(this, Lib.intRatio(this.context, true, 14), 0);
        closedIv = Lib.getImageViewByFrame(this, fakeIvSize, fakeIvSize, Gravity.LEFT, 0, 0, 0, 0, null);
        openedIv = Lib.getImageViewByFrame(this, fakeIvSize, fakeIvSize, Gravity.RIGHT, 0, 0, 0, 0, null);

        // Removes itself first, then starts a slide in the direction opposite to the bar's resting
        // position. If the bar is between positions (mid-slide), no slide starts.
        closedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseFrame.removeView(closedIv);
                if (itemContanerCv.getViewXpos() == Lib.intRatio(context, true, 14)) {
                    itemContanerHandler.obtainMessage(1000, 1, 0).sendToTarget();
                } else if (itemContanerCv.getViewXpos() == Lib.intRatio(context, true, -712)) {
                    itemContanerHandler.obtainMessage(1000, 2, 0).sendToTarget();
                }
            }
        });
        // The same toggle; it also closes any open popup, so none stays floating over a hidden
        // bar.
        openedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseFrame.removeView(openedIv);
                if (itemContanerCv.getViewXpos() == Lib.intRatio(context, true, 14)) {
                    itemContanerHandler.obtainMessage(1000, 1, 0).sendToTarget();
                } else if (itemContanerCv.getViewXpos() == Lib.intRatio(context, false, -712)) {
                    itemContanerHandler.obtainMessage(1000, 2, 0).sendToTarget();
                }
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
        // Tool bar items by index: 0 previous page, 1 next page, 2 exit, 3 pen popup, 4 color
        // popup, 5 box popup, 6 network popup (master only), 7 zoom toggle. Every action runs on
        // ACTION_UP; ACTION_DOWN does nothing.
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
                            // Ignored while the bar is hidden or buttonLock is held. Open popups
                            // close before the exit dialog, so none stays on top of it.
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
                                // A popup opens only after the others close, so at most one popup
                                // is attached; a second tap on the same item closes it.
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
                                    // The user list, attached again, marks its data as changed; it is laid
                                    // out again so a row takes the first tap.
                                    networkCv.getNetworkContentsCv().getLv().requestLayout();
                                    // The list part appears at once only in block 2, or in block 1
                                    // while watching; otherwise its visibility stays as it was.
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

                            // Zoom mode follows the item's pressed state. Disabling the four tool
                            // items keeps popups from opening while zooming.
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

        // Layer order from bottom to top: imageFrame, drawView, palm pad, openedIv, tool bar.
        // Popups added later go above all of these.
        baseFrame.addView(imageFrame);
        baseFrame.addView(drawView);
        // The palm pad's height is the actual window height minus the tool bar's height.
        palmpad = new PalmPad(context, Lib.getActualWindowSize(context, false) - itemContanerCv.getLayoutParams().height);
        baseFrame.addView(palmpad);

        // With a pen already connected, the palm pad is hidden; for the pen type checked here, the
        // pen manager is also switched to mode 1, which doClose sets back to 0.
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

        // Stays up until the first stroke image (message 3) dismisses it.
        xDialog = Lib.startLoading(this, getString(R.string.str_prepare_title), getString(R.string.str_prepare_msg));

        // Server address, user name and port come from the launching intent; a missing port gives
        // 0.
        clientThread = new ClientThread(this.getIntent().getStringExtra("IPADDRESS"), this.getIntent().getStringExtra("USERNAME"), this.getIntent().getIntExtra("PORTNUMBER", 0));
        clientThread.setDaemon(true);

        // Created on the UI thread, so every message runs there in the order the listener posted
        // it.
        packetHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                synchronized (this) {
                    switch (msg.what) {
                        // Drains syncQueue, replaying each remote point with that user's engine
                        // for the tool penTypeMap gives. Each point is mapped to the screen with
                        // computePosition, wrapped in a MotionEvent stored per user, and started,
                        // moved or ended on the engine. A null head is dropped, as are points with
                        // an out-of-range user or any other action.
                        case -1: {
                            synchronized (this) {
                                while (syncQueue.size() > 0) {
                                    if (syncQueue.peek() != null) {
                                        switch (syncQueue.peek().getAction()) {
                                            case MotionEvent.ACTION_DOWN: {  /** ACTION_DOWN **/
                                                jPos = syncQueue.poll();
                                                if (!isValidUserId(jPos.getUserId())) break;
                                                MyLog.e("DEBUG", "down, x: " + jPos.getX() + " y:" + jPos.getY());
                                                separatedPenType = penTypeOf(jPos.getUserId());

                                                float xPos, yPos;
                                                // computePosition reads aspectState itself, so the
                                                // result already follows the page orientation.
                                                if (aspectState == 0) {
                                                    xPos = (int) computePosition(jPos.getX(), jPos.getY(), 0);
                                                    yPos = (int) computePosition(jPos.getX(), jPos.getY(), 1);
                                                } else {
                                                    xPos = (int) computePosition(jPos.getX(), jPos.getY(), 0);
                                                    yPos = (int) computePosition(jPos.getX(), jPos.getY(), 1);
                                                }

                                                // The event keeps only the point and the action; its
                                                // times are the current uptime, not the remote ones.
                                                motionArr[jPos.getUserId()] = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, xPos, yPos, 0);
                                                switch (separatedPenType) {
                                                    case 0:
                                                        break;
                                                    case 1: {
                                                        try {
                                                            penMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                            // A dot marks the start of a stroke. Its radius is
                                                            // 0.54 times the engine's width, with a floor of 1:
                                                            // width 1 gives 0.54, raised to 1.0, and width 10
                                                            // gives 5.4.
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
                                                        eraserMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                        eraserExMap.get("" + jPos.getUserId()).penStart(motionArr[jPos.getUserId()]);
                                                        // Remote erasing clears both layers, with the erase
                                                        // flag true on both dots.
                                                        drawView.drawDot(xPos, yPos, 3, eraserMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f >= 1.0f ? eraserMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f : 1.0f, eraserMap.get("" + jPos.getUserId()).getColor(), true);
                                                        drawView.drawDot(xPos, yPos, 2, eraserExMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f >= 1.0f ? eraserExMap.get("" + jPos.getUserId()).getStrokeWidth() * 0.54f : 1.0f, eraserExMap.get("" + jPos.getUserId()).getColor(), true);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_MOVE: {  /** ACTION_MOVE **/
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
                                                                // The engine returns the dirty rectangle, and only
                                                                // that area is redrawn.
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
                                                        // The eraser invalidates the whole view because it
                                                        // changed two layers.
                                                        drawView.invalidate();
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_UP: {  /** ACTION_UP **/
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
                                        // After a handled action the loop continues at once; the
                                        // poll below runs only for a null head.
                                        continue;
                                    }
                                    syncQueue.poll();
                                }
                                MyLog.i("QLOGMOVE", "패킷 언락. " + syncQueue.size());
                                // syncKey goes back to false only after the queue is cleared, so
                                // the listener posts a fresh drain for the next point it queues.
                                syncQueue.clear();
                                syncKey = false;
                            }
                            break;
                        }
                        // Background page image. The first 16 bytes of the packet are a header and
                        // are skipped, so the image data starts at offset 16. If the first decode
                        // throws or gives no bitmap, the current background stays as it is.
                        case 2: { // packet B, 배경화면
                            byte[] packetFile = (byte[]) msg.obj;
                            try {
                                receivedBm = BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            } catch (Exception e) {
                                break;
                            }
                            if (receivedBm == null)
                                break;

                            drawView.clearBgImage();

                            // A second decode with inJustDecodeBounds reads only the size into
                            // Lib.OPTION. The flags are restored afterwards because the full
                            // decodes share Lib.OPTION.
                            Lib.OPTION.inJustDecodeBounds = true;
                            Lib.OPTION.inScaled = false;
                            BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            receivedBmBgXsize = Lib.OPTION.outWidth;
                            receivedBmBgYsize = Lib.OPTION.outHeight;
                            Lib.OPTION.inJustDecodeBounds = false;
                            Lib.OPTION.inScaled = true;

                            // A page wider than it is tall is shown rotated 90 degrees
                            // (aspectState 1), with its height across the screen width. Example: a
                            // 1000 × 800 page on a 720 × 1280 area gives 800/1000 = 0.8 > 0.5625,
                            // so the rate is 720/800 = 0.9. The page scales to 900 × 720, rotates
                            // to 720 × 900, and sits at x 0, y 640 − 450 = 190.
                            if (receivedBmBgXsize > receivedBmBgYsize) {
                                aspectState = 1;
                                if ((float) receivedBmBgYsize / (float) receivedBmBgXsize > (float) displayWidth / (float) displayHeight) {
                                    zoomRateForData = (float) displayWidth / (float) receivedBmBgYsize;
                                    zoomRateReverseForData = (float) receivedBmBgYsize / (float) displayWidth;
                                } else {
                                    zoomRateForData = (float) displayHeight / (float) receivedBmBgXsize;
                                    zoomRateReverseForData = (float) receivedBmBgXsize / (float) displayHeight;
                                }
                                try {
                                    // If scaling throws, the old background has already been
                                    // cleared above and nothing new is drawn.
                                    receivedBm = Bitmap.createScaledBitmap(receivedBm, (int) (receivedBmBgXsize * zoomRateForData), (int) (receivedBmBgYsize * zoomRateForData), false);
                                } catch (Exception e) {
                                    break;
                                }
                                Matrix matrix = new Matrix();
                                matrix.setRotate(90);
                                receivedBm = Bitmap.createBitmap(receivedBm, 0, 0, receivedBm.getWidth(), receivedBm.getHeight(), matrix, false);
                                bgBmXpos = (displayWidth - receivedBm.getWidth()) / 2.0f;
                                // bgBmXpos and bgBmYpos also bound input: touches are clamped to
                                // the band from bgBmXpos to displayWidth − bgBmXpos and from
                                // bgBmYpos to displayHeight − bgBmYpos.
                                bgBmYpos = displayHeight / 2 - receivedBm.getHeight() / 2;

                            } else {
                                // An upright page fits whichever side limits first: if the page is
                                // relatively wider than the screen, its width fills displayWidth;
                                // otherwise its height fills displayHeight. A 600 × 1000 page on
                                // 720 × 1280 gives 0.6 > 0.5625, so the rate is 1.2, the image
                                // becomes 720 × 1200, and it sits at y 640 − 600 = 40.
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
                            // The scaled copy now belongs to drawView, and the field is dropped.
                            receivedBm = null;
                            System.gc();
                            break;
                        }
                        // Stroke layer image, decoded and fitted by the same rules as the
                        // background; it also rewrites aspectState and both zoom rates. Its
                        // arrival ends page loading: the first-load dialog closes, the drawing
                        // limit is set to the image, pageLock and the block overlay are lifted,
                        // and workDialog closes.
                        case 3: { // packet C, stroke
                            byte[] packetFile = (byte[]) msg.obj;
                            try {
                                receivedBm = BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            } catch (Exception e) {
                                break;
                            }
                            if (receivedBm == null)
                                break;

                            Lib.OPTION.inJustDecodeBounds = true;
                            Lib.OPTION.inScaled = false;
                            BitmapFactory.decodeByteArray(packetFile, 16, packetFile.length - 16, Lib.OPTION);
                            receivedStkXsize = Lib.OPTION.outWidth;
                            receivedStkYsize = Lib.OPTION.outHeight;
                            Lib.OPTION.inJustDecodeBounds = false;
                            Lib.OPTION.inScaled = true;

                            // These first values are replaced in both branches below.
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
                                receivedBm = Bitmap.createBitmap(receivedBm, 0, 0, receivedBm.getWidth(), receivedBm.getHeight(), matrix, false);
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

                            // Both drawing layers are cleared before the new stroke image goes on,
                            // so the previous page's ink and highlights do not remain.
                            drawView.clearStrokeImage();
                            drawView.clearHighlightImage();
                            drawView.drawImage(receivedBm, stkXpos, stkYpos);
                            if (xDialog != null)
                                xDialog.dismiss();
                            drawView.setRestrictLine(stkXpos, stkYpos, receivedBm.getWidth(), receivedBm.getHeight());
                            pageLock = false;
                            removeBlockDialog();
                            if(workDialog != null) workDialog.dismiss();
                            break;
                        }
                        // Applies the color in packetT bytes 5 to 8, read as A, R, G, B, to all
                        // four engines of the user in byte 9.
                        case 6: {
                            int separatedPenId = packetT[9];
                            if (!isValidUserId(separatedPenId)) break;
                            int A = Lib.byteArrayToInt(new byte[]{packetT[5]});
                            int R = Lib.byteArrayToInt(new byte[]{packetT[6]});
                            int G = Lib.byteArrayToInt(new byte[]{packetT[7]});
                            int B = Lib.byteArrayToInt(new byte[]{packetT[8]});

                            penMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            highMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            eraserMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            eraserExMap.get("" + separatedPenId).setColor(Color.argb(A, R, G, B));
                            break;
                        }
                        // Messages 7, 8 and 12 record the tool from the stored R, S and erase
                        // packets: byte 6 is the user, and the message picks 1, 2 or 3.
                        case 7: {
                            int separatedPenId = Lib.byteArrayToInt(new byte[]{packetR[6]});
                            penTypeMap.put(separatedPenId, 1);
                            break;
                        }
                        case 8: {
                            int separatedPenId = Lib.byteArrayToInt(new byte[]{packetS[6]});
                            penTypeMap.put(separatedPenId, 2);
                            break;
                        }
                        case 9: {
                            if (!isValidUserId(packetU[7])) break;
                            // Width is byte 5 plus byte 6 tenths: bytes 3 and 5 give 3.5.
                            float penSize = Lib.byteArrayToInt(new byte[]{packetU[5]}) + Lib.byteArrayToInt(new byte[]{packetU[6]}) / 10.0f;
                            penMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            highMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            eraserMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            eraserExMap.get("" + packetU[7]).setStrokeWidth(penSize);
                            break;
                        }
                        case 10: {
                            MyLog.i("IO", "PDF스트림 생성완료");
                            // arg1 1: the download failed and the document may hold only part of it.
                            Toast.makeText(MainActivity.this, getString(msg.arg1 == 0 ? R.string.str_pdf_receive_done : R.string.str_pdf_receive_fail), Toast.LENGTH_LONG).show();
                            // Once the PDF is complete or has failed, savePdfUri is cleared.
                            savePdfUri = null;
                            if(pDialog != null) pDialog.dismiss();
                            break;
                        }
                        case 12: {
                            int separatedPenId = Lib.byteArrayToInt(new byte[]{packetErase[6]});
                            penTypeMap.put(separatedPenId, 3);
                            break;
                        }
                        // Rebuilds the adapter over customRowCvArr so the list shows the row just
                        // added from a GU packet.
                        case 15: {    // packet 1
                            customRowAdapter = new CustomRowAdapter(customRowCvArr);
                            networkCv.getNetworkContentsCv().getLv().setAdapter(customRowAdapter);
                            break;
                        }
                        // The user in packetA's last byte starts with the pen tool.
                        case 16: {    // packet A
                            penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetA[packetA.length - 1]}), 1);
                            MyLog.v("PACKET", "packet A received.");
                            break;
                        }
                        // Resets a user: width 1 and black on all of that user's engines, then a
                        // GQ packet goes back to the server.
                        case 17: {   // packet E
                            MyLog.v("PACKET", "packet E received.");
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
                        // This client became master: popups close, and page navigation and the
                        // box's master items are enabled; calibration stays disabled unless a pen
                        // is connected.
                        case 20: {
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
                        // This client is no longer master: page navigation, the mouse pad and new
                        // page are disabled, watch mode ends and the network popup closes.
                        case 21: {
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
                            if (!forceClose) {
                                showDisconectedDialog(MainActivity.this, getString(R.string.str_disconnect_server_title), getString(R.string.str_disconnect_server_msg));
                            }
                            break;
                        }
                        // Server mode change from packetPM byte 4: watch mode and the network
                        // popup end, and the network item shows that mode's icon. Values outside 0
                        // to 3 leave the icon as it was but still go to setMode.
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
                        // Server lock from packetLD byte 4. Both values put up the block overlay,
                        // which sets all three locks; value 1 also closes popups and, for a client
                        // that is not master, shows the saving dialog. Other values change
                        // nothing.
                        case 23: {
                            synchronized (this) { // 네트워크모드에서 락된 상태 받음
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
                        // Unlock: the overlay goes, all three locks are released whatever set
                        // them, and any waiting dialogs close.
                        case 24: {
                            synchronized (this) {   // 락걸려있던 상태 해제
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
                        // Download progress in KB: 51200 of 204800 bytes shows 50 KB / 200 KB and
                        // (50 × 100) / 200 = 25 %. While totalByte is under 1024 the divisor is 0;
                        // the ArithmeticException is caught and only logged, so the message stays
                        // as it was.
                        case 26: {
                            synchronized (this) {
                                if(pDialog != null) {
                                    try {
                                        pDialog.setMessage(getString(R.string.str_progress_download_pdf_msg) + currentByte / 1024 + " KB / " + totalByte / 1024 + " KB\n\n( " + (currentByte / 1024 * 100) / (totalByte / 1024) + " % )" );
                                    } catch (Exception e) {
                                        MyLog.e("LCK", "0으로 나누거나 0을 나누었다. : currentByte : " + currentByte + " totalByte : " + totalByte);
                                    }
                                }
                                break;
                            }
                        }
                        // Server error code in packetERR byte 4. Every code releases pageLock.
                        // Codes 10 and 11 mean no previous or next page, 2 a failed save, 3
                        // nothing to download (the target document is deleted), and 12 a busy
                        // server. Any other code shows a dialog whose button ends the process.
                        case 25: {
                            synchronized (this) {
                                pageLock = false;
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
                        // Password check: any password dialog still open is replaced by one that
                        // expects jinContent.
                        case 27: {
                            if (certDrg != null) certDrg.dismiss();
                            certDrg = checkCertifiedUserDialog(MainActivity.this, getString(R.string.str_check_pwd_title), getString(R.string.str_check_pwd_msg), jinContent);

                            break;
                        }
                    }
                    super.handleMessage(msg);
                }
            }
        };
        // Started once packetHandler exists: the listener posts the server's first packets to it.
        clientThread.start();

        // Finger input. In zoom mode every touch goes to drawView's zoom handling. Otherwise
        // touches are ignored while a pen is connected, drawing is locked or watch mode is on. The
        // event first passes through drawView.updateTouchEvent, then every point, historical and
        // current, is clamped into the page band before it is drawn and sent.
        drawView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(isZoomMode) {
                    drawView.setZoomTouchEvent(e);
                    return true;
                } else {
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

                            // Clamping example with bgBmXpos 0, bgBmYpos 190 on a 720 × 1280 area:
                            // a point at (−5, 100) becomes (0, 190), and one at (730, 1200)
                            // becomes (720, 1090).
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

                            // The rebuilt event starts at the first historical point; the
                            // remaining history and the current point are appended with addBatch,
                            // so every sample stays in order.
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
                                // Historical pressure, size and meta state are kept; only the
                                // positions change.
                                event.addBatch(
                                        event_extra.getHistoricalEventTime(i),
                                        historyXpos,
                                        historyYpos,
                                        event_extra.getHistoricalPressure(i),
                                        event_extra.getHistoricalSize(i),
                                        event_extra.getMetaState());
                            }
                            // The current point is read again and clamped for the final batch
                            // entry.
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

                            event.addBatch(event_extra.getEventTime(),
                                    extraXpos,
                                    extraYpos,
                                    event_extra.getPressure(),
                                    event_extra.getSize(),
                                    event_extra.getMetaState());
                        } else {
                            // Without history, an in-bounds event is copied whole and an
                            // out-of-bounds one is rebuilt at the clamped point.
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
                        // Drawing and sending also need isWritable, which only the server's
                        // permission packet sets.
                        if (extraYpos >= bgBmYpos && extraYpos <= displayHeight - bgBmYpos) {
                            if (isWritable) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {  /** ACTION_DOWN **/
                                        // A touch that starts while a popup is open only closes
                                        // that popup; no stroke starts and nothing is sent.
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
                                                eraserEngine.penStart(event);
                                                eraserEngineHigh.penStart(event);
                                                // Local dots use 0.51 times the stroke size, with a
                                                // floor of 1; size 10 gives a radius of 5.1.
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
                                        // Eraser strokes go out with isERS true, which sends tool
                                        // value 2 instead of 1.
                                        if (PenToolValue.penState != 3) {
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

            // Marks the USB pen connected, gives the service mHandler, and starts the device
            // chosen by the permission reply.
            public void onServiceConnected(ComponentName className, IBinder service) {
                PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
                usbReceiverService = ((USBReceiverService.LocalBinder) service).getService();
                usbReceiverService.setHandler(mHandler);
                usbReceiverService.startDevice(mDevice);
            }

            public void onServiceDisconnected(ComponentName className) {
            }
        };

        // super.onCreate runs only after the view tree, handlers and ClientThread are set up.
        super.onCreate(savedInstanceState);

        // Attaches the action listener only if that pen controller already reports a connection;
        // onBTPenConnected calls it again when such a pen connects.
        initFbActionCtrl();
    }

	/**
	 * Shows the password dialog that gates use of the screen. Empty or wrong input dismisses it
	 * and opens a fresh one with the same key in its place, so certDrg always refers to the dialog
	 * currently on screen. Cancel ends the whole process.
	 */
	private PasswordCheckDialog checkCertifiedUserDialog(final Context context, String title, String message, final String ignitionKey) {
		certDrg = new PasswordCheckDialog(context, title, message, 0, 1);
		certDrg.setOnPopupBtnClickListener(new PasswordCheckDialog.OnPopupBtnClickListener() {
			@Override
			public void onOkBtnClick(String inputString) {
				if (inputString.length() != 0) {
					if (inputString.equals(ignitionKey)) {
						Toast.makeText(context, getString(R.string.str_check_pwd_done_msg), Toast.LENGTH_SHORT).show();
						certDrg.dismiss();
						certDrg = null;
					} else {
						Toast.makeText(context, getString(R.string.str_check_pwd_wrong_msg), Toast.LENGTH_SHORT).show();
						certDrg.dismiss();
						certDrg = null;
						// Wrong input: a new dialog with the wrong-password text and the same key
						// takes its place. The recursive call assigns certDrg itself, and this
						// assignment stores the same object.
						certDrg = checkCertifiedUserDialog(MainActivity.this, getString(R.string.str_check_pwd_title), getString(R.string.str_check_pwd_wrong_msg), ignitionKey);
					}
				} else {
					// Empty input: the same replacement, with the not-entered message.
					certDrg.dismiss();
					certDrg = null;
					certDrg = checkCertifiedUserDialog(MainActivity.this, getString(R.string.str_check_pwd_title), getString(R.string.str_check_pwd_pwd_not_input_msg), ignitionKey);
				}
			}

			@Override
			public void onCancelBtnClick() {
				System.exit(0);
			}
		});

		certDrg.show();
		return certDrg;
	}

	// aspect state 0 and 1 map the point onto the background bitmap; other states return it unchanged
	private float computePosition(float pageX, float pageY, int posFlag) {
		// For any aspectState other than 0 or 1, the point comes back with x and y swapped.
		float xPos = pageY;
		float yPos = pageX;

		// State 0 scales and offsets: page (100, 200) with rate 1.2 and offset (0, 40) maps to
		// (120, 280).
		if (aspectState == 0) {
			xPos = bgBmXpos + pageX * zoomRateForData;
			yPos = bgBmYpos + pageY * zoomRateForData;
		} else if (aspectState == 1) {
			yPos = pageX * zoomRateForData + bgBmYpos;
			xPos = displayWidth - bgBmXpos - pageY * zoomRateForData;
		}

		if (posFlag == 0) {
			return xPos;
		} else {
			return yPos;
		}
	}

	/**
	 * Opens the system picker to create a PDF named "pdf-" plus the current time in the format
	 * str_file_date_time_format gives. isOnPauseAlive is set first, because the picker pauses this
	 * activity and onPause would otherwise close the connection and end the process.
	 */
	private void openSaveDialog() {
		isOnPauseAlive = true;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		SimpleDateFormat mFormat = new SimpleDateFormat(getString(R.string.str_file_date_time_format));

		String fileName = "pdf-" + mFormat.format(calendar.getTime());

		String fullName = fileName + ".pdf";
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_TITLE, fullName);
		startActivityForResult(intent, REQ_CODE_FOR_PDF_FILE_SAVE);
	}

	/**
	 * Releases what the page holds: sets the listener's stop flag, recycles the working bitmap if
	 * it is still alive, clears all three drawView layers and drops the last image packet. The
	 * socket stays open; doClose closes it.
	 */
	private void resourceNeutralizing() {
		if (clientPacketListener != null)
			clientPacketListener.stopPacketListener();

		if (receivedBm != null) {
			if (!receivedBm.isRecycled()) {
				receivedBm.recycle();
			}
			receivedBm = null;
		}

		drawView.clearBgImage();
		drawView.clearHighlightImage();
		drawView.clearStrokeImage();
		packetX = null;
		System.gc();
	}

	/**
	 * iconId is used as the drawable resource id for the icon. The dialog cannot be cancelled, so
	 * only its buttons close it. Exit releases resources and then posts message 0 to exitHandler
	 * after delayTime ms. Cancel only closes the dialog.
	 */
	private AlertDialog.Builder getExitDialog(final Context context, String title, String message, int iconId, final long delayTime) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setCancelable(false);
		mDialog.setIcon(getResources().getDrawable(iconId));
		mDialog.setPositiveButton(getString(R.string.str_exit_connect_exit_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resourceNeutralizing();
				// exitHandler runs message 0 after delayTime ms; the callers shown pass 500.
				exitHandler.sendEmptyMessageDelayed(0, delayTime);
			}
		});
		mDialog.setNegativeButton(getString(R.string.str_exit_connect_cancel_btn), null);
		return mDialog;
	}

	/**
	 * Shown by message 999 when the listener's read fails outside a deliberate exit. OK releases
	 * resources and returns to LogoActivity after 500 ms; unlike getExitDialog this one is
	 * cancellable, and cancelling runs no action.
	 */
	private AlertDialog showDisconectedDialog(final Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_disconnect_server_ok_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resourceNeutralizing();
				exitHandler.sendEmptyMessageDelayed(0, 500);
			}
		});
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
		return mDialog.show();
	}

	/**
	 * Fills pdfCustomRowArr with one row per entry of the directory at path, reusing the list if
	 * it exists. An empty or missing directory gives a single placeholder row with no path, and a
	 * missing one also shows a toast.
	 */
	private void makePdfCustomRowArr(String path) {
		File file = new File(path);
		if (pdfCustomRowArr == null) {
			pdfCustomRowArr = new ArrayList<PdfCustomRowCv>();
		} else {
			pdfCustomRowArr.clear();
		}

		float cvHeight = Lib.floatRatio(context, false, 20.0f);

		// ArrayList<PdfCustomRowCv> 만들기
		if (file.exists()) {
			File[] fileList = file.listFiles();

			if (fileList != null && fileList.length > 0) {
				for (File f : fileList) {
					// Each row shows the entry's name and keeps its absolute path; subdirectories
					// are listed too.
					pdfCustomRowArr.add(new PdfCustomRowCv(context, f.getName(), f.getAbsolutePath(), R.drawable.pdficon, cvHeight, 0xff333333));
				}
			}

			if (pdfCustomRowArr.size() == 0) {
				pdfCustomRowArr.add(new PdfCustomRowCv(context, getString(R.string.str_pdf_file_list_no_file_msg), null, R.drawable.nothing, cvHeight, 0xff333333));
			}
		} else {
			Toast.makeText(MainActivity.this, getString(R.string.str_pdf_file_list_no_file_msg), Toast.LENGTH_SHORT).show();

			if (pdfCustomRowArr.size() == 0) {
				pdfCustomRowArr.add(new PdfCustomRowCv(context, getString(R.string.str_pdf_file_list_no_file_msg), null, R.drawable.nothing, cvHeight, 0xff333333));
			}
		}
	}

	/**
	 * The master's save choice: request sends the save request (RQSV) and waits in workDialog for
	 * the server; download takes the same picker path as a non-master. Both buttons dismiss
	 * through selectWorkDialog, which the caller assigns from the return value before any click
	 * can arrive.
	 */
	private AlertDialog showSelectSaveDialog(final Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_save_task_close_btn), null);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

		LinearLayout baseLayout = Lib.getLinearLayout(context, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0, false, null);

		Button request = new Button(context);
		request.setText(getString(R.string.str_save_task_request_save));
		request.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PacketWork.sendPacketRQSV((byte) -86, (byte) 55, (byte) 87, (byte) 119, bsos);
				Toast.makeText(MainActivity.this, getString(R.string.str_save_task_request_save_sent_msg), Toast.LENGTH_SHORT).show();

				workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_progress_request_save_title), getString(R.string.str_progress_request_save_msg));

				selectWorkDialog.dismiss();
			}
		});

		Button download = new Button(context);
		download.setText(getString(R.string.str_save_task_request_download));
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkPermission(REQ_CODE_FOR_STORAGE_PERMISSION);
				selectWorkDialog.dismiss();

			}
		});

		baseLayout.addView(request);
		baseLayout.addView(download);

		mDialog.setView(baseLayout);
		return mDialog.show();
	}

	/**
	 * The master's delete choice: one button sends an F packet for the page and the other the
	 * server clear request. Both dismiss through showMasterTrashDialog, which the caller assigns
	 * from the return value.
	 */
	private AlertDialog showSelecTrashDialog(Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_delete_task_close_btn), null);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

		LinearLayout baseLayout = Lib.getLinearLayout(context, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0, false, null);

		Button trashBtn = new Button(context);
		trashBtn.setText(getString(R.string.str_delete_task_delete_page));
		trashBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PacketWork.sendPacketF((byte) -86, (byte) -124, (byte) 33, (byte) -71, (byte) 65, bsos);
				showMasterTrashDialog.dismiss();
			}
		});

		Button clearBtn = new Button(context);
		clearBtn.setText(getString(R.string.str_delete_task_clear_page));
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PacketWork.sendPacketRequestServerClear((byte) -86, (byte) 101, (byte) 67, (byte) 33, bsos);
				showMasterTrashDialog.dismiss();
			}
		});

		baseLayout.addView(trashBtn);
		baseLayout.addView(clearBtn);

		mDialog.setView(baseLayout);
		return mDialog.show();
	}

	/**
	 * Removes the overlay and releases all three locks, but only when an overlay exists; with
	 * none, locks set elsewhere, such as pageLock during a page request, stay.
	 */
	private void removeBlockDialog() {
		if (progressFrame != null) {
			baseFrame.removeView(progressFrame);
			progressFrame.removeAllViews();
			progressFrame = null;
			pageLock = false;
			buttonLock = false;
			drawLock = false;
		}
	}

	/**
	 * Puts a dimmed full-screen frame with a spinner and a message over everything and sets all
	 * three locks. A second call while it is shown does nothing. The frame's touch listener
	 * returns true, so touches stop at the overlay.
	 */
	private void showBlockDialog(Context context) {
		if (progressFrame != null) {
			return;
		}
		pageLock = true;
		buttonLock = true;
		drawLock = true;

		progressFrame = new FrameLayout(context);
		progressFrame.setBackgroundColor(0xAA000000);
		FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		progressFrame.setLayoutParams(frameParam);

		ProgressBar proBar = new ProgressBar(context);
		FrameLayout.LayoutParams centerParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		proBar.setLayoutParams(centerParam);
		progressFrame.addView(proBar);

		TextView txt = new TextView(context);
		FrameLayout.LayoutParams txtParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		txtParam.topMargin = Lib.intRatio(context, false, 60);
		txt.setLayoutParams(txtParam);
		txt.setText(getString(R.string.str_progress_block_msg));
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.floatRatio(context, false, 20.0f));
		txt.setTextColor(Color.WHITE);
		progressFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}

		});
		progressFrame.addView(txt);

		baseFrame.addView(progressFrame);
	}

	/**
	 * Non-cancellable error dialog whose only button ends the process.
	 */
	private AlertDialog showDebugDialog(Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_server_error_close_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
		mDialog.setCancelable(false);
		return mDialog.show();
	}

	/**
	 * Sets up pen input for this visit. With no pen, or the USB pen, connected, it looks for the
	 * pen device among attached USB devices and, for the first match, registers mUsbReceiver and
	 * asks for permission; the reply arrives as the broadcast mUsbReceiver handles. It then
	 * registers for PenService events, registers mUsbReceiver if no request was made, and updates
	 * the palm pad, calibration item and pen callbacks.
	 */
	@Override
	protected void onResume() {
		boolean askingUsbPermission = false;
		boolean permissionAsked = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MyLog.i("SYSTEM", "native heap size : " + String.valueOf(Debug.getNativeHeapSize()) + " native free heap size : " + String.valueOf(Debug.getNativeHeapFreeSize()) + " native allocated heap size : "
					+ String.valueOf(Debug.getNativeHeapAllocatedSize()));

			if (!PenControl.isPenConnected || PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
				mUsbReceiver = new BroadcastReceiver() {

					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if ("forui.android.OmniNote.USB_PERMISSION".equals(action)) {
							mDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							// Granted: the USB pen becomes the connected pen, and the service is
							// started and bound unless it is already running, so a repeated grant
							// does not bind again.
							if (mDevice != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
								PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
								isConnected(true); // palm pad hidden, calibration item enabled
								if (boxCv != null) {
									boxCv.invalidate();
								}
								if (!isServiceRunning(USBReceiverService.class)) {
									startService(new Intent(MainActivity.this, USBReceiverService.class));
									bindService(new Intent(MainActivity.this, USBReceiverService.class), mConnection, BIND_AUTO_CREATE);
								}
							} else {
								// Refused: no device is kept (isConnected(false) ends the app while
								// one is), and a pen LogoActivity marked connected at the USB launch
								// counts as not connected.
								mDevice = null;
								if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
									PenControl.penDisconnected();
									isConnected(false);
								}
							}
						}
					}
				};

				mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				deviceList = mUsbManager.getDeviceList();
				Iterator<UsbDevice> iter = deviceList.values().iterator();

				while (iter.hasNext()) {
					UsbDevice device = iter.next();
					int vendorID = device.getVendorId();
					int productID = device.getProductId();
					// Only the first device with these vendor and product ids is used; the loop
					// stops after asking for it.
					if (vendorID == 6952 && productID == 17946) {
						// Mutable, so the system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the
						// reply, and explicit, as Android 14 requires of a mutable PendingIntent.
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("forui.android.OmniNote.USB_PERMISSION").setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
						IntentFilter filter = new IntentFilter("forui.android.OmniNote.USB_PERMISSION");
						// an app-defined action, for which Android 14 requires an export flag
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
						else registerReceiver(mUsbReceiver, filter);
						mUsbManager.requestPermission(device, mPermissionIntent);
						askingUsbPermission = !mUsbManager.hasPermission(device);
						permissionAsked = true;
						break;
					}
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// 펜연결
				PenService.getInstance().registerReceiver(this, this);
				// Registered once: the pen's permission request above registered it already.
				if (!permissionAsked) {
					IntentFilter filter = new IntentFilter("forui.android.OmniNote.USB_PERMISSION");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
					else registerReceiver(mUsbReceiver, filter);
				}
			}
		}

		// Cleared on every resume, so the next pause closes the activity unless something sets the
		// flag again first; kept while the system's USB permission dialog is about to pause it.
		isOnPauseAlive = askingUsbPermission;
		// With a pen connected, the palm pad hides and calibration is enabled, and a non-USB pen
		// has its callbacks reset to this activity. A Bluetooth pen still being waited for also
		// gets its callbacks. Otherwise the palm pad shows and calibration is disabled.
		if (PenControl.isPenConnected) {
			palmpad.setVisibility(View.INVISIBLE);
			if (boxCv != null && boxCv.getCaliBoxItemCv() != null) {
				boxCv.getCaliBoxItemCv().setDisabled(false);
			}
			if (PenControl.currentConnectedPen != PenControl.PEN_TYPE.LEGATO) {
				PenService.getInstance().resetPenCallback(PenControl.currentConnectedPen);
			}
		} else if (PenControl.isWaitingPenConnect && (PenControl.waitingPen == PenControl.PEN_TYPE.EQUIL || PenControl.waitingPen == PenControl.PEN_TYPE.NEOLAB || PenControl.waitingPen == PenControl.PEN_TYPE.PENGEN)) {
			PenService.getInstance().resetPenCallback(PenControl.waitingPen);
		} else {
			palmpad.setVisibility(View.VISIBLE);
			if (boxCv != null && boxCv.getCaliBoxItemCv() != null) {
				boxCv.getCaliBoxItemCv().setDisabled(true);
			}
		}
		super.onResume();
	}

	/**
	 * Unregisters from PenService and the USB receiver, stops the pen alive timer and closes the
	 * sleep dialog. Unless isOnPauseAlive is set, the connection is closed, and the process ends
	 * too, except when exitHandler is taking the user back to LogoActivity.
	 */
	@Override
	protected void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PenService.getInstance().unregisterReceiver(this);
			if (mUsbReceiver != null) {
				unregisterReceiver(mUsbReceiver);
				mUsbReceiver = null;
			}
		}

		PenService.getInstance().stopPenAliveTimer();
		if (penSleepInfoDialog != null) {
			penSleepInfoDialog.dismiss();
			penSleepInfoDialog = null;
		}
		if (!isOnPauseAlive) {
			doClose();
			if (!isBackToHome) {
				System.exit(0);
			}
		}
		super.onPause();
	}

	/**
	 * Tears the session down in order: forceClose first, so the listener's coming read failure
	 * stays silent; then the resources, the pen mode reset, the exit packet and the USB service;
	 * and last the streams and socket on PacketWork.SENDER. Any failure while closing ends the
	 * process.
	 */
	private void doClose() {
		forceClose = true;

		resourceNeutralizing();

		// Sets the pen mode back to 0, undoing the mode 1 that onCreate set for that pen type.
		if (PenControl.isPenConnected && PenControl.currentConnectedPen == PenControl.PEN_TYPE.PENGEN) {
			PenGenPenCtrl.mPenManager.penSetOpMode((byte) 0, new PenCommand.OnPenModeChangedListener() {
				@Override
				public void onResponse(short i) {

				}
			});
		}

		PacketWork.sendPacketExit((byte) -86, (byte) -123, (byte) -103, (byte) -77, (byte) -1, bsos);
		// Unbinds and stops the USB service only when it is running.
		if (isServiceRunning(USBReceiverService.class)) {
			unbindService(mConnection);
			stopService(new Intent(MainActivity.this, USBReceiverService.class));
		}

		// The streams and the socket are closed on PacketWork's sending thread, after the exit
		// packet and every packet sent before it.
		PacketWork.SENDER.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (bsos != null) {
						bsos.close();
						bsos = null;
					}

					if (bsis != null) {
						bsis.close();
						bsis = null;
					}

					if (sos != null) {
						sos.close();
						sos = null;
					}

					if (sis != null) {
						sis.close();
						sis = null;
					}
				} catch (Exception ex) {
					MyLog.e("LCK", "socket close failed, " + ex.getMessage());
					System.exit(0);
				}

				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
					MyLog.e("LCK", "socket close failed, " + e.getMessage());
					System.exit(0);
				}
			}
		});

		// Releases the orientation tracking and the home-key receiver registered in onCreate.
		// doClose must run at most once, because unregistering homeKeyReceiver a second time
		// throws IllegalArgumentException.
		if (orientationEventListener != null) {
			orientationEventListener.disable();
		}

		unregisterReceiver(homeKeyReceiver);
	}

	/**
	 * 펜 이벤트를 수신한다.
	 */
	public void onPen(PenEvent e) {
		// Pen strokes are dropped while drawing is locked, while another page is being watched, or
		// before the server allows writing.
		if(drawLock || isWatchMode){
			return ;
		}
		if(!isWritable)
			return ;
		float x, y;
		// motEvents[0] holds the points clamped to the page band and is sent to the server;
		// motEvents[1] holds the same points, mirrored when the screen is reversed with the USB
		// pen, and is what gets drawn.
		MotionEvent[] motEvents = makeEventsForPenEvent(e);
		MotionEvent motionEvent = motEvents[0];
		MotionEvent newEvt = motEvents[1];

		x = newEvt.getX();
		y = newEvt.getY();
		Rect dirty = null;
		// PenEvent actions are compared with KeyEvent.ACTION_DOWN and ACTION_UP, which have the
		// same values, 0 and 1, as the MotionEvent constants.
		switch (e.getAction()) {
			case KeyEvent.ACTION_DOWN:
				// A pen touch closes every popup and still draws, unlike a finger touch, which
				// only closes the popup.
				if (penSelecterShown) {
					penSelecterShown = false;
					baseFrame.removeView(penSelectorCv);
				}
				if(colorPickerShown){
					colorPickerShown = false;
					baseFrame.removeView(colorPickerCv);
				}
				if(boxShown){
					boxShown = false;
					baseFrame.removeView(boxCv);
				}
				if(networkShown){
					networkShown = false;
					baseFrame.removeView(networkCv);
				}
				switch (PenToolValue.penState) {
					case 1: //펜 상태
						pencilEngine.penStart(newEvt);
						drawView.drawDot(x, y, 3, PenToolValue.penStrokeSize * 0.51f >= 1 ? PenToolValue.penStrokeSize * 0.51f : 1, PenToolValue.penColorValue, false);
						break;
					case 2: //하이라이터
						highlightEngine.penStart(newEvt);
						drawView.drawDot(x, y, 2, PenToolValue.highlightStrokeSize * 0.51f >= 1 ? PenToolValue.highlightStrokeSize * 0.51f : 1, PenToolValue.highlightColorValue, false);
						break;
					case 3: // 지우개 상태
						drawView.setShowEraserIndicator(true);
						drawView.setEraserIndicatorPos(x, y);
						eraserEngine.penStart(newEvt);
						eraserEngineHigh.penStart(newEvt);
						drawView.drawDot(x, y, 3, PenToolValue.eraserStrokeSize * 0.51f >= 1 ? PenToolValue.eraserStrokeSize * 0.51f : 1, PenToolValue.eraserColorValue, true);
						drawView.drawDot(x, y, 2, PenToolValue.eraserStrokeSize * 0.51f >= 1 ? PenToolValue.eraserStrokeSize * 0.51f : 1, PenToolValue.eraserColorValue, true);
						break;
				}


				// The eraser is sent with the secondary tool value, 2; every other tool is sent
				// with 1.
				sendCoordDataForSmartPen(motionEvent, (PenToolValue.penState == 3 ? true : false));
				break;
			case MotionEvent.ACTION_MOVE:
				switch (PenToolValue.penState) {
					case 1: //펜 상태
						dirty = pencilEngine.penMove(newEvt);
						drawView.invalidate(dirty);
						break;
					case 2: //하이라이터
						dirty = highlightEngine.penMove(newEvt);
						drawView.invalidate(dirty);
						break;
					case 3: // 지우개 상태
						drawView.setEraserIndicatorPos(x, y);

						dirty = eraserEngine.penMove(newEvt);
						drawView.invalidate(dirty);
						dirty = eraserEngineHigh.penMove(newEvt);
						drawView.invalidate(dirty);
						break;
				}
				sendCoordDataForSmartPen(motionEvent, (PenToolValue.penState == 3 ? true : false));
				break;
			case KeyEvent.ACTION_UP:
				switch (PenToolValue.penState) {
					case 1: //펜 상태
						dirty = pencilEngine.penEnd(newEvt);
						drawView.invalidate(dirty);
						break;
					case 2: //하이라이터
						dirty = highlightEngine.penEnd(newEvt);
						drawView.invalidate(dirty);
						break;
					case 3:
						drawView.setShowEraserIndicator(false);
						drawView.setEraserIndicatorPos(x, y);

						dirty = eraserEngine.penEnd(newEvt);
						drawView.invalidate(dirty);
						dirty = eraserEngineHigh.penEnd(newEvt);
						drawView.invalidate(dirty);
						break;
				}
				sendCoordDataForSmartPen(motionEvent, (PenToolValue.penState == 3 ? true : false));
				break;
		}
	}

	/**
	 * Receives the pen connection state. Losing the connection while the remembered device is the
	 * USB pen stops the USB service and ends the process. In every other case only the palm pad
	 * and the calibration item change, following PenControl.isPenConnected.
	 */
	@Override
	public void isConnected(boolean connect) {
		if(!connect){
			if(mDevice != null){
				if(mDevice.getVendorId() == 6952 && mDevice.getProductId() == 17946){
					if(isServiceRunning(USBReceiverService.class)){
						unbindService(mConnection);
						stopService(new Intent(MainActivity.this, USBReceiverService.class));
					}

					System.exit(0);

				}
			}
		}
		// The palm pad stays hidden and calibration offered while a pen is connected.
		if(PenControl.isPenConnected){
			palmpad.setVisibility(View.INVISIBLE);
		}else{
			palmpad.setVisibility(View.VISIBLE);
		}
		if (boxCv != null && boxCv.getCaliBoxItemCv() != null) {
			boxCv.getCaliBoxItemCv().setDisabled(!PenControl.isPenConnected);
		}
	}


	/**
	 * Scans all running services for the class name; used to decide whether the USB service needs
	 * starting, or unbinding and stopping.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo s : services) {
			if (serviceClass.getName().equals(s.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	//### 이 하단부터는 기타 이벤트 및 함수 처리 ###//

	//### Android OS 이벤트 처리 ###//
	/**
	 * Backkey 처리
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: //연결화면뷰가 있으면 닫고, 그렇지 않으면 종료 팝업을 띄운다.
				// Closing the origin view registers this activity for pen events again, as the
				// origin view's own close listener does.
				if (originViewBase != null) {
					originViewBase.close();
					originViewBase = null;
					PenService.getInstance().registerReceiver(this, this);
				}
				else
					getExitDialog(this, getString(R.string.str_exit_connect_title), getString(R.string.str_exit_connect_msg), android.R.drawable.ic_dialog_info, 500).show();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 시스템에서 메모리가 부족한 상황이 생겼을 때 호출된다.
	 */
	@Override
	public void onLowMemory() {
		Toast.makeText(this, getString(R.string.str_memory_error_msg), Toast.LENGTH_LONG).show();
		super.onLowMemory();
	}

	/**
	 * 블루투스를 이용한 스마트펜이 연결되었을때
	 */
	@Override
	public void onBTPenConnected(PEN_TYPE type) {
		// Each connected type shows an info dialog, hides the palm pad and enables calibration.
		// Two of the types also create PointManager if it does not exist yet, and one of them
		// attaches the action listener through initFbActionCtrl.
		if (type == PEN_TYPE.EQUIL) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_equil_pen_connected));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
		} else if (type == PEN_TYPE.NEOLAB) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_neolab_pen_connected));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
			if (PointManager.getPointManager() == null) {
				new PointManager(context);
			}
			initFbActionCtrl();
		} else if (type == PEN_TYPE.PENGEN) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_pengen_pen_connected_msg));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
			if (PointManager.getPointManager() == null) {
				new PointManager(context);
			}
		}
	}

	/**
	 * 블루투스를 이용한 스마트펜이 연결해제되었을때
	 */
	@Override
	public void onBTPenDisconnected(PEN_TYPE type) {

		// A disconnect shows the palm pad again and disables calibration; for one type the work is
		// posted with runOnUiThread before it touches views.
		if (type == PEN_TYPE.EQUIL) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_equil_pen_disconnected));
			palmpad.setVisibility(View.VISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(true);
		} else if (type == PEN_TYPE.NEOLAB) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_neolab_pen_disconnected));
			palmpad.setVisibility(View.VISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(true);
		} else if (type == PEN_TYPE.PENGEN) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UtilDialog.showInfoDialog(context, null, getString(R.string.str_pengen_pen_disconnected_msg));
					palmpad.setVisibility(View.VISIBLE);
					boxCv.getCaliBoxItemCv().setDisabled(true);
				}
			});
		}
	}

	/**
	 * 스마트펜이 Sleep 상태로 진입했을때 알려준다.
	 */
	@Override
	public void onPenSleep() {
		// Ignored while finishing. The dialog is created once and shown again on later calls;
		// cancelling it informs PenService.
		if (isFinishing()) return;
		if (this.penSleepInfoDialog == null) {
			penSleepInfoDialog = new PenSleepInfoDialog(context);
			penSleepInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					PenService.getInstance().canceledPenSleepDialog();
				}
			});
			penSleepInfoDialog.show();
		}
		else {
			penSleepInfoDialog.show();
		}
	}

	/**
	 * 펜 Sleep 안내 다이얼로그를 닫는다.
	 */
	@Override
	public void onClosePenSleepAction() {
		if (this.penSleepInfoDialog != null) {
			penSleepInfoDialog.dismiss();
			penSleepInfoDialog = null;
		}
	}


	//### 기타 기능 메소드  ###//
	/**
	 * 펜 정보를 초기화하는 함수
	 */
	private void penSettingInit() {
		// Resets the tool to the pen and sends the server its R (tool), T (color) and U (width)
		// packets, in that order. The width is sent as size × 800 / displayWidth without
		// truncation: size 9 on a 720 px display sends 10.0, and size 5 sends 5.555.
		PenToolValue.penState = 1;
		// The slider position is the stroke size divided by 1.7857143, and onChangedPenRadius
		// multiplies by the same number, so size 5 shows as 2.8 and 2.8 gives 5 back.
		penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize / 1.7857143F);
		penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize / 1.7857143F);
		itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.penColorValue);
		colorByteArr = Lib.intToByteArray(PenToolValue.penColorValue);
		PacketWork.sendPacketR((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 1, PenToolValue.penState, bsos);
		PacketWork.sendPacketT((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 2, colorByteArr[0], colorByteArr[1], colorByteArr[2], colorByteArr[3], bsos);
		PacketWork.sendPacketU((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 3, (PenToolValue.penStrokeSize * 800.0f / (float) displayWidth) * 10.0f / 10.0f, bsos);
	}

	//아이템들 각도 돌리기
	private void rotateItems(int degree) {
		// Turns each tool bar icon and each built popup by degree (0 for portrait, 90 for
		// landscape) and moves the popups to that orientation's position; popups not built yet are
		// skipped.
		itemContanerCv.getPrevItemCv().setRotation(degree);
		itemContanerCv.getNextItemCv().setRotation(degree);
		itemContanerCv.getHomeItemCv().setRotation(degree);
		itemContanerCv.getPenItemCv().setRotation(degree);
		itemContanerCv.getColorItemCv().setRotation(degree);
		itemContanerCv.getBoxItemCv().setRotation(degree);
		itemContanerCv.getNetworkItemCv().setRotation(degree);
		itemContanerCv.getZoomItemCv().setRotation(degree);



		if (penSelectorCv != null) {
			penSelectorCv.setViewPosition(Lib.intRatio(context, true, degree == 0 ? 280 : 265), Lib.intRatio(context, false, degree == 0 ? 100 : 200));
			penSelectorCv.setRotation(degree);
		}
		if (colorPickerCv != null) {
			colorPickerCv.setViewPosition(Lib.intRatio(context, true, 400), Lib.intRatio(context, false, 100));
			colorPickerCv.setRotation(degree);
		}
		if (boxCv != null) {
			boxCv.setViewPosition(Lib.intRatio(context, true, degree == 0 ? 340 : 400), Lib.intRatio(context, false, degree == 0 ? 100 : 250));
			boxCv.setRotation(degree);
		}
		if (networkCv != null) {
			networkCv.setViewPosition(Lib.intRatio(context, true, degree == 0 ? 350 : 220), Lib.intRatio(context, false, degree == 0 ? 100 : 30));
			networkCv.setRotation(degree);
		}
		if (mouseCv != null) {
			mouseCv.setMouseBtnRotate(degree);
		}
	}

	/**
	 * 마지막 사용한 펜 속성 정보
	 */
	@Override
	public void onPenType(final int type, int penColor, float penSize) {
		// Receives the smart pen's last tool, color and width. For the pen (1), each value that
		// differs is applied and sent: R for the tool, U for the width, T for the color. For the
		// eraser (3), tool and width are handled the same way, and the eraser color is shown but
		// not sent. Other types do nothing.
		switch (type) {
			case 1: // 펜 상태 처리
				if (PenToolValue.penState != (byte) type) {
					PenToolValue.penState = (byte) type;
					itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_pencil);
					PacketWork.sendPacketR((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 1, PenToolValue.penState, bsos);
				}
				if (PenToolValue.penStrokeSize != penSize) {
					PenToolValue.penStrokeSize = penSize;
					pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);
					penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize / 1.7857143F);
					penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize / 1.7857143F);
					// The width is sent truncated to a whole number: size 5 on a 720 px display
					// gives 5.555, cast to 5, times 10 divided by 10, so 5.0.
					PacketWork.sendPacketU((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 3, (float) ((int) (penSize * 800.0f / (float) displayWidth) * 10) / 10.0f, bsos);
				}
				if (PenToolValue.penColorValue != penColor) {
					currentRectColor = penColor;
					itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);
					colorByteArr  = Lib.intToByteArray(currentRectColor);
					pencilEngine.setColor(currentRectColor);
					PenToolValue.penColorValue = currentRectColor;
					colorPickerCv.setSelectedColorIndex(colorPickerCv.getColorIndexByColor(currentRectColor));

					colorByteArr  = Lib.intToByteArray(penColor);
					PacketWork.sendPacketT((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 2, colorByteArr[0], colorByteArr[1], colorByteArr[2], colorByteArr[3], bsos);

				}
				break;
			case 3: // 지우개 상태 처리
				if (PenToolValue.penState != (byte) type) {
					PenToolValue.penState = (byte) type;
					itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_eraser);
					PacketWork.sendPacketR((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 1, PenToolValue.penState, bsos);
				}
				if (PenToolValue.eraserStrokeSize != penSize) {
					PenToolValue.eraserStrokeSize = penSize;
					eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
					eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
					penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.eraserStrokeSize / 1.7857143F);
					penSelectorCv.setCircleRadius(PenToolValue.eraserStrokeSize / 1.7857143F);
					PacketWork.sendPacketU((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 3, (float) ((int) (penSize * 800.0f / (float) displayWidth) * 10) / 10.0f, bsos);
				}
				colorPickerCv.setSelectedColorIndex(eraserSelectedColorIdx);
				itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.eraserColorValue);
				colorByteArr = Lib.intToByteArray(PenToolValue.eraserColorValue);
				break;
		}
	}

	/**
	 * 마스터일 때 서버에 다음 페이지를 요청한다.
	 */
	@Override
	public void onPageNaviAction(int state) {
		// Handles only state 1, the next page. For a master with no page request pending, it locks
		// paging, shows the wait dialog and sends the same H packet as forceMoveToNextPage,
		// written here as signed byte values. The stroke image or an error reply releases the
		// lock.
		if(state == 1){
			if(isMaster){
				if(!pageLock){
					pageLock = true;
					workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_wait_title), getString(R.string.str_wait_msg));
					MyLog.i("IO","서버에 다음 페이지 요청 패킷을 보낸다.");
					PacketWork.sendPacketH((byte) -86, (byte) -87, (byte) -107, (byte) 22, (byte) 3, bsos);
				}
			}
		}
	}

	/**
	 * 화면을 터치하는 경우 좌표 값을 서버에 전송한다.
	 *
	 * @param e     화면 터치에 대한 MotionEvent
	 * @param isERS true이면 타입값 2, false이면 타입값 1로 전송
	 */
	private void sendCoordData(MotionEvent e, boolean isERS){
		// Converts a touch batch to server page coordinates and sends one J packet per point: each
		// historical point with first argument false, then the current point with true. The type
		// follows the action: 1 down, 2 move, 3 up; any other action sends type 0.
		int type = 0;
		float x = 0, y = 0;
		switch(e.getAction()){
			case MotionEvent.ACTION_DOWN: type=1; break;	//초기화
			case MotionEvent.ACTION_UP: type=3; break;	//CLOSE_POLYGON
			case MotionEvent.ACTION_MOVE: type=2; break;	//DRAW POLYGON
		}

		int histCount = e.getHistorySize();
		if(histCount > 0){

			for(int i = 0; i < histCount; i++){

				x = e.getHistoricalX(i);
				y = e.getHistoricalY(i);

				//화면크기에 의존적이므로 Main에서 변경해서 값을 넣어줘야 함
				switch(aspectState){
					// The inverse of computePosition. State 0 removes the offset and multiplies by
					// zoomRateReverseForData: with offset (0, 40) and reverse rate 1/1.2, screen
					// (120, 280) becomes (100, 200). Any state other than 0 or 1 sends (0, 0).
					case 0:
						x -= bgBmXpos;
						y -= bgBmYpos;
						x *= zoomRateReverseForData;
						y *= zoomRateReverseForData;
						break;
					case 1:
						float tempX = (e.getHistoricalY(i) - bgBmYpos) * zoomRateReverseForData;	// 원점이동
						float tempY = (displayWidth - e.getHistoricalX(i) - bgBmXpos) * zoomRateReverseForData;
						x = tempX;
						y = tempY;
						break;
					default:
						x = 0;
						y = 0;
						break;
				}

				//변환처리: float -> byte[2] (255로 나눈 몫 + 나머지)
				int decX = (int)x;
				// Each coordinate travels as two bytes, the quotient and remainder of division by
				// 255: 600 gives 2 and 90, since 2 × 255 + 90 = 600. The int cast truncates first,
				// so 600.9 is sent as 600.
				int fX = decX / 255;
				int fracX = decX % 255;

				int decY = (int)y;
				int fY = decY / 255;
				int fracY = decY % 255;

				//x, y좌표 전송
				if(!isERS)
					PacketWork.sendPacketJ(false, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)1, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
				else
					PacketWork.sendPacketJ(false, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)2, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
			}
		}
		// The current point goes last, with true.
		x = e.getX();
		y = e.getY();

		//화면 크기에 의존적이므로 Main에서 변경해서 값을 넣어줘야 함
		switch(aspectState){
			case 0:
				x -= bgBmXpos;
				y -= bgBmYpos;
				x *= zoomRateReverseForData;
				y *= zoomRateReverseForData;
				break;
			case 1:
				float tempX = (e.getY() - bgBmYpos) * zoomRateReverseForData;	// 원점이동
				float tempY = (displayWidth - e.getX() - bgBmXpos) * zoomRateReverseForData;
				x = tempX;
				y = tempY;
				break;
			default:
				x = 0;
				y = 0;
				break;
		}

		//변환처리: float -> byte[2] (255로 나눈 몫 + 나머지)
		int decX = (int)x;
		int fX = decX / 255;
		int fracX = decX % 255;

		int decY = (int)y;
		int fY = decY / 255;
		int fracY = decY % 255;

		//x, y좌표 전송
		if(!isERS)
			PacketWork.sendPacketJ(true, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)1, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
		else
			PacketWork.sendPacketJ(true, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)2, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
	}

	/**
	 * Works like sendCoordData, for pen events: states 1, 2 and 3 for down, move and up, history
	 * first with false and the current point last with true. For the USB pen on a reversed screen,
	 * it mirrors each point first, since the events it is given are not mirrored. Any other
	 * aspectState reuses the previous xPos and yPos, which start at 0.
	 */
	private void sendCoordDataForSmartPen(MotionEvent event, boolean isSecondaryType)
	{
		/** 터치 포인터의 위치 */
		float thisX, thisY;
		/** 서버로 전송할 변환된 좌표 */
		float xPos = 0.0F, yPos = 0.0F;

		int state = 0;

		int actionCode = event.getAction();

		switch (actionCode)
		{
			case MotionEvent.ACTION_DOWN:
				state = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				state = 2;
				break;
			case MotionEvent.ACTION_UP:
				state = 3;
				break;
		}

		int historySize = event.getHistorySize();

		if ( historySize > 0 )
		{
			for (int i = 0; i < historySize; i++)
			{
				// 디바이스 스크린에 그려지는 좌표 x, y
				thisX = event.getHistoricalX(i);
				thisY = event.getHistoricalY(i);

				// 화면 방향에 따라 좌표를 변환한다.
				switch (aspectState)
				{
					case 0:
						// Reversed with the USB pen: both axes are mirrored against the full
						// display size before the usual offset and scale, so on a 720 × 1280
						// screen thisX 700 becomes 20 before bgBmXpos is subtracted.
						if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
						{
							float screenWidth = Lib.getDisplaySize(context, true);
							float screenHeight = Lib.getDisplaySize(context, false);

							xPos = (screenWidth - thisX - bgBmXpos) * zoomRateReverseForData;

							yPos = (screenHeight - thisY - bgBmYpos) * zoomRateReverseForData;
						} else
						{
							xPos = (thisX - bgBmXpos) * zoomRateReverseForData;
							yPos = (thisY - bgBmYpos) * zoomRateReverseForData;
						}
						break;
					// On a rotated page, when reversed with the USB pen, x comes from the mirrored
					// y and y from x minus the offset; this is the reverse of the normal mapping
					// in the else branch.
					case 1:
						// 회전된 상태이므로 x, y를 맞바꾸어 변환한다.
						if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
						{
							float screenHeight = Lib.getDisplaySize(context, false);

							xPos = (screenHeight - thisY - bgBmYpos) * zoomRateReverseForData;
							yPos = (thisX - bgBmXpos) * zoomRateReverseForData;
						} else
						{
							xPos = (thisY - bgBmYpos) * zoomRateReverseForData;
							yPos = (displayWidth - thisX - bgBmXpos) * zoomRateReverseForData;
						}
						break;
				}

				// 서버에 좌표 전송
				int si = (int) (xPos);

				// Uses the same quotient-and-remainder-of-255 encoding as sendCoordData.
				byte siByteCommand1 = (byte) (si / 255);
				byte siByteCommand2 = (byte) (si % 255);

				int sj = (int) (yPos);

				byte sjByteCommand1 = (byte) (sj / 255);
				byte sjByteCommand2 = (byte) (sj % 255);

				if (! isSecondaryType)
					PacketWork.sendPacketJ(false, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x1, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);
				else
					PacketWork.sendPacketJ(false, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x2, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);

			}
		}

		thisX = event.getX();
		thisY = event.getY();

		// 화면 방향에 따라 좌표를 변환한다.
		switch (aspectState)
		{
			case 0:
				if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
				{
					float screenWidth = Lib.getDisplaySize(context, true);
					float screenHeight = Lib.getDisplaySize(context, false);

					xPos = (screenWidth - thisX - bgBmXpos) * zoomRateReverseForData;

					yPos = (screenHeight - thisY - bgBmYpos) * zoomRateReverseForData;
				} else
				{
					xPos = (thisX - bgBmXpos) * zoomRateReverseForData;
					yPos = (thisY - bgBmYpos) * zoomRateReverseForData;
				}
				break;
			case 1:
				// 회전된 상태이므로 x, y를 맞바꾸어 변환한다.
				if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
				{
					float screenHeight = Lib.getDisplaySize(context, false);

					xPos = (screenHeight - thisY - bgBmYpos) * zoomRateReverseForData;
					yPos = (thisX - bgBmXpos) * zoomRateReverseForData;
				} else
				{
					xPos = (thisY - bgBmYpos) * zoomRateReverseForData;
					yPos = (displayWidth - thisX - bgBmXpos) * zoomRateReverseForData;
				}
				break;
		}

		// 서버에 좌표 전송
		int si = (int) (xPos);

		byte siByteCommand1 = (byte) (si / 255);
		byte siByteCommand2 = (byte) (si % 255);

		int sj = (int) (yPos);

		byte sjByteCommand1 = (byte) (sj / 255);
		byte sjByteCommand2 = (byte) (sj % 255);

		if (! isSecondaryType)
			PacketWork.sendPacketJ(true, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x1, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);
		else
			PacketWork.sendPacketJ(true, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x2, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);
	}

	/**
	 * 펜 이벤트로부터 좌표를 배경 영역 안으로 제한한 이벤트와, 화면이 뒤집힌 경우 좌표를 반전한 이벤트를 만든다.
	 */
	private MotionEvent[] makeEventsForPenEvent(PenEvent event)
	{
		// Builds two events from a PenEvent: masterEvent with every point clamped to the page
		// band, and slaveEvent with the same points mirrored on both axes when the screen is
		// reversed with the USB pen connected. Both keep the down time and event times, and the
		// batched points carry their pressure.
		MotionEvent masterEvent, slaveEvent;
		int historySize = event.getHistorySize();
		if (historySize > 0)
		{
			float tmpX = event.getHistoricalX(0), tmpY = event.getHistoricalY(0);
			if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
			{
				if(tmpX < bgBmXpos)
					tmpX = bgBmXpos;
				else if(tmpX > displayWidth - bgBmXpos)
					tmpX = displayWidth - bgBmXpos;
					
				if(tmpY < bgBmYpos)
					tmpY = bgBmYpos;
				else if(tmpY > displayHeight - bgBmYpos)
					tmpY = displayHeight - bgBmYpos;
			}
			
			masterEvent = MotionEvent.obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(), tmpX, tmpY, 0);
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpX = Lib.getDisplaySize(context, true) - tmpX;
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpY = Lib.getDisplaySize(context, false) - tmpY;
			slaveEvent = MotionEvent.obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(), tmpX, tmpY, 0);
			
			// History is thinned. With 12 historical points, delta is 12/5 + 1 = 3, so points 0,
			// 1, 4, 7 and 10 and the current point are kept; with fewer than 5, delta is 1 and
			// every point is kept.
			int delta = (historySize /5) + 1;
			for(int k=1; k<historySize; k+=delta)
			{
				tmpX = event.getHistoricalX(k);
				tmpY = event.getHistoricalY(k);
				if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
				{
					if(tmpX < bgBmXpos)
						tmpX = bgBmXpos;
					else if(tmpX > displayWidth - bgBmXpos)
						tmpX = displayWidth - bgBmXpos;
						
					if(tmpY < bgBmYpos)
						tmpY = bgBmYpos;
					else if(tmpY > displayHeight - bgBmYpos)
						tmpY = displayHeight - bgBmYpos;
				}
				
				// Size and meta state are 0 in the added samples.
				masterEvent.addBatch(event.getHistoricalEventTime(k), tmpX, tmpY, event.getHistoricalPressure(k), 0, 0);
				if(isOrientationReversed && PenControl.isPenConnected)
					if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
						tmpX = Lib.getDisplaySize(context, true) - tmpX;
				if(isOrientationReversed && PenControl.isPenConnected)
					if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
						tmpY = Lib.getDisplaySize(context, false) - tmpY;
				slaveEvent.addBatch(event.getHistoricalEventTime(k), tmpX, tmpY, event.getHistoricalPressure(k), 0, 0);
			}
			
			tmpX = event.getX();
			tmpY = event.getY();
			if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
			{
				if(tmpX < bgBmXpos)
					tmpX = bgBmXpos;
				else if(tmpX > displayWidth - bgBmXpos)
					tmpX = displayWidth - bgBmXpos;
					
				if(tmpY < bgBmYpos)
					tmpY = bgBmYpos;
				else if(tmpY > displayHeight - bgBmYpos)
					tmpY = displayHeight - bgBmYpos;
			}
			
			masterEvent.addBatch(event.getEventTime(), tmpX, tmpY, event.getPressure(), 0, 0);
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpX = Lib.getDisplaySize(context, true) - tmpX;
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpY = Lib.getDisplaySize(context, false) - tmpY;
			slaveEvent.addBatch(event.getEventTime(), tmpX, tmpY, event.getPressure(), 0, 0);
		}
		else
		{
			float tmpX = event.getX(), tmpY = event.getY();
			if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
			{
				if(tmpX < bgBmXpos)
					tmpX = bgBmXpos;
				else if(tmpX > displayWidth - bgBmXpos)
					tmpX = displayWidth - bgBmXpos;
					
				if(tmpY < bgBmYpos)
					tmpY = bgBmYpos;
				else if(tmpY > displayHeight - bgBmYpos)
					tmpY = displayHeight - bgBmYpos;
			}
			
			masterEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), tmpX, tmpY, 0);
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpX = Lib.getDisplaySize(context, true) - tmpX;
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpY = Lib.getDisplaySize(context, false) - tmpY;
			slaveEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), tmpX, tmpY, 0);
		}

		return new MotionEvent[] { masterEvent, slaveEvent };
	}

	/**
	 * Handles only the storage request code, which opens the save picker directly without asking
	 * for a runtime permission; other codes do nothing.
	 */
	private void checkPermission(int requestCode)
	{
		switch (requestCode)
		{
			
			case REQ_CODE_FOR_STORAGE_PERMISSION:
				openSaveDialog();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// For the storage code, any denied entry shows an explanation and stops; when all are
		// granted, the save picker opens. An empty result array, as a cancelled request gives,
		// does nothing.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case REQ_CODE_FOR_STORAGE_PERMISSION:
				if (grantResults.length > 0)
				{
					for (int k = 0; k < grantResults.length; k++)
					{
						if (grantResults[k] == PackageManager.PERMISSION_DENIED)
						{
							// 거부된 권한이 있으면 안내만 하고 끝낸다.
							new AlertDialog.Builder(context).setTitle(R.string.str_permission_storage_deny_title).setMessage(R.string.str_permission_storage_deny_msg).setCancelable(false)
									.setPositiveButton(R.string.str_permission_storage_deny_btn_text, new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).show();
							return;
						}
					}
					// 요청한 권한이 모두 승인된 경우
					// Save 작업을 이어서 진행한다.
					openSaveDialog();
				}
				break;
		}
	}

	/**
	 * Connects FbActionCtrl to runFbAction only while that pen controller reports a connection;
	 * otherwise it returns and leaves the singleton's current listener in place.
	 */
	private void initFbActionCtrl()
	{
		if ((! NeoLabPenCtrl.isConnected))
			return;

		FbActionCtrl.getInstance().setOnFbActionCtrlListener(new FbActionCtrl.OnFbActionCtrlListener()
		{
			@Override
			public void onFbActionNotFound()
			{
				/* NOP */}

			@Override
			public void onFbActionClicked(ActionItemData actionData)
			{
				MainActivity.this.runFbAction(actionData);
			}
		});
	}
	
	
	/**
	 * Runs an action from the pen's action controller. Only ACTION_SELECT_COLOR is handled:
	 * valueStrs[0] names the action, compared in lower case, and valueStrs[1] may give a color.
	 * Unknown names do nothing.
	 */
	private void runFbAction(ActionItemData actionData)
	{
		int actionCode = actionData.actionCode;
		String actionStr = actionData.valueStrs[0];
		String valueStr = actionData.valueStrs[1];
		
		// 펜 사용 및 그리기 색상 선택
		if ( actionCode == FbCommonDefine.ACTION_SELECT_COLOR ) // 300-번 액션코드 용
		{
			actionStr = actionStr.toLowerCase();
			if (actionStr.equals("pen"))
			{ // 펜 선택
				forceChangePenType(1);
				if (valueStr != null && ! valueStr.isEmpty())
				{ // #FFFFFF -> #FF + FFFFFF 조합
					// "#12AB34" becomes "#ff12AB34", an opaque color for Color.parseColor. Bad
					// input makes parseColor throw IllegalArgumentException, which is not caught
					// here.
					String colorStr = "#ff" + valueStr.substring(1);
					forceChangePenColor(Color.parseColor(colorStr));
				}
			} else if (actionStr.equals("highlighter"))
			{ // 형광펜 선택
				forceChangePenType(2);
				if (valueStr != null && ! valueStr.isEmpty())
				{ // #FFFFFF -> #FF + FFFFFF 조합
					String colorStr = "#ff" + valueStr.substring(1);
					forceChangePenColor(Color.parseColor(colorStr));
				}
			} else if (actionStr.equals("eraser"))
			{ // 지우개 선택
				// value2는 필요 없으므로 처리하지 않는다
				forceChangePenType(3);
			} else if (actionStr.equals("black"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(Color.BLACK);
			} else if (actionStr.equals("blue"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(Color.BLUE);
			} else if (actionStr.equals("red"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(Color.RED);
			} else if (actionStr.equals("yellow"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(Color.YELLOW);
			} else if (actionStr.equals("green"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(Color.GREEN);
			} else if (actionStr.equals("rgb"))
			{ // 색 직접 선택
				if (valueStr != null && ! valueStr.isEmpty())
				{ // #FFFFFF -> #FF + FFFFFF 조합
					String colorStr = "#ff" + valueStr.substring(1);
					forceChangePenColor(Color.parseColor(colorStr));
				}
			} else if (actionStr.equals("prev"))
			{ // 이전 페이지
				// value2는 필요 없으므로 처리하지 않는다
				forceMoveToPrevPage();
			} else if (actionStr.equals("next"))
			{ // 다음 페이지
				// value2는 필요 없으므로 처리하지 않는다
				forceMoveToNextPage();
			}
		}
	}
	
	
	/**
	 * Applies a color as if it were picked in the color popup: updates the bar's swatch, sends a T
	 * packet, selects the matching picker entry, and stores the color and its index for the
	 * current tool only.
	 */
	private void forceChangePenColor(int newColor)
	{
			currentRectColor = newColor;
			
			// RGB Item View의 배경색 설정
			itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);
			
			// 색상 선택 시, 서버로 색상 데이터를 전달한다.
			colorByteArr = Lib.intToByteArray(currentRectColor);
			PacketWork.sendPacketT((byte) 0xAA, (byte) 0xB8, (byte) 0x45, (byte) 0xA3, (byte) 2, colorByteArr[0], colorByteArr[1], colorByteArr[2], colorByteArr[3], bsos);
			
			int foundColorIndex = colorPickerCv.getColorIndexByColor(currentRectColor);
			colorPickerCv.setSelectedColorIndex(colorPickerCv.getColorIndexByColor(currentRectColor));

			// 현재 선택된 필기도구에 맞는 엔진에 색상을 적용한다.
			// 펜/형광펜/지우개
			switch (PenToolValue.penState)
			{
				case 1 : // 펜
					pencilEngine.setColor(currentRectColor);
					PenToolValue.penColorValue = currentRectColor;
					penSelectedColorIdx = foundColorIndex;
					break;
				case 2 : // 형광펜
					highlightEngine.setColor(currentRectColor);
					PenToolValue.highlightColorValue = currentRectColor;
					highlightSelectedColorIdx = foundColorIndex;
					break;
				case 3 : // 지우개
					eraserEngine.setColor(currentRectColor);
					eraserEngineHigh.setColor(currentRectColor);
					PenToolValue.eraserColorValue = currentRectColor;
					eraserSelectedColorIdx = foundColorIndex;
					break;
			}
	}
	
	/**
	 * Passes the switch to the pen selector view; a request for the current tool does nothing.
	 */
	private void forceChangePenType(int penType)
	{
		if ( PenToolValue.penState == (byte)penType )
			return;
		
		penSelectorCv.forceSelectPenType(penType);
	}
	
	
	/**
	 * Master only, one request at a time: pageLock is set before the G packet goes out, the wait
	 * shows in workDialog, and the stroke image or an error reply releases the lock.
	 */
	private void forceMoveToPrevPage()
	{
		
		if (isMaster && ! pageLock)
		{
			pageLock = true;
			this.workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_wait_title), getString(R.string.str_wait_msg));

			// 서버에 이전 화면 요청을 한다.
			MyLog.i("IO", "서버에 이전 페이지 요청 패킷을 보낸다.");
			PacketWork.sendPacketG((byte) 0xAA, (byte) 0xA9, (byte) 0x95, (byte) 0x16, (byte) 2, bsos);
		}
	}

	/**
	 * The mirror of forceMoveToPrevPage, sending an H packet.
	 */
	private void forceMoveToNextPage()
	{
		if ( isMaster && ! pageLock )
		{
			pageLock = true;
			this.workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_wait_title), getString(R.string.str_wait_msg));
		
			// 서버에 다음 화면 요청을 한다.
			MyLog.i("IO", "서버에 다음 페이지 요청 패킷을 보낸다.");
			PacketWork.sendPacketH((byte) 0xAA, (byte) 0xA9, (byte) 0x95, (byte) 0x16, (byte) 3, bsos);	
		}
	}

	// Listener 대응영역!
	@Override
	public void onButtonPressed()
	{
		/** NOP */
	}

	@Override
	public void onButtonReleased()
	{
		/** NOP */
	}

	/**
	 * Reads the server stream on its own thread, one packet at a time. It skips bytes until the
	 * header 170, collects the next three, identifies the kind with checkPacket and reads the rest
	 * with a per-kind counter. Results go either straight into fields and engines or into a
	 * packetHandler message.
	 */
	class ClientPacketListener extends Thread
	{
		/**
		 * Set by stopPacketListener. It is checked only between passes of the outer loop, and the
		 * inner loop is left only by an exception.
		 */
		private boolean stop = false;
		private boolean exit01 = false;
		/**
		 * Kind of the packet being read, or -1 for an unknown prefix.
		 */
		private int packetKind = - 1;

		/**
		 * Bytes of the current packet as ints, 0 to 255, or -1 where a read hit end of stream;
		 * cleared at each header byte.
		 */
		private ArrayList<Integer> byteIntegerArr = null;

		public ClientPacketListener()
		{
			byteIntegerArr = new ArrayList<Integer>();
		}

		/**
		 * 패킷 수신 스레드의 중지 플래그를 설정한다.
		 */
		public void stopPacketListener()
		{
			stop = true;
		}

		public void stopClientPacketListener(){
			stop = true;
		}

		// 앞 4바이트를 패킷 종류 번호(0~16)로 변환, 일치하는 것이 없으면 -1
		private int checkPacket(){
			if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x85 &&
					(byteIntegerArr.get(2).intValue()) == 0x99 &&
					(byteIntegerArr.get(3).intValue()) == 0xB3){
				return 0;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xA9 &&
					(byteIntegerArr.get(2).intValue()) == 0x95 &&
					(byteIntegerArr.get(3).intValue()) == 0x16){
				return 1;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xD3 &&
					(byteIntegerArr.get(2).intValue()) == 0xD9 &&
					(byteIntegerArr.get(3).intValue()) == 0x83 ){
				return 2;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xB8 &&
					(byteIntegerArr.get(2).intValue()) == 0x45 &&
					(byteIntegerArr.get(3).intValue()) == 0xA3){
				return 3;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xB4 &&
					(byteIntegerArr.get(2).intValue()) == 0xA4 &&
					(byteIntegerArr.get(3).intValue()) == 0xCB){
				return 4;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x8C &&
					(byteIntegerArr.get(2).intValue()) == 0x38 &&
					(byteIntegerArr.get(3).intValue()) == 0x64 ){
				return 5;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x55 &&
					(byteIntegerArr.get(2).intValue()) == 0xA7 &&
					(byteIntegerArr.get(3).intValue()) == 0x53 ){
				return 6;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xE7 &&
					(byteIntegerArr.get(2).intValue()) == 0x66 &&
					(byteIntegerArr.get(3).intValue()) == 0x92 ){
				return 7;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xA8 &&
					(byteIntegerArr.get(2).intValue()) == 0xC9 &&
					(byteIntegerArr.get(3).intValue()) == 0xE5 ){
				return 8;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x55 &&
					(byteIntegerArr.get(2).intValue()) == 0x66 &&
					(byteIntegerArr.get(3).intValue()) == 0x77 ){
				return 9;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x11 &&
					(byteIntegerArr.get(2).intValue()) == 0x22 &&
					(byteIntegerArr.get(3).intValue()) == 0x33 ){
				return 10;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x37 &&
					(byteIntegerArr.get(2).intValue()) == 0x57 &&
					(byteIntegerArr.get(3).intValue()) == 0x77 ){
				return 11;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x72 &&
					(byteIntegerArr.get(2).intValue()) == 0x86 &&
					(byteIntegerArr.get(3).intValue()) == 0xF5 ){
				return 12;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0x10 &&
					(byteIntegerArr.get(2).intValue()) == 0x25 &&
					(byteIntegerArr.get(3).intValue()) == 0x35 ){
				return 13;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xF0 &&
					(byteIntegerArr.get(2).intValue()) == 0xFB &&
					(byteIntegerArr.get(3).intValue()) == 0xFC ){

				return 14;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xFF &&
					(byteIntegerArr.get(2).intValue()) == 0xFA &&
					(byteIntegerArr.get(3).intValue()) == 0xFB ){
				return 15;
			}
			else if( (byteIntegerArr.get(0).intValue()) == 0xAA &&
					(byteIntegerArr.get(1).intValue()) == 0xC8 &&
					(byteIntegerArr.get(2).intValue()) == 0xC8 &&
					(byteIntegerArr.get(3).intValue()) == 0xC8 ){

				return 16;
			}
			else{
				return -1;
			}
		}
		
		/**
		 * Each pass reads up to a header, then keeps appending bytes; at four bytes the kind is
		 * chosen, and its case reads until the packet is whole and sets exit01. Any exception sets
		 * stop, logs, and posts message 999, which shows the disconnected dialog unless doClose is
		 * running; the outer loop then sees stop and ends.
		 */
		@Override
		public void run() {
			MyLog.i("LCK", "패킷 리스닝 준비");
			
			while (!stop) {
				try {
					while (true) {
						// 헤더 바이트 0xaa(10진수 170)가 들어오면 패킷을 한 바이트씩 모으기 시작한다.
						int head = bsis.read();
						// End of stream: the server closed the connection. It ends the loop as a
						// read error does, so the disconnected dialog shows.
						if (head < 0)
							throw new EOFException("server closed the connection");
						// Bytes before a header are dropped, so the reader resynchronises on the
						// next 170.
						if (head != 170)
							continue;
						
						byteIntegerArr.clear();
						byteIntegerArr.add(170);
						exit01 = false;
						
						do {
							byteIntegerArr.add(bsis.read());
							// 패킷 인식을 위해 arraylist 변수의 사이즈가 4가 될때, 하나의 함수를 통해 어떤 패킷인지 구별한다.
							if (byteIntegerArr.size() == 4) {
								// The kind is chosen exactly when the fourth byte arrives. For an
								// unknown kind, default sets exit01 and the next pass waits for a
								// header again.
								packetKind = checkPacket();
								switch (packetKind) {
								// Kind 0, where byte 4 picks the sub-type. Value 1, and any value
								// other than 2, 3 or 255, is read as A: byte 5 is the name length,
								// and the packet ends nameLen + 3 bytes after the prefix, so
								// nameLen 4 gives 11 bytes in all. Value 2 reads byte 5 to choose
								// B or C and ends after 3 bytes; 3 (D) and 255 (E) end after 2.
								case 0:
									int cnt = 0;
									boolean exit02 = false;
									int nameLen = 0, letterABC = 0, letterDE = 0;
									do {
										byteIntegerArr.add(bsis.read());
										cnt++;
										
										if (cnt == 1) {
											if (byteIntegerArr.get(4) == 1) {
												MyLog.i("PACKET", "packetA found.");
												letterABC = 65;
											} else if (byteIntegerArr.get(4) == 2) {
												letterABC = 2;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetD found.");
												letterDE = 68;
											} else if (byteIntegerArr.get(4) == 255) {
												MyLog.i("PACKET", "packetE found.");
												letterDE = 69;
											} else {
												MyLog.e("PACKET", "A 타입이면서 후속 알수없는 패킷 발견");
											}
										}
										
										if (exit02)
											break;
										
										if (cnt == 2) {
											if (byteIntegerArr.get(5) == 1 && letterABC == 2) {
												MyLog.i("PACKET", "packetB found.");
												letterABC = 66;
											} else if (byteIntegerArr.get(5) == 0 && letterABC == 2) {
												MyLog.i("PACKET", "packetC found.");
												letterABC = 67;
											} else if (letterDE == 68) {
												MyLog.v("PACKET", "packetD write.");
												packetD = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetD.length; i++) {
													packetD[i] = (byte) (int) byteIntegerArr.get(i);
												}
												exit02 = true;
											} else if (letterDE == 69) {
												MyLog.v("PACKET", "packetE write.");
												packetE = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetE.length; i++) {
													packetE[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												// Packet E empties the user list before message 17
												// resets that user's engines.
												if (customRowCvArr == null) {
													customRowCvArr = new ArrayList<CustomRowCv>();
												}
												
												customRowCvArr.clear();
												
												packetHandler.sendEmptyMessage(17);
												exit02 = true;
											} else {
												nameLen = byteIntegerArr.get(5);
											}
										}
										
										if (exit02)
											break;
										
										if (cnt == 3) {
											if (letterABC == 66) {
												MyLog.v("PACKET", "packetB write.");
												packetB = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetB.length; i++) {
													packetB[i] = (byte) (int) byteIntegerArr.get(i);
												}
												// Byte 6 of B and C is this client's own id; message
												// 20 (from B) makes the client master, and 21 (from
												// C) does not.
												myUserID = (byte) (int) byteIntegerArr.get(6);
												
												packetHandler.sendEmptyMessage(20);
												exit02 = true;
											} else if (letterABC == 67) {
												MyLog.v("PACKET", "packetC write.");
												packetC = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetC.length; i++) {
													packetC[i] = (byte) (int) byteIntegerArr.get(i);
												}
												myUserID = (byte) (int) byteIntegerArr.get(6);
												
												packetHandler.sendEmptyMessage(21);
												exit02 = true;
											}
										}
										
										if (exit02)
											break;
										
										if (cnt == nameLen + 3) {
											MyLog.v("PACKET", "packetA write.");
											packetA = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetA.length; i++) {
												packetA[i] = (byte) (int) byteIntegerArr.get(i);
											}
											
											// Packet A clears the user list and asks the server
											// for a new one; the GU packets that follow refill it.
											customRowCvArr.clear();
											
											// 유저 목록 요청 패킷 전송
											PacketWork.sendPacketRequestUserList((byte) -86, (byte) 103, (byte) -43, (byte) 87,
													(byte) 52, bsos);
											
											packetHandler.sendEmptyMessage(16);
											exit02 = true;
										}
									} while (!exit02);
									
									exit01 = true;
									break;
								// Kind 1: byte 4 values 1, 2 and 3 end after one byte and are kept
								// as F, G and H; any other value reads one more byte and is kept
								// as I. None posts a message.
								case 1:
									int cnt02 = 0;
									boolean exit03 = false;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt02++;
										
										if (cnt02 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												MyLog.i("PACKET", "packetD found.");
												
												packetF = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetF.length; i++) {
													packetF[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetF write.");
												exit03 = true;
											} else if (byteIntegerArr.get(4) == 2) {
												MyLog.i("PACKET", "packetG found.");
												
												packetG = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetG.length; i++) {
													packetG[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetG write.");
												exit03 = true;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetH found.");
												
												packetH = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetH.length; i++) {
													packetH[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetH write.");
												exit03 = true;
											}
										}
										
										if (exit03)
											break;
										
										if (cnt02 == 2) {
											MyLog.i("PACKET", "packetI found.");
											
											packetI = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetI.length; i++) {
												packetI[i] = (byte) (int) byteIntegerArr.get(i);
											}
											MyLog.v("PACKET", "packetI write.");
											exit03 = true;
										}
										
									} while (!exit03);
									
									exit01 = true;
									break;
								// Kind 2, remote strokes: byte 4 is the play type, 1 or 2, while 3
								// and 4 end early as P and Q. After 7 more bytes, byte 9 gives the
								// action: 1 down, 2 move, 3 up. Bytes 5 to 8 and byte 10 go into a
								// PosData on syncQueue, and the first point queued while syncKey
								// is false posts message -1 to drain it.
								case 2:
									boolean exit04 = false;
									int cnt03 = 0, playType = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt03++;
										
										if (cnt03 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												playType = 1;
											} else if (byteIntegerArr.get(4) == 2) {
												playType = 2;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetP found.");
												
												packetP = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetP.length; i++) {
													packetP[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												MyLog.v("PACKET", "packetP write.");
												exit04 = true;
											} else if (byteIntegerArr.get(4) == 4) {
												MyLog.i("PACKET", "packetQ found.");
												
												packetQ = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetQ.length; i++) {
													packetQ[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetQ write.");
												exit04 = true;
											}
										}
										
										if (exit04)
											break;
										
										if (cnt03 == 7) {
											if (playType == 1 && byteIntegerArr.get(9) == 1) {
												packetJ = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetJ.length; i++) {
													packetJ[i] = (byte) (int) byteIntegerArr.get(i);
												}
												syncQueue.offer(new PosData(packetJ[5], packetJ[6], packetJ[7], packetJ[8], packetJ[10], MotionEvent.ACTION_DOWN));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 1 && byteIntegerArr.get(9) == 2) {
												packetK = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetK.length; i++) {
													packetK[i] = (byte) (int) byteIntegerArr.get(i);
												}
												syncQueue.offer(new PosData(packetK[5], packetK[6], packetK[7], packetK[8], packetK[10], MotionEvent.ACTION_MOVE));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 1 && byteIntegerArr.get(9) == 3) {
												packetL = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetL.length; i++) {
													packetL[i] = (byte) (int) byteIntegerArr.get(i);
												}
												syncQueue.offer(new PosData(packetL[5], packetL[6], packetL[7], packetL[8], packetL[10], MotionEvent.ACTION_UP));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 2 && byteIntegerArr.get(9) == 1) {
												packetM = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetM.length; i++) {
													packetM[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												syncQueue.offer(new PosData(packetM[5], packetM[6], packetM[7], packetM[8], packetM[10], MotionEvent.ACTION_DOWN));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 2 && byteIntegerArr.get(9) == 2) {
												packetN = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetN.length; i++) {
													packetN[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												syncQueue.offer(new PosData(packetN[5], packetN[6], packetN[7], packetN[8], packetN[10], MotionEvent.ACTION_MOVE));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else if (playType == 2 && byteIntegerArr.get(9) == 3) {
												packetO = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetO.length; i++) {
													packetO[i] = (byte) (int) byteIntegerArr.get(i);
												}
												
												syncQueue.offer(new PosData(packetO[5], packetO[6], packetO[7], packetO[8], packetO[10], MotionEvent.ACTION_UP));
												synchronized (this) {
													if (!syncKey) {
														syncKey = true;
														MyLog.e("QLOGMOVE", "패킷 락. " + syncQueue.size());
														packetHandler.sendEmptyMessage(-1);
													}
												}
											} else {
												MyLog.e("RESULT", "패킷검출중 알 수 없는 패킷 발견됨.");
												// An unknown play type or action abandons the packet
												// after its 11 bytes.
												break;
											}
											exit04 = true;
										}
										
									} while (!exit04);
									
									exit01 = true;
									break;
								// Kind 3, tool changes from other users: bytes 4 and 5 choose R
								// (pen), S (highlighter), erase, T (color) or U (width). R, S and
								// erase update penTypeMap on this thread after 3 bytes; U sets the
								// width after 4 bytes and T sets the color after 6, each for that
								// user's current tool. None posts a message.
								case 3:
									int cnt04 = 0, mode = 0;
									boolean exit05 = false;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt04++;
										
										if (cnt04 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												mode = 1;
											} else if (byteIntegerArr.get(4) == 2) {
												MyLog.i("PACKET", "packetT found.");
												mode = 84;
											} else if (byteIntegerArr.get(4) == 3) {
												MyLog.i("PACKET", "packetU found.");
												mode = 85;
											}
										}
										
										if (cnt04 == 2) {
											if (byteIntegerArr.get(5) == 1 && mode == 1) {
												MyLog.i("PACKET", "packetR found.");
												mode = 82;
											} else if (byteIntegerArr.get(5) == 2 && mode == 1) {
												MyLog.i("PACKET", "packetS found.");
												mode = 83;
											} else if (byteIntegerArr.get(5) == 3 && mode == 1) {
												MyLog.i("PACKET", "packet/ found.");
												mode = 47;
											}
										}
										
										if (cnt04 == 3) {
											if (mode == 82) {
												packetR = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetR.length; i++) {
													packetR[i] = (byte) (int) byteIntegerArr.get(i);
												}
												penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetR[6]}), 1);
												MyLog.v("PACKET", "packetR write.");
												exit05 = true;
											} else if (mode == 83) {
												packetS = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetS.length; i++) {
													packetS[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetS write.");
												penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetS[6]}), 2);
												exit05 = true;
											} else if (mode == 47) {
												packetErase = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetErase.length; i++) {
													packetErase[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packet/ write.");
												penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetErase[6]}), 3);
												exit05 = true;
											}
										}
										
										if (exit05)
											break;
										
										if (cnt04 == 4) {
											if (mode == 85) {
												synchronized (Context.ACCESSIBILITY_SERVICE) {
													packetU = new byte[byteIntegerArr.size()];
													for (int i = 0; i < packetU.length; i++) {
														packetU[i] = (byte) (int) byteIntegerArr.get(i);
													}
													MyLog.v("PACKET", "packetU write.");
													// The width is byte 5 plus byte 6 tenths, passed
													// through Lib.floatRatio. Byte 7 is the user, and
													// that user's tool in penTypeMap picks the engines.
													float size = Lib.byteArrayToInt(new byte[]{packetU[5]}) + Lib.byteArrayToInt(new byte[]{packetU[6]}) / (float) 10.0;
													size = Lib.floatRatio(context, true, size);
													
													switch (penTypeMap.get((int)packetU[7])) {
													case 1:
														penMap.get(packetU[7]+"").setStrokeWidth(size);
														break;
													case 2:
														highMap.get(packetU[7]+"").setStrokeWidth(size);
														break;
													case 3:
														eraserMap.get(packetU[7]+"").setStrokeWidth(size);
														eraserExMap.get(packetU[7]+"").setStrokeWidth(size);
														break;
													}
													
													exit05 = true;
												}
											}
										}
										
										if (exit05)
											break;
										
										if (cnt04 == 6) {
											if (mode == 84) {
												packetT = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetT.length; i++) {
													packetT[i] = (byte) (int) byteIntegerArr.get(i);
												}
												MyLog.v("PACKET", "packetT write.");
												// Byte 9 is the user; bytes 5 to 8 are A, R, G and
												// B.
												switch (penTypeMap.get((int)packetT[9])) {
												case 1:
													penMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													break;
												case 2:
													highMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													break;
												case 3:
													eraserMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													eraserExMap.get(packetT[9]+"").setColor(Color.argb(
															Lib.byteArrayToInt(new byte[]{packetT[5]}),
															Lib.byteArrayToInt(new byte[]{packetT[6]}),
															Lib.byteArrayToInt(new byte[]{packetT[7]}),
															Lib.byteArrayToInt(new byte[]{packetT[8]}))
															);
													break;
												}
											} else {
												MyLog.e("RESULT", "패킷 R군 정체불명의 패킷 발견");
											}
											exit05 = true;
										}
									} while (!exit05);
									exit01 = true;
									break;
								// Kind 4, write permission: byte 4 value 1 allows local drawing
								// and 2 forbids it; any other value abandons the packet.
								case 4:
									boolean exit06 = false;
									int cnt05 = 0;
									do {
										byteIntegerArr.add(bsis.read());
										cnt05++;
										
										if (cnt05 == 1) {
											if (byteIntegerArr.get(4) == 1) {
												MyLog.i("PACKET", "packetV found.");
												
												packetV = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetV.length; i++) {
													packetV[i] = (byte) (int) byteIntegerArr.get(i);
												}
												isWritable = true;
												MyLog.v("PACKET", "packetV write.");
											} else if (byteIntegerArr.get(4) == 2) {
												MyLog.i("PACKET", "packetW found.");
												
												packetW = new byte[byteIntegerArr.size()];
												for (int i = 0; i < packetW.length; i++) {
													packetW[i] = (byte) (int) byteIntegerArr.get(i);
												}
												isWritable = false;
												MyLog.v("PACKET", "packetW write.");
											} else {
												MyLog.e("RESULT", "정체불명의 패킷 발견.");
												break;
											}
											exit06 = true;
										}
									} while (!exit06);
									exit01 = true;
									break;
								// Kind 5, page image. It sets pageLock at once and reads a 12-byte
								// header whose bytes 11 to 14 give the image length, passed to
								// Lib.byteArrayToInt from byte 14 down to byte 11; then it reads
								// that many bytes more. Byte 6 routes the packet to message 2 (0,
								// background) or 3 (1, stroke); other values drop it. A 1000-byte
								// image makes a packet of 4 + 12 + 1000 = 1016 bytes.
								case 5:
									MyLog.i("PACKET", "packetX found");
									pageLock = true;
									int cnt06 = 0, X_CONTENT_SIZE = 0;
									boolean exit07 = false;
									
									do {
										int readX = bsis.read();
										if (readX < 0)
											throw new EOFException("packetX stream ended");
										byteIntegerArr.add(readX);
										cnt06++;
										
										if (cnt06 == 12) {
											X_CONTENT_SIZE = Lib.byteArrayToInt(new byte[]{(byte) (int) byteIntegerArr.get(14),
													(byte) (int) byteIntegerArr.get(13), (byte) (int) byteIntegerArr.get(12), (byte) (int) byteIntegerArr.get(11)});
											// A length below 0, or one that would overflow the end
											// count, throws and so ends the listener.
											if (X_CONTENT_SIZE < 0 || X_CONTENT_SIZE > Integer.MAX_VALUE - 12)
												throw new IOException("packetX length : " + X_CONTENT_SIZE);
										}
										
										if (cnt06 == X_CONTENT_SIZE + 12) {
											packetX = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetX.length; i++) {
												packetX[i] = (byte) (int) byteIntegerArr.get(i);
											}
											
											if (packetX[6] == 0) {
												// The handler gets its own copy, because packetX is
												// dropped right after.
												packetHandler.sendMessage(packetHandler.obtainMessage(2, packetX.clone()));
												packetX = null;
											} else if (packetX[6] == 1) {
												packetHandler.sendMessage(packetHandler.obtainMessage(3, packetX.clone()));
												packetX = null;
											}
											
											exit07 = true;
										}
									} while (!exit07);
									
									exit01 = true;
									break;
								// Kind 6 has no body; the pass ends here.
								case 6:
									MyLog.i("PACKET", "packetN found.");
									exit01 = true;
									break;
								
								// Kind 7, one user's tool settings, 8 more bytes for 12 in all:
								// byte 4 is the tool (1 pen, 2 highlighter, 3 eraser), bytes 5 to
								// 8 are A, R, G and B, bytes 9 and 10 are the width as whole and
								// tenths, and byte 11 is the user. The width passes through
								// Lib.floatRatio.
								case 7:
									MyLog.i("PACKET", "packetGP found.");
									
									boolean exit08 = false;
									int cnt07 = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt07++;
										
										if (cnt07 == 8) {
											packetGP = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetGP.length; i++) {
												packetGP[i] = (byte) (int) byteIntegerArr.get(i);
												MyLog.v("PACKET", "패킷 GP " + i + " 번째 바이트 : " + packetGP[i]);
											}
											
											switch (Lib.byteArrayToInt(new byte[]{packetGP[4]})) {
											case 1:
												// 연필정보
												MyLog.d("USER", "유저 " + packetGP[11] + "의 연필패킷 수신");
												penMap.get(packetGP[11]+"").setColor(Color.argb(
														// a, r, g, b
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												float size = Lib.byteArrayToInt(new byte[]{packetGP[9]}) + Lib.byteArrayToInt(new byte[]{packetGP[10]}) / (float) 10.0;
												float convert = Lib.floatRatio(context, true, size);
												
												penMap.get(packetGP[11]+"").setStrokeWidth(convert);
												break;
												
											case 2:
												// 하이라이트 펜 정보
												MyLog.d("USER", "유저 " + packetGP[11] + "의 하이라이트 패킷 수신");
												
												highMap.get(packetGP[11]+"").setColor(Color.argb(
														// a, r, g, b
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												
												size = Lib.byteArrayToInt(new byte[]{packetGP[9]}) + Lib.byteArrayToInt(new byte[]{packetGP[10]}) / (float) 10.0;
												convert = Lib.floatRatio(context, true, size);
												
												highMap.get(packetGP[11]+"").setStrokeWidth(convert);
												break;
											case 3:
												// 지우개 정보
												MyLog.d("USER", "유저 " + packetGP[11] + "의 지우개 패킷 수신");
												eraserMap.get(packetGP[11]+"").setColor(Color.argb(
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												
												eraserExMap.get(packetGP[11]+"").setColor(Color.argb(
														Lib.byteArrayToInt(new byte[]{packetGP[5]}),
														Lib.byteArrayToInt(new byte[]{packetGP[6]}),
														Lib.byteArrayToInt(new byte[]{packetGP[7]}),
														Lib.byteArrayToInt(new byte[]{packetGP[8]})
														));
												
												size = Lib.byteArrayToInt(new byte[]{packetGP[9]}) + Lib.byteArrayToInt(new byte[]{packetGP[10]}) / (float) 10.0;
												convert = Lib.floatRatio(context, true, size);
												
												eraserMap.get(packetGP[11]+"").setStrokeWidth(convert);
												eraserExMap.get(packetGP[11]+"").setStrokeWidth(convert);
												
												break;
											}
											exit08 = true;
										}
										
									} while (!exit08);
									
									exit01 = true;
									break;
								// Kind 8, one user-list entry. Byte 4 is a length that covers byte
								// 5, the user id, and the name after it, so NICK_LEN 5 means bytes
								// 5 to 9, with a 4-byte name from byte 6. The name is decoded as
								// EUC-KR, the row appended, and message 15 refreshes the list.
								case 8:
									MyLog.i("PACKET", "packetGU found.");
									
									boolean exit09 = false;
									int cnt08 = 0, NICK_LEN = 0;
									do {
										byteIntegerArr.add(bsis.read());
										cnt08++;
										
										if (cnt08 == 1) {
											NICK_LEN = byteIntegerArr.get(4);
										}
										
										if (cnt08 - 1 == NICK_LEN) {
											packetGU = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetGU.length; i++) {
												packetGU[i] = (byte) (int) byteIntegerArr.get(i);
											}
											MyLog.v("PACKET", "packetGU write.");
											
											int CONTENT_LEN = packetGU.length - 6;
											byte[] char_content = new byte[CONTENT_LEN];
											int arrayIdx = 0;
											for (int i = 0; i < CONTENT_LEN; i++) {
												arrayIdx = i;
												char_content[arrayIdx] = packetGU[i + 6];
											}
											String nickStr = new String(char_content, "euc-kr");
											MyLog.v("PACKET", "packetGU userName : " + nickStr);
											
											if (customRowCvArr == null) {
												MyLog.e("RESULT", "customRowCvArr is null");
											}
											
											MyLog.i("RESULT", "[insert userName] : " + nickStr + " [insert userId] : " + packetGU[5]);
											userIdByteArr.add(packetGU[5]);
											customRowCvArr.add(new CustomRowCv(MainActivity.this, userListWidth, userListHeight, null, userListTextSize,
													nickStr, packetGU[5], false));
											
											exit09 = true;
										}
									} while (!exit09);
									
									packetHandler.sendEmptyMessage(15);
									exit01 = true;
									break;
								
								// Kind 9: one more byte is read and stored, and message 5 is
								// posted.
								case 9:
									MyLog.i("PACKET", "packetGB found.");
									
									byteIntegerArr.add(bsis.read());
									packetGB = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetGB.length; i++) {
										packetGB[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetGB write.");
									
									packetHandler.sendEmptyMessage(5);
									exit01 = true;
									break;
								
								// Kind 10: 2 more bytes; byte 4 is the tool recorded in penTypeMap
								// for the user in byte 5.
								case 10:
									MyLog.i("PACKET", "packetGC found.");
									
									boolean exit11 = false;
									int cnt09 = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt09++;
										
										if (cnt09 == 2) {

											packetGC = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetGC.length; i++) {
												packetGC[i] = (byte) (int) byteIntegerArr.get(i);
												MyLog.v("PACKET", "packetGC " + i + "번째 바이트 : " + packetGC[i]);
											}
											MyLog.v("PACKET", "packetGC write.");
											
											penTypeMap.put(Lib.byteArrayToInt(new byte[]{packetGC[5]}), Lib.byteArrayToInt(new byte[]{packetGC[4]}));
											MyLog.v("PACKET", "들어간 아이디 : " + packetGC[5] + " 들어간 펜 : " + packetGC[4]);
											
											exit11 = true;
										}
										
									} while (!exit11);
									
									exit01 = true;
									break;
								
								// Kind 11, PDF download into savePdfUri. Bytes 4 to 7 give the
								// length N, passed to Lib.byteArrayToInt from byte 7 down to byte
								// 4, and the N bytes after them go straight to the file without
								// being kept in byteIntegerArr. Success posts message 10 with arg1
								// 0. A failure, including a missing target, is caught within this
								// case: message 10 goes out with arg1 1 and the file is closed.
								case 11:
									MyLog.i("DATA", "packetGD found. download has started");
									
									boolean exit13 = false;
									Exception except = null;
									boolean isStop = false;
									BufferedOutputStream bos = null;
									int cnt00 = 0, packetGD_SIZE = 0;
									
									// 다운로드 받기
									try {
										bos = new BufferedOutputStream(getContentResolver().openOutputStream(savePdfUri));
										
										synchronized (this) {
											while (!exit13) {
												int read = 0;
												if (!isStop) {
													read = bsis.read();
													if (read < 0)
														throw new EOFException("packetGD stream ended");
													
													byteIntegerArr.add(read);
												}
												cnt00++;
												
												// 헤더 뒤 4바이트로 데이터 길이를 구한다
												if (cnt00 == 4) {
													packetGD_SIZE = Lib.byteArrayToInt(new byte[]{(byte) (int) byteIntegerArr.get(7),
															(byte) (int) byteIntegerArr.get(6), (byte) (int) byteIntegerArr.get(5),
															(byte) (int) byteIntegerArr.get(4)});
													if (packetGD_SIZE < 0 || packetGD_SIZE > Integer.MAX_VALUE - 4)
														throw new IOException("packetGD length : " + packetGD_SIZE);
													totalByte = packetGD_SIZE + 4;
													// isStop turns off the append above, so from here on
													// the bytes are copied to the file and not stored.
													isStop = true;
												}
												
												// Copies data bytes while cnt00 runs from 5 to N +
												// 3, which is N − 1 bytes; the last byte is read at
												// N + 4 below. For N = 3000, the loop copies 2999
												// bytes and the final read copies one more.
												if (cnt00 > 4 && cnt00 < packetGD_SIZE + 4 && isStop) {
													MyLog.i("DATA", cnt00 + "");
													currentByte++;
													int dataByte = bsis.read();
													if (dataByte < 0)
														throw new EOFException("packetGD stream ended");
													bos.write(dataByte);
													
													// 1024바이트마다 핸들러에 알린다
													if (currentByte % 1024 == 0) {
														packetHandler.sendEmptyMessage(26);
													}
												}
												
												if (cnt00 == packetGD_SIZE + 4) {
													MyLog.v("DATA", "packetGD writing finished.");
													// The counters are reset before message 10, so the
													// next download starts from 0.
													currentByte = 0;
													totalByte = 0;
													
													byte[] data = new byte[1024];
													int read_count = bsis.read(data, 0, 1);
													bos.write(data, 0, read_count);
													
													bos.flush();
													bos.close();
													
													packetHandler.sendEmptyMessage(10);
													
													exit13 = true;
												}
											}
										}
										
										exit01 = true;
										break;
									} catch (Exception e) {
										except = e;
										
										exit01 = true;
										packetHandler.obtainMessage(10, 1, 0).sendToTarget();
										if (bos != null)
											bos.close();
									}
									MyLog.e("DATA", "exception : " + except.getMessage());
									break;
								
								// Kinds 12 to 15 each carry one byte after the prefix, kept in
								// their packet field and read from it by handler messages 22 to
								// 25.
								case 12:
									MyLog.i("PACKET", "packetPM found.");
									
									byteIntegerArr.add(bsis.read());
									packetPM = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetPM.length; i++) {
										packetPM[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetPM write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(22);
									}
									
									exit01 = true;
									break;
								
								case 13:
									MyLog.i("PACKET", "packetLD found.");
									
									byteIntegerArr.add(bsis.read());
									packetLD = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetLD.length; i++) {
										packetLD[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetLD write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(23);
									}
									
									exit01 = true;
									break;
								
								case 14:
									MyLog.i("PACKET", "packetEDSV found.");
									
									byteIntegerArr.add(bsis.read());
									packetEDSV = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetEDSV.length; i++) {
										packetEDSV[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetEDSV write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(24);
									}
									
									exit01 = true;
									break;
								
								case 15:
									MyLog.i("PACKET", "packetERR found.");
									
									byteIntegerArr.add(bsis.read());
									packetERR = new byte[byteIntegerArr.size()];
									for (int i = 0; i < packetERR.length; i++) {
										packetERR[i] = (byte) (int) byteIntegerArr.get(i);
									}
									MyLog.v("PACKET", "packetERR write.");
									
									synchronized (this) {
										packetHandler.sendEmptyMessage(25);
									}
									
									exit01 = true;
									break;
								
								// Kind 16: byte 4 is the text length and the text follows from
								// byte 5, so length 6 means bytes 5 to 10. It is decoded as EUC-KR
								// into jinContent, and message 27 asks for it as a password.
								case 16:
									boolean exit15 = false;
									int cnt11 = 0;
									int nickLen = 0;
									
									do {
										byteIntegerArr.add(bsis.read());
										cnt11++;
										
										if (cnt11 == 1) {
											nickLen = byteIntegerArr.get(4);
										}
										
										if (cnt11 - 1 == nickLen) {
											packetJIN = new byte[byteIntegerArr.size()];
											for (int i = 0; i < packetJIN.length; i++) {
												packetJIN[i] = (byte) (int) byteIntegerArr.get(i);
											}
											
											int CONTENT_LEN = packetJIN.length - 5;
											byte[] char_content = new byte[CONTENT_LEN];
											int arrayIdx = 0;
											for (int i = 0; i < CONTENT_LEN; i++) {
												arrayIdx = i;
												char_content[arrayIdx] = packetJIN[i + 5];
											}
											String text = new String(char_content, "euc-kr");
											
											jinContent = text;
											exit15 = true;
										}
									} while (!exit15);
									
									packetHandler.sendEmptyMessage(27);
									exit01 = true;
									break;
									
								default:
									exit01 = true;
									break;
								}
							}
						} while (!exit01);
					}
				} catch (Exception e) {
					// stop is set first, so the outer loop ends after this pass.
					stopPacketListener();
					MyLog.e("LCK", "패킷 수신 예외 : " + e.getMessage());
					packetHandler.sendEmptyMessage(999);
				}
			}
			
			super.run();
		}
	}

	// 클라이언트 클래스
    /**
     * 어플리케이션 클라이언트 쓰레드 클래스
     * 서버 소켓 스트림을 얻고 접속 패킷과 펜 상태 요청 패킷을 보낸다.
     */
    class ClientThread extends Thread {
        /**
         * Connection target from the launching intent; run takes the socket from SocketCtrl and
         * does not open one from these values.
         */
        private String userName = null;
        private String ipAddress = null;
        private int portNumber = 0;

        public ClientThread(String ip, String name, int port) {
            userName = name;
            ipAddress = ip;
            portNumber = port;
        }
        /**
         * Takes the shared socket, turns off Nagle buffering with setTcpNoDelay, wraps both
         * streams, and sends the name packet (its length byte counts the name's EUC-KR bytes) and
         * the pen state request. Whether this succeeds or fails, it then posts 0 to build the tool
         * views and starts the listener.
         */
        public void run() {
            try {

                MyLog.i("LCK","서버 접속 시도");

                socket = SocketCtrl.getInstance().getSocket();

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

            } catch (UnknownHostException uhe) { // 호스트의 IP주소를 식별할 수 없음.
                MyLog.e("LCK",uhe.getMessage());
            } catch (IOException ioe) { // 네트워크 오류가 발생
                MyLog.e("LCK",ioe.getMessage());
            }
            clientThreadHandler.sendEmptyMessage(0);
            // The listener starts only after the name packet and the pen state request are
            // handed to their senders, and after the message above, so the server's first packets
            // reach the handler after the tool views exist. setDaemon must precede start() or
            // Thread throws IllegalThreadStateException, and as a daemon it does not keep the
            // process alive. After a failed connect bsis is null, and its first read ends in the
            // disconnected dialog.
            clientPacketListener = new ClientPacketListener();
            clientPacketListener.setDaemon(true);
            clientPacketListener.start();
            super.run();
        }
        /**
         * Created together with ClientThread during onCreate, so it is bound to the UI thread and
         * message 0 builds views there. It creates the pen, color, mouse, box and network popups,
         * wires their listeners, sends the initial tool state, and turns the popups to the current
         * orientation.
         */
        private Handler clientThreadHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0){
                    /**
                     * 필기구 관련 툴들 ui초기화 작업.
                     */
                    penSelectorCv = new PenSelecterRefineCv(context,Lib.intRatio(context,true,280),Lib.intRatio(context,false,100));
                    // selected is 0-based, and PenToolValue.penState becomes selected + 1. The
                    // chosen tool's engine width, slider, picker selection, swatch and icon are
                    // restored from its saved values, then R, T and U go to the server.
                    penSelectorCv.setOnSelecterListener(new PenSelecterRefineCv.OnSelecterListener() {
                        @Override
                        public void onChangedPenType(int selected) {

                            float penSize = PenToolValue.penStrokeSize;
                            byte penState = PenToolValue.penState = (byte)(selected+1);

                            switch (penState){
                                case 1:
                                    pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);

                                    penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize/1.7857143f);
                                    penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize/1.7857143f);

                                    colorPickerCv.setSelectedColorIndex(penSelectedColorIdx);
                                    itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.penColorValue);
                                    itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_pencil);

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
                        // Converts the slider radius to a stroke width, radius × 1.7857143, for
                        // the current tool, then sends a U packet: radius 2.8 on 720 px gives 2.8
                        // × 800 / 720 × 1.7857143 ≈ 5.56, truncated to 5.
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
                                    ( (int)(radius*800/(float)displayWidth*1.7857143f) * 10 / (float)10 ),
                                    bsos);
                        }
                    });

                    // Each tool's picker index starts at the index of its current color; the pen's
                    // index is selected first.
                    colorPickerCv = new ColorPickerRefineCv(context,Lib.intRatio(context,true,400),Lib.intRatio(context,false,100));

                    penSelectedColorIdx = colorPickerCv.getColorIndexByColor(PenToolValue.penColorValue);
                    highlightSelectedColorIdx = colorPickerCv.getColorIndexByColor(PenToolValue.highlightColorValue);
                    eraserSelectedColorIdx = colorPickerCv.getColorIndexByColor(PenToolValue.eraserColorValue);
                    colorPickerCv.setSelectedColorIndex(penSelectedColorIdx);



                    // A picked color goes to the swatch and to the server at once, then to the
                    // engine, stored value and saved index of the current tool only.
                    colorPickerCv.setOnColorSelectedListener(new ColorPickerRefineCv.OnColorSelectedListener() {
                        @Override
                        public void onColorChanged(int colorValue, int colorIdx) {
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
                    // Turns touches on the pad into GA mouse packets. Touching the mouse button
                    // sends a left press, dragging the tracked pointer sends relative moves,
                    // lifting the button finger sends a release, and a short single tap on the pad
                    // sends a press and release. The close area removes the pad.
                    mouseCv.setOnTouchListener(new View.OnTouchListener() {
                        Rect mouseIconRect;

                        // The close area is 3.5 % by 2.1875 % of the display, placed 89.25 %
                        // across and 17 % down; on 720 × 1280 that is a 25 × 28 box at (642, 217).
                        int closeWidth = (int)(Lib.getDisplaySize(MainActivity.this,true)*0.035);
                        int closeHeight = (int)(Lib.getDisplaySize(MainActivity.this,false)*0.021875);
                        int closeXpos = (int)(Lib.getDisplaySize(MainActivity.this,true)*0.8925);
                        int closeYpos = (int)(Lib.getDisplaySize(MainActivity.this,false)*0.17);
                        Rect closeRect = new Rect(
                                closeXpos,
                                closeYpos,
                                closeXpos + closeWidth,
                                closeYpos + closeHeight);

                        // mouseOver is true while the button is held. MoveMouseIdx is the pointer
                        // index that drives movement, or -1 when there is none; dx and dy hold its
                        // last position and cdx and cdy its current one.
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
                                    // A first finger on the button presses it; a first finger
                                    // anywhere else becomes the moving pointer, index 0.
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
                                        MoveMouseIdx = 0;
                                    }
                                    break;
                                // A second finger: with the button held, it becomes the moving
                                // pointer, index 1; otherwise, if it lands on the button, it
                                // presses it. The second case label matches the action with
                                // pointer index 1 coded into it.
                                case MotionEvent.ACTION_POINTER_DOWN:
                                case MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                                    if(mouseOver && event.getPointerCount() == 2){
                                        MoveMouseIdx = 1;
                                        dx = (int)event.getX(MoveMouseIdx);
                                        dy = (int)event.getY(MoveMouseIdx);
                                        cdx = (int)event.getX(MoveMouseIdx);
                                        cdy = (int)event.getY(MoveMouseIdx);
                                    }else{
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
                                        // Portrait compares x with x; landscape swaps the axes
                                        // because the pad is then turned a quarter. Each delta is
                                        // absolute, and its direction goes into a flag byte.
                                        // Example in portrait: dx 100 to cdx 95 gives deltaX 5,
                                        // above the tolerance of 2, and cdx < dx sets mX to 1; a
                                        // 2-pixel change sends nothing.
                                        if(event.getPointerCount() > 1){
                                            cdx = (int)event.getX(MoveMouseIdx);
                                            cdy = (int)event.getY(MoveMouseIdx);
                                        }else{
                                            cdx = (int)event.getX(0);
                                            cdy = (int)event.getY(0);
                                        }

                                        boolean isPortrait = false;

                                        if(deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                                                deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ){
                                            isPortrait = true;
                                        }

                                        if(isPortrait) {
                                            deltaX = Math.abs(dx - cdx);
                                            deltaY = Math.abs(dy - cdy);
                                        } else {
                                            deltaX = Math.abs(dy - cdy);
                                            deltaY = Math.abs(dx - cdx);
                                        }

                                        int mX = 0;
                                        int mY = 0;

                                        if(deltaX > mouseTolerance){
                                            if( (isPortrait && cdx < dx) ||
                                                    (!isPortrait && cdy < dy))
                                            {
                                                mX = 1;
                                            }
                                        }else{
                                            deltaX = 0;
                                        }

                                        if(deltaY > mouseTolerance){
                                            if( (isPortrait && cdy < dy) ||
                                                    (!isPortrait && cdx > dx))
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
                                        // The reference point moves on after every move event,
                                        // whether or not a packet was sent, so steps below the
                                        // tolerance do not add up: three 2-pixel steps send
                                        // nothing.
                                        dx = cdx;
                                        dy = cdy;

                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_POINTER_UP:
                                case MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT):
                                    // On a lift: if the lifted finger is not the moving one, the
                                    // button is released. Otherwise, a single pointer lifted
                                    // within 100 ms of its down sends a click, a press and then a
                                    // release. Any other lift just ends the movement.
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
                                    return false;
                                default:
                                    return false;
                            }

                            return true;
                        }
                    });

                    boxCv = new BoxRefineCv(context,Lib.intRatio(context,true,340),Lib.intRatio(context,false,100));
                    // Box items by index: 0 save or download, 1 origin view (only with a pen
                    // connected), 2 mouse pad (master only), 3 new page (master only), 5 delete or
                    // clear. Each item closes the box popup.
                    boxCv.setOnItemActionListener(new BoxRefineCv.OnItemActionListener() {
                        @Override
                        public void onItemAction(int itemIdx, MotionEvent motionEvent) {
                            switch (itemIdx){
                                case 5 :
                                    // A master chooses in a dialog; any other client sends the
                                    // clear request straight away.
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

                                    if(PenControl.isPenConnected){
                                        drawView.resetZoom();
                                        // The origin view takes the current reversed state and
                                        // aspectState; drawView's zoom is reset first.
                                        originViewBase = new OriginViewBase(MainActivity.this,isOrientationReversed,aspectState);
                                        originViewBase.setOnOriginViewCloseListener(new OriginViewBase.OnOriginViewCloseListener() {
                                            @Override
                                            public void OnOriginViewClose() {
                                                // When the origin view closes, this activity
                                                // registers again for pen events, takes the pen
                                                // state and the reference is dropped.
                                                PenService.getInstance().registerReceiver(MainActivity.this,MainActivity.this);
                                                isConnected(PenControl.isPenConnected);
                                                originViewBase = null;
                                            }
                                        });
                                    }
                                    break;
                                case 2 :
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                    if(isMaster)
                                        baseFrame.addView(mouseCv);

                                    break;

                                case 0 :

                                    // A master chooses between asking the server to save and
                                    // downloading; any other client goes straight to the picker.
                                    if(isMaster){
                                        //탭했을때
                                        selectWorkDialog = showSelectSaveDialog(MainActivity.this,
                                                getString(R.string.str_save_task_title),
                                                getString(R.string.str_save_task_msg));
                                    }else {
                                        checkPermission(REQ_CODE_FOR_STORAGE_PERMISSION);
                                    }
                                    MyLog.i("DRAW","서버에 저장요청 킷을 보낸다. 패킷 GD에서 PDF스트림이 날아올 것이다.");
                                    boxShown = false;
                                    baseFrame.removeView(boxCv);
                                    break;
                            }
                        }
                    });


                    networkCv = new NetworkRefineCv(context,Lib.intRatio(context,true,350),Lib.intRatio(context,false,100));

                    // onModeChanged sends the mode for 0, 1 and 3 and closes the popup; mode 2
                    // only shows the user list so a row can be picked.
                    networkCv.setOnNetworkStateListener(new NetworkRefineCv.OnNetworkStateListener() {
                        @Override
                        public void onModeChanged(int mode) {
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
                                // row indexes customRowCvArr directly, so the list and the array
                                // must hold the same rows in the same order.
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
                                // Block 1 watches the row's user. The overlay goes up before the
                                // request, and the stroke image that answers it removes the
                                // overlay through message 3.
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

                            // Leaving watch mode asks for this client's own page by myUserID;
                            // entering it only shows the list, and watching begins when a row is
                            // pressed.
                            if(isWatchMode) {
                                showBlockDialog(context);
                                PacketWork.sendPacketRequestBackground(
                                        (byte)-86,
                                        (byte)-126,
                                        (byte)-81,
                                        (byte)-50,
                                        myUserID,
                                        bsos);
                                itemContanerCv.getNetworkItemCv().setImageRes(R.drawable.m_mode_individual);
                                networkCv.getNetworkContentsCv().setVisibility(View.INVISIBLE);
                                isWatchMode = false;
                                if(networkShown){
                                    networkShown = false;
                                    baseFrame.removeView(networkCv);
                                }
                            }else{
                                isWatchMode = true;
                                networkCv.getNetworkContentsCv().setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onRefreshPressed() {
                            //단말기 목록을 다시 가져오기 위해 전체 단말기 지정 패킷을 보낸다.
                            customRowCvArr.clear();
                            // The rows were cleared just above; each GU packet in the answer adds
                            // one back.
                            PacketWork.sendPacketRequestUserList(
                                    (byte)-86,
                                    (byte)103,
                                    (byte)-43,
                                    (byte)87,
                                    (byte)52,
                                    bsos);
                        }
                    });

                    // The initial tool state goes to the server only after the popups exist,
                    // because penSettingInit uses the pen selector.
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
