/*
 * Shows one checkable row per map in the list, filling seven text fields from fixed string keys
 * and setting each checkbox from a map of list position to checked state. That map is static, so
 * every instance shares it. Each constructor call replaces it, and other code reads or swaps it
 * through the static getter and setter without needing an adapter reference. The list is held by
 * reference, so changes the caller makes to it show up in the next getCount and getView.
 */
package com.crystal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.crystal.yantai.jzqy.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaoYanAdapter extends BaseAdapter {
	public static class ViewHolder {
		TextView tvCode;//编码
		TextView tvProName;//工程名称
		TextView tvThingSubName;//试样名称
		TextView tvWtYpInfo;//送检日期
		TextView tvDetectCaseName;//见证类别
		TextView tvProSgBw;//施工部位
		TextView tvJyData;//检验日期
		public CheckBox cb;
	}

	private LayoutInflater mInflater;
	private List<Map<String, String>> mList;
	/**
	 * Checked state is keyed by list index, not by row content, so removing or reordering rows
	 * leaves each flag on its old index.
	 */
	private static HashMap<Integer,Boolean> isSelected;
	
	public BaoYanAdapter(Context context, List<Map<String, String>> list) {
		mList = list;
		isSelected = new HashMap<Integer,Boolean>();
		mInflater = LayoutInflater.from(context);
		initData();
	}
	/**
	 * Seeds false for positions 0 to size-1. Rows added to the list later are seeded by the screen.
	 */
	private void initData(){
		for (int i = 0; i < mList.size(); i++) {
			getIsSelected().put(i,false);
		}
	}
	@Override
	public int getCount() {
		return mList.size();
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
		ViewHolder hoder;
		// Only a null view is inflated and given a holder. A recycled view brings its holder back
		// through getTag, so the findViewById lookups run once per inflated row.
		if (view == null) {
			hoder = new ViewHolder();
			view = mInflater.inflate(R.layout.baoyan_item, null);
			hoder.tvCode=(TextView) view.findViewById(R.id.tvCode);
			hoder.tvProName=(TextView) view.findViewById(R.id.tvProName);
			hoder.tvDetectCaseName=(TextView) view.findViewById(R.id.tvDetectCaseName);
			hoder.tvThingSubName=(TextView) view.findViewById(R.id.tvThingSubName);
			hoder.tvProSgBw=(TextView) view.findViewById(R.id.tvProSgBw);
			hoder.tvWtYpInfo=(TextView) view.findViewById(R.id.tvWtYpInfo);
			hoder.tvJyData=(TextView) view.findViewById(R.id.tvJyData);
			hoder.cb = (CheckBox) view.findViewById(R.id.item_cb);
			view.setTag(hoder);
		} else {
			hoder = (ViewHolder) view.getTag();
		}
		hoder.tvCode.setText(mList.get(pos).get("Code"));
		hoder.tvProName.setText(mList.get(pos).get("ProName"));
		hoder.tvThingSubName.setText(mList.get(pos).get("ThingSubName"));
		hoder.tvWtYpInfo.setText(mList.get(pos).get("WtYpInfo"));
		hoder.tvDetectCaseName.setText(mList.get(pos).get("DetectCaseName"));
		hoder.tvProSgBw.setText(mList.get(pos).get("ProSgBw"));
		hoder.tvJyData.setText(mList.get(pos).get("JyData"));
		// Unboxing needs an entry for pos, because a missing key returns null and fails here.
		// Setting the check on every bind also clears a mark left from the row the recycled view
		// last showed.
		hoder.cb.setChecked(getIsSelected().get(pos));
		return view;
	}
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		BaoYanAdapter.isSelected = isSelected;
	}

}
