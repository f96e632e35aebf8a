/*
 * Describes one pen through public mutable fields and maps integer codes and names to PEN_TYPE.
 * The full constructor leaves mVid, mPid and mPenMode at 0, and the empty constructor fills in
 * placeholder text.
 */
package com.rallavio.sdk.pen;

// pen information structure
public class PGPen 
{
	public enum PEN_TYPE {
		ADP_601, 
		ADP_611,
		ADP_612,
		TDN_101,
		PGD_601,
		UNKNOWN_PEN,
		;
		/**
		 * Codes 0 to 4 follow declaration order. Code 5 and any other value, negatives included,
		 * give UNKNOWN_PEN; for example ParseInt(9) returns UNKNOWN_PEN.
		 */
		public static PEN_TYPE ParseInt(int i)
		{
			switch (i)
			{
				case 0:
					return ADP_601;
				case 1:
					return ADP_611;
				case 2:
					return ADP_612;
				case 3:
					return TDN_101;
				case 4:
					return PGD_601;
				case 5:
					return UNKNOWN_PEN;
				default:
					return UNKNOWN_PEN;
			}
		}
		public static String toString(PEN_TYPE penType)
		{
			switch (penType)
			{
				case ADP_601:
					return "ADP_601";
				case ADP_611:
					return "ADP_611";
				case ADP_612:
					return "ADP_612";
				case TDN_101:
					return "TDN_101";
				case PGD_601:
					return "PGD_601";
				case UNKNOWN_PEN:
					return "UNKNOWN_PEN";
				default:
					return "UNKNOWN_PEN";
			}
		}
	};
		
	public String		mBtAddress;
	public String		mSerial;
	public short		mVid;
	public short		mPid;
	public String		mHwId;
	public PEN_TYPE		mPenType;
	public String		mFirmwareVer;
	public String		mName;
	public byte			mPenMode = 0;
	
	public PGPen(PEN_TYPE t, String name, String btAddr, String serial, String hwId, String fw)
	{
		mPenType = t;
		mName = name;
		mBtAddress = btAddr;
		mSerial = serial;
		mHwId = hwId;
		mFirmwareVer = fw;
	}
	
	public PGPen()
	{
		mPenType = PEN_TYPE.UNKNOWN_PEN;
		// PEN_TYPE does not override the instance toString, so this stores the constant name
		// "UNKNOWN_PEN".
		mName = mPenType.toString();
		mBtAddress = "00:00:00:00:00:00";
		mSerial = "No Information";
		mHwId = "No Information";
		mFirmwareVer = "0000";
	}
}
