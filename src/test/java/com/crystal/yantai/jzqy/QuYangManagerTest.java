/*
 * Exercises the 取样管理 sample list as sg01: each test opens it from the menu, finds rows by their
 * code in txtFiledvalue1 and acts through a row's 取样 menu. Each check then looks at row texts,
 * toasts, dialogs or the test server's stored sample. Rows are rebuilt from the adapter on every
 * lookup, so a check always sees the adapter's current data. The tests cover paging by pull, an
 * empty first load, barcode binding with its GPS wait, photo upload success and failure,
 * completion, return and the detail page. idle() keeps real time and the main looper moving
 * together for the GPS wait.
 */
package com.crystal.yantai.jzqy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.stub.State;
import com.crystal.ui.PullToRefreshLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 取样管理 run from the menu by sg01 (sg03 for the empty list) against the stand-in. */
public class QuYangManagerTest extends AppTestBase {

    @Test
    public void listShowsTheRowsAndPagesByPull() {
        QuYangManager qy = open("sg01");
        // The first page holds ten rows; onLoadMore brings the count to twelve, and a refresh goes
        // back to the first page's ten.
        assertEquals(10, count(qy));
        View first = row(qy, "BY2025-0004");
        assertEquals("滨海花园1#住宅楼", text(first, R.id.txtFiledvalue2));
        assertEquals("混凝土试块", text(first, R.id.txtFiledvalue3));
        assertEquals("一层柱", text(first, R.id.txtFiledvalue6));
        assertEquals("2025-05-06", text(first, R.id.txtFiledvalue7));
        assertEquals("未绑定", text(first, R.id.txtFiledvalue8));
        assertEquals("未采集", text(first, R.id.txtFiledvalue9));
        // A bound row shows its barcode in the eighth column in place of 未绑定, and a row with
        // images shows 已采集.
        assertEquals("JZ2025000012", text(row(qy, "BY2025-0012"), R.id.txtFiledvalue8));
        assertEquals("已采集", text(row(qy, "BY2025-0012"), R.id.txtFiledvalue9));

        PullToRefreshLayout layout = (PullToRefreshLayout) qy.findViewById(R.id.refresh_view);
        qy.onLoadMore(layout);
        waitFor("page 2", () -> count(qy) == 12);
        refreshWhileTheAnswerIsHeld((ListView) qy.findViewById(R.id.list_quyang), () -> qy.onRefresh(layout));
        waitFor("page 1 again", () -> count(qy) == 10);
    }

    @Test
    public void anEmptyFirstLoadSaysNoDataAndAPullDownStillWorks() {
        // A completed sample has State "11" and leaves the list (see the completion test), so
        // marking every sample "11" leaves nothing to list.
        for (JsonObject r : server.state().list("samples")) {
            r.addProperty("State", "11");
        }
        QuYangManager qy = open("sg01");
        waitForToast("无数据");
        // Reset so the second wait sees a fresh 无数据 from the pull and not the first load's toast.
        ShadowToast.reset();
        // A real touch drag, unlike a direct onRefresh call, checks that the layout's gesture
        // handling still starts a load on an empty list.
        pullDown(qy);
        waitForToast("无数据");
        assertEquals(0, count(qy));
    }

