/*
 * Shows a paged list of inspection orders fetched from the server, lets the user tick rows, and
 * submits or copies them. Every network call runs on a worker thread, writes shared fields
 * (tempList, CurrentPage and the two work-parameter strings) and posts a Message to mHandler. On
 * the UI thread, mHandler dismisses the progress dialog, shows toasts and moves tempList into list
 * behind a BaoYanAdapter. The adapter's static selection map, keyed by row position, is written by
 * item clicks and read by the send button. Pull-to-refresh restarts at page 1, while load-more
 * appends the next page.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.adapter.BaoYanAdapter;
import com.crystal.constant.Constant;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaoYanShenQing extends Activity implements
		PullToRefreshLayout.OnRefreshListener {

	private TextView txtTitle;
	private Button backBtn;
	private List<Map<String, String>> list;
	private ListView lv;
	private BaoYanAdapter mSimpleAdapter;
	private Button btnSend;
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Rows of the most recent fetch; written on a worker thread by getListData and copied into
	 * list by the handler.
	 */
	private List<Map<String, String>> tempList;
	/**
	 * Page number sent on the next request; getListData raises it after a non-empty page, and
	 * refresh or any non-load-more action puts it back to 1.
	 */
	private int CurrentPage = 1;
	private ProgressDialog dialog;	
	/**
	 * Filled asynchronously by GetJyWorkParam and still null until that reply arrives; the value
	 * "1" removes the copy entry from the long-press menu.
	 */
	private String strWIsHasJhjy;
	/**
	 * When this is "1", the send button requires every selected row to share the first row's
	 * grouping fields.
	 */
	private String strWByTjIsGetWtCode;
	
	/**
	 * Runs on the main thread, so it is the only place that touches the views and the adapter.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message closes the loading dialog, so a toast posted by a failing getListData
			// also ends the wait shown by loadData.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(BaoYanShenQing.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
				break;	
			case Constant.BINDLISTVIEW:
				// Replaces the rows and binds a fresh adapter instead of only notifying the old
				// one.
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter = new BaoYanAdapter(BaoYanShenQing.this, list);
				lv.setAdapter(mSimpleAdapter);	
				mSimpleAdapter.notifyDataSetChanged();
				break;
			case Constant.REFRESHDATA:
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter = new BaoYanAdapter(BaoYanShenQing.this, list);
				lv.setAdapter(mSimpleAdapter);
				// The object is the status chosen in loadDataByAction, which lets the layout show
				// the outcome of the pull.
				pullToRefreshLayout.refreshFinish((Integer) msg.obj);
				break;
			case Constant.LOADMORE:
				list.addAll(tempList);
				// Adds false entries for the newly appended positions; e.g. a map of 10 entries
				// and a list grown to 20 gets positions 10 to 19 set to false, so the send loop
				// covers every row.
				for (int i = BaoYanAdapter.getIsSelected().size(); i < list.size(); i++) BaoYanAdapter.getIsSelected().put(i, false);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((Integer) msg.obj);
				break;
			default:
				break;
			}
		}
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, and the custom title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.baoyan);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.customtitlebar);
		
		ExitAppUtil.getInstance().add(this);
		
		// Disk and network access on the main thread is only logged, never punished with a crash.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		
		// Runs at the same time as the first list load, so the two flags may still be null when
		// the user first long-presses or sends.
		GetJyWorkParam();
		
		initView();	
		
		loadData();	
		ItemLongClick();	
	}
	
	private void initView() {	
		
		list = new ArrayList<Map<String, String>>();
		lv = (ListView) findViewById(R.id.list_baoyan);	
		lv.setOnItemClickListener(new listItemOnClick());
		btnSend = (Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new btnSendOnClick());
		
		txtTitle = (TextView) findViewById(R.id.title_text);
		txtTitle.setText("委托制单");
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});	
		pullToRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		pullToRefreshLayout.setOnRefreshListener(this);
	}
	
	public void GetJyWorkParam() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;						
				RequestUtil util = new RequestUtil(BaoYanShenQing.this);
				try {
					String result = util.GetWorkItemParam("施工检验");
					// On the NetError or "null" replies, or a ReturnType other than "1", the flags
					// keep their values and nothing is posted; only an exception produces a toast.
					if (!result.equals("NetError") && !result.equals("null")) {
						JSONObject obj = new JSONObject(result);
						if (obj.getString("ReturnType").equals("1")) {
							JSONObject returnData = obj.getJSONObject("ReturnData");							
							strWIsHasJhjy = returnData.getString("WIsHasJhjy");
							strWByTjIsGetWtCode = returnData.getString("WByTjIsGetWtCode");
						}
					}
				} catch (Exception e) {
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	private void ItemLongClick() {
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the Id of the pressed row is captured, so a long-press acts on that single
				// row whatever boxes are ticked.
				final String strId = list.get(position).get("Id");
				String[] arrayOperate = new String[] { "提交" };
				// 未启用计划检验时才提供复制
				if(!"1".equals(strWIsHasJhjy)){
					arrayOperate = new String[] { "提交", "复制" };
				}
				// Menu index 0 submits the row and index 1 copies it with Num "1"; index 1 exists
				// only when the copy entry was added.
				Dialog  dialog = new AlertDialog.Builder(BaoYanShenQing.this).setCancelable(false)
						.setTitle("长按菜单").setItems(arrayOperate, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0:
											Update(strId);
											break;
										case 1:
											Copy(strId, "1");
											break;
										default:
											break;
										}
									}
								})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, 
									int which) {
								dialog.dismiss();
							}
						}).create();
				dialog.show();	
				return true;
			}
		});
	}
	
	private class btnSendOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		
			// 获取选中的多条记录
			HashMap<Integer, Boolean> selData = BaoYanAdapter.getIsSelected();							
			List<Map<String, String>> selList = new ArrayList<Map<String, String>>();
			String strId = "";
			// Walks map positions 0 to size-1 and builds a comma-prefixed Id string; e.g. rows 0
			// and 2 ticked with Ids A and C give ",A,C".
			for(int i=0; i < selData.size(); i++) {
				if(selData.get(i)) {
					strId += "," + list.get(i).get("Id");
					Map<String, String> map = new HashMap<String, String>();
					map.put("DetectCaseId", list.get(i).get("DetectCaseId"));
					map.put("PubProId", list.get(i).get("PubProId"));
					map.put("SubProId", list.get(i).get("SubProId"));
					map.put("SYYhTj", list.get(i).get("SYYhTj"));
					selList.add(map);
				}				
			}
			// With nothing ticked the click does nothing, not even a toast.
			if (selList.isEmpty()) {
				return;
			}
		
			boolean bolReturn = true;
			//委托取样的前提，筛选同一工程同一报验部位同一检测大类同一业报条件下的委托单
			String sDetectCaseId = selList.get(0).get("DetectCaseId");
			String sProId = selList.get(0).get("PubProId");
			String sSubProId = selList.get(0).get("SubProId");
			String sSYYhTj = "";
			if ("03a".equals(sDetectCaseId)){
				//水与用泥，养护条件
				sSYYhTj = selList.get(0).get("SYYhTj");
			}
			
			// One Message serves every check, and each send is followed by a return, so it is
			// posted at most once.
			Message msg=new Message();
			msg.what=Constant.SHOWTOAST;
			// The first mismatch posts its toast and ends the click without submitting anything.
			for (Map<String, String> map : selList) {
				if ("1".equals(strWByTjIsGetWtCode)) {
					//业报提交前提 第一步 判断委托单号生成规则的分类条件中是否加入工程
					if(!map.get("PubProId").equals(sProId)){
						msg.obj = "请选择相同工程下的试件！";
					    mHandler.sendMessage(msg);
					    return;
					}
					//业报提交前提 第二步 判断委托单号生成规则的分类条件中是否加入报验单部位
					if (!map.get("SubProId").equals(sSubProId)){
						msg.obj = "请选择报验部位相同的试件！";
					    mHandler.sendMessage(msg);
					    return;
					}
					//业报提交前提 第三步 判断委托单号生成规则的分类条件中是否加入检测大类
					if(!map.get("DetectCaseId").equals(sDetectCaseId)){
						msg.obj = "请选择检测大类相同的试件！";
					    mHandler.sendMessage(msg);
					    return;
					}
					//业报提交前提 第四步 判断委托单号生成规则的分类条件中是否加入养护条件
					if ("03a".equals(sDetectCaseId)){
						//水与用泥，养护条件
						if (!map.get("SYYhTj").equals(sSYYhTj)){
							msg.obj = "请选择养护条件相同的试件！";
						    mHandler.sendMessage(msg);
						    return;
						}
					}
				}
				
			}
			
																					
			if (bolReturn) {				
				if (strId.length()!= 0) {
					// Drops the leading comma, turning ",A,C" into "A,C" for a single batch
					// submit.
					strId = strId.substring(1);			
					Update(strId);	
				}
			}
		}
	}
	
	private class listItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {				
			// The ViewHolder stored as the row's tag gives the checkbox, and its new state is
			// saved under this position in the shared map.
			BaoYanAdapter.ViewHolder holder = (BaoYanAdapter.ViewHolder) view.getTag();			
			holder.cb.toggle();
			BaoYanAdapter.getIsSelected().put(position, holder.cb.isChecked());
		}
		
	}

	/**
	 * Copies the order on a worker thread; on success it posts a toast and reloads page 1 through
	 * refresh on the same thread.
	 */
	public void Copy(final String Id, final String Num) {		
		new Thread(new Runnable() {
			@Override
			public void run() {				
				RequestUtil requestUtil = new RequestUtil(
						BaoYanShenQing.this);
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;				
				try {
					String result = requestUtil.CopyBaoYanOrder(Id, Num);
					JSONObject object = new JSONObject(result);
					if (object.getString("ReturnType").equals("1")) {						
						msg.obj = "复制成功！";
						mHandler.sendMessage(msg);						
						// Called from this worker thread, so the list request inside refresh stays
						// off the main thread.
						refresh();
					} else {						
						msg.obj = object.getString("ReturnMessage");						
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {					
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}				
			}
		}).start();
	}
	
	/**
	 * Submits one Id or a comma-joined set of Ids. A toast is posted only for NetError, success or
	 * an exception; any other ReturnType posts nothing.
	 */
	public void Update(final String Id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(BaoYanShenQing.this);
				try {
					String result = requestUtil.UpdateBaoYanOrder(Id);
					if (result.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else {
						JSONObject object = new JSONObject(result);
						if (object.getString("ReturnType").equals("1")) {							
							msg.obj = "提交成功！";
							mHandler.sendMessage(msg);
							refresh();
						}
					}
				} catch (Exception e) {
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Uses reflection to write the private mShowing field declared on the dialog's superclass; a
	 * lookup or access failure is only printed.
	 */
	public void IsCloseDialog(DialogInterface dialog, boolean isclose) {		
	    try { 
	        Field field = dialog.getClass().getSuperclass().getDeclaredField( "mShowing" ); 
	        field.setAccessible(true); 	      
	        field.set(dialog, isclose);	       
	    } catch (Exception e) { 
	        e.printStackTrace(); 
	    }
	}
	
	/**
	 * Reloads from page 1 on the calling thread and rebinds for status 0 or 2; with 2 tempList is
	 * empty, so the list is cleared. Status 3 leaves the list as it was.
	 */
	public void refresh() {
		CurrentPage = 1;
		int code = getListData();
		if(code == 0) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		} else if(code == 2) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}
	}
	
	public void loadData() {
		// Shown before the thread starts; the handler closes it on the first message it receives.
		dialog = ProgressDialog.show(BaoYanShenQing.this, "系统提示", "正在加载中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The status is ignored and BINDLISTVIEW is always sent, so after a failure the
				// list is bound to whatever tempList holds.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Converts the getListData status into the message object, 0 to 0, 1 or 3 to 1 and 2 to 2, for
	 * refreshFinish or loadmoreFinish.
	 */
	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 64 为上拉加载更多，其余动作从第一页重新加载
				if (action != Constant.LOADMORE) {
					CurrentPage = 1;
				}
				Message message = new Message();
				message.what = action;
				int code = getListData();			
				if(code == 0) {
					message.obj = 0;
				} else if(code == 1 || code == 3 ) {
					message.obj = 1;
				} else if (code == 2) {
					message.obj = 2;
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Fetches page CurrentPage into tempList, which the handler puts in list on the UI thread:
	 * page 1 replaces the rows, a later page appends. Returns 0 when rows were read, 2 on an
	 * empty page, and 3 on network, server or parse failure; every failure and the empty case
	 * also post a what=2 toast.
	 */
	public int getListData() {	
		// tempList is replaced with a new empty list on every call.
		tempList = new ArrayList<Map<String, String>>();
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		RequestUtil requestUtil = new RequestUtil(BaoYanShenQing.this);
		String userId = SharedUtil.getMessage("LoginInfo", "Uid");
		String orgId = SharedUtil.getMessage("LoginInfo", "OrgId");
		String orgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
		// Builds the query by string concatenation; e.g. Uid u1, OrgId o1, OrgType t gives
		// {"Uid":"u1","OrgId":"o1","OrgType":"t"}.
		String jsonStr = "{\"Uid\":\"" + userId + "\",\"OrgId\":\"" + orgId
				+ "\",\"OrgType\":\"" + orgType + "\"}";
		try {
			// The second argument is empty, and the page number is sent as text.
			String result = requestUtil.GetBaoYanList(jsonStr, "", String.valueOf(CurrentPage));
			if (result.equals("NetError")) {
				msg.obj = "请检查网络！";
				mHandler.sendMessage(msg);
				return 3;
			} else if (result.equals("null")) {
				msg.obj = "请求失败！";
				mHandler.sendMessage(msg);
				return 3;
			} else {
				JSONObject object = new JSONObject(result);
				String rtnType = object.getString("ReturnType");
				if (rtnType.equals("1")) {
					JSONObject rtnData = object.getJSONObject("ReturnData");
					JSONArray array = rtnData.getJSONArray("Rows");
					if (array.length() != 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("Code", json.getString("Code"));
							map.put("ProName", json.getString("ProName"));
							map.put("ThingSubName", json.getString("ThingSubName"));
							map.put("Id", json.getString("Id"));
							map.put("SgzlJy", json.getString("SgzlJy"));
							map.put("WtYpInfo", json.getString("WtYpInfo"));
							map.put("DetectCaseName", json.getString("DetectCaseName"));
							map.put("ProSgBw", json.getString("ProSgBw"));
							map.put("JyData", json.getString("JyData"));
							map.put("DetectCaseId", json.getString("DetectCaseId"));
							map.put("PubProId", json.getString("PubProId"));
							map.put("SubProId", json.getString("SubProId"));							
							map.put("SYYhTj", json.getString("SYYhTj"));
							tempList.add(map);
						}
						// The page only advances after rows were read, so an empty or failed page
						// is requested again on the next load-more.
						CurrentPage += 1;
					} else {
						msg.obj = "无数据";
						mHandler.sendMessage(msg);
						return 2;
					}
				} else {					
					msg.obj = object.getString("ReturnMessage");
					mHandler.sendMessage(msg);
					return 3;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
			return 3;
		}
		return 0;		
	}
	
	private void BindListView() {
	
	}

	/**
	 * Pull-down: loadDataByAction resets to page 1 and the handler replaces the rows.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.REFRESHDATA);
	}

	/**
	 * Pull-up: keeps CurrentPage so the next page is appended.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.LOADMORE);
	}
}
