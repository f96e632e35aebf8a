/*
 * Builds a dialog with three pen rows (Equil, NeoLab, PenGen), each labelled "connect" or
 * "disconnect" from the static connection flag of the matching controller class. Tapping a row
 * reads that flag again, passes its negation to the listener, and closes the dialog. The listener
 * must be set before any row is tapped, because the click handler calls it without a null check.
 */
package com.tormelor.omniboard.lck1203.penconnect;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tormelor.omniboard.lck1203.forSmartPhone.R;

public class SettingDialog extends Dialog {

	/**
	 * 선택가능 항목 Ary
	 */
	private String[] settingItemsAry = new String[3];

	private OnSettingItemSelectedListener onSettingItemSelectedListener;

	/**
	 * 설정메뉴항목 클릭시 이벤트리스너 인터페이스.
	 */
	public interface OnSettingItemSelectedListener {
		public void onEquilPenConnect(boolean isConnect);

		public void onNeolabPenConnect(boolean isConnect);

		public void onPenGenPenConnect(boolean isConnect);
	}

	/**
	 * {@link OnSettingItemSelectedListener} 인터페이스 지정자
	 *
	 * @param onSettingItemSelectedListener
	 */
	public void setOnSettingItemSelectedListener(final OnSettingItemSelectedListener onSettingItemSelectedListener) {
		this.onSettingItemSelectedListener = onSettingItemSelectedListener;
	}

	public SettingDialog(final Context context) {
		super(context, android.R.style.Theme_Dialog);

		// The labels show the flags only as they were at construction, because the array is not
		// rebuilt while the dialog is open.
		if (!EquilPenCtrl.isEquilConnected) {
			settingItemsAry[0] = context.getString(R.string.str_connect_equil_pen_txt);
		} else {
			settingItemsAry[0] = context.getString(R.string.str_disconnect_equil_pen_txt);
		}
		if (!NeoLabPenCtrl.isConnected) {
			settingItemsAry[1] = context.getString(R.string.str_connect_neolab_pen_txt);
		} else {
			settingItemsAry[1] = context.getString(R.string.str_disconnect_neolab_pen_txt);
		}
		if (!PenGenPenCtrl.isConnected) {
			settingItemsAry[2] = context.getString(R.string.str_connect_pengen_pen_txt);
		} else {
			settingItemsAry[2] = context.getString(R.string.str_disconnect_pengen_pen_txt);
		}

		final ListView listView = new ListView(context);
		final int px = 20;
		// The padding is in raw pixels and is not scaled by screen density.
		listView.setPadding(px, 0, px, 0);
		final FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		listLayoutParams.setMargins(0, 0, 0, 0);

		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setLayoutParams(listLayoutParams);

		setCancelable(true);

		final String titleString = context.getString(R.string.str_setting_title);
		final SpannableString spannableString = new SpannableString(titleString);
		// Both spans cover the whole title, so it is shown 1.3 times larger and in italics.
		spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, titleString.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		setTitle(spannableString);

		this.addContentView(listView, listLayoutParams);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
				// Each branch passes the negation of the current flag, so true asks to connect and
				// false to disconnect. For example, if NeoLabPenCtrl.isConnected is false when
				// position 1 is tapped, onNeolabPenConnect(true) is called.
				if (position == 0) {
					onSettingItemSelectedListener.onEquilPenConnect(!EquilPenCtrl.isEquilConnected ? true : false);
				} else if (position == 1) {
					onSettingItemSelectedListener.onNeolabPenConnect(!NeoLabPenCtrl.isConnected ? true : false);
				} else if (position == 2) {
					onSettingItemSelectedListener.onPenGenPenConnect(!PenGenPenCtrl.isConnected ? true : false);
				}
				// The dialog closes after any tapped row, even one outside 0 to 2.
				dismiss();
			}
		});

		final ArrayAdapter<String> itemsAdapter = new ArrayAdapter<String>(context, R.layout.default_list_item,
				settingItemsAry);
		itemsAdapter.notifyDataSetChanged();
		listView.setAdapter(itemsAdapter);

	}
}
