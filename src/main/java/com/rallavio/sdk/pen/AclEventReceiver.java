package com.rallavio.sdk.pen;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;

/**
 * Keeps aclConnected for the manager's pen. Broadcasts for other devices are ignored.
 */
final class AclEventReceiver extends BroadcastReceiver {
    final PenManager manager;

    AclEventReceiver(PenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String penAddress = manager.getPenBtAddress();
        if (device == null || penAddress == null || !penAddress.equalsIgnoreCase(device.getAddress())) {
            return;
        }

        String action = intent.getAction();
        LOG.d("AclEventReceiver", "PEN:CONNECT - " + action + " pen state " + manager.getPenState());

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            manager.aclConnected = true;

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            manager.aclConnected = false;
            // onConnectState() holds a transport's disconnect back while the link is up, and a
            // closed BLE link reports none after penDisconnect(); the link loss ends the
            // connection here, and onCbDisconnected() drops the transport's report that follows.
            if (manager.getPenState() == PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED
                    || manager.getPenState() == PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTING) {
                manager.onCbDisconnected();
            }
        }
    }
}
