/*
 * Polls the unread message count on its own thread while the service lives and ContextUtil.running
 * is true. Each round calls GetMsgListDataForPage synchronously and then sleeps for INTERVAL.
 * onDestroy interrupts the sleep to end the loop. lastTotal is read and written only by the
 * polling thread.
 */
package com.crystal.yantai.jzqy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.crystal.util.ContextUtil;
import com.crystal.util.Ksoap2Utils;
import com.crystal.util.NewMessageUtils;
import com.crystal.util.SharedUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Started at login. Asks for the unread messages at once and then every 60 s while
 * ContextUtil.running holds. When there are more than at its last look, it raises the menu badge
 * (ContextUtil.currentMessage) by the difference and posts the notice.
 */
public class GetMsgService extends Service {

	private static final long INTERVAL = 60 * 1000;
	private Thread mThread;
	/**
	 * Starts at 0, so the first poll counts every current unread message as new.
	 */
	private int lastTotal = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Checked once per round, so clearing running stops the loop only after the
				// current sleep ends.
				while (ContextUtil.running && !Thread.currentThread().isInterrupted()) {
					checkMessage();
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						// Sleep clears the interrupted flag when it throws, so this break is what
						// actually ends the loop.
						break;
					}
				}
			}
		});
		mThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mThread.interrupt();
	}

	private void checkMessage() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("strUid", SharedUtil.getMessage("LoginInfo", "Uid"));
		// Passed as text; it limits the list to rows with State '0'.
		map.put("strCondition", "and Cds_MessagesRes.State='0'");
		map.put("strCurrentPage", 1);
		try {
			String json = Ksoap2Utils.doRequest(Ksoap2Utils.serviceUrl(), "GetMsgListDataForPage", map);
			JSONObject obj = new JSONObject(json);
			if (!obj.getString("ReturnType").equals("1")) {
				return;
			}
			JSONObject resultObj = new JSONObject(obj.getString("ReturnData"));
			int total = resultObj.getInt("Total");
			// Only a rise adds to the badge. For example, 3 then 5 adds 2, while 5 then 4 adds
			// nothing.
			if (total > lastTotal) {
				ContextUtil.currentMessage += total - lastTotal;
				// The notice states the full total, not the difference.
				NewMessageUtils.initMessage(this, "新消息", "您有" + total + "条未读消息");
			}
			// Read messages lower the count, so the next new one is still seen as new.
			lastTotal = total;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
