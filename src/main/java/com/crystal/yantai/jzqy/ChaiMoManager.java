/*
 * Shows a paged list of records fetched from a server for the logged-in user and lets each row be
 * scanned and located, or photographed and uploaded. Worker threads call getListData, which fills
 * a fresh tempList and advances CurrentPage, then post to mHandler. On the main thread the handler
 * copies tempList into list, builds or notifies the adapter and dismisses the progress dialog held
 * in the shared dialog field. The scan action runs barcode scan, barcode match, one-second GPS
 * polling until locationResult is set, then UpdateBarcodeAndLocate. The photo action runs camera,
 * downscale, then UploadImageThread, with IsSart shared by the polling thread, handler, back-key
 * listener and onDestroy.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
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

/**
 * Acts as the pull-to-refresh listener, so pulling down and pulling up both come back through
 * onRefresh and onLoadMore below.
 */
public class ChaiMoManager extends Activity implements
		PullToRefreshLayout.OnRefreshListener {
	private TextView txtTitle;
	private Button backBtn;
	private ListView lv;
	private SimpleAdapter mSimpleAdapter;
	private String UserId;
	/**
	 * list backs the adapter and is changed only inside handleMessage; tempList is replaced on
	 * each getListData call from a worker thread and read by the handler afterwards.
	 */
	private List<Map<String, String>> list, tempList;
	private ProgressDialog dialog;
	/**
	 * SampleLedgerId and Barcode come from the chosen row, scanResult from the scanner and
	 * locationResult from location messages; UpdateBarcodeAndLocate reads all of them later.
	 */
	private String locationResult, SampleLedgerId, scanResult, Barcode;
	/**
	 * Output file of the last camera launch, read again in onActivityResult.
	 */
	private File imageFile;
	private PullToRefreshLayout pullToRefreshLayout;
	private LocationUtil locationUtil;
	private UploadImageThread mUploadImageThread;
	/**
	 * Next page to request; reset to 1 for a refresh and advanced only after a non-empty page is
	 * parsed.
	 */
	private int CurrentPage = 1;
	/**
	 * True while waiting for a GPS fix; the polling thread loops on it and the GPS tick submits
	 * only while it is still true.
	 */
	boolean IsSart = true;

	/** 前台主线程绑定Handler 用于处理后台返回的消息 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Every message except the once-per-second GPS tick and the location updates (32)
			// closes the current progress dialog; closing it on those would drop the "getting GPS"
			// dialog before the tick submits, or the upload dialog mid-upload.
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT) {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

			switch (msg.what) {
			// 在页面弹出Toast
			case Constant.SHOWTOAST:
				Toast.makeText(ChaiMoManager.this, String.valueOf(msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						ChaiMoManager.this);
				mBuilder.setTitle("系统提示").setMessage(String.valueOf(msg.obj))
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
				mBuilder.create().show();
				break;

			// 加载列表
			case Constant.BINDLISTVIEW:
				// A first bind replaces the rows and builds a new adapter, so the button listeners
				// below are attached to fresh row views.
				list.clear();
				list.addAll(tempList);

				// Keys and view ids pair up by index, so "Code" fills txtFiledvalue1 and
				// "LocateInfo" fills txtFiledvalue10; "Id" and "Barcode" are kept in the map but
				// not shown.
				mSimpleAdapter = new SimpleAdapter(ChaiMoManager.this, list,
						R.layout.chaimo_item, new String[] { "Code", "ProName",
								"ThingSubName", "WtYpInfo", "DetectCaseName",
								"ProSgBw", "JyData", "BarcodeInfo",
								"ImageInfo", "LocateInfo" }, new int[] {
								R.id.txtFiledvalue1, R.id.txtFiledvalue2,
								R.id.txtFiledvalue3, R.id.txtFiledvalue4,
								R.id.txtFiledvalue5, R.id.txtFiledvalue6,
								R.id.txtFiledvalue7, R.id.txtFiledvalue8,
								R.id.txtFiledvalue9, R.id.txtFiledvalue10 }) {
					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						// The row map is captured per position, so each button acts on its own row
						// even when convertView is reused.
						final Map<String, String> selectItem = list
								.get(position);
						View view = super.getView(position, convertView, parent);
						Button btnJz = (Button) view.findViewById(R.id.btnJz);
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
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								// Also overwrites the shared SampleLedgerId, which a later upload
								// or submit would then use.
								SampleLedgerId = selectItem.get("Id");
								bundle.putString("Id", SampleLedgerId);
								intent.setClass(ChaiMoManager.this,
										DetailWebView.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
						return view;
					}

				};

				lv.setAdapter(mSimpleAdapter);
				mSimpleAdapter.notifyDataSetChanged();

				break;
			// The first tick after a location has arrived clears IsSart before submitting, which
			// stops the polling loop and turns any ticks still queued into no-ops, so the submit
			// runs once.
			case Constant.GETGPSRESULT:
				if (locationResult != null) {
					if (IsSart) {
						IsSart = false;
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						UpdateBarcodeAndLocate();
					}
				}
				break;
			// Keeps the latest location; locationResult is assigned only here and never cleared,
			// so an earlier fix satisfies a later wait at once.
			case Constant.LOCATIONRESULT:
				Bundle data = msg.getData();
				locationResult = data.getString("location"); // 获取定位结果
				break;
			// 下拉刷新完成
			case Constant.REFRESHDATA:
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish((Integer) msg.obj);
				break;
			// 加载更多完成
			case Constant.LOADMORE:
				// Appends rather than replaces, so load-more grows the list by one page.
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((Integer) msg.obj);

				break;

			}
		}
	};

	/**
	 * Back on the GPS wait dialog clears IsSart, which ends the polling thread without submitting;
	 * returning false lets the dialog handle the key as well.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart = false;
				dialog.dismiss();
			}
			return false;
		}
	};

	/**
	 * LocationUtil is given mHandler so its location updates arrive as handler messages; it is
	 * created before loadData and StartLocation, which both use the handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.chaimo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		ExitAppUtil.getInstance().add(this);
		// Disk and network access on the main thread are only logged, not blocked.
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.detectDiskReads().detectDiskWrites().detectNetwork()
						.penaltyLog().build());
		locationUtil = new LocationUtil(this, mHandler);
		initView();
		loadData();
		StartLocation();
	}

	// 初始化控件
	private void initView() {
		lv = (ListView) findViewById(R.id.list_chaimo);
		list = new ArrayList<Map<String, String>>();

		txtTitle = (TextView) findViewById(R.id.title_text);
		txtTitle.setText("拆模管理");

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 下拉刷新
		pullToRefreshLayout = ((PullToRefreshLayout) findViewById(R.id.refresh_view));
		pullToRefreshLayout.setOnRefreshListener(this);

	}

	/**
	 * 开启定位功能
	 */
	public void StartLocation() {
		// 获取当前位置
		if (locationUtil.IsOpenGps()) {
			// Updates start only if GPS is already on; otherwise the scan action later offers the
			// location settings screen.
			locationUtil.StartLocation();
		}
	}

	public void loadData() {
		// Dismissed by the bind message, or earlier by the toast that getListData posts on
		// failure.
		dialog = ProgressDialog.show(ChaiMoManager.this, "系统提示", "正在加载中...");

		new Thread(new Runnable() {
			public void run() {
				// 8 is posted whatever the result, so the adapter exists for a later pull.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 
	 * 刷新数据
	 */
	public void refresh() {
		// Runs synchronously on the calling thread and blocks it for the request. An empty page
		// (2) still rebinds, so an empty tempList clears the list; on failure (3) nothing is
		// rebound and the rows stay.
		CurrentPage = 1;
		int code = getListData();
		if (code == 0) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		} else if (code == 2) {
			Message message = new Message();
			message.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 
	 * 加载更多，刷新数据
	 */
	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			public void run() {

				// Anything but load-more (64) is a full refresh: restart at page 1, whose rows
				// replace the current ones in the handler.
				if (action != Constant.LOADMORE) {
					CurrentPage = 1;
				}

				Message message = new Message();
				message.what = action;

				int code = getListData();
				// Codes 1 and 3 both become 1, so the layout sees only 0 (rows), 1 (failure) or 2
				// (no data).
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

	/**
	 * 加载列表数据
	 */
	public int getListData() {
		// Returns 0 when rows were parsed, 2 for an empty page and 3 for a network error, the
		// "null" reply, ReturnType other than "1" or any exception; every non-zero result also
		// posts a toast with the reason.
		int rResult = 0;
		tempList = new ArrayList<Map<String, String>>();
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		try {
			RequestUtil requestUtil = new RequestUtil(this);

			String userId = SharedUtil.getMessage("LoginInfo", "Uid");
			String orgId = SharedUtil.getMessage("LoginInfo", "OrgId");
			String orgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
			// The request body is a JSON object of the three login values from shared storage.
			String jsonStr = "{\"Uid\":\"" + userId + "\",\"OrgId\":\"" + orgId
					+ "\",\"OrgType\":\"" + orgType + "\"}";
			UserId = userId;

			String result = requestUtil.GetChaiMoList(jsonStr, "",
					String.valueOf(CurrentPage));
			// "NetError" and "null" are the reply strings RequestUtil uses for failure here.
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
							map.put("ThingSubName",
									json.getString("ThingSubName"));
							map.put("Id", json.getString("Id"));
							map.put("SgzlJy", json.getString("SgzlJy"));
							map.put("IsCheckImg", json.getString("IsCheckImg"));
							map.put("IsSpecial", json.getString("IsSpecial"));
							map.put("Barcode", json.getString("Barcode"));
							// The barcode is stored twice: "Barcode" for the scan comparison and
							// "BarcodeInfo" for display.
							map.put("BarcodeInfo", json.getString("Barcode"));
							map.put("CmLocate", json.getString("CmLocate"));

							map.put("WtYpInfo", json.getString("WtYpInfo"));
							map.put("DetectCaseName",
									json.getString("DetectCaseName"));
							map.put("ProSgBw", json.getString("ProSgBw"));
							map.put("JyData", json.getString("JyData"));
							// org.json's getString returns "null" for a JSON null, so a row
							// without CmLocate gets the 未见证 label and any other value gets 已见证.
							String locateInfo = json.getString("CmLocate")
									.equals("null") ? "未见证" : "已见证";
							map.put("LocateInfo", locateInfo);
							// A CmAttNum of exactly "0" means no images yet; any other count shows
							// 已采集.
							String ImageInfo = json.getString("CmAttNum")
									.equals("0") ? "未采集" : "已采集";
							map.put("ImageInfo", ImageInfo);
							tempList.add(map);
						}
						rResult = 0;
						// Because the page advances only here, an empty or failed load-more asks
						// for the same page next time.
						CurrentPage++;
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
		return rResult;
	}

	/**
	 * 长按选中项，弹出菜单
	 */
	public void openMenu(final Map<String, String> selectItem) {
		// Stored in fields because the scan and camera results come back later through
		// onActivityResult.
		SampleLedgerId = selectItem.get("Id");
		Barcode = selectItem.get("Barcode");

		String[] arrayOperate = { "拆模见证", "图像采集" };

		// Not cancelable, so only the cancel button or choosing an item closes the menu.
		Dialog dialog = new AlertDialog.Builder(this).setCancelable(false)
				.setTitle("拆模管理")
				.setItems(arrayOperate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into arrayOperate: 0 starts scan and locate, 1 starts
						// the camera.
						switch (which) {
						case 0:
							StartLocateAndScan();
							break;
						case 1:
							StartCamera();
							break;
						default:
							break;
						}
					}

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	private void ItemLongClick() {
		// arg2 is the row position, used as an index into list, the adapter's backing list.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				openMenu(list.get(arg2));
				return true;
			}
		});
	}

	/**
	 * 拆模见证
	 */
	public void StartLocateAndScan() {
		// 获取当前位置
		if (!locationUtil.IsOpenGps()) {
			// With GPS off, scanning does not start; the user is offered the settings screen and
			// must pick the action again.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提高定位的精确度");
			builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n" + "在位置设置中打开GPS");
			builder.setIcon(R.drawable.ic_launcher);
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
							// onActivityResult has no case for request code 0, so coming back just
							// resumes this screen.
							startActivityForResult(intent, 0); // 设置完成后返回到原来的界面
						}
					});

			builder.create().show();
		} else
			ScanBarCode();
	}

	/**
	 *
	 * 扫一扫获得条形码
	 */
	public void ScanBarCode() {
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
	}

	/**
	 * 启动拍照功能
	 */
	public void StartCamera() {
		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing happens and no message is shown.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/test";
			File imageDir = new File(saveDir);
			if (!imageDir.exists()) {
				imageDir.mkdir();
			}
			// The same file name is used each time, so each photo overwrites the one before.
			imageFile = new File(saveDir, "sjsm.jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to imageFile, so the result intent's data is never
			// read.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, Constant.REQUEST_CAMERA);
		}
	}

	/**
	 * 压缩照片
	 */
	public File getCompressImg() {
		// The path is returned even when imageFile is missing or compression fails, so the caller
		// must check that the file exists.
		File newFile = new File(Environment.getExternalStorageDirectory()
				+ "/test/new.jpg");
		if (imageFile != null) {
			if (imageFile.exists()) {
				String path = imageFile.getPath();
				CompressImgUtil compressImgUtil = new CompressImgUtil();
				Bitmap bitmap = compressImgUtil.getimage(path);
				try {

					FileOutputStream fOut = new FileOutputStream(newFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return newFile;
	}

	/***
	 * 返回结果处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Constant.REQUEST_CAMERA:
			if (resultCode == RESULT_OK && imageFile != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// 压缩4倍
				op.inSampleSize = 4;
				Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(), op);
				FileOutputStream b = null;
				try {
					b = new FileOutputStream(imageFile.getPath());
					if (pic != null) {
						pic.compress(Bitmap.CompressFormat.JPEG, 60, b);
					}
					b.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (imageFile != null) {
					if (imageFile.exists()) {
						Map<String, String> map = new HashMap<String, String>();
						// "4" is the same source value passed to UpdateBarcodeLocate.
						map.put("Source", "4");
						map.put("SampleLedgerId", SampleLedgerId);

						// Dismissed by the toast either upload callback posts.
						dialog = ProgressDialog.show(ChaiMoManager.this,
								"系统提示", "正在上传...");
						mUploadImageThread = new UploadImageThread(this,
								imageFile, map);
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
										// Success then reloads page 1 and rebinds, so the row's
										// image label updates.
										refresh();
									}

								});
						mUploadImageThread.start();
					}
				}

			}
			break;
		case Constant.REQUEST_SCAN:
			// 条码扫描

			if (resultCode == RESULT_OK) {
				scanResult = data.getExtras().getString("result");
				// Barcode is from the row chosen in openMenu; a mismatch shows a toast and stops
				// the flow before any GPS wait.
				if (!Barcode.equals(scanResult)) {
					Message msg = new Message();
					msg.what = Constant.SHOWTOAST;
					msg.obj = "见证条码与取样条码不符！";
					mHandler.sendMessage(msg);
					break;
				}
				if (scanResult.length() > 0) {

					Toast.makeText(ChaiMoManager.this, "条码信息：" + scanResult,
							Toast.LENGTH_LONG).show();
					// Set before the polling thread starts so its loop runs at least once.
					IsSart = true;
					GetGPSLocateResult();
				}
			}
			break;
		}
	}

	/**
	 * 获取GPS坐标
	 */
	public void GetGPSLocateResult() {
		dialog = ProgressDialog.show(ChaiMoManager.this, "系统提示", "正在获取GPS坐标...");
		// Back on this dialog goes through onKeyListener, which cancels the wait.
		dialog.setOnKeyListener(onKeyListener);
		new Thread(new Runnable() {
			public void run() {
				// Sends a tick each second until IsSart is cleared by the handler on submit, by
				// the back key or by onDestroy.
				while (IsSart) {
					try {
						Thread.sleep(1000); // 休眠1秒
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
	 * 更新条形码和地址
	 */
	public void UpdateBarcodeAndLocate() {
		// Dismissed by the bind message from refresh or by the result message this thread posts.
		dialog = ProgressDialog.show(ChaiMoManager.this, "系统提示", "正在提交...");

		new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(
						ChaiMoManager.this);
				try {

					// UserId is the Uid stored by the last getListData call.
					String result = requestUtil.UpdateBarcodeLocate("4",
							SampleLedgerId, scanResult, locationResult, UserId);
					if (result.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else if (result.equals("null")) {
						msg.what = Constant.SHOWMESSAGE;
						// The reply "null" shows a dialog that also reports the coordinates that
						// were sent.
						msg.obj = "提交失败\r\n" + "当前坐标为：" + locationResult;
						mHandler.sendMessage(msg);
					} else {
						JSONObject obj = new JSONObject(result);
						if (obj.getString("ReturnType").equals("1")) {
							// refresh runs synchronously on this worker thread, so the list is
							// reloaded and rebound before the success message is posted.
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
					msg.what = Constant.SHOWMESSAGE;
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationUtil.StopLocation();
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}

	/**
	 * 反射修改 对话框状态
	 * 
	 */
	public void IsCloseDialog(DialogInterface dialog, boolean isclose) {
		try {
			// The mShowing field is looked up on the dialog's direct superclass; if it is not
			// found there, the exception is only logged and the dialog is left as it was.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 将mShowing变量设为isclose，控制对话框是否视为已显示
			field.set(dialog, isclose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The action constant becomes message.what, so the handler finishes the pull with
		// REFRESHDATA handling.
		loadDataByAction(Constant.REFRESHDATA);

	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Uses the current CurrentPage, so the next page is fetched and appended.
		loadDataByAction(Constant.LOADMORE);

	}

}
