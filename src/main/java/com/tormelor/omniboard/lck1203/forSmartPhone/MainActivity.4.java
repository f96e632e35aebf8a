package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import com.tormelor.omniboard.lck1203.origin.OriginViewBase;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl.PEN_TYPE;
import com.tormelor.omniboard.lck1203.penconnect.PenSleepInfoDialog;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.util.UtilDialog;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.ItemCv;
import com.tormelor.omniboard.lck1203.view.MouseCv;
import com.tormelor.omniboard.lck1203.view.NetworkRefineCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;
import java.io.BufferedOutputStream;
import java.util.List;

public class MainActivity extends Activity implements PenService.OnPenEventListener {

	public PenEngine pencilEngine;
	public PenEngine highlightEngine;
	public PenEngine eraserEngine;
	public PenEngine eraserEngineHigh;

	private float bgBmXpos;
	private float bgBmYpos;
	private int aspectState;
	private float zoomRateReverseForData;

	private BufferedOutputStream bsos;
	private int displayWidth;

	private ItemContanerCv itemContanerCv;

	private NetworkRefineCv networkCv;
	private BoxRefineCv boxCv;
	private PenSelecterRefineCv penSelectorCv;
	private MouseCv mouseCv;

	private int currentRectColor;
	private ColorPickerRefineCv colorPickerCv;
	private int eraserSelectedColorIdx;

	private boolean penSelecterShown;
	private boolean networkShown;
	private boolean boxShown;
	private boolean colorPickerShown;
	private boolean pageLock;
	private boolean drawLock;

	private boolean isWritable;
	private boolean isWatchMode;

	private Context context;
	private FrameLayout baseFrame;

	private DrawView drawView;
	private OriginViewBase originViewBase;
	private PenSleepInfoDialog penSleepInfoDialog;
	private ProgressDialog workDialog;
	private PalmPad palmpad;
	private ServiceConnection mConnection;
	private UsbDevice mDevice;
	private boolean isMaster;
	/**
	 * This field is static, so every instance shares it. It holds the last colour split by
	 * Lib.intToByteArray.
	 */
	public static byte[] colorByteArr;

	/**
	 * 펜 이벤트를 수신한다.
	 */
	public void onPen(PenEvent e) {
		// Nothing is drawn or sent while drawLock or watch mode is set, or when the page is not
		// writable.
		if(drawLock || isWatchMode){
			return ;
		}
		if(!isWritable)
			return ;
		float x, y;
		// makeEventsForPenEvent yields two events. Index 0 is the one sent out, and index 1 is the
		// one drawn and read for x and y.
		MotionEvent[] motEvents = makeEventsForPenEvent(e);
		MotionEvent motionEvent = (MotionEvent) motEvents[0];
		MotionEvent newEvt = (MotionEvent) motEvents[1];

		x = newEvt.getX();
		y = newEvt.getY();
		Rect dirty = null;
		switch (e.getAction()) {
			// KeyEvent.ACTION_DOWN and ACTION_UP have the same values as the MotionEvent constants
			// (0 and 1), so these cases match the actions of the built events.
			case KeyEvent.ACTION_DOWN:
				// Every pen-down closes all open popups and clears their flags, which keeps each
				// flag in step with what is attached to baseFrame.
				if (penSelecterShown) {
					penSelecterShown = false;
					baseFrame.removeView(penSelectorCv);
				}
				if(colorPickerShown){
					colorPickerShown = false;
					baseFrame.removeView(colorPickerCv);
				}
				if(boxShown){
					boxShown = false;
					baseFrame.removeView(boxCv);
				}
				if(networkShown){
					networkShown = false;
					baseFrame.removeView(networkCv);
				}
				switch (PenToolValue.penState) {
					case 1: //펜 상태
						pencilEngine.penStart(newEvt);
						// The dot radius is 0.51 of the stroke width but never below 1. For
						// example, stroke 1.5 gives 0.765, so 1 is used.
						drawView.drawDot(x, y, 3, PenToolValue.penStrokeSize * 0.51f >= 1 ? PenToolValue.penStrokeSize * 0.51f : 1, PenToolValue.penColorValue, false);
						break;
					case 2: //하이라이터
						highlightEngine.penStart(newEvt);
						drawView.drawDot(x, y, 2, PenToolValue.highlightStrokeSize * 0.51f >= 1 ? PenToolValue.highlightStrokeSize * 0.51f : 1, PenToolValue.highlightColorValue, false);
						break;
					case 3: // 지우개 상태
						// The eraser runs both engines and draws dots with 3 and with 2, the same
						// values the pen and highlighter use.
						drawView.setShowEraserIndicator(true);
						drawView.setEraserIndicatorPos(x, y);
						eraserEngine.penStart(newEvt);
						eraserEngineHigh.penStart(newEvt);
						drawView.drawDot(x, y, 3, PenToolValue.eraserStrokeSize * 0.51f >= 1 ? PenToolValue.eraserStrokeSize * 0.51f : 1, PenToolValue.eraserColorValue, true);
						drawView.drawDot(x, y, 2, PenToolValue.eraserStrokeSize * 0.51f >= 1 ? PenToolValue.eraserStrokeSize * 0.51f : 1, PenToolValue.eraserColorValue, true);
						break;
				}


				// State 3 marks the coordinates as eraser data.
				sendCoordDataForSmartPen(motionEvent, (PenToolValue.penState == 3 ? true : false));
				break;
			case MotionEvent.ACTION_MOVE:
				switch (PenToolValue.penState) {
					case 1: //펜 상태
						dirty = pencilEngine.penMove(newEvt);
						drawView.invalidate(dirty);
						break;
					case 2: //하이라이터
						dirty = highlightEngine.penMove(newEvt);
						drawView.invalidate(dirty);
						break;
					case 3: // 지우개 상태
						drawView.setEraserIndicatorPos(x, y);

						dirty = eraserEngine.penMove(newEvt);
						drawView.invalidate(dirty);
						dirty = eraserEngineHigh.penMove(newEvt);
						drawView.invalidate(dirty);
						break;
				}
				sendCoordDataForSmartPen(motionEvent, (PenToolValue.penState == 3 ? true : false));
				break;
			case KeyEvent.ACTION_UP:
				switch (PenToolValue.penState) {
					case 1: //펜 상태
						dirty = pencilEngine.penEnd(newEvt);
						drawView.invalidate(dirty);
						break;
					case 2: //하이라이터
						dirty = highlightEngine.penEnd(newEvt);
						drawView.invalidate(dirty);
						break;
					case 3:
						drawView.setShowEraserIndicator(false);
						drawView.setEraserIndicatorPos(x, y);

						dirty = eraserEngine.penEnd(newEvt);
						drawView.invalidate(dirty);
						dirty = eraserEngineHigh.penEnd(newEvt);
						drawView.invalidate(dirty);
						break;
				}
				sendCoordDataForSmartPen(motionEvent, (PenToolValue.penState == 3 ? true : false));
				break;
		}
	}

