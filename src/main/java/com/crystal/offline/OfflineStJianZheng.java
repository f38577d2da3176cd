/*
 * Lists the current user's locally stored concrete samples that await witnessing, and lets a long
 * press either bind a scanned barcode plus GPS position to the sample or attach a camera photo.
 * Both actions write against the Id captured on the long press. Binding goes scan activity, then a
 * progress dialog and a one-second polling thread whose ticks reach the main-thread handler, which
 * saves once a location string has arrived. A photo is written by the camera into a timestamped
 * file, shrunk and re-encoded in place, then recorded as an attachment row. The handler, the
 * polling thread, the back-key listener and onDestroy share the IsSart flag that ends the wait.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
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

/**
 * 脱机模式
 * 商砼见证采集
 */
public class OfflineStJianZheng extends Activity {
    /**
     * Polling-loop flag shared by the worker thread and the main thread; set true before each wait
     * and cleared when a location is saved, the wait is cancelled with back, or the screen is
     * destroyed.
     */
    boolean IsSart = true;
    private LocationUtil locationUtil;
    private GPSReceiver gpsReceiver;
    /**
     * Latest location string, filled only by LOCATIONRESULT messages in the handler; null until
     * the first fix, and never reset, so later bindings save on their first tick with the newest
     * value.
     */
    private String locationResult;
    /**
     * Barcode text returned by the scan activity under the "result" extra.
     */
    private String scanResult;
    private TextView txtTitle;
    private Button backBtn;
    private OfflineWorkMs OfflineWorkMs;
    private SharedUtil sharedUtil;
    private ListView lv;
    private String Uid;
    private SimpleAdapter mSimpleAdapter;
    private List<Map<String, String>> list;
    /**
     * Id of the long-pressed row; set before the action dialog opens, so both the barcode save and
     * the photo attachment refer to the row chosen last.
     */
    private String SampleLedgerId;//样本序号

