/*
 * Declares the request interface for one pen, along with enums for commands, connection states,
 * connection failure reasons and two kinds of request result, and one listener interface per kind
 * of reply. Connection goes through penConnect, penCancelConnect, penDisconnect and the pen-state
 * get/set pair. The other requests return a PEN_COMMAND_RESULT and, except
 * penConfirmSleepNotification, take a listener whose callbacks carry the reply. Each of the five
 * enums overrides toString with its own text.
 */
package com.rallavio.sdk.pen;

public interface PenCommand {
	public enum PEN_COMMAND {
		PEN_INFO,
		BATTERY_INFO,
		MEMORY_INFO,
		MEMORY_CLEAR,
		PAUSE_STREAM,
		RESUME_STREAM;
		
		/**
		 * Returns each constant's own name; the default branch is reached only if a constant is
		 * added without a matching case.
		 */
		public final String toString() {
			switch(this){
			case PEN_INFO:
				return "PEN_INFO";
			case BATTERY_INFO:
				return "BATTERY_INFO";
			case MEMORY_INFO:
				return "MEMORY_INFO";
			case MEMORY_CLEAR:
				return "MEMORY_CLEAR";
			case PAUSE_STREAM:
				return "PAUSE_STREAM";
			case RESUME_STREAM:
				return "RESUME_STREAM";
			default:
				return "INVALID_COMMAND";
			}
		}
	}
	
	public enum PEN_CONNECT_FAILURE_CODE {
		REASON_NONE,
		REASON_TIMEOUT,
		REASON_POWER_OFF,
		REASON_DEVICE_BUSY,
		REASON_CANCELLED,
		REASON_INVALID_EXCHANGE,
		REASON_SOCKET_ERROR,
		REASON_SERVICE_DISCOVERY_FAILED,
		REASON_REFUSED,
		REASON_UNKNOWN,
		
		REASON_BONDING,
		REASON_BONDING_FAILED,
		REASON_BONDED,
		
		REASON_DEVICE_IS_NOT_PAIRED,
		REASON_SOCKET_OPENING,
		
		REASON_INVALID_ADDRESS,
		REASON_INVALID_PARAMETER,
		
		/**
		 * CAUSE_MAX sits last with ordinal 17, one past REASON_INVALID_PARAMETER at 16, and has no
		 * case in toString, so it prints "INVALID_REASON_CODE"; inserting a constant above it
		 * shifts that ordinal.
		 */
		CAUSE_MAX,
		;
		
		@Override
		public final String toString() {
			switch(this)
			{
			case	REASON_NONE:
				return "NONE";
			case REASON_TIMEOUT:
				return "Timeout";
			case REASON_POWER_OFF:
				return "Power off";
			case REASON_DEVICE_BUSY:
				return "Devcie Busy (ACL Used)";
			case REASON_CANCELLED:
				return "Operation Cancelled";
			case REASON_INVALID_EXCHANGE:
				return "Invalid exchang";
			case REASON_SOCKET_ERROR:
				return "Socket Error";
			case REASON_SERVICE_DISCOVERY_FAILED:
				return "Service discovery failed";
			case REASON_REFUSED:
				return "Connection refused";
			case REASON_UNKNOWN:
				return "unknown";
			case REASON_BONDING:
				return "Bonding";
			case REASON_BONDING_FAILED:
				return "Bonding failed";
			case REASON_BONDED:
				return "Bonded";
			case REASON_DEVICE_IS_NOT_PAIRED:
				return "Device is  not paired";
			case REASON_SOCKET_OPENING:
				return "Socket opening";
			case REASON_INVALID_ADDRESS:
				return "Invalid BT Address";
			case REASON_INVALID_PARAMETER:
				return "Invalid Parameter";
			default:
				return "INVALID_REASON_CODE";
			}
		}
	}
	
	public enum PEN_COMMAND_RESULT {
		CMD_OK,
		PEN_IS_NOT_READY,
		CMD_NOT_SUPPORTED,
		INVLAID_PARAMETER;
		
