/*
 * Bluetooth serial-port link to a pen, shared through one lazily created instance that also
 * listens for adapter, link and bond broadcasts. penConnectReq records the target and listener and
 * starts the connecting runnable on a new thread; openSocketStream and createConnectedThread then
 * take over a connected socket. The reader thread feeds each chunk to parseBTPakcet, which
 * reassembles 0xFE frames in a static buffer and routes them by the type nibble to the OTA
 * listener, the command parser or the streaming parser. Outgoing commands are wrapped in 0xEF
 * frames with a length byte and an additive checksum and written straight to the socket's output
 * stream.
 */
package com.rallavio.lib.streaming.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.ota.OnOTAResponseListener;
import com.rallavio.lib.util.PGUtils;
import com.rallavio.sdk.pen.PenCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

public class PGSPPInterface extends PGPenInterface
{   
	private static final String TAG = "PGSPPInterface";
	private static final boolean D = false;
	/**
	 * Created by the first GetInstance call and then returned to every later caller.
	 */
	private static PGSPPInterface mInstance = null;
	
	/**
	 * Message type codes; a received frame carries its type in the upper nibble of byte 1, which
	 * the masks below test.
	 */
	public static final byte UMT_NONT = 0x00;	
	public static final byte UMT_STREAMING = 0x01;
	public static final byte UMT_USB_COMMAND = 0x02;
	public static final byte UMT_FIRMWARE_UPGRADE = 0x03;
	public static final byte UMT_DUT_TEST = 0x04;
	public static final byte UMT_DEBUG = 0x05;
	
	/**
	 * Masks shift the type into the upper nibble: 0x01 gives 0x10, 0x02 gives 0x20, 0x03 gives
	 * 0x30. 0x30 covers both other masks, so a 0x3X frame matches all three and must be tested for
	 * OTA first.
	 */
	final int BT_STREAMING_MASK = (UMT_STREAMING << 4);
	final int BT_USB_COMMAND_MASK = (UMT_USB_COMMAND << 4);
	final int BT_OTA_MASK = (UMT_FIRMWARE_UPGRADE << 4);
	
	
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	
	BroadcastReceiver mBroadCastReceiver = new BtStateReceiver(this);
	private IntentFilter mFilter;
	BluetoothDevice mConnectDev = null;
    BluetoothSocket mConnectSocket = null;    
	private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Cleared before and set after each OTA write; waitWriteComplete polls it.
     */
    private boolean m_WriteSync = false;    
    /**
     * Loop flag shared by every ConnectedThread, so a stopped thread really ends when its socket
     * is closed.
     */
    private boolean mbConnectedThreadRun = false;
    private ConnectedThread mConnectedThread;
    private OnOTAResponseListener mOnOTACommandResponseListener = null;
    
    boolean mbBondRunnableExit = false;
    /**
     * Retry count passed to penConnectReq; defaults to 1.
     */
    int mMaxRetry = 1;   
    
    /**
     * Capacity of the reassembly buffer and the most bytes one read may hand to the parser.
     */
    private static final int M_DATA_MAX = 1024;
	/**
	 * A frame is its payload plus four bytes: 0xFE start, type, length and the trailing checksum.
	 */
	private static final int FORWARD1_CHECKSUM1_TYPE1_LENGTH1 = 4;
	private static byte[] m_data = new byte[M_DATA_MAX];
	
	
	/**
	 * Number of valid bytes at the front of m_data.
	 */
	private static int m_datasize = 0;
	/**
	 * Counts consecutive parse calls that end with bytes still buffered.
	 */
	private static int m_rtytimeout = 0;
	private static final int M_RTYTIMEOUT_MAX = 20;
	
	private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
    final short EVENT_PEN_DOWN = 0x05;
	final short EVENT_PEN_UP = 0x06;

	
	BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Milliseconds slept after each paced write in Send2ReliableBluetoothLE and Send2BT.
	 */
	private byte m_BleInterval = 13; // default
	
