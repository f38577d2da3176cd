/*
 * Lets the user view and change the server URL kept in shared storage under
 * "ServerUrlInfo"/"ServerUrl", then opens LoginActivity. initViews fills the field with the saved
 * URL or a built-in default, and wires the two buttons. Saving rejects empty input by posting a
 * message to myHandler, which shows it as a toast.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.SharedUtil;

import java.util.HashMap;
import java.util.Map;

public class SetUrlActivity extends Activity {

    private EditText txtUrl;
    private Button btnSet;
    private TextView cancle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        ExitAppUtil.getInstance().add(this);
        initViews();
    }

    private void initViews() {
        txtUrl = (EditText) findViewById(R.id.txtServerUrl);
        btnSet = (Button) findViewById(R.id.btnSetting);
        cancle=(TextView)findViewById(R.id.tv_cancle);
        // An empty stored value means no URL has been saved yet, so the default is shown instead.
        // Otherwise the same lookup runs again to fill the field.
        if (SharedUtil.getMessage("ServerUrlInfo", "ServerUrl").equals("")){
            txtUrl.setText("http://203.0.113.6:8088");
        }else{
            txtUrl.setText(SharedUtil.getMessage("ServerUrlInfo", "ServerUrl"));
        }

        btnSet.setOnClickListener(new SetOnClickListener());

        // Cancel opens login without saving anything. This activity is not finished, so it stays
        // on the back stack.
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SetUrlActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    private class SetOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only a fully empty field is rejected. Whitespace or a malformed URL is saved exactly
            // as typed.
            if (txtUrl.getText().toString().isEmpty())
            {
                Message msg = new Message();
                // SHOWTOAST is the only code handleMessage acts on. Any other value is ignored.
                msg.what = Constant.SHOWTOAST;
                msg.obj="请输入地址";
                myHandler.sendMessage(msg);
            }
            else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("ServerUrl", txtUrl.getText().toString());
                // This saves under the same name and key that initViews reads, so the new URL is
                // shown the next time this screen opens.
                SharedUtil.saveMessage("ServerUrlInfo", map);

                Intent intent = new Intent();
                intent.setClass(SetUrlActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }
    /**
     * The no-argument Handler binds to the thread that creates the activity, the main thread, so
     * the toast is shown on the UI thread.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constant.SHOWTOAST:
                    Toast.makeText(SetUrlActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
