/*
 * Holds stream events in a 256-slot window keyed by sequence id modulo 256, and keeps a separate
 * per-sequence record of each event's valid flag.
 */
package com.rallavio.lib.streaming.ble;

import java.util.HashMap;

public class PGBLERecovery {
	
	private static final int WINDOW_SIZE = 256;
	private int nackCount = 0;
	private int lastSeq = 0;
	
	HashMap<Integer, StreamEvent> events = new HashMap<Integer, StreamEvent>();
	HashMap<Integer, Boolean> hasCoord = new HashMap<Integer, Boolean>();
	
	/**
	 * hasCoord is keyed by the full seqId and keeps growing, while events reuse slots, so seq 3
	 * and 259 share one slot and the displaced event (or null) is returned; an invalid event also
	 * updates lastSeq.
	 */
	public StreamEvent add(int seqId, StreamEvent event)
	{
		if (event.valid == false)	lastSeq = seqId;
		
		hasCoord.put(Integer.valueOf(seqId), event.valid);							

		return events.put(Integer.valueOf(seqId % WINDOW_SIZE), event);
	}

	public int size() {
		return events.size();
	}

	public int sizeOfNack() {
		return nackCount;
	}

	public abstract class StreamEvent {
		byte type;
		boolean valid;
	}
	
	public class StreamNoCoord extends StreamEvent {
		short counter;
	}
	
	public class StreamCoord extends StreamEvent{		
		short x;
		short y;
		byte pressure;
		byte tilt;
		long timestamp;
		long duration;
	}

	public class StreamPenUp extends StreamEvent{
		short counter;
	}

	public class StreamPenDown extends StreamEvent
	{
		short counter;
	}
}
