/*
 * Shows the user's projects in a pull-to-refresh list and uploads the device's current GPS
 * location for a chosen project. Worker threads call getListData, which fetches one page into
 * tempList and returns 0, 2 or 3 for rows, no rows or failure. mHandler, on the UI thread, then
 * copies tempList into list and redraws. Location fixes arrive from LocationUtil as LOCATIONRESULT
 * messages. StartLocate opens a progress dialog and a thread posts GETGPSRESULT every second while
 * IsSart holds; the first tick that finds a fix calls UpdateLocate, which uploads ProId with the
 * location and then reloads page 1. Threads share CurrentPage, tempList, IsSart, ProId and
 * locationResult.
 */
package com.crystal.yantai.jzqy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.receiver.GPSReceiver;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.LocationUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工程定位
 */
public class ProjectLocation extends Activity implements PullToRefreshLayout.OnRefreshListener {
	private PullToRefreshLayout pullToRefreshLayout;
	private ListView lv;
	private Button backBtn;
	private TextView txtTitle;
	/**
	 * list backs the adapter and is changed only by mHandler on the UI thread. tempList is the
	 * page that getListData builds on a worker thread, which the handler then copies into list.
	 */
	private List<Map<String, String>> list, tempList;
	private SimpleAdapter mAdapter;
	/**
	 * Page number sent on the next request. getListData increments it after each non-empty page,
	 * and a refresh resets it to 1.
	 */
	private int CurrentPage = 1;
	private ProgressDialog dialog;
	/**
	 * Id of the project whose location UpdateLocate will upload, set by openMenu or by a row's
	 * location button.
	 */
	private String ProId;
	private LocationUtil locationUtil;
	private GPSReceiver gpsReceiver;
	/**
	 * Latest location text from LocationUtil, stored by the LOCATIONRESULT case. It stays null
	 * until the first fix, which keeps the GPS wait polling.
	 */
	private String locationResult;
	/**
	 * Keeps the GPS polling thread running. It is cleared by the back key, by the first poll that
	 * finds a location, and in onDestroy.
	 */
	boolean IsSart = true;
	int count = 0;
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() { // 取消退出（重点）
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode,
				KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {

				// 证明：物理的返回键可以解除GPS的反复调用
				IsSart = false;
				dialog.dismiss();

			}
			// Returning false leaves the key unconsumed, so the dialog's own back handling still
			// runs.
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 自定义标题栏
		setContentView(R.layout.projectlocation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);

		ExitAppUtil.getInstance().add(this);

		// penaltyLog only logs disk or network access made on the main thread; the network
		// requests here run on worker threads.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());

		// 定位功能
		locationUtil = new LocationUtil(this, mHandler);

		// GPS广播
		bindGPSReceiver();

		// initWidget must run before loadData. The handler fills list, so list must already
		// exist.
		this.initWidget();
		this.loadData();
		// Starts location updates now, so a fix may already be in locationResult when the user
		// asks to locate a project.
		this.StartLocation();
	}

	private void initWidget() {
		this.list = new ArrayList<Map<String, String>>();
		this.lv = (ListView) this.findViewById(R.id.list_project);

		this.txtTitle = (TextView) findViewById(R.id.title_text);
		txtTitle.setText("工程定位");
		this.backBtn = (Button) this.findViewById(R.id.back_btn);
		this.backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pullToRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		pullToRefreshLayout.setOnRefreshListener(this);
	}