    private static final int IMAGECAIJI = 1;
    private static final int BINDBARCODE = 0;
    /**
     * Target file chosen in StartCamera before the camera starts; onActivityResult reads the photo
     * back from this same path.
     */
    private File imageFile;
    /**
     * Progress dialog of the GPS wait; closed by the handler on success or on any result message,
     * or by the back-key listener.
     */
    private ProgressDialog dialog;
    int count = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.jianlijz);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.customtitlebar);
        ExitAppUtil.getInstance().add(this);
        initView();
        loadData();
        bindGPSReceiver();
        ItemLongClick();
        StartLocation();
    }

    private void initView() {
        // The helper is given mHandler; the handler's LOCATIONRESULT case is where fixes become
        // locationResult.
        locationUtil = new LocationUtil(this, mHandler);
        OfflineWorkMs = new OfflineWorkMs(this);
        sharedUtil = new SharedUtil();
        // User Id from the "LoginInfo" shared store; it filters the list query and is written into
        // every saved record.
        Uid = sharedUtil.getMessage("LoginInfo", "Uid");

        this.lv = (ListView) findViewById(R.id.list_jianzheng);
        this.list = new ArrayList<Map<String, String>>();
        txtTitle = (TextView) findViewById(R.id.title_text);
        txtTitle.setText("见证管理");
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                OfflineStJianZheng.this.finish();
            }
        });
    }

    public void loadData(){
        // 查询出要加载到ListView中的数据。并传给ListView
        this.list = OfflineWorkMs.QueryByCondition("State in('10','11') and IsNeedJz='1' and SrcType='2' and Uid='" + Uid + "' ", "3");
        // The ten keys are bound in order to the ten text views of one row, so the barcode, image
        // and location columns refresh after each successful save.
        mSimpleAdapter = new SimpleAdapter(this, list,
                R.layout.jianzheng_item, new String[] { "Code", "ProName",
                "ThingSubName", "WtYpInfo", "DetectCaseName",
                "ProSgBw", "JyData", "BarcodeInfo", "ImageInfo", "LocateInfo" }, new int[] {
                R.id.txtFiledvalue1, R.id.txtFiledvalue2,
                R.id.txtFiledvalue3, R.id.txtFiledvalue4,
                R.id.txtFiledvalue5, R.id.txtFiledvalue6,R.id.txtFiledvalue7,R.id.txtFiledvalue8,
                R.id.txtFiledvalue9,R.id.txtFiledvalue10 });
        lv.setAdapter(mSimpleAdapter);
        mSimpleAdapter.notifyDataSetChanged();
    }

    /** 开始定位 */
    public void StartLocation() {
        // Positioning starts only when GPS is already on; otherwise the binding action prompts the
        // user to enable it.
        if (locationUtil.IsOpenGps()) {
            locationUtil.StartLocation();
        }
    }

    private void ItemLongClick() {
        lv.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                // arg2 is the row position, used directly as an index into list.
                SampleLedgerId = list.get(arg2).get("Id");
                final String arrayOperate[] = { "条码绑定", "图像采集"};
                Dialog dialog = new AlertDialog.Builder(OfflineStJianZheng.this)
                        .setCancelable(false)//不可以用“返回键”取消
                        .setTitle("见证管理")
                        .setItems(arrayOperate,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Indexes follow arrayOperate: 0 is barcode binding, 1 is
                                        // image capture.
                                        switch (which) {
                                            case 0:
                                                StartLocateAndScan();
                                                break;
                                            case 1:
                                                StartCamera();
                                                break;
                                        }
                                    }
                                }

                        )
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.show();
                return true;
            }
        });
    }

    /** 定位&扫描 */
    public void StartLocateAndScan() {
        // 定位
        if (!locationUtil.IsOpenGps()) {
            // 提高定位精确度
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提高定位的精确度");
            builder.setMessage("如需获取更精确的位置，请您在室外时执行以下操作：\r\n在位置设置中打开GPS");
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton("设置",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 0);
                        }
                    });
            builder.create().show();
        } else {
            // 扫描
            ScanBarCode();
        }
    }

    public void ScanBarCode() {
        Intent openCameraIntent = new Intent(this, CaptureActivity.class);
        // The scan result comes back to onActivityResult under REQUEST_SCAN.
        startActivityForResult(openCameraIntent, Constant.REQUEST_SCAN);
    }

    public void StartCamera() {
        // Without mounted external storage nothing is launched and no message is shown.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            String path=Environment.getExternalStorageDirectory()+"/sjsm";
            File file1 = new File(path);
            if (!file1.exists()) {
                // mkdir creates only the last folder level, under the external storage root.
                file1.mkdir();
            }
            Date date = new Date();

            //考虑到再拍第二张时会改写图片，因此给每一张照片命名时都加上时间
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            imageFile = new File(path,  formatter.format(date)+".jpg");

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full-size photo to imageFile, so
            // onActivityResult reads the file rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            startActivityForResult(intent, Constant.REQUEST_CAMERA);
        }
    }


    /**
     * Re-encodes the photo at quality 100 from CompressImgUtil's bitmap, writing over the same
     * path; the returned File always names imageFile's path, even if nothing was written.
     */
    public File getCompressImg(){
        //定义新的照片路径，注意要给新的照片路径赋值。
        File newFile= new  File(imageFile.getPath());
        if (imageFile != null) {
            if (imageFile.exists()) {
                String path=imageFile.getPath();
                CompressImgUtil ci = new CompressImgUtil();
                Bitmap bmp = ci.getimage(path);
                try {
                    //文件输出流指向文件
                    FileOutputStream fOut = new FileOutputStream(newFile);
                    //将位图中的文件内容写入到文件输出流中，并通过JPEGcompressionLevel压缩质量值反应保存的图片品质。
                    bmp.compress( Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        return newFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Constant.REQUEST_CAMERA:// 图片采集
                if (resultCode == RESULT_OK && imageFile != null) {
                    // 将保存在本地的图片取出并压缩
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    // The decoder rounds the sample size down to a power of two, so 12 acts as 8:
                    // a 4000x3000 photo decodes to 500x375.
                    op.inSampleSize = 12;
                    Bitmap pic = BitmapFactory.decodeFile(imageFile.getPath(), op);

                    FileOutputStream b = null;
                    try {
                        // Opening the stream truncates the original; if decoding returned null the
                        // file stays empty yet still exists, so the attachment row below is still
                        // inserted.
                        b = new FileOutputStream(imageFile.getPath());
                        if(pic!=null){
                            pic.compress(Bitmap.CompressFormat.JPEG, 80, b);
                        }
                        b.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (imageFile != null)
                    {
                        if (imageFile.exists()) {
                            ContentValues attVal = new ContentValues();
                            // Each attachment gets a fresh random Id and points at the re-encoded
                            // file through FileName and FilePath.
                            attVal.put("Id", UUID.randomUUID().toString());// Id
                            attVal.put("SampleLedgerId", SampleLedgerId);// 样本序号
                            attVal.put("Source", "3");// 来源
                            attVal.put("FileNote", "商砼见证采集");// 备注
                            attVal.put("FileName", imageFile.getName());// 附件名称
                            attVal.put("FileType", "jpg");// 附件类型
                            attVal.put("FilePath", imageFile.getPath());// 附件路径
                            attVal.put("UpState", "0");// 上传状态
                            attVal.put("Uid", Uid);// 用户Id

                            // On success the list is reloaded before the message is queued, so the
                            // image column updates behind the dialog.
                            boolean flag = OfflineWorkMs.InsertAttFile(attVal);
                            Message msg = new Message();// 向handler返回数据
                            msg.what = Constant.SHOWMESSAGE;
                            if (flag) {
                                msg.obj = "采集成功！";
                                loadData();
                            } else {
                                msg.obj = "采集失败！";
                            }
                            mHandler.sendMessage(msg);
                        }
                    }
                }
                break;
            case Constant.REQUEST_SCAN:// 定位&扫描
                if(resultCode == Activity.RESULT_OK){
                    // Only a RESULT_OK scan is read; cancelling the scanner leaves scanResult and
                    // the record unchanged.
                    Bundle bundle = data.getExtras();
                    scanResult = bundle.getString("result");
                    // An empty scan starts no wait.
                    if (scanResult.length() > 0) {
                        // Reset here because the previous wait ended by clearing the flag; without
                        // it the new thread would exit at once.
                        IsSart = true;
                        // 定位
                        GetGPSLocateResult();
                    }
                }
                break;
        }
    }

    public void GetGPSLocateResult() {
        // The dialog is shown on the main thread before the thread starts, so the handler can
        // dismiss it on the first successful tick.
        dialog = ProgressDialog.show(this, "系统提示", "正在获取GPS坐标...");
        dialog.setOnKeyListener(onKeyListener);
        //开启线程
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The worker thread only ticks: it posts message 16 every second until IsSart goes
                // false, which happens when the handler has saved a location, the user presses
                // back on the progress dialog or the screen is destroyed.
                while (IsSart) {// 循环不断去获取GPS坐标

                    try {
                        // The sleep comes before each message, so the earliest save is about one
                        // second after the scan.
                        Thread.currentThread().sleep(1000);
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
     * Runs on the main thread from the handler's tick case; writes barcode, location, handover
     * user and local time onto the row keyed by SampleLedgerId, then reports through a SHOWMESSAGE
     * dialog.
     */
    public void UpdateLocateAndBarcode() {
        Message msg = new Message();
        msg.what = Constant.SHOWMESSAGE;

        ContentValues val = new ContentValues();
        val.put("Id", SampleLedgerId);// 样本序号
        val.put("Uid", Uid);// 用户主键
        val.put("Barcode", scanResult);// 产品条形码信息
        val.put("StLocate", locationResult);// 交接经纬度
        val.put("StRen", Uid);// 交接人
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored as local time text in "yyyy-MM-dd HH:mm:ss" form.
        val.put("StLocateDateTime", sdf.format(date));

        boolean flag = OfflineWorkMs.SaveMainInfo(val);
        if (flag) {
            msg.obj = "绑定成功！";
            loadData();
        } else {
            msg.obj = "绑定失败！";
        }
        mHandler.sendMessage(msg);
    }

    /** 监听GPS是否打开 */
    public void bindGPSReceiver() {
        // The receiver reports to mHandler and is unregistered in onDestroy, which keeps
        // registration and removal paired.
        gpsReceiver = new GPSReceiver(mHandler);
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.registerReceiver(gpsReceiver, actionFilter);
    }

    /**
     * Created during construction on the main thread, so every message, including ticks from the
     * worker thread, is handled on the UI thread, where the dialogs and database writes happen.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 16 is the once-a-second poll and 32 a location update; both must leave the
            // progress dialog up. Any other message means the wait is over or a result is shown.
            if (msg.what != Constant.GETGPSRESULT && msg.what != Constant.LOCATIONRESULT
                    && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            switch (msg.what) {// handler接收到相应的指定后做相应的处理。
                case Constant.SHOWTOAST:
                    Toast.makeText(OfflineStJianZheng.this, String.valueOf(msg.obj),
                            Toast.LENGTH_SHORT).show();
                    break;
                case Constant.SHOWMESSAGE:
                    //弹出消息框
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(
                            OfflineStJianZheng.this);
                    mBuilder.setTitle("系统提示");
                    mBuilder.setMessage(String.valueOf(msg.obj));
                    mBuilder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    mBuilder.create().show();
                    break;
                case Constant.GETGPSRESULT:
                    // Ticks before the first fix do nothing and the thread keeps running; the
                    // first tick with a location clears IsSart so the thread stops after its
                    // current sleep, and ticks already queued then fail this test, so one wait
                    // saves only once.
                    if (locationResult != null && IsSart) {
                        IsSart = false;
                        // This is the success-path dismissal, since the check at the top skips
                        // tick messages.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // 更新交接人员样本序号条形码
                        UpdateLocateAndBarcode();
                    }
                    break;
                case Constant.LOCATIONRESULT:
                    Bundle data = msg.getData();
                    // Each update overwrites the previous value; the next tick saves whichever
                    // value is current.
                    locationResult = data.getString("location");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Back pressed on the progress dialog ends the wait without saving: the thread sees the
     * cleared flag after its sleep. Returning false leaves the key to the dialog's normal
     * handling.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                IsSart = false;// 设置flag为false 取消获取GPS坐标后续操作
                dialog.dismiss();
            }
            return false;
        }
    };
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes bindGPSReceiver and stops the positioning that StartLocation began.
        unregisterReceiver(gpsReceiver);
        locationUtil.StopLocation();// 停止定位
        // Ends a GPS wait's polling thread.
        IsSart = false;
    }
}
