/*
 * Decodes framed packets from a pen over BLE into listener callbacks while keeping the pen's
 * sequence-number handshake. parserStreamingPacket strips the three-byte header and hands the
 * payload to a handler chosen by the type byte. Coordinate, no-coordinate and up/down handlers
 * pass each sequence number through checkSequenceNumber; command messages go to HandlerDevMessage,
 * which also answers the pen's ACK requests. Handlers build small argument objects that
 * NotifyPenEvent or NotifyConnection unpack onto OnPenDataListener. Setup runs RTS, then a pen
 * info request, then pen info, which sends CTS once and reports the session; subclasses supply the
 * transport through sendHostMessage, and a test thread can feed synthetic strokes instead.
 */
package com.rallavio.lib.streaming;

import com.rallavio.lib.data.pen.PenSerial;
import com.rallavio.lib.log.LOG;
import com.rallavio.lib.util.ByteUtils;
import com.rallavio.lib.util.PGUtils;
import com.rallavio.lib.util.pageaddress.PageAddress;
import com.rallavio.sdk.pen.PenCommand;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds all protocol state for one pen link, except the sequence fields declared static near the
 * end, which every instance shares.
 */
@SuppressWarnings("unchecked")
public abstract class PGPenInterface {

	private static final String TAG = "PGPenInterface";

	private static final boolean D = false;

	/**
	 * Type codes read from packet[1] of each incoming frame; parserStreamingPacket dispatches on
	 * COMMAND, EVENT, POSITION, NO_POSITION, PEN_INFO and MULTI_POSITION.
	 */
	public final static byte DEV_MESSAGE_COMMAND					= (byte) 0x10; 
	public final static byte DEV_MESSAGE_EVENT						= (byte) 0x11;
	public final static byte DEV_MESSAGE_POSITION					= (byte) 0x12;
	public final static byte DEV_MESSAGE_NO_POSITION				= (byte) 0x13;
	public final static byte DEV_MESSAGE_PEN_INFO					= (byte) 0x14;
	public final static byte DEV_MESSAGE_PEN_INFO_EXT				= (byte) 0x15;	
	public final static byte DEV_MESSAGE_MULTI_POSITION				= (byte) 0x16;		
	
	/**
	 * Pen operating modes as carried in the first parameter of an RTS message; LOW_LATENCY makes
	 * checkSequenceNumber accept every packet without tracking sequence numbers.
	 */
	public final static byte DEV_PARAM_OPMODE_RELIABLE				= (byte) 0x00;
	public final static byte DEV_PARAM_OPMODE_LOW_LATENCY			= (byte) 0x01;
	public final static byte DEV_PARAM_OPMODE_RESERVED2				= (byte) 0x02;
	public final static byte DEV_PARAM_OPMODE_OTA					= (byte) 0x07;
	
	/**
	 * Values for the sleep notification response: NotifyPenEvent compares the first three with its
	 * value byte, and compares ENABLED with its param byte to report the status as a boolean.
	 */
	public final static byte DEV_PARAM_SLEEP_NOTIFICATION			= (byte) 0x00;
	public final static byte DEV_PARAM_SLEEP_NOTICONTROL_RSP		= (byte) 0x01;
	public final static byte DEV_PARAM_SLEEP_NOTICONTROL_STATUS		= (byte) 0x02;
	public final static byte DEV_PARAM_SLEEP_NOTI_DISABLED			= (byte) 0x00;
	public final static byte DEV_PARAM_SLEEP_NOTI_ENABLED			= (byte) 0x01;
	public final static byte DEV_PARAM_SLEEP_NOTI_ERROR				= (byte) 0xcc;
	
	public final static byte HOST_MESSAGE_COMMAND					= (byte) 0x10;
	public final static byte HOST_MESSAGE_OTA						= (byte) 0x30;

	/**
	 * Parameter of the CTS message that HandlerDeviceInfo sends once per session; SUSPEND is
	 * chosen when mbCTSParamPaused is set, OK otherwise.
	 */
	public final static byte HOST_PARAM_CTS_OK 						= (byte) 0x00;	// Clear to send
	public final static byte HOST_PARAM_CTS_RESET					= (byte) 0x01;
	public final static byte HOST_PARAM_CTS_SUSPEND					= (byte) 0x02;

	public final static byte HOST_PARAM_OPMODE_RELIABLE				= (byte) 0x00;
	public final static byte HOST_PARAM_OPMODE_LOW_LANTENCY			= (byte) 0x01;
	public final static byte HOST_PARAM_OPMODE_RESERVED2			= (byte) 0x02;
	public final static byte HOST_PARAM_OPMODE_RESERVED3			= (byte) 0x03;
	public final static byte HOST_PARAM_OPMODE_RESERVED4			= (byte) 0x04;
	public final static byte HOST_PARAM_OPMODE_RESERVED5			= (byte) 0x05;
	public final static byte HOST_PARAM_OPMODE_RESERVED6			= (byte) 0x06;
	public final static byte HOST_PARAM_OPMODE_OTA					= (byte) 0x07;

	public final static byte HOST_PARAM_HOVER_DISABLED				= (byte) 0x00;
	public final static byte HOST_PARAM_HOVER_ENABLED				= (byte) 0x01;

	/**
	 * NotifyPenEvent reports a flow control response whose value equals SUSPEND as paused and any
	 * other value as resumed.
	 */
	public final static byte HOST_PARAM_FLOW_CTRL_SUSPEND			= (byte) 0x00;
	public final static byte HOST_PARAM_FLOW_CTRL_RESUME			= (byte) 0x01;

	public final static byte HOST_PARAM_NULL						= (byte) 0x00;
	
	public static final byte HOST_PARAM_SOUND_GET					= (byte) 0x00;// Get Sound Status
	public final static byte HOST_PARAM_SOUND_OFF					= (byte) 0x00;
	public final static byte HOST_PARAM_SOUND_ON					= (byte) 0x01;
	public final static byte HOST_PARAM_SOUND_SLEEP					= (byte) 0x02;
	public final static byte HOST_PARAM_SOUND_ALL					= (byte) 0x01;

	public static final byte HOST_PARAM_SLEEP_GET					= (byte) 0x00;
	public static final byte HOST_PARAM_SLEEP_DISABLE				= (byte) 0x00;
	public static final byte HOST_PARAM_SLEEP_ENABLE				= (byte) 0x01;
	public static final byte HOST_PARAM_SLEEP_CONTROL_ERROR			= (byte) 0xcc; 
	
	public static final byte HOST_PARAM_SLEEP_SET_DISABLE			= (byte) 0x10; // Set Disabled Sleep control
	public final static byte HOST_PARAM_SLEEP_SET_ENABLE			= (byte) 0x11;
	
	public static final byte HOST_PARAM_CONNECTION_NOTI_GET			= (byte) 0x00;
	public static final byte HOST_PARAM_CONNECTION_NOTI_DISABLE		= (byte) 0x00;
	public static final byte HOST_PARAM_CONNECTION_NOTI_ENABLE		= (byte) 0x01;
	
	public static final byte HOST_PARAM_CONNECTION_NOTI_SET_DISABLE	= (byte) 0x10; // Set Disabled  connection Alarm
	public static final byte HOST_PARAM_CONNECTION_NOTI_SET_ENABLE	= (byte) 0x11;
	
	public static final byte HOST_PARAM_SLEEP_NOTI_CONFIRM_POSTPONE = (byte) 0x00;
	public static final byte HOST_PARAM_SLEEP_NOTI_CONFIRM_OK 		= (byte) 0x01;
	
	public static final byte HOST_PARAM_SLEEP_NOTI_CONTROL 			= (byte) 0x01;
	public static final byte HOST_PARAM_SLEEP_NOTI_GET 				= (byte) 0x02;
	public static final byte HOST_PARAM_SLEEP_NOTI_ENABLE 			= (byte) 0x01;
	public static final byte HOST_PARAM_SLEEP_NOTI_DISABLE 			= (byte) 0x00;
	
	public static final byte HOST_PARAM_SLEEP_NOTI_CONFIRM 			= (byte) 0x00;

