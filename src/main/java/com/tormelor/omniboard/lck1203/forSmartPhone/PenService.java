/*
 * Collects pen input from a USB pen (via broadcasts) and from three Bluetooth pen SDKs (the EQUIL,
 * NEOLAB and PENGEN types), and turns each sample into a PenEvent for one registered
 * OnPenEventListener. Producers filter out repeated positions and put PenEventStruct entries on
 * the shared concurrent loopQueue, then post message 1445 to WriteHandler. WriteHandler drains the
 * queue one step per message and merges runs of MOVE or HOVER samples into one batched PenEvent.
 * registerReceiver must run before points are accepted; after unregisterReceiver, new points are
 * dropped. For EQUIL pens a one-second Timer tracks an absolute sleep deadline and tells the
 * listener when the pen sleeps or wakes.
 */
package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tormelor.omniboard.lck1203.fb_action.FbActionCtrl;
import com.tormelor.omniboard.lck1203.fb_action.FbCommonDefine;
import com.tormelor.omniboard.lck1203.penconnect.EquilPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.rallavio.sdk.pen.OnPenStreamListener;
import com.pnf.bt.lib.PenDataClass;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.neolab.sdk.ink.structure.Dot;
import kr.neolab.sdk.ink.structure.DotType;
import kr.neolab.sdk.pen.penmsg.IPenDotListener;
import kr.neolab.sdk.pen.penmsg.IPenMsgListener;
import kr.neolab.sdk.pen.penmsg.PenMsg;

/**
 * A single instance is shared through getInstance, so the queue, filters and sleep state are
 * common to every caller.
 */
public class PenService {

	/**
	 * Message codes handled by penActionHandler; CONNECT and DISCONNECT are accepted there but do
	 * nothing.
	 */
	private static final byte EQUIL_PEN_CONNECT	= 0;
	private static final byte EQUIL_PEN_DISCONNECT	= 1;
	private static final byte EQUIL_PEN_SLEEP				= 2;
	private static final byte EQUIL_PEN_SLEEP_ACTION_CLOSE	= 3;
	private static final byte EQUIL_PEN_SLEEP_PEN_CLOSE = 4;

	public interface OnPenEventListener 
	{
		public void onPen(PenEvent event);
		public void onPenType(int toolType, int color, float width);
		public void onButtonPressed();
		public void onButtonReleased();
		public void onBTPenConnected(PenControl.PEN_TYPE penType);
		public void onBTPenDisconnected(PenControl.PEN_TYPE penType);
		public void onPageNaviAction(int type);
		public void onPenSleep();
		public void onClosePenSleepAction();
		public void isConnected(boolean isConnected);
	}
	
	/**
	 * One queued sample: raw pen coordinates (penX/penY), screen-mapped coordinates (getX/getY),
	 * an uptime timestamp and a MotionEvent or PenEvent action.
	 */
	private class PenEventStruct
	{
		private float penX;
		private float penY;
		private float getX;
		private float getY;
		private long time;
		private int action;
		
		public PenEventStruct(float penX, float penY, float getX, float getY, long time, int action)
		{
			this.penX = penX;
			this.penY = penY;
			this.getX = getX;
			this.getY = getY;
			this.time = time;
			this.action = action;
		}
		
		/**
		 * An ACTION_DOWN writes its time into the outer downTime, and every later build reuses it.
		 * Structs must therefore be built in queue order. Example: DOWN at 5000 then MOVE at 5016
		 * gives events (down 5000, time 5000) and (down 5000, time 5016).
		 */
		public PenEvent build()
		{
			if( action == MotionEvent.ACTION_DOWN ) {
				downTime = time;
			}
			
			return PenEvent.obtain(downTime, time, action, getX, getY, penX, penY, -1);
		}
		
		/**
		 * Appends this sample as a historical batch entry of an event already built from an
		 * earlier struct.
		 */
		public void add(PenEvent event)
		{
			event.addBatch(time, getX, getY, penX,  penY, -1);
		}
	}
	
	private static volatile PenService single = null;	
	