		/**
		 * INVLAID_PARAMETER prints "INVALID_PARAMETER", which is not its constant name, so valueOf
		 * on that text throws IllegalArgumentException.
		 */
		public final String toString() {
			switch(this){
			case CMD_OK:
				return "CMD_OK";
			case PEN_IS_NOT_READY:
				return "PEN_IS_NOT_READY";
			case CMD_NOT_SUPPORTED:
				return "CMD_NOT_SUPPORTED";
			case INVLAID_PARAMETER:
				return "INVALID_PARAMETER";
				
			default:
				return "INVALID_ERROR_CODE";
			}
		}
	}
	
	public enum PEN_CONNECT_CMD_RESULT {
		CMD_OK,
		CMD_FAILED_PEN_IS_NOT_READY,
		CMD_FAILED_PEN_IS_NOW_CONNECTING,
		CMD_FAILED_PEN_IS_ALREADY_CONNECTED,
		CMD_FAILED_INVALID_PARAMETERS,
		;
		public final String toString() {
			switch(this){
			case CMD_OK:
				return "Command OK";
			case CMD_FAILED_PEN_IS_NOT_READY:
				return "command failed. pen is off";
			case CMD_FAILED_PEN_IS_NOW_CONNECTING:
				return "command failed. pen is now connecting";
			case CMD_FAILED_PEN_IS_ALREADY_CONNECTED:
				return "command failed. pen is already connected";
			case CMD_FAILED_INVALID_PARAMETERS:
				return "command failed. invalid parameters";
				
			default:
				return "UNKNOWN_ERROR";
			}
		}
	}
	
	public enum PEN_CONNECT_STATE {
		STATE_NONE,
		STATE_SCANNING,
		STATE_BONDING,
		STATE_LISTENING,
		STATE_CONNECTING,
		STATE_CONNECTED,
		STATE_CONNECT_FAILED,
		STATE_DISCONNECTING,
		STATE_DISCONNECTED,
		/**
		 * STATE_MAX has ordinal 9, one past STATE_DISCONNECTED, and no case below, so it prints
		 * "INVALID STATE".
		 */
		STATE_MAX,
		;
		
		/**
		 * Drops the STATE_ prefix and turns STATE_CONNECT_FAILED into "CONNECT FAILED" with a
		 * space, so this text does not round-trip through valueOf.
		 */
		public final String toString() {
			switch(this) {
			case STATE_NONE:
				return "NONE";
			case STATE_SCANNING:
				return "SCANNING";
			case STATE_BONDING:
				return "BONDING";
			case STATE_LISTENING:
				return "LISTENING";
			case STATE_CONNECTING:
				return "CONNECTING";
			case STATE_CONNECTED:
				return "CONNECTED";
			case STATE_CONNECT_FAILED:
				return "CONNECT FAILED";
			case STATE_DISCONNECTING:
				return "DISCONNECTING";
			case STATE_DISCONNECTED:
				return "DISCONNECTED";
			default:
				return "INVALID STATE";
			}
		}
	}
	
	public interface OnPenInfoListener {
		void onResponse(PGPen penInfo);
		void onTimeout();
	}
	
	public interface OnBatteryInfoListener {
		void onResponse(int batteryRemainPercent);
		void onTimeout();
	}
	
	public interface OnMemoryUsedListener {
		void onResponse(int usedMemoriedPercent);
		void onTimeout();
	}
	
	public interface OnMemoryClearListener {
		void OnCleared();
	}
	
	public interface OnPenModeChangedListener {
		void onResponse(short mode);
	}
	
	public interface OnStreamStateListener {
		void onStreamPaused();
		void onStreamResumed();
	}
	
	/**
	 * Shared by the idle-sleep and connection-sleep get and set requests; its arguments alone do
	 * not say which of the two settings a reply belongs to.
	 */
	public interface OnSleepStatusListener {
		void onSleepStatus(byte mode, short time);
		void onError();
	}
	
