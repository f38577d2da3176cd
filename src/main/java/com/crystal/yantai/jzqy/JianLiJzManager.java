/*
 * Shows a paged list of witness records loaded from a server and lets the user act on one row:
 * scan its sample barcode and submit it with the current GPS position, photograph and upload an
 * image, view and edit actual usage, or mark the witness complete. Network work runs on background
 * threads or asynchronous SOAP callbacks, and each outcome returns as a Message to mHandler. The
 * handler updates the list, shows toasts or alerts, and closes whatever progress dialog the shared
 * dialog field holds. getListData fills tempList and advances CurrentPage; the handler then copies
 * tempList into list, which backs the adapter. openMenu stores the chosen row's Id and Barcode in
 * fields that the later scan, camera and completion steps read.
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
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.util.Ksoap2Utils;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.CompressImgUtil;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.LocationUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;
import com.crystal.util.ShowMsgUtils;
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
 * 监理见证管理
 */
public class JianLiJzManager extends Activity implements PullToRefreshLayout.OnRefreshListener{
    private Context mContext;
    private ListView lv;  
    /**
     * list is the adapter's backing data and is only changed on the UI thread. tempList is
     * replaced by every getListData call and holds only the most recently fetched page.
     */
    private List<Map<String, String>> list,tempList;
	private TextView txtTitle;
	private Button backBtn;
	private PullToRefreshLayout pullToRefreshLayout;
	/**
	 * Next page number to request. It is reset to 1 for every load except load-more, and
	 * getListData increments it only when a page has rows. After a first load with rows it is 2,
	 * so a pull-up asks for page 2; if page 2 is empty it stays 2.
	 */
	private int CurrentPage = 1;
	/**
	 * Both are set by openMenu from the chosen row; the detail button also sets SampleLedgerId.
	 * Barcode is compared with the scanned code in onActivityResult.
	 */
	private String SampleLedgerId,Barcode;
    private SimpleAdapter mSimpleAdapter;
    
