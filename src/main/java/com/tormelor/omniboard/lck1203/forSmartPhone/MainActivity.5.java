package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.MotionEvent;
import com.tormelor.omniboard.lck1203.fb_action.ActionItemData;
import com.tormelor.omniboard.lck1203.fb_action.FbActionCtrl;
import com.tormelor.omniboard.lck1203.penconnect.NeoLabPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.struct.PenToolValue;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.view.ColorPickerRefineCv;
import com.tormelor.omniboard.lck1203.view.ItemContanerCv;
import com.tormelor.omniboard.lck1203.view.PenSelecterRefineCv;
import java.io.BufferedOutputStream;
import java.util.ArrayList;

/**
 * 판서, 혹은 전자칠판의 역할을 수행할 Activity이다.
 */
public class MainActivity extends Activity implements PenService.OnPenEventListener
{

	/** 현재 액티비티의 참조값을 저장하기 위한 변수 */
	private Context context;

	/** 색상 선택 시, 색상값을 배열 형태로 변환하기 위해서 사용되는 변수(정적) */
	static public byte colorByteArr[];

	/**
	 * 본 앱의 일반도구(펜/형광펜/지우개/RGB색상) 선택 영역
	 */
	private PenSelecterRefineCv penSelectorCv;
	/**
	 * 색상 선택 시 이용할 커스텀 뷰 영역.
	 */
	private ColorPickerRefineCv colorPickerCv;
	/**
	 * RGB색상 선택을 위해 사용될 아이템뷰 컨테이너 커스텀 뷰 참조변수
	 */
	private ItemContanerCv itemContanerCv;
	/**
	 * 현재 선택된 펜의 색상값을 저장하기 위한 임시 변수(보관용)
	 */
	private int currentRectColor;
	/**
	 * 서버로 패킷을 전송할 출력 스트림
	 */
	private BufferedOutputStream bsos;

	/**
	 * 펜, 형광펜, 지우개의 드로잉 엔진
	 */
	public PenEngine pencilEngine, highlightEngine, eraserEngine, eraserEngineHigh;

	/**
	 * 디바이스 너비
	 */
	private int displayWidth;
	/**
	 * 디바이스 높이
	 */
	private int displayHeight;

	/**
	 * 가장 최근에 선택된 펜 색상값의 인덱스
	 */
	private int penSelectedColorIdx;
	/**
	 * 가장 최근에 선택된 형광펜 색상값의 인덱스
	 */
	private int highlightSelectedColorIdx;
	/**
	 * 가장 최근에 선택된 지우개 색상값의 인덱스
	 */
	private int eraserSelectedColorIdx;

	/**
	 * 좌표 변환에 사용할 화면 방향 상태값 (0 또는 1)
	 */
	private int aspectState;

	/**
	 * 화면 좌표를 서버로 전송할 좌표로 변환하기 위한 배율
	 */
	private float zoomRateReverseForData;

	/** 배경 이미지의 시작위치 조절을 위한 변수. */
	private float bgBmXpos, bgBmYpos;
	/** 화면 방향이 뒤집혀 있는지 여부 */
	private boolean isOrientationReversed;

	/** 서버(마스터) 역할 여부 */
	private boolean isMaster;

