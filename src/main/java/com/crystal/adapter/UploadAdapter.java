/*
 * Shows one checkable row per map, with eight text fields that include image, location and barcode
 * info. Each checkbox is bound to a static map from list position to checked state. The map is
 * created anew, with every entry false, in each constructor call, so a new adapter resets the
 * selection seen by other instances and by callers of the static accessors.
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

public class UploadAdapter extends BaseAdapter {
	public static class ViewHolder {
		TextView tvCode;//编码
		TextView tvProName;//工程名称
		TextView tvDetectCaseName;//见证类别
		TextView tvProDivName;//建设单位
		TextView tvProSgBw;//施工部位
		TextView tvImageInfo;//现场图片
		TextView tvLocateInfo;//位置
		TextView tvBarcodeInfo;//条形码
		public CheckBox cb;
	}

	private LayoutInflater mInflater;
	private List<Map<String, String>> mList;
	/**
	 * Shared across all instances. Keys are list indices, so removing a row shifts which item each
	 * stored flag refers to.
	 */
	private static HashMap<Integer,Boolean> isSelected;
	
	public UploadAdapter(Context context, List<Map<String, String>> list) {
		mList = list;
		isSelected = new HashMap<Integer,Boolean>();
		mInflater = LayoutInflater.from(context);
		initData();
	}
	private void initData(){
		// Seeds only the indices present now; for example, a 3-row list gets keys 0, 1 and 2. A
		// later fourth row has no entry until key 3 is added.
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
		if (view == null) {
			hoder = new ViewHolder();
			view = mInflater.inflate(R.layout.upload_item, null);
			hoder.tvCode=(TextView) view.findViewById(R.id.Code);
			hoder.tvProName=(TextView) view.findViewById(R.id.ProName);
			hoder.tvDetectCaseName=(TextView) view.findViewById(R.id.DetectCaseName);
			hoder.tvProDivName=(TextView) view.findViewById(R.id.ProDivName);
			hoder.tvProSgBw=(TextView) view.findViewById(R.id.ProSgBw);
			hoder.tvImageInfo=(TextView) view.findViewById(R.id.ImageInfo);
			hoder.tvLocateInfo=(TextView) view.findViewById(R.id.LocateInfo);
			hoder.tvBarcodeInfo=(TextView) view.findViewById(R.id.BarcodeInfo);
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
		hoder.tvImageInfo.setText(mList.get(pos).get("ImageInfo"));
		hoder.tvLocateInfo.setText(mList.get(pos).get("LocateInfo"));
		hoder.tvBarcodeInfo.setText(mList.get(pos).get("BarcodeInfo"));
		// Unboxes the stored flag, so a position without an entry throws. Assigning it on each
		// bind also overwrites the check a recycled view kept from its previous row.
		hoder.cb.setChecked(getIsSelected().get(pos));
		return view;
	}
	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}
	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		UploadAdapter.isSelected = isSelected;
	}

}