    private LocationUtil locationUtil;
    /**
     * locationResult is updated by each LOCATIONRESULT message, scanResult holds the last accepted
     * scan, and UserId is copied from the login info by getListData and sent with the barcode
     * submission.
     */
    private String locationResult,scanResult,UserId;
	/**
	 * Keeps the GPS wait loop running. It is set true after a matching scan and cleared by the
	 * handler once a location is known, by the back key on the GPS dialog, or in onDestroy.
	 */
	boolean IsSart = true;
    int count=0;
    /**
     * Refers to the progress dialog most recently shown. Each ProgressDialog.show call replaces
     * the reference, and the handler dismisses whatever it holds.
     */
    private ProgressDialog dialog;
    /**
     * Camera output file chosen by StartCamera; onActivityResult re-encodes it and uploads it.
     */
    private File imageFile;
    private UploadImageThread mUploadImageThread;
	//处理信息的Handler
    private Handler mHandler = new Handler() {
    	@SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
    		// Every message except the once-a-second GPS tick (16) and the location updates (32)
    		// closes the current progress dialog, so error toasts from the worker threads also end
    		// the loading spinner. The GPS dialog stays up while ticks and locations keep arriving.
    		if(msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT)
    		if(dialog!=null && dialog.isShowing())
    			dialog.dismiss();
    		
    		switch (msg.what) {
    		case Constant.SHOWTOAST:
    			Toast.makeText(JianLiJzManager.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
    			break;
    		case Constant.SHOWMESSAGE:
    			AlertDialog.Builder mBuilder = new AlertDialog.Builder(JianLiJzManager.this);
                mBuilder.setTitle("系统提示");
                mBuilder.setMessage(String.valueOf(msg.obj));
                mBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss(); 
                    }
                });
                AlertDialog mDialog = mBuilder.create();
                mDialog.show();
                break;
    		// A new adapter is built for each bind, mapping ten row keys to ten TextViews.
    		// LOADMORE and REFRESHDATA only notify it, so this case must have run at least once
    		// before a pull.
    		case Constant.BINDLISTVIEW:
    			list.clear();
    			list.addAll(tempList);
        		mSimpleAdapter = new SimpleAdapter(JianLiJzManager.this,  
    		            list,// 数据来源  
    		            R.layout.jianzheng_item,//listItem的XML实现  
    		            //动态数组与ImageItem对应的子项          
    		            new String[] {"Code","ProName","ThingSubName","WtYpInfo","DetectCaseName","ProSgBw","JyData","BarcodeInfo","ImageInfo","LocateInfo"},   
    		            //列表项布局中对应的TextView ID  
    		            new int[] {R.id.txtFiledvalue1,R.id.txtFiledvalue2,R.id.txtFiledvalue3,R.id.txtFiledvalue4,R.id.txtFiledvalue5,
    		        				R.id.txtFiledvalue6,R.id.txtFiledvalue7,R.id.txtFiledvalue8,R.id.txtFiledvalue9,R.id.txtFiledvalue10}  
    		        ){  
    		         @Override
    		         public View getView(int position, View convertView, ViewGroup parent) {
    		        	 // The row map is captured each time getView runs, and the listeners are
    		        	 // set again on recycled views, so both buttons act on the row currently
    		        	 // shown.
    		        	 final Map<String, String> selectItem = list.get(position);
    		        	 View view = super.getView(position, convertView, parent);
    		        	 Button btnJz = (Button)view.findViewById(R.id.btnJz);
    		        	 btnJz.setOnClickListener(new View.OnClickListener() {
     		    			@Override
     		    			public void onClick(View view) {
     		    				openMenu(selectItem);
     		    			}
     		    		});
    		        	 Button btnDetail = (Button)view.findViewById(R.id.btnDetail);
    		        	 btnDetail.setOnClickListener(new View.OnClickListener() {
     		    			@Override
     		    			public void onClick(View view) {
     		    			    SampleLedgerId = selectItem.get("Id");
     		    			    Intent intent = new Intent();
     		    			    Bundle bundle = new Bundle();
     		    			    bundle.putString("Id",SampleLedgerId);
     		    			    intent.setClass(JianLiJzManager.this, DetailWebView.class);
     		    			    intent.putExtras(bundle);
     		    			    JianLiJzManager.this.startActivity(intent); 
     		    			}
     		    		});
    		        	 return view;
    		         }
    		     };  
    		     lv.setAdapter(mSimpleAdapter);
    		     mSimpleAdapter.notifyDataSetChanged();
    			break;
    		// Ticks arrive once a second from GetGPSLocateResult. The first tick that finds a
    		// known location clears IsSart, which ends the loop, and submits once. Ticks still
    		// queued see IsSart false and do nothing, so the submission is not repeated.
    		case Constant.GETGPSRESULT:
    			if(locationResult != null && IsSart){
    				IsSart = false;
    				// The general dismiss at the top skips this message code, so the GPS dialog is
    				// closed here.
    				if(dialog.isShowing())
    					dialog.dismiss();	
    				UpdateBarcodeAndLocate();
    			}
    			break;
    		case Constant.LOCATIONRESULT:
    			Bundle bundle = msg.getData();
                locationResult = bundle.getString("location");
    			break;
    		// Posted by saveActualData on success, with the usage dialog as obj, so that dialog
    		// closes only after the server accepts the value.
    		case 33:
    			ShowMsgUtils.ShowMessage(mContext, "保存成功");
    			AlertDialog saveSuccessDialog = (AlertDialog)msg.obj;
    			saveSuccessDialog.dismiss();
    			break;
    		// Posted by getData with the detail map of the row.
    		case 44:
    			Map<String, String> tempdata = (Map<String, String>)msg.obj;
    			fillActual(tempdata);
    			break;
    		// Appends the page onto the existing rows. msg.obj is the 0, 1 or 2 result from
    		// loadDataByAction and is passed to the layout's finish call.
    		case Constant.LOADMORE:
                list.addAll(tempList);
                mSimpleAdapter.notifyDataSetChanged();
                pullToRefreshLayout.loadmoreFinish((Integer)msg.obj);
                break;
    		case Constant.REFRESHDATA:
    			// For a refresh, page 1 replaces the rows here, on the UI thread, so the list
    			// shows only page 1.
    			list.clear();
    			list.addAll(tempList);
                mSimpleAdapter.notifyDataSetChanged();
                pullToRefreshLayout.refreshFinish((Integer)msg.obj);
                break;
    		}
    	}
    };
    /**
     * The custom title must be requested before setContentView, and its layout set after it.
     * initView runs before loadData because the BINDLISTVIEW handler uses list and lv.
     */
    @SuppressLint("HandlerLeak") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.jianlijz);  
        
        mContext = this;
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		ExitAppUtil.getInstance().add(this); 
		// The policy only logs disk and network access on this thread; it does not stop it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();   
        StrictMode.setThreadPolicy(policy);
		// LocationUtil receives mHandler; the LOCATIONRESULT case reads a "location" string from
		// the message bundle into locationResult.
		locationUtil = new LocationUtil(this,mHandler);
			
         initView();
         loadData();
         StartLocation();
    }
    private void initView(){	
		lv = (ListView) findViewById(R.id.list_jianzheng);
		list = new ArrayList<Map<String, String>>();
	    
		txtTitle=(TextView)findViewById(R.id.title_text);
		txtTitle.setText("见证管理");
		backBtn=(Button)findViewById(R.id.back_btn);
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
     * Location updates start only if IsOpenGps reports true. This class calls this method only
     * from onCreate.
     */
    public void StartLocation(){
    	if(locationUtil.IsOpenGps()){
			locationUtil.StartLocation();
		}
    }
    /**
     * Shows a progress dialog and fetches page CurrentPage on a background thread. The
     * BINDLISTVIEW message that follows closes the dialog.
     */
    public void loadData(){
    	dialog = ProgressDialog.show(this, "系统提示", "正在加载中...");
    	new Thread(new Runnable() {
			@Override
			public void run() {
				// 8 is posted whatever the result, so the adapter exists for a later pull. On empty
				// or failing results getListData has already posted a toast.
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
				mHandler.sendMessage(message);
			}
		}).start();
    }
    
    /**
     * Reloads page 1 on the calling thread, which makes a network call. UpdateJianZhengInfo and
     * UpdateBarcodeAndLocate call it from their worker threads. It rebinds on code 0 or 2; on code
     * 2 tempList is empty, so the list is cleared. On code 3 nothing is rebound, and getListData
     * has already posted a toast.
     */
    public void refresh(){
    	CurrentPage = 1;
    	int code = getListData();
    	if(code==0){
    		Message message = new Message();
            message.what = Constant.BINDLISTVIEW;
            mHandler.sendMessage(message);
    	}else if(code==2){//无数据
        	Message message = new Message();
            message.what = Constant.BINDLISTVIEW;
            mHandler.sendMessage(message);
        }
    }
    
    /**
     * Pull-down passes REFRESHDATA, which resets the page to 1; pull-up passes LOADMORE, which
     * keeps CurrentPage. The result code becomes msg.obj: 0 for rows, 2 for no data, and 1 for the
     * other codes.
     */
    public void loadDataByAction(final int action){
		new Thread(new Runnable() {
            @Override
            public void run() {
            	//如果是刷新
				if(action != Constant.LOADMORE){
            		CurrentPage = 1;
            	}
			    Message message = new Message();
			    // The action doubles as the message code, so the handler either replaces or
			    // appends the rows.
			    message.what = action;
			    int code = getListData();
			    if(code ==0){
					message.obj = 0;
				}else if(code==1 || code==3){
					message.obj = 1;
				}else if(code==2){//无数据
					message.obj = 2;
				}
		        mHandler.sendMessage(message);
            }
        }).start();
	}
    /**
     * Returns 0 when a page has rows, 2 for an empty page, and 3 for a network, server or parsing
     * failure. Empty and failing results also post a SHOWTOAST. tempList is replaced first, so
     * after any failure it is empty.
     */
    public int getListData(){
		tempList = new ArrayList<Map<String, String>>();	
		Message msg = new Message();
	    msg.what = Constant.SHOWTOAST;	
		int code = 3;
		try{
			RequestUtil requestUtil = new RequestUtil(JianLiJzManager.this);
			String userId = SharedUtil.getMessage("LoginInfo", "Uid");
			String orgId = SharedUtil.getMessage("LoginInfo", "OrgId");
			String orgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
			// Sends the login identity as a JSON string, an empty second argument, and the page
			// number as text.
			String urserTypeInfo = "{\"Uid\":\""+userId+"\",\"OrgId\":\""+orgId+"\",\"OrgType\":\""+orgType+"\"}";
			UserId = userId;
			String result = requestUtil.GetJianZhengList(urserTypeInfo,"",String.valueOf(CurrentPage));
			// RequestUtil reports a network failure as "NetError" and an empty reply as "null".
			// Both are checked before JSON parsing.
			if(result.equals("NetError")){
				msg.obj = "请检查网络！";
				mHandler.sendMessage(msg);
			    code = 3;
			}else if(result.equals("null")){
				msg.obj = "请求失败！";
				mHandler.sendMessage(msg);
			    code = 3;
			}else{
				JSONObject object = new JSONObject(result);
				String rtnType = object.getString("ReturnType");
				if(rtnType.equals("1")){
					JSONObject rtnData = object.getJSONObject("ReturnData");
					JSONArray array = rtnData.getJSONArray("Rows");
					if(array.length()!=0){
						for(int k = 0; k < array.length(); ++k){
							JSONObject json = array.getJSONObject(k);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Code",json.getString("Code"));
							map.put("ProName", json.getString("ProName"));
							map.put("ThingSubName", json.getString("ThingSubName"));
							map.put("Xxjd", json.getString("Xxjd"));
							map.put("Id", json.getString("Id"));
							map.put("SgzlJy", json.getString("SgzlJy"));
							map.put("IsNeedCm", json.getString("IsNeedCm"));
							map.put("IsCheckImg", json.getString("IsCheckImg"));
							map.put("IsSpecial", json.getString("IsSpecial"));
							map.put("Barcode", json.getString("Barcode"));
							
							// The barcode is stored under two keys: "Barcode" is compared with the
							// scan, and "BarcodeInfo" is the displayed column.
							map.put("BarcodeInfo", json.getString("Barcode"));
							map.put("JzLocate", json.getString("JzLocate"));
							map.put("StLocate", json.getString("StLocate"));
							map.put("JlAttNum", json.getString("JlAttNum"));
							map.put("SrcType", json.getString("SrcType"));
							map.put("StAttNum", json.getString("StAttNum"));
							map.put("WtYpInfo", json.getString("WtYpInfo"));
							map.put("DetectCaseName", json.getString("DetectCaseName"));
							map.put("ProSgBw", json.getString("ProSgBw"));
							map.put("JyData", json.getString("JyData"));
							
							String locateInfo = "";
							// Android's org.json getString turns a JSON null into the text "null",
							// so this test catches rows that have no witness location.
							if(json.getString("JzLocate").equals("null"))
								locateInfo = "未见证";
							else
								locateInfo = "已见证";
							map.put("LocateInfo", locateInfo);
							
							String imageInfo = "";
							// Only the exact text "0" counts as no image; any other value, "null"
							// included, shows as collected.
							if(json.getString("JlAttNum").equals("0"))
								imageInfo = "未采集";
							else
								imageInfo = "已采集";
							map.put("ImageInfo", imageInfo);
							tempList.add(map);
						}
						// The page advances only after a non-empty page, so the next load-more
						// asks for the following page rather than repeating this one.
						CurrentPage++;
					    code = 0;
					}else{
						msg.obj = "无数据";
						mHandler.sendMessage(msg);
					    code = 2;
					}
				}else{//失败	
					msg.obj = object.getString("ReturnMessage");
					mHandler.sendMessage(msg);
				    code = 3;
				}
			}		
		}catch(Exception e){
			// A missing key or malformed JSON ends here, and the exception message is shown as the
			// toast.
			msg.obj = e.getMessage();
			mHandler.sendMessage(msg);
		    code = 3;
		}
		return code;
	}
    
    /**
     * Saves the row's Id and Barcode for the later scan, camera and usage steps, then offers four
     * actions. Completion checks run only for rows with IsSpecial "0". For example, IsSpecial "0"
     * with JzLocate "null" shows a toast and skips the update. IsCheckImg "1" with JlAttNum "0" is
     * blocked the same way, while special rows skip both checks.
     */
    public void openMenu(Map<String, String> selectItem){
    	 SampleLedgerId = selectItem.get("Id");
    	 Barcode = selectItem.get("Barcode");
    	 final String isspecial = selectItem.get("IsSpecial");
    	 final String ischekimg = selectItem.get("IsCheckImg");
    	 final String jlattNum = selectItem.get("JlAttNum");
    	 final String locate = selectItem.get("JzLocate");
    	 final String srcType = selectItem.get("SrcType");
    	 String stLocate = selectItem.get("StLocate");
    	 String stAttNum = selectItem.get("StAttNum");
    	 final String[] arrayOperate = new String[] { "试样见证", "图像采集", "实际用量", "见证完成"};
    	 
    	 // setCancelable(false) means only an item choice or the Cancel button closes the menu.
    	 Dialog dialog = new AlertDialog.Builder(this)
    		.setCancelable(false)
            .setTitle("监理见证管理")
            .setItems(arrayOperate, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
            		// This toast message is sent only when a completion check fails.
            		Message msg=new Message();
            		msg.what=Constant.SHOWTOAST;
            		switch (which) {
					case 0:
						StartLocateAndScan();
						break;
					case 1:
						StartCamera();
						break;
					case 2:
						getData(SampleLedgerId);
						break;
					case 3:
						if(isspecial.equals("0")){
							if(locate.equals("null")){
								msg.obj="监理单位未见证！";
							    mHandler.sendMessage(msg);	
							    break;
							}
							if(ischekimg.equals("1") && jlattNum.equals("0")){
								msg.obj="监理单位未采集图像！";
							    mHandler.sendMessage(msg);								    
							    break;
							}
						}
						UpdateJianZhengInfo();
						break;
					default:
						break;
					}	
            	}
    	    })       
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss(); // 关闭dialog
                  }
            })
            .create();        
         dialog.show(); 
    }
    
    private void ItemLongClick(){
    	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return true;
			}
    	});    	
    }
    
	/**
	 * Fetches the row's detail through an asynchronous SOAP call to the Sgjy service under the
	 * stored server URL. When rows come back it posts 44 with the map; server errors and failures
	 * are posted as an alert.
	 */
	public void getData(String SampleLedgerId){
		SharedUtil sp = new SharedUtil();
		String requestUrlString = sp.getMessage("ServerUrlInfo","ServerUrl");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strSgzlJyDetailsId", SampleLedgerId);
		requestUrlString += "/Cqms.Wss/Sgjy.asmx";
		
		Ksoap2Utils.doRequestAsync(requestUrlString, "GetSgDetectInfoBySgJyId", params, new Ksoap2Utils.ResponseHandlerInterface(){
		    public void onSuccess(String responseString)  
		    {   		    	
		    	Message message = new Message();
	    		message.what = Constant.SHOWMESSAGE;
	    		try {
	    			JSONObject jsonObject = new JSONObject(responseString);
	    			if(jsonObject.getString("ReturnType").equals("1")){
	    				JSONObject jsonReturnData = jsonObject.getJSONObject("ReturnData");
	    				JSONArray Rows = jsonReturnData.getJSONArray("Rows");
	    				if(Rows.length() >0){
	    					Map<String, String> map = new HashMap<String, String>();
		    				// Every row writes the same keys into one map, so with several rows
		    				// the map holds the last row's values.
		    				for(int j=0;j<Rows.length();j++){
		    					JSONObject obj = Rows.getJSONObject(j);
		    					map.put("Id", obj.getString("Id"));
		                		map.put("ProSgBw",obj.getString("ProSgBw"));
		                		map.put("GcZyl",obj.getString("GcZyl"));
		                		map.put("JhJcDatetime",obj.getString("JhJcDatetime"));
		                		map.put("SYQdDj",obj.getString("SYQdDj"));
		                		map.put("SjGcZyl",obj.getString("SjGcZyl"));
		            	    }
	    					message.obj = map;
		    				message.what = 44;
	    				}
	                }else{
	                    // In this service the error text is read from the "message" key.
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
	    		mHandler.sendMessage(message);
			}
		});
	}
	
	/**
	 * Shows the planned values read-only and puts the current actual amount in an editable field.
	 * An empty SYQdDj hides the strength field, and SjGcZyl "null" leaves the field blank. Save
	 * passes the dialog along, so it closes only on success and stays open after an error.
	 */
	public void fillActual(final Map<String, String> map){
		AlertDialog.Builder  builder = new AlertDialog.Builder (this);
		View view = View.inflate(mContext, R.layout.actual_item,null);
		
		TextView projectBw = (TextView)view.findViewById(R.id.projectBw);
		TextView testYl = (TextView)view.findViewById(R.id.testYl);	
		TextView testDate = (TextView)view.findViewById(R.id.testDate);
		TextView hntqd = (TextView)view.findViewById(R.id.hntqd);
		
		final EditText actualYl = (EditText)view.findViewById(R.id.actualYl);
		projectBw.setText(map.get("ProSgBw"));
		testYl.setText(map.get("GcZyl"));
		testDate.setText(map.get("JhJcDatetime"));
		
		if(map.get("SYQdDj").equals("")){
			hntqd.setVisibility(View.GONE);
		}else
			hntqd.setText(map.get("SYQdDj"));
		
		if(map.get("SjGcZyl").equals("null"))
			actualYl.setText("");
		else
			actualYl.setText(map.get("SjGcZyl"));
		
		
		Button btn_close = (Button)view.findViewById(R.id.btn_close);
		Button btn_save = (Button)view.findViewById(R.id.btn_save);
		
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		dialog.show();
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveActualData(map.get("Id"),actualYl.getText().toString(),dialog);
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
	 * Sends the plan Id with the text exactly as typed. On ReturnType "1" it posts 33 with the
	 * dialog; otherwise the server message or the failure text is shown as an alert.
	 */
	public void saveActualData(String Id,String actualYl,final AlertDialog dialog){
		SharedUtil sp = new SharedUtil();
		String requestUrlString = sp.getMessage("ServerUrlInfo","ServerUrl");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("strPlanId", Id);
		params.put("strSjGcZyl", actualYl);
		requestUrlString += "/Cqms.Wss/Sgjy.asmx";
		
		Ksoap2Utils.doRequestAsync(requestUrlString, "SaveSgDetectSjSySl", params, new Ksoap2Utils.ResponseHandlerInterface(){
		    public void onSuccess(String responseString)  
		    {   		    	
		    	Message message = new Message();
	    		message.what = Constant.SHOWMESSAGE;
	    		try {
	    			JSONObject jsonObject = new JSONObject(responseString);
	    			if(jsonObject.getString("ReturnType").equals("1")){
	    				message.obj = dialog;
	                    message.what = 33;
	                }else{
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
	    		mHandler.sendMessage(message);
			}
		});
	}
	
	/**
	 * Marks the selected row's witness complete on a worker thread. On success it reloads page 1
	 * first, so the list is rebound before the "见证完成" alert is posted. An empty reply shows the
	 * current coordinates in the alert.
	 */
	public void UpdateJianZhengInfo(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
		        msg.what = Constant.SHOWTOAST;
		        RequestUtil requestUtil = new RequestUtil(JianLiJzManager.this);
				try{
					String result = requestUtil.UpdateJianZhengInfo(SampleLedgerId);
					if(result.equals("NetError")){
						msg.obj = "请检查网络";
						mHandler.sendMessage(msg);
					}else if(result.equals("null")){
						msg.what = Constant.SHOWMESSAGE;
						msg.obj = "提交失败\r\n当前坐标为："+locationResult;
						mHandler.sendMessage(msg);
					}else{
						JSONObject obj = new JSONObject(result);
						if(obj.getString("ReturnType").equals("1")){
							refresh();
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = "见证完成！";
							mHandler.sendMessage(msg);
						}else{
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = obj.getString("ReturnMessage");
							mHandler.sendMessage(msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					msg.what = Constant.SHOWMESSAGE;
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * With GPS on, it opens the scanner directly. Otherwise it only offers the system location
	 * settings, and no scan starts from this path.
	 */
	public void StartLocateAndScan(){
		if(locationUtil.IsOpenGps()){	
			ScanBarCode();
		}else{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("提高定位的精确度");
			builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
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
			AlertDialog alert = builder.create();
			alert.show();	
		}
	}
	
	/**
	 * The scan result comes back in onActivityResult under REQUEST_SCAN.
	 */
	public void ScanBarCode(){
		Intent openCameraIntent = new Intent(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
	}
	/**
	 * Acts only when external storage is mounted; otherwise nothing happens. The photo always goes
	 * to the same file, so each capture overwrites the last one.
	 */
	public void StartCamera(){
		String status = Environment.getExternalStorageState();  
		if (status.equals(Environment.MEDIA_MOUNTED)) {  
			String saveDir = Environment.getExternalStorageDirectory()+"/test";
			File imageDir = new File(saveDir);
			if(!imageDir.exists()){
				imageDir.mkdir();
			}
			imageFile = new File(saveDir,"sjsm.jpg");
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
			startActivityForResult(intent, Constant.REQUEST_CAMERA);
		}
	}
	/**
	 * Writes a JPEG copy at quality 100 to test/new.jpg. The File is returned even when imageFile
	 * is absent, and in that case nothing is written.
	 */
	public File getCompressImg(){
		File newFile = new File(Environment.getExternalStorageDirectory()+"/test/new.jpg");
		if(imageFile != null && imageFile.exists()){
			CompressImgUtil compressImgUtil=new CompressImgUtil();  
	        String path = imageFile.getPath();
	        Bitmap bitmap=compressImgUtil.getimage(path);
	        FileOutputStream fOut = null;  
	        try {  
	            fOut = new FileOutputStream(newFile);  
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);  
	            fOut.flush();  
	            fOut.close();  
	        }catch(Exception e){  
	            e.printStackTrace();  
	        }
		}
		return newFile;
	}

	/**
	 * For a scan, a code that differs from the row's Barcode gets a toast and stops there. A
	 * matching code is shown and starts the GPS wait. For a photo, the image is re-encoded smaller
	 * and uploaded for the selected row.
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  		
		super.onActivityResult(requestCode, resultCode, data);  
		switch (requestCode) {  
		case Constant.REQUEST_SCAN://扫描
			if (resultCode == Activity.RESULT_OK) {  
				scanResult = data.getExtras().getString("result");
				if(!Barcode.equals(scanResult)){
					Message msg=new Message();
	        		msg.what=Constant.SHOWTOAST;
	        		msg.obj="见证条码与取样条码不符！";
	        		mHandler.sendMessage(msg);
					break;
				}
				if(scanResult.length()>0){
					Toast.makeText(JianLiJzManager.this, "条码信息："+scanResult, Toast.LENGTH_LONG).show();
					if(scanResult.length()>0){
						IsSart = true;
						GetGPSLocateResult();
				     }
				}				
			}  
			break;  
		case Constant.REQUEST_CAMERA://拍照
			if (resultCode == RESULT_OK && imageFile != null) {        
				
				 BitmapFactory.Options op = new BitmapFactory.Options(); 
				 // inSampleSize 4 decodes every fourth pixel in each direction; for example, a
				 // 4000x3000 photo decodes as 1000x750.
				 op.inSampleSize = 4;//压缩到原来的（1/scale）
				 Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(), op);
				 
				 FileOutputStream b = null; 
				 try {
				 // The decoded picture replaces the original file at JPEG quality 60 before the
				 // upload.
				 b= new FileOutputStream(imageFile.getPath());
				 if(pic!=null)
				 pic.compress(Bitmap.CompressFormat.JPEG, 60, b);
				 b.close();
				 } catch (IOException e1) {
				 e1.printStackTrace();
				 }
		        //上传照片
		        if(imageFile!=null && imageFile.exists()){    
		        	
		        	Map<String, String> map = new HashMap<String,String>();
		        	map.put("Source", "2");
		        	map.put("SampleLedgerId", SampleLedgerId);
		        	
		        	// Either upload callback posts a toast, and the handler closes this dialog on
		        	// any message that is not a GPS code. On success the list reloads before the
		        	// toast is posted.
		        	dialog = ProgressDialog.show(this, "系统提示", "正在上传...");
					mUploadImageThread = new UploadImageThread(JianLiJzManager.this,imageFile,map);
					mUploadImageThread.setUploadImageListener(new UploadImageThread.UploadImageListener() {
						@Override
						public void uploadImageFail() {
							Message msg=new Message();
							msg.what=Constant.SHOWTOAST;
							msg.obj="图片上传失败！";
							mHandler.sendMessage(msg);
						}						
						@Override
						public void uploadImageSuccess() {
							refresh();
							Message msg=new Message();
							msg.what=Constant.SHOWTOAST;
							msg.obj="图片上传成功！";
							mHandler.sendMessage(msg);
						}
					});
					mUploadImageThread.start();
		        }
		    }
			break;
		default:  			
			break;  
		}  

	}
    
    /**
     * Shows a dialog and polls from a thread, posting GETGPSRESULT every 1000 ms while IsSart is
     * true. The handler submits and stops the loop at the first tick that finds a location. For
     * example, if the location arrives 2.5 s after the start, the third tick submits.
     */
    public void GetGPSLocateResult(){	
		dialog = ProgressDialog.show(this, "系统提示", "正在获取GPS坐标...");
		dialog.setOnKeyListener(onKeyListener); 
	    new Thread(new Runnable() {
			@Override
			public void run() {
				while (IsSart) {
					try {
						Thread.sleep(1000);
						count++;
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
	
	/**
	 * A back press stops the polling loop by clearing IsSart and closes the dialog, so no
	 * submission follows. Returning false leaves the key unconsumed.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
		    	IsSart=false;
		    	dialog.dismiss();
		    }
			return false;
		}	  
	};
	
	/**
	 * Submits source "2", the row Id, the scanned code, the location and the user id. On success
	 * it reloads page 1, then shows "定位成功！".
	 */
	public void UpdateBarcodeAndLocate(){
		dialog = ProgressDialog.show(this, "系统提示", "正在提交...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
		        msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(JianLiJzManager.this);
				try{
					String result = requestUtil.UpdateBarcodeLocate("2",SampleLedgerId,scanResult,locationResult,UserId);
					if(result.equals("NetError")){
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					}else if(result.equals("null")){
						msg.obj = "提交失败";
						mHandler.sendMessage(msg);
					}else{
						JSONObject obj = new JSONObject(result);
						if(obj.getString("ReturnType").equals("1")){
							refresh();
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = "定位成功！";
							mHandler.sendMessage(msg);
						}else{
							msg.what = Constant.SHOWMESSAGE;
							msg.obj = obj.getString("ReturnMessage");
							mHandler.sendMessage(msg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					msg.obj = e.getMessage();
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	@Override  
	public void onDestroy(){
	    super.onDestroy();  
	    locationUtil.StopLocation();
	    // Ends a GPS wait's polling thread.
	    IsSart = false;
	}
	
	/**
	 * Uses reflection to write the mShowing field declared in the dialog class's superclass. Any
	 * exception, such as a missing field, is printed and ignored.
	 */
	public void IsCloseDialog(DialogInterface dialog,boolean isclose){
		Field field;
		try {
			field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			// 通过反射设置对话框的mShowing状态  
			field.set(dialog, isclose);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pull-down reloads from page 1 and replaces the rows.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.REFRESHDATA);		
	}
	/**
	 * Pull-up fetches the next page and appends it.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.LOADMORE);
	}
}
