/*
 * Builds a title-less dialog whose window background is the pen sleep drawable, with a centred
 * grey message laid over it; a touch outside closes it.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;
import com.tormelor.omniboard.lck1203.util.Lib;

public class PenSleepInfoDialog extends Dialog {
	@SuppressWarnings("deprecation")
	public PenSleepInfoDialog(Context context) {
		super(context);
		
		Window dialogWindow = this.getWindow();
	    dialogWindow.setBackgroundDrawableResource(R.drawable.equilpen_sleep_info);
	    
	    // The no-title request has to come before any content is added, which addContentView at
	    // the end does.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setCanceledOnTouchOutside(true);
	    
	    TextView tv = new TextView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Lib.intRatio(context, true, 480), Lib.intRatio(context, false, 125));
		params.setMargins(0, Lib.intRatio(context, false, 110), 0, 0);
		tv.setLayoutParams(params);
		
		tv.setTextColor(Color.rgb(102, 102, 102));
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(context, true, 25));
		tv.setText(context.getString(R.string.str_equil_pen_sleep_info_msg));
		
		addContentView(tv, params);
	}
}
