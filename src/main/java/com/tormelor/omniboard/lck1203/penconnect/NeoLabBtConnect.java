/*
 * Runs a Bluetooth LE search, lists the pens it finds in a dialog, connects the chosen pen and
 * reacts to its messages. initAndStart checks the platform, then showSearchedDeviceList builds the
 * list and progress dialogs and starts a scan. Each advertisement that NeoLabPenCtrl accepts
 * becomes a DeviceInfo posted to ScanHandler on the main looper, which deduplicates by SPP address
 * and refreshes the list. Tapping an entry stops the scan, starts the connection and closes the
 * search UI, after which neoLabPenListener dismisses the connecting dialog, updates PenControl and
 * calls the registered OnNeoLabPenActionListener.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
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
import com.tormelor.omniboard.lck1203.util.PasswordCheckDialog;
import com.tormelor.omniboard.lck1203.util.UtilDialog;

import java.util.ArrayList;
import java.util.List;

import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;
import kr.neolab.sdk.util.UuidUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance, held in single; context is replaced by each initAndStart or
 * resetNeoLabPenListener, and every dialog is built from the context current at that moment.
 */
public class NeoLabBtConnect {
    private Context context;

    /**
     * Volatile so the double-checked creation in initAndStart hands other threads a fully built
     * instance.
     */
    private static volatile NeoLabBtConnect single = null;

    private BluetoothAdapter mBtAdapter;
    private BluetoothLeScanner mLeScanner;
    private ScanSettings mScanSetting;
    private List<ScanFilter> mScanFilters;
    private ScanCallback mScanCallback;
    private ScanHandler mScanHandler;

    private Dialog searchedDeviceDialog;
    private ListView searchedDeviceListView;
    private ProgressDialog searchingDialog;
    private ProgressDialog connectingProgressDialog;

    private boolean mScanning = false;
    /**
     * Parallel to searchedDeviceInfoAry and searchedDeviceAddressAry: ScanHandler appends to all
     * three in one step, so list position i names the same device in each.
     */
    private ArrayList<String> searchedDeviceNameAry;
    private ArrayList<String> searchedDeviceAddressAry;
    private ArrayList<DeviceInfo> searchedDeviceInfoAry;

    /**
     * Must be set before a connection completes or drops, since neoLabPenListener calls it without
     * a null check.
     */
    private OnNeoLabPenActionListener onNeoLabPenActionListener;

    public interface OnNeoLabPenActionListener {
        void onNeoLabPenConnected();

        void onNeoLabPenDisConnected();
    }

    /**
     * Handler message codes; ScanHandler only needs them to be distinct.
     */
    private static final int SCAN_START = 161;
    private static final int SCAN_FIND_DEVICE = 162;
    private static final int SCAN_TIMEOUT = 163;

    /**
     * Milliseconds, so a search ends 30 seconds after it starts unless stopped earlier.
     */
    private static final long SCAN_PERIOD = 30000;

