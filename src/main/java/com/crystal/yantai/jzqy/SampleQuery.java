/*
 * Lets the user pick a project, two optional dates and two options, then fetches the matching
 * sample rows from the server and lists three fields for each. Network calls run on background
 * threads that report back only through myHanlder. myHanlder runs on the UI thread, dismisses any
 * progress dialog and then shows a toast, the date picker, the project dialog or the refreshed
 * list. A query needs a project first, because ProId is set only by tapping a row in the project
 * dialog. IsCxDate and mYear, mMonth, mDay are shared by the date buttons, the picker and the two
 * date fields.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p/>
 * 处理: 试块查询处理类
 * </p>
 */
public class SampleQuery extends Activity {
    private ImageButton btnProName, btnCxDate, btnSyDate;
    private Button btnQuery;
    private Button backBtn;
    private TextView txtTitle;
    private EditText txtProName, txtCxDate, txtSyDate;
    private ListView mListView;
    private RadioButton rbBiaoYang;
    private SimpleAdapter mAdapter;

    private CheckBox cbIsCM;

    /**
     * Progress dialog shown while a query runs. myHanlder dismisses it on whatever message arrives
     * next, so every query path must end by sending a message.
     */
    private ProgressDialog dialog;

    private Calendar calendar;
    /**
     * Last picked date, with the month zero-based as Calendar gives it. Both date fields share it,
     * and it presets the picker each time the picker opens.
     */
    private int mYear, mMonth, mDay; // 声明 年，月，日

    /**
     * mList backs the result list adapter and is changed only in the handler. tempList carries
     * rows from the query thread. proList holds the projects from the last fetch and backs the
     * project dialog.
     */
    private List<Map<String, String>> mList, proList, tempList;


