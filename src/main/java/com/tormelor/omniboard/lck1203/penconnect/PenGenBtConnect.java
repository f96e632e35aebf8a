/*
 * Finds and connects a Bluetooth LE pen through the pen SDK's PenManager, keeping one shared
 * instance whose stored Context backs the dialogs it shows. initAndStart runs start, which loads
 * the saved pen address from preferences and either connects to it or opens a scan dialog listing
 * devices whose names match fixed patterns; picking one connects. SDK connect-state and stream
 * callbacks pass through updateState into connectHandler, which stores the pen on success, reports
 * to PenControl and shows result dialogs. A delayed CONNECTING_TIMEOUT message cancels a connect
 * not finished in 30 seconds, and pause blocks state updates until resume or the next start.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.UtilDialog;
import com.rallavio.sdk.pen.OnPenStreamListener;
import com.rallavio.sdk.pen.PGPen.PEN_TYPE;
import com.rallavio.sdk.pen.PenCommand;
import com.rallavio.sdk.pen.PenCommand.OnConnectStateListener;
import com.rallavio.sdk.pen.PenCommand.PEN_CONNECT_FAILURE_CODE;
import com.rallavio.sdk.pen.PenCommand.PEN_CONNECT_STATE;

import java.util.ArrayList;

public class PenGenBtConnect {
	/**
	 * Shared instance, written under the class lock in initAndStart; volatile so the unlocked null
	 * check there sees a completed write.
	 */
	private static volatile PenGenBtConnect single = null;

	private PenGenBtConnect(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null until initAndStart has run once.
	 */
	public static PenGenBtConnect getInstance() {
        return single;
    }

	/**
	 * The instance is built once with the first context; later calls reuse it, but each call runs
	 * start() again with its own context, which the dialogs from then on use, and resumes state updates.
	 */
	public static PenGenBtConnect initAndStart(Context context) {
		if (single == null) {
			synchronized (PenGenBtConnect.class) {
				if (single == null) {
					single = new PenGenBtConnect(context);
				}
			}
		}
		// After construction single is non-null, so start runs on every call, the first included.
		if (single != null) {
			single.start(context);
		}
		return single;
	}

	private Context context;
	/**
	 * Preferences file opened in start that keeps the registered pen's address and serial; null
	 * until start passes its Bluetooth LE checks, and connectHandler's connected branch writes to
	 * it.
	 */
	private SharedPreferences pengenPenSetting;

	/**
	 * Last state handed over by updateState; connectHandler reads it and resets it to STATE_NONE.
	 * If two states arrive before the handler runs, the first message acts on the later state and
	 * the second finds STATE_NONE and does nothing.
	 */
	private PEN_CONNECT_STATE mPenState = PEN_CONNECT_STATE.STATE_NONE;
	/**
	 * Message id for mConnectingHandler, sent delayed by connectPenGenPen and at once by the SDK's
	 * onTimeout or by cancelling the connecting dialog.
	 */
	private static final int CONNECTING_TIMEOUT = 164;

	private boolean isTryConnecting = false;

	// [BT] common vars
	private BluetoothManager mBTManager;
	private BluetoothAdapter mBTAdapter;

	/**
	 * Message ids for mScanHandler: start clears the lists, a found device is offered to the list,
	 * and timeout ends the scan and reports a count.
	 */
	private static final int SCAN_START = 161;
	private static final int SCAN_FIND_DEVICE = 162;
	private static final int SCAN_TIMEOUT = 163;

	/**
	 * Delay after which SCAN_TIMEOUT ends a scan started by penScanLeDevice.
	 */
	private static final long SCAN_PERIOD = 30000; // 30sec

	private BluetoothLeScanner mBTLeScanner;

	/**
	 * Keeps penStartScanning from starting a second scan; cleared by penStopScanning.
	 */
	private boolean mScanning = false;

	/**
	 * Callback for the pre-Lollipop scan API; mScanCallBack serves Lollipop and later. Both are
	 * rebuilt by every penScanLeDevice call, so stopScan must receive the same object startScan
	 * got.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
	private ScanCallback mScanCallBack = null;

	/**
	 * Parallel lists: position i of the names labels position i of the devices, which the item
	 * click handler relies on. Both are created by showSearchedDeviceList and are null before it
	 * runs.
	 */
	private ArrayList<String> searchedDeviceNameAry;
	private ArrayList<BluetoothDevice> searchedDeviceAry;
	private ListView searchedDeviceListView;
	private Dialog searchedDeviceDialog;
	private ProgressDialog searchingDialog;

	/**
	 * Scan events arrive here from the BLE callbacks, so list and dialog changes run on the thread
	 * whose looper this Handler was built with.
	 */
	private Handler mScanHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SCAN_START:
				if (searchedDeviceNameAry != null) {
					searchedDeviceNameAry.clear();
				}
				if (searchedDeviceAry != null) {
					searchedDeviceAry.clear();
				}
				break;

			case SCAN_FIND_DEVICE:
				BluetoothDevice device = (BluetoothDevice) msg.obj;

				String device_name;
				// A device without a name is listed by its address, which then has to match the
				// name filters itself.
				if (device.getName() != null) {
					device_name = device.getName();
				} else {
					device_name = device.getAddress();
				}

				// Only names containing one of these substrings are kept; the first match closes
				// the searching spinner so the list shows. A device seen again is skipped because
				// BluetoothDevice equality compares addresses.
				if (device_name.contains("PGMODEM") || device_name.contains("PG MODEM") || device_name.contains("611")) {
					searchingDialog.dismiss();
					if (!searchedDeviceAry.contains(device)) {
						searchedDeviceNameAry.add(device_name);
						searchedDeviceAry.add(device);

						// A new adapter is built over the names list for every newly added device.
						ArrayAdapter<String> aryAdapter = new ArrayAdapter<String>(context, R.layout.default_list_item, searchedDeviceNameAry);
						aryAdapter.notifyDataSetChanged();
						searchedDeviceListView.setAdapter(aryAdapter);
					}
				}
				break;

			case SCAN_TIMEOUT:
				// Stops scanning first so no further finds arrive, then formats the listed-device
				// count into the result text, for example 2 when two pens matched.
				penStopScanning();
				String result_msg = String.format(context.getString(R.string.str_btn_search_device_result_msg), searchedDeviceNameAry.size());
				UtilDialog.showInfoDialog(context, null, result_msg);
				break;
			}
		}
	};

	private ProgressDialog connectingProgressDialog;
	private Handler mConnectingHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == CONNECTING_TIMEOUT) {
				// Clears any still-pending delayed timeout, so a cancel followed later by the
				// 30-second message does not run this twice.
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				PenGenPenCtrl.mPenManager.penCancelConnect();
				if (connectingProgressDialog != null) {
					connectingProgressDialog.dismiss();
				}
				PenGenPenCtrl.isConnected = false;
				// If the SDK still reports connecting after the cancel call, a non-cancelable
				// dialog takes the place of the old one until connectHandler gets a later state
				// and dismisses it; otherwise the failure dialog with a new-pen option appears.
				if (PenGenPenCtrl.mPenManager.getPenState() == PEN_CONNECT_STATE.STATE_CONNECTING) {
					connectingProgressDialog = ProgressDialog.show(context, null,
							context.getString(R.string.str_cancel_connecting_pen_msg));
					connectingProgressDialog.setCancelable(false);
					connectingProgressDialog.setCanceledOnTouchOutside(false);
				} else {
					showConnectFailInfoDialog(context.getString(R.string.str_pengen_connect_failed_check_device_msg));
				}
			}
		}
	};

	/**
	 * State changes go through updateState and are dropped while paused; an SDK timeout reuses the
	 * cancel path.
	 */
	private OnConnectStateListener mOnConnectStateListener = new OnConnectStateListener() {
		@Override
		public void onTimeout() {
			mConnectingHandler.sendEmptyMessage(CONNECTING_TIMEOUT);
		}

		@Override
		public void onConnectState(PEN_CONNECT_STATE penState, PEN_CONNECT_FAILURE_CODE err_code) {
			updateState(penState);
		}
	};

	private static final int MESSAGE_ID_STATE = 2;
	/**
	 * Branches on mPenState rather than on the message contents.
	 */
	private Handler connectHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (mPenState) {
			case STATE_CONNECTING:
				isTryConnecting = true;
				break;

			case STATE_CONNECTED:
				isTryConnecting = false;
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				// Saving the address lets the next start connect directly instead of opening the
				// scan dialog.
				SharedPreferences.Editor editor = pengenPenSetting.edit();
				editor.putString("REGISTERED_PEN_ADDRESS", PenGenPenCtrl.mCurrentPen.mBtAddress);
				editor.putString("REGISTERED_PEN_SERIAL", PenGenPenCtrl.mCurrentPen.mSerial);

				editor.commit();

				// Registering the stream listener lets a later onDisconnected from the SDK reach
				// updateState.
				PenGenPenCtrl.mPenManager.setPenStreamListener(onPenStreamListener, "MainActivity");

				if (connectingProgressDialog != null) {
					connectingProgressDialog.dismiss();
				}

				UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_pengen_pen_connected_msg));

				PenControl.penConnected(PenControl.PEN_TYPE.PENGEN);

				break;

			case STATE_DISCONNECTED:
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				if (connectingProgressDialog != null) {
					connectingProgressDialog.dismiss();
				}
				// PenGenPenCtrl.isConnected chooses between a plain disconnected notice and the
				// failure dialog that offers a new search.
				if (PenGenPenCtrl.isConnected) {
					UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_pengen_pen_disconnected_msg));
				} else {
					showConnectFailInfoDialog(context.getString(R.string.str_pengen_connect_failed_check_device_msg));
				}
				isTryConnecting = false;

				PenControl.penDisconnected();

				break;

			case STATE_CONNECT_FAILED:
				isTryConnecting = false;
				mConnectingHandler.removeMessages(CONNECTING_TIMEOUT);
				if (connectingProgressDialog != null) {
					connectingProgressDialog.dismiss();
				}

				PenControl.penDisconnected();

				showConnectFailInfoDialog(context.getString(R.string.str_pengen_connect_failed_check_device_msg));
				break;
			}
			mPenState = PEN_CONNECT_STATE.STATE_NONE;
		}
	};

	/**
	 * Only onDisconnected acts; the session and coordinate callbacks return 0 without using their
	 * data.
	 */
	private OnPenStreamListener onPenStreamListener = new OnPenStreamListener() {
		@Override
		public int onNewSession(long time, short vid, short pid, String serial, String model) {
			return 0;
		}

		@Override
		public int onNewSession(long time, short vid, short pid, String serial, String model, int penMode) {
			return 0;
		}

		@Override
		public int onCoord(long time, long pageAddress, short x, short y, byte pressure, byte sequence, boolean coordFlag) {
			return 0;
		}

		@Override
		public int onNoCoord(short status, byte sequence) {
			return 0;
		}

		@Override
		public int onPendown(byte sequence) {
			return 0;
		}

		@Override
		public int onPenup(byte sequence) {
			return 0;
		}

		@Override
		public int onDisconnected() {
			updateState(PEN_CONNECT_STATE.STATE_DISCONNECTED);
			return 0;
		}
	};

	private boolean isPaused = false;

	/**
	 * Passes a pen connect state from the listeners to connectHandler unless paused.
	 */
	private void updateState(PEN_CONNECT_STATE state) {
		// States arriving while paused are dropped, not queued, so resume does not replay them.
		if (!isPaused) {
			mPenState = state;
			connectHandler.sendEmptyMessage(MESSAGE_ID_STATE);
		}
	}

	private void start(Context context) {
		this.context = context;
		isPaused = false; // a login screen left for single mode or the board paused it
		// Without KitKat or BLE support, this call shows an info dialog and neither opens
		// preferences nor initialises the pen manager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
				pengenPenSetting = context.getSharedPreferences("PENGEN_PEN_SETTING", Context.MODE_PRIVATE);

				// initPenManager replaces mCurrentPen with a new PGPen, so the saved fields have
				// to be loaded after it.
				PenGenPenCtrl.initPenManager(context);

				PenGenPenCtrl.mCurrentPen.mBtAddress = pengenPenSetting.getString("REGISTERED_PEN_ADDRESS", "");
				PenGenPenCtrl.mCurrentPen.mName = pengenPenSetting.getString("REGISTERED_PEN_NAME", "");
				PenGenPenCtrl.mCurrentPen.mSerial = pengenPenSetting.getString("REGISTERED_PEN_SERIAL", "Unknown Serial");
				PenGenPenCtrl.mCurrentPen.mPenType = PEN_TYPE.ADP_611;

				// With no saved address the scan dialog opens; otherwise the saved pen is
				// connected directly.
				if (PenGenPenCtrl.mCurrentPen.mBtAddress == null || PenGenPenCtrl.mCurrentPen.mBtAddress.isEmpty()) {
					showSearchedDeviceList();

				} else {
					connectPenGenPen();
				}
			} else {
				UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_ble_not_support_msg));
			}
		} else {
			UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_need_kitkat_or_higher_msg));
		}
	}

	private void showSearchedDeviceList() {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Since && binds before ||, the notice shows whenever the GPS provider is off on any
		// version, or when location as a whole is off on Q and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !locationManager.isLocationEnabled() || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.str_location_off_title).setMessage(R.string.str_location_off_msg)
					.setCancelable(false).setPositiveButton("OK", null).show();
			return;
		}

		// Fresh lists for each dialog, so positions from an earlier search do not carry over.
		searchedDeviceAry = new ArrayList<BluetoothDevice>();
		searchedDeviceNameAry = new ArrayList<String>();

		searchedDeviceListView = new ListView(context);
		searchedDeviceListView.setPadding(20, 0, 20, 20);
		searchedDeviceListView.setBackgroundColor(Color.TRANSPARENT);
		searchedDeviceListView.setCacheColorHint(Color.TRANSPARENT);

		FrameLayout.LayoutParams Params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				Lib.intRatio(context, false, 400));
		Params.setMargins(0, 0, 0, 0);
		searchedDeviceListView.setLayoutParams(Params);

		// The title is set after show(); the spans make it 1.3 times larger and italic.
		searchedDeviceDialog = new Dialog(context);
		String title = context.getString(R.string.str_bt_search_device_title);
		SpannableString ss = new SpannableString(title);
		ss.setSpan(new RelativeSizeSpan((float) 1.3), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		searchedDeviceDialog.addContentView(searchedDeviceListView, Params);
		searchedDeviceDialog.show();
		searchedDeviceDialog.setTitle(ss);

		searchedDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PenGenBtConnect.this.penStopScanning();
				// The clicked position indexes the device list directly, in the order names were
				// added.
				PenGenPenCtrl.mCurrentPen.mBtAddress = searchedDeviceAry.get(position).getAddress();
				PenGenPenCtrl.mCurrentPen.mName = searchedDeviceAry.get(position).getName();
				PenGenPenCtrl.mCurrentPen.mPenType = PEN_TYPE.ADP_611;
				connectPenGenPen();
			}
		});

		// Any dismissal of the list, closeAll included, stops the scan.
		searchedDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				PenGenBtConnect.this.penStopScanning();
			}
		});

		searchingDialog = new ProgressDialog(context);
		searchingDialog.setMessage(context.getString(R.string.str_bt_progress_searching_device_msg));
		searchingDialog.setCancelable(true);
		searchingDialog.setCanceledOnTouchOutside(false);
		searchingDialog.setIndeterminate(true);
		// Backing out of the spinner closes the list dialog too, whose dismiss listener then stops
		// the scan.
		searchingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				searchedDeviceDialog.dismiss();
			}

		});

		searchingDialog.show();

		if (searchedDeviceNameAry != null) {
			searchedDeviceNameAry.clear();
		}
		if (searchedDeviceAry != null) {
			searchedDeviceAry.clear();
		}
		penScanLeDevice(true);
	}

	private void penScanLeDevice(boolean enable) {
		// Both callbacks forward devices to mScanHandler, whatever thread the scanner calls back
		// on.
		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
				Message msg = Message.obtain(mScanHandler, SCAN_FIND_DEVICE, device);
				mScanHandler.sendMessage(msg);
			}
		};

		mBTManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBTAdapter = mBTManager.getAdapter();

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			// getBluetoothLeScanner returns null while Bluetooth is off, a case penStartScanning
			// checks.
			mBTLeScanner = mBTAdapter.getBluetoothLeScanner();
			mScanCallBack = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						BluetoothDevice device = result.getDevice();
						Message msg = Message.obtain(mScanHandler, SCAN_FIND_DEVICE, device);
						mScanHandler.sendMessage(msg);
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					// A failed scan ends like the 30-second timeout: scanning stops and the count
					// dialog appears.
					mScanHandler.sendEmptyMessage(SCAN_TIMEOUT);
				}
			};
		}

		if (enable) {
			// SCAN_START clears the lists on the handler thread, and the delayed SCAN_TIMEOUT
			// bounds the scan to SCAN_PERIOD.
			mScanHandler.sendEmptyMessage(SCAN_START);
			mScanHandler.sendEmptyMessageDelayed(SCAN_TIMEOUT, SCAN_PERIOD);
			penStartScanning();
		} else {
			penStopScanning();
		}
	}

	private void penStartScanning() {
		if (!mScanning) {
			mScanning = true;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				if (mBTLeScanner != null) {
					mBTLeScanner.startScan(mScanCallBack);
				} else {
					// No scanner while Bluetooth is off: the search ends as a failed scan does.
					mScanHandler.sendEmptyMessage(SCAN_TIMEOUT);
				}
			} else {
				mBTAdapter.startLeScan(mLeScanCallback);
			}
			// Marks the SDK state as scanning so penStopScanning knows to set it back.
			PenGenPenCtrl.mPenManager.penSetPenState(PEN_CONNECT_STATE.STATE_SCANNING);
		}
	}

	private void penStopScanning() {
		// Until initPenManager has run this does nothing, not even closing the spinner.
		if (PenGenPenCtrl.mPenManager != null) {
			PenCommand.PEN_CONNECT_STATE state = PenGenPenCtrl.mPenManager.penGetPenState();
			// Only a scanning state is reset; a connecting or connected state is left alone, which
			// matters because connectPenGenPen reaches here through closeAll.
			if (state == PEN_CONNECT_STATE.STATE_SCANNING) {
				PenGenPenCtrl.mPenManager.penSetPenState(PEN_CONNECT_STATE.STATE_DISCONNECTED);
			}

			// Removing queued messages keeps late finds from adding entries and a pending timeout
			// from showing a result dialog after the scan ended.
			mScanHandler.removeMessages(SCAN_START);
			mScanHandler.removeMessages(SCAN_TIMEOUT);
			mScanHandler.removeMessages(SCAN_FIND_DEVICE);

			if (searchingDialog != null) {
				searchingDialog.dismiss();
			}

			mScanning = false;
			// mBTAdapter stays null until a scan has been set up, so stopping before any scan
			// skips the scanner calls.
			if (mBTAdapter != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					if (mBTLeScanner != null) {
						mBTLeScanner.stopScan(mScanCallBack);
					}
				} else {
					mBTAdapter.stopLeScan(mLeScanCallback);
				}
			}
		}
	}
	
	/**
	 * Shows a cancelable progress dialog, stops any scan, starts the SDK connect and arms the
	 * 30-second timeout; cancelling the dialog sends the timeout message at once.
	 */
	public void connectPenGenPen() {
		connectingProgressDialog = ProgressDialog.show(context, null,
				context.getString(R.string.str_connecting_pen_msg));
		connectingProgressDialog.setCancelable(true);
		connectingProgressDialog.setCanceledOnTouchOutside(false);
		connectingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mConnectingHandler.sendEmptyMessage(CONNECTING_TIMEOUT);

			}

		});

		// Runs after the progress dialog is shown but closes only the scan dialogs, so the
		// progress dialog stays up.
		closeAll();
		PenControl.penWaitingconnect(PenControl.PEN_TYPE.PENGEN);

		PenGenPenCtrl.mPenManager.penConnect(PenGenPenCtrl.mCurrentPen, mOnConnectStateListener, true, 1);
		mConnectingHandler.sendEmptyMessageDelayed(CONNECTING_TIMEOUT, CONNECTING_PERIOD);
	}

	private static final long CONNECTING_PERIOD = 30000; // 30sec

	/**
	 * The negative button starts a new device search so another pen can be registered.
	 */
	private void showConnectFailInfoDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.setNegativeButton(context.getString(R.string.str_register_new_pen_btn_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showSearchedDeviceList();

					}
				});
		builder.show();
	}

	/**
	 * Clears the lists and closes both scan dialogs before stopping the scan; the list dialog's
	 * dismiss listener also calls penStopScanning, so it can run twice.
	 */
	public void closeAll() {
		if (searchedDeviceAry != null) {
			searchedDeviceAry.clear();
		}
		if (searchedDeviceNameAry != null) {
			searchedDeviceNameAry.clear();
		}

		if (searchingDialog != null) {
			searchingDialog.dismiss();
		}
		if (searchedDeviceDialog != null) {
			searchedDeviceDialog.dismiss();
		}

		penStopScanning();
	}

	/**
	 * Blocks connect-state updates from reaching connectHandler; the SDK connection itself is left
	 * untouched.
	 */
	public void pause() {
		isPaused = true;
	}

	/**
	 * Unlike initAndStart, this neither scans nor reconnects; it swaps the context for later
	 * dialogs and re-registers the stream listener.
	 */
	public void resume(Context context) {
		this.context = context;
		isPaused = false;
		if (PenGenPenCtrl.mPenManager != null) {
			PenGenPenCtrl.mPenManager.setPenStreamListener(onPenStreamListener, "MainActivity");
		}
	}
}
