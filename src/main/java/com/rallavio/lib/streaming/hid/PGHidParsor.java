/*
 * Decodes HID input reports from a pen that is attached over USB (PEN_TYPE TDN_101 and PGD_601,
 * whose payload starts one byte later) or over Bluetooth (ADP_601), and answers the device with
 * small output reports. HidHandleMessage dispatches on the report id. Device-info reports store
 * the serial, vendor id and product id and open a session. Position reports are split into a whole
 * part and a 3-bit fraction, mapped to a page address and page-local coordinates by
 * patPhysical2Logical and lookupPageInfo, and passed to the abstract onCoord, onNoCoord, onPendown
 * and onPenup callbacks. A static expected sequence number is set by request-to-send reports and
 * advanced on each accepted event; it filters out-of-order events and decides between ACK and NACK
 * replies. initialize must run first, because m_penType selects the framing of every outgoing
 * report; subclasses supply the transport through usbWriteReport and onSendBluetoothData.
 */
package com.rallavio.lib.streaming.hid;

import android.util.Log;

import com.rallavio.lib.data.pen.PenSerial;
import com.rallavio.lib.log.LOG;
import com.rallavio.sdk.pen.PGPen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Abstract base class: subclasses implement the transport hooks and the on* event callbacks, and
 * the decoding path in HidHandleMessage calls them.
 */
public abstract class PGHidParsor {
	private static final byte EVENT_MEMORY_FILL_LEVEL = 0x10;
	private static final byte EVENT_ERASE_MEMORY = 0x11;
	private static final byte EVENT_HOVER_MODE = 0x12;
	private static final byte EVENT_OPERATION_MODE = 0x13;
	private static final byte USB_OUTPUT_REPORT_ID = 0x14;
	private static final byte EVENT_DEVICE_STARTED = 0x01;
	/**
	 * Sequence number expected on the next input event. It is static, so every instance shares it.
	 * RTS requests set it and each accepted event increments it; in the unsigned view used by the
	 * logs it wraps from 255 back to 0.
	 */
	private static byte nextSeqNumber = 0;
	/**
	 * Result of the most recent checkSeqMismatch call. It is static and shared, and initialize
	 * clears it.
	 */
	private static boolean seqMismatched = false;
	/**
	 * When true, mismatched events are still delivered and every host acknowledgement is sent with
	 * the ACK code.
	 */
	private static boolean ignoreSeqCheck = false;
	private static byte reservedByte = 0x00;
	private static final int RESERVED_COUNT = 3;
	/**
	 * Remaining pen-info requests that may be sent in reply to RTS before device info arrives. It
	 * is static. initialize restores it to 10, as does the point where it runs out just before an
	 * exception is thrown.
	 */
	private static int retryCount = 10;
	
	static final int DEFAULT_SEGMENT_INDEX = 10;
	/**
	 * Static scratch buffer shared by every output-report sender and reallocated by each
	 * constructor. No sender writes past index 3, so five bytes leave one to spare.
	 */
	private static byte[] outBuffer;

	
	/**
	 * Reinterprets the 32 bits as unsigned; for example, -1 becomes 4294967295.
	 */
	private static long toUnsignedLong(int value) {
		return value & 0xffffffffL;
	}
	
	/**
	 * Turns a signed byte into 0..255 for logging; for example, (byte) 0xFF becomes 255.
	 */
	private static short toUnsignedShort(byte value) {
		return (short) (value & 0xFF);
	}
	
	private static final String TAG = "HidParsor";
	
	private static final byte REPORT_ID_DEVICE_EVENT = 0x05;

    /**
     * True once onNewSession has been raised. The first position report raises it again after
     * resetNewSession or initialize clears the flag. It also gates onPendown and onPenup, and it
     * is static, so it is shared across instances.
     */
    protected static boolean m_bNewSession = false;

	
	private static final byte REPORT_ID_DEVICE_INFO = 0x09;
	
	private static final byte REPORT_ID_MULTI_REPORT = 0x0B;
	private static final byte REPORT_ID_MULTI_POSITION = 0x0C;
	private static final byte REPORT_ID_DEVICE_POSITION = 0x0E;
	private static final byte REPORT_ID_NO_POSITION = 0x0F;
	private static final byte REPORT_ID_DEVICE_REQUEST = 0x0D;
	
	private static final byte REQUEST_ID_RTS = 0x00;
	/**
	 * REQUEST_ID_ACK_REQUEST and REQUEST_ID_CTS both equal 1. HidHandleMessage tests only
	 * REQUEST_ID_RTS and REQUEST_ID_ACK_REQUEST.
	 */
	private static final byte REQUEST_ID_ACK_REQUEST = 0x01;
	private static final byte REQUEST_ID_CTS = 0x01;
	private static final byte OUTPUT_CTS_ID = 0x05;
	
	public PGHidParsor() {
		outBuffer = new byte[5];
	}
	
	/**
	 * Chooses which CTS variant HidHandleMessage sends in reply to RTS once device info is known:
	 * sendCts when false, sendPgcCts when true.
	 */
	public void SetPgcStart(boolean start) {
        LOG.d("PGC", "SetPgcStart:"+start);
		pgcStarted = start;
	}
	
	public void StopStreaming() {
		streamingStopped = true;
	}
	
	public void StartStreaming() {
		streamingStopped = false;
	}
	

	/**
	 * Sent when position or multi reports arrive before device info. Only the two USB pen types
	 * get a report, made of report id 0x14 followed by 0x01, 0x01 (three bytes). Bluetooth and
	 * unknown pen types send nothing.
	 */
	private void sendReset() throws IOException {
		android.util.Log.d(TAG, "[SDK_601]outputReportReset] Reset Start");
		if  (m_penType == PGPen.PEN_TYPE.TDN_101 || m_penType == PGPen.PEN_TYPE.PGD_601) {
			// USB
	    	outBuffer[0] = USB_OUTPUT_REPORT_ID;
			outBuffer[1] = (byte) 0x01;
			outBuffer[2] = (byte) 0x01;
			outBuffer[3] = (byte) 0x00;
			usbWriteReport(outBuffer, 3);
		}
	}
	
	/**
	 * The nextSeqNumber parameter shadows the static field of the same name, so the byte written
	 * is the caller's value. HidHandleMessage passes the last sequence number the device reported.
	 */
	private void sendHostSeqAck(boolean ackNacK, byte nextSeqNumber) throws IOException {
		LOG.d(TAG, "[SDK_601]outputReportHostSeqAck][CYH] ACK RESPONSE - Ack: " + ackNacK + " seq: " + toUnsignedShort(nextSeqNumber));
		
		if (m_penType == PGPen.PEN_TYPE.ADP_601) {
			// Bluetooth
	    	outBuffer[0] = 'R';
	    	outBuffer[1] = USB_OUTPUT_REPORT_ID;
	    	
	    	// A set ignoreSeqCheck forces code 0x02 even when a NACK was asked for; otherwise 0x02
	    	// means ACK and 0x03 means NACK.
	    	if (ignoreSeqCheck)
	    		outBuffer[2] = 0x02;
	    	else if (ackNacK)
	    		outBuffer[2] = 0x02;
	    	else
	    		outBuffer[2] = 0x03;
	    	
	    	outBuffer[3] = nextSeqNumber;
	    	// Bluetooth frames carry a leading 'R' before report id 0x14, so the same message is
	    	// four bytes here and three over USB.
	    	onSendBluetoothData(outBuffer, 0, 4);
		} else if  (m_penType == PGPen.PEN_TYPE.TDN_101 || m_penType == PGPen.PEN_TYPE.PGD_601) {
			// USB
			outBuffer[0] = USB_OUTPUT_REPORT_ID;
			if (ignoreSeqCheck)
				outBuffer[1] = 0x02;
			else {
				if(ackNacK) {
					outBuffer[1] = 0x02;
				} else {
					outBuffer[1] = 0x03;
				}
			}
			outBuffer[2] = nextSeqNumber;
			usbWriteReport(outBuffer, 3);
		}
	}
	
	/**
	 * Grants clear-to-send. The data argument is used only in the log line. Bluetooth sends 'R',
	 * 0x14, 0x01, 0x02; USB sends 0x14, 0x01, 0x00.
	 */
	private void sendCts(byte[] data) throws IOException {
		LOG.d(TAG, "[SDK_601]outputReportCts] SEND CTS....." + getHexString(data, 1, 2));
		
		if (m_penType == PGPen.PEN_TYPE.ADP_601) {
			LOG.d(TAG, "[SDK_601]outputReportCts] SEND CTS....." + getHexString(data, 1, 2));
	    	// 'R' is the character code 0x52, the same prefix byte the other senders write as a
	    	// hex literal.
	    	outBuffer[0] = 'R';
	    	outBuffer[1] = USB_OUTPUT_REPORT_ID;
	    	outBuffer[2] = (byte) 0x01;
	    	outBuffer[3] = (byte) 0x02;
			LOG.d(TAG, "[SDK_601] outputReportCts] SEND CTS for PEN_TYPE_ADP_601");
	    	onSendBluetoothData(outBuffer, 0, 4);
		} else if (m_penType == PGPen.PEN_TYPE.TDN_101 || m_penType == PGPen.PEN_TYPE.PGD_601) {
			// USB
	    	outBuffer[0] = USB_OUTPUT_REPORT_ID;
			outBuffer[1] = (byte) 0x01;
			outBuffer[2] = (byte) 0x00;
			usbWriteReport(outBuffer, 3);
			LOG.d(TAG, "[SDK_601] outputReportCts] SEND CTS for PEN_TYPE_USB");
		}
	}
	
