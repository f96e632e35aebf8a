/*
 * Shows a titled AlertDialog holding a single EditText and reports what the user typed to an
 * OnPopupBtnClickListener. The constructor builds the layout and, on API 11 and later, turns a
 * plain number or plain text input type into its password variant. It then applies an optional
 * length limit and wires Ok, Cancel and dialog cancellation to the listener.
 * setOnPopupBtnClickListener must be called before the dialog can be answered, since each of those
 * handlers calls through that field.
 */
package com.tormelor.omniboard.lck1203.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

public class PasswordCheckDialog extends AlertDialog {
	
	public interface OnPopupBtnClickListener { public void onOkBtnClick(final String resultString); public void onCancelBtnClick(); }

	private OnPopupBtnClickListener onPopupBtnClickListener;
	
	/**
	 * A non-positive inputMaxLength leaves the length unlimited. Masking is added only when
	 * inputType equals TYPE_CLASS_NUMBER or TYPE_CLASS_TEXT exactly, so a combined type such as
	 * TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS passes through unmasked.
	 */
	public PasswordCheckDialog(final Context context,final String popupTitle,final String info,final int inputMaxLength,int inputType) {
		
		super(context);
		
		setTitle(popupTitle);
		setMessage(info);
		// Touches outside the dialog do nothing; it ends through Ok, Cancel or the back key.
		setCanceledOnTouchOutside(false);
		
		final FrameLayout rootLayout = new FrameLayout(context);
		rootLayout.setBackgroundColor(Color.TRANSPARENT);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		rootLayout.setPadding(0, 0, 0, 0);
		
		final EditText inputPassET = new EditText(context);
		
		final FrameLayout.LayoutParams editLP = new FrameLayout.LayoutParams(Lib.intRatio(context, true, 350), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
		editLP.setMargins(Lib.intRatio(context, true, 65), 0, Lib.intRatio(context, true, 65), Lib.intRatio(context, false, 15));
		inputPassET.setLayoutParams(editLP);
		
		if( Build.VERSION.SDK_INT >= 11 ){
			if(inputType == InputType.TYPE_CLASS_NUMBER){
				
				inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;	// mask numeric input as a password
			}else if(inputType == InputType.TYPE_CLASS_TEXT){
				
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;	// mask text input as a password
			}
		}
		inputPassET.setInputType(inputType);
		
		if(inputMaxLength > 0)	inputPassET.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(inputMaxLength)
		});
		
		rootLayout.addView(inputPassET);
		setView(rootLayout);

		setButton("Ok",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onPopupBtnClickListener.onOkBtnClick(inputPassET.getText().toString());
			}
		});
		
		setButton2("Cancel",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onPopupBtnClickListener.onCancelBtnClick();
			}
		});
		
		// The back key and cancel() report here as a cancel; the Cancel button dismisses instead
		// of cancelling, so it reports only through its own handler.
		setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				onPopupBtnClickListener.onCancelBtnClick();
			}
		});
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	public void setOnPopupBtnClickListener(final OnPopupBtnClickListener popupListener){
		this.onPopupBtnClickListener = popupListener;
	}
}
