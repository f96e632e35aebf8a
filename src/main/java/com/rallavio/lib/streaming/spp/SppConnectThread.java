/*
 * Runs one Bluetooth RFCOMM connection attempt cycle to the address held in a shared
 * PGSPPInterface, retrying up to its mMaxRetry attempts with a one-second pause after each failed
 * one. It reads the adapter, target address, retry limit and cancel flag from that object, and
 * writes the device and socket it ends up with back into it. Progress and failures go out through
 * NotifyConnection as NC_CONNECT_STATE events with a PEN_CONNECT_FAILURE_CODE reason. On success
 * the socket is handed to openSocketStream, and createConnectedThread runs only if that returns
 * true.
 */
package com.rallavio.lib.streaming.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.sdk.pen.PenCommand;

import java.io.IOException;

final class SppConnectThread implements Runnable
{
    /**
     * Holds all state for the run. mConnectDev and mConnectSocket are written here, so other code
     * sees the result of the attempts through these fields.
     */
    final PGSPPInterface sppInterface;

    SppConnectThread(PGSPPInterface inf) {
        sppInterface = inf;
    }

    public final void run() {
        // Reason sent with the final failure. It stays REASON_SOCKET_ERROR unless a failed
        // connect() message matches one of the keywords checked below.
        PenCommand.PEN_CONNECT_FAILURE_CODE code =
                PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_ERROR;
        LOG.i("ConnectingThread", "SPP:CONNECT - ++++++++++++++++++++++++++++++++++++++++++");
        LOG.i("ConnectingThread", "SPP:CONNECT - Enter connecting thread");
        LOG.i("ConnectingThread", "SPP:CONNECT - ++++++++++++++++++++++++++++++++++++++++++");

        // No address and the all-zero address count as no target, so they are reported as
        // REASON_INVALID_ADDRESS without trying to connect.
        if ((sppInterface.mBluetoothAdapter != null && sppInterface.mTargetBtAddress != null && !sppInterface.mTargetBtAddress.equals("00:00:00:00:00:00")))
        {
            if (sppInterface.mBluetoothAdapter != null && sppInterface.mTargetBtAddress != null)
            {
                int mConnectCount = 0;
                // STATE_CONNECTING is sent once, before the first attempt, not again on each
                // retry.
                sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                        sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTING,
                                PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_OPENING));
                // Post-increment numbers the attempts from 1. With mMaxRetry 3, attempts 1, 2 and
                // 3 run; with 0 or less, none run. The cancel flag is reset here and read only
                // before each attempt, so setting it cannot stop a connect() already in progress.
                int mMaxRetry = sppInterface.mMaxRetry;
                sppInterface.mbConnReqCancelled = false;
                while (mConnectCount++ < mMaxRetry && !sppInterface.mbConnReqCancelled)
                {
                    LOG.e("ConnectingThread", "SPP:CONNECT - ----------------------------------");
                    LOG.e("ConnectingThread", (new StringBuilder()).append("SPP:CONNECT - Try to connect ----------> ").append(mConnectCount).toString());
                    LOG.e("ConnectingThread", "SPP:CONNECT - ----------------------------------");

                    // From the second attempt on, the default adapter is fetched again and stored
                    // back into the shared object before the device is looked up.
                    if (mConnectCount > 1)
                    {
                        LOG.i("ConnectingThread", "SPP:CONNECT - get BluetoothAdapter againg");
                        sppInterface.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    }

                    sppInterface.mConnectDev = sppInterface.mBluetoothAdapter.getRemoteDevice(sppInterface.mTargetBtAddress);
                    LOG.i("ConnectingThread", (new StringBuilder()).append("SPP:CONNECT - Get remote device address: ").append(sppInterface.mConnectDev.getAddress()).toString());
                    LOG.i("ConnectingThread", "SPP:CONNECT - ----------------------------------");
                    LOG.i("ConnectingThread", "SPP:CONNECT - Check Bonding status");

                    // Discovery is cancelled and bonding is checked only on the first attempt. An
                    // unbonded device ends the run with REASON_DEVICE_IS_NOT_PAIRED and no
                    // retries.
                    if (mConnectCount == 1)
                    {
                        LOG.i("ConnectingThread", "SPP:CONNECT -    Cancel discovery..");
                        sppInterface.mBluetoothAdapter.cancelDiscovery();
                        if (sppInterface.mConnectDev.getBondState() != BluetoothDevice.BOND_BONDED)
                        {
                            LOG.e("ConnectingThread", "SPP:CONNECT -    device is not paired: return!!!");
                            sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                                    sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED,
                                            PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_DEVICE_IS_NOT_PAIRED));
                            return;
                        }
                    }
                    LOG.i("ConnectingThread", "SPP:CONNECT - ----------------------------------");
                    LOG.i("ConnectingThread", "SPP:CONNECT - Create RFComm socket");
                    BluetoothSocket bluetoothSocket;
                    try
                    {
                        // From API level JELLY_BEAN_MR1 on, a secure RFCOMM socket is created; on
                        // older levels an insecure one is created. Both use the same service UUID.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            LOG.i("ConnectingThread", (new StringBuilder("SPP:CONNECT -    Create RFComm socket(Secure) for ")).append(sppInterface.mConnectDev.getName()).toString());
                            bluetoothSocket = sppInterface.mConnectDev.createRfcommSocketToServiceRecord(PGSPPInterface.MY_UUID);
                        } else {
                            LOG.d("ConnectingThread", (new StringBuilder("SPP:CONNECT -    Create RFComm socket(InSecure) for ")).append(sppInterface.mConnectDev.getName()).toString());
                            bluetoothSocket = sppInterface.mConnectDev.createInsecureRfcommSocketToServiceRecord(PGSPPInterface.MY_UUID);
                        }
                        LOG.i("ConnectingThread", (new StringBuilder("SPP:CONNECT -    RFComme socket for [")).append(sppInterface.mConnectDev.getName()).append("] is created").toString());
                    }
                    catch(IOException ex)
                    {
                        LOG.i("ConnectingThread", (new StringBuilder("SPP:CONNECT -    Failed to create RFcomm socket, Error of ")).append(ex.getMessage()).toString());
                        // Each failed socket creation sends its own STATE_CONNECT_FAILED, so a
                        // listener may see this failure followed later by a success from a later
                        // attempt.
                        sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                                sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED,
                                        PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_REFUSED));
                        ex.printStackTrace();
                        // retry right away without waiting
                        continue;
                    }

                    LOG.i("ConnectingThread", "SPP:CONNECT - ----------------------------------");
                    LOG.i("ConnectingThread", "SPP:CONNECT - Connect to RFComm socket");
                    // The socket is stored before connect(), so mConnectSocket holds the last
                    // tried socket even when every attempt fails.
                    sppInterface.mConnectSocket = bluetoothSocket;
                    try {
                        sppInterface.mConnectSocket.connect();
                    }
                    catch(IOException ex2)
                    {
                        ex2.printStackTrace();
                        // The failed socket is closed before the next attempt replaces it.
                        try {
                            bluetoothSocket.close();
                        } catch (IOException ex3) {
                        }
                        LOG.e("ConnectingThread", "SPP:CONNECT -    +++++++++++++++++++++++++++");
                        LOG.e("ConnectingThread", (new StringBuilder("SPP:CONNECT -    Socket connect error: ")).append(ex2.getMessage()).toString());
                        LOG.e("ConnectingThread", "SPP:CONNECT -    +++++++++++++++++++++++++++");
                        // String.valueOf turns a null message into "null", so contains() cannot
                        // throw. Example: attempt 1 fails with a message containing "timeout",
                        // setting REASON_TIMEOUT; attempt 2 fails with a message matching no
                        // keyword, so the code stays REASON_TIMEOUT.
                        if (String.valueOf(ex2.getMessage()).contains("timeout"))
                        {
                            code = PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_TIMEOUT;
                        }
                        else if (String.valueOf(ex2.getMessage()).contains("refused"))
                        {
                            code = PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_REFUSED;
                        }
                        else if(String.valueOf(ex2.getMessage()).contains("discovery"))
                        {
                            code = PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SERVICE_DISCOVERY_FAILED;
                        }
                    }
                    // A connected socket ends the loop at once, skipping the pause.
                    if (sppInterface.mConnectSocket != null && sppInterface.mConnectSocket.isConnected())
                    {
                        break;
                    }
                    // The pause also runs after the last failed attempt, before the loop condition
                    // ends the loop. An interrupt only cuts the pause short.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Covers the case where attempts ran and none connected: the last classified reason is
            // reported and the run ends.
            if(sppInterface.mConnectSocket != null && !sppInterface.mConnectSocket.isConnected())
            {
                sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                        sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED, code));
                return;
            }

            LOG.i("ConnectingThread", "SPP:CONNECT - ----------------------------------");
            LOG.i("ConnectingThread", "SPP:CONNECT - Open RFComm socket Stream");

            if (sppInterface.mConnectSocket != null && sppInterface.mConnectSocket.isConnected())
            {
                LOG.i("ConnectingThread", "SPP:CONNECT -    Succeed to open RFComm Socket stream");
                // The success path sends no connect event from here. Any further notification
                // depends on openSocketStream and createConnectedThread.
                if (sppInterface.openSocketStream(sppInterface.mConnectSocket))
                    sppInterface.createConnectedThread();
            } else {
                // Reached when no socket is stored, for example when no attempt ran. In that case
                // the code is usually still REASON_SOCKET_ERROR.
                sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                        sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED, code));
            }

            LOG.i("ConnectingThread", "SPP:CONNECT - Exited connecting thread");
            LOG.i("ConnectingThread", "SPP:CONNECT - ++++++++++++++++++++++++++++++++++++++++++");

            return;
        }
        else
        {
            LOG.e("ConnectingThread", "SPP:CONNECT - Connect abort due to Bluetooth is nor ready or invalid bt address");
            // Also taken when the adapter is null, but the reason sent is still
            // REASON_INVALID_ADDRESS.
            sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
                    sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED,
                            PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_INVALID_ADDRESS));
            return;
        }
    }
}
