/*
 * Wraps the default Bluetooth adapter for bond checks, device lookup, pairing and GATT connection,
 * with pairing done the same way as in PGBLEInterface.
 */
package com.rallavio.lib.streaming.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Bluetooth 관련된 동작등을 처리함
 *
 */
public class PGBTHandler {
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt = null;
    private Context context;
 
    private static final String TAG="BPBTHandler";
    
    public PGBTHandler(Context mContext) {
        context = mContext;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is fetched once here and reused by every method.
        adapter = bluetoothManager.getAdapter();
    }
 
    /**
     * 페어링 되었는지 체크함
     */
    public boolean IsBonded(String deviceAddress)
    {

        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if(bondedDevices.size()>0)  {
            for(BluetoothDevice device : bondedDevices){
                // contains means an address that only appears inside deviceAddress also counts as
                // bonded; an empty bond set returns false.
                if(deviceAddress.contains(device.getAddress())){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * BLE로 connect함
     */
    public void connect(BluetoothDevice device, BluetoothGattCallback callback)
    {
    	// The client returned by connectGatt is discarded, so callers get it only through the
    	// callback's arguments.
    	device.connectGatt(context, false, callback);
    }
    
    /**
     * address를 이용해 BluetoothDevice객체를 얻어냄
     */
    public BluetoothDevice getRemoteDevice(String deviceAddress)
    {
    	return adapter.getRemoteDevice(deviceAddress);
    }
    
    /**
     * Bluetooth 페어링함.
     */
	public void pair(BluetoothDevice device)
	{
		// 기존 페어링을 먼저 해제함
		unPair(device);
		try 
		{
	        // The 100 ms pause separates removing the old bond from creating the new one.
	        Thread.sleep(100);
	    } 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
	    }
		
		//createBond()로 페어링을 함.
	    device.createBond();
	    try
	    {
	        // Only a privileged app may confirm; others leave it to the system's pairing prompt.
	        device.setPairingConfirmation(true);
	    }
	    catch (SecurityException e)
	    {
	        Log.e(TAG,String.valueOf(e.getMessage()));
	    }
	}
	
	/**
	 * Bluetooth 페어링을 해제함
	 */
	public void unPair(BluetoothDevice device)
	{
		try 
		{
			// removeBond is reached by reflection because it is not public API; failures are
			// logged, not thrown.
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} 
		catch (Exception e) 
		{
            Log.e(TAG,String.valueOf(e.getMessage()));
		}	
	}
}