	/**
	 * Resolves a segment index to pages per row, page width and page height in olNbrPages,
	 * olPageWidth and olPageHeight. Those outputs are zeroed first, so a false result leaves
	 * zeros. Only section 0 is handled; any other section skips the switch and returns false.
	 */
	private boolean lookupPageInfo(int section, int segmentIndex) {
		boolean ret = false;

		this.olNbrPages = 0;
		this.olPageWidth = 0;
		this.olPageHeight = 0;

		switch (section) {
		case 0x00:
			// PAGE_TYPE_TABLE has 192 entries (0xC0), so indices from 0xC0 upward are resolved by
			// fixed ranges instead of the table.
			if (segmentIndex >= PAGE_TYPE_TABLE.length) {
				if ((segmentIndex >= 0xC0) && (segmentIndex < 0x120)) {
					// The three paired ranges together cover every index from 0xC0 to 0x11F, so
					// each index in this branch gets sizes and the method returns true.
					if ((segmentIndex >= 0xC0 && segmentIndex <= 0xD7)
							|| (segmentIndex >= 0xF0 && segmentIndex <= 0x107)) {
						this.olNbrPages = 256;
						this.olPageWidth = 1330;
						this.olPageHeight = 2389;
					} else if ((segmentIndex >= 0xD8 && segmentIndex <= 0xE3)
							|| (segmentIndex >= 0x108 && segmentIndex <= 0x113)) {
						this.olNbrPages = 32;
						this.olPageWidth = 4264;
						this.olPageHeight = 4952;
					} else if ((segmentIndex >= 0xE4 && segmentIndex <= 0xEF)
							|| (segmentIndex >= 0x114 && segmentIndex <= 0x11F)) {
						this.olNbrPages = 32;
						this.olPageWidth = 2164;
						this.olPageHeight = 2852;
					}
					ret = true;
					break;
				} else if ((segmentIndex >= 0x480) && (segmentIndex < 0x8D0)) {
					// The modulo yields 0..47 and the last row's bound is 48, so the loop always
					// finds a row and the outputs are never left at zero here.
					int segmentTableIndex = segmentIndex % 48;
					for (int i = 0; i < SEGMENT_RANGE_TABLE.length; i++) {
						short[] data = SEGMENT_RANGE_TABLE[i];
						if (segmentTableIndex < data[0]) {
							this.olNbrPages = data[1];
							this.olPageWidth = data[2];
							this.olPageHeight = data[2];
							break;
						}
					}

					ret = true;
					break;
				} else {
					// Indices from 0x120 to 0x47F, and from 0x8D0 upward, have no page layout and
					// fail the lookup.
					ret = false;
				}
				break;
			}
			// The table value names a page type and is used to index segmentSizes.
			byte pageType = PAGE_TYPE_TABLE[segmentIndex];

			// segmentSizes is rebuilt with new objects on every lookup, so any earlier contents
			// are replaced before the type is read.
			for (int i = 0; i < 32; i++) {
				this.segmentSizes[i] = new SegmentSize(0, 0, 0);
			}

			// Each entry holds pages per row, page width and page height for one page type.
			// initSegmentSizes repeats the same 32 triples, so a change to one set must be
			// mirrored in the other.
			this.segmentSizes[0].nbrPages = 40;
			this.segmentSizes[0].pageWidth = 2700;
			this.segmentSizes[0].pageHeight = 2700;
			this.segmentSizes[1].nbrPages = 64;
			this.segmentSizes[1].pageWidth = 8192;
			this.segmentSizes[1].pageHeight = 8192;
			this.segmentSizes[2].nbrPages = 256;
			this.segmentSizes[2].pageWidth = 1330;
			this.segmentSizes[2].pageHeight = 2389;
			this.segmentSizes[3].nbrPages = 256;
			this.segmentSizes[3].pageWidth = 1092;
			this.segmentSizes[3].pageHeight = 2065;
			this.segmentSizes[4].nbrPages = 2517;
			this.segmentSizes[4].pageWidth = 1666;
			this.segmentSizes[4].pageHeight = 1621;
			this.segmentSizes[5].nbrPages = 32;
			this.segmentSizes[5].pageWidth = 2164;
			this.segmentSizes[5].pageHeight = 2852;
			this.segmentSizes[6].nbrPages = 128;
			this.segmentSizes[6].pageWidth = 958;
			this.segmentSizes[6].pageHeight = 2065;
			this.segmentSizes[7].nbrPages = 1024;
			this.segmentSizes[7].pageWidth = 558;
			this.segmentSizes[7].pageHeight = 357;
			this.segmentSizes[8].nbrPages = 32;
			this.segmentSizes[8].pageWidth = 708;
			this.segmentSizes[8].pageHeight = 916;
			this.segmentSizes[9].nbrPages = 32;
			this.segmentSizes[9].pageWidth = 1344;
			this.segmentSizes[9].pageHeight = 2399;
			this.segmentSizes[10].nbrPages = 256;
			this.segmentSizes[10].pageWidth = 1354;
			this.segmentSizes[10].pageHeight = 1202;
			this.segmentSizes[11].nbrPages = 256;
			this.segmentSizes[11].pageWidth = 1213;
			this.segmentSizes[11].pageHeight = 1070;
			this.segmentSizes[12].nbrPages = 32;
			this.segmentSizes[12].pageWidth = 822;
			this.segmentSizes[12].pageHeight = 1070;
			this.segmentSizes[13].nbrPages = 256;
			this.segmentSizes[13].pageWidth = 708;
			this.segmentSizes[13].pageHeight = 916;
			this.segmentSizes[14].nbrPages = 32;
			this.segmentSizes[14].pageWidth = 404;
			this.segmentSizes[14].pageHeight = 1004;
			this.segmentSizes[15].nbrPages = 128;
			this.segmentSizes[15].pageWidth = 908;
			this.segmentSizes[15].pageHeight = 1584;
			this.segmentSizes[16].nbrPages = 16;
			this.segmentSizes[16].pageWidth = 431;
			this.segmentSizes[16].pageHeight = 555;
			this.segmentSizes[17].nbrPages = 128;
			this.segmentSizes[17].pageWidth = 1895;
			this.segmentSizes[17].pageHeight = 1566;
			this.segmentSizes[18].nbrPages = 512;
			this.segmentSizes[18].pageWidth = 8192;
			this.segmentSizes[18].pageHeight = 8192;
			this.segmentSizes[19].nbrPages = 32;
			this.segmentSizes[19].pageWidth = 798;
			this.segmentSizes[19].pageHeight = 1046;
			this.segmentSizes[20].nbrPages = 256;
			this.segmentSizes[20].pageWidth = 1344;
			this.segmentSizes[20].pageHeight = 2346;
			this.segmentSizes[21].nbrPages = 1024;
			this.segmentSizes[21].pageWidth = 512;
			this.segmentSizes[21].pageHeight = 512;
			this.segmentSizes[22].nbrPages = 3114;
			this.segmentSizes[22].pageWidth = 2693;
			this.segmentSizes[22].pageHeight = 2226;
			this.segmentSizes[23].nbrPages = 256;
			this.segmentSizes[23].pageWidth = 1344;
			this.segmentSizes[23].pageHeight = 2345;
			this.segmentSizes[24].nbrPages = 32;
			this.segmentSizes[24].pageWidth = 1202;
			this.segmentSizes[24].pageHeight = 1354;
			this.segmentSizes[25].nbrPages = 128;
			this.segmentSizes[25].pageWidth = 1068;
			this.segmentSizes[25].pageHeight = 3077;
			this.segmentSizes[26].nbrPages = 256;
			this.segmentSizes[26].pageWidth = 1330;
			this.segmentSizes[26].pageHeight = 2601;
			this.segmentSizes[27].nbrPages = 32;
			this.segmentSizes[27].pageWidth = 1770;
			this.segmentSizes[27].pageHeight = 2709;
			this.segmentSizes[28].nbrPages = 32;
			this.segmentSizes[28].pageWidth = 4264;
			this.segmentSizes[28].pageHeight = 4952;
			this.segmentSizes[29].nbrPages = 32;
			this.segmentSizes[29].pageWidth = 916;
			this.segmentSizes[29].pageHeight = 1783;
			this.segmentSizes[30].nbrPages = 32;
			this.segmentSizes[30].pageWidth = 1092;
			this.segmentSizes[30].pageHeight = 2065;
			this.segmentSizes[31].nbrPages = 10;
			this.segmentSizes[31].pageWidth = 3064;
			this.segmentSizes[31].pageHeight = 4864;

			// page types without a size entry (e.g. 32) are not supported
			if (this.segmentSizes[pageType] != null && this.segmentSizes[pageType].nbrPages > 0) {
				// Copies the matched type's sizes to the public outputs that patPhysical2Logical
				// reads next.
				this.olNbrPages = this.segmentSizes[pageType].nbrPages;
				this.olPageWidth = this.segmentSizes[pageType].pageWidth;
				this.olPageHeight = this.segmentSizes[pageType].pageHeight;
				ret = true;
			} else {
				ret = false;
			}
		}

		return ret;
	}

