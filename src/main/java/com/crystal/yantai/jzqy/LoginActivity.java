/*
 * Drives the login screen, which has online, offline and device-binding sign-in. At startup it
 * fetches the login parameters on a worker thread, takes or fetches the device and SIM codes,
 * fills in any remembered credentials and starts an update check. Worker threads never touch
 * widgets directly: they post Messages to myHandler, which closes any progress dialog and then
 * shows toasts or dialogs, fills fields, toggles the bind button or opens MenuActivity. The
 * instance fields DeviceIMEI, DeviceIMSI, WIsLoginCheckDiv, WIsLoginCanBindDiv and the two display
 * flags are written by the startup calls and read later by the click listeners.
 */
package com.crystal.yantai.jzqy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.adapter.DropDownAdapter;
import com.crystal.constant.Constant;
import com.crystal.sqlite.HistoryMs;
import com.crystal.sqlite.OfflineWorkMs;
import com.crystal.util.CommonUtil;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.HttpUtil;
import com.crystal.util.Ksoap2Utils;
import com.crystal.util.PhoneUtils;
import com.crystal.util.RequestUtil;
import com.crystal.util.SharedUtil;
import com.crystal.util.UpdateManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The warning is suppressed because myHandler is an anonymous Handler subclass that holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
    private Context mContext;
    private EditText txtAccount;
    private EditText txtPassword;
    private Button btnLogin;
    private Button btnSet;
    private Button btnBind;
    private CheckBox ckRemeber;
    private ProgressDialog progressDialog;
    /**
     * Device and SIM codes. On older SDKs they are read from the phone; otherwise they come from
     * the cached LoginInfo values or from the server. Login and binding compare or send them, and
     * they stay null until one of these sources fills them.
     */
    private String DeviceIMEI = null;
    private String DeviceIMSI = null;
    private TextView tvVersionCode;
    private TextView tvIMEIInfo;
    private TextView tvSIMInfo;

    //下拉显示列表,增加下拉历史记录
    private HistoryMs historyMs;
    private OfflineWorkMs offlineWorkMs;
    private PopupWindow popView;
    private List<Map<String, String>> historylist;
    private DropDownAdapter myDownAdapter;

    private UpdateManager mUpdateManager;

    /**
     * Holds whether the bind button should be visible. It is sent to myHandler as the obj of a
     * TOGGLE message rather than read by the UI directly.
     */
    boolean IsDisplayBind = false;
    /**
     * Chooses which flow the bind button runs: true gives PCBind (an apply request), false gives
     * MobileBind (a direct bind and login). It starts true and only CheckIsBind can clear it.
     */
    boolean IsDisplaySendBtn = true;

    private Button btnOfflineLogin;

    /**
     * Flags from the server's work-item parameters, stored as strings. Only the value "1" turns on
     * device checking at login or bind-request mode. They stay empty until getWorkItemParam's
     * thread finishes, so a login done before then skips the device check.
     */
    private String WIsLoginCheckDiv = "";
    private String WIsLoginCanBindDiv = "";

    /**
     * getWorkItemParam runs before initViews, yet its offline branch still reaches btnBind safely:
     * sendMessage only queues the TOGGLE message, and the main thread handles it after onCreate
     * returns and the views are assigned.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.login);
        ExitAppUtil.getInstance().add(this);

        getWorkItemParam();
        initViews();
        initLogin();
        CheckUpdate();
    }

    public void setCopyRightInfo() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        String copyright = String.format("Copyright © 2017-%s Example Software All Rights Reserved.", year);
        TextView more_text = (TextView) findViewById(R.id.more_text);
        more_text.setText(copyright);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initViews() {
        historyMs = new HistoryMs(this);
        offlineWorkMs = new OfflineWorkMs(this);
        //登录相关
        txtAccount = (EditText) findViewById(R.id.txtaccounts);
        txtPassword = (EditText) findViewById(R.id.txtpassword);

        btnLogin = (Button) findViewById(R.id.btnlogin);
        btnLogin.setOnClickListener(new loginOnClickListener());

        btnSet = (Button) findViewById(R.id.btnset);
        btnSet.setOnClickListener(new setOnClickListener());

        btnBind = (Button) findViewById(R.id.btnBind);
        btnBind.setOnClickListener(new phoneBind());

        btnOfflineLogin = (Button) findViewById(R.id.btnOfflineLogin);
        btnOfflineLogin.setOnClickListener(new offlineLoginOnClickListener());

        ckRemeber = (CheckBox) findViewById(R.id.auto_save_password);
        tvVersionCode = (TextView) findViewById(R.id.txtVersionCode);
        // The version label shows PhoneUtils.getVersionName for this package.
        tvVersionCode.setText(PhoneUtils.getVersionName(this));

        //下拉显示列表,增加下拉历史记录
        ImageButton btnDrop = (ImageButton) findViewById(R.id.btn_select);
        btnDrop.setOnClickListener(new dropDownClick());

        tvIMEIInfo = (TextView) findViewById(R.id.tvIMEIInfo);
        tvSIMInfo = (TextView) findViewById(R.id.tvSIMInfo);

        setCopyRightInfo();

        // Up to Android P the codes are read straight from the device. On later SDKs the app uses
        // values cached in LoginInfo by an earlier server call, and asks the server only when no
        // IMEI is cached yet.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            DeviceIMEI = PhoneUtils.getDeviceIMEI(this);
            DeviceIMSI = PhoneUtils.getDeviceIMSI(this);

            tvIMEIInfo.setText("设备号：" + DeviceIMEI);
            tvSIMInfo.setText("SIM卡号：" + DeviceIMSI);
        } else {
            // An empty cached IMEI counts the same as a missing one, so an empty value leads to a
            // fresh server request instead of blank labels.
            if (SharedUtil.getMessage("LoginInfo", "DeviceIMEI") != null
                    && !SharedUtil.getMessage("LoginInfo", "DeviceIMEI").equals("")) {
                DeviceIMEI = SharedUtil.getMessage("LoginInfo", "DeviceIMEI");
                DeviceIMSI = SharedUtil.getMessage("LoginInfo", "DeviceIMSI");

                tvIMEIInfo.setText("设备号：" + DeviceIMEI);
                tvSIMInfo.setText("SIM卡号：" + DeviceIMSI);
            } else {
                getPhoneTempCode();
            }
        }
    }

    // 获取手机临时设备号
    private void getPhoneTempCode() {
        // Asks the server endpoint under the configured ServerUrl for substitute codes. Success
        // caches them and sends message 102 so the labels refresh on the main thread; any failure
        // ends in a SHOWTOAST message. With no network, only the toast is sent.
        boolean networkState = CommonUtil.getNetWorkState(this);
        if (networkState) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String serverUrl = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
                    String ENDPOINT = serverUrl + "/Cqms.Wss/Sgjy.asmx";

                    String methodName = "getPhoneTempCode";
                    Ksoap2Utils.doRequestAsync(ENDPOINT, methodName, null, new Ksoap2Utils.ResponseHandlerInterface() {
                        @Override
                        public void onSuccess(String responseString) {
                            Message msg = new Message();
                            msg.what = Constant.SHOWTOAST;

                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                // ReturnType is compared as the string "1". The server's DivCode
                                // and PhoneNumber become the IMEI and IMSI and are saved one key
                                // at a time, so later launches read them from LoginInfo.
                                if (jsonObject.getString("ReturnType").equals("1")) {
                                    JSONObject jsonObject1 = jsonObject.getJSONObject("ReturnData");

                                    DeviceIMEI = jsonObject1.getString("DivCode");
                                    DeviceIMSI = jsonObject1.getString("PhoneNumber");

                                    SharedUtil.saveMessage("LoginInfo", Collections.singletonMap("DeviceIMEI", DeviceIMEI));
                                    SharedUtil.saveMessage("LoginInfo", Collections.singletonMap("DeviceIMSI", DeviceIMSI));

                                    // 102 is handled only by refreshing the two labels. The codes
                                    // were already stored in the fields, so msg.obj carries
                                    // nothing here.
                                    msg.what = 102;
                                } else {
                                    msg.obj = "没有获取到设备号！";
                                }
                            } catch (Exception e) {
                                e.getMessage();
                                msg.obj = "没有获取到设备号！";
                            }

                            myHandler.sendMessage(msg);
                        }

                        @Override
                        public void onFailure(String responseString) {
                            Message msg = new Message();
                            msg.what = Constant.SHOWTOAST;
                            msg.obj = "没有获取到设备号！";
                            myHandler.sendMessage(msg);
                        }
                    });

                }
            });
            thread.start();
        } else {
            Message msg = new Message();
            msg.obj = "没有连接到网络！";
            msg.what = Constant.SHOWTOAST;
            myHandler.sendMessage(msg);
        }
    }

    //加载历史记录
    private void loadHistory() {
        // A fresh PopupWindow is built on every call, so the newly built one is never showing and
        // the first branch shows it. With no saved user names, only a "no records" toast is shown
        // and popView keeps its old value, which may be null.
        String[] usernames = historyMs.queryAllUserName();

        if (usernames.length > 0) {
            initPopView(usernames);

            if (!popView.isShowing()) {
                popView.showAsDropDown(txtAccount);
            } else {
                popView.dismiss();
            }
        } else {
            Toast.makeText(this, "无记录", Toast.LENGTH_LONG).show();
        }
    }

    private void initPopView(String[] usernames) {
        if (usernames.length > 0) {
            // Each user name becomes a one-entry map under the key "name", which the adapter binds
            // to R.id.textview. myHandler is passed so that picking or deleting a row comes back
            // here as message 100 or 101 with "selName" in the data bundle.
            historylist = new ArrayList<Map<String, String>>();
            for (int i = 0; i < usernames.length; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", usernames[i]);
                historylist.add(map);
            }

            myDownAdapter = new DropDownAdapter(this, historylist, R.layout.dropdown_item, new String[]{"name"},
                    new int[]{R.id.textview}, myHandler);

            View dropwindow = getLayoutInflater().inflate(R.layout.options, null);
            ListView listView = (ListView) dropwindow.findViewById(R.id.dropList);
            listView.setAdapter(myDownAdapter);

            // The popup is as wide as the account field, sizes its height to the list and is
            // focusable, and touching outside it closes it.
            popView = new PopupWindow(dropwindow, txtAccount.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popView.setOutsideTouchable(true);
            popView.setBackgroundDrawable(getResources().getDrawable(R.drawable.white));
        }
    }

    //刷新页面
    private Handler myHandler = new Handler() {
        // Every message first dismisses a showing progress dialog, whatever its what is. So even a
        // 102 or TOGGLE message arriving during login closes the login spinner. name is read from
        // the bundle and only cases 100 and 101 use it.
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            String name = bd.getString("selName");
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            switch (msg.what) {
                case Constant.SHOWTOAST:
                    Toast.makeText(LoginActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                case Constant.SHOWMESSAGE:
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("系统提示");
                    builder.setMessage(msg.obj.toString());
                    builder.setCancelable(false);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    break;
                // The account is set first because its TextWatcher clears the password on every
                // change. Setting the password afterwards keeps the stored password for the chosen
                // user in place.
                case 100: //查询历史记录
                    txtAccount.setText(name);
                    txtPassword.setText(historyMs.queryPasswordByName(name));

                    popView.dismiss();
                    break;
                // Deletes the chosen user from history when any records exist and closes the
                // popup. The list is not rebuilt until the drop button is pressed again.
                case 101: //删除历史记录
                    String[] strusername = historyMs.queryAllUserName();
                    if (strusername.length > 0)
                        historyMs.delete(name);
                    popView.dismiss();

                    break;
                case 102:
                    tvIMEIInfo.setText("设备号：" + DeviceIMEI);
                    tvSIMInfo.setText("SIM卡号：" + DeviceIMSI);

                    break;
                // The message service is started before MenuActivity opens. This activity is not
                // finished here, so it stays under the menu.
                case Constant.GOTOMAINPAGE:
                    startServer();

                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, MenuActivity.class);
                    startActivity(intent);
                    break;
                // msg.obj must be a Boolean; true shows the bind button and false removes it from
                // the layout.
                case Constant.TOGGLE:
                    btnBind.setVisibility(((Boolean) msg.obj) ? View.VISIBLE : View.GONE);

                    break;
            }
        }
    };

    /**
     * Reads the construction-inspection work-item parameters on a worker thread and keeps both
     * flags. When device checking is on, CheckIsBind decides the bind button; otherwise the button
     * is hidden. With no network, the locally saved bind state decides: an unbound device shows
     * the button. Parse or request errors are only printed, which leaves the flags empty and the
     * button as laid out.
     */
    public void getWorkItemParam() {
        boolean networkState = CommonUtil.getNetWorkState(this);
        if (networkState) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    RequestUtil util = new RequestUtil(LoginActivity.this);
                    try {
                        String result = util.GetWorkItemParam("施工检验");
                        JSONObject objWorkParm = new JSONObject(result);
                        if (objWorkParm.getInt("ReturnType") == 1) {
                            JSONObject objReturnData = objWorkParm.getJSONObject("ReturnData");

                            WIsLoginCheckDiv = objReturnData.getString("WIsLoginCheckDiv");
                            WIsLoginCanBindDiv = objReturnData.getString("WIsLoginCanBindDiv");

                            // CheckIsBind is called on this worker thread; it sends its request
                            // through HttpUtil.doPostAsyn and reports back via myHandler.
                            if (objReturnData.getString("WIsLoginCheckDiv").equals("1")) {
                                CheckIsBind();
                            } else {
                                IsDisplayBind = false;

                                Message msg = new Message();
                                msg.obj = IsDisplayBind;
                                msg.what = Constant.TOGGLE;
                                myHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } else {
            Message msg = new Message();
            boolean IsBind = CommonUtil.getDeviceBind(this);
            if (IsBind) {
                IsDisplayBind = false;
            } else {
                IsDisplayBind = true;
            }
            msg.obj = IsDisplayBind;
            msg.what = Constant.TOGGLE;
            myHandler.sendMessage(msg);
        }
    }

    /**
     * Asks the server whether the current SIM code has a bound user. Any ReturnType other than 1
     * shows the bind button and, from WIsLoginCanBindDiv, picks apply mode ("1") or direct-bind
     * mode. A ReturnType of 1 hides the button. With no network, only a "check network" dialog is
     * shown.
     */
    public void CheckIsBind(){
        boolean networkState = CommonUtil.getNetWorkState(this);
        if (!networkState) {
            Message msg = new Message();
            msg.what = Constant.SHOWMESSAGE;
            msg.obj = "请检查网络！";
            myHandler.sendMessage(msg);
        } else {
            Map<String, String> param = new HashMap<String, String>();
            // The SIM code is sent as strPhoneNumber. It is whatever DeviceIMSI holds at call time
            // and may still be null.
            param.put("strPhoneNumber", DeviceIMSI);

            try {
                HttpUtil.doPostAsyn("GetDivPhoneBindUser", param, new HttpUtil.CallBack() {
                    @Override
                    public void onRequestComplete(String result) {
                        Message msg = new Message();
                        try {
                            JSONObject objInfo = new JSONObject(result);
                            if (objInfo.getInt("ReturnType") != 1) {
                                IsDisplayBind = true;

                                if (WIsLoginCanBindDiv.equals("1")) {
                                    IsDisplaySendBtn = true;
                                } else {
                                    IsDisplaySendBtn = false;
                                }
                            } else {
                                IsDisplayBind = false;
                            }

                            msg.obj = IsDisplayBind;
                            msg.what = Constant.TOGGLE;
                            myHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The update check runs only with network, but the UpdateManager is created either way.
     */
    public void CheckUpdate() {
        mUpdateManager = new UpdateManager(this);
        if (CommonUtil.getNetWorkState(this)) {
            mUpdateManager.CheckUpdateInfo();
        }
    }

    /**
     * Direct bind: after SIM and network checks on the main thread, a worker thread validates the
     * inputs and calls DeviceBind with the account, password and both codes. On success the device
     * is marked bound, the user is saved as in a normal login and the menu opens. A server refusal
     * toasts its ReturnMessage, while exceptions are only printed.
     */
    private void MobileBind() {
        boolean isCanUse = PhoneUtils.isExistSim(this);

        // A single Message is used for both precondition failures. Only one of the branches sends
        // it, so it is never sent twice.
        Message msg = new Message();
        msg.what = Constant.SHOWMESSAGE;

        if (!isCanUse) {
            msg.obj = "无SIM卡！";
            myHandler.sendMessage(msg);
        } else {
            boolean netWorkState = CommonUtil.getNetWorkState(this);
            if (!netWorkState) {
                msg.obj = "请检查网络！";
                myHandler.sendMessage(msg);
            } else {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String username = txtAccount.getText().toString();
                            String password = txtPassword.getText().toString();

                            Message msg = new Message();
                            msg.what = Constant.SHOWTOAST;

                            if (username.isEmpty()) {
                                msg.obj = "请输入账号";
                                myHandler.sendMessage(msg);
                            } else {
                                if (password.isEmpty()) {
                                    msg.obj = "请输入密码";
                                    myHandler.sendMessage(msg);
                                } else {

                                    RequestUtil requestUtil = new RequestUtil(LoginActivity.this);
                                    String result = requestUtil.DeviceBind(username, password, DeviceIMEI, DeviceIMSI);

                                    JSONObject obj = new JSONObject(result);
                                    if (obj.getInt("ReturnType") == 1) {
                                        CommonUtil.setDeviceBind(true, LoginActivity.this);
                                        JSONObject loginObj = obj.getJSONObject("ReturnData");

                                        SaveUserInfo(loginObj);

                                        // Same history rule as normal login: the password is
                                        // stored only when "remember" is ticked, otherwise an
                                        // empty password with flag 0.
                                        if (ckRemeber.isChecked()) {
                                            historyMs.insertOrUpdate(username, password, 1); //存入历史记录
                                        } else {
                                            historyMs.insertOrUpdate(username, "", 0); //存入历史记录，不记住密码时不存密码
                                        }

                                        myHandler.sendEmptyMessage(Constant.GOTOMAINPAGE);
                                    } else {
                                        msg.obj = obj.getString("ReturnMessage");
                                        myHandler.sendMessage(msg);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Bind request: same precondition checks as MobileBind, but it only submits
     * SendBindDivPhoneApply and toasts the server's ReturnMessage. It neither logs in nor marks
     * the device bound. Unlike MobileBind, failures here are reported to the user in a dialog.
     */
    private void PCBind() {
        boolean isCanUse = PhoneUtils.isExistSim(this);

        Message msg = new Message();
        msg.what = Constant.SHOWMESSAGE;

        if (!isCanUse) {
            msg.obj = "无SIM卡！";
            myHandler.sendMessage(msg);
        } else {
            boolean netWorkState = CommonUtil.getNetWorkState(this);
            if (!netWorkState) {
                msg.obj = "请检查网络！";
                myHandler.sendMessage(msg);
            } else {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String username = txtAccount.getText().toString();
                            String password = txtPassword.getText().toString();

                            Message msg = new Message();
                            msg.what = Constant.SHOWTOAST;

                            if (username.isEmpty()) {
                                msg.obj = "请输入账号";
                                myHandler.sendMessage(msg);
                            } else {
                                if (password.isEmpty()) {
                                    msg.obj = "请输入密码";
                                    myHandler.sendMessage(msg);
                                } else {
                                    String result = new RequestUtil(mContext).SendBindDivPhoneApply(username, password, DeviceIMEI, DeviceIMSI);
                                    msg.obj = new JSONObject(result).getString("ReturnMessage");
                                    myHandler.sendMessage(msg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message message = new Message();
                            message.what = Constant.SHOWMESSAGE;
                            // The exception message is shown as-is in the dialog.
                            message.obj = e.getMessage().toString();
                            myHandler.sendMessage(message);
                        }
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Copies the server's login data into LoginInfo, renaming keys on the way: DivCode becomes
     * DeviceCode, PhoneNumber becomes SIMCode and UserRigths becomes UsersRights. The typed
     * account, the typed password and the remember flag are added as the strings "true" or
     * "false", which initLogin reads on the next start. A missing server field throws
     * JSONException before anything is saved.
     */
    public void SaveUserInfo(JSONObject loginObj) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Uid", loginObj.getString("Uid"));
        map.put("UserName", loginObj.getString("UserName"));
        map.put("OrgId", loginObj.getString("OrgId"));
        map.put("OrgType", loginObj.getString("OrgType"));
        map.put("CurOrgType", loginObj.getString("CurOrgType"));
        map.put("DeviceCode", loginObj.getString("DivCode"));
        map.put("SIMCode", loginObj.getString("PhoneNumber"));
        map.put("UsersRights", loginObj.getString("UserRigths"));

        map.put("UserId", txtAccount.getText().toString());
        map.put("Password", txtPassword.getText().toString());
        map.put("IsRemeber", String.valueOf(ckRemeber.isChecked()));
        SharedUtil.saveMessage("LoginInfo", map);
    }

    /**
     * Restores the remember checkbox and fills the account (and, if remembered, the password) from
     * LoginInfo. The TextWatcher is attached only after these setText calls, so filling in at
     * startup does not wipe the restored password.
     */
    private void initLogin() {
        if (SharedUtil.getMessage("LoginInfo", "IsRemeber").equals("true")) {
            ckRemeber.setChecked(true);
        } else if (!SharedUtil.getMessage("LoginInfo", "UserId").equals("")){
            ckRemeber.setChecked(false);
        }

        if (SharedUtil.getMessage("LoginInfo", "Password") != "") {
            txtAccount.setText(SharedUtil.getMessage("LoginInfo", "UserId"));
            if (ckRemeber.isChecked()) {
                txtPassword.setText(SharedUtil.getMessage("LoginInfo", "Password"));
            }
        }

        //登录框文字变化监听器
        txtAccount.addTextChangedListener(new TextWatcher() {
              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
                  txtPassword.setText("");
              }
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }
              @Override
              public void afterTextChanged(Editable s) {
              }
            });
    }

    private class setOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this, SetUrlActivity.class);
            startActivity(intent);
        }
    }

    private class loginOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // The spinner is shown on the main thread before the worker starts; whatever message
            // the worker sends then dismisses it in myHandler.
            progressDialog = ProgressDialog.show(LoginActivity.this, "系统提示", "正在登录，请稍后...");

            // 　创建线程
            new Thread(new Runnable() {
                public void run() {
                    String username = txtAccount.getText().toString();
                    String password = txtPassword.getText().toString();

                    Message msg = new Message();
                    msg.what = Constant.SHOWTOAST;

                    if (username.isEmpty()) {
                        msg.obj = "请输入账号";
                        myHandler.sendMessage(msg);
                    } else {
                        if (password.isEmpty()) {
                            msg.obj = "请输入密码";
                            myHandler.sendMessage(msg);
                        } else {
                            RequestUtil requestWebService = new RequestUtil(LoginActivity.this);
                            try
                            {
                                String result = requestWebService.CheckLoginInfo(username, password);
                                // CheckLoginInfo reports failures as the sentinel strings
                                // "NetError" and "null"; any other result is parsed as the JSON
                                // reply.
                                if (result.equals("NetError")) {
                                    msg.obj = "请检查网络！";
                                    myHandler.sendMessage(msg);
                                } else if (result.equals("null")) {
                                    msg.obj = "请求失败！";
                                    myHandler.sendMessage(msg);
                                } else {
                                    JSONObject json = new JSONObject(result);
                                    if (json.getInt("ReturnType") == 1) {
                                        // The device is marked bound as soon as the server accepts
                                        // the login, before the device match check below. A
                                        // mismatch still returns with that flag set.
                                        CommonUtil.setDeviceBind(true, mContext);

                                        JSONObject loginObj = json.getJSONObject("ReturnData");

                                        String strSimCode = loginObj.getString("PhoneNumber");
                                        String strDeviceCode = loginObj.getString("DivCode");
                                        String strOrgType = loginObj.getString("OrgType");

                                        String strBind = loginObj.getString("IsNeedCheckBind");
                                        String strRights = loginObj.getString("UserRigths");

                                        // The device match is checked only when the account's
                                        // IsNeedCheckBind is not "0" and the server's
                                        // WIsLoginCheckDiv is "1"; otherwise any device may log
                                        // in.
                                        if (!strBind.equals("0")) {
                                            if (WIsLoginCheckDiv.equals("1")) {
                                                // For accounts whose OrgType contains "8", the bound
                                                // codes only need to contain the device's codes. For
                                                // example, a SIM field of "111,222" passes for IMSI
                                                // "222". Null device codes fail this branch at once,
                                                // before contains() is reached.
                                                if (strOrgType.contains("8")) {
                                                    if (DeviceIMSI != null && DeviceIMEI != null
                                                            && strSimCode.contains(DeviceIMSI) && strDeviceCode.contains(DeviceIMEI)) {
                                                    } else {
                                                        msg.obj = "账号绑定与当前设备不匹配！";
                                                        myHandler.sendMessage(msg);

                                                        return;
                                                    }
                                                } else {
                                                    // Other accounts need an exact match of both codes.
                                                    // equals is called on the server string, so a null
                                                    // device code is just a mismatch, not an exception.
                                                    if (strSimCode.equals(DeviceIMSI) && strDeviceCode.equals(DeviceIMEI)) {
                                                    } else {
                                                        msg.obj = "账号绑定与当前设备不匹配！";
                                                        myHandler.sendMessage(msg);

                                                        return;
                                                    }
                                                }
                                            }
                                        }

                                        // A JSONException here, for example a missing Uid, goes to
                                        // the catch below and is toasted, so neither history nor
                                        // the menu is reached.
                                        SaveUserInfo(loginObj);

                                        if (ckRemeber.isChecked()) {
                                            historyMs.insertOrUpdate(username, password, 1); //存入历史记录
                                        } else {
                                            historyMs.insertOrUpdate(username, "", 0); //存入历史记录，不记住密码时不存密码
                                        }

                                        myHandler.sendEmptyMessage(Constant.GOTOMAINPAGE);
                                    } else {
                                        msg.obj = json.getString("ReturnMessage");
                                        myHandler.sendMessage(msg);
                                    }
                                }
                            }
                            catch(Exception e) {
                                msg.obj = e.getMessage();
                                myHandler.sendMessage(msg);
                            }
                       }
                    }
                }
            }).start();
        }
    }

    //离线登录：使用脱机下载时保存的用户
    private class offlineLoginOnClickListener implements View.OnClickListener {
        /**
         * Offline login checks against users saved with the offline data, with no network call.
         * The stored user map is written into LoginInfo wholesale and the offline menu opens.
         */
        public void onClick(View v) {
            String username = txtAccount.getText().toString();
            String password = txtPassword.getText().toString();
            // The lookup runs before the empty-input checks, so it is made even for an empty
            // account; it must return an empty map, not null, for an unknown user.
            Map<String, String> user = offlineWorkMs.QueryUserByUserId(username);

            if (username.isEmpty()) {
                Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
            } else if (password.isEmpty()) {
                Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
            } else if (user.isEmpty()) {
                Toast.makeText(LoginActivity.this, "该账号未下载脱机数据！", Toast.LENGTH_SHORT).show();
            } else if (!password.equals(user.get("Password"))) {
                Toast.makeText(LoginActivity.this, "密码错误！", Toast.LENGTH_SHORT).show();
            } else {
                // Only the keys in the offline user map are overwritten; other LoginInfo keys from
                // an earlier online login remain.
                SharedUtil.saveMessage("LoginInfo", user);
                startActivity(new Intent(LoginActivity.this, com.crystal.offline.OfflineMenu.class));
            }
        }
    }

    /**
     * 启动服务
     */
    private void startServer() {
        // FLAG_ACTIVITY_NEW_TASK is set on the intent, though it is passed to startService.
        Intent intent = new Intent(mContext, GetMsgService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    //下拉显示列表,增加下拉历史记录
    private class dropDownClick implements View.OnClickListener {
        /**
         * Toggles the history popup: a showing popup is closed, and a hidden or not-yet-built one
         * is rebuilt through loadHistory so it reflects the current records.
         */
        public void onClick(View v) {
            if (popView != null) {
                if (!popView.isShowing()) {
                    popView.dismiss();
                    loadHistory();
                } else {
                    popView.dismiss();
                }
            } else {
                loadHistory();
            }
        }
    }

    private class phoneBind implements View.OnClickListener {
        public void onClick(View v) {
            // In apply mode (the default) the button sends a bind request; otherwise it binds
            // directly and logs in.
            if (IsDisplaySendBtn) {
                PCBind();
            } else {
                MobileBind();
            }
        }
    }

    /**
     * Time of the last back press that showed the exit hint, in milliseconds; 0 means the first
     * press always shows the hint.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and never passed to super, so this screen is not closed by Back
        // alone; only a quick second press exits the whole app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 退出应用程序
    public void exit() {
        // A second press within 2000 ms of the hint exits via ExitAppUtil. For example, a press at
        // 1000 ms then one at 2500 ms exits, while a second press at 3500 ms only shows the hint
        // again and resets the timer.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            ExitAppUtil.getInstance().exit();
        }
    }
}
