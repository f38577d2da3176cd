/*
 * Looks up records by barcode, either typed in or read with CaptureActivity, and keeps a growing
 * list of every record fetched so far, newest first. Each lookup calls the
 * GetSGZlJyYpInfoListDataByBarCode operation through Ksoap2Utils.doRequestAsync. The callbacks
 * report to myHanlder, which dismisses the progress dialog and then either shows a toast or puts
 * rows at the front of mList. mData remembers each barcode already looked up with a successful
 * reply. Both the typed and the scanned path check mData before calling getData, which reads the
 * barcode from scanCode.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.util.Ksoap2Utils;
import com.crystal.util.ShowMsgUtils;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p/>
 * 处理: 扫描查询
 * </p>
 */
public class ScanSearch extends Activity {
    /**
     * Holds the activity so that inner classes can pass it to toasts, dialogs and the request
     * helper.
     */
    private Context mContext;
    private EditText scanCode;
    private Button btn_scan;
    private Button btn_query;
    private Button backBtn;
    private TextView txtTitle;
    private ListView mListView;
    private SimpleAdapter mAdapter;

    /**
     * mList only grows, because each successful lookup inserts its rows at the front.
     */
    private List<Map<String, String>> mList;
    private List<Map<String, Object>> mData;

    private ProgressDialog dialog;

