/*
 * Drives a pen over BLE GATT: it connects, bonding first when needed, frames outgoing commands and
 * parses incoming notification packets. penConnectReq resolves the device and either pairs and
 * starts ConnectGattTask, or connects directly with gattCallback. BleGattCallback then binds the
 * characteristics through initCharacteristics and routes received values to handleCharacteristic.
 * Every outgoing write uses one frame: 0xEF, 0x01, a length byte, the payload, and a trailing byte
 * sum of everything after the first byte. Host messages put an inner 0x10/length header in front
 * of their payload first.
 */
package com.rallavio.lib.streaming.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.lib.streaming.ble.ota.OnOTAResponseListener;
import com.rallavio.lib.util.PGUtils;
import com.rallavio.sdk.pen.PenCommand;

import java.lang.reflect.Method;
import java.util.UUID;

public class PGBLEInterface extends PGPenInterface {

	BluetoothGatt gatt;
	BluetoothDevice device;
	Context context;
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * The response mask 0x30 holds both the stream and host bits, so handleCharacteristic must
	 * test it first: type 0x31 is a response, 0x11 is stream data, and 0x21 is a host packet and
	 * is dropped.
	 */
	final int streamTypeMask = 0x10;
	final int hostTypeMask = 0x20;
	final int responseTypeMask = 0x30;
	
	/**
	 * This listener must be set before response-type packets arrive, because handleCharacteristic
	 * calls it without a null check.
	 */
	OnOTAResponseListener otaResponseListener = null;
	
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

   
    private String deviceAddress;

    
    /**
     * This is the standard Client Characteristic Configuration descriptor, written to turn on
     * notifications.
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
	private static final String TAG = "PGBLEInterface";
	private static final boolean DEBUG = false;
	
	private static PGBLEInterface instance = null;	
	
	/**
	 * This lazy singleton has no locking, and later calls ignore their context; the public
	 * constructor still allows other instances.
	 */
	public static PGBLEInterface GetInstance(Context aContext)
	{
		if (instance == null)
			instance = new PGBLEInterface(aContext);
		
		return instance;
	}
	
	public PGBLEInterface(Context aContext) 
	{
		gatt = null; 
		device = null;
		context = null;

		context = aContext;
		m_Utils = new PGUtils();
	}



	@Override
	public void destroy() {
		
	}
	@Override
	public void OnConnectFailed(PenCommand.PEN_CONNECT_FAILURE_CODE nReason) {
		// Only the handshake flags are reset; the GATT client is left as is.
		mbGotPenInfo = false;
		mbCTSSent = false;
		mbGotRTS = false;
	}

