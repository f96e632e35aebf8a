/*
 * Shows a portrait start screen where the user enters a server host and a name. A join press tries
 * a TCP connection on a background thread. On success it saves both values and opens MainActivity
 * with them as extras, while the exit button opens SingleActivity instead. onResume reloads the
 * saved values from a private file, reattaches the pen that is connected or awaited to this
 * activity's handlers, and registers a USB receiver that onPause unregisters. The setting button
 * leads to pen connection: Bluetooth pens pass through prepareConnectBle, checkBlueToothOn and
 * checkPermission, and may also pass through onRequestPermissionsResult, before reaching
 * connectBlePen, with tryConnectExtPenType carrying the chosen type between these steps. initData
 * copies a dot template asset tree to external app storage whenever the stored asset version
 * differs.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.tormelor.omniboard.lck1203.fb_action.FbActionCtrl;
import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabBtConnect;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenBtConnect;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.SettingDialog;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.SocketCtrl;
import com.tormelor.omniboard.lck1203.util.UtilDialog;
import com.pnf.bt.lib.PNFPenController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class LogoActivity extends Activity {
	/**
	 * Request code passed to requestPermissions and checked again in onRequestPermissionsResult,
	 * so only the BLE permission answer leads on to connectBlePen.
	 */
	private final int REQ_CODE_FOR_BLE_PERMISSION = 9002;
	/**
	 * Type codes stored in tryConnectExtPenType; connectBlePen dispatches only NEOLAB and PENGEN,
	 * because the Equil path goes straight to connectEquilPen.
	 */
	private final int EXT_PEN_TYPE_EQUIL = 1;
	private final int EXT_PEN_TYPE_NEOLAB = 2;
	private final int EXT_PEN_TYPE_PENGEN = 3;
	/**
	 * Pending Bluetooth pen type, set by prepareConnectBle and read by connectBlePen once
	 * permissions allow it; -999 means none and is restored after each attempt, denial or
	 * OS-version refusal.
	 */
	private int tryConnectExtPenType = -999;
	
	// Equil dot data asset version
	private final int DOT_DATA_ASSET_VERSION = 1;
	
	/**
	 * Set to this activity first thing in onCreate; dialogs, preferences and pen helpers all take
	 * it.
	 */
	private Context context = null;
	private FrameLayout baseFrame = null;
	private Handler handler = null;
	/**
	 * JoinThread posts its result after preDelay*10, that is 20*10 = 200 ms.
	 */
	private final long preDelay = 20;
	
	private final String SETTINGFILENAME = "omniboard.ini";
	/**
	 * Starting text of the host field; onResume replaces it when the setting file has a first
	 * line.
	 */
	private String ipAddress = "192.168.0.0";
	private String userName = "Guest";
	
	/**
	 * TCP port for the join connection, also forwarded to MainActivity as the PORTNUMBER extra.
	 */
	private final int PORTNUMBER = 9031;
	
	/**
	 * Loading dialog created on a join press and dismissed by joinHandler for both the success and
	 * the failure result.
	 */
	private ProgressDialog pDialog = null;
	
	private ImageView loginIv = null;
	private ImageView ipIv = null;
	private ImageView nameIv = null;
	private ImageView settingIv = null;
	private EditText ipEt = null;
	private EditText nmEt = null;
	private ImageView joinIv = null;
	private ImageView exitIv = null;
	
	/**
	 * These sizes and positions stay zero until onCreate fills them from fixed design values
	 * through Lib.intRatio.
	 */
	private int displayWidth;
	private int displayHeight = 0;
	private int loginIvXsize = 0;
	private int loginIvYsize = 0;
	private int loginIvXpos = 0;
	private int loginIvYpos = 0;
	private int ipIvXsize = 0;
	private int ipIvYsize = 0;
	private int ipIvXpos = 0;
	private int ipIvYpos = 0;
	private int nameIvXsize = 0;
	private int nameIvYsize = 0;
	private int nameIvXpos = 0;
	private int nameIvYpos = 0;
	private int etXsize = 0;
	private int etYsize = 0;
	private int ivXsize = 0;
	private int ivYsize = 0;
	private int ipEtXpos= 0;
	private int ipEtYpos = 0;
	private int nmEtXpos = 0;
	private int nmEtYpos = 0;
	private int joinIvXpos = 0;
	private int joinIvYpos = 0;
	private int exitIvXpos = 0;
	private int exitIvYpos = 0;
	/**
	 * Shared text size for both edit fields, from Lib.floatRatio on the vertical axis.
	 */
	private float textSize = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		context = this;

		// When a USB attach intent starts the activity, a device with this vendor and product id
		// pair is recorded as a connected LEGATO pen before any UI is built; mUsbReceiver makes
		// the same check for later events.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			if ((device != null) && (device.getVendorId() == 0x1b28)) {
				if (device.getProductId() == 0x461a) {
					PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
				}
			}
		}
				
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The boolean selects the axis: true gives the width, false the height, as the two
		// assignments here show.
		displayWidth = Lib.getDisplaySize(this, true);
		displayHeight = Lib.getDisplaySize(this, false);
		
		// Each value scales a design-space number by Lib.intRatio; true is passed for widths and x
		// positions, false for heights and y positions, so loginIvXsize scales 300 along the
		// width.
		loginIvXsize = Lib.intRatio(context, true, 300);
		loginIvYsize = Lib.intRatio(context, false, 40);
		loginIvXpos = Lib.intRatio(context, true, 258);
		loginIvYpos = Lib.intRatio(context, false, 512);
		ipIvXsize = Lib.intRatio(context, true, 100);
		ipIvYsize = Lib.intRatio(context, false, 40);
		ipIvXpos = Lib.intRatio(context, true, 165);
		ipIvYpos = Lib.intRatio(context, false, 565);
		nameIvXsize = Lib.intRatio(context, true, 100);
		nameIvYsize = Lib.intRatio(context, false, 40);
		nameIvXpos = Lib.intRatio(context, true, 162);
		nameIvYpos = Lib.intRatio(context, false, 618);
		etXsize = Lib.intRatio(context, true, 268);
		etYsize = Lib.intRatio(context, false, 40);
		ivXsize = Lib.intRatio(context, true, 113);
		ivYsize = Lib.intRatio(context, false, 42);
		ipEtXpos = Lib.intRatio(context, true, 276);
		ipEtYpos = Lib.intRatio(context, false, 562);
		nmEtXpos = Lib.intRatio(context, true, 276);
		nmEtYpos = Lib.intRatio(context, false, 615);
		exitIvXpos = Lib.intRatio(context, true, 276);
		exitIvYpos = Lib.intRatio(context, false, 683);
		joinIvXpos = Lib.intRatio(context, true, 431);
		joinIvYpos = Lib.intRatio(context, false, 683);
		textSize = Lib.floatRatio(context, false, 25);
		
		//-----------------[baseFrame]-----------------//
		baseFrame = Lib.getFrameLayout(this, displayWidth, displayHeight, 0, 0, 0, 0, 0, 
				Color.WHITE, null);
		baseFrame.setBackgroundDrawable(getResources().getDrawable(R.drawable.board_intro_android));
		//-----------------[baseFrame]-----------------//
		
		//-----------------[Comment]-----------------//
		loginIv = Lib.getImageViewByFrame(this, loginIvXsize, loginIvYsize, 
				0, loginIvXpos, loginIvYpos, 0, 0, 
				getResources().getDrawable(R.drawable.conment));
		//-----------------[Comment]-----------------//
		
		//-----------------[ipComment]-----------------//
		ipIv = Lib.getImageViewByFrame(this, ipIvXsize, ipIvYsize, 
				0, ipIvXpos, ipIvYpos, 0, 0, 
				getResources().getDrawable(R.drawable.ipment));
		//-----------------[ipComment]-----------------//
		
		//-----------------[nameComment]-----------------//
		nameIv = Lib.getImageViewByFrame(this, nameIvXsize, nameIvYsize, 
				0, nameIvXpos, nameIvYpos, 0, 0, 
				getResources().getDrawable(R.drawable.namement));
		//-----------------[nameComment]-----------------//
		
		//-----------------[ipEditText]-----------------//
		ipEt = Lib.getEditTextByFrame(this, etXsize, etYsize, 
				0, ipEtXpos, ipEtYpos, 0, 0, 
				getResources().getDrawable(R.drawable.text_box), 
				ipAddress, textSize, Color.BLACK, 5, 3, 5, 3, null);
		//-----------------[ipEditText]-----------------//
		
		//-----------------[nameEditText]-----------------//
		nmEt = Lib.getEditTextByFrame(this, etXsize, etYsize, 
				0, nmEtXpos, nmEtYpos, 0, 0, 
				getResources().getDrawable(R.drawable.text_box), 
				userName, textSize, Color.BLACK, 5, 3, 5, 3, null);
		//-----------------[nameEditText]-----------------//
		
		//-----------------[Join Button]-----------------//
		joinIv = Lib.getImageViewByFrame(this, ivXsize, ivYsize, 
				0, joinIvXpos, joinIvYpos, 0, 0, 
				getResources().getDrawable(R.drawable.button2));
		//-----------------[Join Button]-----------------//
		
		//-----------------[Exit Button]-----------------//
		exitIv = Lib.getImageViewByFrame(this, ivXsize, ivYsize, 
				0, exitIvXpos, exitIvYpos, 0, 0, 
				getResources().getDrawable(R.drawable.button3));
		//-----------------[Exit Button]-----------------//

		//-----------------[Setting Button]--------------//
		settingIv = Lib.getImageViewByFrame(this, Lib.intRatio(context, true, 86), Lib.intRatio(context, false,86), 
				Gravity.RIGHT | Gravity.TOP, 0, 0, 0, 0,
				getResources().getDrawable(R.drawable.menu_setting));
		//-----------------[Setting Button]--------------//
		
		baseFrame.addView(loginIv);
		// Frame children draw in the order they are added, so settingIv, added last with top-right
		// gravity, sits above everything else.
		baseFrame.addView(ipIv);
		baseFrame.addView(nameIv);
		baseFrame.addView(ipEt);
		baseFrame.addView(nmEt);
		baseFrame.addView(joinIv);
		baseFrame.addView(exitIv);
		baseFrame.addView(settingIv);

		// Each button swaps to its _sel image on ACTION_DOWN and back on ACTION_UP, where its
		// action runs; returning true on DOWN and MOVE keeps the rest of the gesture coming to
		// this view.
		settingIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						settingIv.setImageDrawable(getResources().getDrawable(R.drawable.menu_setting_sel));
						return true;
					case MotionEvent.ACTION_UP :
						settingIv.setImageDrawable(getResources().getDrawable(R.drawable.menu_setting));
						showPenConnectSetting();
						return false;

					case MotionEvent.ACTION_MOVE :
						return true;
					default :
						return false;
				}
			}
		});

		joinIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						joinIv.setImageDrawable(getResources().getDrawable(R.drawable.button2_sel));
						return true;
						
					case MotionEvent.ACTION_UP :
						joinIv.setImageDrawable(getResources().getDrawable(R.drawable.button2));
						// Kept in pDialog so joinHandler can dismiss it once the worker thread
						// reports.
						pDialog = Lib.startLoading(LogoActivity.this, getString(R.string.str_connecting_title), getString(R.string.str_connecting_msg));
						// The connect blocks, so it runs off the UI thread; the host is whatever
						// ipEt holds at release time, and each release starts a new thread.
						new JoinThread(ipEt.getText().toString(), PORTNUMBER).start();
						return false;
						
					case MotionEvent.ACTION_MOVE :
						return true;
				}
				return false;
			}
		});
		
		exitIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN :
						exitIv.setImageDrawable(getResources().getDrawable(R.drawable.button3_sel));
						return true;
					case MotionEvent.ACTION_UP :
						exitIv.setImageDrawable(getResources().getDrawable(R.drawable.button3));
						// Drops every large drawable and asks for a collection before switching to
						// SingleActivity; the PenGen connection is paused and this activity is
						// finished, so Back will not return here.
						baseFrame.setBackgroundDrawable(null);
						loginIv.setImageDrawable(null);
						ipIv.setImageDrawable(null);
						nameIv.setImageDrawable(null);
						ipEt.setBackgroundDrawable(null);
						nmEt.setBackgroundDrawable(null);
						joinIv.setBackgroundDrawable(null);
						exitIv.setBackgroundDrawable(null);
						System.gc();
						Intent intent = new Intent(LogoActivity.this, SingleActivity.class);
						startActivity(intent);
						// Guarded because getInstance may return null.
						if(PenGenBtConnect.getInstance() != null){
							PenGenBtConnect.getInstance().pause();
						}
						finish();

						return false;
					case MotionEvent.ACTION_MOVE :
						return true;
				}
				return false;
			}
		});

		setContentView(baseFrame);

	    // Runs after setContentView, so the asset copy and paper load happen once the screen is
	    // already set up.
	    initData();

		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds, but does not show, a non-cancelable confirmation; the positive button ends the whole
	 * process with System.exit(0), while the negative button only closes the dialog.
	 */
	private AlertDialog.Builder getExitDialog(Context context, String title, 
			String msg, int icon) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setIcon(getResources().getDrawable(icon));
		alert.setPositiveButton(getString(R.string.str_exit_app_yes_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		alert.setNegativeButton(getString(R.string.str_exit_app_no_btn), null);
		
		return alert;
	}

	/**
	 * Builds a non-cancelable result dialog whose OK acts only when isSuccess is true: it frees
	 * the drawables, then starts MainActivity with the host, name, port and ISSINGLE false, pauses
	 * PenGen and finishes; on failure OK just closes and the screen stays for another try.
	 */
	private AlertDialog.Builder getJoinDialog(Context context, String title, 
			String msg, int icon, final boolean isSuccess) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(title);
		alert.setMessage(msg);
		alert.setCancelable(false);
		alert.setIcon(getResources().getDrawable(icon));
		alert.setPositiveButton(getString(R.string.str_connect_ok_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(isSuccess) {
					baseFrame.setBackgroundDrawable(null);
					loginIv.setImageDrawable(null);
					ipIv.setImageDrawable(null);
					nameIv.setImageDrawable(null);
					ipEt.setBackgroundDrawable(null);
					nmEt.setBackgroundDrawable(null);
					joinIv.setBackgroundDrawable(null);
					exitIv.setBackgroundDrawable(null);
					System.gc();
					Intent intent = new Intent(LogoActivity.this, MainActivity.class);
					intent.putExtra("IPADDRESS", ipEt.getText().toString());
					intent.putExtra("USERNAME", nmEt.getText().toString());
					intent.putExtra("PORTNUMBER", PORTNUMBER);
					intent.putExtra("ISSINGLE", false);			

					startActivity(intent);
					if(PenGenBtConnect.getInstance() != null){
						PenGenBtConnect.getInstance().pause();
					}
					finish();
				}
			}
		});
		
		return alert;
	}

	/**
	 * Returns the file's lines in order; any exception, such as a missing file, is only logged, so
	 * the caller gets the lines read so far, or an empty list, and never null.
	 */
	private ArrayList<String> readSetting(Context context, String filename) {
		ArrayList<String> readData = new ArrayList<String>();
		FileInputStream fis = null;
		BufferedReader bufreader = null;
		try {
			fis = context.openFileInput(filename);
			bufreader = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while((line = bufreader.readLine()) != null) {
				readData.add(line);
			}
		}
		catch(Exception e) {
			MyLog.d("LCK", "예외 : "+e.getMessage());
		}
		finally {
			try {
				if(fis != null) {
					fis.close();
				}
				if(bufreader != null) {
					bufreader.close();
				}
			}
			catch(Exception e) {
				MyLog.d("LCK", "예외 : "+e.getMessage());
			}
		}
		return readData;
	}

	/**
	 * Replaces the file's content with the host, a line break and the name, with no trailing
	 * break, so readSetting returns exactly two lines; for host "h" and name "Guest" it reads back
	 * ["h", "Guest"]. Errors are only logged.
	 */
	private void writeSetting(Context context, String filename, 
			String ip, String name) {
		FileOutputStream fos = null;
		BufferedWriter writer = null;
		try {
			// MODE_PRIVATE overwrites any earlier content, so old values never linger after a new
			// save.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			writer = new BufferedWriter(new OutputStreamWriter(fos));
			writer.write(ip);
			writer.flush();
			// This line break is the split readSetting relies on to keep the host and name apart.
			writer.newLine();
			writer.write(name);
			writer.flush();

			MyLog.d("IO", "0번 기록 : " +ip+" 1번 기록 : "+name);
		}
		catch(Exception e) {
			MyLog.d("LCK", "예외 : "+e.getMessage());
		}
		finally {
			try {
				if(fos != null) {
					fos.close();
				}
				if(writer != null) {
					writer.close();
				}
			}
			catch(Exception e) {
				MyLog.d("LCK", "예외 : "+e.getMessage());
			}
		}
	}

	//LEGATO
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		// Handles only the LEGATO vendor and product pair: attach marks the pen connected and
		// detach marks it disconnected, while other devices are ignored; it receives events only
		// between onResume and onPause.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if ((device != null) && (device.getVendorId() == 0x1b28)) {
					if (device.getProductId() == 0x461a) {
						PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if ((device != null) && (device.getVendorId() == 0x1b28)) {
					if (device.getProductId() == 0x461a) {
						PenControl.penDisconnected();
					}
				}
			}
		}
	};

	@Override
	protected void onPause() {
		// One call removes the receiver from both filters that onResume registered it with.
		unregisterReceiver(mUsbReceiver);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The existence check keeps readSetting from running on a fresh install; a file holding
		// only one line fills the host and leaves the name field as it was.
		if(getSettingDateState(this, SETTINGFILENAME)) {
			ArrayList<String> readData = readSetting(this, SETTINGFILENAME);
			if(readData.size() > 0) {
				ipEt.setText(readData.get(0));
			}
			if(readData.size() > 1) {
				nmEt.setText(readData.get(1));
			}
		}

		// A pending connection takes priority over an existing one: waitingPen picks the pen type
		// to rewire, otherwise currentConnectedPen does, so the events from the shared pen objects
		// reach this activity again after it returns to the foreground.
		if(PenControl.isWaitingPenConnect){
			if(PenControl.waitingPen == PenControl.PEN_TYPE.EQUIL){
				if (EquilPenCtrl.penController != null) {
					// Clearing the other two return targets leaves messageHandler as the only
					// receiver of Equil controller messages here.
					EquilPenCtrl.penController.SetRetObj(null);
					EquilPenCtrl.penController.SetRetObjForEnv(null);
					EquilPenCtrl.penController.SetRetObjForMsg(messageHandler);
				}
			} else if(PenControl.waitingPen == PenControl.PEN_TYPE.NEOLAB){
				NeoLabBtConnect.getInstance().resetNeoLabPenListener(this);
			} else if(PenControl.waitingPen == PenControl.PEN_TYPE.PENGEN){
				if(PenGenBtConnect.getInstance() != null) {
					PenGenBtConnect.getInstance().resume(this);
				}
			}
		} else {
			if(PenControl.isPenConnected){
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.EQUIL){
					if (EquilPenCtrl.penController != null) {
						EquilPenCtrl.penController.SetRetObj(null);
						EquilPenCtrl.penController.SetRetObjForEnv(null);
						EquilPenCtrl.penController.SetRetObjForMsg(messageHandler);
					}
				} else if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.NEOLAB){
					NeoLabBtConnect.getInstance().resetNeoLabPenListener(this);
				} else if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.PENGEN){
					if(PenGenBtConnect.getInstance() != null) {
						PenGenBtConnect.getInstance().resume(this);
					}
				}
			}
		}

		// The same receiver is registered once per action; both registrations end with the single
		// unregisterReceiver call in onPause.
		registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

		super.onResume();
	}
	
	/**
	 * Performs the blocking connect and reports with message 0 for success or 1 for any failure;
	 * the connected socket is left with the SocketCtrl singleton, which later code can reach, and
	 * nothing here closes it.
	 */
	class JoinThread extends Thread {
		private String ipAddress = null;
		private int portNumber = 0;
		public JoinThread(String ipAddress, int portNumber) {
			this.ipAddress = ipAddress;
			this.portNumber = portNumber;
		}
		@Override
		public void run() {
			try {
				InetSocketAddress ipPort = new InetSocketAddress(ipAddress, portNumber);
				Socket socket = SocketCtrl.getInstance().resetSocket();
				// Waits at most 5000 ms; a timeout, refusal or unresolved host all raise an
				// exception and take the failure branch.
				socket.connect(ipPort, 5000);
				joinHandler.sendEmptyMessageDelayed(0, preDelay*10);
			}
			catch(Exception e) {
				MyLog.e("LCK", "Connecting failed");
				joinHandler.sendEmptyMessageDelayed(1, preDelay*10);
			}
			super.run();
		}
		/**
		 * Built in the field initializer when the touch listener constructs JoinThread on the UI
		 * thread, so this no-argument Handler is bound to the main looper and may safely update
		 * views.
		 */
		private Handler joinHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case 0:
					pDialog.dismiss();
					// Only a successful connect saves the fields, so a failed attempt leaves the
					// previously saved host and name in the file.
					writeSetting(LogoActivity.this, SETTINGFILENAME, ipEt.getText().toString(), nmEt.getText().toString());
					AlertDialog.Builder connectSucc = getJoinDialog(LogoActivity.this, getString(R.string.str_connect_done_title), 
							String.format(getString(R.string.str_connect_done_msg), ipAddress), android.R.drawable.ic_dialog_info, true);
					connectSucc.show();
					break;
				case 1:
					pDialog.dismiss();
					// isSuccess is false here, so OK on this dialog only closes it.
					AlertDialog.Builder connectFail = getJoinDialog(LogoActivity.this, getString(R.string.str_connect_fail_title), 
							String.format(getString(R.string.str_connect_fail_msg), ipAddress), android.R.drawable.ic_dialog_info, false);
					connectFail.show();
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * Scans the app's private file names for an exact match; an empty list or no match gives
	 * false.
	 */
	private boolean getSettingDateState(Context context, String filename) {
		String[] fileList = context.fileList();
		boolean fileState = false;
		for(int i=0; i<fileList.length; i++) {
			if(fileList[i].equals(filename)) {
				fileState = true;
				break;
			}
		}
		return fileState;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			AlertDialog.Builder exitDialog = getExitDialog(LogoActivity.this, getString(R.string.str_exit_app_title), 
					getString(R.string.str_exit_app_msg), android.R.drawable.ic_dialog_info);
			exitDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the pen setting dialog and reacts to its toggles. PenControl.isPenConnected is global,
	 * so enabling any pen while one of any type is connected only shows a refusal message.
	 * Disabling disconnects that pen type. The NeoLab and PenGen pens pass through
	 * prepareConnectBle, while Equil connects directly.
	 */
	private void showPenConnectSetting(){
		SettingDialog settingDialog = new SettingDialog(context);
		settingDialog.show();
		settingDialog.setOnSettingItemSelectedListener(new SettingDialog.OnSettingItemSelectedListener(){

			@Override
			public void onNeolabPenConnect(boolean isEnable) {
				if(isEnable) {
					if (!PenControl.isPenConnected) {
						prepareConnectBle(EXT_PEN_TYPE_NEOLAB);
					}else{
						String msg = getString(R.string.str_neolab_pen_connect_disable_msg);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(msg);
						builder.setPositiveButton(getString(R.string.str_pen_connect_error_ok_btn), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}else{
					NeoLabPenCtrl.disconnect();
				}
			}

			@Override
			public void onEquilPenConnect(boolean isEnable) {
				if (isEnable) {
					if (!PenControl.isPenConnected) {
						connectEquilPen();
					}else{
						String msg = getString(R.string.str_equil_pen_connect_disable_msg);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(msg);
						builder.setPositiveButton(getString(R.string.str_pen_connect_error_ok_btn), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				}else{
					EquilPenCtrl.penController.DisconnectPen();
				}
			}

			@Override
			public void onPenGenPenConnect(boolean isEnable) {
				if(isEnable) {
					if(!PenControl.isPenConnected){
						prepareConnectBle(EXT_PEN_TYPE_PENGEN);
					} else {
						String msg = getString(R.string.str_pengen_pen_connect_disable_msg);
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(msg);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
					}
				} else {
					PenGenPenCtrl.mPenManager.penDisconnect();
				}
			}
		});
	}

	/**
	 * The OS gate is KITKAT for PENGEN and LOLLIPOP for every other type, so NEOLAB on API 20 is
	 * refused with errMsg and the type cleared. When the gate passes, the type is stored first,
	 * then Bluetooth must already be on before the permission step; otherwise checkBlueToothOn
	 * shows a dialog and the user must select the pen again.
	 */
	private void prepareConnectBle(int type){
		String errMsg;
		int needOsVer;

		if(type == EXT_PEN_TYPE_PENGEN){
			needOsVer = Build.VERSION_CODES.KITKAT;
			errMsg = context.getString(R.string.str_need_kitkat_or_higher_msg);
		} else {
			needOsVer = Build.VERSION_CODES.LOLLIPOP;
			errMsg = context.getString(R.string.str_neolab_min_ver_msg);
		}

		if(Build.VERSION.SDK_INT >= needOsVer){
			tryConnectExtPenType = type;
			if (checkBlueToothOn()) {
				checkPermission(REQ_CODE_FOR_BLE_PERMISSION);
			}
		}else{
			tryConnectExtPenType = -999;
			UtilDialog.showInfoDialog(context,null,errMsg);
		}
	}

	/**
	 * Resets the type after dispatching, so a later permission result without a fresh
	 * prepareConnectBle connects nothing; the value -999 or any other unknown value simply falls
	 * through.
	 */
	private void connectBlePen(){
		if(tryConnectExtPenType == EXT_PEN_TYPE_NEOLAB) {
			connectNeoLabPen();
		} else if(tryConnectExtPenType == EXT_PEN_TYPE_PENGEN){
			connectPenGenPen();
		}
		tryConnectExtPenType = -999;
	}

	/**
	 * Loads the saved calibration from ORIGIN_SETTING, using 0 for any missing key, before
	 * starting the NeoLab Bluetooth connection; the registered listener reacts to neither event.
	 */
	private void connectNeoLabPen(){
		SharedPreferences setting = context.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);

		// Both points follow the same order: first x, first y, second x, then second y, first for
		// the board base and then for the pen positions.
		NeoLabPenCtrl.setOriginBaseData(setting.getFloat("FIRST_POINT_X", 0),setting.getFloat("FIRST_POINT_Y", 0), setting.getFloat("SECOND_POINT_X", 0), setting.getFloat("SECOND_POINT_Y", 0));
		NeoLabPenCtrl.setOriginPenData(setting.getFloat("FIRST_PEN_X", 0),setting.getFloat("FIRST_PEN_Y", 0), setting.getFloat("SECOND_PEN_X", 0), setting.getFloat("SECOND_PEN_Y", 0));

		NeoLabBtConnect.initAndStart(context);
		NeoLabBtConnect.getInstance().setOnNeoLabPenActionListener(new NeoLabBtConnect.OnNeoLabPenActionListener(){

			@Override
			public void onNeoLabPenConnected() {
			}

			@Override
			public void onNeoLabPenDisConnected() {

			}
		});
	}

	/**
	 * Same calibration loading as connectNeoLabPen, but nothing listens for PenGen connection
	 * events here.
	 */
	private void connectPenGenPen(){
		SharedPreferences setting = context.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);

		PenGenPenCtrl.setOriginBaseData(setting.getFloat("FIRST_POINT_X", 0),setting.getFloat("FIRST_POINT_Y", 0), setting.getFloat("SECOND_POINT_X", 0), setting.getFloat("SECOND_POINT_Y", 0));
		PenGenPenCtrl.setOriginPenData(setting.getFloat("FIRST_PEN_X", 0),setting.getFloat("FIRST_PEN_Y", 0), setting.getFloat("SECOND_PEN_X", 0), setting.getFloat("SECOND_PEN_Y", 0));

		PenGenBtConnect.initAndStart(context);

	}

	/**
	 * Returns true only when an adapter exists and is already enabled. With no adapter it shows a
	 * not-supported dialog; when disabled it offers to enable it, and because enable() is
	 * asynchronous the result is still false.
	 */
	private boolean checkBlueToothOn(){
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			new AlertDialog.Builder(context).setTitle(R.string.str_bluetooth_off_title)
					.setMessage(R.string.str_bluetooth_not_supported_msg)
					.setPositiveButton("OK", null)
					.show();
			return false;
		}else{
			if(btAdapter.isEnabled()){
				return true;
			}else{
				new AlertDialog.Builder(context).setTitle(R.string.str_bluetooth_off_title)
						.setMessage(R.string.str_bluetooth_off_msg)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								btAdapter.enable();
							}
						})
						.setNegativeButton("No", null)
						.show();
				return false;
			}
		}
	}

	/**
	 * Shown by connectEquilPen and dismissed by the timeout path or by any connect or disconnect
	 * message.
	 */
	private ProgressDialog connectingProgressDialog;
	/**
	 * CONNECTING_TIMEOUT is only a message id for mConnectingHandler; the wait is 60000 ms (60 s).
	 */
	private final int CONNECTING_TIMEOUT = 164;
	private final long CONNECTING_PERIOD = 60000;
	/**
	 * Runs the Equil failure path: it stops and disconnects the controller, clears
	 * isEquilConnected and reports the failure. The delayed message reaches it after 60 s, and a
	 * user cancel sends the same id at once.
	 */
	private Handler mConnectingHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case CONNECTING_TIMEOUT :
					// After a user cancel, this drops the still-pending delayed timeout, so the
					// failure path runs only once.
					mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
					EquilPenCtrl.penController.stopPen();
					EquilPenCtrl.penController.DisconnectPen();
					if (connectingProgressDialog != null)
						connectingProgressDialog.dismiss();
					EquilPenCtrl.isEquilConnected = false;
					UtilDialog.showInfoDialog(context,null,getString(R.string.str_equil_connect_failed_check_device_msg));
					break;
			}
		}
	};

	/**
	 * Clears any pending Bluetooth type, because Equil bypasses that path, then loads calibration
	 * and shows a cancelable progress dialog. It arms the timeout before starting or restarting
	 * the controller, so a pen that never answers still ends the attempt within 60 s. Finally it
	 * marks EQUIL as waiting and routes controller messages to messageHandler.
	 */
	private void connectEquilPen(){
		tryConnectExtPenType = -999;
		SharedPreferences setting = this.context.getSharedPreferences("ORIGIN_SETTING", Context.MODE_PRIVATE);
		EquilPenCtrl.setOriginBaseData(setting.getFloat("FIRST_POINT_X", 0), setting.getFloat("FIRST_POINT_Y", 0), setting.getFloat("SECOND_POINT_X", 0), setting.getFloat("SECOND_POINT_Y", 0));
		EquilPenCtrl.setOriginPenData(setting.getFloat("FIRST_PEN_X", 0), setting.getFloat("FIRST_PEN_Y", 0), setting.getFloat("SECOND_PEN_X", 0), setting.getFloat("SECOND_PEN_Y", 0));
		connectingProgressDialog = ProgressDialog.show(this.context, null, this.context.getString(R.string.str_connecting_pen_msg));
		// Back can cancel the dialog but a touch outside it cannot; the cancel reuses the timeout
		// failure path.
		connectingProgressDialog.setCancelable(true);
		connectingProgressDialog.setCanceledOnTouchOutside(false);

		connectingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				// The message is sent without delay, so cancelling fails the attempt at once.
				mConnectingHandler.sendEmptyMessage(CONNECTING_TIMEOUT);
			}
		});

		mConnectingHandler.sendEmptyMessageDelayed(CONNECTING_TIMEOUT, CONNECTING_PERIOD);

		// The controller is a static field created only when it is null, with the application
		// context, so it outlives this activity; later attempts call restartPen on the existing
		// controller instead.
		if(EquilPenCtrl.penController == null){
			EquilPenCtrl.penController = new PNFPenController(this.getApplicationContext());
			// The write area is the full display size in pixels at the moment of creation.
			EquilPenCtrl.writeAreaWidth = Lib.getDisplaySize(this.context, true);
			EquilPenCtrl.writeAreaHeight = Lib.getDisplaySize(this.context, false);
			EquilPenCtrl.penController.setDefaultModelCode(2);
			EquilPenCtrl.penController.setConnectDelay(false);
			EquilPenCtrl.penController.setProjectiveLevel(4);
			EquilPenCtrl.penController.fixStationPosition(1);
			EquilPenCtrl.penController.setCalibration(this.getApplicationContext());
			EquilPenCtrl.penController.startPen();
		}else{
			EquilPenCtrl.penController.restartPen();
		}
		// The waiting state lets onResume reattach messageHandler if the activity pauses during
		// the attempt.
		PenControl.penWaitingconnect(PenControl.PEN_TYPE.EQUIL);

		if (EquilPenCtrl.penController != null) {
			EquilPenCtrl.penController.SetRetObj(null);
			EquilPenCtrl.penController.SetRetObjForEnv(null);
			EquilPenCtrl.penController.SetRetObjForMsg(messageHandler);
		}
	}

	/**
	 * Unpacks each controller message into onMessageEvent on the main thread.
	 */
	protected Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			onMessageEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	};

	/**
	 * Each handled code cancels the pending timeout and closes the progress dialog before updating
	 * PenControl and telling the user; all other codes are ignored.
	 */
	protected void onMessageEvent(int what, int msgLen, int optCode, Object exObj){

		switch(what) {
			case 15: // pen connected
				// Without this removal, mConnectingHandler would stop and disconnect the pen 60 s
				// after a successful connect.
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				if (connectingProgressDialog != null)
					connectingProgressDialog.dismiss();
				PenControl.penConnected(PenControl.PEN_TYPE.EQUIL);
				UtilDialog.showInfoDialog(context,null,getString(R.string.str_equil_pen_connected));
				break;

			case 12: // pen disconnected
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				if (connectingProgressDialog != null)
					connectingProgressDialog.dismiss();
				PenControl.penDisconnected();
				UtilDialog.showInfoDialog(context,null,getString(R.string.str_equil_pen_disconnected));
				break;

			case 32: // pen disconnected
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				if (connectingProgressDialog != null)
					connectingProgressDialog.dismiss();
				PenControl.penDisconnected();
				UtilDialog.showInfoDialog(context,null,getString(R.string.str_equil_pen_disconnected));
				break;
		}
	}

	/**
	 * Below API 23 there are no runtime permissions, so connectBlePen runs at once. From API 23 to
	 * 30 fine location is needed; from API 31 on, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
	 * requested together. When a request is made, the flow continues in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(23) private void checkPermission(int requestCode) {
		if(requestCode == REQ_CODE_FOR_BLE_PERMISSION) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    //23 M
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {    //31 S
					if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						// The rationale toast appears only when the platform reports that the user
						// has already declined once.
						if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
							Toast.makeText(context, R.string.str_permission_ble_toast_msg, Toast.LENGTH_SHORT).show();
						}
						requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_CODE_FOR_BLE_PERMISSION);
					} else {
						connectBlePen();
					}
				} else {
					if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, REQ_CODE_FOR_BLE_PERMISSION);
					} else {
						connectBlePen();
					}
				}
			} else {
				connectBlePen();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);

		if(requestCode == REQ_CODE_FOR_BLE_PERMISSION && grantResults.length > 0){
			for(int grantResult : grantResults){
				if(grantResult == PackageManager.PERMISSION_DENIED){
					tryConnectExtPenType = -999;
					new AlertDialog.Builder(context).setTitle(R.string.str_permission_ble_deny_title)
							.setMessage(R.string.str_permission_ble_deny_msg)
							.setCancelable(false)
							.setPositiveButton(R.string.str_permission_ble_deny_btn_text, null)
							.show();
					return;
				}
			}
			connectBlePen();
		}
	}


	/**
	 * The stored DOT_ASSET_VER defaults to 0, so the first run differs from DOT_DATA_ASSET_VERSION
	 * and copies the templates; later runs skip the copy until the constant changes, while the
	 * paper load runs on every start.
	 */
	private void initData(){
		SharedPreferences pref = getSharedPreferences("HOME_SETTING",Context.MODE_PRIVATE);
		int dotAssetVer = pref.getInt("DOT_ASSET_VER",0);
		SharedPreferences.Editor editor = pref.edit();
		if(dotAssetVer != DOT_DATA_ASSET_VERSION){
			// Copy assets to external
			copyAllDotTemplateFilesFromAsset("omni_dot_template");
			editor.putInt("DOT_ASSET_VER",DOT_DATA_ASSET_VERSION);
			// commit writes synchronously, so the new version is on disk before the paper load.
			editor.commit();
		}
		FbActionCtrl.getInstance().loadNeoLabPaper(context);
	}

	/**
	 * Recurses through an asset tree: for a directory, AssetManager.list returns its children, and
	 * for a file it returns an empty array. Directories are rebuilt under
	 * getExternalFilesDir(null) and files are copied to the same relative path. For
	 * "omni_dot_template" with child "a.png", it creates that directory, then copies the file into
	 * it. An empty asset directory also takes the file branch, where the open fails and the error
	 * is only printed.
	 */
	private void copyAllDotTemplateFilesFromAsset(String path){
		AssetManager assetManager = getAssets();
		String[] assets = null;

		try{
			assets = assetManager.list(path);
			if(assets != null && assets.length > 0){
				File startupDir = new File( getExternalFilesDir(null).getAbsolutePath() + File.separator + path);
				if(startupDir.exists()){
					// Clears the previous copy so that files no longer present in the assets are
					// not left behind.
					DocumentFile documentFile= DocumentFile.fromFile(startupDir);
					documentFile.delete();
				}
				// mkdir creates only the last level; the parent already exists because each
				// directory is made before its children are visited.
				startupDir.mkdir();
				for(String asset: assets){
					copyAllDotTemplateFilesFromAsset(path + File.separator + asset);
				}
			}else{
				copyFileAsset(path, getExternalFilesDir(null));
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	/**
	 * Copies one asset to the same relative path under target, overwriting any existing file; the
	 * parent directory must already exist, as copyAllDotTemplateFilesFromAsset ensures.
	 */
	private void copyFileAsset(String filePath, File target){
		AssetManager assetManager = getAssets();
		InputStream in = null;
		OutputStream out = null;

		try{
			String newPath = target.getAbsolutePath() + File.separator + filePath;
			in = assetManager.open(filePath);
			out = new FileOutputStream(newPath);
			byte[] buffer = new byte[1024];
			int read;
			// Writes only the bytes each read returned, so a 2500-byte asset goes out as 1024,
			// 1024 and 452 bytes, and -1 ends the loop.
			while((read = in.read(buffer)) != -1){
				out.write(buffer,0,read);
			}
			in.close();
			out.flush();
			out.close();
		}catch(IOException e){
			e.printStackTrace();
			// the streams a failed step left open
			try{
				if(in != null) in.close();
				if(out != null) out.close();
			}catch(IOException ignored){
			}
		}
	}
}