	/**
	 * Converts a touch event and its batched history into server coordinates and sends one packet
	 * per point.
	 */
	private void sendCoordDataForSmartPen(MotionEvent event, boolean isSecondaryType)
	{
		/** 터치 포인터의 위치 */
		float thisX, thisY;
		/** 서버로 전송할 변환된 좌표 */
		float xPos = 0.0F, yPos = 0.0F;

		// DOWN, MOVE and UP map to 1, 2 and 3. Any other code from getAction(), including pointer
		// actions with index bits, is sent as 0.
		int state = 0;

		int actionCode = event.getAction();

		switch (actionCode)
		{
			case MotionEvent.ACTION_DOWN:
				state = 1;
				break;
			case MotionEvent.ACTION_MOVE:
				state = 2;
				break;
			case MotionEvent.ACTION_UP:
				state = 3;
				break;
		}

		int historySize = event.getHistorySize();

		// Every historical sample is sent with the state of the current action, so a MOVE batch
		// sends all its points as 2.
		if ( historySize > 0 )
		{
			for (int i = 0; i < historySize; i++)
			{
				// 디바이스 스크린에 그려지는 좌표 x, y
				thisX = event.getHistoricalX(i);
				thisY = event.getHistoricalY(i);

				// 화면 방향에 따라 좌표를 변환한다.
				switch (aspectState)
				{
					case 0:
						// Only a LEGATO pen with a reversed orientation mirrors the point against
						// the display size before the offset is removed.
						if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
						{
							float escapePX = Lib.getDisplaySize(context, true);
							float escapePY = Lib.getDisplaySize(context, false);

							xPos = (escapePX - thisX - bgBmXpos) * zoomRateReverseForData;

							yPos = (escapePY - thisY - bgBmYpos) * zoomRateReverseForData;
						} else
						{
							xPos = (thisX - bgBmXpos) * zoomRateReverseForData;
							yPos = (thisY - bgBmYpos) * zoomRateReverseForData;
						}
						break;
					case 1:
						// 회전된 상태이므로 x, y를 맞바꾸어 변환한다.
						if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
						{
							float escapePY = Lib.getDisplaySize(context, false);
							float valY1 = escapePY - thisY - bgBmYpos;

							xPos = valY1 * zoomRateReverseForData;
							yPos = (thisX - bgBmXpos) * zoomRateReverseForData;
						} else
						{
							// In the rotated state the axes swap. With thisX = 100, thisY = 50, no
							// offset, rate 2 and displayWidth 1080, this gives xPos = 100 and yPos
							// = 1960.
							xPos = (thisY - bgBmYpos) * zoomRateReverseForData;
							yPos = (displayWidth - thisX - bgBmXpos) * zoomRateReverseForData;
						}
						break;
				}

				// 서버에 좌표 전송
				int si = (int) (xPos);

				// The coordinate is split in base 255, not 256, so the pair stands for hi*255 +
				// lo. For si = 600 this gives 2 and 90, since 2*255 + 90 = 600.
				byte siByteCommand1 = (byte) (si / 255);
				byte siByteCommand2 = (byte) (si % 255);

				int sj = (int) (yPos);

				byte sjByteCommand1 = (byte) (sj / 255);
				byte sjByteCommand2 = (byte) (sj % 255);

				// isSecondaryType only changes the fifth data byte, 0x1 or 0x2. The rest of the
				// packet is the same.
				if (! isSecondaryType)
					PacketWork.sendPacketJ(false, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x1, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);
				else
					PacketWork.sendPacketJ(false, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x2, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);

			}
		}

		thisX = event.getX();
		thisY = event.getY();

		// 화면 방향에 따라 좌표를 변환한다.
		switch (aspectState)
		{
			case 0:
				if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
				{
					float escapePX = Lib.getDisplaySize(context, true);
					float escapePY = Lib.getDisplaySize(context, false);

					xPos = (escapePX - thisX - bgBmXpos) * zoomRateReverseForData;

					yPos = (escapePY - thisY - bgBmYpos) * zoomRateReverseForData;
				} else
				{
					xPos = (thisX - bgBmXpos) * zoomRateReverseForData;
					yPos = (thisY - bgBmYpos) * zoomRateReverseForData;
				}
				break;
			case 1:
				// 회전된 상태이므로 x, y를 맞바꾸어 변환한다.
				if (PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO && isOrientationReversed)
				{
					float escapePY = Lib.getDisplaySize(context, false);
					float valY1 = escapePY - thisY - bgBmYpos;

					xPos = valY1 * zoomRateReverseForData;
					yPos = (thisX - bgBmXpos) * zoomRateReverseForData;
				} else
				{
					xPos = (thisY - bgBmYpos) * zoomRateReverseForData;
					yPos = (displayWidth - thisX - bgBmXpos) * zoomRateReverseForData;
				}
				break;
		}

		// 서버에 좌표 전송
		int si = (int) (xPos);

		byte siByteCommand1 = (byte) (si / 255);
		byte siByteCommand2 = (byte) (si % 255);

		int sj = (int) (yPos);

		byte sjByteCommand1 = (byte) (sj / 255);
		byte sjByteCommand2 = (byte) (sj % 255);

		// Only this last packet of the call passes true as the first argument. The historical
		// samples above pass false.
		if (! isSecondaryType)
			PacketWork.sendPacketJ(true, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x1, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);
		else
			PacketWork.sendPacketJ(true, (byte) 0xaa, (byte) 0xd3, (byte) 0xd9, (byte) 0x83, (byte) 0x2, siByteCommand1, siByteCommand2, sjByteCommand1, sjByteCommand2, (byte) state, bsos);
	}

