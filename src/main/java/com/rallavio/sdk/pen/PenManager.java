/*
 * Connects an Android app to a digital pen. Commands go to the shared penInterface, which
 * penConnect sets to a BLE, HID or SPP transport depending on the pen type, and the transport
 * answers through the OnPenDataListener callbacks here. Each command stores the caller's listener
 * in a field, sends its request, and the matching on... callback later passes the answer to that
 * stored listener. Stroke callbacks (pen-down, coordinate, pen-up, no-coord, disconnect, new
 * session) become StreamEvent objects in a QueueThread, which delivers them in order to the
 * OnPenStreamListener only while one is set, so events that arrive before an app registers are
 * kept. Connection state is the inherited pen state, changed by onConnectState, onCbConnected,
 * onCbDisconnected and penDisconnect, while firstCoord and pendingPenDown carry stroke state from
 * one coordinate callback to the next. GetInstance keeps one shared manager in managerInstance,
 * and destroy clears it.
 */
package com.rallavio.sdk.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.PGBLEInterface;
import com.rallavio.lib.streaming.hid.PGHIDManager;
import com.rallavio.lib.streaming.spp.PGSPPInterface;
import com.rallavio.lib.util.pageaddress.PageAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * <p>Main manager of all changes related to a Pen based on the PenCommand interface</p>
 * <p>Main manager이 PenCommand 인터페이스를 기반으로 펜과 관련하여 모든 변경 사항을 관장</p>
 *
 * @see PenCommand
 */
public class PenManager extends PenInfo implements OnPenDataListener, PenCommand {

    private final static String LOG_TAG = "PenManager";

    /**
     * Static, so every PenManager shares it. penConnect sets it to the transport for the pen's
     * type, and the commands return PEN_IS_NOT_READY (or do nothing) while it is still null, that
     * is, before the first connect request.
     */
    static PGPenInterface penInterface = null;

    private Context context = null;

    /**
     * Created by startQueueThread, or by enqueueEvent when an event arrives and no thread exists.
     * stopQueueThread and destroy set it back to null, and the next enqueue then starts a fresh
     * thread.
     */
    private QueueThread queueThread = null;
    /**
     * The queue thread reads this field directly while it polls. While it is null, queued events
     * stay in the queue instead of being delivered.
     */
    private OnPenStreamListener penStreamListener = null;
    private String penSerial;
    private String penModel;
    private short penVid;
    private short penPid;

    /**
     * penConnect stores it only when it is non-null. It receives the state changes forwarded by
     * onConnectState, onCbConnected, onCbDisconnected and penDisconnect.
     */
    private OnConnectStateListener connectStateListener;
    /**
     * One-shot listener: onCbPenInfo answers it once and then clears it. While it is set, a pen
     * info reply is not queued as a new session event.
     */
    OnPenInfoListener penInfoListener;

    private OnStreamStateListener streamStateListener;

    private OnBatteryInfoListener batteryListener;
    private OnMemoryUsedListener memoryUsedListener;
    private OnMemoryClearListener memoryClearListener;
    private OnConnectionAlarmStatusListener connectionAlarmListener;
    private OnSleepStatusListener connectionSleepListener;
    private OnSleepStatusListener idleSleepListener;
    private OnSoundStatusListener soundListener;
    private OnPenModeChangedListener penModeListener;
    private OnSleepNotificationStatusListener sleepNotificationListener;
    private OnHoverModeChangedListener hoverListener;

    /**
     * True once a pen-down has been queued for the current stroke, so the first coordinate does
     * not queue a second one. It also lets a zero-pressure coordinate reuse lastPressure in
     * onCbCoord.
     */
    private boolean pendingPenDown = false;
    /**
     * Stays true until the first coordinate of a stroke arrives. Pen-up, an interrupted pen-down,
     * connect and disconnect set it back to true, so the next coordinate opens a new stroke.
     */
    private boolean firstCoord = true;
    /**
     * The pressure last queued. onCbCoord replaces a zero pressure during a pending stroke with
     * this value.
     */
    private byte lastPressure = 0;

    /**
     * notifyNewSession sets it on the first coordinate, and resetPenStreamListener clears it.
     */
    private boolean sessionNotified = false;
    /**
     * onCbCoord subtracts these offsets from every incoming coordinate. setDocumentInfo sets them,
     * and they start at zero.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * When true, penConnect still makes the SPP interface current for ADP_612 pens but sends no
     * connect request.
     */
    boolean sppBlocked = false;

    private BluetoothAdapter bluetoothAdapter = null;
    boolean aclBusy = false;
    int stateFlag = 1;
    PGPen connectingPen = null;
    /**
     * While true, onConnectState ignores STATE_DISCONNECTED reports and penConnect refuses new
     * requests with REASON_DEVICE_BUSY.
     */
    boolean aclConnected = false;

    /**
     * BluetoothAdapter stateChagned receiver.
     */
    BroadcastReceiver stateReceiver = new StateChangeReceiver(this);

    private IntentFilter receiverFilter;
    Object lock = new Object();

    /**
     * BluetoothDevice ACL event receiver
     */
    BroadcastReceiver aclReceiver = new AclEventReceiver(this);

    private Object bondLock = new Object();

    /**
     * BluetoothDevice BondState event receiver
     */
    BroadcastReceiver bondReceiver = new BondStateReceiver(this);

    private boolean awaitingCoord = false;
    private byte bondCode = 0;

    /**
     * Set when pen info arrives in onCbPenInfo, and cleared by onCbDisconnected and penDisconnect.
     * penGetPenInfo answers from stored info only while it is true, and penGetBattery sends its
     * request only while it is true.
     */
    boolean gotNewSession = false;

    BluetoothDevice pairingDevice = null;
    boolean bondPending = false;

    /**
     * PGPenInterface 모듈의 콜백 이벤트를 수신하기 위해 Singleton 패턴을 이용해서 글로벌하게 접근 하기 위해 만들어 놓은 인스턴스
     */
    static PenManager managerInstance = null;

    public static final short DOCUMENT_TOP_PADDING = -255;
    public static final short DOCUMENT_LEFT_PADDING = -255;

    /**
     * Built on first use by getConnectStateMap and indexed by PEN_CONNECT_STATE ordinal.
     */
    private static int[] connectStateOrdinalMap;

    /**
     * Returns the shared PenManager, creating it on first use, and logs the device manufacturer and model.
     *
     * @param context 안드로이드 시스템의 Context.
     */
    public static synchronized PenManager GetInstance(final Context context) {
        // The context is used only when the instance is first created. Later calls return the
        // existing manager and ignore their argument, because the method is synchronized and the
        // field is already set.
        if (managerInstance == null) {
            managerInstance = new PenManager(context);
        }

        String MANUFACTURER = Build.MANUFACTURER;
        String MODEL = Build.MODEL;

        LOG.d(LOG_TAG, "PEN:SYSINFO - manufacturer ----> " + MANUFACTURER);
        LOG.d(LOG_TAG, "PEN:SYSINFO - model ----> " + MODEL);

        return managerInstance;
    }