	String mTargetBtAddress = "00:00:00:00:00:00";
	
	
	/**
	 * The standard Serial Port Profile service UUID.
	 */
	static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	Context m_Context = null;
	
	Handler mHandler ;	
	private Runnable mConnectingRunnable;
		
	
	/**
	 * The context of the first call is kept; contexts passed later are ignored.
	 */
	public static PGSPPInterface GetInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new PGSPPInterface(context);			
		}
		return mInstance;
	}
	
	
	/**
	 * Must run on a thread with a Looper, since new Handler() binds to the calling thread's Looper
	 * and throws otherwise.
	 */
	public PGSPPInterface(Context Context)
	{
		mConnectingRunnable = new SppConnectThread(this);
		
		m_Context = Context;
		m_Utils = new PGUtils();
		
		if(mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		
		mHandler = new Handler();
		
		addFilter();
		m_Context.registerReceiver(mBroadCastReceiver, mFilter);
	}
	
	@Override
	public void destroy() {
		// Marks any pending connect as cancelled and closes the socket.
		penCancelReq();
	}


	@Override
	protected void finalize() throws Throwable {
		
		super.finalize();
	}

	
	// SPP INTERFACE PARSER
	private void UsbCommandParsor(byte [] RecvData){		
		if(RecvData[1] == 0x03) { // OTA command response
			mOnOTACommandResponseListener.onResponseReceived(RecvData);
		}
	}
	
	private void addFilter() {
		 mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		 mFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		 mFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		 mFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
	}
	
	/**
	 * Close errors are only printed; when close throws, mConnectSocket keeps its old value.
	 */
	private void closeSocket()
	{
		try
		{
			if(mConnectSocket!=null)
				mConnectSocket.close();
			mConnectSocket=null;
		}
		catch (IOException io) 
		{
			io.printStackTrace();
		}
	}

	// SOCKET INTERFACE OPERATION
	boolean openSocketStream(BluetoothSocket connectedSocket) 
	{
		// Each stream is fetched on its own, so one failure still stores the other; both fields
		// are overwritten even when a fetch fails.
		InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = connectedSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            tmpOut = connectedSocket.getOutputStream();
        } catch (IOException e) { }
        
        mInputStream = tmpIn;
        mOutputStream = tmpOut;
        
		return mInputStream != null && mOutputStream != null;
	}
	
	
	/**
	 * Reader thread that passes every positive read to parseBTPakcet until the socket fails or is
	 * closed.
	 */
	private class ConnectedThread extends Thread 
	{
		// The socket this thread reads; cancelling the thread closes this one, not a newer socket.
		private final BluetoothSocket mmSocket = mConnectSocket;
		
		public void run() 
        {
            // Sized to M_DATA_MAX so a single read never exceeds the parser's accepted size.
            byte[] buffer = new byte[M_DATA_MAX];  // buffer store for the stream
            int iRead = 0; // bytes returned from read()
            
            // Set only when the thread starts, so a cancel of the previous thread made before
            // start does not stop this one.
            mbConnectedThreadRun = true;
    		LOG.d(TAG, "SPP:CONNECT:READ THREAD - Running");
            
            // Keep listening to the InputStream while connected
            while (mbConnectedThreadRun) 
            {
                try
                {
                    // Read from the InputStream
                	iRead = mInputStream.read(buffer);
                	
                	if( iRead > 0)
                	{
                		parseBTPakcet(buffer, iRead);	
                	}
                	
                } catch (IOException e) 
                { 
                	LOG.e(TAG, "SPP:CONNECT:READ THREAD - EXIT BY EXCEPTION " + e.getMessage() + " nExceptionCount:" + 0);
                	e.printStackTrace();
                	break;
                }
            }
            
			// Closing the socket makes the blocking read throw, so every disconnect is reported
			// here as a socket error; a thread already replaced by a newer connection reports none.
			if (mConnectedThread == this)
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE, 
							 new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_ERROR));

			LOG.d(TAG, "SPP:CONNECT:THREAD - EXITED");
			LOG.d(TAG, "SPP:CONNECT:THREAD - ------------------------------------------");
        }

        /* Sends data to the remote device */
        public void write(byte[] bytes) 
        {
        	try{
        		PGSPPInterface.this.mOutputStream.write(bytes);
            } catch (IOException e) { }
        }
	    
        public void cancel() 
        {
            stopThread();
        }

	    /**
	     * Clears the shared flag and closes the socket captured when this thread was built.
	     */
	    public void stopThread(){
	    		    	
	    	mbConnectedThreadRun = false;
	        try {
	        	if(mmSocket != null) {	        		
	        		mmSocket.close();
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }   
	    
	}// end of connectedThread
	
	/**
	 * Precondition: mConnectSocket must already hold the new socket, since the new thread captures
	 * it when constructed.
	 */
	final synchronized void createConnectedThread() {

		// Cancel any thread currently running a connection
        ConnectedThread previous = mConnectedThread;
        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread();
        if(previous!= null) {
        	// Cancelling the previous thread closes the socket it was reading; it is replaced
        	// first, so it reports no disconnect.
        	previous.cancel(); 
        }
        mConnectedThread.setPriority(Thread.MAX_PRIORITY);
        mConnectedThread.start();
	}
	
	/**
	 * Removes any existing bond, waits 100 ms, then starts a new bond.
	 */
	public void pairDevice(BluetoothDevice device){
		unPairDevice(device);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		device.createBond();
		try {
			// Only a privileged app may confirm; others leave it to the system's pairing prompt.
			device.setPairingConfirmation(true);
		} catch (SecurityException e) {
		}
	}
	
	/**
	 * Calls the hidden removeBond method by reflection; any failure, including a missing method,
	 * is ignored.
	 */
	public void unPairDevice(BluetoothDevice device) {
	    try {
	        Method m = device.getClass()
	            .getMethod("removeBond", (Class[]) null);
	        m.invoke(device, (Object[]) null);
	    } catch (Exception e) {
	    	
	    }
	}
	 
	/**
	 * Matches by substring, so the argument may list several addresses; true if any bonded
	 * device's address appears in it.
	 */
	public boolean IsBonded(String targetAddresses){
	
		Set<BluetoothDevice> pairedDevices;//페어링된 장치들의 이름을 저장할 set
		
		// The adapter may have been cleared by OnDisconnected, so it is fetched again.
		if(mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		pairedDevices = mBluetoothAdapter.getBondedDevices();//로컬장치에 페어링된 장치들의 이름을 읽어오는 소스
		
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				if(targetAddresses.contains(device.getAddress())){
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Frame layout: 0xFE, type, payload length, payload, checksum. A length byte of 5 means a
	 * 9-byte frame; the length is read unsigned, so up to 259 bytes.
	 */
	private void parseBTPakcet(byte[] data, int datasize) {
	           
        // Empty, oversize or inconsistent chunks are ignored and leave the buffer untouched.
        if(datasize <= 0 || datasize > M_DATA_MAX || datasize > data.length)
        	return;
        
        // Drop buffered leftovers that would not leave room for the new bytes
        if(datasize > M_DATA_MAX - m_datasize)
        {
            m_rtytimeout = 0;
            m_datasize = 0;
            Arrays.fill(m_data,0,M_DATA_MAX,(byte)0);
        }
        
        // Append the received bytes to the packet buffer
        System.arraycopy(data,0,m_data,m_datasize,datasize);
        m_datasize += datasize;
        
        int i = 0;
        // Scan the buffer and dispatch every complete packet with a valid checksum
        while(i < m_datasize)
	    {
	        int processSize = 0;
	        // Needs the start byte, a readable length byte at i+2, and the whole frame already
	        // buffered before the checksum is tested.
	        if((m_data[i] == (byte)0xFE) && (i + 2 < m_datasize) && (m_datasize - i >= (m_data[i+2] & 0xFF) + FORWARD1_CHECKSUM1_TYPE1_LENGTH1))
	        {
	            if(checkCRCBLEPacket(m_data, i))
	            {
	                processSize = (m_data[i+2] & 0xFF) + FORWARD1_CHECKSUM1_TYPE1_LENGTH1;

	                byte[] frame = new byte[processSize];
	                System.arraycopy(m_data, i, frame ,0, processSize);
	                
	                
	                // Type byte 0x31 matches the OTA mask and goes only to the OTA listener; 0x21
	                // reaches the command parser; 0x11 reaches the streaming parser.
	                if((frame[1] & BT_OTA_MASK) == BT_OTA_MASK)	{	        		
	        			mOnOTACommandResponseListener.onResponseReceived(frame);
	                }
	                
	    			else if((frame[1] & BT_USB_COMMAND_MASK) == BT_USB_COMMAND_MASK) {		                	
	    				UsbCommandParsor(frame);
	    			}
	    			        			        			
	    			else if((frame[1] & BT_STREAMING_MASK) == BT_STREAMING_MASK) {			                					
	    				parserStreamingPacket(frame);
	                } 
	            }               
	        }

	        if(processSize > 0)
	        {
	            // Remove the processed packet and rescan from the same position
	            m_datasize -= processSize;
	            // Moves the bytes after the frame down to i, then zeroes the vacated tail. With 20
	            // buffered and a 9-byte frame at 0, 11 bytes move to 0 and 11..19 are cleared.
	            System.arraycopy(m_data, i+processSize, m_data, i, m_datasize - i);
	            Arrays.fill(m_data,m_datasize,m_datasize+processSize,(byte)0);
	            continue;
	        }
	        // A byte that starts no valid complete frame is skipped but stays buffered, so it is
	        // rescanned on later calls until the retry limit drops it.
	        i++;    
	    }
	    
        // Drop incomplete leftovers after too many attempts
	    if(m_datasize > 0)
	    {
            // On the 21st consecutive call ending with leftovers, the whole buffer is dropped.
            if(++m_rtytimeout > M_RTYTIMEOUT_MAX)
            {
                m_rtytimeout = 0;
                m_datasize = 0;
                Arrays.fill(m_data,0,M_DATA_MAX,(byte)0);
            }
	    }
	    else m_rtytimeout = 0;
    }
	
	/**
	 * Polls about every millisecond; returns false once the flag is still unset on the 101st
	 * check, about 100 ms.
	 */
	private boolean waitWriteComplete()
	{		
		int ntimeout = 0;
		while(m_WriteSync != true)
		{		
			if(ntimeout++ == 100)
			{
				return false;
			}
			
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		return true;
		
	}
	

	@Override
	public boolean penGetMemoryUsed() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_MEM_INFO_REQ, (byte)0, (byte)0);
	}

	@Override
	public boolean penGetSoundStatus(){
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ, (byte)0, (byte)0);
	}

	@Override
	public boolean penSetHoverMode(byte nMode) {
		// Any mode other than 1 is sent as 0.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_HOVER_ENABLE_REQ, (nMode == 1) ? (byte)1 : (byte)0, (byte)0);
		
	}


	@Override
	public boolean penSetIdleSleepControl(boolean bActionPenUpDown, short mNextActionRemainingCounter){
		// Parameter 0x10 marks a set request, with bit 0 added when enabled (0x11). The counter
		// keeps only its low 8 bits, so 300 is sent as 44.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ, bActionPenUpDown ? (byte)((0x10) | (1)) : (byte)0x10, (byte)mNextActionRemainingCounter);
	}

	@Override
	public boolean penGetIdleSleepControl(){
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ, (byte)0, (byte)0);
	}

	@Override
	public boolean penGetConnectionSleepTimeout() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ, (byte)0, (byte)0);
	}


	@Override
	public boolean penSetConnectionSleepTimeout(boolean bTimeOutEnable, short mTimeoutValue) {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ, bTimeOutEnable ? (byte)((0x10) | (1)) : (byte)0x10, (byte)mTimeoutValue);
	}
	
	@Override
	public boolean penGetSleepNotificationStatus(){
		// Sub-command 2 queries, 1 sets the notification, 0 confirms a notification.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, (byte)2, (byte)0);
	}
	
	@Override
	public boolean penSetSleepNotificationControl(boolean bConfirmSleepNotiEnable){
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, (byte)1, bConfirmSleepNotiEnable ? (byte)1 : (byte)0);
	}
	
	@Override
	public boolean penConfirmSleepNotification(boolean bConfirmSleepNotiEnable){
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ, (byte)0, bConfirmSleepNotiEnable ? (byte)1 : (byte)0);
	}
	
	@Override
	public boolean penGetNoConnectionAlarm(){
		 return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ, (byte)0, (byte)0);
	}
	
	@Override
	public boolean penSetNoConnectionAlarm(boolean bAlarmEnable){
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ, bAlarmEnable ? (byte)((0x10) | (1)) : (byte)0x10, (byte)0x0);
	}

	
	@Override
	public boolean penSetOpMode(byte mMode) {
		
		// Only modes 0, 1 and 7 are sent; others return false without sending. The message result
		// is ignored, and a 300 ms wait precedes returning true.
		if(mMode == 0)
		{
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mMode, (byte)0);
			// Mode 0 also sets the sequence-reset and ACK flags.
			mbRestSeq = true;
			bACK = true;
		}
		else if(mMode == 1)
		{
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mMode, (byte)0);	
		}
		else if(mMode == 7)
		{
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ, mMode, (byte)0);
			mPenMode = 7;
		}
		else
		{
			return false;
		}

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return true;

	
	}
	

	@Override
	public boolean penSetSoundControl(byte nVolumeLevel, boolean bPenPressedSound) {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ, nVolumeLevel, (bPenPressedSound) ? (byte)1 : (byte)0);
	}

	@Override
	public boolean penResumeStream() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ, (byte)1, (byte)0);
	}

	@Override
	public boolean penBatteryInfoReq() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_BAT_INFO_REQ, (byte)0, (byte)0);
	}

	@Override
	public boolean penPauseStream() {		
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ, (byte)0, (byte)0);
	}

	@Override
	public boolean penPenInfoReq() {
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_PEN_INFO_REQ, (byte)0, (byte)0);
	}
	

	@Override
	public void penDisconnectReq(){ //Host Initiated Disconnection
		// Only closes the socket; the reader thread's failed read then reports the disconnect.
		closeSocket();
	}

	
	
	/**
	 * Returns at once; each call starts the connecting runnable on a fresh thread after resetting
	 * the handshake flags.
	 */
	@Override
	public void penConnectReq(String strTargetDeviceID, OnPenDataListener _dataCallback, boolean bCTSParamPaused, int nMaxRetry){
		
		if(mBluetoothAdapter == null)
		{
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		mTargetBtAddress = strTargetDeviceID;
		
		
		mOnPenDataListener = _dataCallback;		
		mbGotPenInfo = false;
		mbCTSSent = false;
		mbGotRTS = false;
		mbCTSParamPaused = bCTSParamPaused;
		
		mbConnReqCancelled = false;
		
		mMaxRetry = nMaxRetry;
		
		new Thread(mConnectingRunnable).start();
		
	}
	
	@Override
	public void penClearMemory() {
		HandlerHostMessage(HostMessageParamId.HOST_PARAMID_ERASE_MEM_REQ, (byte)0, (byte)0);
	}

	@Override
	public void penCancelReq(){
		mbConnReqCancelled = true;
		closeSocket();
	}
	
	/**
	 * Checksum is the 8-bit sum of bytes 1 through the one before it, excluding 0xEF. Payload
	 * {0x05} gives EF 01 01 05 07. The length byte keeps only the low 8 bits of datasize. Returns
	 * true only if a stream exists and the write did not throw.
	 */
	public boolean send2BluetoothLE(byte[] data, int datasize, int bReliable)
	{
	    int sendSize = datasize+4;
	    byte[] sendData = new byte[sendSize];


	    {
	    	sendData[0] = (byte)0xEF;
	        sendData[1] = 1;
	        sendData[2] = (byte)datasize;
	        System.arraycopy(data, 0, sendData,3, datasize);           

	        byte checksum = 0;
	        for(int i = 1; i < sendSize-1; i++)
	            checksum += sendData[i];
	        sendData[sendSize-1] = checksum;

	    }


	    if(mOutputStream != null)
	    {
	    	try
		    {
	    		mOutputStream.write(sendData);
	    		return true;
		    }
		    catch(Exception e)
		    {	    	
		    }		
	    }

	    return false;

	}
	
	/**
	 * Wraps the message as 0x10, size, bytes, and sends it paced.
	 */
	public void SendHostCommand(byte[] byMessage, byte nSize){
		int sendSize = (nSize+2);
		byte[] sendData = new byte[sendSize];        
		sendData[0] = 0x10;
		sendData[1] = nSize;
		
		for(int i=0; i< nSize; i++)
			sendData[i+2] = byMessage[i];
		
		Send2ReliableBluetoothLE(sendData, sendSize);
	}
	

	
	/**
	 * Same frame as send2BluetoothLE, but write errors are ignored, and the m_BleInterval sleep
	 * always happens, even without a stream.
	 */
	void Send2ReliableBluetoothLE(byte[] data, int datasize)
	{
	    int sendSize = datasize+4;
		byte[] sendData = new byte[sendSize];

		{
			sendData[0] = (byte)0xEF;
			sendData[1] = 1;
			sendData[2] = (byte)datasize;
			System.arraycopy(data,0,sendData,3,datasize);           

			byte checksum = 0;
			for(int i = 1; i < sendSize-1; i++)
				checksum += sendData[i];
			sendData[sendSize-1] = checksum;

		}



	    if(mOutputStream != null)
	    {
	    	try
		    {
	    		mOutputStream.write(sendData);
		    }
		    catch(Exception e)
		    {	    	
		    }		
	    }
		try {Thread.sleep(m_BleInterval);} catch (InterruptedException e) {e.printStackTrace();}  


	}  

	
	/**
	 * Same framing and pacing, but byte 1 is 0 instead of 1.
	 */
	void Send2BT(byte[] data, int datasize)
	{
		
		int sendSize = datasize+4;
		byte[] sendData = new byte[sendSize];

		{
			sendData[0] = (byte)0xEF;
			sendData[1] = 0;
			sendData[2] = (byte)datasize;
			System.arraycopy(data,0,sendData,3,datasize);           

			byte checksum = 0;
			for(int i = 1; i < sendSize-1; i++)
				checksum += sendData[i];
			sendData[sendSize-1] = checksum;

		}



	    if(mOutputStream != null)
	    {
	    	try
		    {
	    		mOutputStream.write(sendData);
		    }
		    catch(Exception e)
		    {	    	
		    }		
	    }
		try {Thread.sleep(m_BleInterval);} catch (InterruptedException e) {e.printStackTrace();}  


	}
	
	/**
	 * Same frame as send2BluetoothLE; returns true only when the write completed.
	 */
	public boolean SendOTA2BLE(byte[] data, int uiSize) {

	    int sendSize = uiSize+4;
		byte[] sendData = new byte[sendSize];


	    sendData[0] = (byte)0xEF;
	    sendData[1] = 1;
	    sendData[2] = (byte)uiSize;
	    System.arraycopy(data,0,sendData,3,uiSize);           

	    byte checksum = 0;
	    for(int i = 1; i < sendSize-1; i++)
	        checksum += sendData[i];
	    sendData[sendSize-1] = checksum;


	    // Clears the completion flag before writing; the socket's write returns once the frame is
	    // written, which sets it again. waitWriteComplete then reports whether it is set.
	    m_WriteSync = false;
	    if(mOutputStream != null)
	    {
	    	try
		    {
	    		mOutputStream.write(sendData);
	    		m_WriteSync = true;
		    }
		    catch(Exception e){}		
	    }

		if(waitWriteComplete())
		{	    	
			return true;
		}

		return false;

	} 
	
	public void setOTACommandResponseListener(OnOTAResponseListener listener) {
		mOnOTACommandResponseListener = listener;
	}

	/**
	 * Same wrapping as SendHostCommand, but sent once without the pacing sleep.
	 */
	@Override
	public void sendHostMessage(byte[] byMessage, byte nSize) {
		
		int sendSize = (nSize+2);
		byte[] sendData = new byte[sendSize];        
		
		sendData[0] = 0x10;
		sendData[1] = nSize;
		
		for(int i=0; i< nSize; i++)
			sendData[i+2] = byMessage[i];
		
		send2BluetoothLE(sendData, sendSize, 0);
		
	}
	
	public void sendUsbCommand(byte byCommand, byte byParam1, byte byParam2) {
		// Four-byte payload: command, a zero byte, then both parameters.
		send2BluetoothLE(new byte[]{byCommand, 0, byParam1, byParam2}, 4, 0);
	}

	@Override
	public PGPenInterface.DevMessageParamId GetSctCommand(byte byCommand) {
		
		try {
			// The byte indexes the enum's values; bytes from 0x80 up are negative and, like
			// indexes past the end, throw and fall through to RHC_DEV_UNKNOWN.
			return PGPenInterface.DevMessageParamId.values()[byCommand];
		} catch (Exception e) {
		}
			
		return PGPenInterface.DevMessageParamId.RHC_DEV_UNKNOWN;
	}

	public synchronized void OnBonding(PenCommand.PEN_CONNECT_FAILURE_CODE nReaseon)
	{	
		// Reports the bonding state with the given reason.
		NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE, new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_BONDING, nReaseon));
	}
	
	@Override
	protected void OnConnectFailed(PenCommand.PEN_CONNECT_FAILURE_CODE nReaseon)
	{		
		
		// Resets only the handshake flags; socket and streams are left as they are.
		mbGotPenInfo = false;
		mbCTSSent = false;
		mbGotRTS = false;
	}
	

	
	protected void OnConnected()
	{
		// Notifies the listener directly, if one is set.
		if(mOnPenDataListener != null) {
			mOnPenDataListener.onConnectState(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE);
		}
	}
	
	@Override
	public synchronized void OnDisconnected(PenCommand.PEN_CONNECT_FAILURE_CODE nReaseon)	{
		LOG.e(TAG, "SPP:PROTOCOL:    | <----------onDisc |                   |  " );
		LOG.e(TAG, "SPP:CONNECT:STATE ------------------------------------------");
		LOG.e(TAG, "SPP:CONNECT:STATE - onDisconnected, Reasone: " + nReaseon);
		LOG.e(TAG, "SPP:CONNECT:STATE ------------------------------------------");
		
		LOG.d(TAG, "SPP:CONNECT:DISC - close connectDevice");
		// Drops the device, streams, adapter, listener and thread reference; a later connect or
		// IsBonded fetches the adapter again.
		if(mConnectDev != null) {
			mConnectDev = null;
		}					
		mInputStream = null;
		mOutputStream = null;
		
		if(mBluetoothAdapter != null) {
			mBluetoothAdapter = null;
		}				
		
		mTargetBtAddress = "00:00:00:00:00:00";	
		
		mOnPenDataListener = null;
		// A reader thread still running after this sees itself replaced and reports no further
		// disconnect.
		mConnectedThread = null;

		mbGotPenInfo = false;
		mbGotRTS = false;
		mbCTSSent = false;
	}
	

}
