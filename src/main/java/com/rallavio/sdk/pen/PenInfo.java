/*
 * Keeps one shared PenInfo, a PGPen whose public fields the setters overwrite, plus a static
 * connection state common to every instance. CreateInstance builds the instance on first call and
 * returns the same object afterwards. The constructor is public, however, and every call to it
 * resets mPenState to STATE_NONE. The firmware getters read mFirmwareVer as digit characters at
 * fixed positions.
 */
package com.rallavio.sdk.pen;

import com.rallavio.lib.log.LOG;

public class PenInfo extends PGPen {

	private static final String TAG = "PenInfo";
	static PenInfo instance = null;
	/**
	 * Because it is public, direct writes skip the log line in setPenState.
	 */
	public static PenCommand.PEN_CONNECT_STATE mPenState;
	
	public static PenInfo CreateInstance()
	{
		if (instance == null)
		{
			instance = new PenInfo();
		}
		
		return instance;
	}
	
	public PenInfo()
	{
		LOG.d(TAG, "CONNECT:setPenState() from PenInfo() - STATE_NONE");
		mPenState = PenCommand.PEN_CONNECT_STATE.STATE_NONE;
	}
	
	public String getPenBtAddress()
	{
		return mBtAddress;
	}
	
	public String getPenName()
	{
		return	mName;
	}
	
	public String getPenFwVersion()
	{
		if (mFirmwareVer == null || mFirmwareVer.equals("No Information"))
			return "No Information";
		
		// Reads characters 0, 2 and 3 and skips 1, so "1203" gives "1.0.3" and "0000" gives
		// "0.0.0". Strings shorter than four characters throw StringIndexOutOfBoundsException, and
		// a non-digit first character throws NumberFormatException.
		int major 	= Integer.parseInt((String) mFirmwareVer.subSequence(0, 1));
		char minor1	= mFirmwareVer.charAt(2);
		char minor2	= mFirmwareVer.charAt(3);
		return String.format("%d.%c.%c", major, minor1, minor2);
	}
	
	public int getPenFwVersionMajor()
	{
		int ret = 0;
		if (mFirmwareVer == null || mFirmwareVer.equals("No Information"))
			return ret;
		
		// Only character 0 is returned, so "1203" gives 1. Characters 1 and 2 must also be digits,
		// or parseInt throws NumberFormatException.
		ret		 	= Integer.parseInt((String) mFirmwareVer.subSequence(0, 1));
		Integer.parseInt((String) mFirmwareVer.subSequence(1, 2));
		Integer.parseInt((String) mFirmwareVer.subSequence(2, 3));
		
		return ret;
	}
	
	public int getPenFwVersionMinor1()
	{
		int ret = 0;
		if (mFirmwareVer == null || mFirmwareVer.equals("No Information"))
			return ret;		
		
		Integer.parseInt((String) mFirmwareVer.subSequence(0, 1));
		// Returns character 2, so "1203" gives 0. Characters 0 and 3 must also parse, so the
		// string needs at least four characters.
		ret		 	= Integer.parseInt((String) mFirmwareVer.subSequence(2, 3));
		Integer.parseInt((String) mFirmwareVer.subSequence(3, 4));
		
		return ret;
	}
	
	public int getPenFwVersionMinor2()
	{
		int ret = 0;
		if (mFirmwareVer == null || mFirmwareVer.equals("No Information"))
			return ret;		
		
		Integer.parseInt((String) mFirmwareVer.subSequence(0, 1));
		Integer.parseInt((String) mFirmwareVer.subSequence(2, 3));
		// Returns character 3, so "1203" gives 3, after characters 0 and 2 have parsed.
		ret		 	= Integer.parseInt((String) mFirmwareVer.subSequence(3, 4));
		
		return ret;
	}
	
	public String getPenHwId()
	{
		return mHwId;
	}
	
	public String getPenSerial()
	{
		return mSerial;
	}
	
	public PEN_TYPE getPenType()
	{
		return mPenType;
	}
	
	public void setPenType(PEN_TYPE type)
	{
		mPenType = type;
	}
	
	public void setPenName(String str)
	{
		mName = str;
	}
	
	public void setPenSerial(String serial)
	{
		mSerial = serial;
		// Unlike setPenInfo, which ignores zero values, this overload always clears mVid and mPid.
		mVid = 0;
		mPid = 0;
	}
	
	public void setPenSerial(String serial, short vid, short pid)
	{
		mSerial = serial;
		mVid = vid;
		mPid = pid;
	}
	
	public void setPenBtADdress(String addr)
	{
		mBtAddress = addr;
	}
	
	/**
	 * Null strings or type and zero mVid or mPid leave the current value, so this method cannot
	 * clear a field. Mode is always written, even when 0.
	 */
	public void setPenInfo(String btAddr, String serial, short vid, short pid, String hwid, String fwv, String name, PEN_TYPE type, byte mode)
	{
		if (btAddr != null)
			mBtAddress 	= btAddr;
		
		if (serial != null)
			mSerial		= serial;
		
		if (hwid != null)
			mHwId      	= hwid;
		
		if (fwv != null)
			mFirmwareVer = fwv;
		
		if (name != null)
			mName      	= name;
		
		if (type != null)
			mPenType   	= type;
		
		if (vid != 0)
			mVid 		= vid;
		
		if (pid != 0)
			mPid 		= pid;
		
		mPenMode		= mode;
	}
	
	public void setPenInfo(PGPen pen)
	{
		// Copies every field except mPenMode, and unlike the other overload it copies nulls and
		// zeros as given.
		mBtAddress 	= pen.mBtAddress;
		mSerial		= pen.mSerial;
		mHwId      	= pen.mHwId;
		mPenType   	= pen.mPenType;
		mFirmwareVer = pen.mFirmwareVer;
		mName      	= pen.mName;
		mVid 		= pen.mVid;
		mPid 		= pen.mPid;
	}
	
	public PGPen getPenInfo()
	{
		// Returns the shared object itself, so writes through the result change this PenInfo.
		return this;
	}
	
	public PenCommand.PEN_CONNECT_STATE getPenState()
	{
		return	mPenState;	
	}
	
	public void setPenState(PenCommand.PEN_CONNECT_STATE state)
	{
		// A null state throws NullPointerException here, before mPenState is changed.
		LOG.d("PGPen", "CONNECT:setPenState() - " + state.toString());
		mPenState = state;
	}
}
