/*
 * Lists the logged-in user's sample records, fetched page by page from a server, and offers
 * per-row actions: submit a scanned code with the current location, take and upload a photo, mark
 * the sampling complete, or return the order. Network calls run on background threads and report
 * back as Messages to mHandler, which dismisses the shared progress dialog, shows toasts or alerts
 * and rebinds the list on the UI thread. Worker and UI code share tempList, CurrentPage,
 * SampleLedgerId, locationResult and the IsSart flag. Binding follows a fixed order: scan, then
 * poll once a second until a location is known, then submit both.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.crystal.util.CompressImgUtil;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.LocationUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuYangManager extends Activity implements
		PullToRefreshLayout.OnRefreshListener {
	private ListView lv;
	private SimpleAdapter mSimpleAdapter;
	/**
	 * Rows behind the adapter; the handler replaces them on bind or refresh and appends to them on
	 * load-more.
	 */
	private List<Map<String, String>> list;
	private ProgressDialog dialog;
	/**
	 * Rows of the most recent fetch, written by getListData on a worker thread and copied into
	 * list by the handler.
	 */
	private List<Map<String, String>> tempList;
	/**
	 * Next page to request; reset to 1 for a reload and advanced only after a non-empty page, so
	 * after page 1 returns rows it is 2 and load-more asks for page 2.
	 */
	private int CurrentPage = 1;
	private TextView txtTitle;
	private Button backBtn;
	private String scanResult;
	/**
	 * Id of the row whose menu or detail button was last used; the action threads and the photo
	 * upload read it later.
	 */
	private String SampleLedgerId;
	/**
	 * Copied from the saved login info on each list fetch and sent with the barcode submission.
	 */
	private String UserId;
	/**
	 * Last location string delivered to the handler; it stays null until the first fix arrives.
	 */
	private String locationResult;
	private GPSReceiver gpsReceiver;
	private LocationUtil locationUtil;
	/**
	 * Fixed photo path set by StartCamera and read again when the camera returns.
	 */
	String filePath = "";
	private File imageFile;
	private UploadImageThread mUploadImageThread;
	private PullToRefreshLayout pullToRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.quyang);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		ExitAppUtil.getInstance().add(QuYangManager.this);
		// The policy only logs disk and network access on the main thread; nothing is blocked or
		// crashed.
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());
		// mHandler is a field initializer, so it already exists when passed here and location
		// results arrive as handler messages.
		this.locationUtil = new LocationUtil(QuYangManager.this, this.mHandler);
		bindGPSReceiver();
		initView();
		// initView runs first because the bind message from loadData needs list and lv to exist.
		loadData();
		// Location starts only if GPS is already on; otherwise no fix is requested here.
		StartLocation();
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.list_quyang);
		// Created before any handler message can arrive, so the bind case never sees a null list.
		list = new ArrayList<Map<String, String>>();
		txtTitle = (TextView) findViewById(R.id.title_text);
		txtTitle.setText("取样管理");
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
		// This activity receives both the pull-down and pull-up callbacks.
		pullToRefreshLayout.setOnRefreshListener(this);
	}

	// 开始定位
	public void StartLocation() {
		if (locationUtil.IsOpenGps()) {
			locationUtil.StartLocation();
		}
	}

	// 重新加载第一页
	public void refresh() {
		// Runs on whatever thread calls it; callers here invoke it after a successful action, and
		// it fetches page 1 synchronously.
		CurrentPage = 1;
		int i = getListData();
		// Both success (0) and no data (2) rebind; on 2 tempList is empty, so the shown list is
		// cleared, while failure (3) leaves the list untouched.
		if (i == 0) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		} else if (i == 2) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}
	}

	// 加载数据
	public void loadData() {
		// Kept in the shared dialog field so the handler closes it on the next message, whether
		// that is a failure toast or the bind.
		dialog = ProgressDialog.show(QuYangManager.this, "系统提示", "正在加载中...");
		new Thread(new Runnable() {
			public void run() {
				// Message 8 follows every result, so an empty or failed load still leaves an
				// (empty) adapter for a later pull.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);

			}
		}).start();
	}

	// 上下拉刷新
	public void loadDataByAction(final int action) {

		new Thread(new Runnable() {
			public void run() {
				// A pull-down reload starts again at page 1; load-more keeps the page already
				// advanced by the last success.
				if (action != Constant.LOADMORE) {
					CurrentPage = 1;
				}
				Message message = new Message();
				message.what = action;
				// Maps the fetch result onto the layout's finish codes: 0 success, 3 failure
				// becomes 1, and 2 no data stays 2.
				int i = getListData();
				if (i == 0) {
					message.obj = 0;
				} else if (i == 1 || i == 3) {
					message.obj = 1;
				} else if (i == 2) {
					message.obj = 2;
				}

				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 列表数据初始化 返回0为加载成功 返回2为没有数据 返回3为加载失败
	 */
	public int getListData() {
		// A fresh list per call, so the handler only ever copies the rows of this one page.
		tempList = new ArrayList<Map<String, String>>();
		// Sent only on the failure paths, as a toast carrying the reason.
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		try {
			RequestUtil util = new RequestUtil(QuYangManager.this);

			String userId = SharedUtil.getMessage("LoginInfo", "Uid");
			String OrgId = SharedUtil.getMessage("LoginInfo", "OrgId");
			String OrgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");

			// Filter JSON with Uid, OrgId and OrgType from the saved login info.
			String Search = "{\"Uid\":\"" + userId + "\",\"OrgId\":\"" + OrgId
					+ "\",\"OrgType\":\"" + OrgType + "\"}";

			UserId = userId;

			String strResult = util.GetQuYangList(Search, "",
					String.valueOf(CurrentPage));
			// RequestUtil signals failure with the strings "NetError" and "null" rather than an
			// exception; both count as failure (3).
			if (strResult.equals("NetError")) {
				msg.obj = "请检查网络！";
				mHandler.sendMessage(msg);
				return 3;
			} else if (strResult.equals("null")) {
				msg.obj = "请求失败！";
				mHandler.sendMessage(msg);
				return 3;
			}
			JSONObject jo = new JSONObject(strResult);
			String rtnType = jo.getString("ReturnType");
			// ReturnType "1" is the only success value; any other shows the server's
			// ReturnMessage.
			if (rtnType.equals("1")) {
				JSONObject jo2 = jo.getJSONObject("ReturnData");

				JSONArray ja = jo2.getJSONArray("Rows");

				if (ja.length() != 0) {
					for (int i = 0; i < ja.length(); i++) {
						JSONObject row = ja.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("Code", row.getString("Code"));
						map.put("ProName", row.getString("ProName"));
						map.put("ThingSubName",
								row.getString("ThingSubName"));
						map.put("Id", row.getString("Id"));
						map.put("SgzlJy", row.getString("SgzlJy"));
						map.put("IsNeedJz", row.getString("IsNeedJz"));
						map.put("IsCheckImg", row.getString("IsCheckImg"));
						map.put("IsSpecial", row.getString("IsSpecial"));
						map.put("QyAttNum", row.getString("QyAttNum"));
						map.put("Barcode", row.getString("Barcode"));
						map.put("QyLocate", row.getString("QyLocate"));
						map.put("WtYpInfo", row.getString("WtYpInfo"));
						map.put("DetectCaseName",
								row.getString("DetectCaseName"));
						map.put("ProSgBw", row.getString("ProSgBw"));
						map.put("JyData", row.getString("JyData"));

						// A JSON null read with getString comes back as the text "null", so such
						// rows show "未绑定" instead of a code.
						String BarcodeInfo = "未绑定";

						if (!row.getString("Barcode").equals("null")) {
							BarcodeInfo = row.getString("Barcode");
						}

						map.put("BarcodeInfo", BarcodeInfo);

						String ImageStatus = "已采集";
						// QyAttNum "0" means no attachments yet; any other value, such as "2",
						// shows "已采集".
						if (row.getString("QyAttNum").equals("0")) {
							ImageStatus = "未采集";
						}

						map.put("ImageInfo", ImageStatus);

						tempList.add(map);
					}
					// Advanced only here; an empty page returns 2 and keeps the page number, so
					// the next load-more asks for the same page.
					CurrentPage++;
					return 0;
				} else {
					msg.obj = "无数据";
					mHandler.sendMessage(msg);
					return 2;
				}
			} else {
				msg.obj = jo.getString("ReturnMessage");
				mHandler.sendMessage(msg);
				return 3;
			}
		} catch (Exception e) {
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
			return 3;
		}
	}

	// 取样管理弹出菜单
	public void openMenu(final Map<String, String> selectItem) {

		// Stored in the field because the scan and camera results arrive later in onActivityResult
		// and need to know which row they belong to.
		SampleLedgerId = selectItem.get("Id");
		final String barcode = selectItem.get("Barcode");
		final String qylocate = selectItem.get("QyLocate");
		final String isspecial = selectItem.get("IsSpecial");
		final String ischekimg = selectItem.get("IsCheckImg");
		final String qyattNum = selectItem.get("QyAttNum");

		// The click index follows this order: 0 scan and bind, 1 photo, 2 complete, 3 return.
		final String[] arrayOperate = new String[] { "条码绑定", "图像采集", "取样完成",
				"委托单退回" };
		Dialog dialog = new AlertDialog.Builder(QuYangManager.this)
				.setCancelable(false)
				.setTitle("取样管理")
				.setItems(arrayOperate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						msg.what = Constant.SHOWTOAST;
						switch (which) {
						case 0:
							StartLocateAndScan();
							break;
						case 1:
							StartCamera();
							break;
						case 2:
							// Completion needs both a bound code and a recorded location.
							if ("null".equals(barcode) || "null".equals(qylocate)) {
								msg.obj = "未绑定条码！";
								mHandler.sendMessage(msg);
							} else {
								// Blocks only a non-special row that requires a photo check and
								// has none: IsSpecial "0", IsCheckImg "1", QyAttNum "0" gives the
								// toast, while QyAttNum "2" goes on to UpdateQuYangInfo.
								if ((isspecial.equals("0"))
										&& (ischekimg.equals("1"))
										&& (qyattNum.equals("0"))) {

									msg.obj = "未采集图像！";
									mHandler.sendMessage(msg);

								} else {
									UpdateQuYangInfo();
								}
							}
							break;
						case 3:
							// Return is allowed only while no code is bound.
							if (!(barcode.equals("null"))) {

								msg.obj = "已绑定条码，不能退回！";
								mHandler.sendMessage(msg);
							} else {
								WeiTuoDanBack();
							}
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

	private void ItemLongClick() {
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {

				// The position indexes list, which is the same list the adapter shows.
				Map<String, String> selectItem = list
						.get(arg2);

				openMenu(selectItem);

				return true;
			}
		});
	}

	// 委托单退回
	public void WeiTuoDanBack() {
		// No progress dialog and no reload follow; the result appears only as a toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil util = new RequestUtil(QuYangManager.this);
				try {

					String strResult = util
							.RollbackWeiTuoOrder(SampleLedgerId);

					if (strResult.equals("NetError")) {
						msg.obj = "请检查网络";
						mHandler.sendMessage(msg);
					} else if (strResult.equals("null")) {
						msg.obj = "请求失败";
						mHandler.sendMessage(msg);
					} else {

						JSONObject jsonObject = new JSONObject(strResult);

						String rtnType = jsonObject.getString("ReturnType");
						if (rtnType.equals("1")) {
							msg.obj = "退回完成！";
							mHandler.sendMessage(msg);
						} else {

							msg.obj = jsonObject.getString("ReturnMessage");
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

	// 完成取样
	public void UpdateQuYangInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil util = new RequestUtil(QuYangManager.this);
				try {

					String strResult = util
							.UpdateQuYangInfo(SampleLedgerId);

					if (strResult.equals("NetError")) {
						msg.obj = "请检查网络";
						mHandler.sendMessage(msg);
					} else if (strResult.equals("null")) {
						msg.obj = "请求失败";
						mHandler.sendMessage(msg);
					} else {

						JSONObject jsonObject = new JSONObject(strResult);

						String rtnType = jsonObject.getString("ReturnType");
						if (rtnType.equals("1")) {
							msg.obj = "取样完成！";
							mHandler.sendMessage(msg);
							// The toast is queued before this synchronous reload, so it shows
							// before the rebind.
							refresh();
						} else {

							msg.obj = jsonObject.getString("ReturnMessage");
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

	// 开始定位并扫描
	public void StartLocateAndScan() {
		// Scanning is offered only with GPS on, since the submission waits for a location fix.
		if (!locationUtil.IsOpenGps()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QuYangManager.this);

			builder.setTitle("提高定位的精确度");
			builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");

			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.setPositiveButton("设置",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Request code 0 has no case in onActivityResult, so returning from
							// settings starts nothing; the user opens the menu again.
							startActivityForResult(intent, 0);
						}
					});
			builder.create().show();
		} else {

			ScanBarCode();

		}
	}

	// 扫描条码
	public void ScanBarCode() {
		Intent openCameraIntent = new Intent(QuYangManager.this,
				CaptureActivity.class);
		// The scanner answers through onActivityResult with REQUEST_SCAN and the code in the
		// "result" extra.
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
	}

	// 相机 拍照获取路径
	public void StartCamera() {
		String status = Environment.getExternalStorageState();
		// With no mounted external storage nothing happens and no feedback is given.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/test";

			// 创建目录
			filePath = saveDir + "/sjsm.jpg";

			File dir = new File(saveDir);
			if (!dir.exists()) {
				// mkdir creates only the last directory level.
				dir.mkdir();
			}

			imageFile = new File(filePath);

			Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			// With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
			// a thumbnail.
			intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(imageFile));

			startActivityForResult(intent, Constant.REQUEST_CAMERA);

		}
	}

	/**
	 * Re-encodes the last photo into new.jpg at quality 100 with CompressImgUtil; the File is
	 * returned even when no photo exists and nothing was written.
	 */
	public File getCompressImg() {
		File file = new File(Environment.getExternalStorageDirectory()
				+ "/test/new.jpg");
		if (imageFile != null && imageFile.exists()) {
			String filepath = imageFile.getPath();
			CompressImgUtil imgUtil = new CompressImgUtil();
			Bitmap newBitmap = imgUtil.getimage(filepath);
			FileOutputStream fOut;
			try {
				fOut = new FileOutputStream(file);
				newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	// 扫描和拍照Activity回调
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Constant.REQUEST_SCAN:
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				scanResult = extras.getString("result");
				// An empty scan result starts no location wait.
				if (scanResult.length() > 0) {

					// Arms the poll loop; it ends when message 16 submits, the back key is
					// pressed or the screen is destroyed.
					IsSart = true;
					GetGPSLocateResult();

				}
			}
			break;
		case Constant.REQUEST_CAMERA:

			if (resultCode == RESULT_OK && imageFile != null) {

				// 压缩图片
				BitmapFactory.Options op = new BitmapFactory.Options();
				// 压缩图片:表示缩略图大小为原始图片大小的几分之一，如设为2则取出的缩略图的宽和高都是原始图片的1/2，图片大小就为原始大小的1/4
				op.inSampleSize = 4;
				// A 4000x3000 photo decodes at 1000x750, one sixteenth of the pixels.
				Bitmap pic = BitmapFactory.decodeFile(filePath, op);
				// 存储
				FileOutputStream b = null;
				try {
					// The smaller bitmap is written back over the original path at JPEG quality 60
					// before the upload reads the file.
					b = new FileOutputStream(filePath);
					if (pic != null) {
						pic.compress(Bitmap.CompressFormat.JPEG, 60, b);// 把数据写入文件
					}
					b.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (imageFile != null && imageFile.exists()) {

					Map<String, String> parame = new HashMap<String, String>();
					// Upload parameters: Source "1" and the row picked in the menu.
					parame.put("Source", "1");
					parame.put("SampleLedgerId", SampleLedgerId);
					// Closed by the handler on the upload's result toast.
					dialog = ProgressDialog.show(QuYangManager.this, "系统提示",
							"正在上传...");
					mUploadImageThread = new UploadImageThread(
							QuYangManager.this, imageFile, parame);
					mUploadImageThread
							.setUploadImageListener(new UploadImageThread.UploadImageListener() {

								@Override
								public void uploadImageFail() {
									Message msg = new Message();
									msg.what = Constant.SHOWTOAST;
									msg.obj = "图片上传失败！";
									mHandler.sendMessage(msg);
								}

								@Override
								public void uploadImageSuccess() {
									Message msg = new Message();
									msg.what = Constant.SHOWTOAST;
									msg.obj = "图片上传成功！";
									mHandler.sendMessage(msg);
									// A successful upload reloads page 1 so the photo status
									// changes to collected.
									refresh();
								}
							});
					mUploadImageThread.start();
				}
			}
			break;
		}
	}

	/**
	 * While true, the polling thread keeps posting ticks; cleared by a successful tick, the back
	 * key or onDestroy.
	 */
	boolean IsSart = true;
	// 获取定位信息
	public void GetGPSLocateResult() {

		// Posts one tick per second; with a location already known the first tick, after about one
		// second, submits, otherwise ticks repeat until a fix arrives.
		dialog = ProgressDialog.show(QuYangManager.this, "系统提示", "正在获取GPS坐标...");
		// ProgressDialog.show with only title and message gives a non-cancelable dialog, so the
		// back key is handled by this listener.
		dialog.setOnKeyListener(onKeyListener);
		new Thread(new Runnable() {
			public void run() {
				while (IsSart) {
					try {
						Thread.sleep(1000);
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

	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface mdialog, int keyCode, KeyEvent event) {
			// Reacts only to the key-down of back, so one press stops the polling once.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart = false;
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// Returning false leaves the key to the dialog's own handling as well.
			return false;
		}
	};

	// 提交条码、位置信息
	public void UpdateBarcodeAndLocate() {
		// Replaces the polling dialog, which the handler dismissed just before calling this.
		dialog = ProgressDialog.show(QuYangManager.this, "系统提示", "正在提交...");
		new Thread(new Runnable() {
			@Override
			public void run() {

				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil util = new RequestUtil(QuYangManager.this);
				try {

					// Sends "1", the row id, the scanned code, the last location and the user id.
					String strResult = util.UpdateBarcodeLocate("1",
							SampleLedgerId, scanResult, locationResult, UserId);

					if (strResult.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else if (strResult.equals("null")) {
						msg.what = Constant.SHOWMESSAGE;
						// A failed request shows an alert with the coordinates that were sent,
						// instead of a toast.
						msg.obj = "提交失败" + "\r\n当前坐标为：" + locationResult;
						mHandler.sendMessage(msg);
					} else {

						JSONObject jsonObject = new JSONObject(strResult);

						String rtnType = jsonObject.getString("ReturnType");
						if (rtnType.equals("1")) {
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = "绑定条码完成！";
							mHandler.sendMessage(msg);
							// On success the list reloads from page 1 on this worker thread.
							refresh();
						} else {
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = jsonObject.getString("ReturnMessage");
							mHandler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = Constant.SHOWMESSAGE;
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every message except the once-a-second tick 16 and the location updates 32 closes the
			// shared progress dialog, so the "getting GPS" dialog stays up while polling.
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(QuYangManager.this, String.valueOf(msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						QuYangManager.this);
				mBuilder.setTitle("系统提示");
				mBuilder.setMessage(String.valueOf(msg.obj));
				mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				AlertDialog alertDialog = mBuilder.create();
				alertDialog.show();
				break;
			case Constant.BINDLISTVIEW:
				// getListData leaves page 1's rows in tempList; they replace the shown rows here,
				// on the UI thread.
				list.clear();
				list.addAll(tempList);
				// A new adapter on each bind; the refresh and load-more cases reuse it, so a bind
				// must come first.
				mSimpleAdapter = new SimpleAdapter(QuYangManager.this, list,
						R.layout.quyang_item, new String[] { "Code", "ProName",
								"ThingSubName", "WtYpInfo", "DetectCaseName",
								"ProSgBw", "JyData", "BarcodeInfo",
								"ImageInfo" }, new int[] { R.id.txtFiledvalue1,
								R.id.txtFiledvalue2, R.id.txtFiledvalue3,
								R.id.txtFiledvalue4, R.id.txtFiledvalue5,
								R.id.txtFiledvalue6, R.id.txtFiledvalue7,
								R.id.txtFiledvalue8, R.id.txtFiledvalue9, }) {

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						// Each row captures its own map, so its buttons act on that row even after
						// the views are recycled.
						final Map<String, String> selectItem = list
								.get(position);
						View view = super.getView(position, convertView, parent);
						Button btnJz = (Button) view.findViewById(R.id.btnQy);
						btnJz.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								openMenu(selectItem);
							}
						});
						Button btnDetail = (Button) view
								.findViewById(R.id.btnDetail);
						btnDetail.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent it = new Intent();
								Bundle bdl = new Bundle();
								// Also overwrites the shared SampleLedgerId, just as openMenu
								// does.
								SampleLedgerId = selectItem.get("Id");
								bdl.putString("Id", SampleLedgerId);
								it.setClass(QuYangManager.this,
										DetailWebView.class);
								it.putExtras(bdl);
								startActivity(it);
								
							}
						});
						return view;
					}
				};

				lv.setAdapter(mSimpleAdapter);
				mSimpleAdapter.notifyDataSetChanged();
				break;
			case Constant.GETGPSRESULT:
				// Cleared before submitting, so ticks already queued behind this one do nothing
				// and the code is submitted once.
				if (locationResult != null && IsSart) {
					IsSart = false;
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					UpdateBarcodeAndLocate();
				}
				break;
			case Constant.LOCATIONRESULT:
				Bundle bundle = msg.getData();
				// Read from the "location" bundle key; later fixes overwrite earlier ones.
				locationResult = bundle.getString("location");
				break;
			// 下拉刷新操作
			case Constant.REFRESHDATA:
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				// msg.obj holds the 0, 1 or 2 code from loadDataByAction.
				pullToRefreshLayout.refreshFinish((int) msg.obj);
				break;
			case Constant.LOADMORE:
				// Appends without clearing; on no data or failure tempList adds nothing or only
				// the rows read before a failure.
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((int) msg.obj);
				break;
			}

		}
	};

	// GPS打开和关闭广播
	public void bindGPSReceiver() {
		// The receiver reports GPS on and off changes through the same handler.
		gpsReceiver = new GPSReceiver(mHandler);
		IntentFilter gpsfilter = new IntentFilter();
		gpsfilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(gpsReceiver, gpsfilter);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Pairs with the registration in bindGPSReceiver.
		unregisterReceiver(gpsReceiver);
		locationUtil.StopLocation();
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}

	/**
	 * Writes isclose into a private mShowing field found on the dialog's superclass; if the field
	 * is missing, the exception is printed and nothing changes.
	 */
	public void IsCloseDialog(DialogInterface dialog, boolean isclose) {

		try {

			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);

			field.set(dialog, isclose);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Submits whatever scanResult and locationResult hold at click time, even while the location
	 * is still null.
	 */
	public class SaveData implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			UpdateBarcodeAndLocate();
		}

	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {

		// Reloads from page 1 and reports to the layout through the REFRESHDATA case.
		loadDataByAction(Constant.REFRESHDATA);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

		// Fetches the next page and reports to the layout through the LOADMORE case.
		loadDataByAction(Constant.LOADMORE);
	}
}