	/**
	 * Double-checked locking: the volatile field lets the unlocked first check see a fully built
	 * instance, and the lock makes sure only one is created.
	 */
	public static PenService getInstance()
    {
        if (single == null)
        {
             synchronized (PenService.class)
             {
                 if (single == null)
                 {
                	 single = new PenService();
                 }
             }
        }
        return single;
    }

	private PenService() {
	}

	private PointManager pointManager;
	private OnPenEventListener penEventListener;
	private Queue<PenEventStruct> loopQueue = new ConcurrentLinkedQueue<>();
	private WriteHandler writeHandler;	
	private boolean enableFindActionItem = true;
	private boolean isFindAction = false;
	private long downTime;

	
	/**
	 * Must be called on a thread with a Looper, because the no-argument Handler constructor of
	 * WriteHandler binds to the calling thread. Only the first call creates the handler; later
	 * calls keep it and just replace the listener.
	 */
	public void registerReceiver(Context context, OnPenEventListener listener)
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("TORMELOR_USB_ACTION_EVENT");
		intentFilter.addAction("TORMELOR_USB_CONNECT_EVENT");
		
		// app-defined actions, for which Android 14 requires an export flag
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(mUsbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else context.registerReceiver(mUsbReceiver, intentFilter);
		
		penEventListener = listener;
		// Discards samples left over from a previous registration so they are not delivered to the
		// new listener.
		loopQueue.clear();		
		if (writeHandler == null) {
			writeHandler = new WriteHandler();
			writeHandler.sendEmptyMessage(1445);
		}
		
		Intent intent = new Intent("tormelor.android.action_usb_connected");
		context.sendBroadcast(intent);
		
		// Reuses an existing PointManager and creates one only when none exists yet.
		pointManager = PointManager.getPointManager();
		
		if (pointManager == null) {
			pointManager = new PointManager(context);
		}
	}
	
	/**
	 * Stops pending drains and nulls writeHandler so producers drop points. Entries still in
	 * loopQueue stay there until the next registerReceiver clears them.
	 */
	public void unregisterReceiver(Context context) 
	{
		context.unregisterReceiver(mUsbReceiver);
		if (writeHandler != null) {
			writeHandler.removeMessages(1445);
			writeHandler = null;
		}
	}
	
	/**
	 * Receiver for the USB pen. Its own prevX/prevY are kept apart from prevPosX/prevPosY, so the
	 * USB stream and the SDK streams filter independently.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		private float prevX;
		private float prevY;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("TORMELOR_USB_ACTION_EVENT")) {
				// Missing extras read as 0, so a malformed intent yields a point at the origin
				// with action 0 (ACTION_DOWN).
				float penX = intent.getFloatExtra("PEN_POINT_X", 0);
				float penY = intent.getFloatExtra("PEN_POINT_Y", 0);
				float getX = intent.getFloatExtra("MAPPED_POINT_X", 0);
				float getY = intent.getFloatExtra("MAPPED_POINT_Y", 0);
				long time = intent.getLongExtra("TIME", 0);
				int act = intent.getIntExtra("ACTION", 0);
				
				// Drops a MOVE or HOVER whose mapped position equals the previous one; DOWN, UP
				// and other actions always pass. Example: MOVE at (10,20) right after (10,20) is
				// dropped, while an UP at (10,20) is kept.
				if (prevX != getX || prevY != getY || 
						(act != MotionEvent.ACTION_MOVE && act != PenEvent.ACTION_HOVER)) {
					
					PenEventStruct ev = new PenEventStruct(penX, penY, getX, getY, time, act);
					
					loopQueue.offer(ev);

					prevX = getX;
					prevY = getY;
					
					// Posts a drain only when none is pending, so a burst of samples triggers a
					// single drain chain.
					if (!writeHandler.hasMessages(1445)) {
						writeHandler.sendEmptyMessage(1445);
					}
				}
				
			} else if (action.equals("TORMELOR_USB_CONNECT_EVENT")) {
				if( penEventListener == null ) 
					return;
				
				// Only 1 and 2 are handled; any other value, including a missing extra (0), is
				// ignored.
				int conn = intent.getIntExtra("CONNECT", 0);
				switch( conn ) {
				case 1:	// connected
					PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
					penEventListener.isConnected(true);
					break;
					
				case 2:	// disconnected
					PenControl.penDisconnected();
					penEventListener.isConnected(false);
					break;
				}
			}
		}
	};
	
	/**
	 * Shared by the EQUIL and NEOLAB paths; starting at -1 lets the first point through unless it
	 * maps exactly to (-1,-1).
	 */
	private float prevPosX = -1, prevPosY = -1;