	public interface OnSleepNotificationStatusListener {
		void OnSleepNotification();
		void OnSleepNotificationStatus(boolean on);
		void OnSleepNotifcationError();
	}
	
	public interface OnHoverModeChangedListener
	{
		void OnHoverState(byte mode);
	}

	public interface OnConnectStateListener {
		void onConnectState(PEN_CONNECT_STATE state, PEN_CONNECT_FAILURE_CODE code);
		void onTimeout();
	}
	
	public interface OnSoundStatusListener {
        void onSoundStatus(byte typ, byte value);
	}
	
	public interface OnConnectionAlarmStatusListener {
		void onConnectionAlarmStatus(boolean set);
		void onError();
	}
	
	
	public void penDisconnect();
	public void penSetPenState(PEN_CONNECT_STATE state);
	public PEN_CONNECT_STATE penGetPenState();
	public void penCancelConnect();
	
	/**
	 * The returned PEN_CONNECT_CMD_RESULT tells whether the request was accepted: its failures
	 * cover a pen that is not ready, one already connecting or connected, and bad parameters.
	 * Connection states are reported through the listener's onConnectState.
	 */
	public PEN_CONNECT_CMD_RESULT penConnect(PGPen target, OnConnectStateListener l, int connectionInterval);
	/**
	 * Same request with an explicit pauseStream choice.
	 */
	public PEN_CONNECT_CMD_RESULT penConnect(PGPen target, OnConnectStateListener l, boolean pauseStream, int connectionInterval);
	public PEN_COMMAND_RESULT penGetPenInfo(OnPenInfoListener l);
	public PEN_COMMAND_RESULT penGetBattery(OnBatteryInfoListener l);
	public PEN_COMMAND_RESULT penGetMemoryUsed(OnMemoryUsedListener l);
	public PEN_COMMAND_RESULT penClearMemory(OnMemoryClearListener l);
	/**
	 * Each setter and getter pair shares one listener type; for example penSetSoundControl and
	 * penGetSoundStatus both answer through onSoundStatus(typ, value).
	 */
	public PEN_COMMAND_RESULT penSetIdleSleepControl(boolean on, short time, OnSleepStatusListener l);
	public PEN_COMMAND_RESULT penGetIdleSleepControl(OnSleepStatusListener l);
	public PEN_COMMAND_RESULT penSetHoverMode(byte on, OnHoverModeChangedListener l);
	public PEN_COMMAND_RESULT penSetConnectionSleepControl(boolean on, short time, OnSleepStatusListener l);
	public PEN_COMMAND_RESULT penGetConnectionSleepControl(OnSleepStatusListener l);
	public PEN_COMMAND_RESULT penSetSleepNotificationControl(boolean on, OnSleepNotificationStatusListener l);
	public PEN_COMMAND_RESULT penGetSleepNotificationStatus(OnSleepNotificationStatusListener l);
    /**
     * This is the only PEN_COMMAND_RESULT request that takes no listener, so its returned result
     * is all the feedback it gives.
     */
    public PEN_COMMAND_RESULT penConfirmSleepNotification(boolean on);
	public PEN_COMMAND_RESULT penSetSoundControl(byte typ, boolean on, OnSoundStatusListener l);
	public PEN_COMMAND_RESULT penGetSoundStatus(OnSoundStatusListener l);
	public PEN_COMMAND_RESULT penSetNoConnectionAlarm(boolean on, OnConnectionAlarmStatusListener l);
	public PEN_COMMAND_RESULT penGetAlarmForConnectionError(OnConnectionAlarmStatusListener l);
    
	/**
	 * Pause and resume share OnStreamStateListener, which has separate paused and resumed
	 * callbacks, so one listener can serve both calls.
	 */
	public PEN_COMMAND_RESULT penPauseStream(OnStreamStateListener osl);
	public PEN_COMMAND_RESULT penResumeStream(OnStreamStateListener osl);
}
