/*
 * Lists the current user's offline work records that are not yet uploaded and lets the user tick
 * some or all of them for upload. On upload, the ticked rows are checked for completeness
 * according to the organisation type. Their attachment images are then sent on background threads
 * while a one-second poll on the main thread waits for every image to be accounted for. After
 * that, the rows' location data goes to the server as JSON, the local rows are marked uploaded and
 * the list reloads. The flags isStart and isImgUpload and the counter upImgFileCount are shared by
 * the click handler, the image callbacks, the poll and onDestroy. The field upList carries the
 * sent rows from UploadFinishWork to UpdateLocalDb.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.adapter.UploadAdapter;
import com.crystal.constant.Constant;
import com.crystal.sqlite.OfflineWorkMs;
import com.crystal.util.CommonUtil;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfflineUpload extends Activity {

	private TextView txtTitle;
	private Button backBtn;
	private ProgressDialog dialog;
	private ListView upLv;
	private Button upBtn;
	/**
	 * Position i in this list matches key i in the adapter's static selection map, and every
	 * selection loop below indexes both by the same i.
	 */
	private List<Map<String, String>> mList;
	private UploadAdapter mAdapter;
	private CheckBox cbSelAll;

	private String strUid;
	/**
	 * Chooses the validation and upload branch; only 2, 3 and 8 have cases, so any other value
	 * makes the switch statements do nothing.
	 */
	private int OrgType;
	/**
	 * Used as a case label beside Constant.SHOWTOAST and Constant.SHOWMESSAGE in mHandler, so its
	 * value must differ from theirs or the switch will not compile.
	 */
	private final static int RELOAD = 3;

	private OfflineWorkMs offlineWorkMs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.upload);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.customtitlebar);
		ExitAppUtil.getInstance().add(this);
		// penaltyLog only logs main-thread disk and network access, so the database queries and
		// file checks made here on the UI thread are reported rather than stopping the app.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());

		initWidget();
		loadData();
	}

	private void initWidget() {
		offlineWorkMs=new OfflineWorkMs(this);
		// The stored CurOrgType must be an integer string; otherwise Integer.valueOf throws and
		// onCreate fails.
		OrgType = Integer.valueOf(SharedUtil
				.getMessage("LoginInfo", "CurOrgType"));

		upLv = (ListView) findViewById(R.id.uploadListView);
		mList = new ArrayList<Map<String, String>>();
		cbSelAll = (CheckBox) findViewById(R.id.cbSelAll);
		upBtn = (Button) findViewById(R.id.btnuploadAll);
		upBtn.setOnClickListener(new uploadData());

		txtTitle = (TextView) findViewById(R.id.title_text);
		txtTitle.setText("脱机上传");

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		upLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The holder is the row's view tag; toggling its checkbox and writing the new
				// state into the shared map keeps what is shown and what is uploaded in step.
				UploadAdapter.ViewHolder holder = (UploadAdapter.ViewHolder) view.getTag();
				holder.cb.toggle();
				UploadAdapter.getIsSelected().put(position,
						holder.cb.isChecked());
			}
		});

		cbSelAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cbSelAll.isChecked()) {
					// Writes every position and then redraws with notifyDataSetChanged, since the
					// rows' checkboxes show the map's values.
					for (int i = 0; i < mAdapter.getCount(); i++) {
						UploadAdapter.getIsSelected().put(i, true);
					}
				} else {
					for (int i = 0; i < mAdapter.getCount(); i++) {
						UploadAdapter.getIsSelected().put(i, false);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs from onCreate and again on RELOAD; the type filter is "1,4" for org 2, "2" for org 3,
	 * "3" for org 8 and "1" for any other org. UpState '0' selects rows that UpdateLocalDb has not
	 * yet set to "1".
	 */
	public void loadData() {
		strUid = SharedUtil.getMessage("LoginInfo", "Uid");
		String orgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
		String sCondition = "Uid='" + strUid + "'and UpState='0'";
		String sType="1";
		if (orgType.equals("2")) {
			sType = "1,4";
		} else if (orgType.equals("3")){
			sType = "2";
		}else if (orgType.equals("8")){
			sType = "3";
		}
		mList = offlineWorkMs.QueryByCondition(sCondition, sType);

		mAdapter = new UploadAdapter(OfflineUpload.this, mList);
		if (orgType.equals("2")) {
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.upload_item, null);
			TextView tvLocateInfo = (TextView) layout.findViewById(R.id.tvLocateInfo);
			tvLocateInfo.setText("是否取样");
		}
		upLv.setAdapter(mAdapter);
	}

	/**
	 * A single press validates the ticked rows, then starts the image upload and the poll that
	 * later runs UploadFinishWork.
	 */
	public class uploadData implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Resets the shared state left by any earlier press, so the count and the flags
			// describe this run only.
			isStart=true;
			isImgUpload=false;
			upImgFileCount=0;
			Message msg = new Message();
			msg.what = Constant.SHOWTOAST;

			List<Map<String, String>> selDatas = new ArrayList<Map<String, String>>();
			Map<String, String> item;
			HashMap<Integer, Boolean> selItems = UploadAdapter.getIsSelected();
			// Relies on the map having an entry for every index from 0 to size-1, because get(i)
			// is unboxed to a boolean.
			for (int i = 0; i < selItems.size(); i++) {
				if (selItems.get(i)) {
					item = new HashMap<String, String>();
					item.put("Id", mList.get(i).get("Id"));
					item.put("Code", mList.get(i).get("Code"));
					item.put("Barcode", mList.get(i).get("Barcode"));
					item.put("QyLocate", mList.get(i).get("QyLocate"));
					item.put("JzLocate", mList.get(i).get("JzLocate"));
					item.put("CmLocate", mList.get(i).get("CmLocate"));
					item.put("StLocate", mList.get(i).get("StLocate"));
					item.put("ImageInfo", mList.get(i).get("ImageInfo"));
					item.put("IsNeedCm", mList.get(i).get("IsNeedCm"));
					selDatas.add(item);
				}
			}
			if (selDatas.size() == 0) {
				msg.obj = "请选择要上传的数据！";
				mHandler.sendMessage(msg);
			} else {
				String strMessage = "";
				// Each break inside an if leaves the for loop, so only the first incomplete record
				// is reported. For example, with org 3, a ticked row with Code A1 and an empty
				// JzLocate gives the Code A1 line followed by the not-witnessed line. For each
				// record, the org's location field is checked before ImageInfo, which fails when
				// it contains 未.
				switch (OrgType) {
				case 2:
					for (Map<String, String> m : selDatas) {
						String strNotify = "报验单号为：" + m.get("Code");
						if (m.get("Barcode").isEmpty()) {
							strMessage += strNotify;
							strMessage += "\r\n未进行取样！";
							break;
						}else if (m.get("ImageInfo").contains("未"))
						{
							strMessage += strNotify;
							strMessage += "\r\n未进行图像采集！";
							break;
						}
					}
					break;
				case 3:
					for (Map<String, String> m : selDatas) {
						String strNotify = "报验单号为：" + m.get("Code");
						if (m.get("JzLocate").isEmpty()) {
							strMessage += strNotify;
							strMessage += "\r\n未进行见证！";
							break;
						}else if (m.get("ImageInfo").contains("未"))
						{
							strMessage += strNotify;
							strMessage += "\r\n未进行图像采集！";
							break;
						}
					}
					break;
				case 8:
					for (Map<String, String> m : selDatas) {
						String strNotify = "报验单号为：" + m.get("Code");
						if (m.get("StLocate").isEmpty()) {
							strMessage += strNotify;
							strMessage += "\r\n未进行见证！";
							break;
						}else if (m.get("ImageInfo").contains("未"))
						{
							strMessage += strNotify;
							strMessage += "\r\n未进行图像采集！";
							break;
						}
					}
					break;
				}
				// If any record is incomplete, a dialog shows the message and nothing is uploaded.
				if (!strMessage.isEmpty()) {
					msg.what = Constant.SHOWMESSAGE;
					msg.obj = strMessage;
					mHandler.sendMessage(msg);
				} else {
					// The Handler is created here on the main thread, so each tick and
					// UploadFinishWork run there. Each tick reschedules itself while isStart holds
					// and, once isImgUpload is set, clears isStart so that UploadFinishWork runs
					// exactly once. An image failure, no network or onDestroy clears isStart and
					// ends the ticks.
					UploadAttFile();
					final Handler handler = new Handler(); 
					Runnable runnable = new Runnable(){ 
					@Override 
					public void run() { 
						if(isStart){
							handler.postDelayed(this, 1000);
							Log.i("elva","--->>hello");

							if(isImgUpload){
								isStart=false;
								UploadFinishWork();
							}
						}
					} 
					}; 
					handler.postDelayed(runnable, 1000);// 打开定时器，执行操作
				}
			}
		}
	}
	/**
	 * The poll keeps going only while this is true.
	 */
	boolean isStart=true;
	/**
	 * Returns at once and does not wait for the images. An attachment counts as done when its file
	 * is missing or its upload succeeds, and isImgUpload is set when the count reaches
	 * attList.size(). For example, with three attachments of which one is missing, the count is 1
	 * at once and reaches 3 after two successes.
	 */
	public void UploadAttFile() {
		if (CommonUtil.getNetWorkState(OfflineUpload.this)) {
			String strSampleLedgerId = "";
			HashMap<Integer, Boolean> selItems = UploadAdapter.getIsSelected();
			for (int i = 0; i < selItems.size(); i++) {
				if (selItems.get(i)) {
					Map<String, String> map = mList.get(i);
					// Builds text such as ",'7','9'"; substring(1) then drops the leading comma to
					// leave "'7','9'" for the IN list. At least one row is ticked here, because
					// the click handler returned earlier on an empty selection.
					strSampleLedgerId += ",'" + map.get("Id") + "'";
				}
			}
			strSampleLedgerId = strSampleLedgerId.substring(1);
			String strCondition = "Uid='" + strUid + "' and FilePath !=''"
					+ "and SampleLedgerId in(" + strSampleLedgerId + ") ";
			final List<Map<String, String>> attList = offlineWorkMs
					.QueryAttFile(strCondition);

			if (attList.size() != 0) {

				for (final Map<String, String> map : attList) {

					Map<String, String> attMap = new HashMap<String, String>();
					attMap.put("Source", map.get("Source"));
					attMap.put("SampleLedgerId", map.get("SampleLedgerId"));

					String filePath = map.get("FilePath");

					if (!filePath.isEmpty()) {
						final File imageFile = new File(filePath);
						boolean isExists = imageFile.exists();
						if (!isExists) {
							// A missing file is counted as handled so that the total can still
							// reach attList.size().
							upImgFileCount++;
							if(upImgFileCount==attList.size()){
								isImgUpload=true;
							}
							continue;
						}
						if (isExists) {
							UploadImageThread mUploadImageThread = new UploadImageThread(
									OfflineUpload.this, imageFile, attMap);
							final Message msg = new Message();
							msg.what = Constant.SHOWTOAST;
							mUploadImageThread
									.setUploadImageListener(new UploadImageThread.UploadImageListener() {

										@Override
										public void uploadImageSuccess() {
											// Marks the attachment row as uploaded, removes the
											// local image and counts it toward completion.
											UpdateFileState(map.get("Id"));
											DeleteFile(imageFile);
											upImgFileCount++;
											
											if(upImgFileCount==attList.size()){
												isImgUpload=true;
											}
										}

										@Override
										public void uploadImageFail() {
											// Stops the poll, so the records themselves are not
											// sent in this run. Threads already started carry on.
											isStart = false;
											msg.obj = "图片上传失败！";
											mHandler.sendMessage(msg);
										}
									});
							mUploadImageThread.start();
						}
					}
				}
			} else {
				// No image to send: the records go up on the next poll.
				isImgUpload = true;
			}
		}else {
			// With no network, the poll is stopped before any upload begins.
			isStart = false;
			Message msg = new Message();
			msg.what = Constant.SHOWTOAST;
			msg.obj = "请检查网络！";
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Attachments finished in the current run, either uploaded or found missing; the poll's end
	 * depends on this reaching the attachment count.
	 */
	int upImgFileCount=0;
	boolean isImgUpload=false;
	/**
	 * Hands UpState "1" and the attachment row's Id to UpdateAttFile.
	 */
	public void UpdateFileState(String strId) {
		ContentValues val = new ContentValues();
		val.put("UpState", "1");
		val.put("Id", strId);
		offlineWorkMs.UpdateAttFile(val);
	}
	
	/**
	 * The result of delete is ignored, so a file that cannot be removed stays on disk without any
	 * error.
	 */
	public void DeleteFile(File img) {
		if (img.exists()) {
			img.delete();
		}
	}

	/**
	 * Builds upList from the ticked rows and sends it through the upload method for the org. Org 2
	 * adds one map per ticked row, with the Barcode and Qy fields only when Barcode is non-empty
	 * and the Cm fields only when CmLocate is non-empty. Orgs 3 and 8 add only rows whose Jz or St
	 * location is non-empty. Nothing is sent when upList is empty.
	 */
	public void UploadFinishWork() {

		Map<String, String> map;
		// Replaced on each run, so UpdateLocalDb marks only the rows sent this time.
		upList = new ArrayList<Map<String, String>>();
		HashMap<Integer, Boolean> selItems = UploadAdapter.getIsSelected();

		switch (OrgType) {
		case 2:// 企业交接位置上传

			for (int i = 0; i < selItems.size(); i++) {
				map = new HashMap<String, String>();
				if (selItems.get(i)) {
					if (!mList.get(i).get("Barcode").isEmpty()) {					
						map.put("Id", mList.get(i).get("Id"));
						map.put("Barcode", mList.get(i).get("Barcode"));
						map.put("QyRen", mList.get(i).get("QyRen"));
						map.put("QyLocate", mList.get(i).get("QyLocate"));
						map.put("QyLocateDateTime", mList.get(i).get("QyLocateDateTime"));
					}
					if (!mList.get(i).get("CmLocate").isEmpty()) {
						map.put("CmRen", mList.get(i).get("CmRen"));
						map.put("CmLocate", mList.get(i).get("CmLocate"));
						map.put("CmLocateDateTime", mList.get(i).get("CmLocateDateTime"));
					}
					upList.add(map);
				}
			}
			if (upList.size() > 0) {
				UploadQyData(ConvertToJson(upList));
			}

			break;
		case 3:// 见证位置上传
			for (int i = 0; i < selItems.size(); i++) {
				map = new HashMap<String, String>();
				if (selItems.get(i)) {
					if (!mList.get(i).get("JzLocate").equals("")) {
						map.put("Id", mList.get(i).get("Id"));
						map.put("Barcode", mList.get(i).get("Barcode"));
						map.put("JzRen", mList.get(i).get("JzRen"));
						map.put("JzLocate", mList.get(i).get("JzLocate"));
						map.put("JzLocateDateTime", mList.get(i)
								.get("JzLocateDateTime"));
						upList.add(map);
					}
				}
			}
			if (upList.size() > 0) {
				UploadJzData(ConvertToJson(upList));
			}

			break;
		case 8:
			for (int i = 0; i < selItems.size(); i++) {
				map = new HashMap<String, String>();
				if (selItems.get(i)) {
					if (!mList.get(i).get("StLocate").equals("")) {
						map.put("Id", mList.get(i).get("Id"));
						map.put("Barcode", mList.get(i).get("Barcode"));
						map.put("StRen", mList.get(i).get("StRen"));
						map.put("StLocate", mList.get(i).get("StLocate"));
						map.put("StLocateDateTime", mList.get(i)
								.get("StLocateDateTime"));
						upList.add(map);
					}
				}
			}
			if (upList.size() > 0) {
				UploadStData(ConvertToJson(upList));
			}

			break;
		}
	}

	List<Map<String,String>> upList;
	/**
	 * Values are escaped by JSONObject.quote, but keys are written raw. A null value becomes the
	 * string "null". For example, a list holding one map with Id 7 gives [{"Id":"7"}], with fields
	 * in HashMap iteration order. Callers pass a non-empty list, since on an empty one lastIndexOf
	 * returns -1 and deleteCharAt throws.
	 */
	public String ConvertToJson(List<Map<String, String>> upList) {

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (Map<String, String> map : upList) {
			sb.append("{");
			for (String key : map.keySet()) {
				sb.append("\"").append(key).append("\":")
						.append(JSONObject.quote(String.valueOf(map.get(key)))).append(",");
			}
			sb.deleteCharAt(sb.lastIndexOf(","));
			sb.append("},");
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Shows the progress dialog on the main thread and makes the request on a worker thread. A
	 * "NetError" result gives a toast. ReturnType "1" runs UpdateLocalDb and reports success, and
	 * any other value shows the server's ReturnMessage. Any exception, such as a parse failure,
	 * shows its message in a dialog, and mHandler dismisses the progress dialog on every message.
	 */
	public void UploadQyData(final String QyData) {
		dialog = ProgressDialog.show(OfflineUpload.this, "系统提示", "正在上传...");
		new Thread(new Runnable() {
			public void run() {
				RequestUtil requestUtil = new RequestUtil(OfflineUpload.this);
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;

				try {
					String result = requestUtil.UploadOfflineQy(QyData);
					if (result.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else {
						JSONObject json = new JSONObject(result);
						if (json.getString("ReturnType").equals("1")) {
							UpdateLocalDb();
							msg.obj = "脱机工作上传成功！";
						} else {
							msg.obj = json.getString("ReturnMessage");
						}
						mHandler.sendMessage(msg);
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

	/**
	 * Follows the same flow as UploadQyData, but sends the data through UploadOfflineJz.
	 */
	public void UploadJzData(final String JzData) {
		dialog = ProgressDialog.show(OfflineUpload.this, "系统提示", "正在上传...");
		new Thread(new Runnable() {
			public void run() {
				RequestUtil requestUtil = new RequestUtil(OfflineUpload.this);
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;

				try {
					String result = requestUtil.UploadOfflineJz(JzData);
					if (result.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else {
						JSONObject json = new JSONObject(result);
						if (json.getString("ReturnType").equals("1")) {
							UpdateLocalDb();
							msg.obj = "脱机工作上传成功！";
						} else {
							msg.obj = json.getString("ReturnMessage");
						}
						mHandler.sendMessage(msg);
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

	/**
	 * Follows the same flow as UploadQyData, but sends the data through UploadOfflineSt.
	 */
	public void UploadStData(final String StData) {
		dialog = ProgressDialog.show(OfflineUpload.this, "系统提示", "正在上传...");
		new Thread(new Runnable() {
			public void run() {
				RequestUtil requestUtil = new RequestUtil(OfflineUpload.this);
				Message msg = new Message();
				msg.what = Constant.SHOWTOAST;

				try {
					String result = requestUtil.UploadOfflineSt(StData);
					if (result.equals("NetError")) {
						msg.obj = "请检查网络！";
						mHandler.sendMessage(msg);
					} else {
						JSONObject json = new JSONObject(result);
						if (json.getString("ReturnType").equals("1")) {
							UpdateLocalDb();
							msg.obj = "脱机工作上传成功！";
						} else {
							msg.obj = json.getString("ReturnMessage");
						}
						mHandler.sendMessage(msg);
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

	/**
	 * Runs on the upload worker thread and sets UpState to "1" for each Id in upList. Only when
	 * SaveSgzlJyOffline returns true does it call DeleteUploadData and queue RELOAD. RELOAD is
	 * therefore queued before the success toast that the caller sends next.
	 */
	public void UpdateLocalDb() {
		List<ContentValues> list = new ArrayList<ContentValues>();
		ContentValues val;
		for (int i = 0; i < upList.size(); i++) {
			val = new ContentValues();
			val.put("Uid", strUid);
			val.put("Id", upList.get(i).get("Id"));
			val.put("UpState", "1");
			list.add(val);
		}
		if (offlineWorkMs.SaveSgzlJyOffline(list)) {
			offlineWorkMs.DeleteUploadData();
			mHandler.sendEmptyMessage(RELOAD);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the upload's one-second poll, which would otherwise go on for a closed screen.
		isStart = false;
	}

	/**
	 * Created with the activity on the main thread, so worker threads post here to touch views;
	 * every message first dismisses any progress dialog.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case Constant.SHOWTOAST:
				Toast.makeText(OfflineUpload.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
				break;
			// Clears select-all and requeries, so rows just set to uploaded drop out of the list.
			case RELOAD:
				cbSelAll.setChecked(false);
				loadData();
				break;
			case Constant.SHOWMESSAGE:
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(OfflineUpload.this);
				mBuilder.setTitle("系统提示");
				mBuilder.setMessage(String.valueOf(msg.obj));
				mBuilder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						});
				mBuilder.create().show();
				break;

			}
		}
	};
}