    /**
     * Code 4 shows msg.obj as a toast. Code 33 puts the new rows (msg.obj) on top of mList and
     * rebuilds the adapter over it, so every row gathered so far is shown.
     */
    Handler myHanlder = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case 4:
                    Toast.makeText(mContext, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                case Constant.SHOW_LISTVIEW:
                    // For example, if mList holds A,B and a response returns rows C,D, getData has
                    // reversed them to D,C, and mList becomes D,C,A,B.
                    mList.addAll(0, (List<Map<String, String>>) msg.obj);
                    //绑定ListView
                    mAdapter = new SimpleAdapter(mContext, mList, R.layout.search_item,
                            new String[]{"Code", "ProName", "ThingSubName", "ProSgBw", "DetectCaseName",
                                    "WtYpInfo", "JyData", "Barcode", "BarcodeMark", "QyrenName", "JzrenName", "StateName"},
                            new int[]{R.id.code, R.id.porname, R.id.subname, R.id.porSgbw, R.id.Jcdl, R.id.Ypinfo,
                                    R.id.Bydate, R.id.barcode, R.id.barcodemark, R.id.Qyren, R.id.Jzren, R.id.state});
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 自定义标题栏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.scan_search);
        // mContext is set before initWidget so the listeners and the handler can use it.
        mContext = this;
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.customtitlebar);
        //线程策略：检测磁盘读写和网络访问并记录日志
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                .detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        initWidget();
    }

    private void initWidget() {
        btn_scan = (Button) findViewById(R.id.btnScan);
        btn_query = (Button) findViewById(R.id.btnQuery);
        scanCode = (EditText) findViewById(R.id.scan_code);

        mListView = (ListView) findViewById(R.id.list_search);
        mList = new ArrayList<Map<String, String>>();
        // Holds one entry per barcode whose records came back. Each entry is also the parameter map
        // sent with that request.
        mData = new ArrayList<Map<String, Object>>();

        //标题
        txtTitle = (TextView) findViewById(R.id.title_text);
        txtTitle.setText("条码查询");
        //返回
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_scan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScanBarCode();
            }
        });

        btn_query.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field only shows a toast. Otherwise the exact text is compared with
                // each barcode in mData, and a match stops with a toast, so the same barcode is
                // not fetched twice. The comparison is exact, so a code with an extra space counts
                // as new.
                if (scanCode.getText().toString().equals("")) {
                    ShowMsgUtils.ShowToast(mContext, "请输入条码号！ ");
                } else {
                    // 判断查询的项是否已存在
                    if (mData.size() > 0) {
                        for (int i = 0; i < mData.size(); i++) {
                            if (mData.get(i).get("strBarCode").toString()
                                    .equals(scanCode.getText().toString())) {
                                ShowMsgUtils.ShowToast(mContext, "条码号信息已存在！ ");
                                return;
                            }
                        }
                    }
                    getData();
                }
            }
        });
    }

    /**
     * @Title: ScanBarCode
     * @Description: 扫码入口
     */
    public void ScanBarCode() {
        // Opens the scanner. The scanned code comes back in onActivityResult under the "result"
        // extra.
        Intent openCameraIntent = new Intent(ScanSearch.this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan that does not end with RESULT_OK does nothing.
        if (resultCode == RESULT_OK) {
            String scanResult = data.getExtras().getString("result");
            // 判断查询的项是否已存在
            if (mData.size() > 0) {
                for (int i = 0; i < mData.size(); i++) {
                    if (mData.get(i).get("strBarCode").toString()
                            .equals(scanResult)) {
                        ShowMsgUtils.ShowToast(mContext, "条码号信息已存在！ ");
                        return;
                    }
                }
            }

            // The code is written into the field first because getData reads the barcode from
            // scanCode, not from a parameter.
            scanCode.setText(scanResult);

            getData();
        }
    }

    private void getData() {
        // myHanlder dismisses this dialog on the next message. Each callback path below sends
        // exactly one message.
        dialog = ProgressDialog.show(mContext,
                "系统提示", "正在查询...");
        // The request parameters, with the barcode under strBarCode. The map is final so the
        // success callback can add it to mData.
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("strBarCode", scanCode.getText().toString());
        Ksoap2Utils.doRequestAsync(mContext,
                "GetSGZlJyYpInfoListDataByBarCode", map,
                new Ksoap2Utils.ResponseHandlerInterface() {

                    @Override
                    public void onSuccess(String responseString) {
                        Message mMessage = new Message();
                        mMessage.what = 4;
                        // Rows are gathered locally and passed in msg.obj, so only the handler
                        // changes mList.
                        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                        try {
                            JSONObject joResult = new JSONObject(
                                    responseString);
                            // Rows are read only when ReturnType is "1". A "1" reply with no rows
                            // still records the barcode in mData but adds nothing to the list.
                            if (joResult.getString("ReturnType").equals("1")) {
                                JSONObject objResult = joResult
                                        .getJSONObject("ReturnData");
                                JSONArray mJsonArray = objResult
                                        .getJSONArray("Rows");
                                for (int i = 0; i < mJsonArray.length(); i++) {
                                    JSONObject mJsonObject = mJsonArray
                                            .getJSONObject(i);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("Code", mJsonObject.getString("Code"));
                                    map.put("ProName", mJsonObject.getString("ProName"));
                                    map.put("ThingSubName", mJsonObject.getString("ThingSubName"));
                                    map.put("ProSgBw", mJsonObject.getString("ProSgBw"));
                                    map.put("DetectCaseName", mJsonObject.getString("DetectCaseName"));
                                    map.put("WtYpInfo", mJsonObject.getString("WtYpInfo"));
                                    map.put("JyData", mJsonObject.getString("JyData"));
                                    map.put("Barcode", mJsonObject.getString("Barcode"));
                                    map.put("BarcodeMark", mJsonObject.getString("BarcodeMark"));
                                    map.put("QyrenName", mJsonObject.getString("QyrenName"));
                                    map.put("JzrenName", mJsonObject.getString("JzrenName"));
                                    map.put("StateName", mJsonObject.getString("StateName"));
                                    // Inserting at index 0 reverses the server's order, so the
                                    // last row returned is shown first.
                                    rows.add(0, map);
                                }

                                // Only a barcode whose records came back counts as queried.
                                mData.add(map);
                                mMessage.what = Constant.SHOW_LISTVIEW;
                                mMessage.obj = rows;
                            } else {
                                mMessage.obj = joResult.getString("ReturnMessage");
                            }
                        } catch (Exception e) {
                            // The rows read before a failing row are dropped.
                            mMessage.obj = e.getMessage();
                        }
                        myHanlder.sendMessage(mMessage);
                    }

                    @Override
                    public void onFailure(String responseString) {
                        Message mMessage = new Message();
                        mMessage.what = 4;
                        mMessage.obj = responseString;
                        myHanlder.sendMessage(mMessage);
                    }
                });
    }
}
