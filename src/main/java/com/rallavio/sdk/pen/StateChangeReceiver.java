package com.rallavio.sdk.pen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;

/**
 * The one registered receiver of PenManager. ACL broadcasts go on to aclReceiver and bond
 * broadcasts to bondReceiver; the adapter state is handled here.
 */
final class StateChangeReceiver extends BroadcastReceiver {
    final PenManager manager;

    StateChangeReceiver(PenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            manager.aclReceiver.onReceive(context, intent);

        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            manager.bondReceiver.onReceive(context, intent);

        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            LOG.d("StateChangeReceiver", "PEN:CONNECT - adapter state " + state + ", pen state " + manager.getPenState());

            // No link survives the adapter going off. A connected pen, or one being disconnected,
            // is reported disconnected; a connect in progress is failed by its transport.
            if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                manager.aclConnected = false;
                if (manager.getPenState() == PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED
                        || manager.getPenState() == PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTING) {
                    manager.onCbDisconnected();
                }
            }
        }
    }
}
