/*
 * Binds each map in the list to a checkable row of five text fields, and reads the checked state
 * for position i from a static map keyed by list position. Because that map is static,
 * constructing any adapter of this class discards the previous selection for every instance. Other
 * code reaches the map through the static accessors.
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

public class DowloadAdapter extends BaseAdapter {
	public static class ViewHolder {
		TextView tvCode;
		TextView tvProName;
		TextView tvDetectCaseName;
		TextView tvProDivName;
		TextView tvProSgBw;
		public CheckBox cb;
	}

	private LayoutInflater mInflater;
	private List<Map<String, String>> mList;
	/**
	 * Shared by every instance. Key i is the list index when the flag was stored, not a row
	 * identity.
	 */
	private static HashMap<Integer,Boolean> isSelected;
	
	public DowloadAdapter(Context context, List<Map<String, String>> list) {
		mList = list;
		isSelected = new HashMap<Integer,Boolean>();
		mInflater = LayoutInflater.from(context);
		initData();
	}
	/**
	 * Entries exist for the list size at construction time. Rows added to the list later are seeded by the screen.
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

	/**
	 * Each recycled view gets all five texts and the checkbox rewritten, so nothing from its
	 * previous position stays visible.
	 */
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder hoder;
		if (view == null) {
			hoder = new ViewHolder();
			view = mInflater.inflate(R.layout.download_item, null);
			hoder.tvCode=(TextView) view.findViewById(R.id.Code);
			hoder.tvProName=(TextView) view.findViewById(R.id.ProName);
			hoder.tvDetectCaseName=(TextView) view.findViewById(R.id.DetectCaseName);
			hoder.tvProDivName=(TextView) view.findViewById(R.id.ProDivName);
			hoder.tvProSgBw=(TextView) view.findViewById(R.id.ProSgBw);
			hoder.cb = (CheckBox) view.findViewById(R.id.item_cb);
			view.setTag(hoder);
		} else {
			hoder = (ViewHolder) view.getTag();
		}
		hoder.tvCode.setText(mList.get(pos).get("Code"));
		hoder.tvProName.setText(mList.get(pos).get("ProName"));
		hoder.tvDetectCaseName.setText(mList.get(pos).get("DetectCaseName"));
		hoder.tvProDivName.setText(mList.get(pos).get("ProDivName"));
		hoder.tvProSgBw.setText(mList.get(pos).get("ProSgBw"));
		// A position with no entry unboxes null and throws. Setting the check on each bind also
		// clears state carried over by a reused view.
		hoder.cb.setChecked(getIsSelected().get(pos));
		return view;
	}
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		// Replaces the shared map for all instances. From then on getView reads only the new map,
		// so it must hold an entry for every visible position.
		DowloadAdapter.isSelected = isSelected;
	}

}