	@Override
	public void isConnected(boolean connect) {
		if(!connect){
			if(mDevice != null){
				// When the USB device with these ids is lost, the receiver service is unbound and
				// stopped if it is running. System.exit(0) then ends the process, so the palm pad
				// update below never runs in that case.
				if(mDevice.getVendorId() == 6952 && mDevice.getProductId() == 17946){
					if(isServiceRunning(USBReceiverService.class)){
						unbindService(mConnection);
						stopService(new Intent(MainActivity.this, USBReceiverService.class));
					}

					System.exit(0);

				}
			}
		}
		// The palm pad stays hidden while a pen is connected.
		if(PenControl.isPenConnected){
			palmpad.setVisibility(View.INVISIBLE);
		}else{
			palmpad.setVisibility(View.VISIBLE);
		}
	}


	private boolean isServiceRunning(Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service. On newer Android versions the list
		// holds only the app's own services, which is enough when checking one of them.
		List<RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (RunningServiceInfo s : services) {
			if (serviceClass.getName().equals(s.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


	//### 이 하단부터는 기타 이벤트 및 함수 처리 ###//

	//### Android OS 이벤트 처리 ###//
	/**
	 * Backkey 처리
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: //연결화면뷰가 있으면 닫고, 그렇지 않으면 종료 팝업을 띄운다.
				// If the connection view is open, Back closes it and registers this activity with
				// PenService again. Otherwise Back asks before exiting. Returning true keeps Back
				// from reaching the default handling.
				if (originViewBase != null) {
					originViewBase.close();
					originViewBase = null;
					PenService.getInstance().registerReceiver(this, this);
				}
				else
					getExitDialog(this, getString(R.string.str_exit_connect_title), getString(R.string.str_exit_connect_msg), android.R.drawable.ic_dialog_info, 500).show();
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 시스템에서 메모리가 부족한 상황이 생겼을 때 호출된다.
	 */
	@Override
	public void onLowMemory() {
		Toast.makeText(this, getString(R.string.str_memory_error_msg), Toast.LENGTH_LONG).show();
		super.onLowMemory();
	}

	/**
	 * 블루투스를 이용한 스마트펜이 연결되었을때
	 */
	@Override
	public void onBTPenConnected(PEN_TYPE type) {
		if (type == PEN_TYPE.EQUIL) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_equil_pen_connected));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
		} else if (type == PEN_TYPE.NEOLAB) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_neolab_pen_connected));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
			// A PointManager is built only when getPointManager() returns null, so a repeated
			// connect does not create a second one.
			if (PointManager.getPointManager() == null) {
				new PointManager(context);
			}
		} else if (type == PEN_TYPE.PENGEN) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_pengen_pen_connected_msg));
			palmpad.setVisibility(View.INVISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(false);
			if (PointManager.getPointManager() == null) {
				new PointManager(context);
			}
		}
	}

	/**
	 * 블루투스를 이용한 스마트펜이 연결해제되었을때
	 */
	@Override
	public void onBTPenDisconnected(PEN_TYPE type) {

		if (type == PEN_TYPE.EQUIL) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_equil_pen_disconnected));
			palmpad.setVisibility(View.VISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(true);
		} else if (type == PEN_TYPE.NEOLAB) {
			UtilDialog.showInfoDialog(context, null, getString(R.string.str_neolab_pen_disconnected));
			palmpad.setVisibility(View.VISIBLE);
			boxCv.getCaliBoxItemCv().setDisabled(true);
		} else if (type == PEN_TYPE.PENGEN) {
			// PENGEN disconnects are posted to the UI thread before the dialog and views are
			// touched.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UtilDialog.showInfoDialog(context, null, getString(R.string.str_pengen_pen_disconnected_msg));
					palmpad.setVisibility(View.VISIBLE);
					boxCv.getCaliBoxItemCv().setDisabled(true);
				}
			});
		}
	}

	/**
	 * 스마트펜이 Sleep 상태로 진입했을때 알려준다.
	 */
	@Override
	public void onPenSleep() {
		// No dialog is shown once the activity is finishing.
		if (isFinishing()) return;
		// The dialog is built once and then reused. Cancelling it notifies PenService.
		if (this.penSleepInfoDialog == null) {
			penSleepInfoDialog = new PenSleepInfoDialog(context);
			penSleepInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					PenService.getInstance().canceledPenSleepDialog();
				}
			});
			penSleepInfoDialog.show();
		}
		else {
			penSleepInfoDialog.show();
		}
	}

	/**
	 * 펜 Sleep 안내 다이얼로그를 닫는다.
	 */
	@Override
	public void onClosePenSleepAction() {
		if (this.penSleepInfoDialog != null) {
			penSleepInfoDialog.dismiss();
			// Clearing the field makes the next sleep build a fresh dialog.
			penSleepInfoDialog = null;
		}
	}


	//### 기타 기능 메소드  ###//
	/**
	 * 펜 정보를 초기화하는 함수
	 */
	private void penSettingInit() {
		PenToolValue.penState = 1;
		// Dividing by 1.7857143 is the same as multiplying by 0.56. For example, stroke 5 gives
		// 2.8.
		penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize / 1.7857143F);
		penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize / 1.7857143F);
		itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.penColorValue);
		colorByteArr = Lib.intToByteArray(PenToolValue.penColorValue);
		// Sub-field 1 carries the tool state, 2 carries the four colour bytes, and 3 carries the
		// width scaled to an 800-wide reference. For example, stroke 10 on a 1600-wide display
		// sends 5.0. The fraction is kept here.
		PacketWork.sendPacketR((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 1, PenToolValue.penState, bsos);
		PacketWork.sendPacketT((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 2, colorByteArr[0], colorByteArr[1], colorByteArr[2], colorByteArr[3], bsos);
		PacketWork.sendPacketU((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 3, (float) (PenToolValue.penStrokeSize * 800.0f / (float) displayWidth) * 10.0f / 10.0f, bsos);
	}

	//아이템들 각도 돌리기
	private void rotateItems(int degree) {
		itemContanerCv.getPrevItemCv().setRotation(degree);
		itemContanerCv.getNextItemCv().setRotation(degree);
		itemContanerCv.getHomeItemCv().setRotation(degree);
		itemContanerCv.getPenItemCv().setRotation(degree);
		itemContanerCv.getColorItemCv().setRotation(degree);
		itemContanerCv.getBoxItemCv().setRotation(degree);
		itemContanerCv.getNetworkItemCv().setRotation(degree);
		itemContanerCv.getZoomItemCv().setRotation(degree);



		// A popup is repositioned only when it exists. The colour picker keeps one position at
		// every angle, while the others switch on whether degree is 0.
		if (penSelectorCv != null) {
			penSelectorCv.setViewPosition(Lib.intRatio(context, true, degree == 0 ? 280 : 265), Lib.intRatio(context, false, degree == 0 ? 100 : 200));
			penSelectorCv.setRotation(degree);
		}
		if (colorPickerCv != null) {
			colorPickerCv.setViewPosition(Lib.intRatio(context, true, 400), Lib.intRatio(context, false, 100));
			colorPickerCv.setRotation(degree);
		}
		if (boxCv != null) {
			boxCv.setViewPosition(Lib.intRatio(context, true, degree == 0 ? 340 : 400), Lib.intRatio(context, false, degree == 0 ? 100 : 250));
			boxCv.setRotation(degree);
		}
		if (networkCv != null) {
			networkCv.setViewPosition(Lib.intRatio(context, true, degree == 0 ? 350 : 220), Lib.intRatio(context, false, degree == 0 ? 100 : 30));
			networkCv.setRotation(degree);
		}
		if (mouseCv != null) {
			mouseCv.setMouseBtnRotate(degree);
		}
	}

	/**
	 * 마지막 사용한 펜 속성 정보
	 */
	@Override
	public void onPenType(final int type, int penColor, float penSize) {
		// Only values that differ from PenToolValue are applied and sent, so a repeated call sends
		// nothing. Types other than 1 and 3 are ignored.
		switch (type) {
			case 1: // 펜 상태 처리
				if (PenToolValue.penState != (byte) type) {
					PenToolValue.penState = (byte) type;
					itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_pencil);
					PacketWork.sendPacketR((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 1, PenToolValue.penState, bsos);
				}
				if (PenToolValue.penStrokeSize != penSize) {
					PenToolValue.penStrokeSize = penSize;
					pencilEngine.setStrokeWidth(PenToolValue.penStrokeSize);
					penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.penStrokeSize / 1.7857143F);
					penSelectorCv.setCircleRadius(PenToolValue.penStrokeSize / 1.7857143F);
					// The int cast drops the fraction before the *10 and /10. For example, stroke
					// 3 on a 1080-wide display gives 2.22 and sends 2.0.
					PacketWork.sendPacketU((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 3, (float) ((int) (penSize * 800.0f / (float) displayWidth) * 10) / 10.0f, bsos);
				}
				if (PenToolValue.penColorValue != penColor) {
					currentRectColor = penColor;
					itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);
					colorByteArr  = Lib.intToByteArray(currentRectColor);
					pencilEngine.setColor(currentRectColor);
					PenToolValue.penColorValue = currentRectColor;
					colorPickerCv.setSelectedColorIndex(colorPickerCv.getColorIndexByColor(currentRectColor));

					colorByteArr  = Lib.intToByteArray(penColor);
					PacketWork.sendPacketT((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 2, colorByteArr[0], colorByteArr[1], colorByteArr[2], colorByteArr[3], bsos);

				}
				break;
			case 3: // 지우개 상태 처리
				if (PenToolValue.penState != (byte) type) {
					PenToolValue.penState = (byte) type;
					itemContanerCv.getPenItemCv().setImageRes(R.drawable.p_eraser);
					PacketWork.sendPacketR((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 1, PenToolValue.penState, bsos);
				}
				if (PenToolValue.eraserStrokeSize != penSize) {
					PenToolValue.eraserStrokeSize = penSize;
					eraserEngine.setStrokeWidth(PenToolValue.eraserStrokeSize);
					eraserEngineHigh.setStrokeWidth(PenToolValue.eraserStrokeSize);
					penSelectorCv.getPenSeekerBarCv().setIndicatorLocation(PenToolValue.eraserStrokeSize / 1.7857143F);
					penSelectorCv.setCircleRadius(PenToolValue.eraserStrokeSize / 1.7857143F);
					PacketWork.sendPacketU((byte) -86, (byte) -72, (byte) 69, (byte) -93, (byte) 3, (float) ((int) (penSize * 800.0f / (float) displayWidth) * 10) / 10.0f, bsos);
				}
				// The eraser colour is shown and copied to colorByteArr, but no colour packet is
				// sent.
				colorPickerCv.setSelectedColorIndex(eraserSelectedColorIdx);
				itemContanerCv.getColorItemCv().setBoxColor(PenToolValue.eraserColorValue);
				colorByteArr = Lib.intToByteArray(PenToolValue.eraserColorValue);
				break;
		}
	}

	/**
	 * 마스터일 때 서버에 다음 페이지를 요청한다.
	 */
	@Override
	public void onPageNaviAction(int state) {
		// A request is sent only for state 1 from the master. pageLock stays true after this, so
		// further taps send nothing while it is set.
		if(state == 1){
			if(isMaster){
				if(!pageLock){
					pageLock = true;
					workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_wait_title), getString(R.string.str_wait_msg));
					MyLog.i("IO","서버에 다음 페이지 요청 패킷을 보낸다.");
					PacketWork.sendPacketH((byte) -86, (byte) -87, (byte) -107, (byte) 22, (byte) 3, bsos);
				}
			}
		}
	}

	/**
	 * 화면을 터치하는 경우 좌표 값을 서버에 전송한다.
	 *
	 * @param e     화면 터치에 대한 MotionEvent
	 * @param isERS true이면 타입값 2, false이면 타입값 1로 전송
	 */
	private void sendCoordData(MotionEvent e, boolean isERS){
		// DOWN, MOVE and UP map to 1, 2 and 3. Any other action leaves the type at 0.
		int type = 0;
		float x = 0, y = 0;
		switch(e.getAction()){
			case MotionEvent.ACTION_DOWN: type=1; break;	//초기화
			case MotionEvent.ACTION_UP: type=3; break;	//CLOSE_POLYGON
			case MotionEvent.ACTION_MOVE: type=2; break;	//DRAW POLYGON
		}

		// Batched MOVE samples are sent one at a time with false as the first argument. Only the
		// current point below is sent with true.
		int histCount = e.getHistorySize();
		if(histCount > 0){

			for(int i = 0; i < histCount; i++){

				x = e.getHistoricalX(i);
				y = e.getHistoricalY(i);

				//화면크기에 의존적이므로 Main에서 변경해서 값을 넣어줘야 함
				switch(aspectState){
					// Case 0 subtracts the page offset in screen units first and only then scales
					// by zoomRateReverseForData.
					case 0:
						x -= bgBmXpos;
						y -= bgBmYpos;
						x *= zoomRateReverseForData;
						y *= zoomRateReverseForData;
						break;
					// Case 1 swaps the axes. Screen Y becomes page x, and displayWidth minus
					// screen X becomes page y. With displayWidth 1080, both offsets 0 and a rate
					// of 1, a touch at (100, 400) is sent as (400, 980).
					case 1:
						float tempX = (e.getHistoricalY(i) - bgBmYpos) * zoomRateReverseForData;	// 원점이동
						float tempY = (displayWidth - e.getHistoricalX(i) - bgBmXpos) * zoomRateReverseForData;
						x = tempX;
						y = tempY;
						break;
					// Any other aspectState sends the point as (0, 0).
					default:
						x = 0;
						y = 0;
						break;
				}

				//변환처리: float -> byte[2] (255로 나눈 몫 + 나머지)
				int decX = (int)x;
				// Each coordinate is sent as the quotient and remainder of 255, so the remainder
				// stays within 0..254. For example, 600 becomes 2 and 90, since 2*255+90 = 600. A
				// point left of or above the page gives a negative value, and Java truncates
				// toward zero, so -10 becomes 0 and -10.
				int fX = decX / 255;
				int fracX = decX % 255;

				int decY = (int)y;
				int fY = decY / 255;
				int fracY = decY % 255;

				//x, y좌표 전송
				if(!isERS)
					PacketWork.sendPacketJ(false, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)1, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
				else
					PacketWork.sendPacketJ(false, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)2, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
			}
		}
		x = e.getX();
		y = e.getY();

		//화면 크기에 의존적이므로 Main에서 변경해서 값을 넣어줘야 함
		switch(aspectState){
			case 0:
				x -= bgBmXpos;
				y -= bgBmYpos;
				x *= zoomRateReverseForData;
				y *= zoomRateReverseForData;
				break;
			case 1:
				float tempX = (e.getY() - bgBmYpos) * zoomRateReverseForData;	// 원점이동
				float tempY = (displayWidth - e.getX() - bgBmXpos) * zoomRateReverseForData;
				x = tempX;
				y = tempY;
				break;
			default:
				x = 0;
				y = 0;
				break;
		}

		//변환처리: float -> byte[2] (255로 나눈 몫 + 나머지)
		int decX = (int)x;
		// This uses the same split as the historical samples. For example, y = 1000 gives 3 and
		// 235.
		int fX = decX / 255;
		int fracX = decX % 255;

		int decY = (int)y;
		int fY = decY / 255;
		int fracY = decY % 255;

		//x, y좌표 전송
		if(!isERS)
			PacketWork.sendPacketJ(true, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)1, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
		else
			PacketWork.sendPacketJ(true, (byte) -86, (byte) -45, (byte) -39, (byte) -125, (byte)2, (byte)fX, (byte)fracX, (byte)fY, (byte)fracY, (byte)type, bsos);
	}



}
