/*
 * Covers the offline workflow against the test server. 脱机下载 stores ticked inspection records and
 * the account on the phone, and 离线登录 checks that stored account without a network. The offline
 * menu lists the screens allowed for each org type, and the four work screens bind a scanned
 * barcode with a GPS fix and take a photo. 脱机上传 sends the photo and binding, then drops the local
 * record. The network is switched by giving the ConnectivityManager shadow either the NetworkInfo
 * saved in @Before or null. Offline steps need a download made online first, so the helpers turn
 * the network on to download and off to log in offline.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.offline.OfflineChaiMo;
import com.crystal.offline.OfflineJlJianZheng;
import com.crystal.offline.OfflineMenu;
import com.crystal.offline.OfflineQuYang;
import com.crystal.offline.OfflineStJianZheng;
import com.crystal.sqlite.OfflineWorkMs;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.SharedUtil;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 脱机下载, offline login, the offline menu and its four screens, and 脱机上传. */
public class OfflineWorkTest extends AppTestBase {

    /**
     * The Uid under which st01's downloaded records and user row are stored and queried.
     */
    private static final String ST01_UID = "7E3EE230-2971-5016-A2DC-A147CFD318AA";

    /**
     * The active network saved before any switch; network(true) restores it, since network(false)
     * only replaces it with null.
     */
    private NetworkInfo connected;

    @Before
    public void phone() {
        // Set for every test: mounted external storage, GPS on and the device codes, so each test
        // starts from the same phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        gps(true);
        connected = connectivity().getActiveNetworkInfo();
        // the phone's codes, to which st01's account is bound
        Map<String, String> codes = new HashMap<String, String>();
        codes.put("DeviceIMEI", "T100000000000031");
        codes.put("DeviceIMSI", "T200000000000031");
        // Stored in the same LoginInfo group where a successful offline login later writes Uid and
        // OrgType.
        SharedUtil.saveMessage("LoginInfo", codes);
    }

    @Test
    public void downloadPagesTicksAndStoresTheRecordsAndTheUser() {
        OfflineDownload screen = openFromMenu("st01", "脱机下载", OfflineDownload.class);
        ListView lv = (ListView) screen.findViewById(R.id.downloadListView);
        waitFor("the first page", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 10);
        screen.onLoadMore((PullToRefreshLayout) screen.findViewById(R.id.refresh_view));
        // The first page holds 10 rows; the pull-up adds the last 5, 15 in all.
        waitFor("the second page", () -> lv.getAdapter().getCount() == 15);
        // One record from each page, so the download must keep ticks made on earlier pages.
        tick(lv, "BY2025-0004");
        tick(lv, "BY2025-0017");
        screen.findViewById(R.id.btnDownloadAll).performClick();
        waitForAlert("下载成功！");

        List<Map<String, String>> stored = new OfflineWorkMs(screen).QueryByCondition("Uid='" + ST01_UID + "'", "3");
        assertEquals(2, stored.size());
        Map<String, String> unseen = stored.get(0), seen = stored.get(1);
        // The unwitnessed record is stored with an empty location and time and 未见证; the witnessed
        // one keeps its location, time and 已见证.
        assertEquals(Arrays.asList("BY2025-0004", "", "", "未见证"),
                Arrays.asList(unseen.get("Code"), unseen.get("StLocate"), unseen.get("StLocateDateTime"), unseen.get("LocateInfo")));
        assertEquals(Arrays.asList("BY2025-0017", "121.446,37.464", "2025-05-12 10:17:00", "已见证"),
                Arrays.asList(seen.get("Code"), seen.get("StLocate"), seen.get("StLocateDateTime"), seen.get("LocateInfo")));
        Map<String, String> user = new OfflineWorkMs(screen).QueryUserByUserId("st01");
        // The user row keeps the password, which offline login checks, and CurOrgType 8 for st01.
        assertEquals(Arrays.asList(ST01_UID, "123456", "8"), Arrays.asList(user.get("Uid"), user.get("Password"), user.get("CurOrgType")));

        // Opened again without a network the first load fails; once online, pull-up loads the
        // first page and pull-down reloads it with the ticks cleared.
        network(false);
        // Built directly, not through the menu, because with no network the screen itself must
        // report the failure.
        OfflineDownload again = Robolectric.buildActivity(OfflineDownload.class).setup().get();
        ListView againLv = (ListView) again.findViewById(R.id.downloadListView);
        PullToRefreshLayout pull = (PullToRefreshLayout) again.findViewById(R.id.refresh_view);
        waitForToast("请检查网络！");
        // Even the failed load sets an adapter, which the later pull-up fills.
        waitFor("the empty list", () -> againLv.getAdapter() != null);
        network(true);
        again.onLoadMore(pull);
        waitFor("the pulled-up page", () -> againLv.getAdapter().getCount() == 10);
        tick(againLv, "BY2025-0014");
        assertTrue(ticked(againLv, "BY2025-0014"));
        refreshWhileTheAnswerIsHeld(againLv, () -> again.onRefresh(pull));
        // The pull-down reloads the same 10 rows with the tick cleared.
        waitFor("the refreshed page, unticked", () -> !ticked(againLv, "BY2025-0014"));
        assertEquals(10, againLv.getAdapter().getCount());
    }

