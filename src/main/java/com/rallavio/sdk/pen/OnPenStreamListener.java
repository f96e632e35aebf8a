package com.rallavio.sdk.pen;

/**
 * Receives the pen stream from PenManager's queue thread, in order. The returned values are not
 * read.
 */
public interface OnPenStreamListener {
	int onNewSession(long time, short vid, short pid, String serial, String model);
	int onNewSession(long time, short vid, short pid, String serial, String model, int penMode);
	int onCoord(long time, long pageAddress, short x, short y, byte pressure, byte sequence, boolean coordFlag);
	int onNoCoord(short status, byte sequence);
	int onPendown(byte sequence);
	int onPenup(byte sequence);
	int onDisconnected();
}
