/*
 * Lists the signed-in user's offline sample records that still need supervisor witnessing, and a
 * long press on a row offers two actions on that record. One path checks GPS, opens the barcode
 * scanner, then waits for a location fix and writes the barcode, location and time back to the
 * record. The other captures a photo with the system camera, shrinks it in place and stores it as
 * an attachment row. Results from the scanner and camera arrive in onActivityResult, and a polling
 * thread, location updates and dialogs all meet in mHandler on the UI thread. State is shared
 * between them through SampleLedgerId, scanResult, locationResult and the IsSart loop flag.
 */
package com.crystal.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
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
import com.crystal.receiver.GPSReceiver;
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

/**
 * 监理见证页面
 */
public class OfflineJlJianZheng extends Activity {
	
	private TextView txtTitle;
    private Button backBtn;
	
	/**
	 * Row maps from the query; a ListView position indexes this list directly, so the long-press
	 * handler reads the record Id from it.
	 */
	private List<Map<String,String>> list;
	private ListView lv;
	private SimpleAdapter mSimpleAdapter;
	private SharedUtil sharedUtil;
	
	private String Uid;
	
	/**
	 * Request code for the location settings screen; onActivityResult has no case for it, so
	 * coming back from settings does not start a scan.
	 */
	private static final int BINDBARCODE=0;		//绑定条码标志
    private static final int IMAGECAIJI=1;		//采集图像标志
    
    /**
     * Barcode text from the scanner result, written to the record by UpdateLocateAndBarcode.
     */
    private String scanResult;
	/**
	 * Last location reported through a LOCATIONRESULT message; it stays null until the first one,
	 * and the save waits on it.
	 */
	private String locationResult;
	/**
	 * Id of the most recently long-pressed row, read by both the barcode save and the photo
	 * attachment insert.
	 */
	private String SampleLedgerId;
	/**
	 * Loop flag of the GPS polling thread; it is cleared by the handler when it saves, by the back
	 * key on the progress dialog, or in onDestroy.
	 */
	boolean IsSart=true;
	int count =0;
	private ProgressDialog dialog;
	private GPSReceiver gpsReceiver;
	private LocationUtil locationUtil;
	/**
	 * Target of the camera capture, set in StartCamera before launching and read back in
	 * onActivityResult.
	 */
	private File imageFile;
	