	private void generatePenEvent(float penX, float penY, float getX, float getY, long time, int act)
	{
		if( writeHandler == null )	// no screen registered (unregisterReceiver): the point is dropped
			return;

		if (prevPosX != getX || prevPosY != getY || 
				(act != MotionEvent.ACTION_MOVE && act != PenEvent.ACTION_HOVER)) {
			
			PenEventStruct ev = new PenEventStruct(penX, penY, getX, getY, time, act);
			
			loopQueue.offer(ev);

			prevPosX = getX;
			prevPosY = getY;
			
			if (!writeHandler.hasMessages(1445)) {
				writeHandler.sendEmptyMessage(1445);
			}
		}	
	}

	/**
	 * Drains loopQueue on the Looper it was created on, so onPen is always delivered there
	 * whichever thread queued the sample.
	 */
	private class WriteHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			PenEvent event;
			// Peeks first so that the head's action decides whether a batch is formed before
			// anything is removed.
			PenEventStruct peek = loopQueue.peek();
			if (peek != null) {
				if (peek.action == MotionEvent.ACTION_MOVE  || peek.action == PenEvent.ACTION_HOVER) {	// consecutive events of the same kind are batched
					if( peek.action == MotionEvent.ACTION_MOVE ) {
						event = loopQueue.poll().build();
						
						// The size snapshot bounds the loop; samples that arrive during it are
						// left for a later message.
						int count = loopQueue.size();
						for (int i=0; i<count; i++) {
							
							if (loopQueue.peek() == null) {
								loopQueue.poll();
								
							} else if (loopQueue.peek().action == MotionEvent.ACTION_MOVE) {
								loopQueue.poll().add(event);
								
							} else {
								// Stops at the first sample of another action so DOWN and UP keep
								// their own event and stay in order after the batch.
								break;
							}
						}
						
						penEventListener.onPen(event);
						
					} else if( peek.action == PenEvent.ACTION_HOVER ) {
						event = loopQueue.poll().build();
						
						int count = loopQueue.size();
						for (int i=0; i<count; i++) {
							
							if (loopQueue.peek() == null) {
								loopQueue.poll();
								
							} else if (loopQueue.peek().action == PenEvent.ACTION_HOVER) {
								loopQueue.poll().add(event);
								
							} else {
								break;
							}
						}
						
						penEventListener.onPen(event);
					}
				} else {
					// DOWN, UP and any other action are delivered one at a time, unbatched.
					PenEventStruct pushed = loopQueue.poll();
					penEventListener.onPen(pushed.build());
				}
				
				// Re-posts instead of looping, so each event is followed by a chance for other
				// messages on the Looper to run before the next head is handled.
				sendEmptyMessageDelayed(1445, 0);
			} else {
				// Empty queue: nothing is re-posted, so draining stops until a producer posts 1445
				// again.
				int count = loopQueue.size();
				for (int i=0; i<count; i++) {
					if (loopQueue.peek() == null) {
						loopQueue.poll();
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * PENGEN stroke state: NONE, then PEN_DOWN on onPendown, PEN_MOVE after the first coordinate
	 * queues the DOWN, PEN_UP on onPenup, and back to NONE once the UP is queued.
	 */
	private enum PENGEN_PEN_STATE {
		NONE,
		PEN_DOWN,
		PEN_MOVE,
		PEN_UP
	}
	
	private Timer penAliveTimer = null;
	private boolean isCheckSleepView = false;
	private int curPenAliveSec;
	private int savePenAliveSec;
	/**
	 * Holds an absolute second (as returned by EquilPenCtrl.GetCurrentSec) after which the pen
	 * counts as asleep, not a countdown.
	 */
	private int savePenSleepRemainingTime;
	/**
	 * Counts EQUIL_PEN_SLEEP messages; the sleep notice fires only after more than 10 without a
	 * reset in between.
	 */
	private int penCheckAliveCnt;
	private final int penSleepDelay = 600;	// 10 minutes	

	/**
	 * With no listener this returns before PenControl is updated, so connection state is not
	 * recorded either.
	 */
	private void generatePenStatus(PenControl.PEN_TYPE penType, PenControl.PEN_STATE penSate)
	{
		if( penEventListener == null )
			return;
		
		switch( penSate ) {
		case CONNECT:	// connect
			PenControl.penConnected(penType);
			penEventListener.onBTPenConnected(penType);
			
			break;
			
		case DISCONNECT:	// disconnect
			PenControl.penDisconnected();
			penEventListener.onBTPenDisconnected(penType);
			
			break;
			
		case SLEEP:	// pen sleeped
			penEventListener.onPenSleep();
			
			break;
			
		case WAKEUP_SLEEP:	// close pen sleep alert
			penEventListener.onClosePenSleepAction();
    		break;
    		
		default:
			break;
		}
	}
	
	/**
	 * Reattaches SDK callbacks to this service for the given pen type. EQUIL also re-enables the
	 * sleep popup; the other types do nothing if their controller is absent.
	 */
	public void resetPenCallback(PenControl.PEN_TYPE penType)
	{
		if (penType == PenControl.PEN_TYPE.EQUIL) {
			if (EquilPenCtrl.penController != null) {
				isCheckSleepView = true;		// enable pen sleep popup
				EquilPenCtrl.penController.SetRetObj(penEventHandler);
				EquilPenCtrl.penController.SetRetObjForEnv(penEnvHandler);
				EquilPenCtrl.penController.SetRetObjForMsg(messageHandler);
			}
		} else if (penType == PenControl.PEN_TYPE.NEOLAB) {
			startNeoLabPen();
		} else if (penType == PenControl.PEN_TYPE.PENGEN) {
			startPenGenPen();
		}
	}

	/**
	 * Forwards EQUIL SDK messages to onPenEvent on this Handler's Looper.
	 */
	protected Handler penEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onPenEvent(msg.what, msg.arg1 ,msg.arg2, msg.obj);
		}
	};
	
	protected void onPenEvent(int msg, int x, int y, Object obj) {
		// Every EQUIL event, including non-stroke ones, posts this message, which re-arms the
		// sleep check.
		penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_PEN_CLOSE);
    	
		// 1: pen down, 2: pen move, 3: pen up
		if (msg == 1 || msg == 2 || msg == 3) {
			
			float penX = x;
			float penY = y;
			PointF posManaged = EquilPenCtrl.getMappedPostion(penX, penY);
			
			long time = SystemClock.uptimeMillis();
			
			switch (msg) {
			case 1:
				// Only model code 4 reports a marker status. Each known status sets the tool (0x01
				// draw, 0x03 eraser) and colour; an unknown status leaves the current tool
				// unchanged.
				if( EquilPenCtrl.penController.getModelCode() == 4 ) {
					int MarkerPenStatus = ((PenDataClass)obj).MakerPenStatus;
					
					switch( MarkerPenStatus ) {
					case 0x51:
						penEventListener.onPenType(0x01, Color.RED, EquilPenCtrl.markerPenWidth);
						break;
					case 0x52:
						penEventListener.onPenType(0x01, Color.GREEN, EquilPenCtrl.markerPenWidth);
						break;
					case 0x53:
						penEventListener.onPenType(0x01, Color.YELLOW, EquilPenCtrl.markerPenWidth);
						break;
					case 0x54:
						penEventListener.onPenType(0x01, Color.BLUE, EquilPenCtrl.markerPenWidth);
						break;
					case 0x56:
						penEventListener.onPenType(0x01, Color.MAGENTA, EquilPenCtrl.markerPenWidth);
						break;
					case 0x58:
						penEventListener.onPenType(0x01, Color.BLACK, EquilPenCtrl.markerPenWidth);
						break;
					case 0x59:
						// small eraser
						penEventListener.onPenType(0x03, 0, EquilPenCtrl.markerPenWidth * 6.70f);
						// Eraser sizes scale the marker width: with a width of 3, the small eraser
						// is 20.1 and the large one is 62.55.
						break;
					case 0x5C:
						// large eraser
						penEventListener.onPenType(0x03, 0, EquilPenCtrl.markerPenWidth * 20.85f);
						break;
					}
				}
				
				EquilPenCtrl.penDownTime = time;
				generatePenEvent(penX, penY, posManaged.x, posManaged.y, time, MotionEvent.ACTION_DOWN);
				break;
			case 2:
				generatePenEvent(penX, penY, posManaged.x, posManaged.y, time, MotionEvent.ACTION_MOVE);
				break;
			case 3:
				generatePenEvent(penX, penY, posManaged.x, posManaged.y, time, MotionEvent.ACTION_UP);
				break;
			}
		}
	}
	
