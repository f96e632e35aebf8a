/*
 * Implements the pen transport for the ADP-601 over an RFCOMM socket. A connect request starts a
 * ReadThread that opens the socket, hands its streams to the shared HidParsor and feeds it reports
 * until the stream ends, then closes the socket and reports the disconnect. The parser calls back
 * into HidParsor, which forwards pen data to mOnPenDataListener and raises connection states
 * through NotifyConnection. STATE_CONNECTED is raised only when the parser reports a new session,
 * not when the socket connects. Requests write through the parser's output stream, which is set
 * only after a successful connect and is cleared in OnConnectFailed and OnDisconnected.
 */
package com.rallavio.lib.streaming.hid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.OnPenDataListener;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.sdk.pen.PGPen;
import com.rallavio.sdk.pen.PenCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.UUID;

/**
 * ADP-601 transport: the pen's HID reports over an RFCOMM socket, decoded by an inner
 * PGHidParsor. Only the battery and pen-info requests have an HID equivalent; the other pen*
 * requests send nothing and return false.
 */
public class PGHIDManager extends PGPenInterface {

	private static final String TAG = "PGHIDManager";

	/**
	 * This is the well-known Serial Port Profile service UUID, used to open the RFCOMM channel.
	 */
	static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static PGHIDManager mInstance = null;

	Context m_Context = null;
	BluetoothSocket mSocket = null;
	/**
	 * The parser is shared by the read thread and the request methods. Its stream fields hand the
	 * socket over between them.
	 */
	final HidParsor mParsor = new HidParsor();

	/**
	 * The context from the first call is kept, and contexts passed to later calls are ignored.
	 */
	public static PGHIDManager GetInstance(Context context) {
		if (mInstance == null) {
			mInstance = new PGHIDManager(context);
		}
		return mInstance;
	}

	public PGHIDManager(Context context) {
		m_Context = context;
	}

	/**
	 * Connects on a new thread, which then reads reports until the socket closes. pauseStream and
	 * penTipCount are not used: one attempt is made.
	 */
	@Override
	public void penConnectReq(String deviceAddress, OnPenDataListener listener, boolean pauseStream, int penTipCount) {
		// The listener is set before the thread starts because the parser callbacks read
		// mOnPenDataListener from the read thread.
		mOnPenDataListener = listener;
		initializeFlags();
		new ReadThread(deviceAddress).start();
	}

	private class ReadThread extends Thread {
		private final String address;

		ReadThread(String address) {
			this.address = address;
		}

		@Override
		public void run() {
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
					new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTING, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_OPENING));