    /**
     * Asks the pen for its device-info report. Bluetooth sends 'R', 0x14, 0x00 and USB sends 0x14,
     * 0x00. HidHandleMessage counts these requests against retryCount when they are sent in reply
     * to RTS.
     */
    void sendPenInfoRequest() throws IOException {
    	LOG.d(TAG, "[SDK_601]outputReportPenInfo] PENINFO REQ.....");
    	if (m_penType == PGPen.PEN_TYPE.ADP_601) {
	    	// Bluetooth
	    	outBuffer[0] = 0x52;
	    	outBuffer[1] = USB_OUTPUT_REPORT_ID;
	    	outBuffer[2] = (byte) 0x00;
	    	onSendBluetoothData(outBuffer, 0, 3);
    	} else if (m_penType == PGPen.PEN_TYPE.TDN_101 || m_penType == PGPen.PEN_TYPE.PGD_601) {
    		// USB
	    	outBuffer[0] = USB_OUTPUT_REPORT_ID;
    		outBuffer[1] = (byte) 0x00;
    		usbWriteReport(outBuffer, 2);
    	}
    }
	/**
	 * Has the same effect as the inline assignment in the RTS branch of HidHandleMessage: it
	 * replaces the expected sequence number outright.
	 */
	private void resetSeqNumber(byte seqNumber) {
		nextSeqNumber = seqNumber;
		LOG.e(TAG,
				"[SDK_601][CYH] reset_seq_number] next seq num --------> "
						+ toUnsignedShort(nextSeqNumber));
	}
	/**
	 * CTS variant chosen when SetPgcStart(true) was called. It differs from sendCts only in the
	 * last byte: 0x05 over Bluetooth and 0x02 over USB.
	 */
	private void sendPgcCts(byte[] data) throws IOException {
		LOG.d(TAG, "[SDK_601]outputReportCts] SEND PGC CTS....." + getHexString(data, 1, 2));
		
		if (m_penType == PGPen.PEN_TYPE.ADP_601) {
			android.util.Log.d(TAG, "[SDK_601]outputReportCts] SEND PGC CTS....." + getHexString(data, 1, 2));
	    	outBuffer[0] = 0x52;
	    	outBuffer[1] = USB_OUTPUT_REPORT_ID;
	    	outBuffer[2] = (byte) 0x01;
	    	outBuffer[3] = 0x05;
	    	onSendBluetoothData(outBuffer, 0, 4);
		} else if (m_penType == PGPen.PEN_TYPE.TDN_101 || m_penType == PGPen.PEN_TYPE.PGD_601) {
			// USB
	    	outBuffer[0] = USB_OUTPUT_REPORT_ID;
			outBuffer[1] = (byte) 0x01;
			outBuffer[2] = (byte) 0x02;
			usbWriteReport(outBuffer, 3);
		}
	}
	
	/**
	 * Byte arithmetic wraps: 127 becomes -128, which the log shows as 128, and -1 (255) becomes 0.
	 */
	private void advanceSeqNumber() {
		++nextSeqNumber;
		LOG.i(TAG,
				"[ADP601] #### next seq num ----------------------------------> "
						+ toUnsignedShort(nextSeqNumber));
	}
	/**
	 * Only compares and logs; the expected number is left unchanged. Because a discarded event
	 * does not advance the counter, later events keep mismatching until an RTS sets a new expected
	 * number.
	 */
	private boolean checkSeqMismatch(byte seq) {
		if (seq != nextSeqNumber) {
			LOG.e(TAG,
					"[ADP601] #### !!!!!!!!!!!!!!!! seq mis-matched - R: "
							+ toUnsignedShort(seq) + " E:"
							+ toUnsignedShort(nextSeqNumber));
			return true;
		}

		return false;
	}
	/**
	 * Returns the static expected sequence number without changing it.
	 */
	private static byte getSeqNumber() {
		return nextSeqNumber;
	}

	/**
	 * Fills slots 0 to 31 of segmentSizes with the same triples that lookupPageInfo rebuilds on
	 * each call.
	 */
	private void initSegmentSizes() {
		for (int i = 0; i < 32; i++) {
			this.segmentSizes[i] = new SegmentSize(0, 0, 0);
		}

		this.segmentSizes[0].nbrPages = 40;
		this.segmentSizes[0].pageWidth = 2700;
		this.segmentSizes[0].pageHeight = 2700;
		this.segmentSizes[1].nbrPages = 64;
		this.segmentSizes[1].pageWidth = 8192;
		this.segmentSizes[1].pageHeight = 8192;
		this.segmentSizes[2].nbrPages = 256;
		this.segmentSizes[2].pageWidth = 1330;
		this.segmentSizes[2].pageHeight = 2389;
		this.segmentSizes[3].nbrPages = 256;
		this.segmentSizes[3].pageWidth = 1092;
		this.segmentSizes[3].pageHeight = 2065;
		this.segmentSizes[4].nbrPages = 2517;
		this.segmentSizes[4].pageWidth = 1666;
		this.segmentSizes[4].pageHeight = 1621;
		this.segmentSizes[5].nbrPages = 32;
		this.segmentSizes[5].pageWidth = 2164;
		this.segmentSizes[5].pageHeight = 2852;
		this.segmentSizes[6].nbrPages = 128;
		this.segmentSizes[6].pageWidth = 958;
		this.segmentSizes[6].pageHeight = 2065;
		this.segmentSizes[7].nbrPages = 1024;
		this.segmentSizes[7].pageWidth = 558;
		this.segmentSizes[7].pageHeight = 357;
		this.segmentSizes[8].nbrPages = 32;
		this.segmentSizes[8].pageWidth = 708;
		this.segmentSizes[8].pageHeight = 916;
		this.segmentSizes[9].nbrPages = 32;
		this.segmentSizes[9].pageWidth = 1344;
		this.segmentSizes[9].pageHeight = 2399;
		this.segmentSizes[10].nbrPages = 256;
		this.segmentSizes[10].pageWidth = 1354;
		this.segmentSizes[10].pageHeight = 1202;
		this.segmentSizes[11].nbrPages = 256;
		this.segmentSizes[11].pageWidth = 1213;
		this.segmentSizes[11].pageHeight = 1070;
		this.segmentSizes[12].nbrPages = 32;
		this.segmentSizes[12].pageWidth = 822;
		this.segmentSizes[12].pageHeight = 1070;
		this.segmentSizes[13].nbrPages = 256;
		this.segmentSizes[13].pageWidth = 708;
		this.segmentSizes[13].pageHeight = 916;
		this.segmentSizes[14].nbrPages = 32;
		this.segmentSizes[14].pageWidth = 404;
		this.segmentSizes[14].pageHeight = 1004;
		this.segmentSizes[15].nbrPages = 128;
		this.segmentSizes[15].pageWidth = 908;
		this.segmentSizes[15].pageHeight = 1584;
		this.segmentSizes[16].nbrPages = 16;
		this.segmentSizes[16].pageWidth = 431;
		this.segmentSizes[16].pageHeight = 555;
		this.segmentSizes[17].nbrPages = 128;
		this.segmentSizes[17].pageWidth = 1895;
		this.segmentSizes[17].pageHeight = 1566;
		this.segmentSizes[18].nbrPages = 512;
		this.segmentSizes[18].pageWidth = 8192;
		this.segmentSizes[18].pageHeight = 8192;
		this.segmentSizes[19].nbrPages = 32;
		this.segmentSizes[19].pageWidth = 798;
		this.segmentSizes[19].pageHeight = 1046;
		this.segmentSizes[20].nbrPages = 256;
		this.segmentSizes[20].pageWidth = 1344;
		this.segmentSizes[20].pageHeight = 2346;
		this.segmentSizes[21].nbrPages = 1024;
		this.segmentSizes[21].pageWidth = 512;
		this.segmentSizes[21].pageHeight = 512;
		this.segmentSizes[22].nbrPages = 3114;
		this.segmentSizes[22].pageWidth = 2693;
		this.segmentSizes[22].pageHeight = 2226;
		this.segmentSizes[23].nbrPages = 256;
		this.segmentSizes[23].pageWidth = 1344;
		this.segmentSizes[23].pageHeight = 2345;
		this.segmentSizes[24].nbrPages = 32;
		this.segmentSizes[24].pageWidth = 1202;
		this.segmentSizes[24].pageHeight = 1354;
		this.segmentSizes[25].nbrPages = 128;
		this.segmentSizes[25].pageWidth = 1068;
		this.segmentSizes[25].pageHeight = 3077;
		this.segmentSizes[26].nbrPages = 256;
		this.segmentSizes[26].pageWidth = 1330;
		this.segmentSizes[26].pageHeight = 2601;
		this.segmentSizes[27].nbrPages = 32;
		this.segmentSizes[27].pageWidth = 1770;
		this.segmentSizes[27].pageHeight = 2709;
		this.segmentSizes[28].nbrPages = 32;
		this.segmentSizes[28].pageWidth = 4264;
		this.segmentSizes[28].pageHeight = 4952;
		this.segmentSizes[29].nbrPages = 32;
		this.segmentSizes[29].pageWidth = 916;
		this.segmentSizes[29].pageHeight = 1783;
		this.segmentSizes[30].nbrPages = 32;
		this.segmentSizes[30].pageWidth = 1092;
		this.segmentSizes[30].pageHeight = 2065;
		this.segmentSizes[31].nbrPages = 10;
		this.segmentSizes[31].pageWidth = 3064;
		this.segmentSizes[31].pageHeight = 4864;
	}

