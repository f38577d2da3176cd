/*
 * Shows a paged list of messages fetched from a SOAP web service, and lets the user mark a
 * message, open its details or change the filter. Each load runs loadData on a worker thread.
 * loadData fills tempList and advances CurrentPage, then a message is posted to mHandler. On the
 * UI thread, the handler copies tempList into mList and either builds a new MsgListAdapter or
 * notifies the existing one. The condition and State fields, set through PopMenu or by results
 * from DetailActivity, decide which messages the server returns and how rows are drawn.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.crystal.constant.Constant;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.ui.PullableListView;
import com.crystal.util.ContextUtil;
import com.crystal.util.Ksoap2Utils;
import com.crystal.util.CommonUtil;
import com.crystal.util.NewMessageUtils;
import com.crystal.util.SharedUtil;
import com.crystal.util.ShowMsgUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodoInfoActivity extends Activity implements PullToRefreshLayout.OnRefreshListener{

	/**
	 * Page number sent as strCurrentPage. loadData increments it after each non-empty successful
	 * page, so after the first load it is 2 and a load-more asks for page 2.
	 */
	private int CurrentPage = 1;
	private PullableListView listview;
	/**
	 * Backing list shown by the adapter; handler cases either append tempList to it or replace its
	 * contents with tempList.
	 */
	private List<Map<String, String>> mList; 
	/**
	 * Scratch list rebuilt by every loadData call and read by the handler once the matching
	 * message arrives.
	 */
	private List<Map<String, String>> tempList;
	private Map<String, Object> mSearchParam; 
	private MsgListAdapter mAdapter;
	private Context mContext;
	private Button back;
	private PullToRefreshLayout pullToRefreshLayout;
	private ImageView menu;
	// 状态，未阅读或已阅读，默认为未阅读
	private int State = 2;
	/**
	 * Filter fragment passed verbatim as strCondition; PopMenu supplies replacements.
	 */
	private String condition = "and Cds_MessagesRes.State='0'";
	/**
	 * Shown by loadMessages and onFinished, and dismissed at the top of every handler message,
	 * whatever its kind.
	 */
	private ProgressDialog dialog;

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_todo_info);
		
		mContext = this;
		
		// Resets the new-message count before the list loads.
		ContextUtil.currentMessage = 0;
		NewMessageUtils.clearMessage();
		
		initWidget();
		
		loadMessages();
	}
	
	private void initWidget() {
		listview = (PullableListView)findViewById(R.id.list_xiaoxi);
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);
		back = (Button) findViewById(R.id.back_btn);
		menu = (ImageView) findViewById(R.id.info_menu);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		menu.setOnClickListener(new menuClick());
		
	}
	
	/**
	 * Restarts from page one with a fresh mList, so the BINDLISTVIEW case builds a new adapter
	 * over it. If no Uid is stored, the parameter map stays empty and the request is still made.
	 */
	private void loadMessages() {
		CurrentPage = 1;
		mList = new ArrayList<Map<String, String>>();
		dialog=ProgressDialog.show(mContext, "系统提示", "正在加载中...");
		mSearchParam = new HashMap<String, Object>();
		if(SharedUtil.getMessage("LoginInfo", "Uid") != null) {
			String UserId = SharedUtil.getMessage("LoginInfo", "Uid");
			mSearchParam.put("strUid", UserId);
			mSearchParam.put("strCondition", condition);
			mSearchParam.put("strCurrentPage", 1);
		}

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Both outcomes send BINDLISTVIEW, so the list is bound even after a failure;
				// loadData has already queued any error toast.
				int tag = loadData(mSearchParam);
				if(tag == 0) {
					Message msg = new Message();
					msg.what = Constant.BINDLISTVIEW;
					
					mHandler.sendMessage(msg);
				}
				else {
					Message msg = new Message();
					msg.what = Constant.BINDLISTVIEW;
					
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Dismissing first means any message, even an error toast, ends the loading dialog.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case Constant.SHOWTOAST: 
				ShowMsgUtils.ShowToast(mContext, (String)msg.obj);
				break;
			case Constant.REFRESHDATA:
				// Refresh replaces the rows, while load-more appends them. msg.obj carries the
				// code set by loadDataByAction (0 rows, 1 failure, 2 no data), which is handed to
				// the layout to finish its animation.
				mList.clear();
				mList.addAll(tempList);
				mAdapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish((Integer) msg.obj);
				break;
			case Constant.LOADMORE:
				mList.addAll(tempList);
				mAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((Integer) msg.obj);
				break;
			case Constant.BINDLISTVIEW:
				mList.addAll(tempList);
				// The REFRESHDATA and LOADMORE cases reuse mAdapter, so they rely on this case
				// having bound an adapter first.
				mAdapter = new MsgListAdapter(
						mContext, 
						mList,  
						R.layout.msg_item, 
						new String[]{"SenderFromName", "SendData", "Contents"},
						new int[]{R.id.sendfrom, R.id.senddate, R.id.contents});
				listview.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				break;
				
			case Constant.TOGGLE:
				ShowMsgUtils.ShowToast(mContext, (String)msg.obj);
				// After a message is marked, the list reloads from page one so it reflects the new
				// state.
				loadMessages();
				break;
			}
		}
	};
	
	/**
	 * Backs pull-to-refresh and load-more. Only LOADMORE keeps CurrentPage: after two pages, a
	 * load-more requests page 3 while a refresh requests page 1. loadData's tag is mapped so that
	 * 0 stays 0, 1 and 3 become 1, and 2 stays 2.
	 */
	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(action != Constant.LOADMORE){
					CurrentPage = 1;
				}

				Map<String, Object> mSearchParam = new HashMap<String, Object>();
				mSearchParam.put("strUid", SharedUtil.getMessage("LoginInfo", "Uid"));
				mSearchParam.put("strCondition", condition);
				mSearchParam.put("strCurrentPage", CurrentPage);
				
				Message msg = new Message();
				msg.what = action;
				
				int tag = loadData(mSearchParam);
				if (tag == 0) {
					msg.obj = 0;
				} else if (tag == 1 || tag == 3) {
					msg.obj = 1;
				} else if(tag == 2){
					msg.obj = 2;
				}
				mHandler.sendMessage(msg);
			}
		}).start();
		
	}
	
	/**
	 * Returns 0 when rows were read, 2 when the service succeeds but Rows is empty, and 3 when
	 * ReturnType is not "1" or an exception occurs. The empty and error paths also post a
	 * SHOWTOAST message to the handler.
	 */
	public int loadData(Map<String, Object> mSearchParam) {
		// 与服务器端交互出现异常时，此处返回值为3
		int tag=1;
		String urlPath = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
		urlPath = urlPath + "/Cqms.Wss/Sgjy.asmx";
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		// Replaced before the request, so a failed or empty call leaves tempList empty and the
		// handler appends nothing.
		tempList=new ArrayList<Map<String, String>>();
		try{
			// The reply holds ReturnType and, on success, ReturnData, which is itself a JSON
			// string holding a Rows array.
			String json = Ksoap2Utils.doRequest(urlPath, "GetMsgListDataForPage", mSearchParam);
			JSONObject obj = new JSONObject(json);
			String type = obj.getString("ReturnType");
			if(type.equals("1")){
				tag=0;
				String mString = obj.getString("ReturnData");
				JSONObject resultObj = new JSONObject(mString);
				JSONArray datas = resultObj.getJSONArray("Rows");
				if(datas.length() != 0) {
					for(int i=0; i<datas.length(); i++){
						JSONObject o = datas.getJSONObject(i);
						//将json字符串生成map
						Map<String, String> maps = new Gson().fromJson(o.toString(), 
								new TypeToken<Map<String, String>>() {}.getType());
						
						tempList.add(maps);
					}
				}
				else {
					msg.obj = "无数据";
					mHandler.sendMessage(msg);
					return 2;
				}
				// Advanced only after rows were read, so an empty page leaves the page number
				// unchanged and the next load-more asks for the same page.
				CurrentPage++;
			}
			else {
				msg.what = Constant.SHOWTOAST;
				msg.obj = "获取信息失败!";
				mHandler.sendMessage(msg);
				tag=3;
			}
		}
		catch(Exception e){
			msg.what = Constant.SHOWTOAST;
			// The exception message becomes the toast text and can be null.
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
			tag=3;
		}
		
		return tag;
	}

	/**
	 * Marks one message through UpMsgState on a worker thread, only when CommonUtil reports the
	 * network as available.
	 */
	private void updateMsg(final String id) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("strUid", SharedUtil.getMessage("LoginInfo", "Uid"));
		map.put("strId", id);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (CommonUtil.getNetWorkState(mContext)) {
					updateData(map);
                } else {
                    ShowMsgUtils.ShowMessage(mContext, "网络连接异常！");
                }
			}
		}).start();
	}
	
	/**
	 * Success posts TOGGLE, which shows a toast and reloads the list; failure or an exception
	 * posts only a toast.
	 */
	private void updateData(Map<String, Object> map) {
		String urlPath = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
		urlPath = urlPath + "/Cqms.Wss/Sgjy.asmx";
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		try{
			String json = Ksoap2Utils.doRequest(urlPath, "UpMsgState", map);
			JSONObject obj = new JSONObject(json);
			String type = obj.getString("ReturnType");
			if(type.equals("1")){
				msg.obj = "更新状态成功!";
				msg.what = Constant.TOGGLE;
			}
			else {
				msg.obj = "更新状态失败";
			}
			mHandler.sendMessage(msg);
		}
		catch(Exception ex){
			msg.obj = "更新状态失败";
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Wires the per-row buttons. It keeps its own reference to the data list so that a position
	 * maps to its row map.
	 */
	public class MsgListAdapter extends SimpleAdapter{
		private Context mContext;
		private List<? extends Map<String, ?>> mData;
		
		public MsgListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
				super(context, data, resource, from, to);
				mContext = context;
				mData = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView binds the SenderFromName, SendData and Contents text and may reuse
			// convertView.
			View v = super.getView(position, convertView, parent);
			Button updateState = (Button)v.findViewById(R.id.read);
			Button detail = (Button)v.findViewById(R.id.details);
			Button webDetail = (Button)v.findViewById(R.id.webdetails);
			
			// The read button is made visible only in state 2. In other states it keeps whatever
			// visibility the layout or the reused view has.
			if(State == 2) {
				//未阅读
				updateState.setVisibility(View.VISIBLE);
			}
			
			// Row values are captured as finals per position, so each listener acts on its own
			// row.
			final String id = (String) mData.get(position).get("Id");
			final String url = (String) mData.get(position).get("MsgWebUrl");
			

			updateState.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					updateMsg(id);
					
					// Runs at once, before the background update finishes; the refreshed list
					// arrives later through TOGGLE.
					MsgListAdapter.this.notifyDataSetChanged();
				}
			});
			
			detail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, InfoDetailActivity.class);
					intent.putExtra("id", id);
					startActivity(intent);
				}
			});
			
			webDetail.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, DetailActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("url", url);
					intent.putExtra("State", State);
					// Request code 0 pairs with onActivityResult, which handles result codes 2 and
					// 3.
					startActivityForResult(intent, 0);
				}
			});
			
			return v;
		}
		
	}

	public class menuClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// PopMenu receives the current State, and its confirm callback reports the chosen
			// condition and state.
			PopMenu popMenu = new PopMenu(TodoInfoActivity.this, State);
			popMenu.setOnConfirmListener(new onConfirmListener());
			popMenu.showAsDropDown(menu);
		}
		
	}

	public class onConfirmListener implements PopMenu.onConfirmListener{

		@Override
		public void onFinished(String condition, int State) {
			CurrentPage = 1;
			TodoInfoActivity.this.condition = condition;
			TodoInfoActivity.this.State = State;
			final Map<String, Object> map = new HashMap<String, Object>();
			if(SharedUtil.getMessage("LoginInfo", "Uid") != null) {
				dialog=ProgressDialog.show(mContext, "系统提示", "正在加载中...");
				String UserId = SharedUtil.getMessage("LoginInfo", "Uid");
				map.put("strUid", UserId);
				map.put("strCondition", TodoInfoActivity.this.condition);
				map.put("strCurrentPage", 1);
				mList = new ArrayList<Map<String,String>>();

				new Thread(new Runnable() {
					
					@Override
					public void run() {
						loadData(map);
						Message msg = new Message();
						msg.what = Constant.BINDLISTVIEW;
						
						mHandler.sendMessage(msg);
					}
				}).start();
			}
		}
		
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.REFRESHDATA);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.LOADMORE);
	}

	/**
	 * Result codes 2 or 3 from DetailActivity set State and reload from page one. The list is
	 * emptied first so the old rows disappear while loading. Other codes leave the list unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 0) {
			if(resultCode == 2) {
				//未阅读
				State = 2;
				mList.clear();
				mAdapter.notifyDataSetChanged();
				loadMessages();
			}
			else if(resultCode == 3) {
				//已阅读
				State = 3;
				mList.clear();
				mAdapter.notifyDataSetChanged();
				loadMessages();
			}
		}
	}
}
