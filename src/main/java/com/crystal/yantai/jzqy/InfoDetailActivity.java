/*
 * Loads one message's details asynchronously and fills three text views. onCreate sends
 * GetMsgInfoById with the stored Uid and the passed id. Both callbacks arrive on the request
 * thread and switch to the UI thread with runOnUiThread. There, showMessage parses the JSON, or
 * the failure toast is shown.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.util.ExitAppUtil;
import com.crystal.util.Ksoap2Utils;
import com.crystal.util.SharedUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows sender, date and contents of the message whose Id comes in the extra "id", fetched with
 * GetMsgInfoById.
 */
public class InfoDetailActivity extends Activity {

	private TextView sendfrom;
	private TextView senddate;
	private TextView contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_detail);
		ExitAppUtil.getInstance().add(this);

		sendfrom = (TextView) findViewById(R.id.sendfrom);
		senddate = (TextView) findViewById(R.id.senddate);
		contents = (TextView) findViewById(R.id.contents);

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("strUid", SharedUtil.getMessage("LoginInfo", "Uid"));
		// A missing id extra puts null, which buildEnvelope leaves out of the request.
		map.put("strId", getIntent().getStringExtra("id"));
		Ksoap2Utils.doRequestAsync(this, "GetMsgInfoById", map,
				new Ksoap2Utils.ResponseHandlerInterface() {

					@Override
					public void onSuccess(final String responseString) {
						// The text views may only be touched on the UI thread, so the parsing
						// happens there too.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showMessage(responseString);
							}
						});
					}

					@Override
					public void onFailure(String responseString) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(InfoDetailActivity.this, "获取信息失败!",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	/** Runs on the UI thread. A failed answer or an empty Rows shows the failure toast. */
	private void showMessage(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.getString("ReturnType").equals("1")) {
				// ReturnData holds JSON as a string, so it is parsed a second time.
				JSONObject resultObj = new JSONObject(obj.getString("ReturnData"));
				JSONArray rows = resultObj.getJSONArray("Rows");
				// Only the first row is shown; an empty array throws here and falls through to the
				// toast.
				JSONObject row = rows.getJSONObject(0);
				// optString gives an empty value for a missing field instead of throwing, so one
				// absent field does not hide the others.
				sendfrom.setText(row.optString("SenderFromName"));
				senddate.setText(row.optString("SendData"));
				contents.setText(row.optString("Contents"));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when ReturnType is not 1 and after any parsing error, since the success path
		// returns early.
		Toast.makeText(this, "获取信息失败!", Toast.LENGTH_SHORT).show();
	}
}
