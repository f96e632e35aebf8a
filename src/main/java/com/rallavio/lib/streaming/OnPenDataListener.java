package com.rallavio.lib.streaming;

import com.rallavio.sdk.pen.PenCommand;

/**
 * Receives what a pen transport decodes: connection states, pen data and command responses. The
 * returned values are not read by the transports.
 */
public interface OnPenDataListener {
	int OnHoverModeChanged(byte penMode);
	int OnSleepNotification();
	int OnSleepNotificationError();
	int OnSleepNotificationStatus(boolean status);
	int onBatteryStatus(int status);
	int onMemoryUsed(int used);
	int onMemoryCleared();
	int onPenModeChanged(short penMode);
	int onConnectState(PenCommand.PEN_CONNECT_STATE state, PenCommand.PEN_CONNECT_FAILURE_CODE reason);
	int onConnectionAlarmStatus(boolean alarm);
	int onCoord(long time, long pageAddress, short x, short y, byte force, byte sequence, boolean timeStamped);
	int onNoCoord(short status, byte sequence);
	int onPendown(byte sequence);
	int onPenup(byte sequence);
	int onPenInfo(long time, short vid, short pid, String serial, String fwVersion, byte penMode);
	int onSleepConnectStatus(byte timeout, short enable);
	int onSleepIdleStatus(byte timeout, short enable);
	int onSoundStatus(byte type, byte enable);
	int onStreamPaused();
	int onStreamResumed();
}
