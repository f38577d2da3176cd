/*
 * Binds each login-history row through SimpleAdapter's normal from/to mapping and turns two taps
 * on the row into Handler messages. getView lets the superclass fill the row, reads the bound name
 * back from its text view, and hands that name to both click listeners. sendMessage packs the name
 * into a Bundle, so the receiving Handler needs no row position.
 */
package com.crystal.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.crystal.yantai.jzqy.R;

import java.util.List;
import java.util.Map;

/**
 * Login history rows. A tap on the name sends what 100, a tap on the row's delete control what 101,
 * each with the name under "selName" in the message data.
 */
public class DropDownAdapter extends SimpleAdapter {
	/**
	 * Target of both messages. sendMessage calls it with no null check, so a handler has to be
	 * passed in before any row is tapped.
	 */
	private Handler mHandler;

	public DropDownAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to, Handler handler) {
		super(context, data, resource, from, to);
		mHandler = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView tvName = (TextView) view.findViewById(R.id.textview);
		// The name is read after binding, so it is whatever the from/to mapping put into
		// R.id.textview. Listeners are set again on every call because a recycled view still holds
		// the previous row's listeners.
		final String name = tvName.getText().toString();

		tvName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(100, name);
			}
		});
		// Both listeners capture the same name, so a delete refers to the text shown rather than
		// to a data position.
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(101, name);
			}
		});
		return view;
	}

	private void sendMessage(int what, String name) {
		Message msg = new Message();
		msg.what = what;
		Bundle data = new Bundle();
		data.putString("selName", name);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