    @Test
    public void offlineLoginNeedsADownloadedAccountAndItsPassword() {
        // sg02 is never downloaded, which gives the not-downloaded case below.
        download("sg01");
        download("jl01");
        network(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Checked in this order: an empty account, then an empty password, then an account with no
        // downloaded data, then a wrong password.
        offlineLogin(login, "", "123456");
        waitForToast("请输入账号");
        offlineLogin(login, "sg01", "");
        waitForToast("请输入密码");
        offlineLogin(login, "sg02", "123456");
        waitForToast("该账号未下载脱机数据！");
        offlineLogin(login, "sg01", "654321");
        waitForToast("密码错误！");

        offlineLogin(login, "sg01", "123456");
        // A good offline login starts OfflineMenu and writes sg01's Uid and OrgType 2 into
        // LoginInfo.
        assertEquals(OfflineMenu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("59A264B4-B054-52B7-A43E-1096548028EF", "2"),
                Arrays.asList(SharedUtil.getMessage("LoginInfo", "Uid"), SharedUtil.getMessage("LoginInfo", "OrgType")));
    }

    @Test
    public void offlineMenuByOrgTypeOpensItsScreensWhichBindAndPhotograph() throws Exception {
        download("sg01");
        download("jl01");
        download("st01");

        // Each account's menu must list exactly its own entries, in order: two for sg01, one each
        // for jl01 and st01.
        OfflineMenu menu = offlineMenu("sg01", "取样管理", "拆模管理");
        OfflineQuYang quYang = open(menu, "取样管理", OfflineQuYang.class);
        ListView qyLv = (ListView) quYang.findViewById(R.id.list_quyang);
        work(quYang, qyLv, "BY2025-0004", "JZ2025100004");
        // After binding and photo, the 取样 row shows the scanned code in field 8 and 已采集 in field
        // 9.
        assertEquals(Arrays.asList("JZ2025100004", "已采集"),
                Arrays.asList(field(qyLv, "BY2025-0004", R.id.txtFiledvalue8), field(qyLv, "BY2025-0004", R.id.txtFiledvalue9)));
        // Each screen is also rebuilt and handed a camera result with no photo file; any exception
        // there fails the test.
        madeAnew(quYang);
        OfflineChaiMo chaiMo = open(menu, "拆模管理", OfflineChaiMo.class);
        witnessed((ListView) chaiMo.findViewById(R.id.list_chaimo), chaiMo, "BY2025-0013", "JZ2025000013");
        madeAnew(chaiMo);

        OfflineMenu jlMenu = offlineMenu("jl01", "监理见证");
        OfflineJlJianZheng jl = open(jlMenu, "监理见证", OfflineJlJianZheng.class);
        witnessed((ListView) jl.findViewById(R.id.list_jianzheng), jl, "BY2025-0012", "JZ2025000012");
        madeAnew(jl);

        OfflineMenu stMenu = offlineMenu("st01", "商砼见证");
        OfflineStJianZheng st = open(stMenu, "商砼见证", OfflineStJianZheng.class);
        witnessed((ListView) st.findViewById(R.id.list_jianzheng), st, "BY2025-0013", "JZ2025000013");
        madeAnew(st);
    }

    @Test
    public void uploadSendsPhotoAndBindingThenRemovesTheLocalRecord() throws Exception {
        download("sg01");
        OfflineQuYang quYang = open(offlineMenu("sg01", "取样管理", "拆模管理"), "取样管理", OfflineQuYang.class);
        work(quYang, (ListView) quYang.findViewById(R.id.list_quyang), "BY2025-0004", "JZ2025100004");

        // offlineMenu left the network off; uploading needs it back on.
        network(true);
        OfflineUpload first = openFromMenu("sg01", "脱机上传", OfflineUpload.class);
        // The 10 records of sg01's downloaded first page are listed for upload.
        assertEquals(10, ((ListView) first.findViewById(R.id.uploadListView)).getAdapter().getCount());
        // The server's Id for the sample, used to count its photo attachments.
        String sampleId = server.state().find("samples", "Code", "BY2025-0004").get("Id").getAsString();
        // closed while its photo is being sent, the screen's one-second upload poll ends with it
        ActivityController<OfflineUpload> closed = Robolectric.buildActivity(OfflineUpload.class).setup();
        // The tick, the upload click and the teardown all run while the test holds
        // server.state()'s monitor; the looper is then advanced two seconds.
        synchronized (server.state()) {
            tick((ListView) closed.get().findViewById(R.id.uploadListView), "BY2025-0004");
            closed.get().findViewById(R.id.btnuploadAll).performClick();
            closed.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Nothing is left on the main looper, so the one-second poll did not reschedule itself
            // after the screen was destroyed.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
        // After the monitor is released the photo still arrives, exactly once.
        waitFor("the photo", () -> server.state().attCount(sampleId, "1") == 1);

        OfflineUpload upload = Robolectric.buildActivity(OfflineUpload.class).setup().get();
        ListView lv = (ListView) upload.findViewById(R.id.uploadListView);
        tick(lv, "BY2025-0004");
        upload.findViewById(R.id.btnuploadAll).performClick();
        waitForToast("脱机工作上传成功！");

        // The uploaded record leaves the local list, 10 rows becoming 9.
        assertEquals(9, lv.getAdapter().getCount());
        assertEquals(-1, position(lv, "BY2025-0004"));
        JsonObject sample = server.state().find("samples", "Code", "BY2025-0004");
        // Barcode takes the scanned code and QyLocate the GPS fix, written longitude first.
        assertEquals(Arrays.asList("JZ2025100004", "121.45,37.46"),
                Arrays.asList(sample.get("Barcode").getAsString(), sample.get("QyLocate").getAsString()));
        // Still one attachment after the second upload.
        assertEquals(1, server.state().attCount(sample.get("Id").getAsString(), "1"));
    }

    @Test
    public void uploadRefusesNothingTickedAndRecordsNotWitnessedOrPhotographed() {
        download("jl01");
        OfflineUpload upload = openFromMenu("jl01", "脱机上传", OfflineUpload.class);
        ListView lv = (ListView) upload.findViewById(R.id.uploadListView);
        View button = upload.findViewById(R.id.btnuploadAll);
        // Counted first so the end can show that none of the refused uploads sent a photo.
        int attachments = server.state().list("attachments").size();
        button.performClick();
        waitForToast("请选择要上传的数据！");

        tick(lv, "BY2025-0004");
        button.performClick();
        // BY2025-0004 is refused first for lacking a witness.
        waitForAlert("报验单号为：BY2025-0004\r\n未进行见证！");
        // The second tap unticks BY2025-0004, leaving only BY2025-0014, which is refused for
        // lacking a photo.
        tick(lv, "BY2025-0004");
        tick(lv, "BY2025-0014");
        button.performClick();
        waitForAlert("报验单号为：BY2025-0014\r\n未进行图像采集！");
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals(attachments, server.state().list("attachments").size());
    }

    /** The screen made anew, as after its process was killed: the camera's answer finds no photo file to take. */
    private static void madeAnew(Activity screen) {
        // Rebuilt from the same class and intent, then given an OK result for request code 997
        // with null data.
        Activity anew = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
        shadowOf(anew).callOnActivityResult(997, Activity.RESULT_OK, null);
    }

    /** Online: 脱机下载 of the first page, all ticked. */
    private void download(String account) {
        network(true);
        OfflineDownload screen = openFromMenu(account, "脱机下载", OfflineDownload.class);
        ListView lv = (ListView) screen.findViewById(R.id.downloadListView);
        waitFor("the rows", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // Ticks every row of the first page before downloading.
        screen.findViewById(R.id.cbSelAll).performClick();
        screen.findViewById(R.id.btnDownloadAll).performClick();
        waitForAlert("下载成功！");
    }

    /** Without a network: 离线登录 on the login screen; the menu it opens must offer these entries. */
    private OfflineMenu offlineMenu(String account, String... entries) {
        network(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        offlineLogin(login, account, "123456");
        OfflineMenu menu = Robolectric.buildActivity(OfflineMenu.class, shadowOf(login).getNextStartedActivity()).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        }
        // The titles must match the given entries exactly and in order.
        assertEquals(Arrays.asList(entries), titles);
        return menu;
    }

    private static void offlineLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.txtaccounts)).setText(account);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        login.findViewById(R.id.btnOfflineLogin).performClick();
    }

