/*
 * Reads fixed-length pen reports from a USB device and rebroadcasts them as pen events. A client
 * bound through LocalBinder passes a handler with setHandler and a device with startDevice. A
 * background thread opens and claims the device. A second thread, run, then loops on requests to
 * its first endpoint and feeds each received byte to parse_packet. parse_packet rebuilds 12-byte
 * reports in a static sliding window, decodes position and tip, maps the position through
 * PointManager once it is calibrated, and broadcasts TORMELOR_USB_ACTION_EVENT. The registered
 * receiver reports attach and detach of one device and loads calibration corners into
 * PointManager.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;

import com.tormelor.omniboard.lck1203.util.MyLog;

import java.nio.ByteBuffer;

public class USBReceiverService extends Service implements Runnable{

    private final IBinder mBinder = new LocalBinder();

    private UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndpointIntr;

    private Handler mHandler;

    /**
     * Static, so a partly assembled report survives between reads and a report split over two USB
     * transfers is still joined here.
     */
    private static byte My_buffer[] = new byte[12];

    private PointManager pointManager;

    /**
     * These are reused for each report. prevPenTip keeps the tip state of the last broadcast
     * report so the next one can be classed as down, move, up or hover.
     */
    private static PointF point = new PointF();
    private static PointF managedPoint = new PointF();
    private static boolean prevPenTip;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }



    @Override
    public void onCreate() {
        super.onCreate();

        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // A new PointManager is created for this service only when getPointManager returns null.
        pointManager = PointManager.getPointManager();

        if(pointManager == null){
            pointManager = new PointManager(this);
        }

        // The receiver listens for attach, detach and the two app-defined actions handled in
        // mUsbReceiver, and stays registered until onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("tormelor.android.action_usb_origin");
        filter.addAction("tormelor.android.action_usb_connected");
        // two of the actions are app-defined, for which Android 14 requires an export flag
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(mUsbReceiver, filter);

    }



    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }


    /**
     * A null device is ignored. Opening runs on a new thread. If a handler was set beforehand, it
     * gets usb_connected_event after setDevice returns, whether or not the claim succeeded.
     */
    public void startDevice(final UsbDevice device){

        if(device != null){

            Runnable initDevice = new Runnable() {
                @Override
                public void run() {
                    setDevice(device);


                    if(mHandler != null){
                        mHandler.sendEmptyMessage(R.id.usb_connected_event);
                    }
                }
            };

            new Thread(initDevice).start();
        }

    }

    public void setHandler(Handler _handler){
        mHandler = _handler;
    }

    /**
     * Always uses interface 0 and its endpoint 0, and forces the claim. If opening or claiming
     * fails, mConnection is null and no reader thread starts. On success mConnection is assigned
     * before the thread starts, because run reads it at once.
     */
    private void setDevice(UsbDevice _device) {

        UsbInterface intf = _device.getInterface(0);
        mEndpointIntr = intf.getEndpoint(0);


        UsbDeviceConnection connection =null;

        connection= mUsbManager.openDevice(_device);

        if (connection == null || !connection.claimInterface(intf, true)) {

            mConnection = null;
        } else {
            mConnection = connection;


            Thread thread = new Thread(this);
            thread.start();

        }
    }

    /**
     * Each pass queues one 12-byte request and blocks in requestWait. When this request comes
     * back, its bytes go to parse_packet and the buffer is cleared for the next queue. Any other
     * result ends the loop and the thread.
     */
    @Override
    public void run() {

        ByteBuffer buffer = ByteBuffer.allocate(12);
        UsbRequest request = new UsbRequest();
        request.initialize(mConnection, mEndpointIntr);
        byte[] packet = new byte[12];

        for(;;){
            request.queue(buffer, 12);
            if (mConnection.requestWait() == request) {
                buffer.flip(); // requestWait leaves the position after the bytes received
                int len = buffer.remaining(); // a short read has fewer than 12
                buffer.get(packet, 0, len);
                parse_packet(packet, len);
            } else {
                break;
            }
            buffer.clear();
        }

    }

    /**
     * Pushes bytes one at a time into My_buffer. A report is taken once a non-zero byte reaches
     * index 0, that is, once it and the 11 bytes after it have arrived. Bytes 1–2 give x, 3–4 give
     * y, and bit 0 of byte 5 gives the tip. Leading zero bytes slide out unused. After a report
     * the window is zeroed, so the next report must again begin with a non-zero byte.
     */
    private void parse_packet(byte[] packet, int len)
    {
        int i;
        boolean new_tip;
        long time;

        for(i=0; i<len; i++){
            // slide the 12-byte window and append the next received byte
            My_buffer[0] = My_buffer[1];
            My_buffer[1] = My_buffer[2];
            My_buffer[2] = My_buffer[3];
            My_buffer[3] = My_buffer[4];
            My_buffer[4] = My_buffer[5];
            My_buffer[5] = My_buffer[6];
            My_buffer[6] = My_buffer[7];
            My_buffer[7] = My_buffer[8];
            My_buffer[8] = My_buffer[9];
            My_buffer[9] = My_buffer[10];
            My_buffer[10] = My_buffer[11];
            My_buffer[11] = packet[i];

            if(My_buffer[0] != 0) {
                // Low byte comes first: with My_buffer[1] = 0x34 and My_buffer[2] = 0x12, x is
                // 0x1234 = 4660.
                point.x = makeint(My_buffer[2], My_buffer[1]);
                point.y = makeint(My_buffer[4], My_buffer[3]);

                // Until PointManager reports a calibration, the mapped point is a copy of the raw
                // point.
                if(pointManager.isInitPoint()){
                    managedPoint = pointManager.getPoint(point);
                }else{
                    managedPoint.set(point);
                }

                new_tip = ((My_buffer[5] & 1) == 1) ? Boolean.TRUE : Boolean.FALSE;

                time = System.currentTimeMillis();

                Intent eventIntent;
                if(prevPenTip) {    // pen tip was pressed on the previous report
                    // A tip still down gives ACTION_MOVE; a lifted tip gives ACTION_UP.
                    int event_code = new_tip ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                    eventIntent = new Intent("TORMELOR_USB_ACTION_EVENT");
                    eventIntent.putExtra("PEN_POINT_X", point.x);
                    eventIntent.putExtra("PEN_POINT_Y", point.y);
                    eventIntent.putExtra("MAPPED_POINT_X", managedPoint.x);
                    eventIntent.putExtra("MAPPED_POINT_Y", managedPoint.y);
                    eventIntent.putExtra("TIME", time);
                    eventIntent.putExtra("ACTION", event_code);
                    sendBroadcast(eventIntent);
                }
                else {
                    // A newly pressed tip gives ACTION_DOWN; otherwise the pen is hovering.
                    int event_code = new_tip ? MotionEvent.ACTION_DOWN : PenEvent.ACTION_HOVER;
                    eventIntent = new Intent("TORMELOR_USB_ACTION_EVENT");
                    eventIntent.putExtra("PEN_POINT_X", point.x);
                    eventIntent.putExtra("PEN_POINT_Y", point.y);
                    eventIntent.putExtra("MAPPED_POINT_X", managedPoint.x);
                    eventIntent.putExtra("MAPPED_POINT_Y", managedPoint.y);
                    eventIntent.putExtra("TIME", time);
                    eventIntent.putExtra("ACTION", event_code);
                    sendBroadcast(eventIntent);
                }

                prevPenTip = new_tip;

                // clears the window; also ends the outer loop over this packet
                for (i = 0; i < My_buffer.length; i++) {
                    My_buffer[i] = 0;
                }
            }
        }
    }

    /**
     * Joins two bytes into an unsigned value from 0 to 65535, with pData1 high. The & 0xff masks
     * undo the sign extension of Java bytes, so (byte)0x9C adds 156 rather than -100.
     */
    private int makeint(int pData1, int pData2)
    {
        int rval;

        rval = (pData1 & 0xff);
        rval <<= 8;
        rval |= (pData2 & 0xff);


        return rval;
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Only the vendor and product id pair checked below is reported, with CONNECT 1 on
            // attach and 2 on detach. Other devices and a missing device extra are ignored.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean validFlag = (device != null);

                if (validFlag && (device.getVendorId() == 6952)) { /* usb device disconnected */
                    if (device.getProductId() == 17946) {

                        Intent eventIntent = new Intent("TORMELOR_USB_CONNECT_EVENT");
                        eventIntent.putExtra("CONNECT", 2);
                        sendBroadcast(eventIntent);

                    }
                }
            }else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean validFlag = (device != null);

                if (validFlag && (device.getVendorId() == 6952)) { /* usb device connected */
                    if (device.getProductId() == 17946) {

                        Intent eventIntent = new Intent("TORMELOR_USB_CONNECT_EVENT");
                        eventIntent.putExtra("CONNECT", 1);
                        sendBroadcast(eventIntent);
                    }
                }
            }else if (action.equalsIgnoreCase("tormelor.android.action_usb_origin")) {

                // Both arrays need at least 8 floats: four corners as x,y pairs in the order
                // left-top, right-top, right-bottom, left-bottom. Otherwise nothing changes.
                // ORIGIN_POINTS go to setNewOrigin first, then PEN_POINTS go to setOrigin.
                float[] originPoint = intent.getFloatArrayExtra("ORIGIN_POINTS");
                float[] penPoint = intent.getFloatArrayExtra("PEN_POINTS");

                if (originPoint == null || originPoint.length < 8
                        || penPoint == null || penPoint.length < 8) {
                    return;
                }

                PointF leftTop = new PointF(originPoint[0], originPoint[1]);
                PointF rightTop = new PointF(originPoint[2], originPoint[3]);

                PointF rightBottom = new PointF(originPoint[4], originPoint[5]);
                PointF leftBottom = new PointF(originPoint[6], originPoint[7]);



                pointManager.setNewOrigin(leftTop, rightTop, rightBottom, leftBottom);

                PointF leftTopOrigin = new PointF(penPoint[0], penPoint[1]);
                PointF rightTopOrigin = new PointF(penPoint[2], penPoint[3]);
                PointF rightBottomOrigin = new PointF(penPoint[4], penPoint[5]);
                PointF leftBottomOrigin = new PointF(penPoint[6], penPoint[7]);

                pointManager.setOrigin(leftTopOrigin, rightTopOrigin, rightBottomOrigin, leftBottomOrigin);

                for(int i=0;i<8;i++){
                    MyLog.i("ORIGIN", "originPoint[" + i + "] : " + originPoint[i]);
                }

                for(int i=0;i<8;i++){
                    MyLog.i("ORIGIN", "penPoint[" + i + "] : " + penPoint[i]);
                }

            }else if(action.equalsIgnoreCase("tormelor.android.action_usb_connected")){


            }
        }
    };


    /**
     * Gives clients bound in the same process the service object itself, so they can call
     * setHandler and startDevice directly.
     */
    public class LocalBinder extends Binder {
        public USBReceiverService getService() {
            return USBReceiverService.this;
        }
    }
}
