/*
 * Builds a drop-down menu of five text items from R.layout.menu_pop and tracks the selected item
 * in State. The selected item gets a transparent background and the other four share one highlight
 * color. The constructor applies the starting selection and gives each item its own click
 * listener; each listener updates State and redraws all five backgrounds. Only the unread and read
 * items report back: they pass a query condition and the state to the onConfirmListener, then
 * dismiss the window. The other three items only show a toast, and setOnConfirmListener must be
 * called before either reporting item is tapped.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 自定义PopMenu
 */
public class PopMenu extends PopupWindow {

	private Context mContext;
	private onConfirmListener mListener;

	private TextView send;
	private TextView unread;
	private TextView read;
	private TextView cgx;
	private TextView yfs;

	/**
	 * Holds the same object as this, so the inner listener classes dismiss the menu through it.
	 */
	private PopupWindow popupWindow;
	private int State;// 发送消息-1、未读-2、已读-3、草稿箱-4、已发送-5

	public PopMenu(Activity context, int State) {
		this.mContext = context;
		this.popupWindow = this;
		this.State = State;

		View popview = LayoutInflater.from(mContext).inflate(
				R.layout.menu_pop, null);
		send = (TextView) popview.findViewById(R.id.send);
		unread = (TextView) popview.findViewById(R.id.unread);
		read = (TextView) popview.findViewById(R.id.read);
		cgx = (TextView) popview.findViewById(R.id.cgx);
		yfs = (TextView) popview.findViewById(R.id.yfs);

		// A State outside 1 to 5 matches no case, so all five items keep the backgrounds set in
		// the layout.
		switch (State) {
		case 1:
			// 发送消息-1
			send.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			break;

		case 2:
			// 未读-2
			unread.setBackgroundColor(Color.TRANSPARENT);

			send.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			break;

		case 3:
			// 已读-3
			read.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			send.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			break;

		case 4:
			// 草稿箱-4
			cgx.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			send.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			break;

		case 5:
			// 已发送-5
			yfs.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			send.setBackgroundColor(Color.parseColor("#87CEEB"));

			break;

		}

		// Each listener is an inner-class instance, so it reads and writes this menu's State and
		// views directly.
		send.setOnClickListener(new SendClick());
		unread.setOnClickListener(new UnReadClick());
		read.setOnClickListener(new ReadClick());
		cgx.setOnClickListener(new CgxClick());
		yfs.setOnClickListener(new YfsClick());

		this.setContentView(popview);
		// The width is a fixed 400 pixels and the height follows the inflated content.
		this.setWidth(400);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		this.update();
		ColorDrawable dw = new ColorDrawable(00000000);// 系统自带的透明背景
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	/**
	 * Stores the single receiver of onFinished; a later call replaces the earlier listener.
	 */
	public void setOnConfirmListener(onConfirmListener listener) {
		this.mListener = listener;
	}

	/**
	 * Toggles visibility: if the menu is showing, this call dismisses it, otherwise it opens below
	 * parent. The second and third arguments of showAsDropDown are the horizontal and vertical
	 * pixel offsets from the anchor.
	 */
	public void showPopupWindow(View parent) {
		if (!this.isShowing()) {
			// 以下拉方式显示
			this.showAsDropDown(parent, Gravity.CENTER, 0);

		} else {
			this.dismiss();
		}
	}

	/*******
	 * 发送消息
	 *******/
	class SendClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only State and the highlight change here; the menu stays open and no listener is
			// called.
			State = 1;

			// 发送消息-1
			send.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			Toast.makeText(mContext, "点击了发消息！", Toast.LENGTH_SHORT).show();
		}
	}

	/*******
	 * 未读消息
	 *******/
	class UnReadClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			State = 2;

			// 未读-2
			unread.setBackgroundColor(Color.TRANSPARENT);

			send.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			// 消息状态(0：未阅读，1：已阅读，2：已回复)

			String strCondition = "and Cds_MessagesRes.State="
					+ "'" + "0" + "'";
			// For this item the call is onFinished("and Cds_MessagesRes.State='0'", 2). The
			// fragment begins with "and", so the receiver can place it after other conditions.
			mListener.onFinished(strCondition, State);
			// Dismissal comes after the callback, so the listener runs while the popup is still
			// showing.
			popupWindow.dismiss();
		}
	}

	/*******
	 * 已读消息
	 *******/
	class ReadClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			State = 3;

			// 已读-3
			read.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			send.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			// 消息状态(0：未阅读，1：已阅读，2：已回复)
			String strCondition = "and Cds_MessagesRes.State="
					+ "'" + "1" + "'";
			// Tapping this item calls onFinished("and Cds_MessagesRes.State='1'", 3).
			mListener.onFinished(strCondition, State);
			popupWindow.dismiss();
		}
	}

	/*******
	 * 草稿箱
	 *******/
	class CgxClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Like SendClick, this only moves the highlight and shows a toast; the menu stays
			// open.
			State = 4;

			// 草稿箱-4
			cgx.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			send.setBackgroundColor(Color.parseColor("#87CEEB"));
			yfs.setBackgroundColor(Color.parseColor("#87CEEB"));

			Toast.makeText(mContext, "点击了草稿箱！", Toast.LENGTH_SHORT).show();
		}
	}

	/*******
	 * 已发送
	 *******/
	class YfsClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only the highlight and State change here; nothing is reported and the menu stays
			// open.
			State = 5;

			// 已发送-5
			yfs.setBackgroundColor(Color.TRANSPARENT);

			unread.setBackgroundColor(Color.parseColor("#87CEEB"));
			read.setBackgroundColor(Color.parseColor("#87CEEB"));
			cgx.setBackgroundColor(Color.parseColor("#87CEEB"));
			send.setBackgroundColor(Color.parseColor("#87CEEB"));

			Toast.makeText(mContext, "点击了已发送！", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Callback for the unread and read items. strCondition compares Cds_MessagesRes.State, and
	 * State is the menu code of the tapped item, either 2 or 3.
	 */
	public interface onConfirmListener {
		public void onFinished(String strCondition, int State);
	}
}