	private OfflineWorkMs OfflineWorkMs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jianlijz);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		
		//将activity加入管理栈
    	ExitAppUtil.getInstance().add(this);
    	
    	// initView must run first: it creates lv, locationUtil and OfflineWorkMs, which loadData,
    	// ItemLongClick and StartLocation all use.
    	initView();
		loadData();
		
		bindGPSReceiver();
		
		ItemLongClick();		//长按事件
    	
    	StartLocation();
    	
	}
	
	private void initView()
    {
		locationUtil = new LocationUtil(this,mHandler);
		OfflineWorkMs=new OfflineWorkMs(this);
    	
		sharedUtil = new SharedUtil();
    	// The signed-in Uid filters the query and is stamped on every saved row.
    	Uid=SharedUtil.getMessage("LoginInfo", "Uid");
		
    	lv = (ListView) findViewById(R.id.list_jianzheng);
    	
    	list=new ArrayList<Map<String, String>>();
    	
    	txtTitle=(TextView)findViewById(R.id.title_text);        //页面标题
     	txtTitle.setText("见证管理");
     	
     	backBtn = (Button)findViewById(R.id.back_btn);   //返回按钮
     	backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
    }
	
	public void loadData(){
		
		// Replacing the list reference keeps long-press lookups in step with the rows the adapter
		// shows after each reload.
		list = OfflineWorkMs.QueryByCondition("State in('10','11') and IsNeedJz='1' and Uid='"+Uid+"'", "2");
        
    	// The key and view arrays pair by index: Code goes to txtFiledvalue1 and so on, with
    	// LocateInfo going to txtFiledvalue10.
    	mSimpleAdapter = new SimpleAdapter(this, list, R.layout.jianzheng_item, 
    			new String[]{"Code","ProName","ThingSubName","WtYpInfo","DetectCaseName","ProSgBw","JyData","BarcodeInfo","ImageInfo","LocateInfo"}, 
    			new int[]{R.id.txtFiledvalue1,R.id.txtFiledvalue2,R.id.txtFiledvalue3, R.id.txtFiledvalue4,R.id.txtFiledvalue5,R.id.txtFiledvalue6,
    			R.id.txtFiledvalue7,R.id.txtFiledvalue8,R.id.txtFiledvalue9,R.id.txtFiledvalue10});
		
		lv.setAdapter(mSimpleAdapter);
    	mSimpleAdapter.notifyDataSetChanged();
	}
	
	public void StartLocation(){
		// Location updates only start if GPS is already on; otherwise StartLocateAndScan asks the
		// user to enable it.
		if(locationUtil.IsOpenGps()){
			locationUtil.StartLocation();
		}
	}
	
	
	/*****************
	 * 长按事件
	 **************/
	private void ItemLongClick(){
    	
    	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				// arg2 is the pressed position; the Id is captured before the dialog so either
				// action targets this row.
				SampleLedgerId = list.get(arg2).get("Id");
				
				String[] arrayOperate={"条码绑定","图像采集"};
				
				Dialog dialog = new AlertDialog.Builder(OfflineJlJianZheng.this)
				.setCancelable(false)
				.setTitle("见证管理")

				.setItems(arrayOperate, new DialogInterface.OnClickListener() {

					@SuppressWarnings("static-access")
					public void onClick(DialogInterface dialog, int which) {

				
				        // which indexes arrayOperate: 0 binds a barcode and 1 captures an image.
				        switch (which) {
						case 0:						//条码绑定
				        	StartLocateAndScan();
							break;
						case 1:						//图像采集
							StartCamera();
							break;
							
						}
					}

				})
				
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}

				}).create();
				
				dialog.show();
				
				// Returning true consumes the long press.
				return true;
			}
		});
    	
	}
	
	
	/*********************
	 * 启动定位和扫码
	 ************/
	public void StartLocateAndScan(){
		
		// When GPS is off, only the prompt is shown and no scan starts; the user must long-press
		// again after enabling it.
		if(!locationUtil.IsOpenGps()){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(OfflineJlJianZheng.this);
	    	builder.setTitle("提高定位的精确度");
	        builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
	        
	        builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	        
	        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    		startActivityForResult(intent,BINDBARCODE);
					
				}
			});
	        
	        builder.create().show();
	    }
		
		else{
			ScanBarCode();
		}
	}
	
