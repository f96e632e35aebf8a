package com.tormelor.omniboard.lck1203.forSmartPhone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.tormelor.omniboard.lck1203.palm.PalmPad;
import com.tormelor.omniboard.lck1203.penconnect.PenControl;
import com.tormelor.omniboard.lck1203.penconnect.PenGenPenCtrl;
import com.tormelor.omniboard.lck1203.penconnect.PenSleepInfoDialog;
import com.tormelor.omniboard.lck1203.util.Lib;
import com.tormelor.omniboard.lck1203.util.MyLog;
import com.tormelor.omniboard.lck1203.util.PacketWork;
import com.tormelor.omniboard.lck1203.util.PasswordCheckDialog;
import com.tormelor.omniboard.lck1203.view.BoxRefineCv;
import com.tormelor.omniboard.lck1203.view.DrawView;
import com.tormelor.omniboard.lck1203.view.PdfCustomRowCv;
import com.rallavio.sdk.pen.PenCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MainActivity extends Activity implements PenService.OnPenEventListener {

	private Bitmap receivedBm;

	private DrawView drawView;

	private float bgBmXpos;
	private float bgBmYpos;
	private float zoomRateForData;

	private Dialog selectWorkDialog, showMasterTrashDialog;
	private ProgressDialog workDialog;
	private PasswordCheckDialog certDrg;

	private ArrayList<PdfCustomRowCv> pdfCustomRowArr;

	private BoxRefineCv boxCv;

	private PenSleepInfoDialog penSleepInfoDialog;

	private PalmPad palmpad;

	private FrameLayout baseFrame, progressFrame;

	private ClientPacketListener clientPacketListener;

	private Handler exitHandler;
	private int displayWidth, aspectState;

	private byte[] packetX;

	private boolean forceClose, isBackToHome, pageLock, buttonLock, drawLock;
	private String jinContent;
	private Context context;

	private UsbManager mUsbManager;
	private HashMap<String, UsbDevice> deviceList;
	private UsbDevice mDevice;

	private OrientationEventListener orientationEventListener;

	private BufferedInputStream bsis;
	private BufferedOutputStream bsos;
	private InputStream sis;
	private OutputStream sos;
	private Socket socket;

	private BroadcastReceiver mUsbReceiver, homeKeyReceiver;

	public boolean isOnPauseAlive;

	private ServiceConnection mConnection;

	/**
	 * Shows the password dialog that gates use of the screen. Empty or wrong input dismisses it
	 * and opens a fresh one in its place, so certDrg always refers to the dialog currently on
	 * screen. Cancel ends the whole process.
	 */
	private PasswordCheckDialog checkCertifiedUserDialog(final Context context, String title, String message, final String ignitionKey) {
		certDrg = new PasswordCheckDialog(context, title, message, 0, 1);
		certDrg.setOnPopupBtnClickListener(new PasswordCheckDialog.OnPopupBtnClickListener() {
			@Override
			public void onOkBtnClick(String inputString) {
				if (inputString.length() != 0) {
					if (inputString.equals(ignitionKey)) {
						Toast.makeText(context, getString(R.string.str_check_pwd_done_msg), Toast.LENGTH_SHORT).show();
						certDrg.dismiss();
						certDrg = null;
					} else {
						Toast.makeText(context, getString(R.string.str_check_pwd_wrong_msg), Toast.LENGTH_SHORT).show();
						certDrg.dismiss();
						certDrg = null;
						// The retry passes jinContent as the key, so every attempt after the first
						// is checked against that field and not against ignitionKey.
						certDrg = checkCertifiedUserDialog(MainActivity.this, getString(R.string.str_check_pwd_title), getString(R.string.str_check_pwd_wrong_msg), jinContent);
					}
				} else {
					certDrg.dismiss();
					certDrg = null;
					certDrg = checkCertifiedUserDialog(MainActivity.this, getString(R.string.str_check_pwd_title), getString(R.string.str_check_pwd_pwd_not_input_msg), jinContent);
				}
			}

			@Override
			public void onCancelBtnClick() {
				// System.exit skips onPause and doClose, so nothing opened by this activity is
				// released on this path.
				System.exit(0);
			}
		});

		certDrg.show();
		return certDrg;
	}

	// aspect state 0 and 1 map the point onto the background bitmap; other states return it unchanged
	private float computePosition(float bmPoint, float drPoint, int posFlag) {
		float xPos = drPoint;
		float yPos = bmPoint;

		if (aspectState == 0) {
			xPos = bgBmXpos + bmPoint * zoomRateForData;
			yPos = bgBmYpos + drPoint * zoomRateForData;
		} else if (aspectState == 1) {
			yPos = bmPoint * zoomRateForData + bgBmYpos;
			xPos = displayWidth - bgBmXpos - drPoint * zoomRateForData;
		}

		if (posFlag == 0) {
			return xPos;
		} else {
			return yPos;
		}
	}

	private void openSaveDialog() {
		// Set before leaving for the document picker, so the onPause this causes does not run
		// doClose or exit the process.
		isOnPauseAlive = true;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());

		SimpleDateFormat mFormat = new SimpleDateFormat(getString(R.string.str_file_date_time_format));

		String fileName = "pdf-" + mFormat.format(calendar.getTime());

		String fullName = fileName + ".pdf";
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_TITLE, fullName);
		// The picked location comes back to onActivityResult under request code 8002.
		startActivityForResult(intent, 8002);
	}

	/**
	 * Stops the packet listener first, then recycles the bitmap and clears the view layers.
	 * drawView must already be set, because it is used without a null check.
	 */
	private void resourceNeutralizing() {
		if (clientPacketListener != null)
			clientPacketListener.stopPacketListener();

		if (receivedBm != null) {
			// Skips the recycle if the bitmap was already recycled elsewhere. The field is cleared
			// either way.
			if (!receivedBm.isRecycled()) {
				receivedBm.recycle();
			}
			receivedBm = null;
		}

		drawView.clearBgImage();
		drawView.clearHighlightImage();
		drawView.clearStrokeImage();
		packetX = null;
		System.gc();
	}

	/**
	 * taskNum is used as the drawable resource id for the icon. The dialog cannot be cancelled, so
	 * only its buttons close it. Exit releases resources and then posts message 0 to exitHandler
	 * after delayTime ms. Cancel only closes the dialog.
	 */
	private AlertDialog.Builder getExitDialog(final Context context, String title, String message, int taskNum, final long delayTime) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setCancelable(false);
		mDialog.setIcon(getResources().getDrawable(taskNum));
		mDialog.setPositiveButton(getString(R.string.str_exit_connect_exit_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resourceNeutralizing();
				exitHandler.sendEmptyMessageDelayed(0, delayTime);
			}
		});
		mDialog.setNegativeButton(getString(R.string.str_exit_connect_cancel_btn), null);
		return mDialog;
	}

	/**
	 * Unlike the exit dialog, this one keeps the default cancellable setting. Dismissing it
	 * without the button leaves resources in place.
	 */
	private AlertDialog showDisconectedDialog(final Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_disconnect_server_ok_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resourceNeutralizing();
				exitHandler.sendEmptyMessageDelayed(0, 500);
			}
		});
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
		AlertDialog aD = mDialog.show();
		return aD;
	}

	/**
	 * Rebuilds the shared row list in place. On return the list always holds at least one row. The
	 * placeholder row has a null path and the nothing icon.
	 */
	private void makePdfCustomRowArr(String path) {
		File file = new File(path);
		if (pdfCustomRowArr == null) {
			pdfCustomRowArr = new ArrayList<PdfCustomRowCv>();
		} else {
			pdfCustomRowArr.clear();
		}

		float cvHeight = Lib.floatRatio(context, false, 20.0f);

		// ArrayList<PdfCustomRowCv> 만들기
		if (file.exists()) {
			// listFiles returns null when the path is not a directory or cannot be read. That case
			// falls through to the placeholder row.
			File[] fileList = file.listFiles();

			if (fileList != null && fileList.length > 0) {
				for (File f : fileList) {
					pdfCustomRowArr.add(new PdfCustomRowCv(context, f.getName(), f.getAbsolutePath(), R.drawable.pdficon, cvHeight, 0xff333333));
				}
			}

			if (pdfCustomRowArr.size() == 0) {
				pdfCustomRowArr.add(new PdfCustomRowCv(context, getString(R.string.str_pdf_file_list_no_file_msg), null, R.drawable.nothing, cvHeight, 0xff333333));
			}
		} else {
			Toast.makeText(MainActivity.this, getString(R.string.str_pdf_file_list_no_file_msg), Toast.LENGTH_SHORT).show();

			if (pdfCustomRowArr.size() == 0) {
				pdfCustomRowArr.add(new PdfCustomRowCv(context, getString(R.string.str_pdf_file_list_no_file_msg), null, R.drawable.nothing, cvHeight, 0xff333333));
			}
		}
	}

	/**
	 * Both buttons dismiss selectWorkDialog, not the dialog built here. The caller must store this
	 * method's return value in that field before a button can be pressed.
	 */
	private AlertDialog showSelectSaveDialog(final Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_save_task_close_btn), null);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

		LinearLayout baseLayout = Lib.getLinearLayout(context, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0, false, null);

		Button request = new Button(context);
		request.setText(getString(R.string.str_save_task_request_save));
		request.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PacketWork.sendPacketRQSV((byte) -86, (byte) 55, (byte) 87, (byte) 119, bsos);
				Toast.makeText(MainActivity.this, getString(R.string.str_save_task_request_save_sent_msg), Toast.LENGTH_SHORT).show();

				// The loading dialog stays open after this click and is kept in workDialog so it
				// can be closed later.
				workDialog = Lib.startLoading(MainActivity.this, getString(R.string.str_progress_request_save_title), getString(R.string.str_progress_request_save_msg));

				selectWorkDialog.dismiss();
			}
		});

		Button download = new Button(context);
		download.setText(getString(R.string.str_save_task_request_download));
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkPermission(9001);
				selectWorkDialog.dismiss();

			}
		});

		baseLayout.addView(request);
		baseLayout.addView(download);

		mDialog.setView(baseLayout);
		return mDialog.show();
	}

	/**
	 * Button handlers dismiss showMasterTrashDialog, so the caller must assign this method's
	 * return value to that field.
	 */
	private AlertDialog showSelecTrashDialog(Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_delete_task_close_btn), null);
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

		LinearLayout baseLayout = Lib.getLinearLayout(context, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 0, 0, 0, false, null);

		Button trashBtn = new Button(context);
		trashBtn.setText(getString(R.string.str_delete_task_delete_page));
		trashBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PacketWork.sendPacketF((byte) -86, (byte) -124, (byte) 33, (byte) -71, (byte) 65, bsos);
				showMasterTrashDialog.dismiss();
			}
		});

		Button clearBtn = new Button(context);
		clearBtn.setText(getString(R.string.str_delete_task_clear_page));
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PacketWork.sendPacketRequestServerClear((byte) -86, (byte) 101, (byte) 67, (byte) 33, bsos);
				showMasterTrashDialog.dismiss();
			}
		});

		baseLayout.addView(trashBtn);
		baseLayout.addView(clearBtn);

		mDialog.setView(baseLayout);
		return mDialog.show();
	}

	/**
	 * Lock flags are cleared only while an overlay exists. Calling this with no overlay changes
	 * nothing.
	 */
	private void removeBlockDialog() {
		if (progressFrame != null) {
			baseFrame.removeView(progressFrame);
			progressFrame.removeAllViews();
			progressFrame = null;
			pageLock = false;
			buttonLock = false;
			drawLock = false;
		}
	}

	/**
	 * Does nothing if an overlay is already shown, so calls do not stack and one removeBlockDialog
	 * is enough to undo them.
	 */
	private void showBlockDialog(Context context) {
		if (progressFrame != null) {
			return;
		}
		pageLock = true;
		buttonLock = true;
		drawLock = true;

		progressFrame = new FrameLayout(context);
		// ARGB colour with alpha 0xAA (170 of 255), so black at about 67% opacity.
		progressFrame.setBackgroundColor(0xAA000000);
		FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		progressFrame.setLayoutParams(frameParam);

		ProgressBar proBar = new ProgressBar(context);
		FrameLayout.LayoutParams centerParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		proBar.setLayoutParams(centerParam);
		progressFrame.addView(proBar);

		TextView txt = new TextView(context);
		FrameLayout.LayoutParams txtParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		// Pushes the message 60 scaled units below the centre, so it sits under the spinner.
		txtParam.topMargin = Lib.intRatio(context, false, 60);
		txt.setLayoutParams(txtParam);
		txt.setText(getString(R.string.str_progress_block_msg));
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.floatRatio(context, false, 20.0f));
		txt.setTextColor(Color.WHITE);
		progressFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch so views under the overlay receive nothing while it is
				// shown.
				return true;
			}

		});
		progressFrame.addView(txt);

		baseFrame.addView(progressFrame);
	}

	/**
	 * Not cancellable. The only way out is the button, which ends the process.
	 */
	private AlertDialog showDebugDialog(Context context, String title, String message) {
		AlertDialog.Builder mDialog = new AlertDialog.Builder(context).setPositiveButton(getString(R.string.str_server_error_close_btn), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		mDialog.setTitle(title);
		mDialog.setMessage(message);
		mDialog.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
		mDialog.setCancelable(false);
		AlertDialog aD = mDialog.show();
		return aD;
	}

	@Override
	protected void onResume() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			MyLog.i("SYSTEM", "native heap size : " + String.valueOf(Debug.getNativeHeapSize()) + " native free heap size : " + String.valueOf(Debug.getNativeHeapFreeSize()) + " native allocated heap size : "
					+ String.valueOf(Debug.getNativeHeapAllocatedSize()));

			// The USB path is set up only when no pen is connected or the connected pen is LEGATO.
			if (!PenControl.isPenConnected || PenControl.currentConnectedPen == PenControl.PEN_TYPE.LEGATO) {
				mUsbReceiver = new BroadcastReceiver() {

					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if ("forui.android.OmniNote.USB_PERMISSION".equals(action)) {
							mDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
							if (mDevice != null) {
								PenControl.penConnected(PenControl.PEN_TYPE.LEGATO);
								if (boxCv != null) {
									boxCv.invalidate();
								}
								// Starts and binds the service only once, even if the permission
								// broadcast repeats.
								if (!isServiceRunning(USBReceiverService.class)) {
									startService(new Intent(MainActivity.this, USBReceiverService.class));
									bindService(new Intent(MainActivity.this, USBReceiverService.class), mConnection, BIND_AUTO_CREATE);
								}
							}
						}
					}
				};

				mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
				deviceList = mUsbManager.getDeviceList();
				Iterator<UsbDevice> iter = deviceList.values().iterator();

				while (iter.hasNext()) {
					UsbDevice device = iter.next();
					int vendorID = device.getVendorId();
					int productID = device.getProductId();
					// Only the first device matching both IDs gets a permission request, because
					// the loop breaks after it.
					if (vendorID == 6952 && productID == 17946) {
						// FLAG_IMMUTABLE is required for PendingIntents on newer Android releases.
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("forui.android.OmniNote.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
						IntentFilter filter = new IntentFilter("forui.android.OmniNote.USB_PERMISSION");
						registerReceiver(mUsbReceiver, filter);
						mUsbManager.requestPermission(device, mPermissionIntent);
						break;
					}
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// 펜연결
				PenService.getInstance().registerReceiver(this, this);
				IntentFilter filter = new IntentFilter("forui.android.OmniNote.USB_PERMISSION");
				registerReceiver(mUsbReceiver, filter);
			}
		}

		// Cleared on every resume, so the next pause closes the activity unless something sets the
		// flag again first.
		isOnPauseAlive = false;
		if (PenControl.isPenConnected) {
			palmpad.setVisibility(View.INVISIBLE);
			if (boxCv != null && boxCv.getCaliBoxItemCv() != null) {
				boxCv.getCaliBoxItemCv().setDisabled(false);
			}
			if (PenControl.currentConnectedPen != PenControl.PEN_TYPE.LEGATO) {
				PenService.getInstance().resetPenCallback(PenControl.currentConnectedPen);
			}
		} else if (PenControl.isWaitingPenConnect && (PenControl.waitingPen == PenControl.PEN_TYPE.EQUIL || PenControl.waitingPen == PenControl.PEN_TYPE.NEOLAB || PenControl.waitingPen == PenControl.PEN_TYPE.PENGEN)) {
			PenService.getInstance().resetPenCallback(PenControl.waitingPen);
		} else {
			palmpad.setVisibility(View.VISIBLE);
			if (boxCv != null && boxCv.getCaliBoxItemCv() != null) {
				boxCv.getCaliBoxItemCv().setDisabled(true);
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PenService.getInstance().unregisterReceiver(this);
			if (mUsbReceiver != null) {
				unregisterReceiver(mUsbReceiver);
				mUsbReceiver = null;
			}
		}

		PenService.getInstance().stopPenAliveTimer();
		if (penSleepInfoDialog != null) {
			penSleepInfoDialog.dismiss();
			penSleepInfoDialog = null;
		}
		// Unless a flow set isOnPauseAlive, pausing tears everything down. The process also exits
		// unless isBackToHome is set.
		if (!isOnPauseAlive) {
			doClose();
			if (!isBackToHome) {
				System.exit(0);
			}
		}
		super.onPause();
	}

	/**
	 * Order matters here: the exit packet is written while bsos is still open, and the streams are
	 * closed before the socket. Any failure while closing ends the process.
	 */
	private void doClose() {
		forceClose = true;

		resourceNeutralizing();

		if (PenControl.isPenConnected && PenControl.currentConnectedPen == PenControl.PEN_TYPE.PENGEN) {
			// Switches a PenGen pen to op mode 0 before the connection is dropped. The response is
			// ignored.
			PenGenPenCtrl.mPenManager.penSetOpMode((byte) 0, new PenCommand.OnPenModeChangedListener() {
				@Override
				public void onResponse(short i) {

				}
			});
		}

		PacketWork.sendPacketExit((byte) -86, (byte) -123, (byte) -103, (byte) -77, (byte) -1, bsos);
		if (isServiceRunning(USBReceiverService.class)) {
			// Unbinds before stopping, so the service is not kept alive by this activity's
			// binding.
			unbindService(mConnection);
			stopService(new Intent(MainActivity.this, USBReceiverService.class));
		}

		try {
			if (bsos != null) {
				bsos.close();
				bsos = null;
			}

			if (bsis != null) {
				bsis.close();
				bsis = null;
			}

			if (sos != null) {
				sos.close();
				sos = null;
			}

			if (sis != null) {
				sis.close();
				sis = null;
			}
		} catch (Exception ex) {
			MyLog.e("LCK", "socket close failed, " + ex.getMessage());
			System.exit(0);
		}

		try {
			// socket must be non-null here, because only an IOException is caught.
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			MyLog.e("LCK", "socket close failed, " + e.getMessage());
			System.exit(0);
		}

		if (orientationEventListener != null) {
			orientationEventListener.enable();
		}

		// homeKeyReceiver must be registered when this runs.
		unregisterReceiver(homeKeyReceiver);
	}

}