	/**
	 * 펜 이벤트로부터 좌표를 배경 영역 안으로 제한한 이벤트와, 화면이 뒤집힌 경우 좌표를 반전한 이벤트를 만든다.
	 */
	private MotionEvent[] makeEventsForPenEvent(PenEvent event)
	{
		// masterEvent holds the point clamped to the background area. slaveEvent gets the same
		// point, mirrored only for a connected LEGATO pen in reversed orientation.
		MotionEvent masterEvent, slaveEvent;
		int historySize = event.getHistorySize();
		if (historySize > 0)
		{
			// Each point is clamped into [bgBmXpos, displayWidth - bgBmXpos] and [bgBmYpos,
			// displayHeight - bgBmYpos], which assumes the same margin on both sides.
			float tmpX = event.getHistoricalX(0), tmpY = event.getHistoricalY(0);
			if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
			{
				if(tmpX < bgBmXpos)
					tmpX = bgBmXpos;
				else if(tmpX > displayWidth - bgBmXpos)
					tmpX = displayWidth - bgBmXpos;
					
				if(tmpY < bgBmYpos)
					tmpY = bgBmYpos;
				else if(tmpY > displayHeight - bgBmYpos)
					tmpY = displayHeight - bgBmYpos;
			}
			
			// The start point uses obtain without a pressure argument. Only the batched points
			// below carry the source pressure.
			masterEvent = MotionEvent.obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(), tmpX, tmpY, 0);
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpX = Lib.getDisplaySize(context, true) - tmpX;
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpY = Lib.getDisplaySize(context, false) - tmpY;
			slaveEvent = MotionEvent.obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(), tmpX, tmpY, 0);
			
			// Only about five intermediate history samples are kept. For historySize 12, delta is
			// 3, so k = 1, 4, 7, 10 are added after sample 0, and the current point is always
			// appended last.
			int delta = (historySize /5) + 1;
			for(int k=1; k<historySize; k+=delta)
			{
				tmpX = event.getHistoricalX(k);
				tmpY = event.getHistoricalY(k);
				if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
				{
					if(tmpX < bgBmXpos)
						tmpX = bgBmXpos;
					else if(tmpX > displayWidth - bgBmXpos)
						tmpX = displayWidth - bgBmXpos;
						
					if(tmpY < bgBmYpos)
						tmpY = bgBmYpos;
					else if(tmpY > displayHeight - bgBmYpos)
						tmpY = displayHeight - bgBmYpos;
				}
				
				// The clamped point goes into masterEvent before the flip, because tmpX and tmpY
				// are overwritten next.
				masterEvent.addBatch(event.getHistoricalEventTime(k), tmpX, tmpY, event.getHistoricalPressure(k), 0, 0);
				if(isOrientationReversed && PenControl.isPenConnected)
					if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
						tmpX = Lib.getDisplaySize(context, true) - tmpX;
				if(isOrientationReversed && PenControl.isPenConnected)
					if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
						tmpY = Lib.getDisplaySize(context, false) - tmpY;
				slaveEvent.addBatch(event.getHistoricalEventTime(k), tmpX, tmpY, event.getHistoricalPressure(k), 0, 0);
			}
			
			tmpX = event.getX();
			tmpY = event.getY();
			if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
			{
				if(tmpX < bgBmXpos)
					tmpX = bgBmXpos;
				else if(tmpX > displayWidth - bgBmXpos)
					tmpX = displayWidth - bgBmXpos;
					
				if(tmpY < bgBmYpos)
					tmpY = bgBmYpos;
				else if(tmpY > displayHeight - bgBmYpos)
					tmpY = displayHeight - bgBmYpos;
			}
			
