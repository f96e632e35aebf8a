/*
 * Turns Android GATT client callbacks into connection-state notifications on the owning
 * PGBLEInterface, and hands incoming characteristic values to it. A successful connect starts
 * service discovery. Failure and disconnect paths tear down the client first: they disconnect,
 * close it and clear the owner's writeCharacteristic, then report a state. Service discovery binds
 * the owner's characteristics, and a failure there is reported as a refused connection. Reads and
 * notifications both go to handleCharacteristic, and a successful write sets the owner's writeDone
 * flag, which waitForWrite polls.
 */
package com.rallavio.lib.streaming.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.sdk.pen.PenCommand;

final class BleGattCallback extends BluetoothGattCallback
{
	/**
	 * Every callback reads or writes state through this owner, so it must be non-null for the
	 * callback's lifetime.
	 */
	final PGBLEInterface owner;
	
	BleGattCallback(PGBLEInterface owner)
	{
		super();
		this.owner = owner;
	}
	
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
		// Connecting is only reported; the listener's exceptions are swallowed so the callback
		// thread carries on.
		if(newState == BluetoothProfile.STATE_CONNECTING) 
		{
			try 
			{	
				owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTING, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE));
			}
			catch (Exception e)
			{
	                                   
			}
		} 
		else if (newState == BluetoothProfile.STATE_CONNECTED)
        {
			// The status code is examined only once the link reports connected.
			switch(status) 
			{
	        case BluetoothGatt.GATT_SUCCESS:
	        	// Characteristics are bound only when onServicesDiscovered runs, after this
	        	// discovery completes.
	        	gatt.discoverServices();
	                break;
	        // Teardown runs in this order: disconnect, close, then clear writeCharacteristic so
	        // the send methods skip writing; only then is the failure reported with a power-off
	        // reason.
	        case 133: // GATT_ERROR, not exposed as a public constant
	        	gatt.disconnect();
	        	gatt.close();
	        	owner.writeCharacteristic = null;
	        	
	        	try
	        	{
	        		owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_POWER_OFF));
	        	}
	        	catch (Exception e)
	        	{
	                                   
	        	}
	        	
	        	break;
	        // The client is closed and writeCharacteristic cleared here too, then a disconnected
	        // state is reported.
	        case BluetoothGatt.GATT_FAILURE:
	        	gatt.disconnect();
	        	gatt.close();
	        	owner.writeCharacteristic = null;
	        	try
	        	{
	        		owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_UNKNOWN));
	        	}
	        	catch (Exception e)
	        	{
	                                   
	        	}		        	
			
	        	break;
	            
	        default: // other status codes are ignored
	        } 
        }
		else
		{
			// Any state other than connecting or connected lands here, and the client is torn down
			// before deciding what to report.
			gatt.disconnect();
			gatt.close();
            owner.writeCharacteristic = null;

            // Only a full disconnect is reported to the listener.
            if(newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
            	try 
        		{	
            		owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE));	        						
        		}
        		catch (Exception e)
        		{
                                   
        		}
            } 
            else
            {
            	// Only STATE_DISCONNECTING reaches this branch; a new direct connection replaces
            	// owner.gatt and reuses the same callback object.
            	owner.gatt = owner.device.connectGatt(owner.context, false, owner.gattCallback);
            }
		}
	}

    
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
    	// The discovery status is not checked; initCharacteristics is false when the service or
    	// either characteristic is missing.
    	if (!owner.initCharacteristics(gatt))
    	{
    		try
    		{
    			owner.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, owner.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_REFUSED));
    		}
        	catch (Exception e)
        	{
                                   
        	}
    	}	    	
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {	    	
        // The read status is not checked, so the characteristic's current value is parsed even
        // after a failed read.
        owner.handleCharacteristic(characteristic);
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {	    	
    	owner.handleCharacteristic(characteristic);
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
    	// Only success sets writeDone; a failed write leaves it false, so waitForWrite gives up
    	// after its poll limit.
    	if(status == BluetoothGatt.GATT_SUCCESS)
        {
    		owner.writeDone = true;
        }
    }

    /**
     * Descriptor writes, RSSI reads and reliable-write completions are received but not acted on.
     */
    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
    }

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
    }

    @Override
    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {
    	
    }    	
}