    private static <T extends Activity> T open(OfflineMenu menu, String title, Class<T> screen) {
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString())) {
                // The row view is null, so only the position and id reach the listener; if no
                // title matches, nothing starts and the check below fails.
                list.performItemClick(null, i, i);
            }
        }
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** 条码绑定 (scan + GPS fix) then 图像采集 on the row with that Code. */
    private static void work(Activity screen, ListView lv, String code, String barcode) throws Exception {
        // The fix is set before the binding so that the binding records it.
        gpsFix(37.46, 121.45);
        // A long press opens the choice dialog whose item is picked next.
        longPress(lv, code);
        chooseInDialog("条码绑定");
        scanned(screen, barcode);
        waitForAlert("绑定成功！");
        longPress(lv, code);
        chooseInDialog("图像采集");
        photoTaken(screen);
        waitForAlert("采集成功！");
    }

    /** A witness screen: the row goes from 未见证/未采集 to 已见证/已采集 with the scanned code. */
    private static void witnessed(ListView lv, Activity screen, String code, String barcode) throws Exception {
        assertEquals("未见证", field(lv, code, R.id.txtFiledvalue10));
        work(screen, lv, code, barcode);
        assertEquals(Arrays.asList(barcode, "已采集", "已见证"), Arrays.asList(field(lv, code, R.id.txtFiledvalue8),
                field(lv, code, R.id.txtFiledvalue9), field(lv, code, R.id.txtFiledvalue10)));
    }

    private static void longPress(ListView lv, String code) {
        int i = position(lv, code);
        // The listener is called directly with a null view, at the row's position.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
    }

    /** A tap on the row (a check-box list), as the list delivers it. */
    private static void tick(ListView lv, String code) {
        int i = position(lv, code);
        // A fresh row view is passed, as the list itself would deliver the tap.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    private static boolean ticked(ListView lv, String code) {
        // Read from a freshly bound row, so the box shows the tick the adapter holds.
        return ((CheckBox) lv.getAdapter().getView(position(lv, code), null, lv).findViewById(R.id.item_cb)).isChecked();
    }

    private static void waitForAlert(String text) {
        waitFor("alert " + text, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Matches only a dialog that is showing with exactly this message.
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // Dismissed so a later wait cannot match this same dialog again.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void network(boolean on) {
        // null means no active network; on restores the NetworkInfo saved in @Before.
        shadowOf(connectivity()).setActiveNetworkInfo(on ? connected : null);
    }
}