			masterEvent.addBatch(event.getEventTime(), tmpX, tmpY, event.getPressure(), 0, 0);
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpX = Lib.getDisplaySize(context, true) - tmpX;
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpY = Lib.getDisplaySize(context, false) - tmpY;
			slaveEvent.addBatch(event.getEventTime(), tmpX, tmpY, event.getPressure(), 0, 0);
		}
		else
		{
			float tmpX = event.getX(), tmpY = event.getY();
			if(tmpX < bgBmXpos || tmpX > displayWidth - bgBmXpos || tmpY < bgBmYpos || tmpY > displayHeight - bgBmYpos)
			{
				if(tmpX < bgBmXpos)
					tmpX = bgBmXpos;
				else if(tmpX > displayWidth - bgBmXpos)
					tmpX = displayWidth - bgBmXpos;
					
				if(tmpY < bgBmYpos)
					tmpY = bgBmYpos;
				else if(tmpY > displayHeight - bgBmYpos)
					tmpY = displayHeight - bgBmYpos;
			}
			
			masterEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), tmpX, tmpY, 0);
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpX = Lib.getDisplaySize(context, true) - tmpX;
			if(isOrientationReversed && PenControl.isPenConnected)
				if(PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO)
					tmpY = Lib.getDisplaySize(context, false) - tmpY;
			slaveEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), tmpX, tmpY, 0);
		}

		// Both events come from MotionEvent.obtain. The caller owns them and should recycle them
		// after use.
		return new MotionEvent[] { masterEvent, slaveEvent };
	}

	private void checkPermission(int requestCode)
	{
		switch (requestCode)
		{
			
			// This request code must match the one handled in onRequestPermissionsResult, since
			// both lead to openSaveDialog.
			case 9001:
				openSaveDialog();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode)
		{
			case 9001:
				// An empty grantResults array does nothing here, so the save dialog does not open.
				if (grantResults.length > 0)
				{
					for (int k = 0; k < grantResults.length; k++)
					{
						// A single denied permission stops the save flow, even if the others were
						// granted.
						if (grantResults[k] == PackageManager.PERMISSION_DENIED)
						{
							// 거부된 권한이 있으면 안내만 하고 끝낸다.
							new AlertDialog.Builder(context).setTitle(R.string.str_permission_storage_deny_title).setMessage(R.string.str_permission_storage_deny_msg).setCancelable(false)
									.setPositiveButton(R.string.str_permission_storage_deny_btn_text, new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).show();
							return;
						}
					}
					// 요청한 권한이 모두 승인된 경우
					// Save 작업을 이어서 진행한다.
					openSaveDialog();
				}
				break;
		}
	}

	private void initFbActionCtrl()
	{
		// The listener is registered only while a NeoLab pen is connected. Otherwise FB actions
		// reach no handler.
		if ((! NeoLabPenCtrl.isConnected))
			return;

		FbActionCtrl.getInstance().setOnFbActionCtrlListener(new FbActionCtrl.OnFbActionCtrlListener()
		{
			@Override
			public void onFbActionNotFound()
			{
				/* NOP */}

			@Override
			public void onFbActionClicked(ActionItemData actionData)
			{
				MainActivity.this.runFbAction(actionData);
			}
		});
	}
	
	
	private void runFbAction(ActionItemData actionData)
	{
		int actionCode = actionData.actionCode;
		// valueStrs must have at least two entries, and the first must be non-null, or the code
		// below throws.
		String actionStr = actionData.valueStrs[0];
		String valueStr = actionData.valueStrs[1];
		
		// 펜 사용 및 그리기 색상 선택
		if ( actionCode == 0x012C ) // 300-번 액션코드 용
		{
			// Lowercasing makes the action names match case-insensitively.
			actionStr = actionStr.toLowerCase();
			if (actionStr.equals("pen"))
			{ // 펜 선택
				if (valueStr != null && ! valueStr.isEmpty())
				{ // #FFFFFF -> #FF + FFFFFF 조합
					String colorStr = "#ff" + valueStr.substring(1);
					Color.parseColor(colorStr);
				}
				forceChangePenType(1);
			} else if (actionStr.equals("highlighter"))
			{ // 형광펜 선택
				if (valueStr != null && ! valueStr.isEmpty())
				{ // #FFFFFF -> #FF + FFFFFF 조합
					String colorStr = "#ff" + valueStr.substring(1);
					Color.parseColor(colorStr);
				}
				forceChangePenType(2);
			} else if (actionStr.equals("eraser"))
			{ // 지우개 선택
				// value2는 필요 없으므로 처리하지 않는다
				forceChangePenType(3);
			} else if (actionStr.equals("black"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(0xFF000000);
			} else if (actionStr.equals("blue"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(0xFF0000FF);
			} else if (actionStr.equals("red"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(0xFFFF0000);
			} else if (actionStr.equals("yellow"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(0xFFFFFF00);
			} else if (actionStr.equals("green"))
			{ // 미리 정의된 색 중 하나 선택
				forceChangePenColor(0xFF00FF00);
			} else if (actionStr.equals("rgb"))
			{ // 색 직접 선택
				if (valueStr != null && ! valueStr.isEmpty())
				{ // #FFFFFF -> #FF + FFFFFF 조합
					// The first character of the value is dropped and an opaque alpha is prefixed,
					// so "#12AB34" becomes "#ff12AB34". Color.parseColor throws
					// IllegalArgumentException on a malformed string.
					String colorStr = "#ff" + valueStr.substring(1);
					int newColor = Color.parseColor(colorStr);
					forceChangePenColor(newColor);
				}
			} else if (actionStr.equals("prev"))
			{ // 이전 페이지
				// value2는 필요 없으므로 처리하지 않는다
				forceMoveToPrevPage();
			} else if (actionStr.equals("next"))
			{ // 다음 페이지
				// value2는 필요 없으므로 처리하지 않는다
				forceMoveToNextPage();
			}
		}
	}
	
	
	private void forceChangePenColor(int newColor)
	{
			// currentRectColor is set first because every later step reads it.
			currentRectColor = newColor;
			
			// RGB Item View의 배경색 설정
			itemContanerCv.getColorItemCv().setBoxColor(currentRectColor);
			
			// 색상 선택 시, 서버로 색상 데이터를 전달한다.
			colorByteArr = Lib.intToByteArray(currentRectColor);
			PacketWork.sendPacketT((byte) 0xAA, (byte) 0xB8, (byte) 0x45, (byte) 0xA3, (byte) 2, colorByteArr[0], colorByteArr[1], colorByteArr[2], colorByteArr[3], bsos);
			
			int foundColorIndex = colorPickerCv.getColorIndexByColor(currentRectColor);
			colorPickerCv.setSelectedColorIndex(colorPickerCv.getColorIndexByColor(currentRectColor));

			// 현재 선택된 필기도구에 맞는 엔진에 색상을 적용한다.
			// 펜/형광펜/지우개
			switch (PenToolValue.penState)
			{
				case 1 : // 펜
					pencilEngine.setColor(currentRectColor);
					PenToolValue.penColorValue = currentRectColor;
					penSelectedColorIdx = foundColorIndex;
					break;
				case 2 : // 형광펜
					highlightEngine.setColor(currentRectColor);
					PenToolValue.highlightColorValue = currentRectColor;
					highlightSelectedColorIdx = foundColorIndex;
					break;
				case 3 : // 지우개
					// The eraser has two engines, and both must get the color.
					eraserEngine.setColor(currentRectColor);
					eraserEngineHigh.setColor(currentRectColor);
					PenToolValue.eraserColorValue = currentRectColor;
					eraserSelectedColorIdx = foundColorIndex;
					break;
			}
	}
	
	private void forceChangePenType(int penType)
	{
		// Selecting the tool that is already active is skipped, so the selector is not
		// re-triggered.
		if ( PenToolValue.penState == (byte)penType )
			return;
		
		penSelectorCv.forceSelectPenType(penType);
	}
	
	private boolean pageLock = false;
	private ProgressDialog workDialog;
	
	
	private void forceMoveToPrevPage()
	{
		
		// Page requests come only from the master. pageLock stays set after sending, so repeated
		// prev/next actions are ignored until it is cleared elsewhere.
		if (isMaster && ! pageLock)
		{
			pageLock = true;
			this.workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_wait_title), getString(R.string.str_wait_msg));

			// 서버에 이전 화면 요청을 한다.
			MyLog.i("IO", "서버에 이전 페이지 요청 패킷을 보낸다.");
			PacketWork.sendPacketG((byte) 0xAA, (byte) 0xA9, (byte) 0x95, (byte) 0x16, (byte) 2, bsos);
		}
	}

	private void forceMoveToNextPage()
	{
		if ( isMaster && ! pageLock )
		{
			pageLock = true;
			this.workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_wait_title), getString(R.string.str_wait_msg));
		
			// 서버에 다음 화면 요청을 한다.
			MyLog.i("IO", "서버에 다음 페이지 요청 패킷을 보낸다.");
			PacketWork.sendPacketH((byte) 0xAA, (byte) 0xA9, (byte) 0x95, (byte) 0x16, (byte) 3, bsos);	
		}
	}

	// Listener 대응영역!
	@Override
	public void onButtonPressed()
	{
		/** NOP */
	}

	@Override
	public void onButtonReleased()
	{
		/** NOP */
	}

	/**
	 * Holds the stop flag and a list of received bytes stored as Integers.
	 */
	class ClientPacketListener extends Thread
	{
		private boolean stop = false;
		private boolean exit01 = false;
		private int who = - 1;

		private ArrayList<Integer> byteIntegerArr = null;

		public ClientPacketListener()
		{
			byteIntegerArr = new ArrayList<Integer>();
		}

		/**
		 * 패킷 수신 스레드의 중지 플래그를 설정한다.
		 */
		public void stopPacketListener()
		{
			// Only sets the flag. The thread stops when its loop next reads it.
			stop = true;
		}
	}
}