	private static final byte EVENT_BT_DISCONNECTED = (byte) 0x06;
	private static final byte EVENT_BATTERY_STATUS = 0x07;
	private static final byte EVENT_BATTERY_CAPACITY = 0x0F;


	/**
	 * Page address computed by the last successful patPhysical2Logical call, in the bit layout
	 * built there. It is zero after a failed lookup.
	 */
	public long oullPage;
	/**
	 * Coordinates inside the page from the last patPhysical2Logical call, before the 3-bit
	 * fraction is re-attached.
	 */
	public int ousLogicalX;
	public int ousLogicalY;
	/**
	 * Low three bits of the last raw coordinate. The position handlers OR them back in below the
	 * logical value when calling onCoord.
	 */
	public int frac_x;
	public int frac_y;

	boolean pgcStarted = false;
	private boolean streamingStopped = false;
	private Hashtable<Byte, Integer> supportedReportCodes = null;
	/**
	 * Raw coordinates of the most recent absolute entry in a multi-position report. They persist
	 * across calls, so a relative entry in a later report still adds to them.
	 */
	private int baseX = 0;
	private int baseY = 0;
	/**
	 * Set by the first device-info report. Until then, position reports trigger sendReset and RTS
	 * or ACK requests trigger pen-info requests.
	 */
	private boolean deviceInfoReceived = false;
	protected PenSerial penSerial = null;
	private int vendorId = 0;
	private int productId = 0;
	
	protected InputStream m_inputstream = null;
	protected OutputStream m_outputstream = null;
	public byte m_battery_per = 0;
	
	/**
	 * While this stays UNKNOWN_PEN, every output-report sender writes nothing, because each one
	 * tests for specific pen types.
	 */
	protected PGPen.PEN_TYPE	m_penType = PGPen.PEN_TYPE.UNKNOWN_PEN;
	
	/**
	 * Outputs of lookupPageInfo that are read right afterwards by patPhysical2Logical.
	 */
	public int olNbrPages = 0;
	public int olPageWidth = 0;
	public int olPageHeight = 0;

	/**
	 * The constructor ignores its arguments, so all three fields start at zero and are filled by
	 * direct assignment after construction.
	 */
	public class SegmentSize {
		int nbrPages = 0;
		int pageWidth = 0;
		int pageHeight = 0;

		SegmentSize(int nbrPages, int pageWidth, int pageHeight) {}
	}
	
	/**
	 * 100 slots, of which only 0 to 31 are filled. Page type 32 and above therefore meet a null
	 * slot and the lookup fails.
	 */
	SegmentSize[] segmentSizes = new SegmentSize[100];
	
	/**
	 * Each row holds an exclusive upper bound on the segment index modulo 48, a page count, and a
	 * page dimension. Rows are scanned in order and the first bound above the index wins.
	 */
	private static final short[][] SEGMENT_RANGE_TABLE = {
		{ (short) 0x001D, (short) 0x006C, (short) 0x0428 }, 		//29, 108, 1064
		{ (short) 0x001F, (short) 0x006C, (short) 0x01A6 }, 		//31, 108, 422
		{ (short) 0x0021, (short) 0x006C, (short) 0x0308 }, 		//33, 108, 776
		{ (short) 0x0025, (short) 0x006C, (short) 0x05B9 }, 		//37, 108, 1465
		{ (short) 0x0029, (short) 0x006C, (short) 0x07FC }, 		//41, 108, 2044
		{ (short) 0x002E, (short) 0x008B, (short) 0x0FBF }, 		//46, 139, 4031
		{ (short) 0x0030, (short) 0x0080, (short) 0x2000 }   		//48, 128, 8192
	};
	
	/**
	 * Indexed by segment index (row times 48 plus column) for indices below 192; each value is a
	 * page type that indexes segmentSizes.
	 */
	private static final byte[] PAGE_TYPE_TABLE = { 1, 22, 19, 24, 21, 18,  
		32, 25, 22, 32, 32, 32,  
		32, 14, 5, 28,  15, 10,  
		5, 28, 7, 2,  2, 31,  
		0, 11, 18, 6,  6, 27,  
		17, 13, 8, 20,  12, 2,  
		16, 29, 12, 30,  9, 18,  
		3, 20, 23, 18,  18, 18,  
		2, 32, 2, 5,  2, 28,  
		2, 32, 32, 32,  32, 32,  
		26, 5, 28, 32,  32, 32,  
		32, 32, 32, 32,  28, 28,  
		2, 2, 5, 5,  32, 32,  
		32, 32, 32, 2,  2, 2,  
		2, 2, 2, 2,  2, 2,  
		2, 5, 5, 5,  5, 5,  
		4, 32, 32, 32,  32, 32,  
		32, 32, 32, 32,  32, 32,  
		32, 32, 26, 5,  28, 32,  
		32, 32, 32, 32,  32, 32,  
		32, 32, 32, 32,  32, 32,  
		32, 32, 32, 32,  32, 32,  
		32, 32, 32, 32,  32, 32, 
		32, 32, 32, 32,  32, 32, 
		2, 2, 2, 2,  2, 2,  
		2, 2, 2, 2,  28, 28,  
		28, 28, 28, 28,  28, 28,  
		31, 31, 31, 31,  31, 31, 
		2, 2, 2, 2,  2, 32, 
		32, 32, 32, 32,  32, 32, 
		32, 32, 32, 32,  32, 32, 
		32, 32, 32, 32, 32, 32
	};
	

	/**
	 * Assembles four little-endian bytes. y[3] is shifted as an int, so a high bit there makes the
	 * sum negative. For example, {0x01, 0, 0, 0x80} yields -2147483647, which the callers' (int)
	 * cast and toUnsignedLong turn back into 2147483649. Null input or a length other than 4
	 * yields 0.
	 */
	public static long toint(byte[] y) {
		  long x = 0;
		  if(y != null && y.length == 4) {
			  x += (y[3] & 0x000000ff) << 24;
			  x += (y[2] & 0x000000ff) << 16;
			  x += (y[1] & 0x000000ff) << 8;
			  x += (y[0] & 0x000000ff) << 0;
		  }

		  return x;
	}
	
	public byte GetBatterInfo() {
		return m_battery_per;
	}
	
