/*
 * Shows a paged list of plan rows fetched from a SOAP service and lets the user act on one row at
 * a time. Worker threads fill tempList and post Messages to mHandler, which copies the rows into
 * list and rebinds or notifies the adapter; errors come back the same way as toasts or alerts.
 * Tapping a row's button stores that row's Id and Barcode in fields, and the chosen action reads
 * them later. The actions are: waiting for a GPS fix and submitting it, taking a photo that is
 * shrunk and uploaded, or fetching the row's detail to edit and save its actual usage amount.
 * Pull-down reloads page one, and pull-up fetches the next page.
 */
package com.crystal.yantai.jzqy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.Ksoap2Utils;
import com.crystal.util.LocationUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;
import com.crystal.util.ShowMsgUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the pull listener so the layout's gestures reach onRefresh and onLoadMore.
 */
@SuppressWarnings("deprecation")
public class ShangHunDCActivity extends Activity implements PullToRefreshLayout.OnRefreshListener {

	/* 控件 */
	private ListView lv;
	private Button backBtn;
	/**
	 * Set by StartCamera and read back in onActivityResult; the path is fixed, so each capture
	 * replaces the previous file.
	 */
	private File imageFile;
	/**
	 * Created on the first BINDLISTVIEW message; the LOADMORE and REFRESHDATA cases only notify
	 * it, so they rely on that first bind having run.
	 */
	private SimpleAdapter mSimpleAdapter;
	/**
	 * One reference shared by every progress dialog; each show replaces it, and mHandler dismisses
	 * whichever one is current.
	 */
	private ProgressDialog dialog;
	private TextView txtTitle;

	/* 变量 */
	private List<Map<String, String>> list;
	/**
	 * Rebuilt by getListData on a worker thread for each request; only the handler copies it into
	 * list, so the adapter's data changes only on the main thread.
	 */
	private List<Map<String, String>> tempList;
	/**
	 * Next page to request: getListData increments it only after a non-empty page, so after pages
	 * 1 and 2 load it is 3, and an empty page leaves it unchanged for the next pull-up.
	 */
	private int CurrentPage = 1;
	private Context mContext;

	/**
	 * SampleLedgerId and Barcode belong to the row last opened in openMenu; locationResult holds
	 * the latest location text; UserId is re-read from login preferences by every getListData call
	 * and sent with the location submit.
	 */
	private String SampleLedgerId, Barcode, locationResult, UserId;
	private UploadImageThread mUploadImageThread;

