/*
 * Loads a paged list of sample records from the server and lets the user, for each record, either
 * submit a scanned barcode with a GPS fix or upload a photo. Worker threads fetch pages through
 * RequestUtil into tempList and post messages to mHandler. On the UI thread, mHandler copies those
 * rows into list and drives the adapter, the pull-to-refresh results and the progress dialogs.
 * State passes between steps in fields: openMenu stores the record's Id and Barcode, the scan
 * result and the cached location feed the submission, and imageFile feeds the upload. The first
 * load must be bound before any pull or load more, because those only update the adapter that
 * binding creates.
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

public class XianChangYangHu extends Activity implements PullToRefreshLayout.OnRefreshListener {
	
	private PullToRefreshLayout pullToRefreshLayout;
	private ListView lv;
	/**
	 * Backs the adapter and is only touched in mHandler, where it is cleared, refilled or appended
	 * from tempList.
	 */
	private List<Map<String, String>> list;
	private SimpleAdapter mSimpleAdapter;
	private TextView txtTitle;
	private Button backBtn;
	private LocationUtil locationUtil;
	private ProgressDialog dialog;
	/**
	 * The fixed capture target set in StartCamera; onActivityResult shrinks it and uploads it, so
	 * each photo overwrites the previous one.
	 */
	private File imageFile;
	private UploadImageThread mUploadImageThread;
	/**
	 * The login Uid, set by getListData and sent with each location submission, so a list load has
	 * to run before any submission.
	 */
	private String UserId;
	/**
	 * SampleLedgerId and Barcode come from the record chosen in the last openMenu and are read
	 * later in onActivityResult and UpdateBarcodeAndLocate.
	 */
	private String SampleLedgerId;
	/**
	 * The next page to request: reset to 1 on refresh and advanced by getListData only after a
	 * page that had rows.
	 */
	private int CurrentPage = 1;
	private String scanResult;
	/**
	 * The last location sent through LOCATIONRESULT. It is never cleared, so once any fix has
	 * arrived, a later GPS wait ends on its first tick.
	 */
	private String locationResult;
	private String Barcode;
	/**
	 * Rows of the latest fetch, built on a worker thread and copied into list by the handler.
	 */
	private List<Map<String, String>> tempList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView and its layout set
		// after it; requesting it after the content is set throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);		
		setContentView(R.layout.xianchangyanghu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);	
		ExitAppUtil.getInstance().add(this);
		// Only logs disk and network access on the main thread, so the synchronous refresh calls
		// still run.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		.detectDiskReads()
		.detectDiskWrites()
		.detectNetwork()   // or .detectAll() for all detectable problems
		.penaltyLog()
		.build());		
		// LocationUtil gets mHandler, and its LOCATIONRESULT case caches the "location" string of
		// each message in locationResult.
		locationUtil = new LocationUtil(XianChangYangHu.this,mHandler);
		// initView creates list, which the BINDLISTVIEW case fills, so it has to run before
		// loadData.
		initView();
		loadData();
		StartLocation();
	}
	
	private void initView(){
		lv = (ListView)findViewById(R.id.list_xianchangyanghu);	
		list = new ArrayList<Map<String, String>>();
		txtTitle = (TextView) findViewById(R.id.title_text);
		txtTitle.setText("现场养护");
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				XianChangYangHu.this.finish();
			}
		});
		
		pullToRefreshLayout=(PullToRefreshLayout)findViewById(R.id.refresh_view);
		pullToRefreshLayout.setOnRefreshListener(this);
	}
	
	/**
	 * When GPS is off nothing is started here, and locationResult keeps whatever value it had.
	 */
	public void StartLocation(){
		if (locationUtil.IsOpenGps()) {			
			locationUtil.StartLocation();
		}
	}	

	public void loadData(){
		// The handler dismisses this when the BINDLISTVIEW message or a failure toast arrives,
		// since every message other than the two GPS codes closes it.
		dialog = ProgressDialog.show(XianChangYangHu.this, "系统提示", "正在加载中...");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 8 is posted whatever the result, so the adapter exists for a later pull.
				getListData();
				Message msg = new Message();
				msg.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(msg);
			}
		}).start();	
	}
	
	/**
	 * Reloads page 1 synchronously on the calling thread after an upload or a submission. A full
	 * or empty page posts BINDLISTVIEW, and an empty page clears the list. A failure posts nothing
	 * more than getListData's toast, so the list stays as it was.
	 */
	public void refresh(){
		CurrentPage = 1;
		int ReturnCode = getListData();
		if (ReturnCode == 0) {
			Message msg = new Message();
			msg.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(msg);
		} else if (ReturnCode == 2) {
			Message msg = new Message();
			msg.what = Constant.BINDLISTVIEW;
			mHandler.sendMessage(msg);
		}	
	}
	
	// action: 4096 = pull to refresh, 64 = load more
	public void loadDataByAction(final int action){
		// Maps getListData's code to the value the handler passes to refreshFinish or
		// loadmoreFinish: 0 for rows, 2 for an empty page and 1 for a failure. Because getListData
		// returns only 0, 2 or 3, obj is always set, which the handler's Integer cast relies on.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Every action except LOADMORE restarts at page 1. Load more keeps CurrentPage,
				// which getListData has already moved past the last page that had rows.
				if (action != Constant.LOADMORE) {
					CurrentPage = 1;
				}				
				Message msg = new Message();
				msg.what = action;
				int ReturnCode = getListData();
				if (ReturnCode == 0) {
					msg.obj = 0;
				}else if (ReturnCode == 1 || ReturnCode == 3) {
					msg.obj = 1;
				} else if (ReturnCode == 2) {
					msg.obj = 2;
				}
				mHandler.sendMessage(msg);				
			}
		}).start();	
	}
	
	/**
	 * Returns 0 when rows were read, 2 on an empty page and 3 on any failure. Rows go into a fresh
	 * tempList, and the handler puts them in list. CurrentPage moves on only when a page had
	 * rows, so loading more after the last page asks for the same page again. Every failure also
	 * posts a toast (what=2).
	 */
	public int getListData(){
		// Starts as a failure, so any path that never reaches a success assignment reports 3.
		int ReturnCode = 3;
		// A new list on each call, so the handler never sees rows from an earlier fetch. Rows
		// added before an exception stay in it.
		tempList = new ArrayList<Map<String, String>>();
		// One SHOWTOAST message is shared by every error path, and each path sends it at most once
		// per call.
		Message msg 		= new Message();
		msg.what = Constant.SHOWTOAST;
		try{
			String Uid = SharedUtil.getMessage("LoginInfo", "Uid");
			String OrgId = SharedUtil.getMessage("LoginInfo", "OrgId");
			String OrgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
			// The filter for the list request; GetXianChangList gets an empty second argument and
			// the page number as text.
			String ParStr = "{\"Uid\":\""+ Uid +"\",\"OrgId\":\"" + OrgId +"\",\"OrgType\":\"" + OrgType +"\"}";
			UserId = Uid;
			RequestUtil requestUtil = new RequestUtil(this);
			String SelectListResult = requestUtil.GetXianChangList(ParStr, "", String.valueOf(CurrentPage));
			// RequestUtil reports a transport failure as the text "NetError" and another failure
			// as the text "null" instead of throwing.
			if (SelectListResult.equals("NetError")) {
				msg.obj = "请检查网络！";
				mHandler.sendMessage(msg);
				ReturnCode = 3;
			} else if (SelectListResult.equals("null")) {
				msg.obj = "请求失败！";
				mHandler.sendMessage(msg);
				ReturnCode = 3;
			} else {
				JSONObject jsonObject = new JSONObject(SelectListResult);
				// ReturnType "1" marks success; any other value is shown with the server's
				// ReturnMessage.
				String ReturnType = jsonObject.getString("ReturnType");
				if (ReturnType.equals("1")) {
					JSONObject jsonObject2 = jsonObject.getJSONObject("ReturnData");
					JSONArray jsonArray = jsonObject2.getJSONArray("Rows");
					if (jsonArray.length() != 0) {						
						// getString throws if a row lacks any of these keys, which sends control
						// to the catch with code 3 and leaves CurrentPage unchanged.
						for(int i=0;i <jsonArray.length();i++){
							JSONObject JObject = jsonArray.getJSONObject(i);
							Map<String, String> maptemplate = new HashMap<String, String>();
							maptemplate.put("Code", JObject.getString("Code"));
							maptemplate.put("ProName", JObject.getString("ProName"));
							maptemplate.put("ThingSubName", JObject.getString("ThingSubName"));
							maptemplate.put("Xxjd", JObject.getString("Xxjd"));
							maptemplate.put("Id", JObject.getString("Id"));
							maptemplate.put("SgzlJy", JObject.getString("SgzlJy"));
							maptemplate.put("Barcode", JObject.getString("Barcode"));
							//使用取样条码
							maptemplate.put("BarcodeInfo",JObject.getString("Barcode"));
							maptemplate.put("WtYpInfo", JObject.getString("WtYpInfo"));
							maptemplate.put("DetectCaseName",JObject.getString("DetectCaseName"));
							maptemplate.put("ProSgBw", JObject.getString("ProSgBw"));
							maptemplate.put("JyData", JObject.getString("JyData"));
							String LocateInfo = "";
							// org.json reads a JSON null as the text "null", so a null XcLocate
							// shows as not witnessed.
							if(JObject.getString("XcLocate").equals("null")){
								LocateInfo = "未见证";
							}else{
								LocateInfo = "已见证";
							}
							maptemplate.put("LocateInfo", LocateInfo);
							String ImageInfo = "";
							// Only the exact text "0" counts as no photo; any other count, such as
							// "3", shows as collected.
							if(JObject.getString("XcAttNum").equals("0")){
								ImageInfo = "未采集";
							}else{
								ImageInfo = "已采集";
							}
							maptemplate.put("ImageInfo", ImageInfo);
							tempList.add(maptemplate);							
						}						
						// Advanced only here; for example, after page 2 returns rows, the next
						// load more asks for page 3.
						CurrentPage++;
						ReturnCode = 0;
					}else{
						msg.obj = "无数据";
						mHandler.sendMessage(msg);
						ReturnCode = 2;
					}
				}else{
					msg.obj = jsonObject.getString("ReturnMessage");
					mHandler.sendMessage(msg);
					ReturnCode = 3;
				}
			}
		}catch(Exception ex){
			msg.obj = ex.getMessage();
			mHandler.sendMessage(msg);
			ReturnCode = 3;
		}
		return ReturnCode;
	}
	
	public void openMenu(final Map<String, String> selectItem){
		// Kept in fields because the scan and camera results arrive later in onActivityResult,
		// which needs them.
		SampleLedgerId = selectItem.get("Id");
		Barcode = selectItem.get("Barcode");
		final String[] XcCaiJiMenu = new String[] {"养护地点","图像采集"};
		// The local dialog shadows the progress dialog field. It cannot be cancelled, so only an
		// item or the Cancel button closes it: item 0 starts location and scan, item 1 the camera.
		Dialog dialog =new AlertDialog.Builder(XianChangYangHu.this)
		.setCancelable(false)
		.setTitle("现场养护")    //设置标题
		.setItems(XcCaiJiMenu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					StartLocateAndScan();					
					break;
				case 1:
					StartCamera();
					break;
				}
			}
		}).setNegativeButton("取消", 
    		new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int whichButton) {
    	            	dialog.dismiss();   //关闭alertDialog
    	            }
	    	}
               
        ).create();
		dialog.show();
	}
	
	private void ItemLongClick(){
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				openMenu(list.get(position));
				return true;
			}
		});
	}
	
	// 未开启GPS时提示设置，否则扫描条码
	public void StartLocateAndScan(){
		// With GPS off no scan starts; the positive button only opens the location settings
		// screen.
		if (!locationUtil.IsOpenGps()) {
		    AlertDialog.Builder builder =new AlertDialog.Builder(this);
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
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
				}
			});
		    builder.create().show();
		}else{
			ScanBarCode();
		}
	}

	/**
	 * The scanner's answer returns to onActivityResult under REQUEST_SCAN, with the decoded text
	 * in the "result" extra.
	 */
	public void ScanBarCode(){
		Intent openCameraIntent = new Intent(XianChangYangHu.this,CaptureActivity.class);
		startActivityForResult(openCameraIntent,Constant.REQUEST_SCAN);
	}
	
	public void StartCamera(){		
		// Without mounted external storage nothing happens, and no message is shown.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {			
			String path = Environment.getExternalStorageDirectory() + "/test";
			File file1 = new File(path);
			if (!file1.exists()) {
	        	// mkdir creates only this one directory level.
	        	file1.mkdir(); 
			}
			imageFile = new File(path, "sjsm.jpg");
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image into imageFile instead of
			// returning a thumbnail.
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(i, Constant.REQUEST_CAMERA);
		}
	}
	
	public File getCompressImg(){
		File compressFile = new File(Environment.getExternalStorageDirectory() + "/test/new.jpg");
		if (imageFile != null && imageFile.exists()) { 
			String PicOriginDiretory = imageFile.getPath();
	    	CompressImgUtil compressImgUtil = new CompressImgUtil();
	    	Bitmap bitmap = compressImgUtil.getimage(PicOriginDiretory);	    	
	    	try {
				FileOutputStream fOut = new FileOutputStream(compressFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return compressFile;
	}
	
	// 处理回调函数
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		switch(requestCode){
		case Constant.REQUEST_CAMERA:
	    	// imageFile stays null if StartCamera never found mounted storage, and then no upload
	    	// happens.
	    	if(resultCode == RESULT_OK && imageFile != null){   		
	    		BitmapFactory.Options options = new BitmapFactory.Options();
		    	// Decodes at a quarter of each side, so 4000x3000 becomes 1000x750, and the result
		    	// replaces the file in place as a quality-60 JPEG before upload.
		    	options.inSampleSize = 4;
				Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(), options);	    	
		    	FileOutputStream outStream = null;
		    	try {
					outStream = new FileOutputStream(imageFile.getPath());
					if (pic != null) {
						pic.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
					}
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
		    	}
	    		
	    		if (imageFile != null && imageFile.exists()) {
	    			Map<String, String> map = new HashMap<String, String>();
					// The record sent is the one from the last openMenu; Source "5" is the same
					// value UpdateBarcodeAndLocate sends.
					map.put("Source", "5");
					map.put("SampleLedgerId", SampleLedgerId);
					// Closed by the first message the handler gets other than the two GPS codes,
					// such as the refresh's BINDLISTVIEW or a toast.
					dialog = ProgressDialog.show(XianChangYangHu.this, "系统提示", "正在上传...");
					mUploadImageThread = new UploadImageThread(XianChangYangHu.this, imageFile, map);
					mUploadImageThread.setUploadImageListener(new UploadImageThread.UploadImageListener() {
						
						@Override
						public void uploadImageSuccess() {
							// Reloads page 1 synchronously on the thread that calls the listener,
							// before the success toast is posted.
							refresh();
		            		Message msg = new Message();
		     				msg.what = Constant.SHOWTOAST;
		     				msg.obj = "图片上传成功！";
		     				mHandler.sendMessage(msg);
						}
						
						@Override
						public void uploadImageFail() {
							Message msg = new Message();
		     				msg.what = Constant.SHOWTOAST;
		     				msg.obj = "图片上传失败！";
		     				mHandler.sendMessage(msg);
						}
					});
					mUploadImageThread.start();
	    		}
	    	}
	    	break;
		case Constant.REQUEST_SCAN:
			if(resultCode == RESULT_OK){
				scanResult = data.getExtras().getString("result");
				// The scan has to equal the Barcode of the record chosen in openMenu; otherwise
				// only a toast is shown and nothing is submitted.
				if (!Barcode.equals(scanResult)) {
					Message msg = new Message();
					msg.what = Constant.SHOWTOAST;
					msg.obj = "见证条码与取样条码不符！";
					mHandler.sendMessage(msg);
					break;
				}
				if(scanResult.length()>0){			    
				    Toast.makeText(XianChangYangHu.this, "条码信息："+scanResult,Toast.LENGTH_LONG).show();
				    if(scanResult.length()>0){	
				    	// Re-arms the polling loop, which an earlier wait or onDestroy may have
				    	// turned off.
				    	IsSart = true;
					    GetGPSLocateResult();
				    }			    
				}
			}
			break;
		}
	}
	
	/**
	 * Shared by the polling thread and the UI thread: polling runs while this is true, and the
	 * handler or the back key clears it.
	 */
	boolean IsSart = true;
	int count = 0;
	public void GetGPSLocateResult(){
		// This wait dialog stays up through ticks and location updates, because the handler does
		// not dismiss on those two codes.
		dialog = ProgressDialog.show(XianChangYangHu.this, "系统提示", "正在获取GPS坐标...");
		dialog.setOnKeyListener(onKeyListener);
		new Thread(new Runnable() {			
			@Override				
			public void run() {
	       	    // Ticks once a second, and each tick lets the handler check for a fix. The wait
	       	    // ends about a second after the first location, or on the first tick if one is
	       	    // already cached.
	       	    while(IsSart){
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
	 * Back on the wait dialog stops polling and closes it, so nothing is submitted. Returning
	 * false leaves the key to default handling as well.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart = false;
				dialog.dismiss();
	        }
			return false;
		}
	};
	
	public void IsCloseDialog(DialogInterface dialog2, boolean bln) {
	    try {
	        Field field = dialog2.getClass().getSuperclass().getDeclaredField("mShowing");
	        field.setAccessible(true);
	        field.set(dialog2, bln/*关键代码，false为没关闭*/);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
	
	private void BindListView(){
	}	
	
	//Handler消息传递机制
	private Handler mHandler = new Handler(){
		// Every message except the once-a-second 16 and the location updates 32 closes the
		// current progress dialog, so polling ticks and locations leave the GPS wait dialog open.
		@Override
		public void handleMessage(Message msg){	
			if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT) {
				if (dialog != null && dialog.isShowing()) {
	           		dialog.dismiss();
				}
			}			
			switch(msg.what){
			case Constant.SHOWTOAST:
				// String.valueOf shows a null message, such as that of an exception created
				// without one, as the text "null".
				Toast.makeText(XianChangYangHu.this, String.valueOf(msg.obj) ,Toast.LENGTH_SHORT).show();				
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(XianChangYangHu.this);
				mBuilder.setTitle("系统提示");           //设置对话框标题  
				mBuilder.setMessage(String.valueOf(msg.obj));      //设置对话框内容显示
				mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {          //设置确定按钮  

			            @Override  
			            public void onClick(DialogInterface dialog, int which) {  
			            	dialog.dismiss();   //关闭alertDialog
			            }  
			        }  
				);
				mBuilder.create().show();
				break;
			case Constant.BINDLISTVIEW:
				// Case 8 builds mSimpleAdapter, which cases 4096 and 64 update; loadData posts it
				// after every first load.
				list.clear();
				list.addAll(tempList);
				// The keys map in order onto the ten text views. The getView override attaches
				// button handlers each time a row view is made or reused.
				mSimpleAdapter = new SimpleAdapter(XianChangYangHu.this, list, R.layout.xianchangyanghu_item, new String[]{"Code","ProName","ThingSubName","WtYpInfo","DetectCaseName","ProSgBw","JyData","BarcodeInfo","ImageInfo","LocateInfo"}, new int[]{R.id.txtFiledvalue1,R.id.txtFiledvalue2,R.id.txtFiledvalue3,R.id.txtFiledvalue4,R.id.txtFiledvalue5,R.id.txtFiledvalue6,R.id.txtFiledvalue7,R.id.txtFiledvalue8,R.id.txtFiledvalue9,R.id.txtFiledvalue10}){   
					@Override      
			          public View getView(int position, View convertView, ViewGroup parent) {      
						// Reads list by position, so the buttons act on the row that is currently
						// shown.
						final Map<String, String> selectItem = list.get(position);
			            View view = super.getView(position, convertView, parent);      
			            Button btnJz = (Button)view.findViewById(R.id.btnYh);                  
			            btnJz.setOnClickListener(new View.OnClickListener() { 
			                 
			                @Override     
			                 public void onClick(View v) {     
			                 
			                	 openMenu(selectItem);      
			                 
			                }              
			             });
			        	final Button btnDet = (Button)view.findViewById(R.id.btnDetail);
			        	btnDet.setOnClickListener(new View.OnClickListener() {							
			        				
		    				@Override		
		    				public void onClick(View v) {
		    					Intent intent = new Intent();
		    					Bundle bundle = new Bundle();
		    					// Opens the detail screen with the row's Id in the "Id" extra;
		    					// this also overwrites SampleLedgerId.
		    					SampleLedgerId = selectItem.get("Id");		    					
		    					bundle.putString("Id",SampleLedgerId);	    					
		    					intent.setClass(XianChangYangHu.this, DetailWebView.class);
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
			case Constant.GETGPSRESULT:
				// Acts on the first tick after a fix exists. Clearing IsSart first ends the
				// polling thread and makes any ticks already queued do nothing.
				if (locationResult != null && IsSart) {
					IsSart = false;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// Replaces dialog with the submission progress dialog.
					UpdateBarcodeAndLocate();					
				}
				break;
			case Constant.LOCATIONRESULT:
				Bundle bundle = msg.getData();
				// Only caches the fix; nothing is submitted until the next GETGPSRESULT tick.
				locationResult = bundle.getString("location");
				break;
			case Constant.REFRESHDATA:
				// The list is replaced by tempList, which is empty or partial after a failed
				// refresh. msg.obj carries 0, 1 or 2 from loadDataByAction.
				list.clear();
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.refreshFinish((Integer) msg.obj);
				break;
			case Constant.LOADMORE:
				// Appends without clearing, so an empty page adds nothing.
				list.addAll(tempList);
				mSimpleAdapter.notifyDataSetChanged();
				pullToRefreshLayout.loadmoreFinish((Integer) msg.obj);
				break;				
			default:
				break;
			}
		}
	};
	
	/**
	 * Submits the scanned barcode and the cached location for the chosen record on a worker
	 * thread, then reports the result as a toast or a message dialog.
	 */
	public void UpdateBarcodeAndLocate(){
		dialog = ProgressDialog.show(XianChangYangHu.this, "系统提示", "正在提交...");
		new Thread(new Runnable() {			
			@Override				
			public void run() {
				Message msg = new Message();
     			msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(XianChangYangHu.this);
				try{
					// UserId comes from the last getListData, and locationResult is the fix that
					// ended the wait.
					String pUpdateResult = requestUtil.UpdateBarcodeLocate("5",SampleLedgerId, scanResult, locationResult, UserId);
					if (pUpdateResult.equals("NetError")) {
						msg.obj = "请检查网络！";
	     				mHandler.sendMessage(msg);
					}else if (pUpdateResult.equals("null")) {
						// Shows the failure as a dialog that includes the coordinate that was
						// sent.
						msg.what = Constant.SHOWMESSAGE;
						msg.obj = "提交失败\r\n当前坐标为：" + locationResult;
	     				mHandler.sendMessage(msg);
					}else{
						JSONObject rUpdateJObject = new JSONObject(pUpdateResult);
						if (rUpdateJObject.getString("ReturnType").equals("1")) {
							// Runs the page-1 reload on this worker thread. Its BINDLISTVIEW
							// closes the progress dialog and is posted before the success dialog,
							// so the list updates first.
							refresh();
							msg.what = Constant.SHOWMESSAGE;
		     				msg.obj = "定位成功！";
		     				mHandler.sendMessage(msg);
						}else{
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = rUpdateJObject.getString("ReturnMessage");
		     				mHandler.sendMessage(msg);
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
					msg.obj = ex.getMessage();
     				mHandler.sendMessage(msg);
				}
			}
	    }).start();		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		//停止定位
		locationUtil.StopLocation();		
		// Ends a GPS wait's polling thread.
		IsSart = false;
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Pulling down reloads from page 1 through loadDataByAction.
		loadDataByAction(Constant.REFRESHDATA);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Pulling up asks for CurrentPage, the page after the last one that returned rows.
		loadDataByAction(Constant.LOADMORE);
	}

}