    @Test
    public void barcodeBindingAsksForGpsWaitsForAFixAndBindsScanAndLocation() {
        gps(false);
        QuYangManager qy = open("sg01");
        menu(qy, "BY2025-0004", "条码绑定");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提高定位的精确度", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the prompt starts the system location settings; the looper is idled first so
        // the click's work has run.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(qy).getNextStartedActivity().getAction());

        gps(true);
        menu(qy, "BY2025-0004", "条码绑定");
        // The scanned barcode starts the GPS wait, shown as a progress dialog.
        scanned(qy, "JZ2025009901");
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在获取GPS坐标...", shadowOf(wait).getMessage().toString());
        // After 1.5 s with no fix the wait is still showing.
        idle(1500);
        assertTrue(wait.isShowing());
        // Back cancels the wait; a fix arriving afterwards must neither open a new dialog nor bind
        // the row, which the next three lines check.
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(wait.isShowing());
        gpsFix(37.5, 121.4);
        idle(1500);
        assertSame(wait, ShadowDialog.getLatestDialog());
        assertEquals("未绑定", text(row(qy, "BY2025-0004"), R.id.txtFiledvalue8));

        // A fresh bind now finishes: the row shows the scanned barcode, and the server stores the
        // location as "121.4,37.5", reversed from gpsFix's order.
        menu(qy, "BY2025-0004", "条码绑定");
        scanned(qy, "JZ2025009901");
        waitFor("the bound row", () -> "JZ2025009901".equals(text(row(qy, "BY2025-0004"), R.id.txtFiledvalue8)));
        assertEquals("绑定条码完成！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("121.4,37.5", State.str(server.state().find("samples", "Code", "BY2025-0004"), "QyLocate"));
    }

    @Test
    public void photoIsUploadedAndAFailedUploadIsReported() throws Exception {
        // External storage is reported as mounted for the photo steps.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        QuYangManager qy = open("sg01");
        menu(qy, "BY2025-0013", "图像采集");
        photoTaken(qy);
        waitForToast("图片上传成功！");
        waitFor("已采集", () -> "已采集".equals(text(row(qy, "BY2025-0013"), R.id.txtFiledvalue9)));

        // With the server stopped, the next upload fails and must be reported by toast.
        server.stop();
        menu(qy, "BY2025-0004", "图像采集");
        photoTaken(qy);
        waitForToast("图片上传失败！");
    }

    @Test
    public void completionNeedsBarcodeAndImagesThenTheRecordLeaves() {
        QuYangManager qy = open("sg01");
        // Each sample meets a different check: 0004 has no barcode, 0013 no images, and 0012 has
        // both, so only 0012 completes.
        menu(qy, "BY2025-0004", "取样完成");
        waitForToast("未绑定条码！");
        menu(qy, "BY2025-0013", "取样完成");
        waitForToast("未采集图像！");
        menu(qy, "BY2025-0012", "取样完成");
        waitForToast("取样完成！");
        // The count is still ten, yet 0012 is no longer among the rows, and the server holds it
        // with State "11".
        waitFor("the row to leave", () -> count(qy) == 10 && row(qy, "BY2025-0012") == null);
        assertEquals("11", State.str(server.state().find("samples", "Code", "BY2025-0012"), "State"));
    }

    @Test
    public void returnIsRefusedOnceBoundElseTheRecordGoesBackToOrderEntry() {
        QuYangManager qy = open("sg01");
        // 0012 is bound, so return is refused; 0005 is not, and its State goes back to "00".
        menu(qy, "BY2025-0012", "委托单退回");
        waitForToast("已绑定条码，不能退回！");
        menu(qy, "BY2025-0005", "委托单退回");
        waitForToast("退回完成！");
        assertEquals("00", State.str(server.state().find("samples", "Code", "BY2025-0005"), "State"));
    }

    @Test
    public void detailOpensTheRecordsPage() throws Exception {
        QuYangManager qy = open("sg01");
        row(qy, "BY2025-0005").findViewById(R.id.btnDetail).performClick();
        Intent next = shadowOf(qy).getNextStartedActivity();
        assertEquals(DetailWebView.class.getName(), next.getComponent().getClassName());
        DetailWebView detail = Robolectric.buildActivity(DetailWebView.class, next).setup().get();
        String url = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView1)).getLastLoadedUrl();
        String id = State.str(server.state().find("samples", "Code", "BY2025-0005"), "Id");
        // The detail URL carries the sample's server Id, not its code.
        assertEquals(server.url() + "/Cqms.Wss/SgzlJyDetail.aspx?Id=" + id, url);
        try (InputStream in = new URL(url).openStream()) {
            // The \\A delimiter makes the Scanner return the whole stream as one token.
            String page = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            assertTrue(page.contains("BY2025-0005") && page.contains("一层梁"));
        }
    }

    /**
     * Waits only for an adapter, which is set even when the first load is empty.
     */
    private QuYangManager open(String account) {
        QuYangManager qy = openFromMenu(account, "取样管理", QuYangManager.class);
        ListView lv = (ListView) qy.findViewById(R.id.list_quyang);
        waitFor("the list", () -> lv.getAdapter() != null);
        return qy;
    }

    /** Taps the row's 取样 button and the menu entry. */
    private static void menu(QuYangManager qy, String code, String item) {
        row(qy, code).findViewById(R.id.btnQy).performClick();
        // The menu entry is chosen by its text.
        chooseInDialog(item);
    }

    private static int count(QuYangManager qy) {
        ListView lv = (ListView) qy.findViewById(R.id.list_quyang);
        return lv.getAdapter().getCount();
    }

    /** The row with that code, as the list's adapter makes it; null when not listed. */
    private static View row(QuYangManager qy, String code) {
        ListView lv = (ListView) qy.findViewById(R.id.list_quyang);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // Matched on the first column, the sample code.
            if (code.equals(text(v, R.id.txtFiledvalue1)))
                return v;
        }
        return null;
    }

    private static String text(View row, int id) {
        // Yields null for a missing row, so checks such as row(...) == null work without an
        // exception.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger drag down across the refresh layout. */
    private static void pullDown(QuYangManager qy) {
        View layout = qy.findViewById(R.id.refresh_view);
        long t = SystemClock.uptimeMillis();
        // The touch goes down at y 50, moves to y 300 and lifts there: a 250-pixel drag downwards
        // over 200 ms.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /**
     * Alternates a 50 ms step of the main looper with a real 20 ms sleep, so posted UI work and
     * wall-clock background threads both make progress; 1500 ms gives about 75 steps, so the
     * looper advances about 3.75 s.
     */
    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so tests that declare no exceptions can call this helper.
                throw new RuntimeException(e);
            }
        }
    }
}