	protected Handler penEnvHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onPenEnvEvent(msg.what, msg.arg1 ,msg.arg2, msg.obj);
		}
	};
	
	/**
	 * Handles EQUIL environment reports; only message 48, the alive report, is used.
	 */
	protected void onPenEnvEvent(int msg, int x, int y, Object obj) {
		if (obj == null)
			return;
	
		if (msg == 48) {
			curPenAliveSec = ((PenDataClass)obj).Pen_Alive;
			// A positive alive value means the pen is awake, so any open sleep alert is closed.
			if( curPenAliveSec > 0 )	// pen reports it is alive
				generatePenStatus(PenControl.PEN_TYPE.EQUIL, PenControl.PEN_STATE.WAKEUP_SLEEP);
			
			// The timer is created only once and only while the popup is enabled. It starts after
			// 1000 ms, repeats every 1000 ms and runs on the Timer's own thread, not the Looper.
			if (isCheckSleepView && penAliveTimer == null ) {
				penAliveTimer = new Timer();
				
				TimerTask penTimerTask = new TimerTask()
				{
					public void run() {
						onTimerForPenAlive();
					}
				};
				
				penAliveTimer.schedule(penTimerTask, 1000, 1000);
				
				// The deadline starts penSleepDelay seconds ahead: at second 1000 it becomes 1600.
				savePenSleepRemainingTime = (int)EquilPenCtrl.GetCurrentSec() + penSleepDelay;
				savePenAliveSec = penSleepDelay;
				curPenAliveSec = penSleepDelay;
			}
		}
	}
	
	protected void onTimerForPenAlive() {
		int curSec = (int)EquilPenCtrl.GetCurrentSec();
		boolean supportSleep = false; 
		
		// Only model codes 2 and 3 with high enough MCU1, MCU2 and hardware versions (all ≥2 for
		// model 2, all ≥1 for model 3) use the pen's alive value; every other pen relies only on
		// the deadline.
		int HW = EquilPenCtrl.penController.getModelCode();

		if( HW == 2 ) {
			supportSleep = EquilPenCtrl.penController.getMCU1() >= 2 
							&& EquilPenCtrl.penController.getMCU2() >= 2
							&& EquilPenCtrl.penController.getHWVersion() >= 2;
		} else if( HW == 3 ) {
			supportSleep = EquilPenCtrl.penController.getMCU1() >= 1 
							&& EquilPenCtrl.penController.getMCU2() >= 1
							&& EquilPenCtrl.penController.getHWVersion() >= 1;
		}
		
		if( supportSleep ) {
			if (curPenAliveSec <= 0)	{	// no alive time reported by the pen
				penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP);	// Pen Sleeped
				return;
			} else {
				 penCheckAliveCnt = 0;
				 
				 if( curPenAliveSec != 0 ) {
					 // The deadline moves only when the reported alive value changes. Example:
					 // alive 300 at second 2000 sets the deadline to 2300; a repeated 300 leaves
					 // it there.
					 if( savePenAliveSec != curPenAliveSec ) {
						 savePenAliveSec = curPenAliveSec;
						 savePenSleepRemainingTime = curPenAliveSec + curSec;
					 }
				 }
			}
		}
		
		// Past the deadline, each tick posts EQUIL_PEN_SLEEP; ticks before it zero the counter.
		if (savePenSleepRemainingTime < curSec) {
			penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP);	// Pen Sleeped
			return;
		} else {
			penCheckAliveCnt = 0;
		}
	}
	
	/**
	 * Clearing isCheckSleepView keeps onPenEnvEvent from starting a new timer until a pen event or
	 * resetPenCallback enables it again.
	 */
	protected void stopPenAliveTimer()
	{
		isCheckSleepView = false;
		
    	if (penAliveTimer != null ) {
			penAliveTimer.cancel();
			penAliveTimer.purge();
			penAliveTimer = null;
    	}
	}
	
	public void canceledPenSleepDialog()
	{
		penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_ACTION_CLOSE);	// close pen sleep alert
	}
	
	protected Handler penActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EQUIL_PEN_CONNECT:	// Bluetooth pen connected.
				break;
				
			case EQUIL_PEN_DISCONNECT:	// Bluetooth pen disconnected.
				break;
			
			case EQUIL_PEN_SLEEP:	// pen sleeped
				// The eleventh uncleared SLEEP message reports sleep and stops the timer.
				if( ++penCheckAliveCnt > 10 ) {
					generatePenStatus(PenControl.PEN_TYPE.EQUIL, PenControl.PEN_STATE.SLEEP);
					stopPenAliveTimer();
				}
				break;

			case EQUIL_PEN_SLEEP_ACTION_CLOSE:	// close pen sleep alert
				generatePenStatus(PenControl.PEN_TYPE.EQUIL, PenControl.PEN_STATE.WAKEUP_SLEEP);
	    		stopPenAliveTimer();
	    		break;
	    		
			case EQUIL_PEN_SLEEP_PEN_CLOSE:
				isCheckSleepView = true;		// enable pen sleep popup
				
				// The deadline is reset to now plus 600 only when curPenAliveSec differs from
				// penSleepDelay, so further strokes after such a reset do not push it back.
				if( curPenAliveSec != penSleepDelay ) {
					savePenSleepRemainingTime = (int)EquilPenCtrl.GetCurrentSec() + penSleepDelay;
					savePenAliveSec = penSleepDelay;
					curPenAliveSec = penSleepDelay;
				}
				break;
	    		
			default:
				break;
			}
		}
	};
	
	protected Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onMessageEvent(msg.what, msg.arg1 ,msg.arg2, msg.obj);
		}
	};
	
	/**
	 * Maps EQUIL SDK message codes: 12 disconnect, 15 connect, 49 page navigation type 1, and
	 * 102/103/105/106 close the sleep alert. Other codes are ignored.
	 */
	protected void onMessageEvent(int msg1, int msg2, int msg3, Object obj) {
		switch (msg1) {
		case 12:
			generatePenStatus(PenControl.PEN_TYPE.EQUIL, PenControl.PEN_STATE.DISCONNECT);
			break;
			
		case 15:
			generatePenStatus(PenControl.PEN_TYPE.EQUIL, PenControl.PEN_STATE.CONNECT);
			break;
	
		case 49:
			penEventListener.onPageNaviAction(1);
			break;
			
		case 102:
		case 103:
		case 105:
		case 106:
			penActionHandler.sendEmptyMessage(EQUIL_PEN_SLEEP_ACTION_CLOSE);	// close pen sleep alert
			break;
			
		default:
			break;
		}
	}
	
	
	// NEOLAB
	
	private void startNeoLabPen()
	{
		// Listeners are attached only when the NEOLAB controller exists; otherwise the call does
		// nothing.
		if( NeoLabPenCtrl.iPenCtrl != null ) {
			NeoLabPenCtrl.setListener(neoLabPenListener, neoLabDotListener);
		}
	}
	
	private IPenMsgListener neoLabPenListener = new IPenMsgListener() {

		@Override
		public void onReceiveMessage(String macAddress, PenMsg msg) {
			// Types 3 and 4 both report a disconnect. Type 2 first asks for all notes to be used,
			// then reports a connection.
			switch (msg.penMsgType) {
				case 3:
					generatePenStatus(PenControl.PEN_TYPE.NEOLAB, PenControl.PEN_STATE.DISCONNECT);
					break;
					
				case 4:
					generatePenStatus(PenControl.PEN_TYPE.NEOLAB, PenControl.PEN_STATE.DISCONNECT);
					break;
					
				case 2:
					NeoLabPenCtrl.iPenCtrl.reqAddUsingNoteAll();
					generatePenStatus(PenControl.PEN_TYPE.NEOLAB, PenControl.PEN_STATE.CONNECT);
					break;
					
				default:
					break;
			}
			
		}
	};

	public IPenMsgListener getNeoLabPenListener() {
		return neoLabPenListener;
	}
	
	private IPenDotListener neoLabDotListener = new IPenDotListener() {
		
		@Override
		public void onReceiveDot(String macAddress, Dot dot) {
			int dotType = dot.getDotType();
			float x = dot.getX();
			float y = dot.getY();
			
			// Paper and action-item lookup run only on pen-down, so each stroke is judged by where
			// it starts.
			if( DotType.isPenActionDown(dotType) ) {
				isFindAction = false;
				// Note 1168 selects B5_NOTE and 1169 selects A4_PAPER; any other note clears the
				// paper choice.
				if( dot.noteId == 1168 ) {
					FbActionCtrl.getInstance().setUseNeoLabPaper(FbCommonDefine.NEOLAB_PAPER.B5_NOTE);
				} else if( dot.noteId == 1169 ) {
					FbActionCtrl.getInstance().setUseNeoLabPaper(FbCommonDefine.NEOLAB_PAPER.A4_PAPER);
				} else {
					FbActionCtrl.getInstance().setUseNeoLabPaper(FbCommonDefine.NEOLAB_PAPER.NONE);
				}
				
				if( enableFindActionItem ) {
					// When the down hits an action item, isFindAction stays true for the whole
					// stroke, so its moves and up are not turned into pen events.
					isFindAction = FbActionCtrl.getInstance().findActionItemForNeoPen(x, y);
				}
			}
			
			if( !isFindAction ) {
				generateEventForNeoLab(x, y, dotType);
			}
		}
	};
	
	/**
	 * Shared by the NEOLAB and PENGEN paths. For PENGEN, point also holds the last raw coordinate
	 * that onCoord and onPenup compare against.
	 */
	private PointF point = new PointF();
	private PointF managedPoint = new PointF();
	
	/**
	 * Maps the raw dot and turns it into MOVE, DOWN or UP; any other dot type produces nothing.
	 */
	private void generateEventForNeoLab(float x, float y, int dotType)
	{
		point.x = x;
		point.y = y;
		managedPoint = NeoLabPenCtrl.getMappedPosition(point.x, point.y);
			
		long mills = SystemClock.uptimeMillis();
		
		if( DotType.isPenActionMove(dotType) ) {
			generatePenEvent(point.x, point.y, managedPoint.x, managedPoint.y, mills, MotionEvent.ACTION_MOVE);
		} else if( DotType.isPenActionDown(dotType) ) {
			generatePenEvent(point.x, point.y, managedPoint.x, managedPoint.y, mills, MotionEvent.ACTION_DOWN);
		} else if( DotType.isPenActionUp(dotType) ) {
			generatePenEvent(point.x, point.y, managedPoint.x, managedPoint.y, mills, MotionEvent.ACTION_UP);
		}
	}

	
	// For Pen Gen Pen
	
	private void startPenGenPen()
	{
		// The stream listener is attached only while PENGEN reports a connection and a manager
		// exists.
		if( PenGenPenCtrl.isConnected && PenGenPenCtrl.mPenManager != null ) {
			PenGenPenCtrl.mPenManager.setPenStreamListener(onPenStreamListener, "PageActivity");
		}
	}
	
	private OnPenStreamListener onPenStreamListener = new OnPenStreamListener() {
		
		@Override
		public int onPendown(byte sequence) {
			penState = PENGEN_PEN_STATE.PEN_DOWN;
			// Setting -1 makes the first coordinate of the stroke differ from point, so it is
			// always emitted as the DOWN.
			point.x = -1;
			point.y = -1;
			return 0;
		}
		
		@Override
		public int onPenup(byte sequence) {
			// An up with no stroke in progress is ignored; otherwise the UP is queued at the last
			// coordinate seen.
			if( penState != PENGEN_PEN_STATE.NONE ) {
				penState = PENGEN_PEN_STATE.PEN_UP;
				generateEventForPenGen((int)point.x, (int)point.y);
			}
			return 0;
		}
		
		@Override
		public int onNoCoord(short status, byte sequence) {
			return 0;
		}
		
		@Override
		public int onNewSession(long time, short vid, short pid, String serial, String model) {
			return 0;
		}
		
		@Override
		public int onNewSession(long time, short vid, short pid, String serial, String model, int penMode) {
			return 0;
		}
		
		@Override
		public int onDisconnected() {
			generatePenStatus(PenControl.PEN_TYPE.PENGEN, PenControl.PEN_STATE.DISCONNECT);
			return 0;
		}
		
		@Override
		public int onCoord(long time, long pageAddress, short x, short y, byte pressure, byte sequence, boolean coordFlag) {
			// Repeated raw coordinates are skipped before mapping.
			if( point.x != x || point.y != y ) {
				generateEventForPenGen(x, y);
			}
			
			return 0;
		}
	};
	
	private PENGEN_PEN_STATE penState = PENGEN_PEN_STATE.NONE;

	/**
	 * Bypasses generatePenEvent and its filter and queues directly according to penState, so this
	 * path keeps its own down, move and up sequence.
	 */
	private void generateEventForPenGen(int x, int y)
	{
		if( writeHandler == null )	// no screen registered (unregisterReceiver): the point is dropped
			return;

		point.x = x;
		point.y = y;
		
		// Keeps the previous mapped point before it is replaced, for the move filter below.
		PointF prevMappedPoint = managedPoint;				
		managedPoint = PenGenPenCtrl.getMappedPostion(point.x, point.y);
		
		long mills = SystemClock.uptimeMillis();
		
		switch( penState ) {
		case PEN_DOWN:	// pen down
			loopQueue.offer(
					new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y, mills, MotionEvent.ACTION_DOWN));
			
			penState = PENGEN_PEN_STATE.PEN_MOVE;
			break;
			
		case PEN_MOVE:	// pen move
			// A move is queued only when the mapped point changes. Example: raw (100,200) then
			// (101,200) that both map to the same screen point queue just one event.
			if( prevMappedPoint.x != managedPoint.x || prevMappedPoint.y != managedPoint.y ) {
				loopQueue.offer(
						new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y, mills, MotionEvent.ACTION_MOVE));
			}
			
			break;
			
		case PEN_UP:	// pen up
			loopQueue.offer(
					new PenEventStruct(point.x, point.y, managedPoint.x, managedPoint.y, mills, MotionEvent.ACTION_UP));
			
			penState = PENGEN_PEN_STATE.NONE;
			break;
			
		default:
			break;
		}
		
		// A drain is posted even when nothing was queued (state NONE); the handler then simply
		// finds the queue empty.
		if (!writeHandler.hasMessages(1445)) {
			writeHandler.sendEmptyMessage(1445);
		}
	}
	
	
	/**
	 * Read only on a NEOLAB pen-down, so a change takes effect from the next stroke.
	 */
	public void setEnableFindActionItem(boolean enableFindActionItem) {
		this.enableFindActionItem = enableFindActionItem;
	}
}
