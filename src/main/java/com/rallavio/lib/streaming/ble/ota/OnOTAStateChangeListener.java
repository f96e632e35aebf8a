package com.rallavio.lib.streaming.ble.ota;

/**
 * Progress of a firmware update run by OTAManager. Times are in whole seconds.
 */
public interface OnOTAStateChangeListener {
	void onOTAInitailze(int fileSize, int blockSize, int blockCount);
	void onOTATransferred(int sentBytes, int storedBlocks, int elapsedSec);
	void onOTADone(int elapsedSec);
	void onOTAError();
}
