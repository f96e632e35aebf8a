package com.tormelor.omniboard.lck1203.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormelor.omniboard.lck1203.view.CustomRowCv;

import java.util.ArrayList;

/**
 * List adapter whose rows are ready-made CustomRowCv views. It keeps a copy of the list, because
 * the caller's list is changed from another thread; a new adapter is made for each refresh.
 */
public class CustomRowAdapter extends BaseAdapter {
	private ArrayList<CustomRowCv> rowArr;

	public CustomRowAdapter(ArrayList<CustomRowCv> rowArr) {
		this.rowArr = new ArrayList<CustomRowCv>(rowArr);
	}

	@Override
	public int getCount() {
		return rowArr.size();
	}

	@Override
	public Object getItem(int position) {
		return rowArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return rowArr.get(position);
	}
}