	/**
	 * Command ids of device command messages, looked up by ordinal in GetSctCommand, so an entry's
	 * position is its wire value: inserting or reordering entries shifts every id after it.
	 * RHC_DEV_UNKNOWN is the fallback for ids outside the table.
	 */
	public enum DevMessageParamId {
		DEV_PARAMID_RTS,
		DEV_PARAMID_ACK,
		DEV_PARAMID_BATINFO_RSP,
		DEV_PARAMID_MEM_INFO_RSP,
		DEV_PARAMID_UNUSED_1,
		DEV_PARAMID_UNUSED_2,
		DEV_PARAMID_OP_MODE_RSP,
		DEV_PARAMID_ERASE_ALL_RSP,
		DEV_PARAMID_HOVER_MODE_RSP,
		DEV_PARAMID_UNUSED_3,
		DEV_PARAMID_FLOW_CONTROL_RSP,
		DEV_PARAMID_UNUSED_4,
		DEV_PARAMID_UNUSED_5,
		DEV_PARAMID_SOUND_CONTROL_RSP,
		DEV_PARAMID_IDLE_SLEEP_CONTROL_RSP,
		DEV_PARAMID_CONNECTION_SLEEP_CONTROL_RSP,
		DEV_PARAMID_UNDEFINED3,
		DEV_PARAMID_UNDEFINED4,
		DEV_PARAMID_NOCONNECTION_ERROR_NOTI_RSP,
		DEV_PARAMID_SLEEP_NOTI_CONTROL_RSP,		
		RHC_DEV_UNKNOWN
	};
	
	/**
	 * Host command ids go out as the ordinal of each constant in the first payload byte, so this
	 * order fixes the wire numbering; for example HOST_PARAMID_PEN_INFO_REQ is sent as 5.
	 */
	public enum HostMessageParamId {
		HOST_PARAMID_CTS,
		HOST_PARAMID_ACK_RSP,
		HOST_PARAMID_NAK_RSP,
		HOST_PARAMID_BAT_INFO_REQ,
		HOST_PARAMID_MEM_INFO_REQ,
		HOST_PARAMID_PEN_INFO_REQ,
		HOST_PARAMID_OP_MODE_REQ,
		HOST_PARAMID_ERASE_MEM_REQ,
		HOST_PARAMID_HOVER_ENABLE_REQ,
		HOST_PARAMID_PEN_EXT_INFO_REQ,
		HOST_PARAMID_FLOW_CTRL_REQ,
		HOST_PARAMID_UNDEFINED1,
		HOST_PARAMID_UNDEFINED2,
		HOST_PARAMID_SOUND_CONTROL_REQ,
		HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ,		
		HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ,
		HOST_PARAMID_UNDEFINED3,
		HOST_PARAMID_UNDEFINED4,
		HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ,
		HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ,		
	};
	
	/**
	 * Maps a command byte to its enum by array index; a negative byte, or one beyond the table,
	 * throws and yields RHC_DEV_UNKNOWN. RHC_DEV_UNKNOWN itself sits at index 20, so a byte of 20
	 * also resolves to it, and ids 0 to 19 are the only ones recognised.
	 */
	protected DevMessageParamId GetSctCommand( byte paramId ) {
		DevMessageParamId eCommand;

		try {
			eCommand = DevMessageParamId.values()[ paramId ];
		} catch ( Exception e ) {
			eCommand = DevMessageParamId.RHC_DEV_UNKNOWN;
		}
		return eCommand;
	}

	/**
	 * Event types carried in stream[0] of up/down packets; EVENT_PEN_UP is also used for the
	 * synthetic pen-up sent after a sequence miss.
	 */
	final short EVENT_PEN_DOWN = 5;
	final short EVENT_PEN_UP = 6;

	/**
	 * Decodes a coordinate payload of at least 14 bytes: bytes 0-7 page address, 8-9 X, 10-11 Y,
	 * all little-endian, then force at 12 and sequence at 13. The bytes are copied reversed into a
	 * big-endian ByteBuffer so that getLong and getShort read them; for example, X bytes 0x2C 0x01
	 * become 0x012C = 300. Shorter payloads are dropped.
	 */
	protected void HandlerCoordinate( byte[] stream ) {
		short px, py;
		long pageAddress;
		byte force, sequence;

		if ( stream == null || stream.length < 14 )
			return;

		ByteBuffer buffer = ByteBuffer.allocate( stream.length );

		// Set the position of read, write in memory.
		((Buffer) buffer).position( 0 );
		buffer.put( stream[7] ); // 0
		buffer.put( stream[6] ); // 1
		buffer.put( stream[5] ); // 2
		buffer.put( stream[4] ); // 3
		buffer.put( stream[3] ); // 4
		buffer.put( stream[2] ); // 5
		buffer.put( stream[1] ); // 6
		buffer.put( stream[0] ); // 7

		buffer.put( stream[9] ); // 8
		buffer.put( stream[8] ); // 9
		buffer.put( stream[11] ); // 10
		buffer.put( stream[10] ); // 11
		
		buffer.put( stream[12] ); // Force Byte

		// Keeps the raw, still little-endian address bytes so that handlerMultiCoordinate, whose
		// packets carry no address, can reuse the address of the latest single coordinate packet.
		System.arraycopy( stream, 0, this.mPrivousPageAddress, 0, 8 );
		
		pageAddress = buffer.getLong( 0 );
		px = buffer.getShort( 8 );
		py = buffer.getShort( 10 );
		force = stream[12];
		sequence = stream[13];
		
		// The result lands in the shared bACK flag, which HandlerDevMessage consults the next time
		// the pen asks for an acknowledgement.
		this.bACK = checkSequenceNumber( 0, sequence );
		
        if ( this.bACK ) {
    		// Coordinates decoded from the pen reach the listener with a timestamp of 0.
    		NotifyPenEvent( NOTIFY_PEN_EVENT.NS_COORDINATE, new NotifyCoordinateArgs( 0, pageAddress, px, py, force, sequence ) );
		} else {
			// mNackCount is 1 only on the first miss after the last accepted packet, so a run of
			// lost packets produces a single synthetic pen-up with sequence 0 to close the open
			// stroke, not one per packet.
			if ( this.mNackCount == 1 ) {
		        // No coordinate.
				NotifyPenEvent( NOTIFY_PEN_EVENT.NS_EVENT, new NotifyPenUpDownArgs( PGPenInterface.this.EVENT_PEN_UP, (byte) 0x00 ) );
			}
		}
	}
	