public void ScanBarCode(){
		
		Intent openCameraIntent = new Intent(this,CaptureActivity.class);
		// The scanner's answer comes back in onActivityResult under REQUEST_SCAN, with the code in
		// the "result" extra.
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
        
	}
	
	/***************
	 * 启动摄像头
	 **************/
    public void StartCamera(){
    	
    	// With no mounted storage nothing happens and no message is shown.
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 判断是否有储存卡
			String saveDir = Environment.getExternalStorageDirectory()
					+ "/sjsm";
			File imageDir = new File(saveDir);

			if (!imageDir.exists()) {
				imageDir.mkdir();
			}
			// 以当前时间为图片取名字
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// The millisecond timestamp makes the name 17 digits plus ".jpg", so two captures
			// within the same second still get distinct files.
			imageFile = new File(saveDir, sdf.format(date) + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 启动系统相机
			// EXTRA_OUTPUT makes the camera write the full image into imageFile, so the result
			// intent's data is not read.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, Constant.REQUEST_CAMERA);
		}
    }
    
    /****************
 	 * 获得原来路径的文件 图像
 	 ****************/
 	public File getCompressImg(){
 		// newFile points at the same path, so the recompressed JPEG at quality 100 overwrites the
 		// original capture.
 		File newFile = new File(imageFile.getPath());
 		if (imageFile != null && imageFile.exists()) {
 			String path = imageFile.getPath();
 			CompressImgUtil compressImgUtil = new CompressImgUtil();
			Bitmap bitmap = compressImgUtil.getimage(path);
			FileOutputStream fOut;
			try {
				fOut = new FileOutputStream(newFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
 		}
		return newFile;
 	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case Constant.REQUEST_SCAN:
			if (resultCode == RESULT_OK) {
				// An empty result skips the GPS wait entirely.
				Bundle bundle = data.getExtras();
	        	scanResult = bundle.getString("result");
	        	
	        	if(scanResult.length()>0){
	        		// Reset so a new polling loop runs even if an earlier bind cleared the flag.
	        		IsSart=true;
	        		GetGPSLocateResult();
	        	}
			}
			break;
			
		case Constant.REQUEST_CAMERA:
			if (resultCode == RESULT_OK && imageFile != null) {
				BitmapFactory.Options op = new BitmapFactory.Options(); 
		 		  
		 		// Decodes at about one twelfth of each side; BitmapFactory may round this down to
		 		// a power of two.
		 		op.inSampleSize = 12;  
		        Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(),op);  
		        FileOutputStream b = null;  
		        try {  
		            // Overwrites the capture with the small quality-80 JPEG, so the path stored
		            // below points to the shrunken file.
		            b = new FileOutputStream(imageFile.getPath());
		            if (pic != null) {  
		                pic.compress(Bitmap.CompressFormat.JPEG, 80, b);  
		            }  
		            b.close();
		        } catch (IOException e) {  
		            e.printStackTrace();  
		        }  
		    	//保存图像信息到本地数据库
		        if (imageFile != null && imageFile.exists()) {
		 			
		 			ContentValues attVal = new ContentValues();
		 			// A fresh UUID per capture means repeated photos of one record add separate
		 			// attachment rows, each with UpState "0".
		 			attVal.put("Id", UUID.randomUUID().toString());
		 			attVal.put("SampleLedgerId", SampleLedgerId);
		 			attVal.put("Source", "2");
		 			attVal.put("FileNote", "监理见证采集");
		 			attVal.put("FileName", imageFile.getName());
		 			attVal.put("FileType", "jpg");
		 			attVal.put("FilePath", imageFile.getPath());
		 			attVal.put("UpState", "0");
		 			attVal.put("Uid", Uid);
		 			
		 			boolean flag = OfflineWorkMs.InsertAttFile(attVal);
		 			
					Message msg = new Message();
			       	msg.what= Constant.SHOWMESSAGE;
			       	
			       	if(flag){
	    				msg.obj = "采集成功！";
	    				// Reload only on success so the list reflects the new attachment.
	    				loadData();
	    			}
	    			else{
	    				msg.obj = "采集失败！";
	    			}
			       	
			       	// A SHOWMESSAGE message also makes the handler close any open progress dialog
			       	// before the alert appears.
			       	mHandler.sendMessage(msg);
				}
			}
			break;
		}
	}
	
    public void GetGPSLocateResult() {
    	// The dialog stays up until the GETGPSRESULT branch saves or the back key stops the wait.
    	dialog=ProgressDialog.show(OfflineJlJianZheng.this, "系统提示", "正在获取GPS坐标...");
    	
    	dialog.setOnKeyListener(onKeyListener);
    	
    	new Thread(new Runnable() {

			@Override
			public void run() {
				// The thread touches no views; it only posts a tick every second, and the handler
				// decides when to save, so the loop ends only when IsSart turns false.
				while (IsSart) {
					try {
						Thread.sleep(1000);
						Message msg = new Message();
				        msg.what = Constant.GETGPSRESULT;
						mHandler.sendMessage(msg);
						count = count+1;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
    
    @SuppressWarnings("static-access")
    public void UpdateLocateAndBarcode() {
    	
		Message msg = new Message();
       	msg.what= Constant.SHOWMESSAGE;
       	ContentValues val = new ContentValues();
       	// Id selects the record to update; JzRen is filled with the same signed-in Uid.
       	val.put("Id", SampleLedgerId);
       	val.put("Uid", Uid);
       	val.put("Barcode", scanResult);
       	val.put("JzLocate", locationResult);
       	val.put("JzRen", Uid);
       	
       	Date date = new Date();
       	SimpleDateFormat sdfHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       	
       	// Stores the local save time, such as the pattern's "yyyy-MM-dd HH:mm:ss" form.
       	val.put("JzLocateDateTime", sdfHms.format(date));
       	
       	boolean flag = OfflineWorkMs.SaveMainInfo(val);
		if(flag){
			msg.obj = "绑定成功！";
			loadData();
		}
		else{
			msg.obj = "绑定失败！";
		}
       	mHandler.sendMessage(msg);
	}
    
    @SuppressLint("HandlerLeak") 
    private Handler mHandler = new Handler(){
        //2.覆写这个方法
        @Override
        public void handleMessage(Message msg){
        	
        	//关闭控件
        	if(msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT){
        		// Polling ticks and location updates must leave the progress dialog open while
        		// waiting; every other message closes it.
        		if ((dialog != null) && dialog.isShowing()) {
	        		dialog.dismiss();
	        	}
        	}
        
            //更新LocationResult
            switch(msg.what){
            
            case Constant.GETGPSRESULT:
            	// The first tick after a location is known saves once; clearing IsSart stops the
            	// thread and makes later queued ticks skip. For example, if a fix arrives at 2.5
            	// s, the tick at 3 s saves.
            	if((locationResult!=null)&&IsSart){
            		IsSart=false;
            		if(dialog.isShowing()){
            			dialog.dismiss();
            		}
            		
            		UpdateLocateAndBarcode();
            	}
            	break;
            	
            case Constant.LOCATIONRESULT:
            	Bundle locateBundle = msg.getData();
				// Each update overwrites the value, and it is never cleared, so a later bind saves
				// on its first tick using this stored location.
				locationResult = locateBundle.getString("location");
				break;
				
            case Constant.SHOWTOAST:
            	Toast.makeText(OfflineJlJianZheng.this,String.valueOf(msg.obj),Toast.LENGTH_SHORT).show();
            	break;
            	
            case Constant.SHOWMESSAGE:
            	AlertDialog.Builder mBuilder = new AlertDialog.Builder(OfflineJlJianZheng.this);     //对话框
    			mBuilder.setTitle("系统提示");		
    			mBuilder.setMessage(String.valueOf(msg.obj));
    			mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
             	   
                    @Override 
                    public void onClick(DialogInterface dialog, int which) {
                   	 //这里添加点击确定后的逻辑
                    	dialog.dismiss();
                   	 
                    }
                }); 
    			
    			mBuilder.create().show();
                break;
            }
        }
    };
	
	//设置Dialog的OnKeyListener
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			//是否触发按键为back键
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				IsSart=false;
				dialog.dismiss();
			} 
			
			return false;
			
		}
	};
	
		
    //绑定GPS广播接收者
	public void bindGPSReceiver(){
		// The receiver gets mHandler and is registered for location provider changes.
		gpsReceiver = new GPSReceiver(mHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(gpsReceiver,filter);
	}
	
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	//解绑GPSReceiver对象
    	unregisterReceiver(gpsReceiver);
    	// Unregistering here pairs with the registration in onCreate; clearing IsSart below lets a
    	// waiting loop exit.
    	locationUtil.StopLocation();
    	// Ends a GPS wait's polling thread.
    	IsSart = false;
    }
	
}
