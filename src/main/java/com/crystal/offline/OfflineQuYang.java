/*
 * Lists the current user's offline sample rows with State '10' and lets the user bind a scanned
 * barcode plus a GPS coordinate to a row, or attach a photo to it. A long press stores the row Id,
 * then opens a menu. The barcode path checks GPS, launches CaptureActivity, and on its result
 * starts a thread that posts a tick to mHandler every second. The handler waits until a location
 * message has filled locationResult, then stops the ticks and saves the binding. The photo path
 * has the camera write to imageFile, shrinks it, and inserts an attachment row. Shared fields
 * carry state between steps.
 */
package com.crystal.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.receiver.GPSReceiver;
import com.crystal.sqlite.DbHelper;
import com.crystal.sqlite.OfflineWorkMs;
import com.crystal.util.CompressImgUtil;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.LocationUtil;
import com.crystal.util.SharedUtil;
import com.crystal.yantai.jzqy.R;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OfflineQuYang extends Activity {

	private ListView lv;
	private SimpleAdapter mSimpleAdapter;
	private List<Map<String, String>> list;
	private LocationUtil locationUtil;
	/**
	 * The field has the same name as its class, so calls such as OfflineWorkMs.QueryByCondition in
	 * this class go to this instance.
	 */
	private OfflineWorkMs OfflineWorkMs;
	private SharedUtil sharedUtil;
	private String Uid;// 当前用户的Uid
	/**
	 * Id of the last long-pressed row; both the scan binding and the photo attachment use it, and
	 * it stays until the next long press.
	 */
	private String SampleLedgerId;
	private TextView txtTitle;
	private Button backBtn;
	private GPSReceiver gpsReceiver;
	private final static int BINDBARCODE = 0; // 绑定条码
	private final static int IMAGECAIJI = 1;// 图像采集
	/**
	 * Camera output target; onActivityResult reads the photo back from this same path.
	 */
	private File imageFile;
	private String scanResult;// 扫描的条码
	/**
	 * Latest coordinate from a location message; it is null until the first fix arrives, and the
	 * binding waits for that.
	 */
	private String locationResult;// 坐标
	/**
	 * Wait dialog created by GetGPSLocateResult; most handler messages dismiss it.
	 */
	private ProgressDialog dialog;
	/**
	 * Loop flag for the polling thread and one-shot gate for binding. It is set true on each scan
	 * result and cleared by the first bind, the back key, or onDestroy.
	 */
	boolean IsSart = true;
	int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView and setFeatureInt after it, or
		// Android rejects the feature or ignores the custom title bar.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.quyang);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		ExitAppUtil.getInstance().add(this);
		// initView has to run first because loadData, ItemLongClick and StartLocation use the list
		// view and helpers it creates.
		initView();
		loadData();
		bindGPSReceiver();// 绑定广播
		ItemLongClick();
		StartLocation();
	}

	/**
	 * 更新本地数据库
	 */
	public void Update() {
		// Writes a fixed barcode, coordinate, time, UpState "0" and State "10" to three rows
		// picked by fixed Ids, and logs each update count (0 when no row has that Id).
		DbHelper dbHelper = new DbHelper(OfflineQuYang.this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues val1 = new ContentValues();
		val1.put("Barcode", "20150720-001");
		val1.put("QyLocate", "117.1001,36.1001");
		val1.put("QyLocateDateTime", "2015-07-20 16:43:50");
		val1.put("QyRen", SharedUtil.getMessage("LoginInfo", "Uid"));
		val1.put("UpState", "0");
		val1.put("State", "10");
		int result1 = db.update("Sgms_SgzlJyOffline", val1, "Id=?",
				new String[] { "0f84bb98-0ca2-4a5d-86eb-676c75fc09b2" });
		Log.i("dbtest", "result1--->>" + result1);

		ContentValues val2 = new ContentValues();
		val2.put("Barcode", "20150720-002");
		val2.put("QyLocate", "117.1002,36.1002");
		val2.put("QyLocateDateTime", "2015-07-20 16:45:50");
		val2.put("QyRen", SharedUtil.getMessage("LoginInfo", "Uid"));
		val2.put("UpState", "0");
		val2.put("State", "10");
		int result2 = db.update("Sgms_SgzlJyOffline", val2, "Id=?",
				new String[] { "a70d9b80-3741-4fe4-95de-b69c7f2f2e76" });
		Log.i("dbtest", "result2--->>" + result2);

		ContentValues val3 = new ContentValues();
		val3.put("Barcode", "20150720-003");
		val3.put("QyLocate", "117.1003,36.1003");
		val3.put("QyLocateDateTime", "2015-07-20 16:50:50");
		val3.put("QyRen", SharedUtil.getMessage("LoginInfo", "Uid"));
		val3.put("UpState", "0");
		val3.put("State", "10");
		int result3 = db.update("Sgms_SgzlJyOffline", val3, "Id=?",
				new String[] { "35d07638-01b8-49b0-9a23-752e21b44bdf" });
		Log.i("dbtest", "result3--->>" + result3);
	}

	private void initView() {
		// mHandler is a field initializer, so it already exists here, and it handles the
		// LOCATIONRESULT messages that fill locationResult.
		locationUtil = new LocationUtil(OfflineQuYang.this, mHandler);
		OfflineWorkMs = new OfflineWorkMs(OfflineQuYang.this);
		sharedUtil = new SharedUtil();
		// Login Uid from shared preferences; it filters the list and is stored on every saved row.
		Uid = SharedUtil.getMessage("LoginInfo", "Uid");

		lv = (ListView) findViewById(R.id.list_quyang);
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
	}

	/**
	 * 加载数据
	 */
	public void loadData() {
		// Each returned map needs an "Id" key for the long press, plus the nine keys shown below.
		list = OfflineWorkMs.QueryByCondition("State='10' and Uid='" + Uid
				+ "' ", "1");

		// The nine keys map in order to the nine text views, for example "Code" to txtFiledvalue1
		// and "ImageInfo" to txtFiledvalue9. Since a fresh adapter wraps the fresh list, a
		// long-press position always indexes the list on screen.
		mSimpleAdapter = new SimpleAdapter(OfflineQuYang.this, list,
				R.layout.quyang_item, new String[] { "Code", "ProName",
						"ThingSubName", "WtYpInfo", "DetectCaseName",
						"ProSgBw", "JyData", "BarcodeInfo", "ImageInfo" },
				new int[] { R.id.txtFiledvalue1, R.id.txtFiledvalue2,
						R.id.txtFiledvalue3, R.id.txtFiledvalue4,
						R.id.txtFiledvalue5, R.id.txtFiledvalue6,
						R.id.txtFiledvalue7, R.id.txtFiledvalue8,
						R.id.txtFiledvalue9 });

		lv.setAdapter(mSimpleAdapter);
		mSimpleAdapter.notifyDataSetChanged();
	}

	/**
	 * 打开定位
	 */
	public void StartLocation() {
		// If GPS is off at creation, this call starts no updates.
		if (locationUtil.IsOpenGps()) {
			locationUtil.StartLocation();
		}
	}

	/**
	 * 长按监听
	 */
	private void ItemLongClick() {
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the tapped position in the same list the adapter shows.
				SampleLedgerId = list.get(arg2).get("Id");
				String[] arrayOperate = { "条码绑定", "图像采集" };
				Dialog dialog = new AlertDialog.Builder(OfflineQuYang.this)
						.setCancelable(false)
						.setTitle("取样管理")
						.setItems(arrayOperate,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// The index follows arrayOperate: 0 is barcode binding, 1
										// is image capture.
										switch (which) {
										case 0:// 扫描条码，绑定条码
											StartLocateAndScan();
											break;
										case 1:// 采集
											StartCamera();
											break;
										default:
											break;
										}
									}
								})

						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();

				dialog.show();
				// Returning true consumes the long press so no ordinary click also fires.
				return true;
			}
		});
	}

	/**
	 * 开启定位和扫描条码
	 */
	public void StartLocateAndScan() {
		// Scanning is only offered with GPS on. The settings screen is started with request code
		// 0, which onActivityResult ignores, so the user must long-press again afterwards.
		if (!locationUtil.IsOpenGps()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					OfflineQuYang.this);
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
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(intent, 0);
						}
					});
			builder.create().show();
		} else {
			// 调用扫描条码
			ScanBarCode();
		}
	}

	/**
	 * 跳转到扫描条码的activity 用于条码绑定
	 */
	public void ScanBarCode() {
		Intent openCameraIntent = new Intent(OfflineQuYang.this,
				CaptureActivity.class);
		// The scan comes back in onActivityResult under REQUEST_SCAN.
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);

	}

	/**
	 * 跳转到拍照
	 */
	public void StartCamera() {
		// 定义图片存放的位置
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			// 定义图片的名字
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/sjsm";
			// When external storage is not mounted, nothing is created and no camera opens.
			File imageDir = new File(saveDir);
			if (!imageDir.exists()) {
				imageDir.mkdir();
			}
			Date date = new Date();
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyyMMddHHmmssSSS");
			// The pattern gives a 17-digit millisecond timestamp name plus ".jpg".
			imageFile = new File(saveDir, sdf.format(date) + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera writes the full image to this file instead of returning
			// a thumbnail in the intent, which is why the result handler reads imageFile.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, Constant.REQUEST_CAMERA);
		}
	}

	/**
	 * 实现压缩上传的图片
	 */
	public File getCompressImg() {
		// newFile has the same path as imageFile, so the compressed JPEG (quality 100) overwrites
		// the original. On an exception the trace is printed and the file is still returned.
		File newFile = new File(imageFile.getPath());
		if (imageFile != null && imageFile.exists()) {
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
		return newFile;
	}

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread even for ticks posted by
	 * the polling thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message except the once-a-second poll tick 16 and the location updates 32
			// closes the wait dialog, so a toast or an alert ends the wait; 16 and 32 must not, or
			// the dialog would vanish before the tick submits.
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(OfflineQuYang.this, String.valueOf(msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			case Constant.LOCATIONRESULT:// 获取GPS坐标
				Bundle data = msg.getData();
				// Each update overwrites the previous value; the binding uses whichever arrived
				// last.
				locationResult = data.getString("location");// 返回经纬度信息
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(
						OfflineQuYang.this);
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
			case Constant.GETGPSRESULT:
				// Ticks may already be queued when the first fix arrives; clearing IsSart here
				// makes only the first one bind and also ends the thread's loop.
				if (locationResult != null && IsSart) {
					IsSart = false;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					UpdateLocateAndBarcode();// 绑定
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 等待GPS坐标对话框Key监听事件
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back on the wait dialog clears IsSart, which ends polling so no later bind happens;
			// returning false leaves normal key handling in place.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart = false;
				dialog.dismiss();
			}
			return false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Constant.REQUEST_CAMERA:// 图像采集
			if (resultCode == Activity.RESULT_OK && imageFile != null) {
				BitmapFactory.Options op = new BitmapFactory.Options();
				// inSampleSize表示缩略图大小为原始图片的几分之一，若该值为3，则取出的缩略图的宽和高都是原始图片的1/3，图片大小就为原始大小的1/9
				op.inSampleSize = 12;
				Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(), op);
				FileOutputStream b = null;
				try {
					// Decoding finishes before this stream truncates the full-size file, which is
					// then replaced by the small bitmap at quality 80.
					b = new FileOutputStream(imageFile.getPath());
					if (pic != null) {
						// 将图片压缩到流中
						// 设置 JPG的压缩比例
						// 压缩流
						pic.compress(Bitmap.CompressFormat.JPEG, 80, b);
					}
					b.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (imageFile != null && imageFile.exists()) {
					// 插入附件数据
					ContentValues attVal = new ContentValues();
					// A fresh random Id per capture, so repeated photos for one row give separate
					// attachment rows.
					attVal.put("Id", UUID.randomUUID().toString());
					attVal.put("SampleLedgerId", SampleLedgerId);
					attVal.put("Source", "1");// 来源为采集
					attVal.put("FileNote", "取样采集");
					attVal.put("FileName", imageFile.getName());
					attVal.put("FileType", "jpg");
					attVal.put("FilePath", imageFile.getPath());
					attVal.put("UpState", "0");
					attVal.put("Uid", Uid);
					// The list is reloaded only when the insert reports success.
					boolean flag = OfflineWorkMs.InsertAttFile(attVal);
					Message msg = new Message();
					msg.what = Constant.SHOWMESSAGE;// 图片采集

					if (flag) {
						loadData();
						msg.obj = "采集成功！";

					} else {
						msg.obj = "采集失败！";
					}
					// Shown through the handler; SHOWMESSAGE also dismisses any open wait dialog.
					mHandler.sendMessage(msg);
				}
			}
			break;
		case Constant.REQUEST_SCAN:// 条码绑定
			if (resultCode == Activity.RESULT_OK) {
				// 扫出来的二维码
				scanResult = data.getExtras().getString("result");
				if (scanResult.length() > 0) {
					// Re-arms the flag, which a previous bind or back key left false, before the
					// polling thread starts.
					IsSart = true;
					// 获取位置信息
					GetGPSLocateResult();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 获取坐标
	 */
	public void GetGPSLocateResult() {
		// The dialog field is replaced on each call, and the handler dismisses whichever one is
		// current.
		dialog = ProgressDialog.show(OfflineQuYang.this, "系统提示", "正在获取GPS坐标...");
		dialog.setOnKeyListener(onKeyListener);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// IsSart is read once per second, so after it clears, at most one more tick is
				// posted.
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
			}
		}).start();
	}

	/**
	 * 绑定条码和坐标
	 */
	public void UpdateLocateAndBarcode() {
		Message msg = new Message();
		msg.what = Constant.SHOWMESSAGE;
		ContentValues val = new ContentValues();
		// The row is picked by the long-pressed Id and saved with the scan, the coordinate and the
		// same Uid as owner and sampler.
		val.put("Id", SampleLedgerId);
		val.put("Uid", Uid);
		val.put("Barcode", scanResult);
		val.put("QyLocate", locationResult);
		val.put("QyRen", Uid);
		Date date = new Date();
		// Local time when the binding is saved, not when the fix arrived.
		SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		val.put("QyLocateDateTime", ft.format(date));
		boolean flag = OfflineWorkMs.SaveMainInfo(val);
		if (flag) {
			msg.obj = "绑定成功！";
			// Runs on the UI thread via the handler, so rebuilding the adapter here is allowed.
			loadData();
		} else {
			msg.obj = "绑定失败！";
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * 绑定广播接收GPS
	 */
	public void bindGPSReceiver() {
		// The receiver gets mHandler and listens for location provider changes.
		gpsReceiver = new GPSReceiver(mHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(gpsReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销广播
		unregisterReceiver(gpsReceiver);
		// 停止定位
		locationUtil.StopLocation();
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}
}