	/**
	 * Handles one report whose id was already split off into HID_report_id; data still holds the
	 * payload, shifted by offset for USB pens. The method throws when the RTS or ACK path runs out
	 * of pen-info retries.
	 */
	protected void HidHandleMessage(PGPen.PEN_TYPE penType, byte hidCode, byte HID_report_id, byte[]data) throws Exception
	{		
		print_buffer(penType, hidCode, HID_report_id, data);
		
		int offset = 0;
		int index = 0;

		if ((penType == PGPen.PEN_TYPE.TDN_101) || (penType == PGPen.PEN_TYPE.PGD_601)) {
			// USB payloads carry one extra leading byte, so every payload index below adds offset.
			offset = 1;						//Data index = 1
		}

		switch (HID_report_id) {
			case REPORT_ID_DEVICE_EVENT:
				LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_REPORT "+data[0+offset]);
				switch (data[0 + offset]) {
					
					case EVENT_DEVICE_STARTED:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_DEVICE_STARTED Received");

						break;
					case EVENT_BT_DISCONNECTED:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_BT_DISCONNECTED Received");

						break;
					case EVENT_OPERATION_MODE:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_OPERATION_MODE_STATUS Received");

						break;
					case EVENT_BATTERY_CAPACITY:
						// The log prints the battery value stored before this report, because the
						// assignment comes after it.
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_REMAINING_BATTERY_CAPACITY Received : "+m_battery_per);
						
    					// The battery byte follows the event code; it is stored for GetBatterInfo
    					// and then passed to the callback.
    					m_battery_per = data[1 + offset];
    					onBatteryStatusUpdated(m_battery_per);
                        break;
					case EVENT_BATTERY_STATUS:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_BATTERY_STATUS Received");

						break;
					case EVENT_ERASE_MEMORY:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_ERASE_MEMORY_REPORY Received");

						break;
					case EVENT_HOVER_MODE:
						android.util.Log.d(TAG, "[HidHandleMessage] DEVICE_EVENT_HOVER_MODE_REPLY Received");
						break;
					case EVENT_MEMORY_FILL_LEVEL:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_MEMORY_FILL_LEVELReceived");

						break;
					case 0x05:
						LOG.d(TAG, "[HidHandleMessage] DEVICE_EVENT_CTS_RECEIVED Received");
						break;
					default:
						LOG.d(TAG, "[HidHandleMessage] Unknown DEVICE_EVENT Received (" + data[0] + ")");
						break;
				}
				break;
			
			case REPORT_ID_DEVICE_INFO: {
				// Device Information report
				android.util.Log.e(TAG, "[HidHandleMessage] DEVICE_INFO_REPORT#1");
				
				// The flag is set before parsing, so the reset and pen-info branches elsewhere
				// stop firing from this report on.
				deviceInfoReceived = true;

				long penserial = 0;
					
				// Bytes 2 to 9 form a 64-bit serial with the lowest byte first.
				penserial |= (0xFFL & data[2+offset]) << 0;
				penserial |= (0xFFL & data[3+offset]) << 8;
				penserial |= (0xFFL & data[4+offset]) << 16;
				penserial |= (0xFFL & data[5+offset]) << 24;
				penserial |= (0xFFL & data[6+offset]) << 32;
				penserial |= (0xFFL & data[7+offset]) << 40;
				penserial |= (0xFFL & data[8+offset]) << 48;
				penserial |= (0xFFL & data[9+offset]) << 56;
				
				this.penSerial = new PenSerial(penserial);
				
				char[] serialParts = new char[11];
				serialParts[0] = this.penSerial.toString().charAt(0);
				serialParts[1] = this.penSerial.toString().charAt(1);
				serialParts[2] = this.penSerial.toString().charAt(2);
				serialParts[3] = this.penSerial.toString().charAt(4);
				serialParts[4] = this.penSerial.toString().charAt(5);
				serialParts[5] = this.penSerial.toString().charAt(6);
				serialParts[6] = this.penSerial.toString().charAt(8);
				serialParts[7] = this.penSerial.toString().charAt(9);
				serialParts[8] = this.penSerial.toString().charAt(10);
				serialParts[9] = this.penSerial.toString().charAt(12);
				serialParts[10] = this.penSerial.toString().charAt(13);

				// The remaining fields follow at fixed positions: major code at 10, minor at 11,
				// pen id at 12, two skipped bytes, a two-byte little-endian value at 15 and 16,
				// one byte at 17, two reserved bytes, then vendor id at 20 and 21 and product id
				// at 22 and 23.
				index += 10;	
				
				char majorCode = (char) (data[index+offset] & 0x00FF);
				index++;
				char minorCode = (char) (data[index+offset] & 0x00FF);
				index++;
				char penId = (char) (data[index+offset] & 0x00FF);

				index++;	// skip - dummy
				index++;	// skip - dummy

				index++;
				char pgcSize = (char) (data[index+offset] & 0x00FF);
				index++;
				pgcSize |= (char) ((data[index+offset] & 0x00FF) << 8);

				index++;
				char fsrBase = (char) (data[index+offset] & 0x00FF);					

				index += 2;	// skip - reserved

				index++;
				int vid = data[index+offset] & 0x00FF;
				
				index++;
				// << binds tighter than &, so the signed byte is shifted and then masked, which
				// drops the sign extension. Bytes 0x34 and 0x12 give 0x1234.
				vid |= data[index+offset] << 8 & 0xFF00;
				
				index++;
				int pid = data[index+offset] & 0x00FF;
				
				index++;
				pid |= data[index+offset] << 8 & 0xFF00;
				
				vendorId = vid;
				productId = pid;
				
				long timemsg = System.currentTimeMillis();
				Log.d(TAG, "[HidHandleMessage] onNewSession:INPUT_REPORT_ID_DEVICE_INFO_REPORT");
				Log.d(TAG, "[HidHandleMessage] onNewSession: vid = " + vid + " : pid = " + pid + " : serial = " + penSerial.toString());
				// The ids and serial are kept in fields, so later position reports can raise
				// onNewSession again with the same values.
				onNewSession(timemsg, vendorId, productId, penSerial.toString());
				m_bNewSession = true;
				break;
			}
				
            case REPORT_ID_MULTI_REPORT: {
                // reason code of the last non-position entry
                byte reasonCode = 0;
                
                int nbrBytes = 0;
                int multiindex = offset + 1;
                
                // A multi report before device info is treated like an uninitialised device: a
                // reset is sent and the payload is not parsed.
                if (deviceInfoReceived == false) {
    				android.util.Log.e(TAG, "[HidHandleMessage] Request PenInfo sent.....");
    				sendReset();	// Process same as Reset 	
                } else {
                    // The first payload byte is the total length and entries start right after it.
                    // A length byte of 0x80 or above is negative as a Java byte, so the loop body
                    // then does not run.
                    nbrBytes = Math.min(data[offset], data.length);	// total size of data
                    while (multiindex < nbrBytes) {
                        switch (data[multiindex]) {
						case REPORT_ID_DEVICE_POSITION: {
							// A position entry needs 11 bytes: id, four X bytes, four Y bytes, a
							// force byte and a sequence byte. A short tail ends the loop.
							if (multiindex + 11 > data.length) {
								multiindex = nbrBytes;
								break;
							}
							multiindex++;	// Index for multireport id 
							
							// Coordinate data: x-coordinate
							byte X[] = {data[multiindex],data[multiindex+1],data[multiindex+2],data[multiindex+3]};
							multiindex += 4;
							
							// Coordinate data: y-coordinate
							byte Y[] = {data[multiindex],data[multiindex+1],data[multiindex+2],data[multiindex+3]};
							multiindex += 4;
							
							long physX = toUnsignedLong((int)toint(X));
							long physY = toUnsignedLong((int)toint(Y));

							// The low three bits are a sub-unit fraction; the rest, shifted right
							// by 3, is the physical position used for the page lookup.
							this.frac_x = (int)(physX & 0x07);
							this.frac_y = (int)(physY & 0x07);

							physX = physX >> 3;
							physY = physY >> 3;

							// A failed page lookup returns from the whole method, dropping any
							// entries that follow in this report.
							if (patPhysical2Logical(physX , physY, 0) < 0) {
								LOG.e(TAG, "[HidHandleMessage] Not supported pattern-2");
								return;
							}

							short FSR = 0;
							byte force = 0;
							
							// The raw force byte is read as unsigned and mapped to 0..126 by
							// utilForceAdjust.
							FSR |= data[multiindex] & 0x00FF;
							force = utilForceAdjust((byte) FSR);
							multiindex += 1;

							byte seq_num = data[multiindex];
							multiindex += 1;
							
                            // The check runs before the session logic, but its result is used only
                            // when choosing between delivering and discarding the coordinate.
                            seqMismatched = checkSeqMismatch(seq_num);
							LOG.d(TAG, "[HidHandleMessage] bTimetoSendNewSession ???? "+m_bNewSession);
                            // The first delivered position after a reset of the session flag
                            // raises onNewSession with the stored device identity.
                            if(m_bNewSession == false)
                            {
                                LOG.d(TAG, "[HidHandleMessage] onNewSession()- INPUT_REPORT_ID_DEVICE_POSITION");
                                LOG.d(TAG, "[HidHandleMessage] onNewSession: vid = " + vendorId + " : pid = " + productId + " : serial = " + penSerial.toString());
                                onNewSession(System.currentTimeMillis(), vendorId, productId, penSerial.toString());
                                m_bNewSession = true;
                            }
                            else
                            {
                                LOG.d(TAG, "[HidHandleMessage] Don't send NewSession since bTimetoSendNewSession is false");
                            }
							LOG.e(TAG, "[HidHandleMessage] MR - X: "
									+ (ousLogicalX << 3)
									+ " Y:"
									+ (ousLogicalY << 3)
									+ " FSR: " + force + ".............................."
									+ " SEQ: "
									+ toUnsignedShort(seq_num));

							if (seqMismatched && ignoreSeqCheck == false) {
								LOG.i(TAG,
										"[HidHandleMessage] MR - onCoord()::Discard event");
							} else {
								// The cast keeps the low 16 bits, so logical X or Y values of 4096
								// or more appear negative as a short. The counter advances only
								// for delivered events.
								onCoord(System.currentTimeMillis(),
									oullPage, (short) (ousLogicalX << 3 | this.frac_x),
									(short) (ousLogicalY << 3 | this.frac_y),
									force,
									seq_num);
								advanceSeqNumber();
							}
							break;
						}

						case REPORT_ID_NO_POSITION: {
							LOG.d(TAG, "[HidHandleMessage] MULTI_REPORT::DEVICE_NON_POSTITION REPORT ID");
							
							// A non-position entry is three bytes: id, reason code and sequence
							// number.
							if (multiindex + 3 > data.length) {
								multiindex = nbrBytes;
								break;
							}
							multiindex++;	// index for reportId in multiple data

							// Only the low five bits of the reason byte are kept.
							reasonCode = (byte) (0x1F & data[multiindex++]);

							byte seq_num = data[multiindex++];
							
							seqMismatched = checkSeqMismatch(seq_num);
							if (seqMismatched && ignoreSeqCheck == false) {
								LOG.i(TAG, "[HidHandleMessage] MR - onNoCoord()::Discard event");
							} else {
								// Reasons 0 to 4 are forwarded as onNoCoord flags of the same
								// value; 5 and 6 become pen down and pen up, but only inside a
								// session.
								if (reasonCode == (byte) 0x00) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - DECODE FAILED - SEQ:"
													+ toUnsignedShort(seq_num));
									onNoCoord((short) 0, seq_num);
								} else if (reasonCode == (byte) 0x01) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - LOCKED SEGMENT - SEQ:"
													+ toUnsignedShort(seq_num));
									onNoCoord((short) 1, seq_num);
								} else if (reasonCode == (byte) 0x02) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - NON ANOTO PAPER - SEQ:"
													+ toUnsignedShort(seq_num));
									onNoCoord((short) 2, seq_num);
								} else if (reasonCode == (byte) 0x03) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - FRAME SKIPPED - SEQ:"
													+ toUnsignedShort(seq_num));
									onNoCoord((short) 3, seq_num);
								} else if (reasonCode == (byte) 0x04) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - CAMERA RESTARTED - SEQ:"
													+ toUnsignedShort(seq_num));
									onNoCoord((short) 4, seq_num);
								} else if (reasonCode == (byte) 0x05) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - pen down - SEQ:"
													+ toUnsignedShort(seq_num));
                                    if(m_bNewSession == true)
                                        onPendown(seq_num);
                                    
								} else if (reasonCode == (byte) 0x06) {
									LOG.d(TAG,
											"[HidHandleMessage] MR - pen up - SEQ:"
													+ toUnsignedShort(seq_num));
                                    if(m_bNewSession == true)
                                        onPenup(seq_num);
								}
								// The counter also advances for reason codes above 6, which
								// produce no callback.
								advanceSeqNumber();
							}
							break;
						}

						// An unknown entry id makes the rest of the report unparseable. Adding
						// nbrBytes pushes the index past the end, so the loop stops after
						// advancing the counter once.
						default:
							Log.e(TAG,  
									"[HidHandleMessage] +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
							Log.e(TAG,  
									"[HidHandleMessage] MULTI_REPORT::UNKNOWN ID : " + reasonCode + " PacketSize: " + nbrBytes);
							Log.e(TAG,  
									"[HidHandleMessage] Input Data dump :" +	getHexString(data, 0, nbrBytes));
							Log.e(TAG,  
									"[HidHandleMessage] +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
							multiindex += nbrBytes;
							
							advanceSeqNumber();
							break;
						} // End of Switch
                        // Pauses one millisecond between entries, so a long report takes at least
                        // that many milliseconds per entry.
                        Thread.sleep(1);
                    }  // End of While 
                }  // End of Else
				break;
            }

			case REPORT_ID_MULTI_POSITION: {
				// This report keeps its length in the second payload byte, and its entries begin
				// three bytes after that.
				int nbrBytes = Math.min(data[offset + 1], data.length);	// total size of data
				int multiindex = offset + 4;		// first entry follows the header

				while (multiindex < nbrBytes) {
					byte header = data[multiindex];
					// The top three bits give the entry type. The (byte) cast on 0x80 is needed
					// because the masked value is a signed byte (-128), not the int 128.
					byte entryType = (byte) (header & 0xE0);

					if (entryType == (byte) 0x80) {
						// pen event entry
						multiindex++;
						// A pen event entry is two bytes. Low bits equal to 6 raise onPenup with
						// sequence 0, without the session check used elsewhere.
						if ((byte) (header & 0x1F) == 6) {
							onPenup((byte) 0);
						}
						multiindex++;
					} else if (entryType == 0x20) {
						// absolute position entry, kept as base for the relative entries
						if (multiindex + 10 > data.length) {
							// A truncated absolute entry (fewer than 10 bytes left) ends the whole
							// loop.
							break;
						}
						multiindex++;
						// In this report the force is the header's low five bits, used directly
						// without utilForceAdjust.
						byte force = (byte) (header & 0x1F);

						byte[] X = {data[multiindex],data[multiindex+1],data[multiindex+2],data[multiindex+3]};
						multiindex += 4;
						// The raw values are stored so that later relative entries can add their
						// deltas to them.
						baseX = (int) toint(X);

						byte[] Y = {data[multiindex],data[multiindex+1],data[multiindex+2],data[multiindex+3]};
						multiindex += 4;
						baseY = (int) toint(Y);

						byte seq_num = data[multiindex];
						multiindex += 1;

						long physX = toUnsignedLong(baseX);
						this.frac_x = (int)(physX & 0x07);
						// frac_y copies frac_x, and the onCoord calls in this report pass
						// coordinates without the fraction. No sequence check or counter advance
						// happens in this report.
						this.frac_y = this.frac_x;

						if (patPhysical2Logical(physX >> 3, toUnsignedLong(baseY) >> 3, 0) < 0) {
							LOG.e(TAG, "[HidHandleMessage] Not supported pattern-3");
							return;
						}
						onCoord(System.currentTimeMillis(), oullPage, (short) (ousLogicalX << 3),
								(short) (ousLogicalY << 3), force, seq_num);
					} else if (entryType == 0x40) {
						// position relative to the last absolute entry
						if (multiindex + 6 > data.length) {
							// A relative entry needs 6 bytes: header, two X bytes, two Y bytes and
							// a sequence byte.
							break;
						}
						multiindex++;
						byte force = (byte) (header & 0x1F);

						byte[] dX = {data[multiindex], data[multiindex+1], 0, 0};
						multiindex += 2;
						// The (short) cast sign-extends the 16-bit delta: bytes 0xF0, 0xFF give
						// 65520, which becomes -16.
						short deltaX = (short) toint(dX);

						byte[] dY = {data[multiindex], data[multiindex+1], 0, 0};
						multiindex += 2;
						short deltaY = (short) toint(dY);

						byte seq_num = data[multiindex];
						multiindex += 1;

						// The delta applies to the last absolute position. A base of 1000 and a
						// delta of -16 give 984 before the fraction split.
						long physX = toUnsignedLong(baseX) + deltaX;
						long physY = toUnsignedLong(baseY) + deltaY;
						this.frac_x = (int)(physX & 0x07);
						this.frac_y = this.frac_x;

						if (patPhysical2Logical(physX >> 3, physY >> 3, 0) < 0) {
							LOG.e(TAG, "[HidHandleMessage] Not supported pattern-4");
							return;
						}
						onCoord(System.currentTimeMillis(), oullPage, (short) (ousLogicalX << 3),
								(short) (ousLogicalY << 3), force, seq_num);
					} else {
						// Any other entry type stops parsing the rest of this report.
						break;
					}
					Thread.sleep(1);
				}
				break;
			}

			case REPORT_ID_DEVICE_POSITION: {
				// Position data before device info has no serial for onNewSession, so a reset is
				// sent and the report is dropped.
				if (deviceInfoReceived == false) {
					android.util.Log.e(TAG, "[HidHandleMessage] Request PenInfo sent.....");
					sendReset();	// Process same as Reset
					break;
			    }

		    	// x, y pixel position
				byte[] X = {data[index+offset],data[index+offset+1],data[index+offset+2],data[index+offset+3]};
				index += 4;
				
				byte[] Y = {data[index+offset],data[index+offset+1],data[index+offset+2],data[index+offset+3]};
				index += 4;
				
				long physX = toUnsignedLong((int)toint(X));
				long physY = toUnsignedLong((int)toint(Y));		
				
				this.frac_x = (int)(physX & 0x07);
				this.frac_y = (int)(physY & 0x07);

				physX = physX >> 3;
				physY = physY >> 3;

				if (patPhysical2Logical(physX , physY, 0) < 0) {
					LOG.e(TAG, "[HidHandleMessage] Not supported pattern-1");
					break;
				}

				short FSR = 0;
				byte force = 0;
				
				FSR |= data[index+offset] & 0x00FF;
				force = utilForceAdjust((byte) FSR);
				index += 1;
				
				byte seq_num = data[index+offset];
				index += 1;
				
				LOG.e(TAG, "[HidHandleMessage] SR - DUMP Length: "
						+ data.length
						+ ":"
						+ getHexString(data, 0,
								data.length));

				LOG.d(TAG, "[HidHandleMessage] SR - X:"
						+ (ousLogicalX << 3)
						+ " Y:"
						+ (ousLogicalY << 3)
						+ " FSR:" + force + " SEQ:"
						+ toUnsignedShort(seq_num));
				// A mismatch is recorded here, but the session is still opened below even when the
				// coordinate is then discarded.
				seqMismatched = checkSeqMismatch(seq_num);
				LOG.d(TAG, "[HidHandleMessage:CMLog] bTimetoSendNewSession ?? "+m_bNewSession);
				if (m_bNewSession == false) {
					LOG.d(TAG, "[HidHandleMessage:CMLog] onNewSession:INPUT_REPORT_ID_DEVICE_POSITION");
					onNewSession(System.currentTimeMillis(),
							vendorId, productId,
							penSerial.toString());
					LOG.d(TAG, "[HidHandleMessage:CMLog] onNewSession: vid = "
							+ vendorId
							+ " : pid = "
							+ productId
							+ " : serial = "
							+ penSerial.toString());
					m_bNewSession = true;
				} else {
					LOG.d(TAG, "[HidHandleMessage:CMLog] Don't send NewSession since bTimetoSendNewSession is false");
				}

				if (seqMismatched && ignoreSeqCheck == false) {
					LOG.i(TAG,
							"[HidHandleMessage] SR - onCoord()::Discard event");
				}
				else {
					onCoord(System.currentTimeMillis(),
							oullPage, (short) (ousLogicalX << 3 | this.frac_x),
							(short) (ousLogicalY << 3 | this.frac_y),
							force,
							seq_num);
					advanceSeqNumber();
				}
				break;
			}
			case REPORT_ID_NO_POSITION: {
				// No Position Report - Not valid data
				LOG.d(TAG, "[HidHandleMessage] NO POSITION REPORT <<<<< " + getHexString(data, 0, 1) + getHexString(data, 1, 2));
				

				// Cleared only for reason codes outside 0 to 6, which are skipped after advancing
				// the counter.
				boolean no_position_event = true;
				
				// Unlike the multi-report form, the reason byte is used unmasked.
				byte EReasonCode = data[index+offset];
				index += 1;

				byte seq_num = data[index+offset];
				index += 1;
				
				if(EReasonCode == (byte) 0x00) {
					LOG.e(TAG, "[HidHandleMessage] SR - DECODE FAILED - SEQ:" + toUnsignedShort(seq_num));
				} else if(EReasonCode == (byte) 0x01) {
					LOG.e(TAG, "[HidHandleMessage] SR - LOCKED SEGMENT - SEQ:" + toUnsignedShort(seq_num));
				} else if(EReasonCode == (byte) 0x02) {
					LOG.e(TAG, "[HidHandleMessage] SR - NON ANOTO PAPER - SEQ:" + toUnsignedShort(seq_num)); 
				} else if(EReasonCode == (byte) 0x03) {
					LOG.e(TAG, "[HidHandleMessage] SR - FRAME SKIPPED - SEQ:" + toUnsignedShort(seq_num));
				} else if(EReasonCode == (byte) 0x04) {
					LOG.e(TAG, "[HidHandleMessage] SR - CAMERA RESTARTED - SEQ:" + toUnsignedShort(seq_num));
				} else if(EReasonCode == (byte) 0x05) {
					LOG.d(TAG, "[HidHandleMessage] SR - PEN DOWN - SEQ:" + toUnsignedShort(seq_num));
				} else if(EReasonCode == (byte) 0x06) {
					LOG.d(TAG, "[HidHandleMessage] SR - PEN UP - SEQ:" + toUnsignedShort(seq_num));
				} else {
					LOG.d(TAG, "[HidHandleMessage] SR - Unknown - SEQ:" + toUnsignedShort(seq_num));
					// Invalid Data
					no_position_event = false;
				}
				seqMismatched = checkSeqMismatch(seq_num);

				if (no_position_event == false) {
					Log.e(TAG, "[HidHandleMessage] SR - Invalid Packet so skipped!!!!!!!!!!!!");
					advanceSeqNumber();
					break;
				}

				// A mismatched no-position report still raises onPenup, without the session check,
				// and leaves the expected number unchanged.
				if (seqMismatched && ignoreSeqCheck == false) {
					onPenup(seq_num);

					LOG.i(TAG,
							"[HidHandleMessage] SR - onNoCoord()::Discard event");
					break;
				}

                if(EReasonCode == (byte) 0x00) {
                        onNoCoord((short) 0, seq_num);
                } else if(EReasonCode == (byte) 0x01) {
                        onNoCoord((short) 1, seq_num);
                } else if(EReasonCode == (byte) 0x02) {
                        onNoCoord((short) 2, seq_num);
                } else if(EReasonCode == (byte) 0x03) {
                        onNoCoord((short) 3, seq_num);
                } else if(EReasonCode == (byte) 0x04) {
                        onNoCoord((short) 4, seq_num);
                } else if(EReasonCode == (byte) 0x05) {
                     if(m_bNewSession == true)
                        onPendown(seq_num);
                } else if(EReasonCode == (byte) 0x06) {
                     if(m_bNewSession == true)
                         onPenup(seq_num);
                }
				advanceSeqNumber();

				break;
			}
			case REPORT_ID_DEVICE_REQUEST: {
				android.util.Log.e(TAG, "[HidHandleMessage] INPUT_REPORT_ID_DEVICE_REQUEST");
				// The first payload byte selects the request: 0 is RTS and 1 is an acknowledgement
				// request.
				byte request_to_send_id = data[0+offset];

				if (REQUEST_ID_RTS == request_to_send_id) {
					android.util.Log.d(TAG, "[HidHandleMessage] INPUT_REPORT_ID_DEVICE_REQUEST_ID_REQUEST_TO_SEND");

					byte next_seq_number = data[1+offset];
					
					Log.d(TAG, "[HidHandleMessage:Startup] Got RTS: #Param1(Next Sequence Num) : "+ toUnsignedShort(next_seq_number));
					
					// Need to maintain the next_seq_number
					nextSeqNumber = next_seq_number;
					// From here on, every incoming event is checked against this device-supplied
					// value.
					LOG.e(TAG,
							"[SDK_601][CYH] reset_seq_number] next seq num --------> "
									+ toUnsignedShort(nextSeqNumber));

					// Trace with retryCount at 10: each RTS without device info sends a request
					// and decrements, so 11 requests go out and the count reaches -1. The twelfth
					// such RTS resets the count to 10 and throws.
					if (deviceInfoReceived == false && retryCount >= 0) {
						Log.d(TAG, "[HidHandleMessage:Startup] Request PenInfo sent.....");
						try {
							sendPenInfoRequest();
						} catch (Exception e) {
							Log.e(TAG, "[HidHandleMessage:Startup] Exception @ request PenInfo " + e.getMessage());
						} 
						retryCount--;
					} else if (retryCount < 0) {
						Log.e(TAG, "[HidHandleMessage:Startup] Max retry to send PenInfo request...something problem in usb port");
						retryCount = 10;
						throw new Exception("Abnormal USB State");
					} else {
						Log.d(TAG, "[HidHandleMessage:Startup] CTS sent.....");
						// CTS is granted only once device info is known; while it is missing, the
						// RTS is answered with a pen-info request instead.
						if (pgcStarted == false) {
							sendCts(data);
						} else {
							sendPgcCts(data);
						}
					}	
					
				} else if (REQUEST_ID_ACK_REQUEST == request_to_send_id) {
					// The device reports the range of sequence numbers it wants acknowledged; only
					// the last one is compared and echoed back.
					byte first_seq_num = data[1+offset];
					byte last_seq_num = data[2+offset]; 
					
					LOG.d(TAG, "[HidHandleMessage:Seq] ACK REQUEST - First: "+ toUnsignedShort(first_seq_num) + " Last: "+ toUnsignedShort(last_seq_num) + " Next: " + toUnsignedShort(nextSeqNumber));
					
					// The host's last accepted number is one below the expected one. With
					// nextSeqNumber 0 this is -1, shown as 255, so a last_seq_num of 255 gets an
					// ACK.
					final byte currentSequenceNumber = (byte)(nextSeqNumber - 1);
					LOG.d( TAG, "[HidHandleMessage:Seq] Current Sequence : " + toUnsignedShort(currentSequenceNumber));

					boolean isAck = true;

					if  ((!ignoreSeqCheck) && (currentSequenceNumber != last_seq_num)) { 
						LOG.e(TAG, "[HidHandleMessage:Seq:Control] !!!!!! Set NACK : "
										+ "CurrentSeq: " + toUnsignedShort(currentSequenceNumber)
										+ " NextSeq: " + toUnsignedShort(nextSeqNumber)
										+ " LastSeq: " + toUnsignedShort(last_seq_num));
						isAck = false;
					}
					

					// Without device info the reply is always a NACK, sent after a fresh pen-info
					// request.
					if (deviceInfoReceived == false) {
						android.util.Log.e(TAG, "[HidHandleMessage:Startup] Request PenInfo sent.....");
						sendPenInfoRequest();
						
						android.util.Log.e(TAG, "[HidHandleMessage:Startup] Request HostSeqAck sent.....");
						sendHostSeqAck(false, last_seq_num);
					} else {
						android.util.Log.e(TAG, "[HidHandleMessage:Startup] Request HostSeqAck sent.....");
						sendHostSeqAck(isAck, last_seq_num);	
					}
					
					// This path never decrements retryCount, so it throws only after the RTS path
					// has already driven the count below zero.
					if (retryCount < 0) {
						Log.e( TAG, "[HidHandleMessage:Startup] Max retry to send PenInfo request...something problem in usb port" );
						retryCount = 10;
						throw new Exception("Abnormal USB State"); 
					}
				}
				break;
			}
			default:
				android.util.Log.e(TAG, "[HidHandleMessage] Invalid HID Report type =========================>" + (int) hidCode);
				Thread.sleep(1);
				break;
		}
	} 

	/**
	 * Default does nothing, so USB pen types send nothing unless a subclass overrides this with a
	 * real write of the first bufferSize bytes.
	 */
	protected void usbWriteReport(byte[] buffer, int bufferSize) {}
	
	/**
	 * Bluetooth transport hook. Senders pass the shared outBuffer with offset 0 and a size of
	 * three or four bytes.
	 */
	protected abstract void onSendBluetoothData(byte[] buffer, int offset, int size);


	/**
	 * Callbacks raised from HidHandleMessage. Their int return values are ignored by every call
	 * site in this class.
	 */
	public abstract int onPenup(byte sequenceNum);

	public abstract int onPendown(byte sequenceNum);
	public abstract int onDisconnected();
	public abstract int onBatteryStatusUpdated(byte batteryPercent);
	public abstract int onNewSession(long timeMsec, int vendorId,
			int productId, String penSerial);

	public abstract int onCoord(long timeMsec, long pageId, short x, short y,
			byte force, byte sequenceNum);

	public abstract int onNoCoord(short flags, byte sequenceNum);

	/**
	 * Hook invoked with every report before dispatch; the default does nothing.
	 */
	public void print_buffer(PGPen.PEN_TYPE penType, byte hidCode, byte HID_report_id, byte[] data) throws Exception {}

	/**
	 * Requests a battery event, whose reply arrives as a device event with code 0x0F. TDN_101 has
	 * no request and only logs; an unknown pen type sends nothing.
	 */
	public void outputReportBatteryInfo() throws IOException {
		LOG.d(TAG, "[SDK_601]outputReportBatteryInfo] BATTERY INFO REQ.....");
		if (m_penType == PGPen.PEN_TYPE.ADP_601) {
	    	outBuffer[0] = 'R';
	    	outBuffer[1] = USB_OUTPUT_REPORT_ID;
	    	outBuffer[2] = (byte) 0x04;
	    	onSendBluetoothData(outBuffer, 0 , 3);
    	} else if (m_penType == PGPen.PEN_TYPE.PGD_601) {
	    	outBuffer[0] = USB_OUTPUT_REPORT_ID;
			outBuffer[1] = (byte) 0x04;
			usbWriteReport(outBuffer, 2);
		} else if (m_penType == PGPen.PEN_TYPE.TDN_101) {
			Log.d(TAG, "[SDK_601]outputReportBatteryInfo] USB pen doesn't have this feature!!!");
		}
	}

	/**
	 * Maps a raw reading to 0..126, where a lower reading means more force. Readings above 159
	 * give 0. For example, 0 gives 160 * 0.7875 = 126; 100 gives 47.25 + 0.5, truncated to 47; 159
	 * gives 1.
	 */
	protected byte utilForceAdjust(byte fsr) { 
		float value;
		if ((short) (0xFF & fsr) > 159) {
			value = 0;
		} else {
			value = (float) ((160 - (short) (0x00FF & fsr)) * 0.7875);
		}

		return (byte) (value + 0.5);
	}

	/**
	 * bufLen is an end index, not a count: getHexString(data, 1, 2) prints only byte 1. Each byte
	 * becomes two lowercase hex digits followed by a space.
	 */
	public String getHexString(byte[] buffer, int offset, int bufLen) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < bufLen; i++) {
			if ((buffer[i] & 0xFF) < 16)
				sb.append("0");

			sb.append(Integer.toHexString(buffer[i] & 0xFF));
			sb.append(" ");
		}

		return sb.toString();
	}

	/**
	 * Built lazily on first call and then reused. Maps each handled report id to a fixed integer;
	 * 0x0B maps to 35, for example.
	 */
	protected Hashtable<Byte, Integer> getSupportedReportCodes() {
		if (this.supportedReportCodes == null) {
			this.supportedReportCodes = new Hashtable<Byte, Integer>();
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_MULTI_REPORT), Integer.valueOf(35));
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_DEVICE_EVENT), Integer.valueOf(3));
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_DEVICE_INFO), Integer.valueOf(25));
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_DEVICE_REQUEST), Integer.valueOf(4));
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_DEVICE_POSITION), Integer.valueOf(11));
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_NO_POSITION), Integer.valueOf(3));
			this.supportedReportCodes.put(Byte.valueOf(REPORT_ID_MULTI_POSITION), Integer.valueOf(46));
		}

		return this.supportedReportCodes;
	}
	
	/**
	 * Must be called before reports are handled, since the pen type selects the payload offset and
	 * the framing of every reply. The expected sequence number is not reset here; the next RTS
	 * sets it.
	 */
	public void initialize(PGPen.PEN_TYPE penType)
	{
		Log.d(TAG, "[CMLog] ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		Log.d(TAG, "[CMLog] initialize() Enter ");
		Log.d(TAG, "[CMLog] ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		m_penType = penType;
		deviceInfoReceived = false;
		seqMismatched = false;
		m_bNewSession = false;
		retryCount = 10;
	}
	
	/**
	 * Makes the next delivered position raise onNewSession again; until then, pen down and pen up
	 * callbacks are suppressed.
	 */
	public void resetNewSession()
	{
		LOG.d(TAG, "[PGPenService:CMLog] reset the newSession flag()");
		m_bNewSession = false;
	}
	
	/**
	 * Each segment spans 2^23 units on each axis, with 48 segments per row. Example: phyX = 3·2^23
	 * + 5000 and phyY = 2^23 + 3000 give segment 1·48 + 3 = 51. If that segment resolves to 32
	 * pages of 2164 × 2852, then pageY = 1, pageX = 5000 / 69248 = 0, pageNo = 5000 / 2164 = 2,
	 * logical X = 672 and logical Y = 148.
	 */
	public int patPhysical2Logical(long phyX, long phyY, long section) {
		long segmentX = phyX >> 23;
		long segmentY = phyY >> 23;
		long segmentIndex = segmentY * 48 + segmentX;
		long logicalX = phyX & 0x007FFFFF;
		long logicalY = phyY & 0x007FFFFF;

		if (lookupPageInfo((int) section, (int) segmentIndex) == false) {
			oullPage = 0;
			ousLogicalX = 0;
			ousLogicalY = 0;
			// On failure the outputs are zeroed and -2 is returned; callers test only for a
			// negative result.
			return -2;
		}

		long nbrPages = olNbrPages;
		long pageWidth = olPageWidth;
		long pageHeight = olPageHeight;

		long pageY = logicalY / pageHeight;
		long pageX = logicalX / (nbrPages * pageWidth);
		long remainderX = logicalX - nbrPages * pageX * pageWidth;
		long pageNo = remainderX / pageWidth;

		// Bit layout: section from bit 52, segment index in bits 40 to 51, pageY from bit 24,
		// pageX in bits 12 to 23 and page number in bits 0 to 11. For the example above this is
		// (51 << 40) | (1 << 24) | 2.
		oullPage = (section << 52) | (segmentIndex << 40) | (pageY << 24)
						| (pageX << 12) | pageNo;
		ousLogicalX = (int) (remainderX - pageWidth * pageNo);
		ousLogicalY = (int) (logicalY - pageHeight * pageY);

		return 0;
	}
}