	@Override
	public synchronized void OnDisconnected(PenCommand.PEN_CONNECT_FAILURE_CODE nReason) {
		
		// Releases the client and drops the device, adapter and listener, so the next
		// penConnectReq must supply them again.
		if (gatt != null)
		{
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		
		if (device != null)
		{
			device = null;				
		}

		if (bluetoothAdapter != null)
		{
			bluetoothAdapter = null;
		}
				
		mOnPenDataListener = null;
		mbGotPenInfo = false;
		mbCTSSent = false;
		mbGotRTS = false;
	}

	@Override
	public boolean penBatteryInfoReq() 
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_BAT_INFO_REQ , (byte)0, (byte)0);
	}

	@Override
	public void penCancelReq() {
		mbConnReqCancelled = true;
	}

	@Override
	public void penClearMemory() 
	{
		// This goes out as a raw four-byte command payload, not as a host message.
		sendUsbCommand((byte)0x22,(byte)0,(byte)0);		
	}

	@Override
	public boolean penConfirmSleepNotification(boolean bOnOff) {
		return false;
	}

	@Override
	public void penConnectReq(String deviceAddress, OnPenDataListener aDataListener, boolean bPause, int aDeviceConnectMode) 
	{		
		// The adapter is looked up on every connect because OnDisconnected clears it.
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		this.deviceAddress = deviceAddress;
		this.mOnPenDataListener = aDataListener;
		this.mbCTSParamPaused = bPause;		
		mbConnReqCancelled = false;
		mbCTSSent = false;
		mbGotPenInfo = false;	
		mbGotRTS = false;				

		device = bluetoothAdapter.getRemoteDevice(deviceAddress);
		// An unbonded pen reports bonding, drops any existing bond, starts a new one, and leaves
		// the connect to ConnectGattTask on a new thread.
		if (!isBonded(device))
		{
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE, new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_BONDING, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE));
			
			pairDevice(device);
			new Thread(new ConnectGattTask(this)).start();
		}
		else
		{
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE, new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTING, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE));
			// With autoConnect false this is a direct attempt; its outcome arrives through
			// gattCallback.
			gatt = device.connectGatt(context, false, gattCallback);
		}
	}

	@Override
	public synchronized void penDisconnectReq() 
	{
		// The client stays open for the disconnected callback, which closes it and reports the
		// disconnect; OnDisconnected sets gatt to null.
		if (gatt != null)
		{
			gatt.disconnect();
		}
	}

	@Override
	public boolean penGetConnectionSleepTimeout() {
		return false;
	}

	@Override
	public boolean penGetIdleSleepControl() {
		return false;
	}

	@Override
	public boolean penGetMemoryUsed() 
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_MEM_INFO_REQ , (byte)0, (byte)0);
	}

	
	@Override
	public boolean penGetNoConnectionAlarm() {
		return false;
	}

	@Override
	public boolean penGetSleepNotificationStatus() {
		return false;
	}

	@Override
	public boolean penGetSoundStatus() 
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ , (byte)0, (byte)0);
	}

	@Override
	public boolean penPauseStream() 
	{
		// The flow-control parameter is 0x00 to pause and 0x01 to resume.
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ , (byte)0x00, (byte)0);		
	}

	@Override
	public boolean penPenInfoReq() 
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_PEN_INFO_REQ , (byte)0, (byte)0);
	}
	
	public boolean penPenOpModeReq(byte mode)
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ , mode, (byte)0);
	}
	

	@Override
	public boolean penResumeStream() 
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ , (byte)0x01, (byte)0);
	}

	@Override
	public boolean penSetConnectionSleepTimeout(boolean onOff, short timeout) {
		return false;
	}

	
	@Override
	public boolean penSetHoverMode(byte nParam) 
	{
		byte hover = 0x00;
		
		// Any value other than 1 disables hover.
		if (nParam == 1)
		{
			hover = 0x01;
		}
		
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_HOVER_ENABLE_REQ, hover, (byte)0);
	}	

	
	@Override
	public boolean penSetIdleSleepControl(boolean onOff, short timeout) {
		return false;
	}

	
	@Override
	public boolean penSetNoConnectionAlarm(boolean onOff) {
		return false;
	}
	
	
	@Override
	public boolean penSetOpMode(byte nParam)
	{
		// Modes 0 and 1 are sent as they are; mode 7 is also recorded in mPenMode; any other mode
		// is rejected without sending anything.
		if (nParam == 0 || nParam == 1)
		{
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ , nParam, (byte)0);		
		}
		else if (nParam == 7)
		{
			HandlerHostMessage(HostMessageParamId.HOST_PARAMID_OP_MODE_REQ , nParam, (byte)0);
			mPenMode = 7;
		}
		else
		{
			return false;
		}
		
		try 
		{
			// The 300 ms pause follows every accepted mode, and true is returned whatever the send
			// returned.
			Thread.sleep(300);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		return true;
	}

	@Override
	public boolean penSetSleepNotificationControl(boolean onOff) {
		return false;
	}

	@Override
	public boolean penSetSoundControl(byte nConfig, boolean bOnOff) 
	{
		return HandlerHostMessage(HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ , nConfig, bOnOff ? (byte)1 : (byte)0);
	}
	
	/**
	 * This blocks until the write callback succeeds or the poll limit passes. For example, size 2
	 * with data {0x05,0x06} gives EF 01 02 05 06 0E, because 0x01+0x02+0x05+0x06 = 0x0E. size must
	 * fit in one byte, and data needs at least size bytes.
	 */
	public boolean SendOTA2BLE(byte[] data, int size)
	{
		boolean bResult = false;
		byte[] buffer = new byte[size + 4];

		buffer[0] = (byte)0xEF;
		buffer[1] = 0x01;
		buffer[2] = (byte)size;
		System.arraycopy(data, 0, buffer, 3, size);
		
		byte bcc  = 0;
		// The sum leaves out the 0xEF header and the checksum slot; byte addition wraps modulo
		// 256.
		for(int i = 1; i < buffer.length - 1; i++)
		{
			bcc += buffer[i];
		}
		
		buffer[buffer.length -1] = bcc;
	
		if (writeCharacteristic != null) 
		{
			// This is cleared before the write so a success left over from an earlier write cannot
			// end the wait at once.
			writeDone = false;
			try 
			{
				writeCharacteristic.setValue(buffer);
				gatt.writeCharacteristic(writeCharacteristic);
			} 
			catch (Exception e) 
			{
			}

			// The wait happens even if the write threw; then it returns false after the timeout.
			bResult = waitForWrite();		
		}
		return bResult;
	}
	
	private boolean waitForWrite()
	{
		int nCount = 0;
		// Returns false on the 101st check, after roughly 100 sleeps of 1 ms; an interrupt is
		// logged and the loop keeps polling.
		while(!writeDone)
		{
			if (nCount++ == 100) return false;
			try
			{
				Thread.sleep(1);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		return true;
	}

	/**
	 * Uses the same framing but waits a fixed 13 ms instead of for the write callback.
	 */
	private void writePacket(byte[] data, int size)
	{
		byte[] buffer = new byte[size + 4];

		buffer[0] = (byte)0xEF;
		buffer[1] = 0x01;
		buffer[2] = (byte)size;
		System.arraycopy(data, 0, buffer, 3, size);
		
		byte bcc  = 0;
		for(int i = 1; i < buffer.length - 1; i++)
		{
			bcc += buffer[i];
		}
		
		buffer[buffer.length -1] = bcc;
	
		if (writeCharacteristic != null) 
		{
			try 
			{
				writeCharacteristic.setValue(buffer);
				gatt.writeCharacteristic(writeCharacteristic);
			} 
			catch (Exception e) 
			{
			}
		}

		try 
		{
			Thread.sleep(13);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the inner 0x10/length header, then the BLE frame. For example, nSize 1 with {0x41}
	 * gives EF 01 03 10 01 41 56, because 1+3+0x10+1+0x41 = 0x56.
	 */
	public void SendHostCommand(byte[] data, byte nSize) 
	{
		byte[] buffer = new byte[nSize + 2];

		buffer[0] = 0x10;
		buffer[1] = nSize;

		for(int i = 0; i < nSize; i++)
		{
			buffer[i+2] = data[i];
		}
		
		byte[] bleBuffer = new byte[buffer.length + 4];
		bleBuffer[0] = (byte)0xEF;
		bleBuffer[1] = 0x01;
		bleBuffer[2] = (byte)buffer.length;
		System.arraycopy(buffer, 0, bleBuffer, 3, buffer.length);
		
		byte bcc  = 0;
		for(int i = 1; i < bleBuffer.length - 1; i++)
		{
			bcc += bleBuffer[i];
		}
		bleBuffer[bleBuffer.length -1] = bcc;
	
		if (writeCharacteristic != null) 
		{
			try 
			{
				writeCharacteristic.setValue(bleBuffer);
				gatt.writeCharacteristic(writeCharacteristic);
			} 
			catch (Exception e) 
			{
			}
		}

		try 
		{
			Thread.sleep(13);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}			
	}
	
	public void pairDevice(BluetoothDevice device)
	{
		// Any existing bond is removed first, with a 100 ms pause before createBond, which only
		// starts bonding and returns.
		unPairDevice(device);
		
		try 
		{
	        Thread.sleep(100);
	    } 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
	    }
		
	    device.createBond();			
	    try
	    {
	    	// Only a privileged app may confirm; others leave it to the system's pairing prompt.
	    	device.setPairingConfirmation(true);
	    }
	    catch (SecurityException e)
	    {
	    }
	}
	
	public void unPairDevice(BluetoothDevice device)
	{
		try 
		{
			// removeBond is not a public BluetoothDevice method, so it is reached by reflection,
			// and any failure is ignored.
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} 
		catch (Exception e) 
		{
		}	
	}
	
	final boolean initCharacteristics(BluetoothGatt gatt)
	{
		// Only the read characteristic gets notifications enabled; writeCharacteristic is
		// overwritten even when the lookup yields null.
		readCharacteristic = getCharacteristic(gatt, UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_READ_UUID), true);		
		writeCharacteristic = getCharacteristic(gatt, UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID), false);

		return readCharacteristic != null && writeCharacteristic != null;
	}
	
	private BluetoothGattCharacteristic readCharacteristic = null;
	BluetoothGattCharacteristic writeCharacteristic = null;
	
	/**
	 * Returns null when the service or characteristic is missing or any step throws, including
	 * when the CCC descriptor is missing after notification was already set.
	 */
	private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt, UUID uuid, boolean enable) 
	{
		try
		{
			BluetoothGattService service = gatt.getService(UUID.fromString(PGGattAttributes.PG_STREAMING_SERVICE_UUID));
			if (service != null)
			{
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
				if (characteristic != null) 
				{
					if (enable) 
					{
						gatt.setCharacteristicNotification(characteristic, true);
						BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						gatt.writeDescriptor(descriptor);
					}
					
					return characteristic;
				}
			}
		}
		catch (Exception e)
		{
			
		}

		return null;
	}
	
	
	
	
	/**
	 * Known profile states map to readable names; any other value comes back as its number.
	 */
	private static String stateName(int newState)
	{
		String stateName;
		switch (newState)
		{
		case BluetoothProfile.STATE_CONNECTED:
			stateName = "Connected";
			break;
		case BluetoothProfile.STATE_CONNECTING:
			stateName = "Connecting";
			break;
		case BluetoothProfile.STATE_DISCONNECTED:
			stateName = "Disconnected";
			break;
		case BluetoothProfile.STATE_DISCONNECTING:
			stateName = "Disconnecting";
			break;
		default:
			stateName = String.valueOf(newState);
		}
		
		return stateName;
	}
	
	
	/**
	 * This one callback object is shared by every connectGatt call, including the reconnect inside
	 * BleGattCallback.
	 */
	BluetoothGattCallback gattCallback =  new BleGattCallback(this);
		
	private static boolean isBonded(BluetoothDevice device)
	{
		return device.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	boolean isGattConnected(BluetoothDevice device)
	{
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// This asks the system's view of the GATT link, not this object's fields.
		return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
	}
	
	private void lookupWriteCharacteristic()
	{		 
		gatt.getService(PGGattAttributes.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_UUID)).
		    getCharacteristic(PGGattAttributes.String2UUID(PGGattAttributes.PG_STREAMING_SERVICE_WRITE_UUID));
	}
	
	void handleCharacteristic(BluetoothGattCharacteristic characteristic)
	{
		if (characteristic == null)
		{
			return;
		}
		byte[] msg = characteristic.getValue();
		// The checksum is checked before anything is indexed; only packets with header 0xFE are
		// dispatched, by their type byte.
		if (checkCRCBLEPacket(msg))
		{
			int index = 0;
			byte header = msg[index++];
			if (header == (byte)0xFE) 
			{
				byte type = msg[index++];
				if((type & responseTypeMask) == responseTypeMask)
				{
					otaResponseListener.onResponseReceived(msg);
				}
				else
				{
					if(((type & hostTypeMask) != hostTypeMask))
					{
						if((type & streamTypeMask) == streamTypeMask)
						{
							parserStreamingPacket(msg);								
						}
					}
				}
			}				
		}
	}
	
	/**
	 * Set by BleGattCallback on the callback thread and polled by waitForWrite on the caller's
	 * thread.
	 */
	boolean writeDone = false;
	
	/**
	 * Returns only whether the write was started; it does not wait for the write callback.
	 */
	public boolean send2BluetoothLE(byte[] data, int size, int cmdType)
	{
		boolean bResult = false;
		byte[] buffer = new byte[size + 4];

		buffer[0] = (byte)0xEF;
		buffer[1] = 0x01;
		buffer[2] = (byte)size;
		System.arraycopy(data, 0, buffer, 3, size);
		
		byte bcc  = 0;
		for(int i = 1; i < buffer.length - 1; i++)
		{
			bcc += buffer[i];
		}
		
		buffer[buffer.length -1] = bcc;
	
		if (writeCharacteristic != null) 
		{
			try 
			{
				writeCharacteristic.setValue(buffer);
				bResult = gatt.writeCharacteristic(writeCharacteristic);
			} 
			catch (Exception e) 
			{
			}				
		}		
		
		return bResult;
	}
	
	@Override
	public void sendHostMessage(byte[] data, byte size) 
	{
		// This is SendHostCommand's inner header without its 13 ms pause.
		byte[] buffer = new byte[size + 2];

		buffer[0] = 0x10;
		buffer[1] = size;

		for(int i = 0; i < size; i++)
		{
			buffer[i+2] = data[i];
		}

		send2BluetoothLE(buffer, buffer.length, 0);
	}
	
	public void sendUsbCommand(byte command, byte data1, byte data2) 
	{
		// The payload is command, 0, data1, data2, framed by send2BluetoothLE.
		byte[] buffer = new byte[4];
		buffer[0] = command;
		buffer[1] = 0;
		buffer[2] = data1;
		buffer[3] = data2;
		send2BluetoothLE(buffer, buffer.length, 0);
	}

	public void setOTACommandResponseListener(OnOTAResponseListener listener)
	{
		otaResponseListener  = listener;
	}		
}
