package com.tormelor.omniboard.lck1203.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormelor.omniboard.lck1203.view.CustomTextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Lib {
	// 베이스 제작시 사용 사이즈 ( Pixel )
	public static final int BUILDHEIGHT = 1280;
	public static final int BUILDWIDTH = 800;

	public static final BitmapFactory.Options OPTION = getBitmapOption();

	/**
	 * 쓰기 관련 참조 비율을 구한다.<br>
	 * 사용시 해당 정수 혹은 부동 소수점값을 곱해서 사용하면된다.<br>
	 * API 11 ~ 12 에서는 height 기준 값에서 48 을 뺀다.<br>
	 * 
	 * @param ctx
	 * @param flag
	 *            : true 일때 width, false 일때 heigth
	 * @param number
	 * @return
	 */
	public static int intRatio(final Context ctx, final boolean flag, final int number) {
		int retInt = 0;
		if (flag) {
			retInt = (int) (((float) number / BUILDWIDTH * 1.0f) * getDisplaySize(ctx, flag));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
				retInt = (int) (((float) number / BUILDHEIGHT * 1.0f) * (getDisplaySize(ctx, flag) - 48));
			} else {
				retInt = (int) (((float) number / BUILDHEIGHT * 1.0f) * getDisplaySize(ctx, flag));
			}
		}
		return retInt;
	}

	/**
	 * 쓰기 관련 참조 비율을 구한다.<br>
	 * 사용시 해당 정수 혹은 부동 소수점값을 곱해서 사용하면된다.<br>
	 * API 11 ~ 12 에서는 height 기준 값에서 48 을 뺀다.<br>
	 * 
	 * @param ctx
	 * @param flag
	 *            : true 일때 width, false 일때 heigth
	 * @param number
	 * @return
	 */
	public static float floatRatio(final Context ctx, final boolean flag, final float number) {
		float retFloat = 0;
		if (flag) {
			retFloat = ((number / BUILDWIDTH * 1.0f) * getDisplaySize(ctx, flag));
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
				retFloat = ((number / BUILDHEIGHT * 1.0f) * (getDisplaySize(ctx, flag) - 48));
			} else {
				retFloat = ((number / BUILDHEIGHT * 1.0f) * getDisplaySize(ctx, flag));
			}
		}
		return retFloat;
	}

	public static float[] calcOrientation(float[] gravity, float[] geomagnetic) {
		float[] values = new float[3];
		float[] R = new float[9];
		float[] outR = new float[9];

		// Determine the rotation matrix
		SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);

		/*
		 * Rotate the matrix so that it is expressed in the coordinate system
		 * where the z-axis (pointing inside the device) is vertical (that is,
		 * parallel to gravity).
		 */
		SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);

		SensorManager.getOrientation(outR, values); // in radians

		values[0] = (float) Math.toDegrees(values[0]);
		values[1] = (float) Math.toDegrees(values[1]);
		values[2] = (float) Math.toDegrees(values[2]);
		return values;
	}

	public static int getDeviceDefaultOrientation(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = context.getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * 파일을 읽어 String Array 리스트로 반환한다.
	 * 
	 * @param context
	 * @param fileDir
	 *            : 파일이 있는 위치.
	 * @return ArrayList<String>
	 */
	public static ArrayList<String> readStringArrToInternalMemory(final Context context, final String fileDir) {
		ArrayList<String> list = new ArrayList<String>();
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		try {
			inputStream = context.openFileInput(fileDir);
			reader = new BufferedReader(new InputStreamReader(inputStream));
			String readString = null;
			while ((readString = reader.readLine()) != null) {
				list.add(readString);
			}
		} catch (Exception e) {
			MyLog.d("LCK", "예외 : " + e.getMessage());
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				MyLog.d("LCK", "예외 : " + e.getMessage());
			}
		}

		return list;
	}

	/**
	 * 파일에 StringArray에 있는 Path를 갯수만큼 쓰기.
	 * 
	 * @param context
	 * @param fileDir
	 *            : 쓸 파일 위치
	 * @param writeString
	 *            : ArrayList형태.
	 */
	public static void writeStringArrToInternalMemory(final Context context, final String fileDir,
			final ArrayList<String> writeString) {
		FileOutputStream outputStream = null;
		BufferedWriter writer = null;
		try {
			outputStream = context.openFileOutput(fileDir, Context.MODE_PRIVATE);
			writer = new BufferedWriter(new OutputStreamWriter(outputStream));
			if (writeString != null) {
				for (int inx = 0; inx < writeString.size(); inx++) {
					writer.write(writeString.get(inx));
					writer.flush();
					if (inx != writeString.size()) {
						writer.newLine();
					}
				}
			}
		} catch (Exception e) {
			MyLog.d("LCK", "예외 : " + e.getMessage());
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				MyLog.d("LCK", "예외 : " + e.getMessage());
			}
		}
	}

	/**
	 * ProgressDialog 생성후 반환
	 * 
	 * @param ctx
	 * @param title
	 *            : ProgressDialog의 제목
	 * @param message
	 *            : ProgressDialog의 메시지
	 * @return
	 */
	public static ProgressDialog startLoading(final Context ctx, final String title, final String message) {
		final ProgressDialog pro = new ProgressDialog(ctx);
		pro.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pro.setIndeterminate(true);
		pro.setCancelable(true);
		return ProgressDialog.show(ctx, title, message);
	}

	/**
	 * FrameLayout.LayoutParams 반환
	 * 
	 * @param width
	 * @param height
	 * @param gravity
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @return
	 */
	public static FrameLayout.LayoutParams getFrameLayoutParams(final int width, final int height, final int gravity,
			final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin) {
		final FrameLayout.LayoutParams rtnVal = new FrameLayout.LayoutParams(width, height, gravity);
		rtnVal.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		return rtnVal;
	}

	/**
	 * 파라미터 값으로 ImageView 생성후 반환.
	 * 
	 * @param ctx
	 * @param width
	 * @param height
	 * @param gravity
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @param drawable
	 * @return
	 */
	public static ImageView getImageViewByFrame(final Context ctx, final int width, final int height,
			final int gravity, final int leftMargin, final int topMargin, final int rightMargin,
			final int bottomMargin, final Drawable drawable) {
		final ImageView imgView = new ImageView(ctx);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		imgView.setLayoutParams(params);
		if (drawable != null) {
			imgView.setImageDrawable(drawable);
		} else {
			imgView.setBackgroundColor(Color.TRANSPARENT);
		}
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		return imgView;
	}

	private static BitmapFactory.Options getBitmapOption() {
		final BitmapFactory.Options optionTemp = new BitmapFactory.Options();
		optionTemp.inSampleSize = 1;
		optionTemp.inPurgeable = true;
		optionTemp.inDither = true;
		optionTemp.inPreferredConfig = Bitmap.Config.RGB_565;
		return optionTemp;
	}

	/**
	 * Drawable Resource 로 부터 이미지 Bitmap 획득.
	 * 
	 * @param context
	 * @param drawableResId
	 * @param eachWidth
	 * @param eachHeight
	 * @return
	 */
	public static Bitmap getBitmap(final Context context, final int drawableResId, final int eachWidth,
			final int eachHeight) {

		/* 이미지 불러오기 및 리사이징 */
		final Bitmap bit = BitmapFactory.decodeResource(context.getResources(), drawableResId, OPTION);

		return Bitmap.createScaledBitmap(bit, eachWidth, eachHeight, true);
	}

	/**
	 * Integer to Byte
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] intToByteArray(final int value) {
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putInt(value);
		bb.order(ByteOrder.BIG_ENDIAN);
		return bb.array();
	}

	/**
	 * Byte to Integer
	 * 
	 * @param bytes
	 * @return
	 */
	public static int byteArrayToInt(final byte[] bytes) {
		int rtnVal = 0;
		switch (bytes.length) {
		case 1:
			rtnVal = rtnVal | (bytes[0] & 0xFF);
			break;
		case 2:
			rtnVal = rtnVal | (bytes[0] << 8 & 0xFF00);
			rtnVal = rtnVal | (bytes[1] & 0xFF);
			break;
		case 3:
			rtnVal = rtnVal | (bytes[0] << 16 & 0xFF0000);
			rtnVal = rtnVal | (bytes[1] << 8 & 0xFF00);
			rtnVal = rtnVal | (bytes[2] & 0xFF);
			break;
		case 4:
			rtnVal = rtnVal | (bytes[0] << 24 & 0xFF000000);
			rtnVal = rtnVal | (bytes[1] << 16 & 0xFF0000);
			rtnVal = rtnVal | (bytes[2] << 8 & 0xFF00);
			rtnVal = rtnVal | (bytes[3] & 0xFF);
			break;
		default:
			break;
		}
		return rtnVal;
	}

	/**
	 * LinearLayout.LayoutParams 를 가진 EditText 생성후 반환.
	 * 
	 * @param ctx
	 * @param width
	 * @param height
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @return
	 */
	public static EditText getEditTextByLinear(final Context ctx, final int width, final int height, final int gravity,
			final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin,
			final Drawable bg, final CharSequence text, final float textSize, final int lines, final int paddingLeft,
			final int paddingTop, final int paddingRight, final int paddingBottom, final Typeface type) {
		final EditText editText = new EditText(ctx);
		final LinearLayout.LayoutParams editParam = new LinearLayout.LayoutParams(width, height, gravity);
		editParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		editText.setLayoutParams(editParam);
		if ((bg != null)) {
			editText.setBackgroundDrawable(bg);
		}
		editText.setTypeface(type);
		editText.setText(text);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		editText.setSelection(text.length());
		editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		return editText;
	}

	/**
	 * FrameLayout.LayoutParams 를 가진 EditText 생성후 반환.
	 * 
	 * @param ctx
	 * @param width
	 * @param height
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @param textSize
	 *            : 텍스트사이즈 (px)
	 * @param type
	 *            : 글꼴
	 * @return
	 */
	public static EditText getEditTextByFrame(final Context ctx, final int width, final int height, final int gravity,
			final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin,
			final Drawable bg, final CharSequence text, final float textSize, final int lines, final int paddingLeft,
			final int paddingTop, final int paddingRight, final int paddingBottom, final Typeface type) {
		final EditText editText = new EditText(ctx);
		final FrameLayout.LayoutParams editParam = new FrameLayout.LayoutParams(width, height, gravity);
		editParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		editText.setLayoutParams(editParam);
		if ((bg != null)) {
			editText.setBackgroundDrawable(bg);
		} else {
			editText.setBackgroundColor(Color.TRANSPARENT);
		}
		editText.setTypeface(type);

		editText.setText(text);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		editText.setSelection(text.length());
		editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		editText.setId(99999);

		return editText;
	}

	/**
	 * 매개변수 값으로 LinearLayout 생성후 반환.
	 * 
	 * @param c
	 * @param width
	 * @param height
	 * @param gravity
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @param flag
	 *            : 가로 세로 설정.
	 * @param bg
	 *            : 배경 이미지.
	 * @return
	 */
	public static LinearLayout getLinearLayout(final Context c, final int width, final int height, final int gravity,
			final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin, final boolean flag,
			final Drawable bg) {
		final LinearLayout rtnLayout = new LinearLayout(c);
		final LinearLayout.LayoutParams rtnParam = new LinearLayout.LayoutParams(width, height, gravity);
		rtnParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		rtnLayout.setLayoutParams(rtnParam);
		if (flag) {
			rtnLayout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			rtnLayout.setOrientation(LinearLayout.VERTICAL);
		}
		if (bg != null) {
			rtnLayout.setBackgroundDrawable(bg);
		}
		return rtnLayout;
	}

	/**
	 * 매개변수 값으로 FrameLayout 생성후 반환.
	 * 
	 * @param c
	 * @param width
	 * @param height
	 * @param gravity
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @param bgColor
	 *            : 배경 색상. 0 이하일 때만 적용.
	 * @param bg
	 *            : 배경 이미지.
	 * @return
	 */
	public static FrameLayout getFrameLayout(final Context c, final int width, final int height, final int gravity,
			final int leftMargin, final int topMargin, final int rightMargin, final int bottomMargin,
			final int bgColor, final Drawable bg) {
		final FrameLayout rtnLayout = new FrameLayout(c);
		final FrameLayout.LayoutParams rtnParam = new FrameLayout.LayoutParams(width, height, gravity);
		rtnParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		rtnLayout.setLayoutParams(rtnParam);
		if (bgColor <= 0) {
			rtnLayout.setBackgroundColor(bgColor);
		}
		if (bg != null) {
			rtnLayout.setBackgroundDrawable(bg);
		}
		return rtnLayout;
	}

	/**
	 * 매개변수 값으로 CustomTextView 생성후 반환.( line spaceing 기능 포함, 그림자는 설정하지 않음 )
	 * 
	 * @param ctx
	 * @param width
	 * @param height
	 * @param gravity
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @param text
	 * @param textSize
	 * @param textColor
	 * @param shadowColor
	 *            : 사용하지 않음
	 * @param shadowRadius
	 *            : 사용하지 않음
	 * @param shadowDx
	 *            : 사용하지 않음
	 * @param shadowDy
	 *            : 사용하지 않음
	 * @param paddingRight
	 * @param paddingBottom
	 * @param lineSpacingExtra
	 *            : 줄 간격에 더해지는 값.
	 * @param lineSpacingMultiplier
	 *            : 줄 간격 배수. 이 2개의 값 설정으로 텍스트 표시 위치 조절 가능
	 * @return
	 */
	public static CustomTextView getCustomTextViewByLinear(final Context ctx, final int width, final int height,
			final int gravity, final int leftMargin, final int topMargin, final int rightMargin,
			final int bottomMargin, final CharSequence text, final float textSize, final int textColor,
			final int shadowColor, final float shadowRadius, final float shadowDx, final float shadowDy,
			final Typeface type, final int paddingRight, final int paddingBottom, final float lineSpacingExtra,
			final int lineSpacingMultiplier) {
		final CustomTextView tempView = new CustomTextView(ctx);
		final LinearLayout.LayoutParams tempViewParam = new LinearLayout.LayoutParams(width, height, gravity);
		tempViewParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		tempView.setLayoutParams(tempViewParam);
		tempView.setText(text);
		tempView.setTextColor(textColor);
		tempView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// 텍스트뷰 정렬
		tempView.setGravity(gravity);

		if (type != null) {
			tempView.setTypeface(type);
		}

		tempView.setPadding(0, 0, paddingRight, paddingBottom);
		tempView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

		return tempView;
	}

	/**
	 * 매개변수 값으로 CustomTextView 생성후 반환.( line spaceing 기능 /그림자 기능 포함 )
	 * 
	 * @param ctx
	 * @param width
	 * @param height
	 * @param gravity
	 * @param leftMargin
	 * @param topMargin
	 * @param rightMargin
	 * @param bottomMargin
	 * @param text
	 * @param textSize
	 * @param textColor
	 * @param shadowColor
	 *            : text의 Shadow Color
	 * @param shadowRadius
	 *            : Shadow 반지름
	 * @param shadowDx
	 *            : Shadow X offset
	 * @param shadowDy
	 *            : Shadow Y offset
	 * @param paddingRight
	 * @param paddingBottom
	 * @param lineSpacingExtra
	 *            : 줄 간격에 더해지는 값.
	 * @param lineSpacingMultiplier
	 *            : 줄 간격 배수. 이 2개의 값 설정으로 텍스트 표시 위치 조절 가능
	 * @return
	 */
	public static CustomTextView getCustomTextViewByFrame(final Context ctx, final int width, final int height,
			final int gravity, final int leftMargin, final int topMargin, final int rightMargin,
			final int bottomMargin, final CharSequence text, final float textSize, final int textColor,
			final int shadowColor, final float shadowRadius, final float shadowDx, final float shadowDy,
			final Typeface type, final int paddingRight, final int paddingBottom, final float lineSpacingExtra,
			final int lineSpacingMultiplier) {
		final CustomTextView tempView = new CustomTextView(ctx);
		final FrameLayout.LayoutParams tempViewParam = new FrameLayout.LayoutParams(width, height, gravity);
		tempViewParam.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		tempView.setLayoutParams(tempViewParam);
		tempView.setText(text);
		tempView.setTextColor(textColor);
		tempView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		// 텍스트뷰 정렬
		tempView.setGravity(gravity);

		if (type != null) {
			tempView.setTypeface(type);
		}

		tempView.setPadding(0, 0, paddingRight, paddingBottom);
		tempView.setLineSpacing(lineSpacingExtra, lineSpacingMultiplier);

		// 그림자 설정.
		tempView.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

		return tempView;
	}

	/**
	 * 현재 Window Size 값을 파라미터 값에 따라 반환.
	 * 
	 * @param ctx
	 * @param flag
	 *            : true 일때 width, false 일때 heigth
	 * @return
	 */
	public static int getDisplaySize(final Context ctx, final boolean flag) {
		int rtVal = 0;
		final DisplayMetrics dm = new DisplayMetrics();
		final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		if (flag) {
			rtVal = dm.widthPixels;
		} else {
			rtVal = dm.heightPixels;
		}
		return rtVal;
	}

	/**
	 * 현재 Window Size 값을 파라미터 값에 따라 반환한다. API 11 ~ 13 에서는 height 에서 48 을 뺀다.
	 * 
	 * @param ctx
	 * @param flag
	 *            : true 일때 width, false 일때 heigth
	 * @return
	 */
	public static int getActualWindowSize(final Context ctx, final boolean flag) {
		int rtVal = 0;
		final DisplayMetrics dm = new DisplayMetrics();
		final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		if (flag) {
			rtVal = dm.widthPixels;
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				rtVal = dm.heightPixels - 48;
			} else {
				rtVal = dm.heightPixels;
			}
		}
		return rtVal;
	}

	private static final String KEY = "YOUR_AES_KEY_16B"; // 128bit
	private static byte[] ivBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };

	/**
	 * AES128 Decrypt.
	 * 
	 * @param value
	 *            : 대상 String
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String decrypt(final String value) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		String rtVal = "";
		if (value != null && !value.isEmpty()) {
			byte[] textBytes = Base64.decode(value, Base64.NO_WRAP);
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec newKey = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
			rtVal = new String(cipher.doFinal(textBytes), "UTF-8");
		}

		return rtVal;
	}

	/**
	 * AES128 Encrypt.
	 * 
	 * @param value
	 *            : 대상 String
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 * @throws InvalidKeyException
	 * @throws InvalidAlgorithmParameterException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 */
	public static String encrypt(final String value) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		String rtVal = "";
		if (value != null && !value.isEmpty()) {
			byte[] textBytes = value.getBytes("UTF-8");
			IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
			SecretKeySpec newKey = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
			Cipher cipher = null;
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
			rtVal = Base64.encodeToString(cipher.doFinal(textBytes), Base64.NO_WRAP);
		}
		return rtVal;
	}

}