			BluetoothSocket socket = null;
			InputStream in;
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// Discovery is cancelled because a running discovery slows down or disturbs the
				// socket connect.
				adapter.cancelDiscovery();
				socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(MY_UUID);
				// The socket is stored before the blocking connect() so that penCancelReq can
				// close it mid-connect. connect() then throws, and the catch reports
				// REASON_CANCELLED.
				mSocket = socket;
				socket.connect();
				in = socket.getInputStream();
				// The streams are set only after connect() succeeds. Until then, penPenInfoReq and
				// penBatteryInfoReq find the output stream null and return false.
				mParsor.m_inputstream = in;
				mParsor.m_outputstream = socket.getOutputStream();
			} catch (IOException e) {
				LOG.e(TAG, "HID:CONNECT - failed: " + e.getMessage());
				close(socket);
				NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
						new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED,
								mbConnReqCancelled ? PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_CANCELLED : PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_ERROR));
				return;
			}

			mParsor.initialize(PGPen.PEN_TYPE.ADP_601);
			readReports(in);

			// Closing the socket (penDisconnectReq, penCancelReq) or losing the link ends the read.
			close(socket);
			// The disconnect is raised here however the read ended: by closing, by end of stream
			// or by an IOException.
			mParsor.onDisconnected();
		}
	}

	/**
	 * Splits the stream into reports. A byte that is a report id of getSupportedReportCodes() is
	 * followed by the rest of its report (the table's length counts the id byte); any other byte,
	 * such as a transport header, is skipped. The parser gets the report without its id.
	 */
	void readReports(InputStream in) {
		// The id-to-length table is fetched once, before reading, and is used for every report of
		// the session.
		Hashtable<Byte, Integer> lengths = mParsor.getSupportedReportCodes();
		try {
			int id;
			while ((id = in.read()) >= 0) {
				Integer length = lengths.get(Byte.valueOf((byte) id));
				if (length == null) {
					continue;
				}

				// The id byte is already consumed, so one byte less is read. For example, a table
				// length of 7 reads 6 more bytes, and a length of 1 reads none.
				byte[] data = new byte[length - 1];
				int got = 0;
				while (got < data.length) {
					int n = in.read(data, got, data.length - got);
					// If the stream ends in the middle of a report, the partial report is dropped
					// and reading ends as it does on close.
					if (n < 0) {
						return;
					}
					got += n;
				}

				try {
					// Any exception from the parser is only logged. Reading then resumes with the
					// next byte, which is treated as a possible report id.
					mParsor.HidHandleMessage(PGPen.PEN_TYPE.ADP_601, (byte) id, (byte) id, data);
				} catch (Exception e) {
					LOG.e(TAG, "HID:READ - report " + id + " failed: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			LOG.e(TAG, "HID:READ - exit by exception " + e.getMessage());
		}
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is synchronized so that cancel and disconnect calls from different threads close and
	 * clear mSocket one at a time.
	 */
	private synchronized void closeSocket() {
		close(mSocket);
		mSocket = null;
	}

	/**
	 * Maps the parser's callbacks to OnPenDataListener and writes its output reports to the socket.
	 */
	private final class HidParsor extends PGHidParsor {

		@Override
		protected void onSendBluetoothData(byte[] buffer, int offset, int size) {
			// The stream is read once into a local variable because OnConnectFailed or
			// OnDisconnected may null the field from another thread between the check and the
			// write.
			OutputStream out = m_outputstream;
			if (out == null) {
				return;
			}
			try {
				out.write(buffer, offset, size);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int onPenup(byte sequenceNum) {
			// The listener is read once into a local variable because OnDisconnected sets
			// mOnPenDataListener to null. Callbacks that arrive after that return 0.
			OnPenDataListener listener = mOnPenDataListener;
			return listener == null ? 0 : listener.onPenup(sequenceNum);
		}

		@Override
		public int onPendown(byte sequenceNum) {
			OnPenDataListener listener = mOnPenDataListener;
			return listener == null ? 0 : listener.onPendown(sequenceNum);
		}

		@Override
		public int onDisconnected() {
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
					new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_SOCKET_ERROR));
			return 0;
		}

		@Override
		public int onBatteryStatusUpdated(byte batteryPercent) {
			OnPenDataListener listener = mOnPenDataListener;
			return listener == null ? 0 : listener.onBatteryStatus(batteryPercent);
		}

		/**
		 * The parser passes the vendor and product id here. Its reports carry no firmware
		 * version, so none (null) is passed on.
		 */
		@Override
		public int onNewSession(long timeMsec, int vendorId, int productId, String penSerial) {
			OnPenDataListener listener = mOnPenDataListener;
			if (listener != null) {
				listener.onPenInfo(timeMsec, (short) vendorId, (short) productId, penSerial, null, mPenMode);
			}
			// CONNECTED is raised after onPenInfo, so the listener receives the pen info before it
			// sees the connected state.
			NotifyConnection(NOTIFY_CONNECTION.NC_CONNECT_STATE,
					new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE));
			return 0;
		}

		@Override
		public int onCoord(long timeMsec, long pageId, short x, short y, byte force, byte sequenceNum) {
			OnPenDataListener listener = mOnPenDataListener;
			// HID coordinates are passed on with timeStamped set to false.
			return listener == null ? 0 : listener.onCoord(timeMsec, pageId, x, y, force, sequenceNum, false);
		}

		@Override
		public int onNoCoord(short flags, byte sequenceNum) {
			OnPenDataListener listener = mOnPenDataListener;
			return listener == null ? 0 : listener.onNoCoord(flags, sequenceNum);
		}
	}

	@Override
	public boolean penPenInfoReq() {
		// This returns false before the socket connects, and after a failure or a disconnect has
		// cleared the stream.
		if (mParsor.m_outputstream == null) {
			return false;
		}
		try {
			mParsor.sendPenInfoRequest();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean penBatteryInfoReq() {
		if (mParsor.m_outputstream == null) {
			return false;
		}
		try {
			mParsor.outputReportBatteryInfo();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void penCancelReq() {
		// The flag is set before the socket is closed, so that a connect() blocked in ReadThread
		// fails with REASON_CANCELLED instead of REASON_SOCKET_ERROR.
		mbConnReqCancelled = true;
		closeSocket();
	}

	@Override
	public void penDisconnectReq() {
		// Closing the socket ends the read loop. ReadThread then reports STATE_DISCONNECTED.
		closeSocket();
	}

	@Override
	public void penClearMemory() {
		LOG.d(TAG, "HID: penClearMemory() has no HID request");
	}

	@Override
	public boolean penGetMemoryUsed() {
		return false;
	}

	@Override
	public boolean penResumeStream() {
		return false;
	}

	@Override
	public boolean penPauseStream() {
		return false;
	}

	@Override
	public boolean penSetOpMode(byte opMode) {
		return false;
	}

	@Override
	public boolean penSetHoverMode(byte enableHover) {
		return false;
	}

	@Override
	public boolean penSetSoundControl(byte soundId, boolean enable) {
		return false;
	}

	@Override
	public boolean penGetSoundStatus() {
		return false;
	}

	@Override
	public boolean penSetIdleSleepControl(boolean enable, short shTimeOut) {
		return false;
	}

	@Override
	public boolean penGetIdleSleepControl() {
		return false;
	}

	@Override
	public boolean penSetConnectionSleepTimeout(boolean enable, short shTimeOut) {
		return false;
	}

	@Override
	public boolean penGetConnectionSleepTimeout() {
		return false;
	}

	@Override
	public boolean penSetNoConnectionAlarm(boolean enable) {
		return false;
	}

	@Override
	public boolean penGetNoConnectionAlarm() {
		return false;
	}

	@Override
	public boolean penSetSleepNotificationControl(boolean enable) {
		return false;
	}

	@Override
	public boolean penGetSleepNotificationStatus() {
		return false;
	}

	@Override
	public boolean penConfirmSleepNotification(boolean bConfirm) {
		return false;
	}

	@Override
	public void destroy() {
		// Destroying is a cancel, so a connect still in progress ends as cancelled.
		penCancelReq();
	}

	/**
	 * The streaming-protocol host messages have no HID form; they are dropped.
	 */
	@Override
	protected void sendHostMessage(byte[] message, byte length) {
		LOG.d(TAG, "HID: host message dropped, length " + length);
	}

	@Override
	protected void OnConnectFailed(PenCommand.PEN_CONNECT_FAILURE_CODE failureCode) {
		// The listener is kept after a failed connect, and only the streams are dropped.
		mParsor.m_inputstream = null;
		mParsor.m_outputstream = null;
	}

	@Override
	protected void OnDisconnected(PenCommand.PEN_CONNECT_FAILURE_CODE failureCode) {
		mParsor.m_inputstream = null;
		mParsor.m_outputstream = null;
		// Clearing the listener here makes the parser callbacks that arrive after the disconnect
		// do nothing.
		mOnPenDataListener = null;
	}
}