    /**
     * Scanner setup happens only on Lollipop or later; start() refuses to search below that, so
     * mScanHandler exists whenever a scan uses it.
     */
    private NeoLabBtConnect(Context context) {
        this.context = context;

        NeoLabPenCtrl.init();

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLeScanner = mBtAdapter.getBluetoothLeScanner();
            mScanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // An empty filter list passes every advertisement to the callback, which filters
            // through NeoLabPenCtrl.isAvailableDevice instead.
            mScanFilters = new ArrayList();

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    if (device != null) {
                        NeoLabPenCtrl.setLeMode(true);

                        // A DeviceInfo is built only when NeoLabPenCtrl accepts the raw scan
                        // record bytes.
                        if (NeoLabPenCtrl.isAvailableDevice(result.getScanRecord().getBytes())) {
                            DeviceInfo devInfo = new DeviceInfo();
                            // The SPP address comes from the scan record bytes and is the device's
                            // identity in the list; leAddress is the address the scan reports.
                            devInfo.sppAddress = UuidUtil.changeAddressFromLeToSpp(result.getScanRecord().getBytes());
                            devInfo.leAddress = device.getAddress();
                            devInfo.deviceName = device.getName();
                            devInfo.isUUidVer2 = true; // ver2가 기본이며, getServiceUuids 값이 null인경우 ver2
                            List<ParcelUuid> parcelUuids = result.getScanRecord().getServiceUuids();
                            if (parcelUuids != null) {
                                // The first UUID matching either V5 or V2 decides; other UUIDs are
                                // skipped, and with no match the default true stands.
                                for (ParcelUuid serviceUuid : parcelUuids) {
                                    if (serviceUuid.toString().equals(NeoLabConst.ServiceUuidV5.toString())) {
                                        devInfo.isUUidVer2 = false;
                                        break;
                                    } else if (serviceUuid.toString().equals(NeoLabConst.ServiceUuidV2.toString())) {
                                        devInfo.isUUidVer2 = true;
                                        break;
                                    }
                                }
                            }

                            // The pooled message is already targeted at mScanHandler, so list and
                            // dialog changes happen on the main looper.
                            Message msg = Message.obtain(mScanHandler, SCAN_FIND_DEVICE, devInfo); // Obtain A Message Instead Of A New Message
                            // object
                            mScanHandler.sendMessage(msg); // Handle The Task
                        }
                    }

                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Failures are not reported; the search then ends when the posted timeout
                    // fires.
                    super.onScanFailed(errorCode);
                }
            };

            mScanHandler = new ScanHandler();
        }
    }

    /**
     * Null until initAndStart has run once.
     */
    public static NeoLabBtConnect getInstance() {
        return single;
    }

    /**
     * The instance is created once, but start() runs on every call, so each call opens a new
     * search, and the search and its dialogs belong to the context it is given.
     */
    public static NeoLabBtConnect initAndStart(Context context) {
        if (single == null) {
            synchronized (PenGenBtConnect.class) {
                if (single == null) {
                    single = new NeoLabBtConnect(context);
                }
            }
        }

        if (single != null) {
            single.context = context;
            single.start();
        }

        return single;
    }

    /**
     * Points NeoLabPenCtrl's listener back at this connector and adopts the new context, so
     * dialogs raised by later pen messages open in it.
     */
    public void resetNeoLabPenListener(Context context) {
        this.context = context;
        NeoLabPenCtrl.setListener(neoLabPenListener, null);
    }

    /**
     * Leaves connectingProgressDialog open, so connectNeoLabPen can call this right after starting
     * a connection and the pen messages dismiss that dialog later.
     */
    public void closeAll() {
        clearArys();

        if (searchingDialog != null)
            searchingDialog.dismiss();

        if (searchedDeviceDialog != null)
            searchedDeviceDialog.dismiss();

        stopScanLeDevice();
    }


    //region NeoLabLab Pen Connect
    private void start() {
        // Searches only on Lollipop or later with the BLE feature present; otherwise it shows one
        // info dialog and does nothing else.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                showSearchedDeviceList();
            } else {
                UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_ble_not_support_msg));
            }
        } else {
            UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_neolab_min_ver_msg));
        }
    }

    private void showSearchedDeviceList() {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be on at every API level, and on Q or later location as a whole
        // must be on too; otherwise a non-cancelable notice appears and no search starts.
        if((Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q && !locationManager.isLocationEnabled()) || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.str_location_off_title)
                    .setMessage(R.string.str_location_off_msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        // Fresh lists per search; the list view's adapter is rebuilt over searchedDeviceNameAry as
        // devices arrive.
        searchedDeviceAddressAry = new ArrayList<String>();
        searchedDeviceInfoAry = new ArrayList<DeviceInfo>();
        searchedDeviceNameAry = new ArrayList<String>();

        searchedDeviceListView = new ListView(context);
        searchedDeviceListView.setPadding(20, 0, 20, 20);
        searchedDeviceListView.setBackgroundColor(Color.TRANSPARENT);
        searchedDeviceListView.setCacheColorHint(Color.TRANSPARENT);
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                Lib.intRatio(context, false, 400));
        frame.setMargins(0, 0, 0, 0);
        searchedDeviceListView.setLayoutParams(frame);

        searchedDeviceDialog = new Dialog(context);

        String title = context.getString(R.string.str_bt_search_device_title);
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        searchedDeviceDialog.addContentView(searchedDeviceListView, frame);
        searchedDeviceDialog.show();
        searchedDeviceDialog.setTitle(spannableString);

        searchedDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan stops before connecting, so no further results reach the list while the
                // connection starts.
                stopScanLeDevice();
                DeviceInfo deviceInfo = searchedDeviceInfoAry.get(position);
                connectNeoLabPen(deviceInfo.sppAddress, deviceInfo.leAddress, deviceInfo.isUUidVer2);
            }
        });

        // Any dismissal, including closeAll and the searching dialog's cancel, stops the scan and
        // drops its pending timeout.
        searchedDeviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopScanLeDevice();
            }
        });

        searchingDialog = new ProgressDialog(context);
        searchingDialog.setMessage(context.getString(R.string.str_bt_progress_searching_device_msg));
        searchingDialog.setCancelable(true);
        searchingDialog.setCanceledOnTouchOutside(false);
        searchingDialog.setIndeterminate(true);
        // Back on the searching dialog dismisses the list dialog, whose dismiss listener then
        // stops the scan.
        searchingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                searchedDeviceDialog.dismiss();
            }
        });

        // Shown on top of the list dialog until the first device arrives or the scan stops.
        searchingDialog.show();

        clearArys();

        startScanLeDevice();
    }

    /**
     * Null checks cover closeAll running before any search has created the lists.
     */
    private void clearArys() {
        if (searchedDeviceNameAry != null)
            searchedDeviceNameAry.clear();

        if (searchedDeviceAddressAry != null)
            searchedDeviceAddressAry.clear();

        if (searchedDeviceInfoAry != null)
            searchedDeviceInfoAry.clear();
    }

    private void startScanLeDevice() {
        // SCAN_START is queued and clears the lists on the main looper; the timeout is queued 30
        // seconds ahead and removed by stopScanLeDevice if the search ends first.
        mScanHandler.sendEmptyMessage(SCAN_START);
        mScanHandler.sendEmptyMessageDelayed(SCAN_TIMEOUT, SCAN_PERIOD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanning = true;
            // Asked anew for each search: the adapter has no scanner while Bluetooth is off, and
            // then the search ends as its timeout does.
            mLeScanner = mBtAdapter.getBluetoothLeScanner();
            if (mLeScanner != null)
                mLeScanner.startScan(mScanFilters, mScanSetting, mScanCallback);
            else
                mScanHandler.sendEmptyMessage(SCAN_TIMEOUT);
        }
    }

    /**
     * Removing all three codes keeps a late timeout from reporting a count after a device was
     * picked, and discards results still queued. Item click and dismiss both call this, so it can
     * run twice; the second run repeats dismiss and stopScan on the same objects.
     */
    private void stopScanLeDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanHandler.removeMessages(SCAN_START);
            mScanHandler.removeMessages(SCAN_TIMEOUT);
            mScanHandler.removeMessages(SCAN_FIND_DEVICE);
            if (searchingDialog != null)
                searchingDialog.dismiss();

            mScanning = false;
            if (mLeScanner != null)
                mLeScanner.stopScan(mScanCallback);
        }
    }

    private void connectNeoLabPen(String sppAddress, String leAddress, boolean isUuidVer2) {
        // Shown before closeAll tears down the search dialogs, and dismissed only by
        // neoLabPenListener once the pen answers.
        connectingProgressDialog = ProgressDialog.show(context, null, context.getString(R.string.str_connecting_pen_msg));
        NeoLabPenCtrl.startUp(sppAddress, leAddress, isUuidVer2, neoLabPenListener);
        closeAll();
    }

    private void showConnectFailInfoDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The negative button opens a new search in the current context, so a failed connection
        // can go straight back to device selection.
        builder.setNegativeButton(context.getString(R.string.str_register_new_pen_btn_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showSearchedDeviceList();
            }
        });
        builder.show();
    }

    /**
     * Defaults hold until onScanResult fills the fields; isUUidVer2 true is the value kept when no
     * known service UUID is advertised.
     */
    private class DeviceInfo {
        public String sppAddress = "";
        public String leAddress = "";
        public String deviceName = "";
        public boolean isUUidVer2 = true;
    }

    /**
     * Bound to the main looper, so every case runs on the UI thread and can touch the dialogs and
     * the list view.
     */
    private class ScanHandler extends Handler {
        public ScanHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SCAN_START:
                    clearArys();

                    break;
                case SCAN_FIND_DEVICE:
                    DeviceInfo des = (DeviceInfo) msg.obj;
                    String deviceName = "";
                    // The label is name and SPP address, or the address alone when the device
                    // reports no name.
                    if (des.deviceName != null)
                        deviceName = des.deviceName + " - " + des.sppAddress;
                    else
                        deviceName = des.sppAddress;

                    searchingDialog.dismiss();
                    // Deduplicates by SPP address, as one pen advertises many times during a scan:
                    // a second result with the same address leaves the list unchanged.
                    if (!searchedDeviceAddressAry.contains(des.sppAddress)) {
                        searchedDeviceNameAry.add(deviceName);
                        searchedDeviceInfoAry.add(des);
                        searchedDeviceAddressAry.add(des.sppAddress);
                        // A new adapter over the shared name list is set each time, which redraws
                        // the whole list.
                        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.default_list_item, searchedDeviceNameAry);
                        adapter.notifyDataSetChanged();
                        searchedDeviceListView.setAdapter(adapter);
                    }

                    break;
                case SCAN_TIMEOUT:
                    stopScanLeDevice();
                    // The count is the number of distinct devices found.
                    String infoMsg = String.format(context.getString(R.string.str_btn_search_device_result_msg), searchedDeviceNameAry.size());
                    UtilDialog.showInfoDialog(context, null, infoMsg);

                    break;
            }
        }
    }
    //endregion

    //region onNeoLabPenActionListener
    public void setOnNeoLabPenActionListener(OnNeoLabPenActionListener onNeoLabPenActionListener) {
        this.onNeoLabPenActionListener = onNeoLabPenActionListener;
    }
    //endregion

    private IPenMsgListener neoLabPenListener = new IPenMsgListener() {
        @Override
        public void onReceiveMessage(String s, PenMsg penMsg) {
            switch (penMsg.penMsgType) {
                case 2:
                    // Sent before the progress dialog closes and the listener hears of the
                    // connection.
                    NeoLabPenCtrl.iPenCtrl.reqAddUsingNoteAll();

                    if (connectingProgressDialog != null)
                        connectingProgressDialog.dismiss();

                    onNeoLabPenActionListener.onNeoLabPenConnected();
                    break;

                case 3:
                    // Marks PenControl disconnected first, then replaces the progress dialog with
                    // a failure notice that can start a new search.
                    PenControl.penDisconnected();
                    if (connectingProgressDialog != null)
                        connectingProgressDialog.dismiss();

                    showConnectFailInfoDialog(context.getString(R.string.str_neolab_pen_connect_failed_check_device_msg));
                    break;

                case 4:
                    if (connectingProgressDialog != null)
                        connectingProgressDialog.dismiss();

                    // isConnected decides the wording: true gets a plain disconnect notice, false
                    // gets the failure dialog with a new-search option.
                    if (NeoLabPenCtrl.isConnected == true)
                        UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_neolab_pen_disconnected));
                    else
                        showConnectFailInfoDialog(context.getString(R.string.str_neolab_pen_connect_failed_msg));

                    PenControl.penDisconnected();
                    onNeoLabPenActionListener.onNeoLabPenDisConnected();
                    break;
                case 5:
                    // Registers the pen type with PenControl and turns off offline data before
                    // confirming the connection to the user.
                    PenControl.penConnected(PenControl.PEN_TYPE.NEOLAB);
                    NeoLabPenCtrl.iPenCtrl.setAllowOfflineData(false);

                    if (connectingProgressDialog != null)
                        connectingProgressDialog.dismiss();

                    UtilDialog.showInfoDialog(context, null, context.getString(R.string.str_neolab_pen_connected));
                    break;

                // input password.
                case 81:
                    // If retry_count cannot be read it stays -1, and the default password is sent
                    // instead of asking the user.
                    int curPwdRetryCount = -1;
                    int curPwdResetCount = -1;
                    try {
                        JSONObject result = penMsg.getContentByJSONObject();
                        curPwdRetryCount = result.getInt("retry_count");
                        curPwdResetCount = result.getInt("reset_count");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (curPwdRetryCount > 0) {
                        // The number shown is reset_count minus retry_count: 10 and 3 give 7.
                        String message = String.format(context.getString(R.string.str_pen_password_input_msg), (curPwdResetCount - curPwdRetryCount));
                        final PasswordCheckDialog passwordCheckDialog = new PasswordCheckDialog(context, context.getString(R.string.str_pen_password_input_title), message, 4, 2);
                        passwordCheckDialog.setOnPopupBtnClickListener(new PasswordCheckDialog.OnPopupBtnClickListener() {
                            @Override
                            public void onOkBtnClick(String editText) {
                                NeoLabPenCtrl.iPenCtrl.inputPassword(editText);
                                passwordCheckDialog.dismiss();
                            }

                            @Override
                            public void onCancelBtnClick() {
                                passwordCheckDialog.dismiss();
                                // Cancel closes the dialog and disconnects the pen instead of
                                // answering the prompt.
                                NeoLabPenCtrl.disconnect();
                            }
                        });

                        passwordCheckDialog.show();
                    } else {
                        // Reached when retry_count is 0 or less, including when it could not be
                        // read.
                        NeoLabPenCtrl.iPenCtrl.inputPassword("0000");// send default password.
                    }

                    break;
            }
        }
    };
}
