/*
 * Builds the offline function menu from the stored OrgType: the first of "2", "3" or "8" found in
 * it chooses the entries, and that digit is saved back as CurOrgType. Tapping an entry opens the
 * activity matching its id. Back, from either the key or the title button, exits the whole app
 * only when pressed twice within two seconds.
 */
package com.crystal.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.adapter.ImgAdapter;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.MyListview;
import com.crystal.util.SharedUtil;
import com.crystal.yantai.jzqy.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class OfflineMenu extends Activity{
	
	private TextView txtTitle;
    private Button backBtn;
	/**
	 * Starting at 0 makes the first back press always show the toast.
	 */
	private long exitTime = 0;		//按返回键退出的缓存
	private LinkedList<HashMap<String,Object>> mList;
	private MyListview myListview = null;
	private SharedUtil sharedUtil;
	
	//静态常量
	private static final int QUYANGGUANLI = 2;		//取样管理
	/**
	 * These ids, with QUYANGGUANLI, are stored under each item's "id" key and matched in the click
	 * listener, so they must stay distinct.
	 */
	private static final int CHAIMOGUANLI = 3;		//拆模管理
	private static final int SHANGTONGJZGUANLI = 4;		//商砼见证管理
	private static final int JIANLIJZGUANLI=5;		//监理见证管理
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);   
		
		//将activity加入管理栈
    	ExitAppUtil.getInstance().add(this);
		
		sharedUtil = new SharedUtil();
		// getMenuData also assigns mList, and the listener reads mList by position, so adapter and
		// listener share one list.
		mList=getMenuData();
		ImgAdapter myListAdapter = new ImgAdapter(this, mList);  //自定义listview适配器
		myListview = (MyListview) findViewById(R.id.menu_list);
		myListview.setAdapter(myListAdapter);
		myListview.setOnItemClickListener(new mylistviewOnItemListener());
		
    	txtTitle=(TextView)findViewById(R.id.title_text);
    	txtTitle.setText("功能菜单");
    	
    	backBtn = (Button)findViewById(R.id.back_btn);
    	backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				KeyEvent newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
				// Routes the title back button through onKeyDown so it follows the same
				// double-press rule.
				onKeyDown(KeyEvent.KEYCODE_BACK, newEvent);
				
			}
		});
	}
	
	
	/*******************
     * 获取功能菜单资源
     * 取样、拆模、监理见证、商砼见证
     **********************/
    public LinkedList<HashMap<String,Object>> getMenuData()
    {
    	mList = new LinkedList<HashMap<String,Object>>();
    	
    	String strOrgType = SharedUtil.getMessage("LoginInfo", "OrgType");
    	
    	Map<String,String> OrgType = new HashMap<String,String>();           //保存用户机构类别的对象
    	
    	// The checks run in order and stop at the first match: "23" gives sampling and demolding
    	// only, and "38" gives supervisor witnessing. If no digit matches, the menu is empty.
    	if(strOrgType.contains("2")){
    		
    		OrgType.put("CurOrgType","2");
    		
    		HashMap<String,Object> item_qy = new HashMap<String,Object>();
    		item_qy.put("id", QUYANGGUANLI);
        	item_qy.put("item", "取样管理");
        	item_qy.put("icon",R.drawable.noreceive);
    		
        	HashMap<String,Object> item_cm = new HashMap<String,Object>();
        	item_cm.put("id", CHAIMOGUANLI);
        	item_cm.put("item", "拆模管理");
        	item_cm.put("icon",R.drawable.maturity);
        	
        	mList.add(item_qy);
        	mList.add(item_cm);
    	}
    	
    	else if(strOrgType.contains("3")){
    		
    		OrgType.put("CurOrgType","3");
    		
    		HashMap<String,Object> item_jl = new HashMap<String,Object>();
        	item_jl.put("id", JIANLIJZGUANLI);
        	item_jl.put("item", "监理见证");
        	item_jl.put("icon",R.drawable.noreceive);
    		
    		mList.add(item_jl);
    	}
    	
    	else if(strOrgType.contains("8")){
    		
    		OrgType.put("CurOrgType","8");
    		
    		HashMap<String,Object> item_sjjz = new HashMap<String,Object>();
        	item_sjjz.put("id", SHANGTONGJZGUANLI);
        	item_sjjz.put("item", "商砼见证");
        	item_sjjz.put("icon",R.drawable.receive);
    		
    		mList.add(item_sjjz);
    	}
    	
    	// With no match, OrgType holds no entry and an empty map is saved.
    	SharedUtil.saveMessage("LoginInfo", OrgType);
    	
    	return mList;
    	
    }
	
    // 监听返回按钮
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		if (keyCode == KeyEvent.KEYCODE_BACK) //返回键
 		{	
 			exit();
 			// Back is handled here without calling super, so the press goes to exit() instead of
 			// the default handling.
 			return false;
 		} 
 		else 
 		{
 			return super.onKeyDown(keyCode, event);
 		}
 	}
 	
 	/***********************
 	 * 退出
 	 **********************/
 	public void exit() {
 		
 		// A press at t shows the toast; another at t+1500 ms exits, while one at t+2500 ms shows
 		// the toast again and resets the timer.
 		if ((System.currentTimeMillis() - exitTime) > 2000)    //设定退出的时间间隔
 		{  
 			Toast.makeText(getApplicationContext(), "再按一次退出程序",Toast.LENGTH_SHORT).show();
 			exitTime = System.currentTimeMillis();
 		}
 		else 
 		{
 			ExitAppUtil.getInstance().exit();
 		}
 	}
    
    
	/**
	 * 监听myListview的点击事件
	 */
	private class mylistviewOnItemListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
			
			Intent intent = new Intent(); 
			
			// The id was stored as a boxed Integer, and the cast unboxes it.
			int id=(Integer)mList.get(arg2).get("id");
			
			switch(id){
			
			case QUYANGGUANLI:
				intent.setClass(OfflineMenu.this, OfflineQuYang.class);
				break;
			case CHAIMOGUANLI:
				intent.setClass(OfflineMenu.this, OfflineChaiMo.class);
				break;
			case SHANGTONGJZGUANLI:
				intent.setClass(OfflineMenu.this, OfflineStJianZheng.class);
				break;
			case JIANLIJZGUANLI:
				intent.setClass(OfflineMenu.this, OfflineJlJianZheng.class);
				break;
			}
			// Every id getMenuData adds has a case above, so the intent always has a target class.
			startActivity(intent);
		}
		
	}
	
}