    /**
     * Chosen project. Both stay at their initial empty values until a row is tapped in the project
     * dialog.
     */
    private String ProId = "", ProName = "";
    /**
     * Tells updateDateDisplay which field gets the picked date: true means txtCxDate and false
     * means txtSyDate. The date buttons set it just before the picker opens.
     */
    private boolean IsCxDate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and its layout can be
        // set only after it, so these three calls must stay in this order.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.query);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.customtitlebar);
        //线程策略：检测磁盘读写和网络访问并记录日志
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                .detectDiskWrites().detectNetwork()
                .penaltyLog().build();
        // The policy covers only the UI thread and penaltyLog only logs, so no call is stopped by
        // it.
        StrictMode.setThreadPolicy(policy);
        initWidget();
    }

    private void initWidget() {
        calendar = Calendar.getInstance();
        btnProName = (ImageButton) findViewById(R.id.btnProName);
        btnCxDate = (ImageButton) findViewById(R.id.btnCxDate);
        btnSyDate = (ImageButton) findViewById(R.id.btnSyDate);
        btnQuery = (Button) findViewById(R.id.btnQuery);
        txtProName = (EditText) findViewById(R.id.txtProName);
        txtCxDate = (EditText) findViewById(R.id.txtCxDate);
        txtSyDate = (EditText) findViewById(R.id.txtSyDate);
        mListView = (ListView) findViewById(R.id.list_query);
        cbIsCM = (CheckBox) findViewById(R.id.cbIsCM);
        rbBiaoYang = (RadioButton) findViewById(R.id.rbBiaoYang);

        mList = new ArrayList<Map<String, String>>();


        // This adapter is built over mList once and kept; later queries change mList's contents in
        // place. The keys BarCode, SYQdDj and ProSgBw must match the keys the query thread puts
        // into each row map.
        mAdapter = new SimpleAdapter(SampleQuery.this, mList, R.layout.query_item,
                new String[]{"BarCode", "SYQdDj", "ProSgBw"}, new int[]{R.id.txtBarcode,
                R.id.txtSYQdDj, R.id.txtProSgBw});
        //获取当前时间
        setDateTime();
        // The project field works as a button. When it gains focus it drops the focus and hides
        // the soft keyboard, so nothing can be typed, and it starts a new project fetch each time.
        txtProName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.clearFocus();
                    hideIM(v);
                    GetProDataList();
                }
            }
        });
        // Both date buttons post to myHanlder instead of opening the picker directly, and each
        // sets IsCxDate first.
        btnCxDate.setOnClickListener(new CxDateOnClick());
        btnSyDate.setOnClickListener(new SyDateOnClick());
        btnProName.setOnClickListener(new ProListOnClick());
        btnQuery.setOnClickListener(new QueryOnClick());
        //标题
        txtTitle = (TextView) findViewById(R.id.title_text);
        txtTitle.setText("试块查询");
        //返回
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 查询工程
     */
    public void GetProDataList() {
        // Runs the request off the UI thread and reaches the UI only through myHanlder. The
        // request body is a JSON object with Uid, OrgId and OrgType, joined as a string from the
        // saved login info.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String Uid = SharedUtil.getMessage("LoginInfo", "Uid");
                String OrgId = SharedUtil.getMessage("LoginInfo", "OrgId");
                String OrgType = SharedUtil.getMessage("LoginInfo", "CurOrgType");
                String transferData = "{\"Uid\":\"" + Uid + "\",\"OrgId\":\""
                        + OrgId + "\",\"OrgType\":\"" + OrgType + "\"}";
                // Prepared as a toast message and sent only on the no-data, server-message and
                // exception paths; success sends a separate empty message instead.
                Message mMessage = new Message();
                mMessage.what = Constant.SHOWTOAST;

                RequestUtil mqRequestUtil = new RequestUtil(
                        SampleQuery.this);
                try {
                    String result = mqRequestUtil.GetProDataList(
                            transferData, "");
                    JSONObject joResult = new JSONObject(result);
                    // Rows are read only when ReturnType is "1"; any other value shows
                    // ReturnMessage as a toast.
                    if (joResult.getString("ReturnType").equals("1")) {
                        JSONObject jo = joResult.getJSONObject("ReturnData");
                        JSONArray mJsonArray = jo.getJSONArray("Rows");
                        // Each successful fetch replaces proList with a fresh list, so the dialog
                        // shows only the latest rows. Each row stores Id as ProId and Name as
                        // ProName.
                        proList = new ArrayList<Map<String, String>>();
                        for (int i = 0; i < mJsonArray.length(); i++) {
                            JSONObject mJsonObject = mJsonArray.getJSONObject(i);
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("ProId", mJsonObject.getString("Id"));
                            map.put("ProName", mJsonObject.getString("Name"));
                            proList.add(map);
                        }
                        // An empty Rows array shows the no-data toast instead of opening an empty
                        // dialog.
                        if (proList.size() > 0) {
                            myHanlder.sendEmptyMessage(Constant.SHOW_PRODIALOG);
                        } else {
                            mMessage.obj = "无数据";
                            myHanlder.sendMessage(mMessage);
                        }
                    } else {
                        mMessage.obj = joResult.getString("ReturnMessage");
                        myHanlder.sendMessage(mMessage);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    mMessage.obj = ex.getMessage();
                    myHanlder.sendMessage(mMessage);
                }
            }
        }).start();
    }

    //弹出工程选择对话框
    private void ShowProListDialog() {
        // Builds a dialog holding one list over proList. Back and outside touches are disabled, so
        // it closes only by the cancel button or by tapping a project.
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ListView myListView = new ListView(this);
        myListView.setFadingEdgeLength(0);
        // This local adapter and the local dialog below shadow the fields of the same names, so
        // the result list and the progress dialog are not touched.
        final SimpleAdapter mAdapter = new SimpleAdapter(SampleQuery.this, proList,
                R.layout.pro_item, new String[]{"ProName"},
                new int[]{R.id.txtPro});
        myListView.setAdapter(mAdapter);
        layout.addView(myListView);

        final AlertDialog dialog = new AlertDialog.Builder(SampleQuery.this)
                .setTitle("请选择工程").setView(layout)
                .setCancelable(false)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The tapped position indexes proList directly, which works because the adapter shows
        // proList in order. Cancelling leaves ProId and the field as they were.
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                ProId = proList.get(arg2).get("ProId");
                ProName = proList.get(arg2).get("ProName");
                txtProName.setText(ProName);
                dialog.cancel();
            }
        });
    }

    /**
     * Sets the same adapter again and notifies it, so the list redraws from mList after the
     * handler has refilled it.
     */
    private void BindListView() {
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the keyboard only when the view is attached to a window, meaning its token is
     * non-null. Any exception is ignored, so a failure to hide never stops the project fetch.
     */
    private void hideIM(View edt) {
        try {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            IBinder windowToken = edt.getWindowToken();
            if (windowToken != null) {
                im.hideSoftInputFromWindow(windowToken, 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * IsCxDate must be set before the message is posted, because updateDateDisplay reads it later,
     * when a date is chosen, to pick the target field.
     */
    private class CxDateOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            IsCxDate = true;
            myHanlder.sendEmptyMessage(Constant.SHOW_DATAPICK);
        }
    }

    /**
     * Works like CxDateOnClick but sets IsCxDate to false, so the picked date goes into txtSyDate.
     */
    private class SyDateOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            IsCxDate = false;
            myHanlder.sendEmptyMessage(Constant.SHOW_DATAPICK);
        }
    }

    /**
     * Fetches the project list again on each tap, the same path as focusing the project field.
     */
    private class ProListOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            GetProDataList();
        }
    }

    /**
     * 查询
     */
    private class QueryOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The progress dialog is shown before the thread starts. Whichever message the thread
            // sends dismisses it, including the no-project toast.
            dialog = ProgressDialog.show(SampleQuery.this,
                    "系统提示", "正在查询...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    final Message mMessage = new Message();
                    mMessage.what = Constant.SHOWTOAST;

                    // While ProId still holds its initial empty value, the request is not made and
                    // only a toast is sent.
                    if (ProId == "") {
                        mMessage.obj = "请选择工程";
                        myHanlder.sendMessage(mMessage);
                    } else {

                        RequestUtil mRequestUtil = new RequestUtil(SampleQuery.this);

                        // An empty date field is sent as an empty string. A filled one is sent as
                        // the field holds it, which is the year-MM-dd form when the picker filled
                        // it.
                        String cxdate = "";
                        if (!txtCxDate.getText().toString().isEmpty()) {
                            cxdate = txtCxDate.getText().toString();
                        }

                        // bbType is "03" when rbBiaoYang is checked and "03a" otherwise. sfcm is
                        // "1" only when cbIsCM is checked. All of these are passed unchanged to
                        // GetQueryList.
                        String bbType = "03";
                        if (!rbBiaoYang.isChecked()) {
                            bbType = "03a";
                        }

                        String sydate = "";
                        if (!txtSyDate.getText().toString().isEmpty()) {
                            sydate = txtSyDate.getText().toString();
                        }

                        String sfcm = "0";
                        if (cbIsCM.isChecked()) {
                            sfcm = "1";
                        }

                        try {
                            String result = mRequestUtil.GetQueryList(ProId,
                                    cxdate, bbType, sydate, sfcm);
                            JSONObject joData = new JSONObject(result);
                            if (joData.getString("ReturnType").equals("1")) {
                                JSONObject objData = joData.getJSONObject("ReturnData");
                                // The rows are read into tempList, and message 33 puts them in
                                // mList on the UI thread. On a server error or exception the
                                // previous rows stay listed.
                                tempList = new ArrayList<Map<String, String>>();
                                // When Total is zero, Rows is not read, so tempList stays empty
                                // and the handler clears the list.
                                if (objData.getInt("Total") > 0) {
                                    JSONArray mJsonArray = objData.getJSONArray("Rows");
                                    for (int i = 0; i < mJsonArray.length(); i++) {
                                        JSONObject mJsonObject = mJsonArray.getJSONObject(i);
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("BarCode", mJsonObject.getString("Barcode"));
                                        map.put("SYQdDj", mJsonObject.getString("SYQdDj"));
                                        map.put("ProSgBw", mJsonObject.getString("ProSgBw"));
                                        tempList.add(map);
                                    }
                                }

                                myHanlder.sendEmptyMessage(Constant.SHOW_LISTVIEW);//绑定Listview
                            } else {
                                mMessage.obj = joData.getString("ReturnMessage");
                                myHanlder.sendMessage(mMessage);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            mMessage.obj = ex.getMessage();
                            myHanlder.sendMessage(mMessage);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * This handler is created while the activity is built on the UI thread, so handleMessage runs
     * there and may touch views. It dismisses the progress dialog for every message before acting
     * on msg.what. Unknown codes do nothing further.
     */
    Handler myHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case Constant.SHOWTOAST:
                    Toast.makeText(SampleQuery.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                case Constant.SHOW_DATAPICK:
                    showDialog(Constant.DATE_DIALOG_ID);//选择时间
                    break;
                case Constant.SHOW_LISTVIEW:
                    // Clearing and refilling mList keeps the adapter's list object the same.
                    // tempList is read here only after the worker thread has finished filling it
                    // and sent the message.
                    mList.clear();
                    mList.addAll(tempList);
                    BindListView();
                    break;
                case Constant.SHOW_PRODIALOG:
                    ShowProListDialog();//弹出工程菜单
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * set current date and time
     **/
    private void setDateTime() {
        // Starts the picked date at the current date, so the picker first opens on today.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * display current date
     **/
    private void updateDateDisplay() {
        // Adds one to the zero-based month and pads the month and day when they are below 10. For
        // example, month index 2 and day 7 give "-03-07" after the year.
        String cDate = new StringBuilder().append(mYear).append("-")
                .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
                .append("-").append((mDay < 10) ? "0" + mDay : mDay).toString();
        if (IsCxDate) {
            txtCxDate.setText(cDate);
        } else {
            txtSyDate.setText(cDate);
        }
    }

    /**
     * Stores the picked date so the next opening of the picker starts there, then writes it into
     * whichever field IsCxDate selects.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDateDisplay();
                }
            };

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Constant.DATE_DIALOG_ID:
                // Called only the first time showDialog is used with this id. The activity keeps
                // the dialog, and onPrepareDialog replaces this calendar start date on every
                // showing.
                return new DatePickerDialog(this, mDateSetListener,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
        }
        // Any other id gets no dialog.
        return null;
    }

    /**
     * Runs before every showing and resets the picker to the last picked date. That date is
     * shared, so one date field's picker opens at the other field's last pick.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case Constant.DATE_DIALOG_ID:
                ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
                break;
        }
    }
}