	/**
	 * Handles command messages: stream[0] is the command id, and stream[1] and stream[2] are its
	 * two parameters. RTS and ACK requests also drive the handshake and sequence state; every
	 * other known response is passed to NotifyPenEvent, and unknown ids are only logged.
	 */
	protected void HandlerDevMessage( byte[] stream ) {
		int nLength = 0;
		
		byte[] ucData = null;
		DevMessageParamId message = null;
		
		if ( stream == null || stream.length == 0 )
			return;
		// Pads short payloads with zero bytes so the branches below can read stream[1] and
		// stream[2] without an index error; a one-byte erase response, for example, becomes {id,
		// 0, 0}.
		if ( stream.length < 3 )
			stream = Arrays.copyOf( stream, 3 );
		
		LOG.e(TAG, "BLE:PROTOCOL: Device Message raw --> " + stream[0]);
		
		message = this.GetSctCommand( stream[0] );
		
		switch ( message ) {
		case DEV_PARAMID_RTS:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <-----------  RTS |  ");

				// We received RTS command before, ignore.
				if ( this.mbGotRTS && this.mbGotPenInfo )
					return;
				
				// Until pen info has also arrived, a repeated RTS is processed again and resends
				// the pen info request; once both flags are set, repeats return early.
				this.mbGotRTS = true;
				
				String message_str;
				// The mode byte also decides in checkSequenceNumber whether sequence numbers are
				// tracked at all; the names chosen below feed only the log, and unknown modes log
				// as RELIABLE.
				this.mPenMode = stream[1];
				
				switch ( this.mPenMode ) {
				case DEV_PARAM_OPMODE_RELIABLE: message_str = "RELIABLE"; break;
				case DEV_PARAM_OPMODE_LOW_LATENCY: message_str = "LOW LATENCY"; break;
				case 0x02: message_str = "STORE"; break;
				case 0x06: message_str = "DOWNLOAD"; break;
				default: message_str = "RELIABLE"; break;
				}
				// stream[2] seeds mCurSeq, the next sequence number expected from the pen, and
				// bACK starts true so that the first ACK request is answered positively if nothing
				// goes missing.
				mCurSeq = stream[2];		
				bACK = true;
				
				LOG.i(TAG, "BLE:DEBUG:RTS: ----------------------------------");
				LOG.i(TAG, "BLE:DEBUG:RTS: ");
				LOG.i(TAG, "BLE:DEBUG:RTS: Pen operation Mode : " + message_str );		
				LOG.i(TAG, "BLE:DEBUG:RTS: Initial SEQ: " + ByteUtils.UNSIGNED16( this.mCurSeq ) );		
				LOG.i(TAG, "BLE:DEBUG:RTS: ");
				LOG.i(TAG, "BLE:DEBUG:RTS: ----------------------------------");
				
				// Reply to pen information request.
				HandlerHostMessage( HostMessageParamId.HOST_PARAMID_PEN_INFO_REQ, (byte) 0, (byte) 0 );				
			}
			break;
		case DEV_PARAMID_ACK:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <-------- ACK REQ |  ");
								
				LOG.i(TAG, "BLE:EVENT - Start SEQ NUM :" + ByteUtils.UNSIGNED16( stream[1] ) );
				LOG.i(TAG, "BLE:EVENT - End   SEQ NUM :" + ByteUtils.UNSIGNED16( stream[2] ) );
				LOG.i(TAG, "BLE:EVENT - Cur   SEQ NUM :" + ByteUtils.UNSIGNED16( mCurSeq ) );
				
				ucData = new byte[3];
				// The pen gives the first and last sequence numbers of a batch. mCurSeq is one
				// past the last accepted packet, so the batch is whole when mCurSeq - 1 equals the
				// last number; the byte cast keeps this true across wrap, e.g. mCurSeq 0 and end
				// 0xFF. A mismatch clears bACK, and a bACK already false from a miss stays false,
				// so either cause leads to a NAK.
				if ( (byte) ( this.mCurSeq - 1 ) != stream[2] )
					this.bACK = false;
				
				if ( this.bACK ) {
					LOG.e(TAG, "BLE:PROTOCOL:    | ACK_RSP --------->|                   |  ");
					ucData[0] = (byte) HostMessageParamId.HOST_PARAMID_ACK_RSP.ordinal();
					ucData[1] = stream[1];
					ucData[2] = stream[2];
					// A good batch clears mErrSeq so that checkSequenceNumber records the next
					// miss afresh.
					mErrSeq = 0;
					nLength = 3;
				} else {
					LOG.e(TAG, "BLE:PROTOCOL:    | NAK_RSP --------->|                   |  ");
					LOG.e(TAG, "BLE:PROTOCOL:    | Expected : " + ByteUtils.UNSIGNED16( mCurSeq ) + " Error Seq: " + ByteUtils.UNSIGNED16( mErrSeq ) );
					ucData[0] = (byte) HostMessageParamId.HOST_PARAMID_NAK_RSP.ordinal();
					ucData[1] = stream[1];
					ucData[2] = stream[2];
					// Rewinds the expected sequence to the batch start, so packets numbered from
					// that start are accepted again after the NAK.
					mCurSeq= stream[1];
					nLength = 3;
					
					LOG.e(TAG, "BLE:DEBUG:SEQ - Reset seq to start seq : " + ByteUtils.UNSIGNED16(mCurSeq) );
				}
			}
			break;
		case DEV_PARAMID_BATINFO_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <----------- BAT_RSP |  ");
				LOG.d( TAG, "BLE:DEBUG:BAT - Batter Capacity : " + stream[1] );
				// Responses with one value pass stream[1]; those with a second parameter also pass
				// stream[2], which NotifyPenEvent reads as param.
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_BATTERY, new NotifyPenCmdRspArgs(stream[1], (byte) 0));
			}
			break;
		case DEV_PARAMID_MEM_INFO_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <----------- MEM_RSP |  ");
				LOG.d( TAG, "BLE:DEBUG:MEM - Memory Fill Level : " + stream[1] );
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_MEMORY, new NotifyPenCmdRspArgs(stream[1], (byte) 0));
			}
			break;
		case DEV_PARAMID_UNUSED_1:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x04) |  ");
			}
			break;
		case DEV_PARAMID_UNUSED_2:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x05) |  ");
			}
			break;
		case DEV_PARAMID_OP_MODE_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <---------- MODE_RSP |  ");
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | [ " + stream[1] + " ] [ " + stream[2] + " ]");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_OPMODE, new NotifyPenCmdRspArgs(stream[1], (byte) 0));
			}
			break;
		case DEV_PARAMID_ERASE_ALL_RSP:
			{	
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------------- ERASE |  ");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_CLEAR_MEMORY, new NotifyPenCmdRspArgs((byte) 0, (byte) 0));
			}
			break;
		case DEV_PARAMID_HOVER_MODE_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ HOVER_RSP(" + stream[1] + ") | ");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_HOVER_MODE, new NotifyPenCmdRspArgs(stream[1], (byte) 0));
			}
			break;
		case DEV_PARAMID_UNUSED_3:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x09) |  ");
			}
			break;
		case DEV_PARAMID_FLOW_CONTROL_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <---------- FLOW_RSP |  ");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_FLOW_CTROL, new NotifyPenCmdRspArgs(stream[1], (byte) 0));
			}
			break;
		case DEV_PARAMID_UNUSED_4:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x0B) |  ");
			}
			break;
		case DEV_PARAMID_UNUSED_5:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x0C) |  ");
			}
			break;
		case DEV_PARAMID_SOUND_CONTROL_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <-------- SOUND CTRL |  ");
				LOG.e( TAG, "BLE:PROTOCOL:    |                   | [ " + stream[1] + " ] [ " + stream[2] + " ]");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_SOUND_CTRL, new NotifyPenCmdRspArgs(stream[1], stream[2]));
				
			}
			break;
		case DEV_PARAMID_IDLE_SLEEP_CONTROL_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <--- IDLE SLEEP CTRL |  ");
				LOG.e( TAG, "BLE:PROTOCOL:    |                   | [ " + stream[1] + " ] [ " + stream[2] + " ]");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_IDLE_SLEEP, new NotifyPenCmdRspArgs( stream[1], stream[2]));
			}
			break;
		case DEV_PARAMID_CONNECTION_SLEEP_CONTROL_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <---- CON SLEEP CTRL |  ");
				LOG.e( TAG, "BLE:PROTOCOL:    |                   | [ " + stream[1] + " ] [ " + stream[2] + " ]");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_CONNECT_SLEEP, new NotifyPenCmdRspArgs( stream[1], stream[2]));
			}
			break;
		case DEV_PARAMID_UNDEFINED3:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x10) |  ");
			}
			break;
		case DEV_PARAMID_UNDEFINED4:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <------ UNUSED(0x11) |  ");
			}
			break;
		case DEV_PARAMID_NOCONNECTION_ERROR_NOTI_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <----- NO CONN ALARM |  ");
				LOG.e( TAG, "BLE:PROTOCOL:    |                   | [ " + stream[1] + " ] [ " + stream[2] + " ]");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_NO_CONNECT_ALARM, new NotifyPenCmdRspArgs( stream[1], stream[2]));
			}
			break;
		case DEV_PARAMID_SLEEP_NOTI_CONTROL_RSP:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    |                   | <-------- SLEEP_NOTI |  ");
				LOG.e( TAG, "BLE:PROTOCOL:    |                   | [ " + stream[1] + " ] [ " + stream[2] + " ]");
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_SLEEP_NOTI, new NotifyPenCmdRspArgs( stream[1], stream[2]));
			}
			break;
				
		default:
			{
				LOG.e(TAG, "BLE:PROTOCOL:   <--------------------- X.UNKNOWN  ");
			}
			break;
		}

		// Only the ACK branch fills ucData, and its reply goes straight to sendHostMessage rather
		// than through HandlerHostMessage.
		if ( nLength > 0 ) {
			sendHostMessage( ucData, (byte) nLength );
		}
		// Every device command message waits 10 ms on the calling thread before returning.
		try {
			Thread.sleep( 10 ); // Give time for a moment.
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * Handles the pen info message. The first one after initializeFlags sends CTS, parses the
	 * payload, reports a new session and waits 100 ms before marking CTS as sent. Every pen info
	 * message, repeats included, then reports the connected state and sets mbGotPenInfo, which
	 * lets HandlerDevMessage ignore further RTS messages.
	 */
	protected void HandlerDeviceInfo( byte[] stream ) {
		LOG.e(TAG, "BLE:PROTOCOL:    |                   |<-------- PEN_INFO |  ");
		
		if ( stream == null || stream.length < 14 )
			return;
		
		if (!mbCTSSent)
		{
			HandlerHostMessage( HostMessageParamId.HOST_PARAMID_CTS, mbCTSParamPaused ? HOST_PARAM_CTS_SUSPEND : HOST_PARAM_CTS_OK, (byte) 0 );

			// parseDeviceInfo takes the reported mode from mPenMode, so it carries whatever the
			// preceding RTS set.
			NotifyPenInfoArgs args = parseDeviceInfo( stream );
			
			NotifyConnection(NOTIFY_CONNECTION.NC_NEW_SESSION, args );
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
			mbCTSSent = true;
		}

		NotifyConnection( NOTIFY_CONNECTION.NC_CONNECT_STATE,
				new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE ) );
		mbGotPenInfo = true;
	}

	/**
	 * Handles a no-coordinate message: stream[0] is a status and stream[1] the sequence, checked
	 * like a coordinate's, so a loss triggers the same single synthetic pen-up.
	 */
	protected void handlerNoCoordinate( byte[] stream ) {
		if ( stream == null || stream.length < 2 )
			return;
		
		this.bACK = checkSequenceNumber( 1, stream[1] );
        if ( this.bACK ) {
        	NotifyPenEvent(NOTIFY_PEN_EVENT.NS_NO_COORDINATE, new NotifyNoCoordArgs(stream[0], stream[1]) );
		} else {
		    if ( this.mNackCount == 1 ) {
				NotifyPenEvent(NOTIFY_PEN_EVENT.NS_EVENT, new NotifyPenUpDownArgs(PGPenInterface.this.EVENT_PEN_UP, (byte) 0x00) );
			}
		}		
	}
	
	/**
	 * Handles pen up/down messages: stream[0] is the event type, which NotifyPenEvent matches
	 * against EVENT_PEN_DOWN and EVENT_PEN_UP, and stream[1] is the sequence.
	 */
	protected void handlerPenupDown( byte[] stream ) {
		if ( stream == null || stream.length < 2 )
			return;
		this.bACK = checkSequenceNumber( stream[0], stream[1] );
        if ( this.bACK ) {
        	NotifyPenEvent(NOTIFY_PEN_EVENT.NS_EVENT, new NotifyPenUpDownArgs(stream[0], stream[1]) );
		} else {		
		    if ( this.mNackCount == 1 ) {
		    	NotifyPenEvent(NOTIFY_PEN_EVENT.NS_EVENT, new NotifyPenUpDownArgs(PGPenInterface.this.EVENT_PEN_UP, (byte) 0x00) );
			}
		}
	}

	/**
	 * Transport hook for every outgoing message built in this class; the payload's first byte is a
	 * HostMessageParamId ordinal, and length counts all payload bytes.
	 */
	protected abstract void sendHostMessage(byte[] message, byte length); 

	/**
	 * Raw little-endian page address bytes of the last single coordinate packet; they stay all
	 * zero until one arrives, so multi-coordinate points decoded before then report address 0.
	 */
	private byte[] mPrivousPageAddress = new byte[8];
	/**
	 * Returns true when a packet carries the expected sequence number, and advances the
	 * expectation. Low latency mode skips tracking, and mbRestSeq makes the next packet's number
	 * the new baseline. On a miss, mErrSeq keeps the first bad number and mNackCount counts
	 * consecutive misses. Example: expecting 5, packets 5, 7, 8 give true (now expecting 6), then
	 * false with mErrSeq 7 and mNackCount 1, then false with mNackCount 2.
	 */
	protected boolean checkSequenceNumber( int nEventType, byte sequence ) {
	    if ( PGPenInterface.this.mPenMode == DEV_PARAM_OPMODE_LOW_LATENCY ) 
	        return true;

	    if ( this.mbRestSeq ) {
	        // Resynchronise to the sequence number of the incoming packet.
	        PGPenInterface.mCurSeq = sequence;
	        this.mbRestSeq = false;
	        bACK = true;
	    }
	    
	    if ( PGPenInterface.mCurSeq == sequence ) {	
	    	// Byte arithmetic wraps 127 to -128 and -1 to 0, so the expected number cycles through
	    	// all 256 values, like the byte it is compared with.
	    	PGPenInterface.mCurSeq++;
	        this.mNackCount = 0;
	        return true;
	    }

	    // Zero serves as unset here; only the first miss since a positive ACK last cleared mErrSeq
	    // is recorded.
	    if ( PGPenInterface.mErrSeq == 0 ) {
	    	PGPenInterface.mErrSeq = sequence;
	    }

	    this.mNackCount++;
	    
		return false;
	}
	
	/**
	 * Validates a frame checksum. packet[2] is the payload length; the bytes from packet[1]
	 * through the end of the payload are summed as an 8-bit value, which must equal the byte right
	 * after the payload; packet[0] is not summed. Example: {x, 0x12, 0x02, 0x10, 0x20, 0x44} sums
	 * 0x12+0x02+0x10+0x20 = 0x44 and passes.
	 */
	public boolean checkCRCBLEPacket( byte[] packet ) {
		byte ucBytes = 0;
		if ( packet == null || packet.length < 3 )
			return false;
		int nSize = packet[2] + 2; // 2는 버퍼의 시작과 크기 모두 포함하기 때문 인덱스를 나타내기 위해서는 2를 빼야 함.
		// nSize + 1 is the index of the checksum byte, which must lie inside the array, otherwise
		// the frame fails.
		if ( nSize < 0 || nSize + 1 >= packet.length )
			return false;
		
		for ( int nCnt = 0; nCnt < nSize; nCnt++ ) {
			ucBytes += packet[nCnt + 1]; 
		}
		return ucBytes == packet[nSize + 1];
	}

	/**
	 * Same check for a frame that starts at offset nEvent inside a larger buffer: the length byte
	 * is at nEvent + 2 and the checksum at nEvent + nSize + 1.
	 */
	protected boolean checkCRCBLEPacket( byte[] packet, int nEvent ) {
		byte ucBytes = 0;
		if ( packet == null || nEvent < 0 || nEvent + 2 >= packet.length )
			return false;
		int nSize = packet[nEvent + 2] + 2; // 2는 버퍼의 시작과 크기 모두 포함하기 때문 인덱스를 나타내기 위해서는 2를 빼야 함.
		if ( nSize < 0 || nEvent + nSize + 1 >= packet.length )
			return false;
		
		for ( int nCnt = 0; nCnt < nSize; nCnt++ ) {
			ucBytes += packet[nEvent + nCnt + 1]; 
		}		
		return ucBytes == packet[nEvent + nSize + 1];
	}	
	
	/**
	 * Coordinate arguments for NS_COORDINATE; as inner classes, these argument types each keep a
	 * reference to the PGPenInterface that created them.
	 */
	protected class NotifyCoordinateArgs extends NotifyPenEventArgs {
		long timeStamp;
		long pageAddress;
		short penX;
		short penY;
		byte force;

		public NotifyCoordinateArgs( long timeStamp, long pageAddress, short penX, short penY, byte force, byte sequence ) {	
			this.timeStamp = timeStamp;
			this.pageAddress = pageAddress;
			this.penX = penX;
			this.penY = penY;
			this.force = force;

			this.sequence = sequence;
		}
	}

	/**
	 * status holds stream[0] of a no-coordinate packet, widened from a byte.
	 */
	protected class NotifyNoCoordArgs extends NotifyPenEventArgs {
		short status;

		public NotifyNoCoordArgs( short status, byte sequence ) {
			this.status = status;

			this.sequence = sequence;
		}
	}

	/**
	 * Pen info for NC_NEW_SESSION; VID and PID keep their raw 16-bit patterns, so values above
	 * 0x7FFF read as negative shorts.
	 */
	protected class NotifyPenInfoArgs extends NotifyConnectArgs {
		public String mPenSerial;
		public short mVid;
		public short mPid;
		public String mFWVersion;
		public byte mMode;

		public NotifyPenInfoArgs( long penSerial, short vid, short pid, String fwVersion, byte mode ) {
			this.mPenSerial = new PenSerial(penSerial).toString();
			this.mVid = vid;
			this.mPid = pid;
			this.mFWVersion = fwVersion;
			this.mMode = mode;
		}
	}

	protected class NotifyPenUpDownArgs extends NotifyPenEventArgs {
		short eventType;

		public NotifyPenUpDownArgs( short eventType, byte sequence ) {
			this.eventType = eventType;

			this.sequence = sequence;
		}
	}

	/**
	 * Carries a command response: value is its first parameter and param its second, 0 when the
	 * response has only one.
	 */
	protected class NotifyPenCmdRspArgs extends NotifyPenEventArgs {
		byte value;
		byte param;

		public NotifyPenCmdRspArgs( byte value, byte param ) {
			this.value = value;
			this.param = param;
		}		
	}
	
	public class NotifyConnectStateArgs extends NotifyConnectArgs {
		PenCommand.PEN_CONNECT_STATE state;
		PenCommand.PEN_CONNECT_FAILURE_CODE failureCode;

		public NotifyConnectStateArgs( PenCommand.PEN_CONNECT_STATE state, PenCommand.PEN_CONNECT_FAILURE_CODE failureCode ) {
			this.state = state;
			this.failureCode = failureCode;
		}
	}

	/**
	 * Base for pen event arguments; each subclass constructor sets sequence except
	 * NotifyPenCmdRspArgs, where it stays 0.
	 */
	protected abstract class NotifyPenEventArgs {
		byte sequence;
	}

	public abstract class NotifyConnectArgs {
		protected NotifyConnectArgs() {
		}
	}

	/**
	 * NC_SCAN_RESULT has an empty branch in NotifyConnection, so it reaches no listener.
	 */
	public enum NOTIFY_CONNECTION {
		NC_NEW_SESSION,
		NC_SCAN_RESULT,
		NC_CONNECT_STATE,
	}

	/**
	 * Each value selects a branch of NotifyPenEvent and fixes the args type that branch casts to,
	 * so mismatched args throw ClassCastException; NS_PENINFO has no branch and falls to the
	 * default.
	 */
	protected enum NOTIFY_PEN_EVENT {
		NS_EVENT, // Pen up, Pen down event.
		NS_COORDINATE, 
		NS_NO_COORDINATE,
		NS_PENINFO,
		NS_BATTERY, 
		NS_MEMORY,
		NS_OPMODE,
		NS_CLEAR_MEMORY,
		NS_FLOW_CTROL,
		NS_SOUND_CTRL,
		NS_IDLE_SLEEP,
		NS_CONNECT_SLEEP,
		NS_NO_CONNECT_ALARM,
		NS_SLEEP_NOTI,
		NS_HOVER_MODE,
	}
	
	/**
	 * Reads the pen info payload: bytes 0-1 firmware version, 2-9 serial, 10-11 VID, 12-13 PID,
	 * each little-endian. Each field is turned into hex text with its highest byte first; the
	 * serial, VID and PID are then parsed back as base 16, while the version stays text. m_Utils
	 * must be assigned before this runs, because it is dereferenced for every byte.
	 */
	protected NotifyPenInfoArgs parseDeviceInfo( byte[] stream ) {
        String FWVersion;
        
        String deviceSerial = "";
        String vid = "";
        String pid = "";

        /* Version was stored in Hex. */
        FWVersion = m_Utils.bytesToHex(stream[1]) + m_Utils.bytesToHex(stream[0]);
        deviceSerial = m_Utils.bytesToHex(stream[9]) + m_Utils.bytesToHex(stream[8]) + m_Utils.bytesToHex(stream[7]) + m_Utils.bytesToHex(stream[6])
                + m_Utils.bytesToHex(stream[5]) + m_Utils.bytesToHex(stream[4]) + m_Utils.bytesToHex(stream[3]) + m_Utils.bytesToHex(stream[2]);
        
        // VID, Length : 2	
        vid = m_Utils.bytesToHex(stream[11]) + m_Utils.bytesToHex(stream[10]);
        
        // PID, Length : 2	
        pid = m_Utils.bytesToHex(stream[13]) + m_Utils.bytesToHex(stream[12]);        

        /*
		 * [Pen Mode Value] 
		 * 0 : Normal mode(RELIABLE) 
		 * 1 : Fast mode(LOW LATENCY) 
		 * 2 : storage mode
		 */
        
        // The fields are unsigned: a serial, VID or PID with its top bit set keeps its bits.
        return new NotifyPenInfoArgs(new BigInteger( deviceSerial, 16 ).longValue(), (short) Integer.parseInt( vid, 16 ), (short) Integer.parseInt(pid, 16), FWVersion, this.mPenMode  );
	}
		
	protected abstract void OnConnectFailed(PenCommand.PEN_CONNECT_FAILURE_CODE failureCode);

	protected abstract void OnDisconnected(PenCommand.PEN_CONNECT_FAILURE_CODE failureCode);

	/**
	 * Set by a pen-down event and cleared by the next coordinate forwarded to the listener.
	 */
	private boolean mbGotPendown;
	private final int SKIPP_COORD = 1;
	/**
	 * Latest coordinate passed through NotifyPenEvent, stored even in dummy test mode.
	 */
	private NotifyCoordinateArgs lastCoord = null;

	/**
	 * Test feeder that sends synthetic strokes straight to the listener, while bDummTest withholds
	 * the real pen's up, down, coordinate and no-coordinate events. It fills up to 100 pages, each
	 * with a grid of cells 7 wide and 14 high, four strokes per cell, and then stops on its own.
	 */
	private class DummyPushThread extends Thread {

		/**
		 * Cells start at 600 on both axes and are spaced 300 apart in both directions, so the last
		 * cell's origin is X 2400, Y 4500.
		 */
		private final short px_start = (short) 600;
		private final short x_interval = (short) 300;
		
		/**
		 * Each stroke emits 100 points, 2 units apart, so its last point lies 198 units past its
		 * first.
		 */
		private final short stroke_length = (short) 100;
		private final short stroke_interval = (short) 100;

		private final int nExtent = 7;
		private final int nColums = 14;
		
		/**
		 * Copied from nDummyInterval when the thread object is constructed, so later changes to
		 * that field do not reach a running thread.
		 */
		private final int sleep = nDummyInterval;
		private boolean stopRequested = false;
		/**
		 * Advances once per cell and once for each pen-down and pen-up; the points of a stroke
		 * reuse the value left after its pen-down.
		 */
		private byte sequence = 0;

		long startTime;

		short penX, penY;
		byte pressure;
		long pageAddress;

		private DummyPushThread() {
			super();
		}

		private void requestStop() {
			this.stopRequested = true;
		}

		private void sweepPage( long pageAddress ) {
			short starty = PGPenInterface.DummyPushThread.this.px_start;

			for (int nC = 0; nC < nColums; nC++ ) {

				short startx = PGPenInterface.DummyPushThread.this.px_start;
				for( int nE = 0; nE < nExtent; nE++ ) {					
					drawStroke(  startx, starty, pageAddress );
					startx += PGPenInterface.DummyPushThread.this.x_interval;
				}
				starty += PGPenInterface.DummyPushThread.this.x_interval;
			}
		}
		
		/**
		 * Draws one cell as four strokes: horizontal at sy + 20 and sy + 160 starting from sx,
		 * then vertical at sx + 20 and sx + 160 starting from sy, each with force 70 and the
		 * cell's start time. At the default 13 ms per point, one stroke spends about 1.3 s in
		 * point delays. If the listener becomes null mid-stroke, the rest of the cell is
		 * abandoned.
		 */
		private synchronized void drawStroke( short sx, short sy, long pageAddress ) {
			this.sequence++;
			this.startTime = System.currentTimeMillis();

			// right
			this.pageAddress = pageAddress; 
			this.penX = sx;
			this.penY = (short) (sy + 20);
			sendPenDown();
			
			for ( int nFor = 0; nFor < this.stroke_length; nFor++ ) {
				if ( null == mOnPenDataListener )
					return;
				mOnPenDataListener.onCoord(this.startTime, this.pageAddress,this.penX, this.penY, (byte) 70, this.sequence, false);
				this.penX  += 2;

				{
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Only the first of the four strokes waits PENUP_INTERVAL, which setDummytest sets,
			// before its pen-up.
			try {
				Thread.sleep(PENUP_INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			sendPenUp();
			
			//down
			
			this.pageAddress = pageAddress;
			this.penX = sx;
			this.penY = (short) (sy + 160);
			sendPenDown();
			
			for ( int nFor = 0; nFor < this.stroke_length; nFor++ ) {
				if ( null == mOnPenDataListener )
					return;
				mOnPenDataListener.onCoord(this.startTime, this.pageAddress,this.penX, this.penY, (byte) 70, this.sequence, false);
				this.penX  += 2;
				{
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			sendPenUp();
			// left
			
			this.pageAddress = pageAddress; 
			this.penX = (short) (sx + 20);
			this.penY = sy;
			sendPenDown();
			
			for ( int nFor = 0; nFor < this.stroke_length; nFor++ ) {
				if ( null == mOnPenDataListener )
					return;
				mOnPenDataListener.onCoord(this.startTime, this.pageAddress,this.penX, this.penY, (byte) 70, this.sequence, false);
				this.penY  += 2;				

				{
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			sendPenUp();
			
			// up
			
			this.pageAddress = pageAddress;
			this.penX = (short) (sx + 160);
			this.penY = sy;
			sendPenDown();
			
			for ( int nFor = 0; nFor < this.stroke_length; nFor++ ) {
				if ( null == mOnPenDataListener )
					return;
				mOnPenDataListener.onCoord(this.startTime, this.pageAddress,this.penX, this.penY, (byte) 70, this.sequence, false);
				this.penY  += 2;
				{
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			
			sendPenUp();
		}

		/**
		 * The pen-down and its delay happen only when a listener is set, whereas sendPenUp below
		 * waits in every case.
		 */
		private void sendPenDown( ) {
			if ( null != mOnPenDataListener ) {
				mOnPenDataListener.onPendown(this.sequence++);
				
				try {
					Thread.sleep(sleep);
				}catch(InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
		
		private void sendPenUp( ) {
			if ( null != mOnPenDataListener )
				mOnPenDataListener.onPenup(this.sequence++);

			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public final void run() {
			LOG.e(TAG, "DUMMYTEST --------------------------------------------- ");
			LOG.e(TAG, "DUMMYTEST - Star dummy thread");
			LOG.e(TAG, "DUMMYTEST --------------------------------------------- ");
			// The outer loop runs once: when the page loop ends, stopRequested is set, and the
			// thread exits after a final 500 ms pause.
			while ( !this.stopRequested ) {
				int nCount = 0;
				// The first page uses this fixed address; each following page takes
				// PageAddress.increaseAddress of that base with the page counter, starting at 0.
				long pageAddress = 1688849877196899L;
				
				while ( nCount < 100 && !this.stopRequested ) {
					short starty = PGPenInterface.DummyPushThread.this.px_start;
					for (int nC = 0; nC < nColums; nC++ ) {
						short startx = PGPenInterface.DummyPushThread.this.px_start;
						for( int nE = 0; nE < nExtent; nE++ ) {					
							drawStroke(  startx, starty, pageAddress );
							startx += PGPenInterface.DummyPushThread.this.x_interval;
						}
						starty += PGPenInterface.DummyPushThread.this.x_interval;
					}
					pageAddress = com.rallavio.lib.util.pageaddress.PageAddress.increaseAddress(1688849877196899L, nCount);
					nCount++;
					LOG.d(TAG, "DUMMYTEST - Current page address ---> " + new PageAddress(pageAddress).toString() + " PageAddress: " + pageAddress);
				}
				stopRequested = true;
				
				try {
					Thread.sleep( 500 );
				} catch( InterruptedException e ) {
					e.printStackTrace();
				}			
			}

			LOG.e(TAG, "DUMMYTEST --------------------------------------------- ");
			LOG.e(TAG, "DUMMYTEST - End dummy thread");
			LOG.e(TAG, "DUMMYTEST --------------------------------------------- ");
		}
	}

	private DummyPushThread mDummyPushThread;
	private boolean bDummTest = false;
	/**
	 * Default per-point delay in milliseconds for the feeder, read only when a DummyPushThread is
	 * constructed.
	 */
	private int nDummyInterval = 13;
	private int PENUP_INTERVAL = 30;

	int m_nFsrCnt = 0;
	/**
	 * Sets dummy test mode and the pen-up delay. With enable true, it toggles the feeder: it
	 * starts a thread when none exists, or otherwise asks the current one to stop and drops it.
	 * With enable false, it only clears the flag, so real pen events reach the listener again
	 * while any running feeder carries on.
	 */
	public void setDummytest( boolean enable, int nInterval ) {
		this.bDummTest = enable;
		this.PENUP_INTERVAL = nInterval;
		
		if ( enable ) {
			if ( null == mDummyPushThread ) {
				mDummyPushThread = new DummyPushThread();
				mDummyPushThread.start();
			} else {
                mDummyPushThread.requestStop();
                this.mDummyPushThread = null;
			}
		} 
	}

	/**
	 * Unpacks args by event type onto the listener and does nothing without one. In dummy test
	 * mode, real up/down, coordinate and no-coordinate events are withheld, while command
	 * responses still pass.
	 */
	protected void NotifyPenEvent(NOTIFY_PEN_EVENT event, NotifyPenEventArgs args) {
		if (null == this.mOnPenDataListener )
			return;
		
		switch (event) {
		case NS_EVENT:
			{
				NotifyPenUpDownArgs updownArgs = (NotifyPenUpDownArgs) args;
				if ( updownArgs.eventType == EVENT_PEN_DOWN) { // if message is DevPen DOWN
					this.mbGotPendown = true;
					if ( !this.bDummTest )
						this.mOnPenDataListener.onPendown(args.sequence);						
				} else if (updownArgs.eventType == EVENT_PEN_UP) { // if message is DevPen UP
					if ( !this.bDummTest )
						this.mOnPenDataListener.onPenup(args.sequence);
				}
			}
			break;
		case NS_COORDINATE:
			{
				NotifyCoordinateArgs coordinateArgs = (NotifyCoordinateArgs) args;
				this.lastCoord = coordinateArgs;
				
				if ( !this.bDummTest ) {
					this.mOnPenDataListener.onCoord(coordinateArgs.timeStamp,
							coordinateArgs.pageAddress,
							coordinateArgs.penX, coordinateArgs.penY,
							coordinateArgs.force, coordinateArgs.sequence, false );
					// mbGotPendown is cleared only when the coordinate is actually forwarded.
					this.mbGotPendown = false;
				}
			}
			break;
		case NS_NO_COORDINATE:
			{
				NotifyNoCoordArgs coordNoArgs = (NotifyNoCoordArgs) args;
				if ( !this.bDummTest ) {
					this.mOnPenDataListener.onNoCoord(coordNoArgs.status,coordNoArgs.sequence);
				}			
			}
			break;
		case NS_BATTERY:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				this.mOnPenDataListener.onBatteryStatus( cmdArgs.value );
			}
			break;
		case NS_MEMORY:
			{			
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				this.mOnPenDataListener.onMemoryUsed( cmdArgs.value );		
				// In dummy test mode, a memory response toggles the feeder thread the same way
				// setDummytest does.
				if ( this.bDummTest ) {
					if ( mDummyPushThread == null ) {
						mDummyPushThread = new DummyPushThread();
						mDummyPushThread.start();
					} else {
						mDummyPushThread.requestStop();
						this.mDummyPushThread = null;
					}
				}				
			}
			break;
		case NS_OPMODE:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				// Response value 2 switches the tracked mode to low latency and 3 to reliable; any
				// other value keeps the current mode, which is reported either way.
				if ( cmdArgs.value == 2 ) {
					this.mPenMode = DEV_PARAM_OPMODE_LOW_LATENCY;
				}
				if ( cmdArgs.value == 3 ) {
					this.mPenMode = DEV_PARAM_OPMODE_RELIABLE;
				}
				this.mOnPenDataListener.onPenModeChanged( this.mPenMode );
			}
			break;
		case NS_CLEAR_MEMORY:
			{
				// Clearing memory restarts the expected sequence at 0.
				this.mCurSeq = 0;
				this.mOnPenDataListener.onMemoryCleared();
			}
			break;
		case NS_FLOW_CTROL:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				if ( cmdArgs.value == HOST_PARAM_FLOW_CTRL_SUSPEND )
					this.mOnPenDataListener.onStreamPaused();
				else
					this.mOnPenDataListener.onStreamResumed();
			}
			break;
		case NS_SOUND_CTRL:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				this.mOnPenDataListener.onSoundStatus(cmdArgs.value, cmdArgs.param);
			}
			break;
		case NS_IDLE_SLEEP:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				this.mOnPenDataListener.onSleepIdleStatus(cmdArgs.value, ByteUtils.UNSIGNED16( cmdArgs.param ));
			}
			break;
		case NS_CONNECT_SLEEP:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				this.mOnPenDataListener.onSleepConnectStatus(cmdArgs.value, ByteUtils.UNSIGNED16( cmdArgs.param ));			
			}
			break;
		case NS_NO_CONNECT_ALARM:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				// Only a value of 1 counts as enabled.
				this.mOnPenDataListener.onConnectionAlarmStatus( cmdArgs.value ==  1 ? true:false );
			}
			break;
		case NS_SLEEP_NOTI:
			{
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				// Value 0 is the sleep notice itself, 1 and 2 report the enabled state taken from
				// param, and 0xcc signals an error; any other value produces no callback.
				if ( cmdArgs.value ==  DEV_PARAM_SLEEP_NOTIFICATION ) {
					this.mOnPenDataListener.OnSleepNotification();
				}
				
				if ( cmdArgs.value ==  DEV_PARAM_SLEEP_NOTICONTROL_RSP  ) {
					this.mOnPenDataListener.OnSleepNotificationStatus( cmdArgs.param ==  DEV_PARAM_SLEEP_NOTI_ENABLED ? true:false);
				}
				
				if ( cmdArgs.value ==  DEV_PARAM_SLEEP_NOTICONTROL_STATUS  ) {
					this.mOnPenDataListener.OnSleepNotificationStatus( cmdArgs.param ==  DEV_PARAM_SLEEP_NOTI_ENABLED ? true:false);
				}
				
				if ( cmdArgs.value ==  HOST_PARAM_SLEEP_CONTROL_ERROR  ) {
					this.mOnPenDataListener.OnSleepNotificationError();
				}
				
			}
			break;
		case NS_HOVER_MODE:
			{
				LOG.d(TAG, ">>>>>>>>>>>>>>>>>>> NS_HOVER_MODE ");
				NotifyPenCmdRspArgs cmdArgs = (NotifyPenCmdRspArgs)args;
				this.mOnPenDataListener.OnHoverModeChanged(cmdArgs.value);
			}
			break;
		default:
				break;
		}
	}
	
	/**
	 * Reports connection events. A new session becomes onPenInfo with the current time, and any
	 * exception from the cast or the listener is swallowed. A state change goes to the listener
	 * first, then, for disconnected or failed states, to OnDisconnected or OnConnectFailed.
	 */
	public void NotifyConnection(NOTIFY_CONNECTION event, NotifyConnectArgs args) {
		if (null == this.mOnPenDataListener)
			return;
		
		switch (event) {
		case NC_NEW_SESSION:
			{
				if (null == this.mOnPenDataListener )
					break;
								
				long time = System.currentTimeMillis();
				try {
					NotifyPenInfoArgs penInfo = (NotifyPenInfoArgs)args;
					this.mOnPenDataListener.onPenInfo(time, penInfo.mVid, 
														penInfo.mPid, penInfo.mPenSerial, 
														penInfo.mFWVersion, penInfo.mMode );
				} catch( Exception e ) {
					
				}
			}
			break;
		case NC_SCAN_RESULT:
			{
				
			}
			break;
		case NC_CONNECT_STATE:
			{
				NotifyConnectStateArgs connStateArgs = (NotifyConnectStateArgs) args;
				this.mOnPenDataListener.onConnectState(connStateArgs.state, connStateArgs.failureCode);
				
				if ( connStateArgs.state == PenCommand.PEN_CONNECT_STATE.STATE_DISCONNECTED ) {
					OnDisconnected(connStateArgs.failureCode);
				} else if ( connStateArgs.state == PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED ) {
					OnConnectFailed(connStateArgs.failureCode);
				}
			}
			break;
		}
	}

	/**
	 * Resets the per-connection handshake flags so the next RTS and pen info are handled as a new
	 * session; the shared sequence fields keep their values.
	 */
	protected void initializeFlags() {
		this.mbGotPenInfo = false;
		this.mbCTSSent = false;
		this.mbGotRTS = false;
		this.mbCTSParamPaused = false;
		this.mbConnReqCancelled = false;
	}

	/**
	 * Builds a host command payload whose first byte is the id's ordinal, followed by zero, one or
	 * two parameters depending on the command, and sends it. Ids without a case, such as the
	 * UNDEFINED ones, return false and send nothing. Example: HOST_PARAMID_FLOW_CTRL_REQ with
	 * param1 1 sends {10, 1} with length 2.
	 */
	protected boolean HandlerHostMessage(HostMessageParamId paramId, byte param1, byte param2) {
		// 3 is the default length, which the ACK and NAK cases use unchanged.
		int nLength = 3;
		byte[] payload;

		switch ( paramId ) {
		case HOST_PARAMID_CTS:
			{
				LOG.e( TAG, "BLE:PROTOCOL:    |                   | CTS (" + param1 + "       -->|  " );
				nLength = 2;
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_CTS.ordinal(), param1 };
			}
			break;
		case HOST_PARAMID_ACK_RSP:
			{
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_ACK_RSP.ordinal(), param1, param2 };
			}
			break;
		case HOST_PARAMID_NAK_RSP:
			{
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_NAK_RSP.ordinal(), param1, param2 };
			}
			break;
		case HOST_PARAMID_BAT_INFO_REQ:
			{
				nLength = 1;
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_BAT_INFO_REQ.ordinal() };
			}			
			break;
		case HOST_PARAMID_MEM_INFO_REQ:
			{
				nLength = 1;
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_MEM_INFO_REQ.ordinal() };			
			}
			break;
		case HOST_PARAMID_PEN_INFO_REQ:
			{
				LOG.e( TAG,"BLE:PROTOCOL:    | PEN_INFO ---------------------------->|  ");
				
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_PEN_INFO_REQ.ordinal() };
				nLength = 1;				
			}
			break;
		case HOST_PARAMID_OP_MODE_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | MOD_CHG ----------------------------->|  ");
				
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_OP_MODE_REQ.ordinal(), param1  };
				nLength = 2;
			}
			break;
		case HOST_PARAMID_ERASE_MEM_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | ERASE_REQ --------------------------->|  ");				
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_ERASE_MEM_REQ.ordinal() };
				nLength = 1;
			}
			break;
		case HOST_PARAMID_HOVER_ENABLE_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | HOVER_REQ --------------------------->|  ");	
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_HOVER_ENABLE_REQ.ordinal(), param1 };					
				nLength = 2;									
			}			
			break;
		case HOST_PARAMID_PEN_EXT_INFO_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | EXT_PEN_REQ ------------------------->|  ");								
				nLength = 1;
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_PEN_EXT_INFO_REQ.ordinal() };			
			}
			break;
		case HOST_PARAMID_FLOW_CTRL_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | FLOW_CTRL ---[ " + param1 + " ]------------------->|  " );			
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_FLOW_CTRL_REQ.ordinal(), param1 };
				nLength = 2;
			}
			break;
		case HOST_PARAMID_SOUND_CONTROL_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | SOUND_CTRL -----[" + param1 + "][" + param2 + "]->|  " );			
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_SOUND_CONTROL_REQ.ordinal(), param1, param2 };
				nLength = 3;				
			}
			break;
		case HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | IDLE_SLEEP_CTRL -[" + param1 + "][" + param2 + "]->|  " );
				
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_IDLE_SLEEP_CONTROL_REQ.ordinal(), param1, param2};
				nLength = 3;
			}
			break;
		case HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | CONN_SLEEP_CTRL -[" + param1 + "][" + param2 + "]->|  " );			
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_CONNECTION_SLEEP_CONTROL_REQ.ordinal(), param1, param2 };
				nLength = 3;
			}
			break;
		case HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | NO CONN ALARM -[" + param1 + "][ Reserved ]->|  " );			
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_NOCONNECTION_ERROR_NOTI_REQ.ordinal(), param1 };
				nLength = 2;				
				
			}
			break;
		case HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ:
			{
				LOG.e(TAG, "BLE:PROTOCOL:    | SLEEP NOTI -[" + param1 + "][" + param2 + "]->|  " );
				payload = new byte[] { (byte) HostMessageParamId.HOST_PARAMID_SLEEP_NOTI_CONTROL_REQ.ordinal(), param1, param2 };
				nLength = 3;								
			}
			break;
		default:
			return false;
		}
		
		sendHostMessage( payload, (byte) nLength );
		return true;
	}
	
	/**
	 * Hex helper used by parseDeviceInfo; null until assigned.
	 */
	protected PGUtils m_Utils = null;

	/**
	 * Operating mode taken from RTS and updated by mode change responses; starts as reliable.
	 */
	protected byte mPenMode = 0x00;
	protected static final int ACK_THRESH_HOLD = 2;
	protected int ACK_ERROR_THRESH_HOLD = 3;
	/**
	 * Consecutive sequence misses since the last accepted packet; the value 1 marks the first
	 * miss, which triggers the synthetic pen-up.
	 */
	protected int mNackCount = 0;
	protected boolean mbGotPenInfo = false;
	protected boolean mbCTSSent = false;
	/**
	 * The sequence fields below are static, so every PGPenInterface instance in the process shares
	 * one expected sequence, error sequence, resync flag and ACK state.
	 */
	protected static byte mErrSeq = 0;
	protected static byte mCurSeq = 0;
	protected boolean mbGotRTS = false;
	/**
	 * When true, checkSequenceNumber adopts the next incoming number as its baseline and clears
	 * the flag.
	 */
	protected static boolean mbRestSeq = false;
	protected static boolean bACK = true;
	protected boolean mbCTSParamPaused = false;
	public boolean mbConnReqCancelled = false;
	
	/**
	 * Receives every decoded event; while it is null, NotifyPenEvent and NotifyConnection drop
	 * everything.
	 */
	protected OnPenDataListener mOnPenDataListener = null;
	
	public abstract boolean penPenInfoReq();
	public abstract void penCancelReq();
	public abstract void penDisconnectReq();
	public abstract void penConnectReq( String deviceAddress, OnPenDataListener listener, boolean pauseStream, int penTipCount );
	public abstract void penClearMemory();
	public abstract boolean penGetMemoryUsed();
	public abstract boolean penBatteryInfoReq();	
	public abstract boolean penResumeStream();
	public abstract boolean penPauseStream();
	public abstract boolean penSetOpMode(byte opMode); 
	public abstract boolean penSetHoverMode(byte enableHover);
	public abstract boolean penSetSoundControl( byte soundId, boolean enable);
	public abstract boolean penGetSoundStatus();
	public abstract boolean penSetIdleSleepControl(boolean enable, short shTimeOut);
	public abstract boolean penGetIdleSleepControl();
	public abstract boolean penSetConnectionSleepTimeout(boolean enable, short shTimeOut );
	public abstract boolean penGetConnectionSleepTimeout();	
	public abstract boolean penSetNoConnectionAlarm(boolean enable);
	public abstract boolean penGetNoConnectionAlarm();
	public abstract boolean penSetSleepNotificationControl(boolean enable);
	public abstract boolean penGetSleepNotificationStatus();
	public abstract boolean penConfirmSleepNotification(boolean bConfirm);

	public abstract void destroy();
	
	/**
	 * Entry point for a received frame: packet[1] is the message type, packet[2] the payload
	 * length, and the payload starts at packet[3]. The payload is copied into its own array and
	 * dispatched by type; types without a case are dropped.
	 */
	public void parserStreamingPacket(byte[] packet) {
		
		if ( packet == null || packet.length < 3 )
			return;
		
		byte nNumBytes = packet[2];
		// The length byte is signed, so values of 0x80 and above read as negative and are
		// rejected, as is any length longer than the bytes after the header; a 10-byte frame, for
		// example, allows at most 7.
		if ( nNumBytes < 0 || nNumBytes > packet.length - 3 )
			return;
		byte[] stream = new byte[nNumBytes];
		
		System.arraycopy(packet, 3, stream, 0, nNumBytes);
		
		switch( packet[1] ) {
		case DEV_MESSAGE_COMMAND: // Message general command.
			{
				this.HandlerDevMessage( stream );
			}
			break;
		case DEV_MESSAGE_PEN_INFO:
			{
				this.HandlerDeviceInfo( stream );
			}
			break;
		case DEV_MESSAGE_POSITION: // Coordinate.
			{
				this.HandlerCoordinate( stream );
			}
			break;
		case DEV_MESSAGE_NO_POSITION: // No Coordinate.
			{
				this.handlerNoCoordinate( stream );
			}
			break;
		case DEV_MESSAGE_EVENT: // Pen down, pen up event.
			{
				this.handlerPenupDown( stream );
			}
			break;
		case DEV_MESSAGE_MULTI_POSITION:
			{
				this.handlerMultiCoordinate( stream );
			}
		}
	}
	
	/**
	 * Decodes a packet that carries two points and no page address. The point at bytes 8-13 is
	 * checked and reported first, then the one at bytes 0-5 (X and Y little-endian, force,
	 * sequence), which is examined only when the first was accepted. Both use the address of the
	 * last single coordinate packet. Example: expecting 20, sequences 20 at byte 13 and 21 at byte
	 * 5 are both accepted, leaving 22 expected.
	 */
	protected void handlerMultiCoordinate( byte[] stream ) {
		short px, py, px2, py2;
		long pageAddress;
		byte force, sequence;

		if ( stream == null || stream.length < 14 )
			return;

		ByteBuffer buffer = ByteBuffer.allocate( stream.length );

		// Set the position of read, write in memory.
		((Buffer) buffer).position( 0 );
		// Swapping pairs 0-1 and 2-3 lets getShort(0) and getShort(2) read the second point's
		// little-endian X and Y.
		buffer.put( stream[1] ); // 0
		buffer.put( stream[0] ); // 1
		buffer.put( stream[3] ); // 2
		buffer.put( stream[2] ); // 3
		buffer.put( stream[4] ); // 4
		buffer.put( stream[5] ); // 5
		buffer.put( stream[6] ); // 6
		buffer.put( stream[7] ); // 7

		buffer.put( stream[9] ); // 8
		buffer.put( stream[8] ); // 9
		buffer.put( stream[11] ); // 10
		buffer.put( stream[10] ); // 11
		
		buffer.put( stream[12] ); // Force Byte
		
		px = buffer.getShort( 8 );
		py = buffer.getShort( 10 );
		force = stream[12];
		sequence = stream[13];
		
		bACK = this.checkSequenceNumber( 0, sequence );
        if ( bACK ) {
        	// The page address is the one of the last single coordinate packet.
        	ByteBuffer bufferAddress = ByteBuffer.allocate( mPrivousPageAddress.length );
    		
    		((Buffer) bufferAddress).position( 0 );
    		// Reversing the saved bytes yields the same address HandlerCoordinate computed for
    		// that packet.
    		bufferAddress.put( mPrivousPageAddress[7] ); // 0
    		bufferAddress.put( mPrivousPageAddress[6] ); // 1
    		bufferAddress.put( mPrivousPageAddress[5] ); // 2
    		bufferAddress.put( mPrivousPageAddress[4] ); // 3
    		bufferAddress.put( mPrivousPageAddress[3] ); // 4
    		bufferAddress.put( mPrivousPageAddress[2] ); // 5
    		bufferAddress.put( mPrivousPageAddress[1] ); // 6
    		bufferAddress.put( mPrivousPageAddress[0] ); // 7
    		pageAddress = bufferAddress.getLong( 0 );
    		
    		this.NotifyPenEvent( NOTIFY_PEN_EVENT.NS_COORDINATE, new NotifyCoordinateArgs( 0, pageAddress, px, py, force, sequence ) );

    		// There are two points in this packet.
    		px2 = buffer.getShort( 0 );
    		py2 = buffer.getShort( 2 );
    		force = stream[4];
    		sequence = stream[5];
    		
    		this.bACK = checkSequenceNumber( 0, sequence );
            if ( this.bACK ) {
        		this.NotifyPenEvent( NOTIFY_PEN_EVENT.NS_COORDINATE, new NotifyCoordinateArgs( 0, pageAddress, px2, py2, force, sequence ) );
    		} else {
    		    if ( mNackCount == 1 ) {
    		    	// No coordinate.
    				this.NotifyPenEvent( NOTIFY_PEN_EVENT.NS_EVENT, new NotifyPenUpDownArgs( EVENT_PEN_UP, (byte) 0x00 ) );
    			}
    		}
		} else {
		    // A miss on the first point skips the second point entirely; only the first miss of a
		    // run sends the synthetic pen-up.
		    if ( this.mNackCount == 1 ) {
		    	// No coordinate.
				this.NotifyPenEvent( NOTIFY_PEN_EVENT.NS_EVENT, new NotifyPenUpDownArgs( EVENT_PEN_UP, (byte) 0x00 ) );
			}
		}
	}
}
