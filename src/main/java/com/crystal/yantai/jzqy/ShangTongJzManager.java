/*
 * Shows a paged list of witness records fetched from a server for the logged-in user and
 * organisation. A long press on a row offers three actions: a barcode-plus-GPS witness submission,
 * a detail page, or a photo to take and upload. Background threads fetch or submit, then post
 * Messages to mHandler, which closes progress dialogs, rebuilds or extends the list, shows toasts
 * and stores location fixes. getListData fills tempList and advances CurrentPage, and the handler
 * then copies tempList into list, which backs the adapter. The witness flow runs in order: scan,
 * match the row's barcode, poll each second until a location is known, then submit both.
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
 * 商砼见证管理
 */
public class ShangTongJzManager extends Activity implements
		PullToRefreshLayout.OnRefreshListener {
	/**
	 * Rows backing the adapter; it is mutated only inside mHandler, by copying tempList into it.
	 */
	private List<Map<String, String>> list;
	/**
	 * Rows from the latest getListData call, replaced at the start of each call, so a failed fetch
	 * leaves it empty.
	 */
	private List<Map<String, String>> tempList;
	private SimpleAdapter mSimpleAdapter;
	private ProgressDialog dialog;
	private ListView lv;
	private TextView txtTitle;
	private Button backBtn;
	private LocationUtil locationUtil;
	/**
	 * Id of the last long-pressed row, used by the detail page, the photo upload and the location
	 * submission.
	 */
	private String SampleLedgerId;
	/**
	 * Camera output file chosen by StartCamera and read back in onActivityResult.
	 */
	private File imageFile;
	private UploadImageThread mUploadImageThread;
	/** 当前页*/
	private int CurrentPage=1;
	/**
	 * Keeps the GPS polling loop running; it is cleared once a fix is consumed, when back is
	 * pressed on the wait dialog, or on destroy.
	 */
	boolean IsSart = true;
	private String scanResult;
	/**
	 * Latest location string from a LOCATIONRESULT message; while it is null, each poll tick does
	 * nothing.
	 */
	private String locationResult;
	/**
	 * Barcode of the last long-pressed row; a scan must equal it before any location is submitted.
	 */
	private String Barcode;
	/**
	 * User id read in getListData and sent later with the location submission.
	 */
	private String UserId;
	private PullToRefreshLayout pullToRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 请求自定义标题栏
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.shangtongjz);
		// 这一点必须在setContentView之后
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.customtitlebar);
		// Registers this activity with ExitAppUtil.
		ExitAppUtil.getInstance().add(this);
		// penaltyLog only logs disk or network access on the main thread; it does not stop it.
		StrictMode.ThreadPolicy poly = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(poly);
		// LocationUtil receives mHandler, and mHandler is the only handler here that reads
		// LOCATIONRESULT.
		locationUtil = new LocationUtil(this,mHandler);
		// initView must run first because ItemLongClick and the handler use lv and list.
		initView();
		ItemLongClick();
		loadData();
		StartLocation();
	}

	private void initView() {
		lv = (ListView) this.findViewById(R.id.list_jianzheng);
		list = new ArrayList<Map<String, String>>();
		txtTitle = (TextView) this.findViewById(R.id.title_text);
		txtTitle.setText("见证管理");
		backBtn = (Button) this.findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pullToRefreshLayout = (PullToRefreshLayout)findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);
	}

	

	/**启动定位*/
	public void StartLocation(){
		// Tracking starts only if GPS is already on; otherwise StartLocateAndScan asks the user to
		// enable it.
		if(locationUtil.IsOpenGps()){
			locationUtil.StartLocation();
		}
	}
	
	/* 初始化数据 */
	public void loadData() {
		// The handler dismisses this dialog when BINDLISTVIEW or a toast message arrives.
		dialog = ProgressDialog.show(this, "系统提示", "正在加载中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 8 is posted whatever the result, so the adapter exists for a later pull.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
	}
	/** 刷新第一页数据*/
	public void refresh(){
		// Runs getListData on the calling thread, so callers run it off the main thread. For
		// example, a result of 0 leaves page 1 in tempList and CurrentPage at 2; a result of 3
		// posts nothing.
		CurrentPage=1;
        int resultCode=getListData();
		if(resultCode==0){
			Message message=new Message();
			message.what=Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}else if(resultCode==2){
			Message message=new Message();
			message.what=Constant.BINDLISTVIEW;
			mHandler.sendMessage(message);
		}
	}

	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Action 64 (load more) keeps the current page and rows. Every other action
				// restarts from page 1, whose rows replace the list in the handler.
				if(action !=Constant.LOADMORE){
					CurrentPage=1;
				}
				Message message = new Message();
				message.what = action;
				// Maps getListData codes into message.obj for refreshFinish or loadmoreFinish: 0
				// stays 0, 2 stays 2, and 3 becomes 1.
				int resultCode = getListData();
				if (resultCode == 0) {
					message.obj=0;
				}else if(resultCode==1 || resultCode==3){
					message.obj=1;
				}else if(resultCode==2){
					message.obj=2;
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Returns 0 when rows arrive, 2 on an empty page, and 3 on network, server or parse failure.
	 * Every failure also posts a toast.
	 */
	public int getListData() {
		tempList = new ArrayList<Map<String, String>>();
		String resultData = "";
		//0 请求成功，需要继续做操作 ,2 表示请求成功返回无数据 ,3 请求错误或异常不需要操作 
		int resultcode = 3; 
		// One toast message is shared by all failure paths, and each path sends it at most once.
		Message msg = new Message();
		msg.what = Constant.SHOWTOAST;
		try {
			String UserId = SharedUtil.getMessage("LoginInfo", "Uid");
			String OrgId = SharedUtil.getMessage("LoginInfo", "OrgId");
			String OrgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
			// The request body is built by concatenating the three stored login values into a JSON
			// string.
			resultData = "{\"Uid\":\"" + UserId + "\",\"OrgId\":\""
					+ OrgId + "\",\"OrgType\":\"" + OrgType + "\"}";
			this.UserId = UserId;
			RequestUtil requestUtil = new RequestUtil(this);
			// The reply is the text "NetError", the text "null", or a JSON object.
			resultData = requestUtil.GetJianZhengList(resultData, "", String.valueOf(CurrentPage));
			if (resultData.equals("NetError")) {
				msg.obj = "请检查网络！";
				mHandler.sendMessage(msg);
			} else if (resultData.equals("null")) {
				msg.obj = "请求失败！";
				mHandler.sendMessage(msg);
			} else {
				JSONObject jsonObject = new JSONObject(resultData);

				// ReturnType "1" means success; any other value shows the server's ReturnMessage.
				String resultType = jsonObject.getString("ReturnType");
				if (resultType.equals("1")) {
					JSONObject jdata = jsonObject.getJSONObject("ReturnData");
					JSONArray jArrData = jdata.getJSONArray("Rows");
					if (jArrData.length() != 0) {
						for (int i = 0; i < jArrData.length(); i++) {
							JSONObject resultDataBean = jArrData.getJSONObject(i);

							Map<String, String> mapRead = new HashMap<String, String>();
							mapRead.put("Code", resultDataBean.getString("Code"));
							mapRead.put("ProName", resultDataBean.getString("ProName"));
							mapRead.put("ThingSubName", resultDataBean.getString("ThingSubName"));
							mapRead.put("Xxjd", resultDataBean.getString("Xxjd"));
							mapRead.put("Id", resultDataBean.getString("Id"));
							mapRead.put("SgzlJy", resultDataBean.getString("SgzlJy"));
							mapRead.put("IsNeedCm", resultDataBean.getString("IsNeedCm"));
							mapRead.put("IsCheckImg", resultDataBean.getString("IsCheckImg"));
							mapRead.put("IsSpecial", resultDataBean.getString("IsSpecial"));
							mapRead.put("Barcode", resultDataBean.getString("Barcode"));
							// The barcode is stored a second time under its own key so the adapter
							// can bind it to the eighth text field.
							mapRead.put("BarcodeInfo", resultDataBean.getString("Barcode"));
							mapRead.put("JzLocate", resultDataBean.getString("JzLocate"));
							mapRead.put("StLocate", resultDataBean.getString("StLocate"));
							mapRead.put("WtYpInfo", resultDataBean.getString("WtYpInfo"));
							mapRead.put("DetectCaseName", resultDataBean.getString("DetectCaseName"));
							mapRead.put("ProSgBw", resultDataBean.getString("ProSgBw"));
							mapRead.put("JyData", resultDataBean.getString("JyData"));
							String isZj="";
							// org.json's getString turns a JSON null into the text "null", so a
							// null StLocate gives "未见证".
							if (resultDataBean.getString("StLocate").equals("null")) {
								isZj="未见证";
							}else {
								isZj="已见证";
							}
							mapRead.put("LocateInfo",isZj);
							// A StAttNum of "0" shows "未采集"; any other count shows "已采集".
							String isCJ = resultDataBean.getString("StAttNum").equals("0") ? "未采集" : "已采集";
							mapRead.put("ImageInfo",isCJ);
							tempList.add(mapRead);
						}
						resultcode=0;
						// The page advances only after a non-empty page. For example, page 1 with
						// rows sets CurrentPage to 2, so the next load-more asks for page 2.
						CurrentPage++;
					} else {
						msg.obj = "无数据";

						mHandler.sendMessage(msg);
						resultcode=2;
					}
				} else {
					msg.obj = jsonObject.getString("ReturnMessage");
					mHandler.sendMessage(msg);
				}
			}
		} catch (Exception e) {
			// Any exception, such as a missing key, keeps code 3 and shows the exception message.
			e.printStackTrace();
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
		}
		return resultcode;
	}

	/**
	 * 列表长按事件
	 */
	private void ItemLongClick() {
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The position indexes list, which is the adapter's backing list.
				SampleLedgerId = list.get(arg2).get("Id");
				Barcode=list.get(arg2).get("Barcode");
				String[] items = { "试样见证", "试样信息","图像采集" };
				// The dialog is not cancelable, so only an item or the cancel button closes it.
				Dialog dialog = new AlertDialog.Builder(ShangTongJzManager.this)
						.setCancelable(false)
						.setTitle("商砼见证管理")
						.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									//试样见证
									StartLocateAndScan();
									break;
								case 1:
									Intent intent = new Intent();
									Bundle bundle=new Bundle();
									bundle.putString("Id", SampleLedgerId);
									intent.setClass(ShangTongJzManager.this, DetailWebView.class);
									intent.putExtras(bundle);
									startActivity(intent);
									break;
									case 2 :
										StartCamera();
									break;
								default:
									break;
								}
							}

							
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				dialog.show();
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
	}
	/**
	 * 开始定位及扫描
	 */
	public void StartLocateAndScan() {
		// Without GPS, the user is sent to location settings and scanning does not start; the row
		// must be long-pressed again.
		if (!locationUtil.IsOpenGps()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提高定位的精确度");
			builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 0);
				}
			});
			builder.create().show();
		} else {
			// GPS已开启
			ScanBarCode();
		}
	}
	/**扫描条形码*/
	public void ScanBarCode(){
		Intent openCameraIntent = new Intent(ShangTongJzManager.this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
	}
	/**启动摄像头*/
	public void StartCamera() {

        // Nothing happens when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path= Environment.getExternalStorageDirectory() + "/test";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();// 创建文件夹
            }
            // The file name is fixed, so each capture overwrites the previous one.
            this.imageFile = new File(path, "sjsm.jpg");

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(imageFile));
            this.startActivityForResult(intent, Constant.REQUEST_CAMERA);
        }
    }
	/**获取压缩过的图片*/
	public File getCompressImg(){
		// Returns this path whether or not compression ran, so callers should check that it
		// exists.
		File compressFile=new File(Environment.getExternalStorageDirectory()+"/test/"+"new.jpg");
		if(this.imageFile != null && imageFile.exists()) {
			String SrcPath = this.imageFile.getPath();
			CompressImgUtil compressImgUtil=new CompressImgUtil();
			Bitmap bitmap=compressImgUtil.getimage(SrcPath);
			FileOutputStream b =null;
			try {
				b=new FileOutputStream(compressFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);
				b.flush();
				b.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return compressFile;
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case Constant.REQUEST_CAMERA:
			if(resultCode== Activity.RESULT_OK && imageFile != null) {
				FileOutputStream b = null;
				BitmapFactory.Options options = new BitmapFactory.Options();  
                // A sample size of 4 decodes at a quarter of the width and height. For example,
                // 4000x3000 becomes 1000x750, which is rewritten in place at quality 60.
                options.inSampleSize = 4;
                Bitmap bitmap = BitmapFactory.decodeFile(this.imageFile.getPath(),options);
                try {
                    b = new FileOutputStream(this.imageFile.getPath());
                    if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, b);
                    }
                    b.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (this.imageFile != null && imageFile.exists()) {
					Map<String, String> param=new HashMap<String, String>();
					// Source "3" is the same value that UpdateBarcodeAndLocate sends for this
					// screen.
					param.put("Source", "3");
					param.put("SampleLedgerId",SampleLedgerId);
					// The listener's toast message dismisses this dialog through the handler.
					dialog = ProgressDialog.show(this, "系统提示", "正在上传...");
					mUploadImageThread=new UploadImageThread(this, imageFile,param);
					mUploadImageThread.setUploadImageListener(new UploadImageThread.UploadImageListener() {

						@Override
						public void uploadImageSuccess() {
							// Page 1 is reloaded before the success toast so the list shows the
							// new photo status.
							refresh();
							Message msg=new Message();
							msg.what=Constant.SHOWTOAST;
							msg.obj="图片上传成功！";
							mHandler.sendMessage(msg);
						}

						@Override
						public void uploadImageFail() {
							Message msg=new Message();
							msg.what=Constant.SHOWTOAST;
							msg.obj="图片上传失败！";
							mHandler.sendMessage(msg);
						}
					});
					mUploadImageThread.start();
				}
			}
			break;

			case Constant.REQUEST_SCAN: {
				if (resultCode == Activity.RESULT_OK) {
					Bundle b = intent.getExtras();
					scanResult = b.getString("result");
					// A scan that differs from the row's barcode only shows a toast, and no
					// location is fetched.
					if(!Barcode.equals(scanResult)){
						Message msg=new Message();
						msg.what=Constant.SHOWTOAST;
						msg.obj="见证条码与取样条码不符！";
						mHandler.sendMessage(msg);
					}else {
						if (scanResult.length() > 0) {
							Toast.makeText(this,
									"条码信息：" + scanResult,
									Toast.LENGTH_LONG).show();
							// IsSart must be true before polling starts, or the loop would exit at
							// once.
							IsSart = true;
							GetGPSLocateResult();
						}
					}
				}

				break;
			}
		}
	}
	/**获取GPS定位结果*/
	public void GetGPSLocateResult(){
		dialog=ProgressDialog.show(this, "系统提示", "正在获取GPS坐标...");
		// Pressing back on this dialog clears IsSart, which ends the polling thread.
		dialog.setOnKeyListener(onKeyListener);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 获取位置之前每秒检查一次位置信息
				while (IsSart) {
					try {
						Thread.sleep(1000);
						Message msg=new Message();
						msg.what=Constant.GETGPSRESULT;
						mHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void BindListView() {
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The 16 poll tick arrives once a second and the 32 location updates with each fix, so
			// both are excluded here; otherwise they would close the "getting GPS" dialog before
			// the tick submits. Every other message closes whatever progress dialog is showing.
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT && dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(ShangTongJzManager.this, String.valueOf(msg.obj),
						Toast.LENGTH_SHORT).show();
				break;
			case Constant.BINDLISTVIEW:
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter = new SimpleAdapter(ShangTongJzManager.this, list,
						R.layout.jianzheng_item, new String[] {"Code","ProName","ThingSubName", "WtYpInfo","DetectCaseName","ProSgBw","JyData",
						"BarcodeInfo", "ImageInfo","LocateInfo"}, new int[] { R.id.txtFiledvalue1,R.id.txtFiledvalue2,R.id.txtFiledvalue3,R.id.txtFiledvalue4,
						R.id.txtFiledvalue5,R.id.txtFiledvalue6,R.id.txtFiledvalue7,R.id.txtFiledvalue8,R.id.txtFiledvalue9,R.id.txtFiledvalue10});

				lv.setAdapter(mSimpleAdapter);
				mSimpleAdapter.notifyDataSetChanged();
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(ShangTongJzManager.this);
				mBuilder.setTitle("系统提示");
				mBuilder.setMessage(String.valueOf(msg.obj));
				mBuilder.setPositiveButton("确定", new NeedTouchListener());
				AlertDialog mDialog = mBuilder.create();
				mDialog.show();
				break;
			case Constant.GETGPSRESULT:
				if(locationResult != null){
					if(IsSart){
						// IsSart is cleared before submitting, so ticks already queued cannot
						// submit a second time, and the loop stops.
						IsSart = false;
						if(dialog.isShowing()){dialog.dismiss();}
						UpdateBarcodeAndLocate();
					}
				}
				break;
			case Constant.LOCATIONRESULT:
				//定位结果
				Bundle data = msg.getData();
				// Each new fix overwrites the previous one, so the submission uses the most
				// recent.
				locationResult = data.getString("location");
				break;
			case Constant.LOADMORE:
				/*加载更多*/

				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				// obj is the Integer set in loadDataByAction.
				pullToRefreshLayout.loadmoreFinish((Integer) msg.obj);
				break;
			case Constant.REFRESHDATA:
				// A pull-to-refresh replaces all rows with page 1.
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish((Integer) msg.obj);
				break;
			default:
				break;
			}
		};
	};
	
	private class NeedTouchListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// BUTTON1 is the older constant for the positive button, the only button these dialogs
			// set.
			case DialogInterface.BUTTON1:
				dialog.dismiss();
				break;
			}
		}
	}
	
	/**上传条形码位置信息*/
	public void UpdateBarcodeAndLocate(){
		dialog = ProgressDialog.show(this, "系统提示", "正在提交...");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(ShangTongJzManager.this);
				try {
					// Sends "3", the row id, the scanned barcode, the location text and the user
					// id from the last list fetch.
					String resultData = requestUtil.UpdateBarcodeLocate("3",
							SampleLedgerId, scanResult, locationResult,UserId);
					if (resultData.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else if (resultData.equals("null")) {
						msg.what = Constant.SHOWMESSAGE;
						// A "null" reply shows the coordinates in a dialog so the user can see
						// what was sent.
						msg.obj = "提交失败\r\n当前坐标为：" + locationResult;
						mHandler.sendMessage(msg);
					} else {
						JSONObject jsonObject = new JSONObject(resultData);
						String resultType = jsonObject.getString("ReturnType");
						if (resultType.equals("1")) {
							// The list is reloaded synchronously before the success dialog so the
							// row shows its new status.
							refresh();
							msg.what = Constant.SHOWMESSAGE;
							msg.obj="定位成功！";
							mHandler.sendMessage(msg);
						} else {
							msg.what = Constant.SHOWMESSAGE;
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
	
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart = false;
				dialog.dismiss();
			}
			// Returning false lets the dialog's default key handling run as well.
			return false;
		}
	};

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		locationUtil.StopLocation();
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}
	/**利用反射设置对话框的显示状态*/
	public void IsCloseDialog(DialogInterface dialog, boolean isClose){
		try{
			// Writes the private mShowing flag declared in the superclass of the dialog's class;
			// any failure is only printed.
			Field field=dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, isClose);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 下拉刷新
	 * @param pullToRefreshLayout
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Reloads from page 1 and replaces the rows.
		loadDataByAction(Constant.REFRESHDATA);
	}

	/**
	 * 底部自动加载数据
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Fetches CurrentPage and appends the rows.
		loadDataByAction(Constant.LOADMORE);
	}
}