	private PullToRefreshLayout pullToRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shang_hun_dc);
		// mContext must be set before loadData shows its dialog on it, and locationUtil must exist
		// before StartLocation uses it.
		mContext = this;
		locationUtil = new LocationUtil(this, mHandler);
		initView();
		loadData();
		StartLocation();

	}

	private void initView() {
		lv = (ListView) findViewById(R.id.list_shanghun);
		list = new ArrayList<Map<String, String>>();
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);
	}

	/**
	 * Built as a field on the main thread, so every message runs there; worker threads and network
	 * callbacks route all UI work through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Every message except the once-a-second GPS tick (16) and the location updates (32)
			// closes the progress dialog, so the "正在获取GPS坐标..." dialog stays up until the tick
			// submits or the user backs out.
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT) {
				if (null != dialog && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(ShangHunDCActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(ShangHunDCActivity.this);
				mBuilder.setTitle("系统提示");
				mBuilder.setMessage(String.valueOf(msg.obj));
				mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				mBuilder.create().show();
				break;
			// Builds a new adapter over list rather than notifying the old one, so the ListView
			// starts again from the first row.
			case Constant.BINDLISTVIEW:
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter = new SimpleAdapter(mContext, list, R.layout.shanghun_item, new String[] { "ProName", "ThingSubName", "ProSgBw", "PlanInfo", "JhJcDatetime", "BzDate", "ByCode" }, new int[] { R.id.ProName, R.id.ThingSubName, R.id.ProSgBw, R.id.PlanInfo, R.id.JhJcDatetime, R.id.BzDate, R.id.ByCode, }) {

					// Each row's btnJz gets a listener bound to that position's map, so the menu
					// acts on the tapped row even when convertView is reused.
					public View getView(int position, View convertView, ViewGroup parent) {
						final Map<String, String> selectItem = list.get(position);
						View view = super.getView(position, convertView, parent);
						final Button btnJz = (Button) view.findViewById(R.id.btnJz);
						btnJz.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								openMenu(selectItem);
							}
						});
						return view;
					}
				};

				lv.setAdapter(mSimpleAdapter);
				mSimpleAdapter.notifyDataSetChanged();
				break;
			// Arrives once per second during a GPS wait and acts only when a location has arrived
			// and the wait is still armed. Clearing IsSart first ends the polling loop and stops
			// later ticks from submitting again. For example, a fix stored 2.5 s into the wait is
			// submitted on the third tick.
			case Constant.GETGPSRESULT:
				if (locationResult != null && IsSart) {
					IsSart = false;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					UpdateBarcodeAndLocate();
				}
				break;
			// Only stores the text; submission waits for the next tick.
			case Constant.LOCATIONRESULT:
				Bundle data = msg.getData();
				locationResult = data.getString("location");
				break;
			// Posted by saveActualData on success; obj is the usage dialog from fillActual, which
			// stays open until this point.
			case 33:
				ShowMsgUtils.ShowMessage(mContext, "保存成功");
				AlertDialog dialog = (AlertDialog) msg.obj;
				dialog.dismiss();
				break;
			// Posted by getData with the row's detail map.
			case 44:
				Map<String, String> map = (Map<String, String>) msg.obj;
				fillActual(map);
				break;
			// Appends the new page instead of replacing the list; the int obj from
			// loadDataByAction goes to the layout to end the pull-up.
			case Constant.LOADMORE:
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((int) msg.obj);
				break;
			// Replaces the rows in place and keeps the existing adapter, then ends the pull-down
			// with the result code.
			case Constant.REFRESHDATA:
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish((int) msg.obj);
				break;
			default:
				break;
			}
		};
	};

	private void loadData() {
		// Any later handler message that is not a GPS message closes this dialog, including the
		// bind and the error toasts.
		dialog = ProgressDialog.show(mContext, "系统提示", "正在加载中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Every result builds the adapter (an empty one after an empty page or a failure),
				// so a later pull finds an adapter to notify.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Reloads page 1 with the network request on the calling thread; it is called after a
	 * successful location submit and after an image upload. Results 0 and 2 rebind the adapter (2
	 * leaves it empty). On failure (3) nothing is rebound, so the old rows stay while the toast
	 * from getListData reports the error.
	 */
	public void refresh() {
		CurrentPage = 1;
		int result = getListData();
		if (result == 0) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		} else if (result == 2) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}
	}

	/* 根据下拉或上拉事件加载更多数据 */
	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A refresh restarts at page 1; load more keeps CurrentPage, which the last
				// non-empty page already advanced.
				if (action != Constant.LOADMORE) {
					CurrentPage = 1;
				}
				Message message = new Message();
				message.what = action;
				int res = getListData();
				// Turns the fetch result into the code passed to the layout's finish call: rows
				// give 0, an empty page gives 2, and a failure (3) is sent as 1.
				if (res == 0) {
					message.obj = 0;
				} else if (res == 1 || res == 3) {
					message.obj = 1;
				} else if (res == 2) {
					message.obj = 2;
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Fetches page CurrentPage into a new tempList and returns 0 for rows, 2 for an empty page, or
	 * 3 for a refused reply or any exception; the 2 and 3 paths post their own toast before the
	 * caller's message.
	 */
	protected int getListData() {
		tempList = new ArrayList<Map<String, String>>();
		String serviceUrl;
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		serviceUrl = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
		serviceUrl += "/Cqms.Wss/Sgjy.asmx"; // web地址，其实是asmx文件
		UserId = SharedUtil.getMessage("LoginInfo", "Uid");
		String OrgId = SharedUtil.getMessage("LoginInfo", "OrgId");
		String OrgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
		// Identity is sent as a JSON string assembled from the saved login Uid, OrgId and
		// CurOrgType.
		String UserInfo = "{\"Uid\":\"" + UserId + "\",\"OrgId\":\"" + OrgId + "\",\"OrgType\":\"" + OrgType + "\"}";
		Map<String, Object> params = new HashMap<String, Object>(); // 参数
		params.put("strUserInfo", UserInfo);
		params.put("strCondition", "");
		params.put("strCurrentPage", CurrentPage);
		String result = "";
		try {
			result = Ksoap2Utils.doRequest(serviceUrl, "GetSGDetectPlanListDataForPage", params);
			JSONObject jsonObject = new JSONObject(result);
			// ReturnType "1" means success; ReturnData is itself a JSON string that is parsed a
			// second time for its Rows array.
			String Res = jsonObject.getString("ReturnType"); // 返回数据
			if (Res.equals("1")) {
				String object = jsonObject.getString("ReturnData"); // 返回记录（json格式数据）
				JSONObject json = new JSONObject(object);
				JSONArray array = json.getJSONArray("Rows");

				if (array.length() != 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						// Gson turns each row object into a string map whose keys feed both the
						// adapter columns and openMenu.
						Map<String, String> map = new Gson().fromJson(obj.toString(), new TypeToken<Map<String, String>>() {
						}.getType());
						tempList.add(map);
					}
					CurrentPage++;
					return 0;
				} else {
					msg.obj = "无数据";
					mHandler.sendMessage(msg);
					return 2;
				}
			} else {
				msg.what = Constant.SHOWTOAST;
				msg.obj = "获取信息失败!";
				mHandler.sendMessage(msg);
				return 3;
			}
		} catch (Exception e) {
			msg.what = Constant.SHOWTOAST;
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
			return 3;
		}

	}

	/**
	 * Stores the row's Id and Barcode in fields before showing the menu, so the chosen action, and
	 * any result that returns later, applies to this row. setCancelable(false) leaves the three
	 * items and 取消 as the only ways to close the menu.
	 */
	public void openMenu(Map<String, String> selectItem) {
		SampleLedgerId = selectItem.get("Id");
		Barcode = selectItem.get("Barcode");
		String IsSpecial = selectItem.get("IsSpecial");
		String IsCheckImg = selectItem.get("IsCheckImg");
		String JlAttNum = selectItem.get("JlAttNum");
		String JzLocate = selectItem.get("JzLocate");
		String SrcType = selectItem.get("SrcType");
		String StLocate = selectItem.get("StLocate");
		String StAttNum = selectItem.get("StAttNum");
		String[] arrayOperate = { "到场定位", "图像采集", "实际用量" };
		Dialog dialog = new AlertDialog.Builder(this).setCancelable(false).setTitle("商混到场").setItems(arrayOperate, new DialogInterface.OnClickListener() {

			@SuppressLint("ResourceAsColor")
			@SuppressWarnings({ "null", "static-access" })
			public void onClick(DialogInterface dialog, int item) {
				// The item index follows arrayOperate: 0 for locate, 1 for photo, 2 for actual
				// usage.
				switch (item) {
				case 0:
					StartLocateAndScan();
					break;
				case 1:
					StartCamera();
					break;
				case 2:
					getData(SampleLedgerId);
					break;
				}

			}

		}).setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		}).create();
		dialog.show();
	}

	private void ItemLongClick() {

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> selectItem = list.get(position);
				openMenu(selectItem);
				return true;
			}
		});

	}

	/**
	 * Keeps the GPS poll loop running. It is set true before each wait and cleared by the tick
	 * that submits, the back key, or onDestroy; it is written on the main thread and read by the
	 * polling thread.
	 */
	boolean IsSart = true;
	private LocationUtil locationUtil;

	/**
	 * Starts location updates only if GPS is already on when the activity is created.
	 */
	public void StartLocation() {
		if (locationUtil.IsOpenGps()) {
			locationUtil.StartLocation();
		}
	}

	/**
	 * With GPS off, offers the system location settings instead of waiting; with GPS on, it arms
	 * IsSart and starts the one-second poll.
	 */
	public void StartLocateAndScan() {
		if (!locationUtil.IsOpenGps()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提高定位的精确度");
			builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			builder.create().show();
		} else {
			IsSart = true;
			GetGPSLocateResult();
		}

	}

	public void ScanBarCode() {
		Intent openCameraIntent = new Intent(ShangHunDCActivity.this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
	}

	/**
	 * Does nothing when external storage is not mounted; mkdir creates only the last directory
	 * level.
	 */
	public void StartCamera() {
		// 判断存储卡是否可以用，可用进行存储
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String saveDir = Environment.getExternalStorageDirectory() + "/test";
			// 创建目录
			File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdir();
			}

			imageFile = new File(saveDir, "sjsm.jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, Constant.REQUEST_CAMERA);
		}

	}

	private String scanResult;

	/**
	 * Both cases depend on openMenu having set SampleLedgerId and Barcode before the camera or
	 * scanner was launched.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Decoding with inSampleSize 4 keeps every fourth pixel on each side, so a 4000x3000 photo
		// becomes 1000x750. The result is then re-encoded at JPEG quality 60 over the same file
		// before upload.
		case Constant.REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK && imageFile != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 4;
				FileOutputStream b = null;
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath(), opts);
				try {
					b = new FileOutputStream(imageFile.getPath());
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, b);
					}
					b.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (imageFile != null && imageFile.exists()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("Source", "0");
					map.put("SampleLedgerId", SampleLedgerId);
					// Either listener callback posts a toast, and that toast message closes this
					// dialog.
					dialog = ProgressDialog.show(this, "系统提示", "正在上传...");
					mUploadImageThread = new UploadImageThread(this, imageFile, map);
					mUploadImageThread.setUploadImageListener(new UploadImageThread.UploadImageListener() {

						public void uploadImageFail() {
							Message msg = new Message();
							msg.what = Constant.SHOWTOAST;
							msg.obj = "图片上传失败！";
							mHandler.sendMessage(msg);
						}

						// Reloads the list before the success toast is posted.
						public void uploadImageSuccess() {
							refresh();
							Message msg = new Message();
							msg.what = Constant.SHOWTOAST;
							msg.obj = "图片上传成功！";
							mHandler.sendMessage(msg);
						}
					});
					mUploadImageThread.start();
				}
			}
			break;
		// Compares the scanned "result" extra with the selected row's Barcode; only a match starts
		// the GPS wait.
		case Constant.REQUEST_SCAN:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				scanResult = bundle.getString("result");
				if (!Barcode.equals(scanResult)) {
					Message msg = new Message();
					msg.what = Constant.SHOWTOAST;
					msg.obj = "见证条码与取样条码不符！";
					mHandler.sendMessage(msg);
				} else if (scanResult.length() > 0) {
					Toast.makeText(this, ("条码信息：" + scanResult), Toast.LENGTH_LONG).show();
					if (scanResult.length() > 0) {
						IsSart = true;
						GetGPSLocateResult();
					}
				}
			}
			break;
		}

	}
	int count = 0;

	/**
	 * Shows the wait dialog and starts a thread that posts a tick every second while IsSart stays
	 * true. The thread ends after the first tick that finds a location, or when the back key or
	 * onDestroy clears IsSart. Each call starts its own thread.
	 */
	public void GetGPSLocateResult() {
		dialog = ProgressDialog.show(ShangHunDCActivity.this, "系统提示", "正在获取GPS坐标...");
		dialog.setOnKeyListener(onKeyListener);
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (IsSart) {
					try {
						Thread.sleep(1000);
						count++;
						Message msg = new Message();
						msg.what = Constant.GETGPSRESULT;
						mHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Submits the selected row's location on a worker thread. A result of "NetError" is reported
	 * as a network problem and "null" as a failed submit; anything else is parsed as JSON. With
	 * ReturnType "1", refresh reloads the list on this same thread before the success alert is
	 * posted; otherwise ReturnMessage is shown.
	 */
	public void UpdateBarcodeAndLocate() {
		dialog = ProgressDialog.show(ShangHunDCActivity.this, "系统提示", "正在提交...");

		new Thread(new Runnable() {

			@SuppressWarnings("unused")
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(ShangHunDCActivity.this);
				scanResult = "";
				try {
					String result = requestUtil.UpdateBarcodeLocate("0", SampleLedgerId, scanResult, locationResult, UserId);
					if (result.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else if (result.equals("null")) {
						msg.obj = "提交失败";
						mHandler.sendMessage(msg);
					} else {
						JSONObject obj = new JSONObject(result);
						if (obj.getString("ReturnType").equals("1")) { // 更新成功
							refresh();
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = "定位成功！";
							mHandler.sendMessage(msg);
						} else {
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = obj.getString("ReturnMessage");
							mHandler.sendMessage(msg);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * A back-key press stops the poll and closes the dialog; returning false lets the dialog
	 * handle the key as well.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@SuppressWarnings("unused")
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart = false;
				dialog.dismiss();
			}
			return false;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the updates that feed LOCATIONRESULT.
		locationUtil.StopLocation();
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}

	// **获取实际用量信息**
	public void getData(String SampleLedgerId) {
		// Requests the row's detail asynchronously. Both callbacks post to mHandler, which opens
		// fillActual for what 44 and shows an alert otherwise.
		SharedUtil sharedUtil = new SharedUtil();
		String requestUrlString = sharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strSgJcPlanId", SampleLedgerId);
		requestUrlString += "/Cqms.Wss/Sgjy.asmx";
		Ksoap2Utils.doRequestAsync(requestUrlString, "GetSgDetectInfoById", params, new Ksoap2Utils.ResponseHandlerInterface() {
			public void onSuccess(String responseString) {
				Message message = new Message();
				message.what = Constant.SHOWMESSAGE;
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject.getString("ReturnType").equals("1")) {
						// Here ReturnData is read as a JSON object, unlike the list call, where it
						// is a string.
						JSONObject jsonReturnData = jsonObject.getJSONObject("ReturnData");
						JSONArray Rows = jsonReturnData.getJSONArray("Rows");
						// With an empty Rows the message keeps SHOWMESSAGE with no obj, so the
						// alert shows the text null.
						if (Rows.length() > 0) {
							Map<String, String> map = new HashMap<String, String>();
							// Every row writes the same keys, so the last row's values are kept;
							// two rows leave the second row's data.
							for (int j = 0; j < Rows.length(); j++) {
								JSONObject obj = Rows.getJSONObject(j);
								map.put("Id", obj.getString("Id"));
								map.put("ProSgBw", obj.getString("ProSgBw"));
								map.put("GcZyl", obj.getString("GcZyl"));
								map.put("JhJcDatetime", obj.getString("JhJcDatetime"));
								map.put("SYQdDj", obj.getString("SYQdDj"));
								map.put("SjGcZyl", obj.getString("SjGcZyl"));
							}
							message.obj = map;
							message.what = 44;
						}
					} else {
						// The error text comes from the message key here; if that key is missing,
						// getString throws and the exception text is shown instead.
						message.obj = jsonObject.getString("message");
						message.what = Constant.SHOWMESSAGE;
					}
				} catch (Exception e) {
					message.obj = e.getMessage();
				}
				mHandler.sendMessage(message);
			}

			public void onFailure(String responseString) {
				Message message = new Message();
				message.what = Constant.SHOWMESSAGE;
				message.obj = responseString;
				ShangHunDCActivity.this.mHandler.sendMessage(message);
			}
		});
	}

	// *********填写实际用量*************
	public void fillActual(final Map<String, String> map) {
		// Fills the usage dialog from the detail map. The strength line is hidden when SYQdDj is
		// empty. An SjGcZyl of "null", which is what org.json's getString returns for a JSON null,
		// leaves the input blank.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(mContext, R.layout.actual_item, null);
		TextView projectBw = (TextView) view.findViewById(R.id.projectBw);
		TextView testYl = (TextView) view.findViewById(R.id.testYl);
		TextView testDate = (TextView) view.findViewById(R.id.testDate);
		TextView hntqd = (TextView) view.findViewById(R.id.hntqd);
		final EditText actualYl = (EditText) view.findViewById(R.id.actualYl);
		projectBw.setText(map.get("ProSgBw"));
		testYl.setText(map.get("GcZyl"));
		testDate.setText(map.get("JhJcDatetime"));
		if(map.get("SYQdDj").equals("")){
			hntqd.setVisibility(View.GONE);
		}else{
			hntqd.setText(map.get("SYQdDj"));
		}
		if (map.get("SjGcZyl").equals("null")) {
			actualYl.setText("");
		} else {
			actualYl.setText(map.get("SjGcZyl"));
		}
		Button btn_close = (Button) view.findViewById(R.id.btn_close);
		Button btn_save = (Button) view.findViewById(R.id.btn_save);
		builder.setView(view);
		// Save does not close the dialog; only the success message 33 does, so a failed save keeps
		// the entered value for another try.
		final AlertDialog dialog = builder.create();
		dialog.show();
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveActualData(map.get("Id"), actualYl.getText().toString(), dialog);
			}
		});

		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Sends the typed amount exactly as entered, with no check in this code, under strPlanId and
	 * strSjGcZyl. On success it posts the dialog itself so the handler can close it.
	 */
	public void saveActualData(String Id, String actualYl, final AlertDialog dialog) {
		SharedUtil sharedUtil = new SharedUtil();
		String requestUrlString = sharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strPlanId", Id);
		params.put("strSjGcZyl", actualYl);
		requestUrlString += "/Cqms.Wss/Sgjy.asmx";
		Ksoap2Utils.doRequestAsync(requestUrlString, "SaveSgDetectSjSySl", params, new Ksoap2Utils.ResponseHandlerInterface() {
			public void onSuccess(String responseString) {
				Message message = new Message();
				message.what = Constant.SHOWMESSAGE;
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					if (jsonObject.getString("ReturnType").equals("1")) {
						message.obj = dialog;
						message.what = 33;
					} else {
						message.obj = jsonObject.getString("message");
						message.what = Constant.SHOWMESSAGE;
					}
				} catch (Exception e) {
					message.obj = e.getMessage();
				}
				mHandler.sendMessage(message);
			}

			public void onFailure(String responseString) {
				Message message = new Message();
				message.what = Constant.SHOWMESSAGE;
				message.obj = responseString;
				ShangHunDCActivity.this.mHandler.sendMessage(message);
			}
		});
	}

	// **********************上拉下拉事件*******************
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-down uses REFRESHDATA, which restarts at page 1.
		loadDataByAction(Constant.REFRESHDATA);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Pull-up uses LOADMORE, which fetches CurrentPage as left by the previous non-empty page.
		loadDataByAction(Constant.LOADMORE);
	}

}
