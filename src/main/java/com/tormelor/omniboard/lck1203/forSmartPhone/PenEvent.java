/*
 * Holds one pen or touch gesture step as a pooled, growable list of samples, each a timestamp plus
 * map X/Y, pen X/Y and pressure. Callers get instances from the obtain factories, which take a
 * free instance from a shared, lock-guarded stack or allocate a new one, then fill the first
 * sample, and addBatch appends more. The plain getters read the newest sample, and the historical
 * ones read earlier samples by position. Coordinates are stored minus a running offset and
 * returned plus it, so offsetLocation moves every sample at once. recycle hands an instance back
 * to the stack, and calling it twice without an obtain in between throws.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.view.MotionEvent;

@SuppressWarnings("unused")
public class PenEvent {
    /**
     * Action codes; those named after MotionEvent reuse its values so an action copied from a
     * MotionEvent compares directly, while the others are values of their own.
     */
    public static final int ACTION_END = -1;
    public static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;
    public static final int ACTION_UP = MotionEvent.ACTION_UP;
    public static final int ACTION_MOVE = MotionEvent.ACTION_MOVE;
    public static final int ACTION_CANCEL = MotionEvent.ACTION_CANCEL;
    public static final int ACTION_NONE = MotionEvent.ACTION_OUTSIDE;
    public static final int ACTION_HOVER = 5;
    public static final int ACTION_PREV_DOWN = 6;
    public static final int ACTION_NEXT_UP = 7;

    /**
     * Initial sample capacity of a freshly allocated event, and the number of samples added each
     * time storage grows.
     */
    private static final int BASE_AVAIL_SAMPLES = 8;

    /**
     * Each sample takes five consecutive floats in mDataSamples, at the offsets below.
     */
    private static final int NUM_SAMPLE_DATA = 5;
    private static final int SAMPLE_MAP_X = 0;
    private static final int SAMPLE_MAP_Y = 1;
    private static final int SAMPLE_PEN_X = 2;
    private static final int SAMPLE_PEN_Y = 3;
    private static final int SAMPLE_PRESSURE = 4;

    /**
     * Times are kept in nanoseconds: milliseconds are multiplied by this factor on the way in and
     * divided on the way out, so 1500 ms is stored as 1,500,000,000.
     */
    private static final long MS_PER_NS = 1000000;

    /**
     * The free stack keeps at most ten events, and events recycled beyond that are not kept.
     */
    private static final int MAX_RECYCLED = 10;
    private static final boolean TRACK_RECYCLED_LOCATION = false;

    /**
     * Free stack shared by all threads: gRecyclerTop is its head, linked through mNext, and
     * gRecyclerUsed is its length; both are read and changed only under gRecyclerLock.
     */
    private static Object gRecyclerLock = new Object();
    private static int gRecyclerUsed;
    private static PenEvent gRecyclerTop;
    private PenEvent mNext;
    private boolean mRecycled;
    private RuntimeException mRecycledLocation;

    private long mDownTimeNano;
    private int mAction;
    private int mNumPointers;
    private int mNumSamples;

    private float[] mDataSamples;
    private long[] mEventTimeNanoSamples;
    /**
     * Index of the newest sample's time, one below mNumSamples once filled, and the index of that
     * sample's first float in mDataSamples.
     */
    private int mLastEventTimeNanoSampleIndex;
    private int mLastDataSampleIndex;
    private float mXOffset;
    private float mYOffset;

    private PenEvent( int ptrCount ) {
        mDataSamples = new float[ ptrCount * NUM_SAMPLE_DATA ];
        mEventTimeNanoSamples = new long[ ptrCount ];
    }

    /**
     * Takes the top free event if one exists, otherwise allocates one sized for at least eight
     * samples. A reused event keeps its arrays unless they are too small for ptrCount, and its
     * sample fields are left for the caller to set.
     */
    private static PenEvent obtain( int ptrCount ) {
        PenEvent ev;
        synchronized ( gRecyclerLock ) {
            ev = gRecyclerTop;
            if (ev == null) {
                if (ptrCount < BASE_AVAIL_SAMPLES) {
                    ptrCount = BASE_AVAIL_SAMPLES;
                }
                return new PenEvent( ptrCount );
            }
            gRecyclerTop = ev.mNext;
            gRecyclerUsed -= 1;
        }

        // The popped event now belongs to the caller alone, so its flags are reset outside the
        // lock.
        ev.mRecycledLocation = null;
        ev.mRecycled = false;
        ev.mNext = null;

        if ( ev.mEventTimeNanoSamples.length < ptrCount ) {
            ev.mEventTimeNanoSamples = new long[ptrCount];
        }
        int nDataSamples = ptrCount * NUM_SAMPLE_DATA;
        if ( ev.mDataSamples.length < nDataSamples ) {
            ev.mDataSamples = new float[nDataSamples];
        }
        return ev;
    }

    /**
     * Builds a one-sample event; the offsets are cleared before the sample is stored because
     * setPointerCoordsAtSampleIndex subtracts them and a reused event could still carry old ones.
     */
    public static PenEvent obtain( long downTimeMilli, long eventTimeMilli, int action,
                                   float mapX, float mapY,
                                   float penX, float penY,
                                   float pressure
    ) {
        PenEvent ev = obtain( 1 );
        ev.mDownTimeNano = downTimeMilli*MS_PER_NS;
        ev.mAction = action;
        ev.mXOffset = 0;
        ev.mYOffset = 0;
        ev.mNumPointers = 1;
        ev.mNumSamples = 1;

        ev.mLastDataSampleIndex = 0;
        ev.mLastEventTimeNanoSampleIndex = 0;

        ev.mEventTimeNanoSamples[0] = eventTimeMilli*MS_PER_NS;
        ev.setPointerCoordsAtSampleIndex( 0, mapX, mapY, penX, penY, pressure );
        return ev;
    }

    /**
     * Copies a MotionEvent's history and current position into one event, passing its X/Y as both
     * map and pen coordinates. With a history size of 2, the first historical point fills sample
     * 0, the second is appended, then the current point, giving three samples and a getHistorySize
     * of 2.
     */
    public static PenEvent obtain(MotionEvent event) {
        int historySize = event.getHistorySize();
        PenEvent ev;
        if (historySize == 0) {
            ev = obtain(
                    event.getDownTime(),
                    event.getEventTime(), event.getAction(),
                    event.getX(), event.getY(),
                    event.getX(), event.getY(),
                    event.getPressure());
        } else {
            ev = obtain(
                    event.getDownTime(),
                    event.getHistoricalEventTime(0), event.getAction(),
                    event.getHistoricalX(0), event.getHistoricalY(0),
                    event.getHistoricalX(0), event.getHistoricalY(0),
                    event.getHistoricalPressure(0));
            for (int i = 1; i < historySize; i += 1) {
                ev.addBatch( event.getHistoricalEventTime(i),
                        event.getHistoricalX(i), event.getHistoricalY(i),
                        event.getHistoricalX(i), event.getHistoricalY(i),
                        event.getHistoricalPressure(i));
            }
            ev.addBatch( event.getEventTime(),
                    event.getX(), event.getY(),
                    event.getX(), event.getY(), event.getPressure() );
        }
        return ev;
    }

    /**
     * Marks the event recycled even when the stack is full, so a second call throws either way;
     * only when there is room is it pushed onto the stack with its sample count cleared.
     */
    public final void recycle() {
        if ( mRecycled ) {
            throw new RuntimeException( toString() + " recycled twice!" );
        }
        mRecycled = true;

        synchronized( gRecyclerLock ) {
            if ( gRecyclerUsed < MAX_RECYCLED ) {
                gRecyclerUsed += 1;
                mNumSamples = 0;
                mNext = gRecyclerTop;
                gRecyclerTop = this;
            }
        }
    }

    /**
     * Multiplies the offsets and every sample's stored map X/Y by scale, so getX and getY of each
     * sample come back scaled; the stored pen X/Y and pressure entries stay as they are.
     */
    public final void scale( float scale ) {
        mXOffset *= scale;
        mYOffset *= scale;

        float[] data = mDataSamples;
        int dataLen = (mNumPointers * mNumSamples) * NUM_SAMPLE_DATA;
        for(int i = 0; i < dataLen; i+=NUM_SAMPLE_DATA ) {
            data[i+SAMPLE_MAP_X] *= scale;
            data[i+SAMPLE_MAP_Y] *= scale;
        }
    }

    public final int getAction() {
        return mAction;
    }

    public final long getDownTime() {
        return mDownTimeNano / MS_PER_NS;
    }

    public final long getEventTime() {
        return mEventTimeNanoSamples[mLastEventTimeNanoSampleIndex] / MS_PER_NS;
    }

    /**
     * Latest-sample getters read from mLastDataSampleIndex and add the running offset back, while
     * pressure is never offset.
     */
    public final float getX() {
        return mDataSamples[ mLastDataSampleIndex + SAMPLE_MAP_X ] + mXOffset;
    }

    public final float getY() {
        return mDataSamples[ mLastDataSampleIndex + SAMPLE_MAP_Y ] + mYOffset;
    }

    public final float getPenX() {
        return mDataSamples[ mLastDataSampleIndex + SAMPLE_PEN_X ] + mXOffset;
    }

    public final float getPenY() {
        return mDataSamples[ mLastDataSampleIndex + SAMPLE_PEN_Y ] + mYOffset;
    }

    public final float getPressure() {
        return mDataSamples[ mLastDataSampleIndex + SAMPLE_PRESSURE ];
    }

    /**
     * Pointer-indexed forms step five floats per pointer inside the newest sample.
     */
    public final float getX( int pointerIndex ) {
        return mDataSamples[ mLastDataSampleIndex + pointerIndex*NUM_SAMPLE_DATA + SAMPLE_MAP_X ] + mXOffset;
    }

    public final float getY( int pointerIndex ) {
        return mDataSamples[ mLastDataSampleIndex + pointerIndex*NUM_SAMPLE_DATA + SAMPLE_MAP_Y ] + mYOffset;
    }

    public final float getPenX( int pointerIndex ) {
        return mDataSamples[ mLastDataSampleIndex + pointerIndex*NUM_SAMPLE_DATA + SAMPLE_PEN_X ] + mXOffset;
    }

    public final float getPenY( int pointerIndex ) {
        return mDataSamples[ mLastDataSampleIndex + pointerIndex*NUM_SAMPLE_DATA + SAMPLE_PEN_Y ] + mYOffset;
    }

    /**
     * Counts only the samples before the newest one, so a one-sample event has no history and
     * historical positions run from 0 to this value minus one.
     */
    public final int getHistorySize() {
        return mLastEventTimeNanoSampleIndex;
    }

    public final long getHistoricalEventTime( int pos ) {
        return mEventTimeNanoSamples[pos] / MS_PER_NS;
    }

    /**
     * A sample's floats start at pos times mNumPointers times five, so with one pointer, position
     * 2 starts at float 10.
     */
    public final float getHistoricalX( int pos ) {
        return mDataSamples[ pos*mNumPointers*NUM_SAMPLE_DATA + SAMPLE_MAP_X ] + mXOffset;
    }

    public final float getHistoricalPressure( int pos ) {
        return mDataSamples[ pos*mNumPointers*NUM_SAMPLE_DATA + SAMPLE_PRESSURE ];
    }

    public final float getHistoricalY( int pos ) {
        return mDataSamples[ pos*mNumPointers*NUM_SAMPLE_DATA + SAMPLE_MAP_Y ] + mYOffset;
    }

    /**
     * Stores the point minus the current offsets so getHistoricalX and getHistoricalY then return
     * x and y exactly; pen coordinates and pressure are untouched.
     */
    public void setHistoricalPoint( int pos, float x, float y ) {
        mDataSamples[ pos*mNumPointers*NUM_SAMPLE_DATA + SAMPLE_MAP_X ] = x - mXOffset;
        mDataSamples[ pos*mNumPointers*NUM_SAMPLE_DATA + SAMPLE_MAP_Y ] = y - mYOffset;
    }

    /**
     * Makes room for one more sample and moves the newest indexes onto it. The time array grows by
     * eight slots when full, and the data array grows to fit eight more samples when the next one
     * would not fit. For example, with 40 floats and the newest sample at 35, the next starts at
     * 40, and because 45 exceeds 40 a new 80-float array receives the first 40.
     */
    private final void incrementNumSamplesAndReserveStorage( int ptrStride ) {
        long[] ents;
        int numSamples = mNumSamples;
        if ( numSamples == mEventTimeNanoSamples.length ) {
            ents = new long[ numSamples + BASE_AVAIL_SAMPLES ];
            System.arraycopy( mEventTimeNanoSamples, 0, ents, 0, numSamples );
            mEventTimeNanoSamples = ents;
        }
        int nextSampleIndex = mLastDataSampleIndex + ptrStride;
        float[] dsamples;
        if ( nextSampleIndex + ptrStride > mDataSamples.length ) {
                dsamples = new float[ nextSampleIndex + (ptrStride*BASE_AVAIL_SAMPLES) ];
            System.arraycopy( mDataSamples, 0, dsamples, 0, nextSampleIndex );
            mDataSamples = dsamples;
        }
        // The new sample's time index is the old count, keeping the index one below mNumSamples.
        mLastEventTimeNanoSampleIndex = mNumSamples;
        mLastDataSampleIndex = nextSampleIndex;
        mNumSamples += 1;
    }

    /**
     * Shifts the reported map and pen X/Y of every sample without rewriting the stored data.
     */
    public final void offsetLocation( float xOffset, float yOffset ) {
        mXOffset += xOffset;
        mYOffset += yOffset;
    }

    /**
     * Appends one sample five floats after the previous one and stores its time in nanoseconds.
     */
    public final void addBatch( long eventTimeMilli, float mapX, float mapY, float penX, float penY, float pressure ) {
        incrementNumSamplesAndReserveStorage(NUM_SAMPLE_DATA);
        mEventTimeNanoSamples[ mLastEventTimeNanoSampleIndex ] = eventTimeMilli*MS_PER_NS;
        setPointerCoordsAtSampleIndex( mLastDataSampleIndex, mapX, mapY, penX, penY, pressure );
    }

    /**
     * Writes one sample's five values from a float index, subtracting the current offsets from the
     * coordinates so that reads which add them back return the given values.
     */
    private final void setPointerCoordsAtSampleIndex(
            int sampleIndex, float mapX, float mapY, float penX, float penY, float pressure ) {
        mDataSamples[ sampleIndex + SAMPLE_MAP_X ] = mapX - mXOffset;
        mDataSamples[ sampleIndex + SAMPLE_MAP_Y ] = mapY - mYOffset;
        mDataSamples[ sampleIndex + SAMPLE_PEN_X ] = penX - mXOffset;
        mDataSamples[ sampleIndex + SAMPLE_PEN_Y ] = penY - mYOffset;
        mDataSamples[ sampleIndex + SAMPLE_PRESSURE ] = pressure;
    }
}
