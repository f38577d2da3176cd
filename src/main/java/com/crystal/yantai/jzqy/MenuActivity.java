/*
 * Builds the main function menu for the logged-in user and routes each tap to its screen. onCreate
 * takes the full catalogue from getData and keeps only entries whose id appears in the
 * semicolon-separated UsersRights value read through SharedUtil. The kept entries go to an
 * ImgAdapter after a 500 ms delay. A tap reads the entry's "code" and starts the matching
 * activity. The back key and the title-bar back button both go through exit(), which closes the
 * app only on a second press within 2 seconds. getMenuData builds a different list from the stored
 * OrgType and writes a CurOrgType entry back.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.adapter.ImgAdapter;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.MyListview;
import com.crystal.util.SharedUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MenuActivity extends Activity {
	
	private MyListview myListview = null;
	private TextView txtTitle; //页面标题
	private Button backBtn;
	/**
	 * Entries actually shown, in row order; onItemClick indexes it by the clicked position, so it
	 * must stay in step with the adapter's list.
	 */
	private LinkedList<HashMap<String, Object>> mList;
	/**
	 * Full catalogue from getData; each map carries id, code, item label and icon.
	 */
	private ArrayList<HashMap<String, Object>> mMenuList;
	/**
	 * Raw rights string of catalogue ids separated by semicolons.
	 */
	private String UsersRights;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView and setFeatureInt after it, or the
		// custom title bar cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.customtitlebar);
		// Registers this activity with ExitAppUtil so that its exit() can close it together with
		// the app's other screens.
		ExitAppUtil.getInstance().add(this);
		
		// 按用户权限(以分号分隔的菜单id)筛选菜单项
		mList = new LinkedList<HashMap<String, Object>>();
		mMenuList = getData();
		UsersRights = SharedUtil.getMessage("LoginInfo", "UsersRights");
		// Splitting an empty rights string yields one empty token, which matches no id, so the
		// menu stays empty.
		String[] Array = UsersRights.split(";");
		// Outer loop over rights, so menu order follows the rights string, not the catalogue:
		// rights "B;A" shows B before A, and an id listed twice is shown twice.
		for (int i = 0; i < Array.length; i++) {
			String s = Array[i];
			for (int j = 0; j < mMenuList.size(); j++) {
				if(mMenuList.get(j).get("id").equals(s)){
					mList.add(mMenuList.get(j));
				}
			}
		}

		myListview = (MyListview) findViewById(R.id.menu_list);
		
		// The Handler binds to the looper of the thread running onCreate, so the delayed adapter
		// setup runs on that same UI thread; until then the list has no rows.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ImgAdapter myListAdapter = new ImgAdapter(MenuActivity.this, mList);
				myListview.setAdapter(myListAdapter);
				myListAdapter.notifyDataSetChanged();
			}
		}, 500);
		// The listener can be set before the adapter exists because it reads mList only when a row
		// is tapped.
		myListview.setOnItemClickListener(new mylistviewOnItemListener());
		txtTitle=(TextView)findViewById(R.id.title_text);
		txtTitle.setText("功能菜单");
		backBtn=(Button)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Sends a synthetic back key press through onKeyDown so the button shares the
				// two-press exit rule.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);  
				onKeyDown(KeyEvent.KEYCODE_BACK,event);

			}
		});
	}
	/**
	 * Rebuilds the field mMenuList as well as returning it, with 13 fixed entries. "id" is the
	 * value matched against UsersRights, and "code" is the Constant value that onItemClick
	 * switches on.
	 */
	public ArrayList<HashMap<String, Object>> getData(){

		
		mMenuList = new ArrayList<HashMap<String, Object>>();
		
		
		HashMap<String, Object> item_wt = new HashMap<String, Object>();
		item_wt.put("id", "10F87B60-03EA-4015-88E4-089EC9AB64B3");  //委托单
		item_wt.put("code", Constant.WEITUOZHIDAN);
		item_wt.put("item", "委托制单");
		item_wt.put("icon", R.drawable.receive);
		mMenuList.add(item_wt);
		
		HashMap<String, Object> item_qy = new HashMap<String, Object>();
		item_qy.put("id", "F65FC82C-FEEA-40A5-A651-7682C5BFBEF7");  //取样管理
		item_qy.put("code", Constant.QUYANGGUANLI);
		item_qy.put("item", "取样管理");
		item_qy.put("icon", R.drawable.noreceive);
		mMenuList.add(item_qy);
		
		HashMap<String,Object> item_cm = new HashMap<String, Object>();
		item_cm.put("id", "869BB26C-59D8-4D28-9747-46BF1F707D07"); //拆模管理
		item_cm.put("code", Constant.CHAIMOGUANLI);
		item_cm.put("item", "拆模管理");
		item_cm.put("icon", R.drawable.maturity);
		mMenuList.add(item_cm);
		
		HashMap<String,Object> item_sjjz=new HashMap<String, Object>();
		item_sjjz.put("id", "1EA57EF7-6473-4D3B-B899-73813AA78E03");  //商砼见证
		item_sjjz.put("code", Constant.SHANGTONGJZGUANLI);
		item_sjjz.put("item", "商砼见证");
		item_sjjz.put("icon", R.drawable.receive);
		mMenuList.add(item_sjjz);
		
		HashMap<String,Object> item_jl=new HashMap<String, Object>();
		item_jl.put("id", "C7EFC32A-330D-4073-98BE-1491BDD30085"); //监理见证
		item_jl.put("code", Constant.JIANLIJZGUANLI);
		item_jl.put("item", "监理见证");
		item_jl.put("icon", R.drawable.noreceive);
		mMenuList.add(item_jl);

		HashMap<String,Object> item_skcx=new HashMap<String, Object>();
		item_skcx.put("id", "44A51743-4410-47D7-A99F-6E5C1866426F"); //试块查询
		item_skcx.put("code", Constant.SAMPLESEARCH);
		item_skcx.put("item", "试块查询");
		item_skcx.put("icon", R.drawable.search);
		mMenuList.add(item_skcx);

		HashMap<String,Object> item_tjxz=new HashMap<String, Object>();
		item_tjxz.put("id", "0A165F75-EBC8-4893-A7D8-C6C8BC4E59A9"); //脱机下载
		item_tjxz.put("code", Constant.OFFLINEDOWNLOAD);
		item_tjxz.put("item", "脱机下载");
		item_tjxz.put("icon", R.drawable.down);
		mMenuList.add(item_tjxz);

		HashMap<String,Object> item_tjsc=new HashMap<String, Object>();
		item_tjsc.put("id", "8B123E3D-2E16-4B32-8E10-5C0B3CF70720"); //脱机上传
		item_tjsc.put("code", Constant.OFFLINEUPLOAD);
		item_tjsc.put("item", "脱机上传");
		item_tjsc.put("icon", R.drawable.upload);
		mMenuList.add(item_tjsc);

		HashMap<String,Object> item_gcdw=new HashMap<String, Object>();
		item_gcdw.put("id", "DDFA63E6-771D-4763-863B-72A372D2DD11"); //工程定位
		item_gcdw.put("code", Constant.PROJECTLOCATE);
		item_gcdw.put("item", "工程定位");
		item_gcdw.put("icon", R.drawable.locate);
		mMenuList.add(item_gcdw);

		HashMap<String, Object> item_xcyh = new HashMap<String, Object>();
		item_xcyh.put("id", "894BCCF2-A233-4B07-BD51-8DEE6E0F6AB8"); // 现场养护
		item_xcyh.put("code", Constant.XIANCHANGYANGHU);
		item_xcyh.put("item", "现场养护");
		item_xcyh.put("icon", R.drawable.xianchang);
		mMenuList.add(item_xcyh);

		HashMap<String, Object> item_smcx = new HashMap<String, Object>();
		item_smcx.put("id", "137CC35A-615D-433E-AF9F-230F304EE9B5"); // 扫码查询
		item_smcx.put("code", Constant.SCANSEARCH);
		item_smcx.put("item", "扫码查询");
		item_smcx.put("icon", R.drawable.search);
		mMenuList.add(item_smcx);

		HashMap<String, Object> item_wdxx = new HashMap<String, Object>();
		item_wdxx.put("id", "BEC5F132-7F86-4005-97A9-5589B6BB9F5D"); // 我的消息
		item_wdxx.put("code", Constant.WODEXIAOXI);
		item_wdxx.put("item", "我的消息");
		item_wdxx.put("icon", R.drawable.message);
		mMenuList.add(item_wdxx);

		HashMap<String, Object> item_shdc = new HashMap<String, Object>();
		item_shdc.put("id", "3BF4C990-190F-4B8B-A2C3-55B2CDB88E12"); // 商混到场
		item_shdc.put("code", Constant.SHANGHUNDAOCHANG);
		item_shdc.put("item", "商混到场");
		item_shdc.put("icon", R.drawable.noreceive);
		mMenuList.add(item_shdc);
		return mMenuList;
	}

	/**
	 * Replaces mList with a list chosen by OrgType. Its entries store the Constant value under
	 * "id" and have no "code" key.
	 */
	public LinkedList<HashMap<String, Object>> getMenuData(){
		mList = new LinkedList<HashMap<String,Object>>();
		String strOrgType = SharedUtil.getMessage("LoginInfo", "OrgType");
		Map<String,String> mmap = new HashMap<String, String>();
		// contains is a substring test, so any OrgType holding a 0 or 6 anywhere takes this branch
		// before 2, 3 or 8 are checked.
		if(strOrgType.contains("0") || strOrgType.contains("6")){
			HashMap<String, Object> item_smcx = new HashMap<String, Object>();
			item_smcx.put("id", Constant.SCANSEARCH);  //扫码查询
			item_smcx.put("item", "扫码查询");
			item_smcx.put("icon", R.drawable.search);
			mList.add(item_smcx);
			
			HashMap<String, Object> item_gcdw=new HashMap<String, Object>();
			item_gcdw.put("id", Constant.PROJECTLOCATE);  //工程定位
			item_gcdw.put("item", "工程定位");
			item_gcdw.put("icon", R.drawable.locate);
			mList.add(item_gcdw);
			
		}else {
			
			// First match wins among 2, 3 and 8: OrgType "23" takes only the 2 branch and stores
			// CurOrgType "2".
			if (strOrgType.contains("2")) {
				mmap.put("CurOrgType", "2");
				HashMap<String, Object> item_qy = new HashMap<String, Object>();
				item_qy.put("id", Constant.QUYANGGUANLI);  //取样管理
				item_qy.put("item", "取样管理");
				item_qy.put("icon", R.drawable.noreceive);
				mList.add(item_qy);
				
				HashMap<String,Object> item_cm = new HashMap<String, Object>();
				item_cm.put("id", Constant.CHAIMOGUANLI); //拆模管理
				item_cm.put("item", "拆模管理");
				item_cm.put("icon", R.drawable.maturity);
				mList.add(item_cm);
				
				HashMap<String, Object> item_xcyh = new HashMap<String, Object>();
				item_xcyh.put("id", Constant.XIANCHANGYANGHU); // 现场养护
				item_xcyh.put("item", "现场养护");
				item_xcyh.put("icon", R.drawable.xianchang);
				mList.add(item_xcyh);
				
				HashMap<String,Object> item_skcx=new HashMap<String, Object>();
				item_skcx.put("id", Constant.SAMPLESEARCH); //试块查询
				item_skcx.put("item", "试块查询");
				item_skcx.put("icon", R.drawable.search);
				mList.add(item_skcx);
				HashMap<String, Object> item_smcx = new HashMap<String, Object>();
				item_smcx.put("id", Constant.SCANSEARCH); // 扫码查询
				item_smcx.put("item", "扫码查询");
				item_smcx.put("icon", R.drawable.search);
				mList.add(item_smcx);

				
			}else if (strOrgType.contains("3")) {
				mmap.put("CurOrgType", "3");
				HashMap<String,Object> item_jl=new HashMap<String, Object>();
				item_jl.put("id", Constant.JIANLIJZGUANLI); //监理见证
				item_jl.put("item", "监理见证");
				item_jl.put("icon", R.drawable.noreceive);
				mList.add(item_jl);
			}else if (strOrgType.contains("8")) {
				mmap.put("CurOrgType", "8");
				HashMap<String,Object> item_sjjz=new HashMap<String, Object>();
				item_sjjz.put("id", Constant.SHANGTONGJZGUANLI);  //商砼见证
				item_sjjz.put("item", "商砼见证");
				item_sjjz.put("icon", R.drawable.receive);
				mList.add(item_sjjz);
			}
			// Saved even when none of 2, 3 or 8 matched, in which case mmap is empty.
			SharedUtil.saveMessage("LoginInfo", mmap);
			// Organisation types containing 8 do not get the project-location entry. All others in
			// this branch do, placed after their type-specific entries.
			if(!strOrgType.contains("8")) {
				HashMap<String, Object> item_gcdw=new HashMap<String, Object>();
				item_gcdw.put("id", Constant.PROJECTLOCATE);  //工程定位
				item_gcdw.put("item", "工程定位");
				item_gcdw.put("icon", R.drawable.locate);
				mList.add(item_gcdw);
			}


			// Offline download and upload end the list for every OrgType that did not contain 0 or
			// 6.
			HashMap<String,Object> item_tjxz=new HashMap<String, Object>();
			item_tjxz.put("id", Constant.OFFLINEDOWNLOAD); //脱机下载
			item_tjxz.put("item", "脱机下载");
			item_tjxz.put("icon", R.drawable.down);
			mList.add(item_tjxz);

			HashMap<String,Object> item_tjsc=new HashMap<String, Object>();
			item_tjsc.put("id", Constant.OFFLINEUPLOAD); //脱机上传
			item_tjsc.put("item", "脱机上传");
			item_tjsc.put("icon", R.drawable.upload);
			mList.add(item_tjsc);
			
		}
		
		return mList;
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown, so the default back handling from that method does
		// not run, and exit() decides whether to leave. Other keys keep default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}else {
			return super.onKeyDown(keyCode, event);
		}
		
	}
	/**
	 * Time of the last back press that showed the toast. Starting at 0 makes the first press
	 * always show it, since the current time minus 0 exceeds 2000.
	 */
	private long exitTime = 0;

	public void exit() {
		// Example: a press at t shows the toast and sets exitTime to t. A press at t+1500 gives
		// 1500, not over 2000, and exits. A press at t+2500 shows the toast again and resets
		// exitTime.
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			// Closes through ExitAppUtil rather than finish(), so the screens registered with it
			// close too.
			ExitAppUtil.getInstance().exit();
		}
	}
	
	/**
	 * Maps a tapped row to the activity that handles its function.
	 */
	private class mylistviewOnItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			Intent intent = new Intent();
			// Unboxes the entry's "code" as an Integer. This depends on the map coming from
			// getData, whose entries all carry that key.
			int code = (Integer) mList.get(position).get("code");
			// Each case sets the target class for one Constant code. These are the same 13 codes
			// that getData assigns.
			switch (code) {
			case Constant.QUYANGGUANLI:
				intent.setClass(MenuActivity.this, QuYangManager.class);
				break;
			case Constant.CHAIMOGUANLI:
				intent.setClass(MenuActivity.this, ChaiMoManager.class);
				break;
			case Constant.SHANGTONGJZGUANLI:
				intent.setClass(MenuActivity.this, ShangTongJzManager.class);
				break;
			case Constant.JIANLIJZGUANLI:
				intent.setClass(MenuActivity.this, JianLiJzManager.class);
				break;
			case Constant.SAMPLESEARCH:
				intent.setClass(MenuActivity.this, SampleQuery.class);
				break;
			case Constant.OFFLINEDOWNLOAD:
				intent.setClass(MenuActivity.this, OfflineDownload.class);
				break;
			case Constant.OFFLINEUPLOAD:
				intent.setClass(MenuActivity.this, OfflineUpload.class);
				break;
			case Constant.PROJECTLOCATE:
				intent.setClass(MenuActivity.this, ProjectLocation.class);
				break;
			case Constant.XIANCHANGYANGHU:
				intent.setClass(MenuActivity.this, XianChangYangHu.class);
				break;
			case Constant.SCANSEARCH:
				intent.setClass(MenuActivity.this, ScanSearch.class);
				break;
			case Constant.WODEXIAOXI:
				intent.setClass(MenuActivity.this, TodoInfoActivity.class);
				break;
			case Constant.SHANGHUNDAOCHANG:
				intent.setClass(MenuActivity.this, ShangHunDCActivity.class);
				break;
			case Constant.WEITUOZHIDAN:
				intent.setClass(MenuActivity.this, BaoYanShenQing.class);
				break;
			}
			startActivity(intent);

		}

	}
	
}
