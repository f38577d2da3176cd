/*
 * Read-only adapter that fills nine text fields per row from fixed keys of each map, with no
 * checkbox or selection state. Rows are recycled through a ViewHolder stored as the view's tag.
 * Each getCount and getView call writes an info log line under the FLAG tag.
 */
package com.crystal.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.crystal.yantai.jzqy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuyangAdapter extends BaseAdapter {
	private static final String FLAG = "QuYangAdapter";

	/**
	 * The constructor always overwrites this empty list with the caller's list, held by reference,
	 * so the caller's later edits appear on the next getCount.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private LayoutInflater mInflater;

	/**
	 * Slots one to nine show, in order, Code, ProName, ThingSubName, WtYpInfo, DetectCaseName,
	 * ProSgBw, JyData, BarcodeInfo and ImageInfo.
	 */
	public static class ViewHolder {
		TextView txtFiledvalue1;
		TextView txtFiledvalue2;
		TextView txtFiledvalue3;
		TextView txtFiledvalue4;
		TextView txtFiledvalue5;
		TextView txtFiledvalue6;
		TextView txtFiledvalue7;
		TextView txtFiledvalue8;
		TextView txtFiledvalue9;

	}

	public QuyangAdapter(Context context, List<Map<String, String>> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		Log.i(FLAG, "----------->>getCount");
		int count = mList.size();
		return count;
	}

	@Override
	public Object getItem(int pos) {
		return mList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		Log.i(FLAG, "----------->>getView");
		ViewHolder hoder;
		// Only a null view is inflated; a recycled one returns its holder through getTag. Because
		// of that, all nine fields are reset below on every bind.
		if (view == null) {
			hoder = new ViewHolder();
			view = mInflater.inflate(R.layout.quyang_item, null);
			hoder.txtFiledvalue1 = (TextView) view
					.findViewById(R.id.txtFiledvalue1);
			hoder.txtFiledvalue2 = (TextView) view
					.findViewById(R.id.txtFiledvalue2);
			hoder.txtFiledvalue3 = (TextView) view
					.findViewById(R.id.txtFiledvalue3);
			hoder.txtFiledvalue4 = (TextView) view
					.findViewById(R.id.txtFiledvalue4);
			hoder.txtFiledvalue5 = (TextView) view
					.findViewById(R.id.txtFiledvalue5);
			hoder.txtFiledvalue6 = (TextView) view
					.findViewById(R.id.txtFiledvalue6);
			hoder.txtFiledvalue7 = (TextView) view
					.findViewById(R.id.txtFiledvalue7);
			hoder.txtFiledvalue8 = (TextView) view
					.findViewById(R.id.txtFiledvalue8);
			hoder.txtFiledvalue9 = (TextView) view
					.findViewById(R.id.txtFiledvalue9);
			view.setTag(hoder);
		} else {
			hoder = (ViewHolder) view.getTag();
		}
		// A key absent from the row's map yields null, which TextView shows as empty text. For
		// example, a map without ImageInfo leaves slot nine blank rather than keeping the previous
		// row's text.
		hoder.txtFiledvalue1.setText(mList.get(pos).get("Code"));
		hoder.txtFiledvalue2.setText(mList.get(pos).get("ProName"));
		hoder.txtFiledvalue3.setText(mList.get(pos).get("ThingSubName"));
		hoder.txtFiledvalue4.setText(mList.get(pos).get("WtYpInfo"));
		hoder.txtFiledvalue5.setText(mList.get(pos).get("DetectCaseName"));
		hoder.txtFiledvalue6.setText(mList.get(pos).get("ProSgBw"));
		hoder.txtFiledvalue7.setText(mList.get(pos).get("JyData"));
		hoder.txtFiledvalue8.setText(mList.get(pos).get("BarcodeInfo"));
		hoder.txtFiledvalue9.setText(mList.get(pos).get("ImageInfo"));

		return view;
	}

}
