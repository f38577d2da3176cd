package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.adapter.DowloadAdapter;
import com.crystal.constant.Constant;
import com.crystal.sqlite.OfflineWorkMs;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 待下载查看界面
 * 
 */
public class OfflineDownload extends Activity  implements PullToRefreshLayout.OnRefreshListener{
	/**
	 * mList backs the adapter and holds every row shown; tempList holds only the page just fetched
	 * by getListData until mHandler merges it into mList.
	 */
	private List<Map<String, String>> mList;
	private List<Map<String, String>> tempList;
	private ListView downListView;
	private DowloadAdapter mAdapter;
	private Button downBtn, backBtn;
	private TextView txtTitle;
	private CheckBox cbSelAll;
	private OfflineWorkMs offlineWorkMs;
	private PullToRefreshLayout	pullToRefreshLayout;
    /**
     * Next page number to request; starts at 1 and goes up by one only after a non-empty page is
     * parsed.
     */
    private int CurrentPage = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.download);
		this.getWindow()
		.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar); 
		ExitAppUtil.getInstance().add(this);
		
		// Flags disk and network access on the main thread, but penaltyLog only logs each
		// violation, so the activity keeps running.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()  
		.detectDiskReads()  
		.detectDiskWrites()  
		.detectNetwork() // or .detectAll() for all detectable problems  
		.penaltyLog()  
		.build();  
		StrictMode.setThreadPolicy(policy);
		
		// initWidget must run first, because the BINDLISTVIEW message posted by loadData uses
		// mList and downListView, which are created there.
		initWidget();
		loadData();
	}
	
	private void initWidget()
	{
		offlineWorkMs = new OfflineWorkMs(this);
		downListView = (ListView) findViewById(R.id.downloadListView);
		mList = new ArrayList<Map<String, String>>();
		downBtn = (Button) findViewById(R.id.btnDownloadAll);
		cbSelAll = (CheckBox) this.findViewById(R.id.cbSelAll);	
		// Tapping a row flips its checkbox and stores the new state under the row position, where
		// the download button reads it.
		downListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int posi,
					long id) {
				// Relies on every row view carrying a DowloadAdapter.ViewHolder as its tag,
				// otherwise this cast fails.
				DowloadAdapter.ViewHolder holder = (DowloadAdapter.ViewHolder) view
						.getTag();
				holder.cb.toggle();
				DowloadAdapter.getIsSelected().put(posi, holder.cb.isChecked());
			}
		});
		
    	txtTitle = (TextView)findViewById(R.id.title_text);
    	txtTitle.setText("脱机下载");
    	
		backBtn = (Button)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});		
		
		this.pullToRefreshLayout = (PullToRefreshLayout)this.findViewById(R.id.refresh_view);
        this.pullToRefreshLayout.setOnRefreshListener(OfflineDownload.this);
		
		// Writes true or false for every position from 0 to getCount()-1, then redraws. It relies
		// on mAdapter already having been set by the first BINDLISTVIEW message.
		cbSelAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cbSelAll.isChecked()) {
					for (int i = 0; i < mAdapter.getCount(); i++) {
						DowloadAdapter.getIsSelected().put(i, true);
					}
				} else {
					for (int i = 0; i < mAdapter.getCount(); i++) {
						DowloadAdapter.getIsSelected().put(i, false);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		
		downBtn.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				// Walks the selection map by position 0..size-1 and keeps the Id of each checked
				// row, e.g. {0:false, 1:true, 2:true} yields the Ids of items 1 and 2. Keys must
				// run without gaps from 0, since each get(i) is unboxed.
				List<String> Ids=new ArrayList<String>();
				HashMap<Integer,Boolean> selItems=DowloadAdapter.getIsSelected(); 
				for(int i=0;i<selItems.size();i++)
				{
					if(selItems.get(i))
					{
						HashMap<String,String> map=(HashMap<String, String>) mAdapter.getItem(i);
						Ids.add(map.get("Id"));
					}
				}
				ToDownload(Ids);
			}
		});
	}
	
    
	/**
	 * Runs entirely on a new thread. It builds a filter from the Ids, fetches the full records,
	 * and saves both those records and the current user. It then posts a success or failure
	 * dialog, or a toast on network error or exception.
	 */
	public void ToDownload(final List<String> Ids)
	{
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
		        msg.what = Constant.SHOWTOAST;
				RequestUtil requestUtil = new RequestUtil(OfflineDownload.this);
				String userInfo=GetUserInfo();
				try {
					// Example: Ids ["a","b"] build ",'a','b'", and substring(1) drops the leading
					// comma, giving "and Sgms_SgzlJyDetails.Id in('a','b')". With no Ids the
					// condition stays empty.
					String sCondition="";
					for(int i=0;i<Ids.size();i++)
					{
						sCondition+=",'"+Ids.get(i)+"'";
					}
					if(sCondition!="")
						sCondition="and Sgms_SgzlJyDetails.Id in("+sCondition.substring(1)+")";
					String result=requestUtil.GetToDownloadData(userInfo,sCondition); 
					
					// "NetError" is the marker RequestUtil returns here for a failed request; it
					// is checked before any JSON parsing.
					if (result.equals("NetError")) {
			            msg.obj = "请检查网络！";
			            mHandler.sendMessage(msg);
			            return;
					} 
					// A reply without ReturnData.Rows throws a JSONException, which the catch
					// below turns into a toast carrying the exception message.
					JSONArray array=new JSONObject(result).getJSONObject("ReturnData").getJSONArray("Rows");
					// Both saves always run because they are separate statements; the download
					// counts as successful only if both return true.
					boolean work_flag=ToDownloadOfflineWork(array);
					boolean user_flag=ToDownloadUser();
					// Switching to SHOWMESSAGE makes the outcome appear as a dialog, while the
					// error paths keep the default SHOWTOAST.
					msg.what = Constant.SHOWMESSAGE;
					if(work_flag&&user_flag)
						msg.obj="下载成功！";
					else
						msg.obj="下载失败！";
			        mHandler.sendMessage(msg);
			        return;
				}catch (Exception e) {
		            msg.obj = e.getMessage();
		            mHandler.sendMessage(msg);
		            return;
				}
			}
		}).start();
	}
	
	/**
	 * Copies 35 named fields from each JSON row into a ContentValues. getString throws when any
	 * key is missing, and whatever rows were built before that point are passed to
	 * SaveSgzlJyOffline, whose boolean is returned.
	 */
	public boolean ToDownloadOfflineWork(JSONArray array)
	{
    	List<ContentValues> values=new ArrayList<ContentValues>();
		// a malformed row stops the loop; the rows read so far are still saved
		try {
			for(int i=0;i<array.length();i++)
			{
				JSONObject obj=array.getJSONObject(i);
				ContentValues value=new ContentValues();
				value.put("Id",obj.getString("Id"));
				value.put("SgzlJy",obj.getString("SgzlJy"));
				value.put("Code",obj.getString("Code"));
				value.put("ProName",obj.getString("ProName"));
				value.put("ThingSubName",obj.getString("ThingSubName"));
				value.put("SrcType",obj.getString("SrcType"));
				value.put("JcType",obj.getString("JcType"));
				value.put("JyData",obj.getString("JyData"));
				value.put("ProDivName",obj.getString("ProDivName"));
				value.put("JcdwMark",obj.getString("JcdwMark"));
				value.put("DetectCaseId",obj.getString("DetectCaseId"));
				value.put("DetectCaseName",obj.getString("DetectCaseName"));
				value.put("ProSgBw",obj.getString("ProSgBw"));
				value.put("WtYpInfo",obj.getString("WtYpInfo"));
				value.put("Barcode",obj.getString("Barcode"));
				value.put("IsJz",obj.getString("IsJz"));
				value.put("JzRen",obj.getString("JzRen"));
				value.put("JzLocate",obj.getString("JzLocate"));
				value.put("JzLocateDateTime",obj.getString("JzLocateDateTime"));
				value.put("QyRen",obj.getString("QyRen"));
				value.put("QyLocate",obj.getString("QyLocate"));
				value.put("QyLocateDateTime",obj.getString("QyLocateDateTime"));
				value.put("CmRen",obj.getString("CmRen"));
				value.put("CmLocate",obj.getString("CmLocate"));
				value.put("CmLocateDateTime",obj.getString("CmLocateDateTime"));
				value.put("StRen",obj.getString("StRen"));
				value.put("StLocate",obj.getString("StLocate"));
				value.put("StLocateDateTime",obj.getString("StLocateDateTime"));
				value.put("SyState",obj.getString("SyState"));
				value.put("ZfYy",obj.getString("ZfYy"));
				value.put("State",obj.getString("State"));
				value.put("UpState",obj.getString("UpState"));
				value.put("IsNeedJz",obj.getString("IsNeedJz"));
				value.put("IsNeedCm",obj.getString("IsNeedCm"));
				value.put("Uid",obj.getString("Uid"));
				values.add(value);
			}
		} catch (Exception e) {
		}
		return offlineWorkMs.SaveSgzlJyOffline(values);
	}
	
	/**
	 * Builds one row from the "LoginInfo" preferences, including Password, and returns the result
	 * of SaveUserOffline.
	 */
	public boolean ToDownloadUser()
	{
    	ContentValues values=new ContentValues();
		values.put("Uid",SharedUtil.getMessage("LoginInfo", "Uid"));
		values.put("UserName",SharedUtil.getMessage("LoginInfo", "UserName"));
		values.put("OrgId",SharedUtil.getMessage("LoginInfo", "OrgId"));
		values.put("OrgType",SharedUtil.getMessage("LoginInfo", "OrgType"));
		values.put("CurOrgType",SharedUtil.getMessage("LoginInfo", "CurOrgType"));
		values.put("UserId",SharedUtil.getMessage("LoginInfo", "UserId"));
		values.put("Password",SharedUtil.getMessage("LoginInfo", "Password"));
		return offlineWorkMs.SaveUserOffline(values);
	}
	
	
	/**
	 * Initial load of the first page. BINDLISTVIEW is posted even when getListData fails, in which
	 * case tempList holds only the rows parsed before the failure, often none.
	 */
	public void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getListData();
				Message message = new Message();
				message.what = Constant.BINDLISTVIEW;
		        mHandler.sendMessage(message);	
			}
		}).start();
	}
	
	/**
	 * action is REFRESHDATA or LOADMORE and becomes msg.what. Any action other than LOADMORE
	 * restarts from page 1. The flag is mapped to a code for refreshFinish or loadmoreFinish: 0
	 * gives 0, 1 or 3 gives 1, and 2 gives 2. getListData as shown never returns 1.
	 */
	public void loadDataByAction(final int action) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(action!=Constant.LOADMORE)
				{
					CurrentPage = 1;
				}
				Message message = new Message();
				message.what = action;
				int flag = getListData();
		        if(flag==0)
		        	message.obj = 0;
		        else if(flag==1||flag==3)
		        	message.obj = 1;
		        else if(flag==2)
		        {
		        	message.obj = 2;
		        }
		        mHandler.sendMessage(message);
			}
		}).start();
	}
	
	/**
	 * Returns 0 when a non-empty page was parsed and 2 when the server returned no rows. It
	 * returns 3 for a network error, a "null" reply, a ReturnType other than "1", or any
	 * exception. Every path except 0 also posts a toast. tempList is replaced at the start of each
	 * call.
	 */
	public int getListData() {
		int flag=3;
		tempList = new ArrayList<Map<String, String>>();
		Message msg = new Message();
        msg.what = Constant.SHOWTOAST;
		try {
			String userinfo = GetUserInfo();
			RequestUtil requestUtil = new RequestUtil(OfflineDownload.this);
			String result = requestUtil.GetOfflineList(userinfo,"",String.valueOf(CurrentPage));
			if (result.equals("NetError")) {
	            msg.obj = "请检查网络！";
	            mHandler.sendMessage(msg);
	        }else if (result.equals("null")) {
	            msg.obj = "请求失败！";
	            mHandler.sendMessage(msg);
	        } else {
	        	JSONObject object=new JSONObject(result);
	        	if (object.getString("ReturnType").equals("1")) {
	        		JSONArray array=object.getJSONObject("ReturnData").getJSONArray("Rows");
					if(array.length()!=0)
					{
						for(int i=0;i<array.length();i++)
						{
							JSONObject obj=array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("Code", obj.getString("Code"));
							map.put("ProName", obj.getString("ProName"));
							map.put("DetectCaseName", obj.getString("DetectCaseName"));
							map.put("ProDivName", obj.getString("ProDivName"));
							map.put("ProSgBw", obj.getString("ProSgBw"));
							map.put("Id", obj.getString("Id"));
							tempList.add(map);
						}
						// Advanced only after the whole page parsed, so a failed or empty page is
						// requested again on the next load-more.
						CurrentPage ++;
						flag = 0;
					}else{
						msg.obj = "无数据";
						mHandler.sendMessage(msg);
						flag = 2;
					}
	        	}else{
	        		msg.obj = object.getString("ReturnMessage");
					mHandler.sendMessage(msg);
	        	}
	        }
		} catch (Exception e) {
            msg.obj = e.getMessage();
            mHandler.sendMessage(msg);
		}
		return flag;
	}
	
	
	/**
	 * Builds the JSON by string concatenation, e.g. Uid "5", OrgId "7", CurOrgType "2" give
	 * {"Uid":"5","OrgId":"7","OrgType":"2"}. OrgType is taken from CurOrgType, not OrgType, and a
	 * null preference becomes the text null.
	 */
	public String GetUserInfo()
	{
		String userId = SharedUtil.getMessage("LoginInfo", "Uid");
		String orgId = SharedUtil.getMessage("LoginInfo", "OrgId");
		String orgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
		return "{\"Uid\":\"" + userId + "\",\"OrgId\":\"" + orgId
				+ "\",\"OrgType\":\"" + orgType + "\"}";
	}
	
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread; all
	 * changes to views and mList happen here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
            case Constant.SHOWTOAST:
                    Toast.makeText(OfflineDownload.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
            	break;
            case Constant.SHOWMESSAGE:
            	new AlertDialog.Builder(OfflineDownload.this)
            			.setTitle("系统提示")
            			.setMessage(msg.obj.toString())
            			.setPositiveButton("确定",
            					new DialogInterface.OnClickListener() {
            						@Override
            						public void onClick(DialogInterface dialog,
            								int which) {
            							dialog.dismiss();
            						}
            					}).show();
            	break;
            case Constant.BINDLISTVIEW:
            	// The first load creates a new adapter over mList; later pages go through
            	// LOADMORE, which keeps this adapter.
            	mList.addAll(tempList);
				mAdapter = new DowloadAdapter(OfflineDownload.this,mList);
				downListView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				break;
            case Constant.LOADMORE:
                mList.addAll(tempList);
                // Adds false entries from the current map size up to the new list size, e.g. 10
                // entries and 20 rows set keys 10..19. This keeps the download loop's get(i) from
                // meeting a missing key.
                for (int i = DowloadAdapter.getIsSelected().size(); i < mList.size(); i++) DowloadAdapter.getIsSelected().put(i, false);
                mAdapter.notifyDataSetChanged();
            	// msg.obj is the 0, 1 or 2 code set in loadDataByAction, which ends the load-more
            	// animation.
            	pullToRefreshLayout.loadmoreFinish((Integer)msg.obj);
            	break;
            case Constant.REFRESHDATA:
            	// A refresh discards all rows, because loadDataByAction reset CurrentPage to 1
            	// before fetching.
            	mList.clear();
            	mList.addAll(tempList);
				mAdapter = new DowloadAdapter(OfflineDownload.this,mList);
				downListView.setAdapter(mAdapter);
            	pullToRefreshLayout.refreshFinish((Integer)msg.obj);
            	break;
			}
		};
	};

	/**
	 * Pull-down refresh reloads from page 1.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.REFRESHDATA);
	}

	/**
	 * Pull-up load-more requests the page held in CurrentPage.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		loadDataByAction(Constant.LOADMORE);
	}
	
}
