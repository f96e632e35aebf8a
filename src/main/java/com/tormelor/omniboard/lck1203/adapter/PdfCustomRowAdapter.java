package com.tormelor.omniboard.lck1203.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormelor.omniboard.lck1203.view.PdfCustomRowCv;

import java.util.ArrayList;

/**
 * List adapter whose rows are ready-made PdfCustomRowCv views, over a copy of the given list.
 */
public class PdfCustomRowAdapter extends BaseAdapter {
	private ArrayList<PdfCustomRowCv> rowArr;

	public PdfCustomRowAdapter(ArrayList<PdfCustomRowCv> rowArr) {
		this.rowArr = new ArrayList<PdfCustomRowCv>(rowArr);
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
