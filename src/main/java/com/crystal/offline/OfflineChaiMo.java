/*
 * Lists the logged-in user's locally stored records flagged IsNeedCm='1' and lets a long press act
 * on one of them. "条码绑定" checks that GPS is on and opens the barcode scanner, then waits for a
 * location fix and writes barcode, location and time into that record. "图像采集" takes a photo into a
 * timestamped file, shrinks it and inserts an attachment row for the record. Both paths use
 * SampleLedgerId from the last long press and reload the list on success. The wait is a background
 * thread that posts a tick each second while IsSart is true, and the main-thread handler stores
 * fixes, acts on the first tick after one is known and clears IsSart to stop the loop.
 */
package com.crystal.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crystal.constant.Constant;
import com.crystal.receiver.GPSReceiver;
import com.crystal.sqlite.OfflineWorkMs;
import com.crystal.util.CompressImgUtil;
import com.crystal.util.ExitAppUtil;
import com.crystal.util.LocationUtil;
import com.crystal.util.SharedUtil;
import com.crystal.yantai.jzqy.R;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OfflineChaiMo extends Activity {

    private Button backBtn;
    private TextView txtTitle;
    private ListView lv;
    private List<Map<String, String>> list;
    private String Uid;
    private SharedUtil sharedUtil;
    private OfflineWorkMs OfflineWorkMs;
    private LocationUtil locationUtil;
    private GPSReceiver gpsReceiver;
    private SimpleAdapter mSimpleAdapter;
    private File imageFile;
    private ProgressDialog dialog;
    private String scanResult;
    private String locationResult;
    /**
     * Set on every long press from the row's "Id"; a later scan or camera result is saved against
     * whichever row was pressed last.
     */
    private String SampleLedgerId;
    /**
     * Loop condition of the GPS wait thread; it starts true and is reset to true before each wait,
     * then cleared by the handler once a fix is used, by the back key on the progress dialog, and
     * in onDestroy.
     */
    boolean IsSart = true;
    /**
     * Incremented once per tick on the wait thread.
     */
    int count = 0;

    private final static int BINDBARCODE = 0;
    private final static int IMAGECAIJI = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView and setFeatureInt after it,
        // otherwise the custom title bar cannot be applied.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.chaimo);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.customtitlebar);
        ExitAppUtil.getInstance().add(this);

        // initView must run first because loadData needs lv and OfflineWorkMs, and ItemLongClick
        // needs lv; location starts last so a fix may already be stored before the user scans.
        this.initView();
        this.loadData();
        bindGPSReceiver();
        ItemLongClick();

        StartLocation();
    }

    /**
     * 初始控件
     */
    private void initView() {
        locationUtil = new LocationUtil(this, mHandler);
        OfflineWorkMs = new OfflineWorkMs(this);
        sharedUtil = new SharedUtil();
        // Uid filters the listed rows and is stamped into every insert and update made here.
        Uid = SharedUtil.getMessage("LoginInfo", "Uid");
        lv = (ListView) findViewById(R.id.list_chaimo);
        list = new ArrayList<Map<String, String>>();

        txtTitle = (TextView) findViewById(R.id.title_text);
        txtTitle.setText("拆模管理");
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 加载界面数据
     */
    public void loadData() {
        // Only rows with IsNeedCm='1' owned by this Uid are listed; the query string is built by
        // concatenating Uid into it.
        list = OfflineWorkMs.QueryByCondition(" IsNeedCm='1' and Uid='" + Uid + "' ",
                "4");
        // Each key is copied into the text view at the same index in the row layout, so both
        // arrays must keep the same length and order.
        mSimpleAdapter = new SimpleAdapter(this, list,
                R.layout.jianzheng_item, new String[]{"Code", "ProName",
                "ThingSubName", "WtYpInfo", "DetectCaseName", "ProSgBw",
                "JyData", "BarcodeInfo", "ImageInfo", "LocateInfo"},
                new int[]{R.id.txtFiledvalue1, R.id.txtFiledvalue2,
                        R.id.txtFiledvalue3, R.id.txtFiledvalue4,
                        R.id.txtFiledvalue5, R.id.txtFiledvalue6,
                        R.id.txtFiledvalue7, R.id.txtFiledvalue8,
                        R.id.txtFiledvalue9, R.id.txtFiledvalue10});
        lv.setAdapter(mSimpleAdapter);
        // Each call builds a fresh adapter on a re-queried list, which is how saves made elsewhere
        // in this class show up.
        mSimpleAdapter.notifyDataSetChanged();// 刷新
    }

    public void StartLocation() {
        // If GPS is off at start, no fix is requested here and locationResult stays null until a
        // LOCATIONRESULT message reaches mHandler.
        if (locationUtil.IsOpenGps()) {
            locationUtil.StartLocation();
        }
    }

    /**
     * listview 长按事件
     */
    private void ItemLongClick() {
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // arg2 is the pressed position; it indexes list directly because the adapter is
                // backed by that same list.
                SampleLedgerId = list.get(arg2).get("Id");

                final String[] arrayOperate = new String[]{"条码绑定",
                        "图像采集"};
                Dialog dialog = new AlertDialog.Builder(OfflineChaiMo.this)
                        .setCancelable(false)
                        .setTitle("拆模管理")
                        .setItems(arrayOperate,
                                new DialogInterface.OnClickListener() {// 设置一个下拉的列表选择项
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // which is the index into arrayOperate: 0 starts the
                                        // barcode path, 1 the camera.
                                        switch (which) {
                                            case 0:
                                                StartLocateAndScan();
                                                break;
                                            case 1:
                                                StartCamera();
                                                break;
                                        }
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();// 创建
                dialog.show();
                return true;
            }
        });
    }

    /**
     * 启动GPS定位
     */
    public void StartLocateAndScan() {
        // With GPS off, the user is only offered the settings screen and the scan is not started,
        // so binding needs another long press after GPS is turned on.
        if (!locationUtil.IsOpenGps()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    OfflineChaiMo.this);
            builder.setTitle("提高定位的精确度");
            builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Request code 0 matches no case in onActivityResult, so returning from
                    // settings triggers nothing.
                    startActivityForResult(intent, 0);
                }
            });
            builder.create().show();
        } else {
            ScanBarCode();
        }
    }

    /**
     * 调用google扫描事件
     */
    public void ScanBarCode() {
        // The scanner's text comes back to onActivityResult under REQUEST_SCAN in the "result"
        // extra.
        Intent openCameraIntent = new Intent(OfflineChaiMo.this, CaptureActivity.class);
        startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
    }

    /**
     * 图片采集
     */
    public void StartCamera() {
        String sdStatus = Environment.getExternalStorageState();
        // Without mounted external storage the method returns silently and no photo is taken.
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
            return;
        }

        // 指定路径
        String saveDir = Environment.getExternalStorageDirectory() + "/sjsm";
        // 新建目录
        File imageDir = new File(saveDir);
        if (!imageDir.exists()) {
            // mkdir creates only the last directory level, and its result is not checked.
            imageDir.mkdir();
        }
        Date date = new Date();
        // The pattern gives a 17-digit name, down to milliseconds, so two photos taken in
        // different milliseconds do not overwrite each other.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        imageFile = new File(saveDir, sdf.format(date) + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the full image to imageFile, so the result is
        // read from that file rather than from the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        startActivityForResult(intent, Constant.REQUEST_CAMERA); // 采用ForResult打开
    }

    /**
     * 图片压缩
     */
    public File getCompressImg() {
        // The compressed bitmap is written back to the same path, replacing the original file.
        File newFile = new File(imageFile.getPath());

        if (imageFile != null && imageFile.exists()) {
            String path = imageFile.getPath();

            CompressImgUtil compressImgUtil = new CompressImgUtil();

            Bitmap bitmap = compressImgUtil.getimage(path);// 根据路径获取图片并根据实际屏幕情况压缩

            try {
                // 质量压缩
                FileOutputStream fOut = new FileOutputStream(newFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut); // 保存图片到本地
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = null;
        switch (requestCode) {
            case Constant.REQUEST_CAMERA:// 从摄像头回来
                // imageFile is the file chosen by the last StartCamera call.
                if (resultCode == RESULT_OK && imageFile != null) {
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // 按1/12采样缩小图片
                    op.inSampleSize = 12;

                    Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(),
                            op);

                    FileOutputStream b = null;
                    try {
                        // Opening the stream truncates the file first, so if decoding returned
                        // null the file is left empty.
                        b = new FileOutputStream(imageFile.getPath());
                        if (pic != null) {
                            // 压缩质量
                            pic.compress(Bitmap.CompressFormat.JPEG, 80, b);
                        }
                        b.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    // The attachment row links the file to the pressed record through
                    // SampleLedgerId and gets a random UUID as its own Id.
                    if (imageFile != null && imageFile.exists()) {
                        ContentValues attVal = new ContentValues();
                        attVal.put("Id", UUID.randomUUID().toString()); // 编号
                        attVal.put("SampleLedgerId", SampleLedgerId); // 编号
                        attVal.put("Source", "4");
                        attVal.put("FileNote", "拆模采集");
                        attVal.put("FileName", imageFile.getName());
                        attVal.put("FileType", "jpg");
                        attVal.put("FilePath", imageFile.getPath());
                        attVal.put("UpState", "0");
                        attVal.put("Uid", Uid);
                        boolean flag = OfflineWorkMs.InsertAttFile(attVal);

                        // The outcome goes through mHandler, whose SHOWMESSAGE case shows it in an
                        // alert.
                        Message msg = new Message();
                        msg.what = Constant.SHOWMESSAGE;
                        if (flag) {
                            msg.obj = "采集成功！";
                            // 重新加载数据
                            loadData();
                        } else {
                            msg.obj = "采集失败！";
                        }
                        mHandler.sendMessage(msg);// 消息通知显示
                    }
                }
                break;
            case Constant.REQUEST_SCAN:// 扫一扫回来~
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the scanner is expected to return an intent carrying a "result"
                    // string.
                    bundle = data.getExtras();
                    scanResult = bundle.getString("result");
                    // An empty scan leaves the record untouched and starts no GPS wait.
                    if (scanResult.length() > 0) {
                        // 获取GPS定位信息
                        IsSart = true;
                        GetGPSLocateResult();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取GPS定位信息
     */
    public void GetGPSLocateResult() {
        // The dialog field is the one the handler and the back-key listener dismiss.
        dialog = ProgressDialog.show(OfflineChaiMo.this, "系统提示", "正在获取GPS坐标...");
        dialog.setOnKeyListener(onKeyListener);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread only posts ticks; the handler checks for a fix on the main thread. If
                // a fix arrives after 2.5 s, the third tick saves and clears IsSart, and the loop
                // stops at its next check; any tick already queued finds IsSart false and does
                // nothing.
                while (IsSart) {
                    try {
                        Thread.sleep(1000);
                        Message msg = new Message();
                        msg.what = Constant.GETGPSRESULT;
                        mHandler.sendMessage(msg);
                        count++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Back on the progress dialog cancels the wait by stopping the tick loop; returning false
     * leaves the dialog's own key handling in place.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                IsSart = false;
                dialog.dismiss();
            }
            return false;
        }

    };
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message other than a tick closes the GPS progress dialog, including
            // LOCATIONRESULT, so it closes as soon as a fix arrives, before the save that follows
            // on the next tick.
            if (msg.what != Constant.GETGPSRESULT && dialog != null
                    && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {
                case Constant.GETGPSRESULT:
                    // Acts on the first tick after both a fix is known and a wait is running;
                    // clearing IsSart first stops later ticks from saving the record twice.
                    if (locationResult != null && IsSart) {
                        IsSart = false;
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        UpdateLocateAndBarcode();
                    }
                    break;
                case Constant.SHOWMESSAGE:
                    final AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                            OfflineChaiMo.this);
                    mBuilder.setTitle("系统提示");
                    mBuilder.setMessage(msg.obj + "");// 显示消息
                    mBuilder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    // This local dialog hides the progress-dialog field only within this case.
                    final AlertDialog dialog = mBuilder.create();
                    dialog.show();
                    break;
                case Constant.SHOWTOAST:
                    Toast.makeText(OfflineChaiMo.this, msg.obj + "",
                            Toast.LENGTH_SHORT).show();
                    break;

                case Constant.LOCATIONRESULT:
                    Bundle b = msg.getData();
                    // Each new fix overwrites the last one and is kept after a save, so a later
                    // scan can bind on its first tick.
                    locationResult = b.getString("location");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更新定位信息，条码信息
     */
    public void UpdateLocateAndBarcode() {
        // Runs on the main thread from the handler and writes barcode, fix, Uid and local save
        // time into the pressed record through SaveMainInfo.
        Message msg = new Message();
        msg.what = Constant.SHOWMESSAGE;

        ContentValues val = new ContentValues();
        val.put("Id", SampleLedgerId);
        val.put("Uid", Uid);
        val.put("Barcode", scanResult);
        val.put("CmLocate", locationResult);
        val.put("CmRen", Uid);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The pattern gives a 19-character local time such as "2000-01-01 09:05:07".
        val.put("CmLocateDateTime", sdf.format(date));
        boolean flag = OfflineWorkMs.SaveMainInfo(val);
        if (flag) {
            msg.obj = "绑定成功！";
            // 重新加载数据
            loadData();
        } else {
            msg.obj = "绑定失败！";
        }
        // The outcome is shown through the SHOWMESSAGE case, like the camera path's.
        mHandler.sendMessage(msg);
    }


    /**
     * 注册Gps广播监听
     */
    public void bindGPSReceiver() {
        // 创建一个GPSReciver
        gpsReceiver = new GPSReceiver(mHandler);

        // 创建一个IntentFilter
        IntentFilter gpsFilter = new IntentFilter();

        // 给IntentFilter添加Action
        gpsFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);

        // 注册GPSReceiver
        registerReceiver(gpsReceiver, gpsFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registerReceiver call in bindGPSReceiver; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(gpsReceiver);
        locationUtil.StopLocation();
        // Ends a GPS wait's polling thread.
        IsSart = false;
    }
}