    /**
     * Confirms a pairing request through the hidden BluetoothDevice methods.
     */
    private static void autoConfirmPairing(Intent intent) {
        BluetoothDevice BTDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        Method autoConnect = null;

        try {
            // The pairing is confirmed through methods looked up by name at run time on the device
            // class.
            autoConnect = BTDevice.getClass().getMethod("setPairingConfirmation", boolean.class);
            autoConnect.invoke(BTDevice, true);
            autoConnect = BTDevice.getClass().getMethod("cancelPairingUserInput", boolean.class);
            autoConnect.invoke(BTDevice);

        } catch (IllegalAccessException ex) {
            ex.printStackTrace();

        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();

        } catch (InvocationTargetException ex) {
            ex.printStackTrace();

        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Enqueue stream events, wake up the queue after enqueing
     *
     * @param event event
     * @return true if the event was queued
     */
    private boolean enqueueEvent(StreamEvent event) {

        boolean result = false;

        // The event goes to the current worker if there is one. The result is the queue's answer:
        // true when the event was added, or when it was consumed by the disconnect shortcut in
        // QueueThread.enqueue.
        if (queueThread != null) {

            result = queueThread.enqueue(event);

        } else {

            // With no thread yet, one is started so the event is not lost. startQueueThread always
            // sets queueThread when it is null, so the second enqueue call cannot hit a null
            // field.
            Log.e(LOG_TAG, "[StreamQueue] re-create Queue thread");
            startQueueThread();
            result = queueThread.enqueue(event);
        }

        return result;
    }

    /**
     * Public Constructor
     */
    public PenManager(final Context context) {

        this.context = context;

        initReceiverFilter();

        // Only stateReceiver is registered here, and it gets all four actions from receiverFilter.
        // destroy unregisters it.
        this.context.registerReceiver(stateReceiver, receiverFilter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void initReceiverFilter() {
        // One filter carries adapter on/off, ACL connect and disconnect, and bond state changes,
        // so a single receiver sees all four kinds of broadcast.
        receiverFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        receiverFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        receiverFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    }

    /**
     * Create and Initialize stream manager queueThread
     */
    private void startQueueThread() {

        LOG.e(LOG_TAG, "[StreamQueue]==========================================");
        LOG.e(LOG_TAG, "[StreamQueue] QueueThreadStart() ");

        // Starting again while a thread exists does nothing, so onCbConnected and enqueueEvent can
        // call this on every connection without creating a second worker.
        if (queueThread != null) {

            LOG.e(LOG_TAG, "[StreamQueue] queueThread is exsited " + queueThread.getId() + " this --> " + this);
            return;
        }

        queueThread = new QueueThread();
        queueThread.bindManager(this);

        LOG.e(LOG_TAG, "[StreamQueue]                                         =");
        LOG.e(LOG_TAG, "[StreamQueue] Create queueThread: " + queueThread.getId() + " this --> " + this);
        LOG.e(LOG_TAG, "[StreamQueue]                                         =");
        LOG.e(LOG_TAG, "[StreamQueue]==========================================");

        // bindManager has already named the thread, so the name shows from its first log line
        // onward.
        queueThread.start();
    }

    /**
     * 큐쓰레드를 멈춘다.
     */
    private void stopQueueThread() {

        if (queueThread != null) {
            // stopThread sets the stop flag, wakes the thread and joins it before the field is
            // cleared, so the old worker has finished before a new one can be created through this
            // path.
            queueThread.stopThread();
            queueThread = null;
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue] stop queueThread:                  =");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
        }
    }

    /**
     * 펜 스트림 매니저 큐쓰레드 일시정지 로그를 출력한다.
     */
    private void pauseQueueThread() {

        // Only logs. The queue thread keeps running and delivering events.
        if (queueThread != null) {
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue] pause queueThread:                  =");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
        }
    }

    /**
     * 멈춘 펜 스트림 매니저 큐 쓰레드를 재개한다.
     */
    private void resumeQueueThread() {

        if (queueThread != null) {
            // Wakes the queue thread if it is waiting. The wake-up only causes delivery when the
            // queue holds events and a stream listener is set.
            queueThread.notifyWaiters();
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue] resume queueThread:                  =");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
        }
    }

    /**
     * Notifies new pen session
     */
    private void notifyNewSession() {

        // Only sets the flag and logs; nothing is queued here. The session event itself comes from
        // onCbPenInfo or from wakeUpQueue.
        if (!sessionNotified) {

            LOG.w(LOG_TAG, "PGSDK:RSP - notifyNewSession() - notify");

            sessionNotified = true;

        } else {

            LOG.w(LOG_TAG, "PGSDK:RSP - notifyNewSession() - skipped");
        }
    }

    /**
     * Starts a new session request on a background thread
     *
     * @return 명령수행 결과
     */
    private PEN_COMMAND_RESULT requestNewSession() {

        LOG.d(LOG_TAG, "PGSDK:CMD - penNewSessionReq()");

        // Without a transport there is no pen to ask, and no thread is started.
        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        LOG.d(LOG_TAG, "PGSDK:CMD:PEN_INFO:DEBUG - penNewSessionReq() - mbGotNewSession? " + gotNewSession);

        // The request runs on its own thread, and this method returns CMD_OK at once.
        // gotNewSession is set later by onCbPenInfo, not here.
        new Thread(new NewSessionRequestThread(this)).start();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Handles a completed connection and requests a new session.</p>
     * <p>gotNewSession = true 는 {@link #onCbPenInfo(long, short, short, String, String, byte)}로 옴</p>
     */
    private int onCbConnected() {

        LOG.w(LOG_TAG, "PEN:CONNECT:DEBUG - onCbConnected()");

        // A repeated connected report returns here, so the session request is not sent again and
        // the listener is not told twice.
        if (getPenState() == PEN_CONNECT_STATE.STATE_CONNECTED) {
            LOG.e(LOG_TAG, "PEN:CONNECT:DEBUG - already connected!!!");
            return 0;
        }

        // The queue has to exist before stroke callbacks begin arriving for this connection.
        startQueueThread();

        requestNewSession();

        // Stroke state is reset so that the first coordinate on the new link queues a pen-down.
        firstCoord = true;
        pendingPenDown = false;

        if (connectStateListener != null) {
            connectStateListener.onConnectState(PEN_CONNECT_STATE.STATE_CONNECTED,
                    PEN_CONNECT_FAILURE_CODE.REASON_NONE);

            setPenState(PEN_CONNECT_STATE.STATE_CONNECTED);
        }

        return 0;
    }

    final int onCbDisconnected() {

        LOG.e(LOG_TAG, "PEN:CONNECT:DEBUG: - onCbDisconnected() ----------------------");

        // Returning here keeps a second report of the same disconnect (the link loss, then the
        // transport's own report) from notifying the listener twice.
        if (getPenState() == PEN_CONNECT_STATE.STATE_DISCONNECTED) {
            LOG.e(LOG_TAG, "PEN:CONNECT:DEBUG - already disconnected!!!");
            return 0;
        }

        // The listener always receives REASON_SOCKET_ERROR here, whatever caused the disconnect.
        if (connectStateListener != null) {
            connectStateListener.onConnectState(PEN_CONNECT_STATE.STATE_DISCONNECTED, PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_ERROR);
        }

        // gotNewSession is cleared so that penGetPenInfo and penGetBattery wait for a fresh
        // session after a reconnect.
        firstCoord = true;
        gotNewSession = false;
        // The disconnect goes through the queue, so the stream listener gets it after every stroke
        // event queued before it.
        enqueueEvent(new DisconnectEvent());
        setPenState(PEN_CONNECT_STATE.STATE_DISCONNECTED);
        return 0;
    }

    /**
     * Maps each connection state to the case index used by onConnectState.
     */
    private static int[] getConnectStateMap() {

        // The table is built once and cached in the static field. Concurrent first calls may each
        // build one, but every build holds the same values.
        int[] map = connectStateOrdinalMap;
        if (map != null) {
            return connectStateOrdinalMap;
        }

        // Any ordinal not assigned below stays 0, and a 0 falls to the default branch of the
        // switch in onConnectState.
        map = new int[PEN_CONNECT_STATE.values().length];

        // Each assignment has its own NoSuchFieldError catch, so an enum constant that is missing
        // at run time does not stop the remaining constants from being mapped.
        try {
            map[PEN_CONNECT_STATE.STATE_BONDING.ordinal()] = 3;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_CONNECTED.ordinal()] = 6;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_CONNECTING.ordinal()] = 5;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_CONNECT_FAILED.ordinal()] = 7;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_DISCONNECTED.ordinal()] = 9;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_DISCONNECTING.ordinal()] = 8;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_LISTENING.ordinal()] = 4;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_MAX.ordinal()] = 10;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_NONE.ordinal()] = 1;

        } catch (NoSuchFieldError ignored) {
        }

        try {
            map[PEN_CONNECT_STATE.STATE_SCANNING.ordinal()] = 2;

        } catch (NoSuchFieldError ignored) {
        }

        // Example: STATE_CONNECTED maps to 6, so onConnectState(STATE_CONNECTED, ...) takes case 6
        // and calls onCbConnected.
        return connectStateOrdinalMap = map;
    }

    /**
     * Passes the pen's hover mode to the listener stored by penSetHoverMode. Without one, the
     * callback is dropped.
     */
    @Override
    public int OnHoverModeChanged(byte hoverMode) {
        LOG.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>> OnHoverModeChanged ");
        if (hoverListener != null) {
            hoverListener.OnHoverState(hoverMode);
        }
        return 0;
    }

    /**
     * The three sleep notification callbacks go to the listener stored by
     * penSetSleepNotificationControl or penGetSleepNotificationStatus.
     */
    @Override
    public int OnSleepNotification() {
        if (sleepNotificationListener != null) {
            sleepNotificationListener.OnSleepNotification();
        }
        return 0;
    }

    @Override
    public int OnSleepNotificationError() {
        if (sleepNotificationListener != null) {
            sleepNotificationListener.OnSleepNotifcationError();
        }
        return 0;
    }

    @Override
    public int OnSleepNotificationStatus(boolean nStatus) {
        if (sleepNotificationListener != null) {
            sleepNotificationListener.OnSleepNotificationStatus(nStatus);
        }
        return 0;
    }

    public void destroy() {
        // Acts only while a shared instance exists. That instance is cleared at the end, so a
        // second call returns here.
        if (managerInstance == null) {
            return;
        }
        LOG.e(LOG_TAG, "PEN:CONNECT - ++++++++++++++++++++++++++++++++++++++++++++++++");
        LOG.e(LOG_TAG, "PEN:CONNECT - +                                              +");
        LOG.e(LOG_TAG, "PEN:CONNECT - +          fianlize PenStreamManger            +");
        LOG.e(LOG_TAG, "PEN:CONNECT - +                                              +");
        LOG.e(LOG_TAG, "PEN:CONNECT - ++++++++++++++++++++++++++++++++++++++++++++++++");
        try {
            // A failure to unregister is logged, and teardown continues with the transport and the
            // queue thread.
            context.unregisterReceiver(stateReceiver);
        } catch (Exception ex) {
            LOG.e(LOG_TAG, "PEN:CONNECT - finalize exception --> " + ex.getMessage());
        }

        if (penInterface != null) {
            // The transport is shut down before the queue thread is stopped.
            penInterface.destroy();
        }

        if (queueThread != null) {
            queueThread.stopThread();
            queueThread = null;
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue] stop queueThread:                  =");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
        }

        // The next GetInstance call creates a new manager, which registers its receiver again.
        managerInstance = null;
    }

    @Override
    public int onBatteryStatus(int bStatus) {
        LOG.i(LOG_TAG, "PGSDK:RSP - onBatteryStatus() - " + bStatus + " %");
        // The value goes to the listener stored by penGetBattery. Without one, it is only logged.
        if (batteryListener != null) {
            batteryListener.onResponse(bStatus);
        }
        return 1;
    }

    /**
     * Queues a coordinate with the document offset applied, adding a pen-down first when a stroke starts.
     *
     * @param time     time
     * @param pageAddress page address
     * @param penX     pen x-axis coordinate
     * @param penY     pen y-axis coordinate
     * @param pressure pen tip pressure
     * @param sequence sequence number
     * @return 0
     */
    public int onCbCoord(long time, long pageAddress, short penX, short penY, byte pressure, byte sequence) {

        // Only the first coordinate after a pen-up, disconnect or connect can add a pen-down, and
        // only when onCbPendown has not already queued one.
        if (firstCoord) {

            if (!pendingPenDown) {

                enqueueEvent(new PenDownEvent(sequence));
                pendingPenDown = true;
            }

            firstCoord = false;
        }

        // Example: with offsetX 100, a penX of 350 gives 250. The cast to short wraps results
        // outside -32768..32767, so penX -30000 with offsetX 5000 gives 30536.
        short offX = (short) (penX - offsetX);
        short offY = (short) (penY - offsetY);

        // The first nonzero pressure seeds lastPressure, so a later zero in the stroke has a value
        // to reuse.
        if (lastPressure == 0 && pressure > 0) {
            lastPressure = pressure;
        }

        // Example: while pendingPenDown is true, pressures 40 then 0 are queued as 40 then 40.
        // Once pendingPenDown is false, a 0 is queued as 0.
        byte processed = pendingPenDown && pressure == 0 ? lastPressure : pressure;

        enqueueEvent(new CoordEvent(time, pageAddress, offX, offY, processed, sequence, false));
        // lastPressure is stored after the substitution, so a run of zero pressures keeps
        // repeating the last nonzero value.
        lastPressure = processed;

        // Only the first coordinate after a listener reset reaches notifyNewSession.
        if (!sessionNotified) {
            notifyNewSession();
        }

        awaitingCoord = true;
        return 0;
    }

    /**
     * NoCoord Callback
     *
     * @param status   no-coordinate status
     * @param sequence sequence number
     * @return 0
     */
    public int onCbNoCoord(short status, byte sequence) {
        // Queued in order with the stroke events, so the stream listener sees it between them.
        enqueueEvent(new NoCoordEvent(status, sequence));
        return 0;
    }

    /**
     * PenInfo Callback
     * <p>Stores the pen information and passes it to the listener given to {@link PenCommand#penGetPenInfo(OnPenInfoListener)};
     * without a listener a new session event is queued instead.</p>
     *
     * @param serialNumber serialNumber
     * @param modelName    modelName
     */
    public int onCbPenInfo(long time, short nVid, short nPid, String serialNumber, String modelName, byte penMode) {

        // Set first, so penGetPenInfo can answer later requests directly from the stored info.
        gotNewSession = true;
        penSerial = serialNumber;
        penModel = modelName;
        penVid = nVid;
        penPid = nPid;
        // Address, hardware id and name are taken from the stored pen info. The type is recorded
        // as ADP_611 whichever transport delivered the callback.
        setPenInfo(getPenBtAddress(), penSerial, nVid, nPid, getPenHwId(), modelName, getPenName(), PGPen.PEN_TYPE.ADP_611, penMode);

        // A pending penGetPenInfo request consumes this reply, and then no new session event is
        // queued for it.
        if (penInfoListener != null) {
            penInfoListener.onResponse(getPenInfo());

        } else {
            enqueueEvent(new NewSessionEvent(time, nVid, nPid, serialNumber, modelName, penMode));
        }

        // Cleared in both branches, so the listener is answered at most once.
        penInfoListener = null;
        return 0;
    }


    /**
     * Handles a pen-down; an open stroke is closed with a pen-up first.
     *
     * @param sequence sequence number
     */
    public int onCbPendown(byte sequence) {

        // Example: a pen-down that arrives after coordinates, with no pen-up between them, queues
        // a pen-up and then the pen-down, so the stream listener never sees two strokes open at
        // once.
        pendingPenDown = true;
        if (!firstCoord) {

            awaitingCoord = false;
            firstCoord = true;
            pendingPenDown = false;
            enqueueEvent(new PenUpEvent(sequence));
        }

        enqueueEvent(new PenDownEvent(sequence));

        return 0;
    }

    /**
     * Handles a pen-up.
     *
     * @param sequence sequence number
     */
    public int onCbPenup(byte sequence) {

        awaitingCoord = false;
        // The reset lets the next coordinate open a new stroke, and zero pressures are no longer
        // replaced.
        firstCoord = true;
        pendingPenDown = false;
        enqueueEvent(new PenUpEvent(sequence));

        return 0;
    }

    @Override
    public int onConnectState(PEN_CONNECT_STATE state, PEN_CONNECT_FAILURE_CODE reason) {

        Log.d(LOG_TAG, "PEN:CONNECT - PENMANAGER:++++++++++++++++++++++++++++++++++++");
        Log.d(LOG_TAG, "PEN:CONNECT - onConnectState() - " + state.toString() + " reason: " + reason.toString());
        Log.d(LOG_TAG, "PEN:CONNECT - PENMANAGER:++++++++++++++++++++++++++++++++++++");

        // The switch branches on the case number mapped by getConnectStateMap, not on the ordinal
        // itself.
        switch (getConnectStateMap()[state.ordinal()]) {

            case 1: // STATE_NONE
            {
                // STATE_NONE is neither forwarded nor recorded.
                return 0;
            }

            case 3: // STATE_BONDING
            case 5: // STATE_CONNECTING
            case 7: // STATE_CONNECT_FAILED
            {
                // With no connect listener, these states return early and are not recorded with
                // setPenState.
                if (connectStateListener == null) {
                    return 0;
                }

                connectStateListener.onConnectState(state, reason);
            }
            break;
            case 9: // STATE_DISCONNECTED
            {
                // While an ACL link is still reported as up, a DISCONNECTED report is ignored and
                // the state stays as it was.
                if (!aclConnected) {
                    onCbDisconnected();

                } else {
                    return 0;
                }
            }
            break;
            case 6: // STATE_CONNECTED
            {
                // onCbConnected records the state itself, so this case returns before the shared
                // setPenState below.
                onCbConnected();
                return 0;
            }

            case 8: // STATE_DISCONNECTING
            case 10: // STATE_MAX
            case 4: // STATE_LISTENING
            case 2: // STATE_SCANNING
            default:
            {
                if (connectStateListener == null) {
                    return 0;
                }

                connectStateListener.onConnectState(state, reason);
            }
            break;
        }

        // Reached for forwarded states and for a disconnect that was handled.
        setPenState(state);
        return 0;
    }

    @Override
    public int onConnectionAlarmStatus(boolean bAlarm) {

        if (connectionAlarmListener != null) {
            connectionAlarmListener.onConnectionAlarmStatus(bAlarm);
        }
        return 0;
    }

    @Override
    public int onCoord(long time, long pageAddress, short nX, short nY, byte nPressure, byte sequence, boolean bTS) {

        // The wrapper returns 1 to the transport, and the 0 from onCbCoord is discarded. The bTS
        // flag is not passed on.
        onCbCoord(time, pageAddress, nX, nY, nPressure, sequence);
        return 1;
    }

    @Override
    public int onMemoryCleared() {

        LOG.i(LOG_TAG, "PGSDK:RSP - onMemoryCleared()");
        if (memoryClearListener != null) {
            memoryClearListener.OnCleared();
        }
        return 0;
    }

    @Override
    public int onMemoryUsed(int byUsed) {

        LOG.i(LOG_TAG, "PGSDK:RSP - onMemoryUsed() - " + byUsed + " %");
        if (memoryUsedListener != null) {
            memoryUsedListener.onResponse(byUsed);
        }
        return 1;
    }

    @Override
    public int onNoCoord(short status, byte sequence) {

        // Same wrapping as onCoord: the event is queued and 1 is returned.
        onCbNoCoord(status, sequence);
        return 1;
    }

    @Override
    public int onPenInfo(long time, short nVid, short nPid, String serialNumber, String modelName, byte penMode) {

        LOG.i(LOG_TAG, "PGSDK:RSP:DEBUG - onPenInfo() - PenSerial: " + serialNumber + " nVid: " + nVid + " nPid: " + nPid);
        // onCbPenInfo either answers a waiting penGetPenInfo listener or queues a new session
        // event for the stream listener.
        onCbPenInfo(time, nVid, nPid, serialNumber, modelName, penMode);
        return 1;
    }

    @Override
    public int onPenModeChanged(short penMode) {

        LOG.i(LOG_TAG, "PGSDK:RSP - onPenModeChanged() mode --> " + penMode);
        // The listener is the one stored by penSetOpMode, and only when that call accepted the
        // mode.
        if (penModeListener != null) {
            penModeListener.onResponse(penMode);
        }
        return 0;
    }

    @Override
    public int onPendown(byte sequence) {

        onCbPendown(sequence);
        return 1;
    }


    @Override
    public int onPenup(byte sequence) {

        onCbPenup(sequence);
        return 1;
    }

    @Override
    public int onSleepConnectStatus(byte timeout, short bEnable) {

        if (connectionSleepListener != null) {

            // The transport reports a failed sleep-control exchange with
            // HOST_PARAM_SLEEP_CONTROL_ERROR in the timeout byte. That report goes to onError, and
            // every other timeout goes to onSleepStatus.
            if (timeout == PGPenInterface.HOST_PARAM_SLEEP_CONTROL_ERROR) {

                connectionSleepListener.onError();

            } else {

                connectionSleepListener.onSleepStatus(timeout, bEnable);
            }
        }
        return 0;
    }

    @Override
    public int onSleepIdleStatus(byte timeout, short bEnable) {

        if (idleSleepListener != null) {

            // Same error check as the connection sleep callback, but for the listener stored by
            // the idle sleep commands.
            if (timeout == PGPenInterface.HOST_PARAM_SLEEP_CONTROL_ERROR) {

                idleSleepListener.onError();

            } else {

                idleSleepListener.onSleepStatus(timeout, bEnable);
            }
        }
        return 0;
    }

    @Override
    public int onSoundStatus(byte type, byte bEnable) {

        if (soundListener != null) {
            soundListener.onSoundStatus(type, bEnable);
        }
        return 0;
    }

    @Override
    public int onStreamPaused() {

        LOG.i(LOG_TAG, "PGSDK:RSP - onStreamPaused()");
        // Pause and resume confirmations go to whichever listener penPauseStream or
        // penResumeStream stored last.
        if (streamStateListener != null) {
            streamStateListener.onStreamPaused();
        }
        return 0;
    }

    @Override
    public int onStreamResumed() {

        LOG.i(LOG_TAG, "PGSDK:RSP - onStreamResumed()");
        if (streamStateListener != null) {
            streamStateListener.onStreamResumed();
        }
        return 0;
    }

    @Override
    public void penCancelConnect() {

        LOG.d(LOG_TAG, "PGSDK:CMD - penCancelConnect()");
        // Before any connect request there is no interface and nothing to cancel.
        if (penInterface != null) {
            penInterface.penCancelReq();
        }
    }

    /**
     * <p>Send penClearMemory command</p>
     * <p>결과는 onMemoryCleared 로 콜백</p>
     *
     * @param clearListener clearListener
     */
    @Override
    public PenCommand.PEN_COMMAND_RESULT penClearMemory(final OnMemoryClearListener clearListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penClearMemory()");

        // The listener is stored before the readiness check, so it is kept even when
        // PEN_IS_NOT_READY is returned.
        memoryClearListener = clearListener;

        if (penInterface == null) {
            return PenCommand.PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penClearMemory();

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PenCommand.PEN_COMMAND_RESULT penConfirmSleepNotification(boolean bValue) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetSleepNotificationControl()");

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penConfirmSleepNotification(bValue);

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Connects to the pen without pausing its stream; see {@link #penConnect(PGPen, OnConnectStateListener, boolean, int)}.</p>
     *
     * @param connectStateListener 연결 상태 리스너
     * @param pen                  연결할 펜
     */
    @Override
    public PEN_CONNECT_CMD_RESULT penConnect(final PGPen pen, final OnConnectStateListener connectStateListener, final int timeout) {

        LOG.d(LOG_TAG, "PEN:CONNECT:CONN - penConnect() - BT Address: " + pen.mBtAddress);
        LOG.d(LOG_TAG, "PEN:CONNECT:CONN - penConnect() - Pen Type  : " + pen.mPenType.toString());

        // Delegates with pauseStream set to false.
        return penConnect(pen, connectStateListener, false, timeout);
    }

    /**
     * <p>Init PGPen and call {@link PGPenInterface#penConnectReq(String, OnPenDataListener, boolean, int)} of the interface matching the pen type.</p>
     * <p>연결 결과는 OnConnectStateListener#onConnectState 로 콜백</p>
     *
     * @param connectStateListener null 이면 CMD_FAILED_INVALID_PARAMETERS를 리턴
     * @param pen                  연결할 펜
     * @param pauseStream          passed to the connect request (ADP-601 always uses false)
     * @param timeout              passed to the connect request
     * @return Success CMD_OK or Failed CMD_FAILED_PEN_IS_NOW_CONNECTING, CMD_FAILED_PEN_IS_ALREADY_CONNECTED ...
     */
    @Override
    public PEN_CONNECT_CMD_RESULT penConnect(final PGPen pen, final OnConnectStateListener connectStateListener, final boolean pauseStream, int timeout) {

        LOG.d(LOG_TAG, "PEN:CONNECT:CONN - penConnect() - BT Address: " + pen.mBtAddress);
        LOG.d(LOG_TAG, "PEN:CONNECT:CONN - penConnect() - Pen Type  : " + pen.mPenType.toString());

        if (connectStateListener == null) //리스너를 등록 안하고 펜과 연결 요청시 에러리턴
        {
            // In this case the listener is not stored, so any earlier listener stays in place.
            return PEN_CONNECT_CMD_RESULT.CMD_FAILED_INVALID_PARAMETERS;
        }

        this.connectStateListener = connectStateListener;

        if (pen.mBtAddress == null) {

            // The failure is reported twice: through the listener and in the return value.
            this.connectStateListener.onConnectState(PEN_CONNECT_STATE.STATE_CONNECT_FAILED,
                    PEN_CONNECT_FAILURE_CODE.REASON_INVALID_ADDRESS);

            return PEN_CONNECT_CMD_RESULT.CMD_FAILED_INVALID_PARAMETERS;
        }

        // A pen whose address is all zeros is refused like a missing address, but this case
        // returns CMD_FAILED_PEN_IS_NOT_READY.
        if (pen.mBtAddress.equals("00:00:00:00:00:00")) {

            this.connectStateListener.onConnectState(PEN_CONNECT_STATE.STATE_CONNECT_FAILED, PEN_CONNECT_FAILURE_CODE.REASON_INVALID_ADDRESS);

            return PEN_CONNECT_CMD_RESULT.CMD_FAILED_PEN_IS_NOT_READY;
        }

        // Recorded before the state checks, so it holds the last requested pen even when the
        // request is refused below.
        connectingPen = pen;

        if (getPenState() == PEN_CONNECT_STATE.STATE_CONNECTING) {

            LOG.e(LOG_TAG, "PEN:CONNECT:CONN - penConnect() - Current State : " + getPenState() + " so skipped connect request.");
            return PEN_CONNECT_CMD_RESULT.CMD_FAILED_PEN_IS_NOW_CONNECTING;

        } else if (getPenState() == PEN_CONNECT_STATE.STATE_CONNECTED) {

            LOG.e(LOG_TAG, "PEN:CONNECT:CONN - penConnect() - Current State : " + getPenState() + " so skipped connect request.");
            return PEN_CONNECT_CMD_RESULT.CMD_FAILED_PEN_IS_ALREADY_CONNECTED;

        } else if (getPenState() == PEN_CONNECT_STATE.STATE_DISCONNECTING || aclConnected) {

            // Busy is reported to the listener as STATE_CONNECT_FAILED, yet CMD_OK is returned, so
            // callers must watch the listener rather than the return value.
            LOG.d(LOG_TAG, "PEN:CONNECT - penConnectReq() is pending since ACL is connected " + getPenState());

            this.connectStateListener.onConnectState(PEN_CONNECT_STATE.STATE_CONNECT_FAILED, PEN_CONNECT_FAILURE_CODE.REASON_DEVICE_BUSY);
            return PEN_CONNECT_CMD_RESULT.CMD_OK;

        } else if (getPenState() == PEN_CONNECT_STATE.STATE_BONDING) {

            // While bonding, the request is dropped with CMD_OK and the listener is not called.
            LOG.d(LOG_TAG, "PEN:CONNECT - penConnectReq() is discard. now bonding is on going " + getPenState());
            return PEN_CONNECT_CMD_RESULT.CMD_OK;
        }

        // The stored pen info is replaced only once the request has passed every check.
        setPenInfo(pen);

        // The transport is chosen by pen type and stored in the shared penInterface, so every
        // later command goes to it. A pen of any other type leaves penInterface unchanged, sends
        // nothing and still returns CMD_OK.
        if (pen.mPenType == PGPen.PEN_TYPE.ADP_611) {

            penInterface = PGBLEInterface.GetInstance(context);

            try {

                // Exceptions from the request are printed and CMD_OK is still returned. The
                // outcome arrives later through onConnectState.
                penInterface.penConnectReq(pen.mBtAddress, this, pauseStream, timeout);

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (pen.mPenType == PGPen.PEN_TYPE.ADP_601) {

            penInterface = PGHIDManager.GetInstance(context);

            try {

                // The HID connect always passes false for pauseStream, ignoring the caller's
                // value.
                penInterface.penConnectReq(pen.mBtAddress, this, false, timeout);

            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (pen.mPenType == PGPen.PEN_TYPE.ADP_612) {

            penInterface = PGSPPInterface.GetInstance(context);

            // When sppBlocked is set, the SPP interface is still made current but no request is
            // sent.
            if (!sppBlocked) {
                try {
                    penInterface.penConnectReq(pen.mBtAddress, this, pauseStream, timeout);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return PEN_CONNECT_CMD_RESULT.CMD_OK;
    }

    /**
     * <p>펜과 연결 해제 함수</p>
     */
    @Override
    public void penDisconnect() {

        LOG.d(LOG_TAG, "PEN:CONNECT:DISC - ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
        LOG.d(LOG_TAG, "PEN:CONNECT:DISC - penDisconnect() current State: " + getPenState());

        // Before any connect there is no transport, so nothing is sent and the state does not
        // change.
        if (penInterface == null) {
            return;
        }

        // When the pen is already down, has failed, or is going down, the call does nothing, so
        // repeated calls send only one disconnect request.
        if (getPenState() == PEN_CONNECT_STATE.STATE_DISCONNECTED) {

            return;

        } else if (getPenState() == PEN_CONNECT_STATE.STATE_CONNECT_FAILED) {
            return;

        } else if (getPenState() == PEN_CONNECT_STATE.STATE_DISCONNECTING) {

            return;

        } else if (getPenState() == PEN_CONNECT_STATE.STATE_CONNECTING) {
            // A connect that is still pending is cancelled before the disconnect is requested.
            penCancelConnect();
        }

        penInterface.penDisconnectReq();
        // The state becomes DISCONNECTING at once. The final DISCONNECTED comes later through
        // onConnectState and onCbDisconnected.
        penSetPenState(PEN_CONNECT_STATE.STATE_DISCONNECTING);

        if (connectStateListener != null) {
            connectStateListener.onConnectState(PEN_CONNECT_STATE.STATE_DISCONNECTING, PEN_CONNECT_FAILURE_CODE.REASON_NONE);
        }

        // Cleared so that pen info and battery requests wait for the next session.
        gotNewSession = false;
    }

    @Override
    public PEN_COMMAND_RESULT penGetAlarmForConnectionError(OnConnectionAlarmStatusListener alarmListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetAlarmForConnectionError()");

        // Stored before the null check, so passing null clears an earlier alarm listener and
        // returns INVLAID_PARAMETER.
        connectionAlarmListener = alarmListener;
        if (alarmListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penGetNoConnectionAlarm();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Send penGetbattery command</p>
     * <p>결과는 onBatteryStatus 로 콜백</p>
     * <p/>
     * <p> 연결되어 있고 gotNewSession = true 일때만 펜으로 request 한다.</p>
     *
     * @param batteryListener battery listener
     */
    @Override
    public PEN_COMMAND_RESULT penGetBattery(OnBatteryInfoListener batteryListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetBattery()");

        // Kept even when the request is not sent below, so a later battery callback still reaches
        // it.
        this.batteryListener = batteryListener;

        if (batteryListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        // The request is sent only when the pen is connected and a session exists. Otherwise
        // CMD_OK is still returned, and the listener is not called from here.
        if (getPenState() == PEN_CONNECT_STATE.STATE_CONNECTED) {

            if (gotNewSession) {
                penInterface.penBatteryInfoReq();
            }
        }

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Get the connection sleep control status of the pen</p>
     *
     * @param connectionSleepListener sleep status listener
     */
    @Override
    public PEN_COMMAND_RESULT penGetConnectionSleepControl(OnSleepStatusListener connectionSleepListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetConnectionSleepTimeout()");

        // Same pattern as the other getters: store first, then reject null, then require a
        // transport.
        this.connectionSleepListener = connectionSleepListener;
        if (connectionSleepListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penGetConnectionSleepTimeout();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Get the idle sleep control status of the pen</p>
     */
    @Override
    public PEN_COMMAND_RESULT penGetIdleSleepControl(OnSleepStatusListener sleepListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetIdleSleepControl()");

        // Shared with penSetIdleSleepControl, so whichever call ran last receives
        // onSleepIdleStatus.
        this.idleSleepListener = sleepListener;

        if (sleepListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penGetIdleSleepControl();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Get the memory used status of the pen</p>
     */
    @Override
    public PEN_COMMAND_RESULT penGetMemoryUsed(OnMemoryUsedListener memoryUsedListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetMemoryUsed() - ");

        this.memoryUsedListener = memoryUsedListener;

        if (memoryUsedListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penGetMemoryUsed();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Request the pen information</p>
     *
     * @return 명령수행 결과
     */
    @Override
    public PEN_COMMAND_RESULT penGetPenInfo(OnPenInfoListener myPenInfoListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetPenInfo()");

        // Stored before the null check, so a null argument also clears a listener that is still
        // waiting.
        penInfoListener = myPenInfoListener;
        if (myPenInfoListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {

            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        LOG.d(LOG_TAG, "PGSDK:CMD:PEN_INFO:DEBUG - penGetPenInfo() - mbGotNewSession? " + gotNewSession);
        // With a session, the stored info answers at once. Without one, a background request
        // starts, and onCbPenInfo later answers the stored listener.
        if (gotNewSession) {

            // Answered here, so the listener is not kept for a later session's pen info.
            penInfoListener = null;
            myPenInfoListener.onResponse(getPenInfo());

        } else {

            //gotNewSession = true 는 {@link #onCbPenInfo(long, short, short, String, String, byte)}로 옴
            new Thread(new PenInfoRequestThread(this)).start();
        }

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PenCommand.PEN_CONNECT_STATE penGetPenState() {
        return getPenState();
    }

    @Override
    public PenCommand.PEN_COMMAND_RESULT penGetSleepNotificationStatus(OnSleepNotificationStatusListener listner) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetSleepNotificationStauts()");

        // Unlike most commands, a null listener is accepted here and the request is still sent.
        // Any reply is then dropped.
        this.sleepNotificationListener = listner;

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penGetSleepNotificationStatus();


        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PEN_COMMAND_RESULT penGetSoundStatus(OnSoundStatusListener soundListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penGetSoundStatus()");

        this.soundListener = soundListener;

        if (soundListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penGetSoundStatus();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PEN_COMMAND_RESULT penPauseStream(PenCommand.OnStreamStateListener listener) {

        LOG.i(LOG_TAG, "PGSDK - penPauseStream() ");

        // A null listener is accepted. The pause is still requested, and its confirmation is then
        // dropped.
        streamStateListener = listener;

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penPauseStream();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PEN_COMMAND_RESULT penResumeStream(OnStreamStateListener streamStateListener) {

        LOG.i(LOG_TAG, "PGSDK:CMD - penResumeStream() ");

        this.streamStateListener = streamStateListener;

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penResumeStream();
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PenCommand.PEN_COMMAND_RESULT penSetConnectionSleepControl(boolean bEnable, short newTimeout, OnSleepStatusListener sleepListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetConnectionSleepTimeout() bEnable? " + bEnable + " new Timeout: " + newTimeout);

        connectionSleepListener = sleepListener;
        if (sleepListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PenCommand.PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        // Example: enabling with 5 or 300 calls onError, sends nothing and still returns CMD_OK,
        // while 6 through 255 is sent. When disabling, the timeout is sent without a range check.
        if (bEnable && (newTimeout < 6 || newTimeout > 255)) {
            sleepListener.onError();

        } else {
            penInterface.penSetConnectionSleepTimeout(bEnable, newTimeout);
        }

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * dummy test 함수
     *
     */
    public void penSetDummyTest(boolean enable, int penUpInterval) {

        if (penInterface == null) {
            return;
        }

        // Passed straight to the transport. Without a transport the call does nothing.
        penInterface.setDummytest(enable, penUpInterval);
        return;
    }

    @Override
    public PenCommand.PEN_COMMAND_RESULT penSetHoverMode(byte hoverMode, OnHoverModeChangedListener listener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetSleepNotificationControl()");

        // A null hover listener is accepted, and the mode request is still sent.
        this.hoverListener = listener;

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penSetHoverMode(hoverMode);

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    /**
     * <p>Set idle sleep control of the pen</p>
     */

    @Override
    public PEN_COMMAND_RESULT penSetIdleSleepControl(boolean bEnable, short newTimeout, OnSleepStatusListener sleepListener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetIdleSleepControl()");

        this.idleSleepListener = sleepListener;

        if (sleepListener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        // Example: enabling with 1 calls onError, while 2 is sent. The lower bound is 2, compared
        // with 6 for the connection sleep timeout, and disabling skips the check.
        if (bEnable && (newTimeout < 2 || newTimeout > 255)) {
            sleepListener.onError();

        } else {

            penInterface.penSetIdleSleepControl(bEnable, newTimeout);
        }

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PenCommand.PEN_COMMAND_RESULT penSetNoConnectionAlarm(boolean bStatus, OnConnectionAlarmStatusListener listener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetAlarmForConnectionError() bEnable? " + bStatus);

        this.connectionAlarmListener = listener;

        if (listener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {

            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penSetNoConnectionAlarm(bStatus);
        return PEN_COMMAND_RESULT.CMD_OK;
    }

    public boolean penSetOpMode(byte opMode, PenCommand.OnPenModeChangedListener listener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetOpMode() - " + opMode);

        if (penInterface == null) {
            return false;
        }

        // only operation modes 0 and 1 are accepted
        if (opMode != PGPenInterface.HOST_PARAM_OPMODE_LOW_LANTENCY && opMode != PGPenInterface.HOST_PARAM_OPMODE_RELIABLE) {

            LOG.e(LOG_TAG, "PGSDK:CMD - penSetOpMode() - invalid operation mode.");
            return false;
        }

        // Here the listener is kept only when a transport exists and the mode is accepted. Most
        // other commands store theirs before any check.
        this.penModeListener = listener;
        penInterface.penSetOpMode(opMode);

        return true;
    }

    @Override
    public void penSetPenState(PEN_CONNECT_STATE aState) {

        LOG.i(LOG_TAG, "PGSDK:CMD - penSetPenState() ");

        // Sets the inherited state directly, without notifying any listener.
        setPenState(aState);
    }

    @Override
    public PEN_COMMAND_RESULT penSetSleepNotificationControl(boolean bValue, OnSleepNotificationStatusListener listner) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetSleepNotificationControl()");

        this.sleepNotificationListener = listner;

        if (listner == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penSetSleepNotificationControl(bValue);

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    @Override
    public PEN_COMMAND_RESULT penSetSoundControl(byte kindOfSound, boolean bOnOff, OnSoundStatusListener listener) {

        LOG.d(LOG_TAG, "PGSDK:CMD - penSetSoundControl() - kindOfSound: " + kindOfSound + " bOnOff: " + bOnOff);

        this.soundListener = listener;

        if (listener == null) {
            return PEN_COMMAND_RESULT.INVLAID_PARAMETER;
        }

        if (penInterface == null) {
            return PenCommand.PEN_COMMAND_RESULT.PEN_IS_NOT_READY;
        }

        penInterface.penSetSoundControl(kindOfSound, bOnOff);

        return PEN_COMMAND_RESULT.CMD_OK;
    }

    public void resetPenStreamListener() {

        LOG.d(LOG_TAG, "PGSDK:CMD - resetPenStreamListener()");

        // Clearing sessionNotified lets the next coordinate run notifyNewSession again. Until a
        // new listener is set, events stay queued.
        penStreamListener = null;
        sessionNotified = false;
    }

    /**
     * Set the coordinate offsets applied to incoming coordinates
     *
     * @param noteID    page address, used for logging
     * @param pageNo    x offset
     * @param sectionID y offset
     */
    public void setDocumentInfo(long noteID, int pageNo, int sectionID) {

        Log.d(LOG_TAG, "Overlay::setDocumentOffset - " + new PageAddress(noteID).toString() + " offsetX: " + pageNo + " offsetY");

        // The second argument becomes the x offset and the third the y offset. They apply to
        // coordinates received after this call; already queued events keep their values.
        offsetX = pageNo;
        offsetY = sectionID;
    }

    /**
     * Set the OnPenStreamListener
     *
     * @param listener - OnPenStreamListener listener
     * @param tag      - 로그 용도 로 사용
     */
    public void setPenStreamListener(final OnPenStreamListener listener, final String tag) {

        LOG.d(LOG_TAG, "PGSDK:CMD - setPenStreamListener() " + tag);

        // The listener is set first, so the queue thread can deliver as soon as it wakes.
        penStreamListener = listener;

        if (queueThread != null) {
            // wakeUpQueue prepares the backlog for the new listener, dropping leading pen-ups,
            // disconnects and no-coords and adding a session start, before notifyWaiters wakes the
            // thread.
            queueThread.wakeUpQueue();
            queueThread.notifyWaiters();
        }
    }

    /**
     * Same effect as resumeQueueThread: the waiting queue thread is woken if events and a listener
     * are present.
     */
    public void startStreaming() {

        LOG.w(LOG_TAG, "STREAM: startStreaming()");

        if (queueThread != null) {
            queueThread.notifyWaiters();
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue] resume queueThread:                  =");
            LOG.e(LOG_TAG, "[StreamQueue]                                    =");
            LOG.e(LOG_TAG, "[StreamQueue]=====================================");
        }
    }

    /**
     * Type codes used by the queue: 1 new session, 2 pen-down, 3 coordinate, 4 pen-up, 5 no-coord,
     * 20 disconnect. dispatch calls the matching OnPenStreamListener method and returns its
     * result.
     */
    private abstract class StreamEvent {
        protected abstract int getType();

        protected abstract int dispatch(OnPenStreamListener listener);
    }

    /**
     * Worker thread that delivers queued stream events to the stream listener
     */
    private final class QueueThread extends Thread {

        /**
         * Its own monitor guards the list and also carries wait and notify between the callback
         * threads that enqueue and this worker.
         */
        private LinkedList<StreamEvent> eventQueue = new LinkedList<StreamEvent>();
        /**
         * stopThread sets it under the queue lock. The run loop and the pre-wait check read it.
         */
        private boolean stopRequested = false;

        /**
         * Stop thread
         */
        public final void stopThread() {

            try {
                synchronized (eventQueue) {
                    LOG.e(LOG_TAG, "[[StreamQueue]] stopThread");
                    // The flag is set and notify is sent under the same lock, so a worker that is
                    // waiting wakes and sees the flag.
                    stopRequested = true;
                    eventQueue.notify();
                }
                // join waits outside the lock, so run can take the lock and leave its loop. Any
                // exception, including interruption, ends the call quietly.
                super.join();

            } catch (Exception ex) {
                return;
            }
        }

        /**
         * Logs the owning manager and names the thread after its class
         */
        public final void bindManager(final PenManager manager) {

            LOG.e(LOG_TAG, "[StreamQueue] SetManager() " + manager);

            // Names the thread after its class. The manager argument is only logged.
            setName(getClass().getSimpleName());
        }

        /**
         * Enqueue stream events
         */
        public final boolean enqueue(StreamEvent event) {

            synchronized (eventQueue) {
                // a disconnect with no listener and an almost empty queue just clears the queue
                if (event.getType() == 20 && penStreamListener == null && eventQueue.size() < 2) {
                    eventQueue.clear();
                    return true;
                }
                // Each added event wakes the worker if it is waiting.
                if (eventQueue.add(event)) {
                    eventQueue.notify();
                    return true;
                }

                return false;
            }
        }

        /**
         * Drops leading pen-up, disconnect and no-coord events and, when the queue starts with a
         * pen-down or coordinate, puts a new session event in front of it.
         */
        public final boolean wakeUpQueue() {

            synchronized (eventQueue) {

                // An empty queue has nothing to prepare, so false is returned.
                if (eventQueue.isEmpty()) {
                    return false;
                }

                LOG.w(LOG_TAG, "startup: ");
                LOG.w(LOG_TAG, "startup: QueueThread::Wakeup START *****************");

                // Events are polled from the head until one worth keeping is found, and that one
                // is put back in front.
                StreamEvent event = eventQueue.poll();

                while (event != null) {

                    Log.i(LOG_TAG, "startup: QueueThread: first element ---> " + event.getType());

                    // pen up, disconnect or no-coord
                    if (event.getType() == 4 || event.getType() == 20 || event.getType() == 5) {
                        event = eventQueue.poll();
                        continue;
                    }

                    eventQueue.addFirst(event);
                    // new session
                    if (event.getType() == 1) {
                        // Example: a queue of [session, pen-down, coordinate] returns true because
                        // 3 > 2, while [session] alone returns false.
                        return eventQueue.size() > 2;
                    }

                    // pen down
                    if (event.getType() == 2) {
                        // The session event uses the vendor, product, serial and model last stored
                        // by onCbPenInfo, with the current time.
                        eventQueue.addFirst(new NewSessionEvent(System.currentTimeMillis(), penVid, penPid, penSerial, penModel, mPenMode));
                        return true;
                    }

                    // coordinate
                    if (event.getType() == 3) {
                        // Both calls use addFirst, so the final order is new session, then
                        // pen-down with sequence 0, then the original coordinate.
                        eventQueue.addFirst(new PenDownEvent((byte) 0));
                        eventQueue.addFirst(new NewSessionEvent(System.currentTimeMillis(), penVid, penPid, penSerial, penModel, mPenMode));
                        return true;
                    }

                    break;
                }

                LOG.w(LOG_TAG, "startup: QueueThread::Wakeup END ******************");
                LOG.w(LOG_TAG, "startup: ");
            }
            // Also reached when every queued event was dropped, which leaves the queue empty.
            return false;
        }

        /**
         * Wake up queue
         */
        public final void notifyWaiters() {

            synchronized (eventQueue) {

                // notify wakes one thread waiting on this monitor. When both conditions hold,
                // notify is sent twice, which is harmless.
                if (!eventQueue.isEmpty()) {

                    LOG.e(LOG_TAG, "[StreamQueue] wake up!!!");
                    eventQueue.notify();
                }

                if (penStreamListener != null) {

                    LOG.e(LOG_TAG, "[StreamQueue] wake up!!!");
                    eventQueue.notify();
                }
            }
        }

        /**
         * Discard leading pen-up and disconnect events from the event queue.
         *
         * @return <c>true</c> if the event queue is now empty
         */
        private boolean discardLeadingEvents() {

            synchronized (eventQueue) {

                // Same head scan as wakeUpQueue, but only pen-ups and disconnects are dropped and
                // nothing is added.
                StreamEvent evt = eventQueue.poll();

                while (evt != null) {

                    if (evt.getType() == 4 || evt.getType() == 20) {
                        evt = eventQueue.poll();

                    } else {

                        eventQueue.addFirst(evt);
                        return false;
                    }
                }
                // Example: [pen-up, disconnect] empties the queue and returns true, while [pen-up,
                // coordinate] leaves [coordinate] and returns false.
                return true;
            }
        }

        /**
         * Get the last event in the event queue.
         * The event is not removed.
         *
         * @return The last event in the queue, or <c>null</c> if the queue
         * is empty.
         */
        private StreamEvent peekLastEvent() {
            synchronized (eventQueue) {
                if (!eventQueue.isEmpty()) {
                    // getLast reads the tail without removing it.
                    return eventQueue.getLast();
                }
                return null;
            }
        }

        @Override
        public final void run() {
            LOG.i(LOG_TAG, "[StreamQueue] ===========================================");
            LOG.i(LOG_TAG, "[StreamQueue] StreamingQueue's Run() ---- started");

            // A polled disconnect is held here instead of being dispatched. It is delivered only
            // once the queue has emptied, or the listener was removed, and a listener is present.
            boolean pendingDisconnect = false;
            StreamEvent disconnectEvent = null;
            long lastEventTimestamp = 0;

            while (!stopRequested) {

                StreamEvent event = null;
                OnPenStreamListener listener = null;

                // A quick check without the lock, repeated inside because a callback thread may
                // change the queue or the listener in the meantime.
                if (!eventQueue.isEmpty() && penStreamListener != null) {

                    synchronized (eventQueue) {

                        if (penStreamListener != null && !eventQueue.isEmpty()) {

                            event = eventQueue.poll();
                            // The listener is captured together with the event, so the dispatch
                            // below uses the listener from the moment of polling.
                            listener = penStreamListener;

                            // keep at least 60 ms before a pen-up on KA-E410W devices
                            if (Build.MODEL.equals("KA-E410W") && event.getType() == 4) {
                                long elapsed = System.currentTimeMillis() - lastEventTimestamp;

                                if (elapsed < 60) {
                                    try {
                                        // Example: if the previous event went out 25 ms ago, the
                                        // thread sleeps 35 ms. The sleep holds the queue lock, so
                                        // enqueue calls from callbacks wait for it as well.
                                        Thread.sleep(60 - elapsed);
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            }
                            // Updated for every polled event, so the 60 ms gap is measured from
                            // whatever event came before the pen-up.
                            lastEventTimestamp = System.currentTimeMillis();
                        }
                    }

                    if (event != null) {

                        if (event.getType() == 20) {
                            pendingDisconnect = true;
                            disconnectEvent = event;

                        } else {
                            // Dispatch runs outside the lock, so a slow listener does not block
                            // the callbacks that enqueue events. It goes to the listener seen at
                            // the poll, even if that listener has been replaced or reset since.
                            event.dispatch(listener);
                        }
                    }

                } else {

                    synchronized (eventQueue) {

                        // The held disconnect is dispatched here, after every event queued before
                        // it, while the lock is held.
                        if (disconnectEvent != null && penStreamListener != null && pendingDisconnect) {
                            LOG.e(LOG_TAG, "debug: Notify Pending disconnect event!!!");
                            disconnectEvent.dispatch(penStreamListener);
                            disconnectEvent = null;
                        }

                        try {
                            // This wait has no timeout. The loop moves on only after notify() from
                            // enqueue(), notifyWaiters() or stopThread(). A notify sent while the
                            // loop is busy outside the lock is not remembered, so the wait is
                            // skipped when a stop or a deliverable event came in meanwhile.
                            if (!stopRequested && (eventQueue.isEmpty() || penStreamListener == null)) {
                                eventQueue.wait();
                            }

                        } catch (InterruptedException ignored) {

                        }
                    }
                }
            }

            // Reached after stopThread sets stopRequested. Events still queued are not delivered.
            LOG.i(LOG_TAG, "[StreamQueue]#### Exited DOTStreamigManager Service Thread!!!");
            LOG.i(LOG_TAG, "[StreamQueue]");

        }
    }

    private final class PenDownEvent extends StreamEvent {

        private byte sequence;

        PenDownEvent(byte sequence) {
            this.sequence = sequence;
        }

        @Override
        protected final int getType() {
            return 2;
        }

        @Override
        protected final int dispatch(OnPenStreamListener listener) {
            // Each event calls one listener method with the values captured when the event was
            // created.
            return listener.onPendown(sequence);
        }
    }

    private final class PenUpEvent extends StreamEvent {

        private byte sequence;

        PenUpEvent(byte sequence) {
            this.sequence = sequence;
        }

        @Override
        protected final int getType() {
            return 4;
        }

        @Override
        protected final int dispatch(OnPenStreamListener listener) {
            return listener.onPenup(sequence);
        }
    }

    private final class DisconnectEvent extends StreamEvent {

        @Override
        protected final int getType() {
            return 20;
        }

        @Override
        protected final int dispatch(OnPenStreamListener listener) {

            // Delivered only through the pending-disconnect path in run, never straight from the
            // poll.
            LOG.d(LOG_TAG, "[StreamQueue] Delivery disconnect :20 EventListener: " + listener.toString());
            return listener.onDisconnected();
        }
    }

    private final class NoCoordEvent extends StreamEvent {

        private short status = 0;
        private byte sequence = 0;

        NoCoordEvent(short status, byte sequence) {
            this.status = status;
            this.sequence = sequence;
        }

        @Override
        protected final int getType() {
            return 5;
        }

        @Override
        protected final int dispatch(OnPenStreamListener listener) {
            return listener.onNoCoord(status, sequence);
        }
    }

    private final class NewSessionEvent extends StreamEvent {

        /**
         * A copy of the session values at the time the event was built, so later pen info changes
         * do not alter an event already queued.
         */
        private long time = 0;
        private short vendorId = 0;
        private short productId = 0;
        private String serial = null;
        private String model = null;
        private byte opMode = 0;

        NewSessionEvent(long time, short nVid, short nPid, String serialNum, String modelNa, byte penMode) {

            this.time = time;
            this.vendorId = nVid;
            this.productId = nPid;
            this.serial = serialNum;
            this.model = modelNa;
            this.opMode = penMode;
        }

        @Override
        protected final int getType() {
            return 1;
        }

        @Override
        protected final int dispatch(OnPenStreamListener listener) {
            return listener.onNewSession(time, vendorId, productId, serial, model, opMode);
        }
    }

    private final class CoordEvent extends StreamEvent {

        private long time = 0L;
        private long pageAddress = 0L;
        private short penX = 0;
        private short penY = 0;
        private byte pressure = 0;
        private byte sequence = 0;
        private boolean coordFlag = false;

        /**
         * The page address and time are kept exactly as passed. Offsets and pressure substitution
         * were already applied by onCbCoord.
         */
        CoordEvent(long time, long pageAddress, short nX, short nY, byte nPressure, byte sequence, boolean bTS) {

            this.time = time;
            this.pageAddress = pageAddress;
            penX = nX;
            penY = nY;
            pressure = nPressure;
            this.sequence = sequence;
            // The bTS argument is ignored, and every coordinate is dispatched with false.
            coordFlag = false;
        }

        @Override
        protected final int getType() {
            return 3;
        }

        @Override
        protected final int dispatch(OnPenStreamListener listener) {
            return listener.onCoord(time, pageAddress, penX, penY, pressure, sequence, coordFlag);
        }
    }

}
