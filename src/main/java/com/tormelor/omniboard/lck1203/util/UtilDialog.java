/*
 * Shows a cancelable information dialog whose single OK button only dismisses it, and returns that
 * dialog. context must be an Activity because of the cast; when that activity is finishing,
 * nothing is shown and null is returned. A null title leaves out both the title and the info icon.
 */
package com.tormelor.omniboard.lck1203.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;

public class UtilDialog {
	
	//Alert Dialog 한개짜리 안내 창
	public static AlertDialog showInfoDialog(final Context context ,final String title, final String msg){
		
		if(!((Activity)context).isFinishing()){
			AlertDialog.Builder infoDialog = new AlertDialog.Builder(context);
			infoDialog.setCancelable(true);
			if(title != null){
				infoDialog.setIcon(android.R.drawable.ic_dialog_info);
				infoDialog.setTitle(title);
			}
			infoDialog.setMessage(msg);
			
			infoDialog.setPositiveButton(context.getString(R.string.str_info_dialog_ok_btn), null);
			
			return infoDialog.show();
		}else return null;
		
	}
	
}
