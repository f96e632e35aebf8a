package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.adapter.CustomRowAdapter;
import com.tormelor.omniboard.lck1203.adapter.PdfCustomRowAdapter;
import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.PenSleepInfoDialog;
import com.tormelor.omniboard.lck1203.struct.PosData;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.util.PasswordCheckDialog;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.CustomRowCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.MouseCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;
import com.tormelor.omniboard.lck1203.view.PdfCustomRowCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity extends Activity implements PenService.OnPenEventListener {
	/**
	 * The request codes must stay distinct so onActivityResult can tell which request a result
	 * belongs to.
	 */
	private final int REQ_CODE_FOR_STORAGE_PERMISSION = 9001;

	private final int REQ_CODE_FOR_PDF_FILE_SAVE = 8002;
	private final int LIMIT_EVENT_HISTORY_COUNT = 5;
	
	private Context context = null;
	private String jinContent = "";

	private BroadcastReceiver mUsbReceiver;
	private FrameLayout progressFrame = null;
	private Handler itemContanerHandler = null;
	private ItemContanerCv itemContanerCv;
	
	private int penSelectedColorIdx = -1;
	private int highlightSelectedColorIdx = -1;
	private int eraserSelectedColorIdx = -1;
	
	private HashMap<String, UsbDevice> deviceList;
	private UsbDevice mDevice;
	public int currentByte = 0;
	public int totalByte = 0;
	
	private ProgressDialog lockDialog = null;
	private PasswordCheckDialog certDrg = null;
	private UsbManager mUsbManager;
	private final String ACTION_USB_PERMISSION =
			"forui.android.OmniNote.USB_PERMISSION";
	public boolean isOnPauseAlive = false;
	public int preventOverChecking = 0;
	public byte[] My_buffer = new byte[12];
	private boolean forceClose = false;
	
	private USBReceiverService usbReceiverService = null;

	boolean prevPenTip = false;
	/**
	 * Created during field initialisation, so it binds to the looper of the thread constructing
	 * the activity. handleMessage is empty, so any message sent to it is dropped.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	private int mouseTolerance = 2;
	private int mouseRatio = 1;
	private int mouseXsize;
	private int mouseYsize;
	private int mouseYfix;
	
	private int titleBarSize = 0;
	private ClientThread clientThread = null;
	private ClientPacketListener clientPacketListener = null;

	private PenSelecterRefineCv penSelectorCv = null;
	private ColorPickerRefineCv colorPickerCv = null;
	private NetworkRefineCv networkCv = null;
	private BoxRefineCv boxCv = null;
	private MouseCv mouseCv = null;
	
	private boolean isMaster = false;
	private boolean isWritable = false;
	private byte myUserID;
	
	private ServiceConnection mConnection;
	private HashMap<Integer, Integer> penTypeMap = null;
	private int separatedPenType = 0;
	private String savePdfFileName = "";

	private ProgressDialog pDialog = null;
	private ProgressDialog xDialog = null;
	private ProgressDialog workDialog = null;
	private Dialog selectWorkDialog  = null;
	private Dialog showMasterTrashDialog = null;
	private Dialog dDialog = null;
	private PenSleepInfoDialog penSleepInfoDialog;
	
	private int aspectState = 0;
	
	private PdfCustomRowAdapter pdfCustomRowAdapter = null;
	private ArrayList<PdfCustomRowCv> pdfCustomRowArr = null;
	private ListView pdfLv;
	
	private CustomRowAdapter customRowAdapter = null;
	private ArrayList<CustomRowCv> customRowCvArr = null;
	private ArrayList<Byte> userIdByteArr = null;
	private final int MAXUSERCOUNT = 255;
	
	private int userListWidth = 0;
	private int userListHeight = 0;
	private float userListTextSize = 0;
	public PenEngine pencilEngine = null;
	public PenEngine highlightEngine = null;
	public PenEngine eraserEngine = null;
	public PenEngine eraserEngineHigh = null;

	/**
	 * These static engines and maps belong to the class, not to one activity instance. They
	 * outlive a recreated activity within the same process and are shared by every instance.
	 */
	static PenEngine pencilEngineEx;
	static PenEngine highlightEngineEx;
	static PenEngine eraserEngineEx;
	static PenEngine eraserEngineHighEx;
	static PenEngine[] externalEngine;
	
	static HashMap<String, PenEngine> penMap;
	static HashMap<String, PenEngine> highMap;
	static HashMap<String, PenEngine> eraserMap;
	static HashMap<String, PenEngine> eraserExMap;

	private int fakeIvSize = 0;
	private ImageView closedIv = null;
	private ImageView openedIv = null;
	private FrameLayout baseFrame = null;
	private FrameLayout imageFrame = null;

	private int displayWidth;
	private int displayHeight = 0;
	private Socket socket = null;
	private OutputStream sos = null;
	private InputStream sis = null;
	private BufferedOutputStream bsos = null;
	private BufferedInputStream bsis = null;

	private boolean penSelecterShown = false;
	private boolean colorPickerShown = false;
	private boolean boxShown = false;
	private boolean networkShown = false;
	private boolean pageLock = false;
	private boolean buttonLock = false;
	private boolean drawLock = false;
	/**
	 * Non-blocking and safe to use from several threads. poll returns null when the queue is empty
	 * instead of waiting.
	 */
	private ConcurrentLinkedQueue<PosData> syncQueue = null;
	private boolean syncKey = false;

	private DrawView drawView = null;
	private OriginViewBase originViewBase;
	private PalmPad palmpad;
	
	private int receivedBmBgXsize, receivedBmBgYsize;
	private float bgBmXpos, bgBmYpos;
	private int receivedStkXsize, receivedStkYsize;
	private float stkXpos, stkYpos;
	private float zoomRateForData;
	private float zoomRateReverseForData;
	private Bitmap receivedBm = null;
	/**
	 * -16777216 is 0xFF000000, an ARGB value with full alpha and zero red, green and blue.
	 */
	private int currentRectColor = -16777216;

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
	public static byte[] colorByteArr;
	private MotionEvent[] motionArr = null;
	private PosData jPos = null;
	private PosData kPos = null;
	private PosData lPos = null;

	private Handler packetHandler = null;
	private Handler exitHandler = null;

	private int factoryOrientation = 1;
	private int deviceOrientation = 1;
	private boolean isOrientationReversed = false;
	private boolean isBackToHome = false;
	private OrientationEventListener orientationEventListener;
	
	private boolean isWatchMode = false;
	private boolean isZoomMode = false;
	
	private Uri savePdfUri = null;
	
	@Override
	protected void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
		super.onActivityResult(_requestCode, _resultCode, _intent);
		// Only the PDF save request is handled. Any other request code falls through with no
		// effect.
		switch (_requestCode) {
		case REQ_CODE_FOR_PDF_FILE_SAVE: {
			// A cancelled save picker returns here before touching savePdfUri or savePdfFileName,
			// so no request is sent and no loading dialog appears.
			if (_resultCode != Activity.RESULT_OK)
				return;

			// Even with RESULT_OK, a null intent means no target URI, so nothing is sent.
			if ( _intent != null ) {
				savePdfUri = _intent.getData();

				// look up the display name of the chosen target document
				ContentResolver cr = getContentResolver();
				java.lang.String[] projection = {
						MediaStore.MediaColumns.DISPLAY_NAME
				};
				// The query may return null. Then savePdfFileName keeps its previous value, which
				// is "" until a name has once been read.
				Cursor metaCursor = cr.query(savePdfUri, projection, null, null, null);
				if (metaCursor != null) {
					try {
						// An empty result also leaves savePdfFileName unchanged.
						if (metaCursor.moveToFirst()) {
								savePdfFileName = metaCursor.getString(0);
						}
					} finally {
						// Closed in finally so the cursor is released even if getString throws.
						metaCursor.close();
					}
				}

				// The request goes out on bsos before the loading dialog is shown. The dialog
				// reference is kept in pDialog.
				PacketWork.sendPacketGD((byte) -86, (byte) 56, (byte) 88, (byte) 120, bsos, this);
				pDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_progress_request_pdf_file_title),
						getString(R.string.str_progress_request_pdf_file_msg));
			}


		} 
	}
	}
	
	/**
	 * The extra key and the two values matched against the ACTION_CLOSE_SYSTEM_DIALOGS broadcast.
	 */
	private final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    // exits the app when the home or recent-apps key closes the system dialogs
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                // A missing reason extra, or any reason other than the two below, leaves the app
                // running.
                if(reason != null) {
                    if(reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						// System.exit ends the whole process at once, so onPause, onStop and
						// onDestroy are not run. Any open socket or unsent buffered output is
						// dropped rather than flushed.
						System.exit(0);
                    }
                    else if(reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						System.exit(0);
                    }
                }
            }

        }
    };
	
}