	public void openMenu(final Map<String, String> selectItem) {
		// ProId is set before the dialog opens, so the later upload applies to this row.
		ProId = selectItem.get("Id");

		final String[] arrayOperate = new String[] { "工程定位" };

		Dialog dialog = new AlertDialog.Builder(ProjectLocation.this)
				.setCancelable(false)
				.setTitle("定位管理")
				.setItems(arrayOperate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// 工程定位
						case 0:
							StartLocate();
							break;

						default:
							break;
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		dialog.show();
	}

	/**
	 * A tap and a long press on a row both open the same menu for that row's map. The long press
	 * returns true, so it is not also handled as a click.
	 */
	private void ItemClick() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openMenu(list.get(position));
			}
		});
	}

	private void ItemLongClick() {
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				openMenu(list.get(arg2));
				
				return true;
			}
		});
	}

	// 工程定位之-->打开定位
	public void StartLocation() {
		// Updates start here only if GPS is already on.
		if (locationUtil.IsOpenGps()) {
			locationUtil.StartLocation();
		}

	}

	// 定位工地
	public void StartLocate() {
		// 判断GPS是否打开
		if (!locationUtil.IsOpenGps()) {
			// With GPS off, the user is offered the location settings screen and no wait begins,
			// so locating must be started again afterwards.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提高定位的精确度");
			builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton("设置",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}
					});
			builder.create().show();
			return;
		} else {
			// IsSart is set back to true because an earlier wait or a back press may have cleared
			// it.
			IsSart = true;
			GetGPSLocateResult();
		}

	}

	public void GetGPSLocateResult() {
		dialog = ProgressDialog.show(this, "系统提示",
				"正在获取GPS坐标...");
		dialog.setOnKeyListener(onKeyListener);

		// Each tick sleeps one second and then posts GETGPSRESULT. The flag is read only at the
		// top of the loop, so one more tick can arrive after it is cleared; the handler's own
		// IsSart check ignores that tick.
		new Thread(new Runnable() {
			public void run() {
				while (IsSart) {
					try {
						Thread.sleep(1000);
						Message msg = new Message();
						msg.what = Constant.GETGPSRESULT;
						mHandler.sendMessage(msg);

						count++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			};
		}).start();
	}

	public void refresh() {
		// Called from UpdateLocate's worker thread. Code 2 (no rows) still posts 8, and the list
		// is rebuilt empty.
		CurrentPage = 1;
		// A code of 3 (failure) posts nothing here beyond the toast that getListData already sent.
		int code = getListData();
		if (code == 0) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		} else if (code == 2) {// 无数据
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}
	}

	public void loadData() {
		new Thread(new Runnable() {
			public void run() {
				// Posted on every result, so a later pull always finds an adapter.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			public void run() {
				if (action != Constant.LOADMORE) {
					CurrentPage = 1;
				}
				Message message = new Message();
				message.what = action;
				// Maps getListData's code to the status passed to refreshFinish or loadmoreFinish:
				// 0 stays 0, failure code 3 becomes 1, and no rows (2) stays 2.
				int code = getListData();
				if (code == 0)
					message.obj = 0;
				else if (code == 1 || code == 3)
					message.obj = 1;
				else if (code == 2)
					message.obj = 2;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	public int getListData() {
		// tempList is replaced on every call, so a failed or empty fetch leaves it empty and the
		// next list update sees no rows.
		tempList = new ArrayList<Map<String, String>>();
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		try {
			String userId = SharedUtil.getMessage(
					"LoginInfo", "Uid");
			String orgId = SharedUtil.getMessage(
					"LoginInfo", "OrgId");
			String orgType = SharedUtil.getMessage(
					"LoginInfo", "CurOrgType");

			JSONObject userInfo = new JSONObject();
			userInfo.put("Uid", userId);
			userInfo.put("OrgId", orgId);
			userInfo.put("OrgType", orgType);

			RequestUtil requestUtil = new RequestUtil(this);
			String result = requestUtil.GetProjectList(userInfo.toString(), "",
					String.valueOf(CurrentPage));
			// "NetError" and the literal "null" are the two failure replies checked from
			// RequestUtil; both show a toast and return 3.
			if (result.equals("NetError")) {
				msg.obj = "请检查网络！";
				mHandler.sendMessage(msg);
				return 3;
			} else if (result.equals("null")) {
				msg.obj = "请求失败！";
				mHandler.sendMessage(msg);
				return 3;
			} else {
				JSONObject obj = new JSONObject(result);

				if (obj.getString("ReturnType").equals("1")) {

					JSONObject ReturnData = obj.getJSONObject("ReturnData");
					JSONArray arryData = ReturnData.getJSONArray("Rows");
					// An empty page returns 2 without advancing CurrentPage, so the next load more
					// asks for the same page.
					if (arryData.length() == 0) {
						msg.obj = "无数据";
						mHandler.sendMessage(msg);
						return 2;
					}
					for (int i = 0; i < arryData.length(); i++) {
						JSONObject json = arryData.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();

						map.put("Id", json.getString("Id"));
						map.put("Name", json.getString("Name"));
						map.put("Address", json.getString("Address"));
						map.put("Thing", json.getString("Thing"));
						map.put("GcLocateState",
								json.getString("GcLocateState"));

						// LocateState holds the text shown in the row: 已定位 when GcLocateState is
						// "9", otherwise 未定位.
						map.put("LocateState", json.getString("GcLocateState")
								.equals("9") ? "已定位" : "未定位");

						tempList.add(map);
					}
					// Example: onCreate loads page 1 and leaves CurrentPage at 2. A load more then
					// fetches page 2 and leaves 3, and a pull to refresh fetches page 1 again and
					// leaves 2.
					CurrentPage++;
					return 0;
				} else {
					msg.obj = obj.getString("ReturnMessage");
					mHandler.sendMessage(msg);
					return 3;
				}
			}
		} catch (Exception e) {
			// Any exception, including a missing JSON key or a malformed reply, shows its message
			// as a toast and returns 3.
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
			return 3;
		}
	}

	private void BindListView() {
		lv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// 关闭Dialog
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT
					&& dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(ProjectLocation.this, String.valueOf(msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			case Constant.BINDLISTVIEW:
				list.clear();
				list.addAll(tempList);
				// A new adapter is built on every bind. It maps Name, Address, Thing and
				// LocateState to the four text views of project_item.
				mAdapter = new SimpleAdapter(ProjectLocation.this, list,
						R.layout.project_item, new String[] { "Name",
								"Address", "Thing", "LocateState" }, new int[] {
								R.id.tvName, R.id.tvAddress, R.id.tvThing,
								R.id.tvState }) {
					public View getView(int position, View convertView,
							ViewGroup parent) {
						final Map<String, String> selectItem = list
								.get(position);

						View view = super.getView(position, convertView,
								parent);

						// The button's listener captures this row's map, so pressing it uploads
						// the location for that project without opening the menu.
						final Button btnJz = (Button) view
								.findViewById(R.id.btnLocation);
						btnJz.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ProId = selectItem.get("Id");
								StartLocate();
							}
						});
						return view;
					}
				};
				BindListView();

				break;
			case Constant.GETGPSRESULT:
				// Acts only on the first tick that finds a location while waiting. Clearing IsSart
				// stops the polling thread and prevents a second upload.
				if (locationResult != null && IsSart) {
					IsSart = false;
					// 关闭Dialog
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UpdateLocate();
				}
				break;
			case Constant.LOCATIONRESULT:
				Bundle bundle = msg.getData();
				locationResult = bundle.getString("location");
				break;
			case Constant.LOADMORE:
				// Appends rather than replaces, and reuses the adapter built by the last
				// BINDLISTVIEW; msg.obj holds the status code from loadDataByAction.
				list.addAll(tempList);
				mAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((Integer) msg.obj);
				break;
			case Constant.REFRESHDATA:
				list.clear();
				list.addAll(tempList);
				mAdapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish((Integer) msg.obj);
				break;
			}
		}
	};

	// 更新坐标
	private void UpdateLocate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;

				String userId = SharedUtil.getMessage(
						"LoginInfo", "Uid");

				RequestUtil requestUtil = new RequestUtil(ProjectLocation.this);
				try {
					// The upload sends ProId and locationResult as they are when this thread runs.
					String result = requestUtil.UpdateProjectInfo(ProId,
							locationResult, userId);
					JSONObject obj = new JSONObject(result);

					if (obj.getString("ReturnType").equals("1")) {
						// refresh runs on this worker thread and queues its list update before the
						// success toast below.
						refresh();

						msg.obj = "定位成功";
						mHandler.sendMessage(msg);
					} else {
						msg.obj = obj.getString("ReturnMessage");
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/*****************************************************************************/
	/*************************** GPS监听(开始) ***************************/
	/*****************************************************************************/

	public void bindGPSReceiver() {
		// GPSReceiver gets mHandler and listens for location provider changes until onDestroy
		// unregisters it.
		gpsReceiver = new GPSReceiver(mHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(gpsReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(gpsReceiver);
		locationUtil.StopLocation();
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}

	/*****************************************************************************/
	/*************************** GPS监听(结束) ***************************/
	/*****************************************************************************/

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// REFRESHDATA resets to page 1 and replaces the rows, while LOADMORE keeps CurrentPage and
		// appends the next page.
		loadDataByAction(Constant.REFRESHDATA);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.LOADMORE);
	}
}
