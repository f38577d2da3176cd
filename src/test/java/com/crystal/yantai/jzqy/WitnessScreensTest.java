/*
 * Drives the four witness screens the way a user would. Each test opens a screen from the menu as
 * a given account and waits for the rows to load, identifying each row by its sample code. It then
 * clicks a row button or long-presses the row, picks a menu entry, and feeds in a scan, a GPS fix
 * or a photo. Finally it waits for a toast, an alert or a changed row text. The private helpers at
 * the end build on one another: menu underlies witness and photo, and rowView, id and position
 * read rows through the list adapter. Server answers come from the inherited server field, which a
 * test may override per method or restart.
 */
package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.stub.StandInServer;
import com.crystal.stub.State;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.SharedUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** The witness screens 拆模管理, 监理见证, 商砼见证 and 现场养护, each opened from the menu. */
public class WitnessScreensTest extends AppTestBase {

    /**
     * Runs before every test, so each one starts with external storage reported as mounted and GPS
     * switched on.
     */
    @Before
    public void phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        gps(true);
    }

    @Test
    public void chaiMoWitnessesByScanAndGpsTakesAPhotoAndShowsTheDetail() throws Exception {
        ChaiMoManager screen = openFromMenu("sg01", "拆模管理", ChaiMoManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_chaimo);
        // Rows arrive after the screen opens, so every test waits for a known code before reading
        // the list. position is -1 while that code is missing.
        waitFor("the rows", () -> position(lv, "BY2025-0013") >= 0);
        // txtFiledvalue10 is the row's witness status. One row starts unwitnessed and another
        // witnessed, which pins down the data the rest of the test expects.
        assertEquals("未见证", field(lv, "BY2025-0013", R.id.txtFiledvalue10));
        assertEquals("已见证", field(lv, "BY2025-0018", R.id.txtFiledvalue10));

        // The order matters: photo first asserts that the row still shows 未采集, and detail needs
        // the row to still be listed.
        witness(screen, lv, "BY2025-0013", R.id.btnJz, "拆模见证", "JZ2025000013");
        photo(screen, lv, "BY2025-0013", R.id.btnJz);
        detail(screen, lv, "BY2025-0013");

        // the camera answers a screen made anew while it was open: it has no photo file to take
        ChaiMoManager recreated = Robolectric.buildActivity(ChaiMoManager.class).setup().get();
        // A RESULT_OK with null data reaches a screen that never started the camera. The test
        // passes if the screen still loads its rows afterwards.
        recreated.onActivityResult(997, Activity.RESULT_OK, null);
        waitFor("its rows", () -> position((ListView) recreated.findViewById(R.id.list_chaimo), "BY2025-0013") >= 0);
    }

    @Test
    public void scanOfAnotherBarcodeIsRefused() {
        ChaiMoManager screen = openFromMenu("sg01", "拆模管理", ChaiMoManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_chaimo);
        waitFor("the rows", () -> position(lv, "BY2025-0013") >= 0);
        // Here the GPS fix is already in place before the scan, unlike in witness, which sends the
        // fix after the scan.
        gpsFix(37.5, 121.4);
        rowView(lv, "BY2025-0013").findViewById(R.id.btnJz).performClick();
        chooseInDialog("拆模见证");
        // JZ2025000016 differs from this row's barcode (JZ2025000013), so the screen refuses it
        // with the mismatch toast.
        scanned(screen, "JZ2025000016");
        waitForToast("见证条码与取样条码不符！");
        // no GPS wait follows: the latest dialog is still the closed row menu
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Nothing changed, so the row is still unwitnessed.
        assertEquals("未见证", field(lv, "BY2025-0013", R.id.txtFiledvalue10));
    }

    @Test
    public void jianLiWitnessesTakesAPhotoAndCompletesOnlyWhenBothAreDone() throws Exception {
        JianLiJzManager screen = openFromMenu("jl01", "监理见证", JianLiJzManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_jianzheng);
        waitFor("the rows", () -> position(lv, "BY2025-0012") >= 0);

        // Asking for 见证完成 before any step is done gives the first missing step's toast. After
        // witnessing, it gives the photo toast, and only after both does it succeed.
        rowView(lv, "BY2025-0012").findViewById(R.id.btnJz).performClick();
        chooseInDialog("见证完成");
        waitForToast("监理单位未见证！");

        witness(screen, lv, "BY2025-0012", R.id.btnJz, "试样见证", "JZ2025000012");
        rowView(lv, "BY2025-0012").findViewById(R.id.btnJz).performClick();
        chooseInDialog("见证完成");
        waitForToast("监理单位未采集图像！");

        photo(screen, lv, "BY2025-0012", R.id.btnJz);
        detail(screen, lv, "BY2025-0012");
        rowView(lv, "BY2025-0012").findViewById(R.id.btnJz).performClick();
        chooseInDialog("见证完成");
        waitForAlert("见证完成！");
        // A completed row leaves the list, so position returns -1.
        assertEquals(-1, position(lv, "BY2025-0012"));
    }

    @Test
    public void jianLiActualVolumeShowsThePlanAndKeepsTheTypedValue() {
        JianLiJzManager screen = openFromMenu("jl01", "监理见证", JianLiJzManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_jianzheng);
        waitFor("the rows", () -> position(lv, "BY2025-0012") >= 0);

        // The dialog is filled from row BY2025-0012's plan fields. Its actual-volume field is
        // still empty before anything has been saved.
        AlertDialog dialog = actualVolume(lv);
        assertEquals("一层柱", text(dialog, R.id.projectBw));
        assertEquals("120", text(dialog, R.id.testYl));
        assertEquals("2025-05-06 08:00:00", text(dialog, R.id.testDate));
        assertEquals("C30", text(dialog, R.id.hntqd));
        assertEquals("", text(dialog, R.id.actualYl));
        ((EditText) dialog.findViewById(R.id.actualYl)).setText("118.5");
        dialog.findViewById(R.id.btn_save).performClick();
        waitForAlert("保存成功");
        assertFalse(dialog.isShowing());

        // A newly opened dialog shows 118.5, so the typed value outlives the first dialog.
        assertEquals("118.5", text(actualVolume(lv), R.id.actualYl));
    }

    @Test
    public void shangTongLongPressWitnessesShowsTheDetailAndTakesAPhoto() throws Exception {
        // this phone carries the device codes st01's account is bound to
        Map<String, String> codes = new HashMap<String, String>();
        codes.put("DeviceIMEI", "T100000000000031");
        codes.put("DeviceIMSI", "T200000000000031");
        // Saved before the screen opens, so the codes are in place from its first load.
        SharedUtil.saveMessage("LoginInfo", codes);
        ShangTongJzManager screen = openFromMenu("st01", "商砼见证", ShangTongJzManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_jianzheng);
        waitFor("the rows", () -> position(lv, "BY2025-0013") >= 0);
        // A refresh started while an answer is still held must still end with the rows shown
        // again, which the next wait checks.
        refreshWhileTheAnswerIsHeld(lv, () -> screen.onRefresh((PullToRefreshLayout) screen.findViewById(R.id.refresh_view)));
        waitFor("the rows again", () -> position(lv, "BY2025-0013") >= 0);
        assertEquals("已见证", field(lv, "BY2025-0014", R.id.txtFiledvalue10));

        // Button 0 makes menu long-press the row instead of clicking a button.
        witness(screen, lv, "BY2025-0013", 0, "试样见证", "JZ2025000013");
        photo(screen, lv, "BY2025-0013", 0);
        longPress(lv, "BY2025-0013");
        chooseInDialog("试样信息");
        // getNextStartedActivity consumes the most recently started intent, here the one from
        // 试样信息.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailWebView.class.getName(), detail.getComponent().getClassName());
        assertEquals(id(lv, "BY2025-0013"), detail.getExtras().getString("Id"));
    }

    @Test
    public void xianChangRecordsTheCuringPlaceTakesAPhotoAndShowsTheDetail() throws Exception {
        XianChangYangHu screen = openFromMenu("sg01", "现场养护", XianChangYangHu.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_xianchangyanghu);
        waitFor("the rows", () -> position(lv, "BY2025-0022") >= 0);
        refreshWhileTheAnswerIsHeld(lv, () -> screen.onRefresh((PullToRefreshLayout) screen.findViewById(R.id.refresh_view)));
        waitFor("the rows again", () -> position(lv, "BY2025-0022") >= 0);
        assertEquals("已见证", field(lv, "BY2025-0017", R.id.txtFiledvalue10));

        witness(screen, lv, "BY2025-0022", R.id.btnYh, "养护地点", "JZ2025000022");
        photo(screen, lv, "BY2025-0022", R.id.btnYh);
        detail(screen, lv, "BY2025-0022");
    }

    @Test
    public void theListPagesByPullAndSaysWhenThereIsNoMore() {
        JianLiJzManager screen = openFromMenu("jl01", "监理见证", JianLiJzManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_jianzheng);
        PullToRefreshLayout layout = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
        // The first page holds 10 rows. Pulling up adds the remaining 4, giving 14. A third pull
        // finds nothing, toasts 无数据 and keeps 14 rows. Pulling down then reloads page 1, giving
        // 10.
        waitFor("page 1", () -> lv.getAdapter() != null && lv.getCount() == 10);
        pull(lv, layout, false);
        waitFor("page 2", () -> lv.getCount() == 14);
        pull(lv, layout, false);
        waitForToast("无数据");
        assertEquals(14, lv.getCount());
        refreshWhileTheAnswerIsHeld(lv, () -> pull(lv, layout, true));
        waitFor("page 1 again", () -> lv.getCount() == 10);
    }

    @Test
    public void aPullAfterAFailedFirstLoadShowsTheRows() throws Exception {
        // Every call to the list method fails, so the first load shows the error toast and leaves
        // the list empty.
        server.method("GetSGZlJyCmListDataForPage", c -> State.fail("服务器忙，请稍后再试"));
        ChaiMoManager screen = openFromMenu("sg01", "拆模管理", ChaiMoManager.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_chaimo);
        waitForToast("服务器忙，请稍后再试");
        assertEquals(0, lv.getCount());

        // The new server listens on the same port, so the screen's requests still reach it.
        // Without the override it answers with the default three rows.
        int port = server.getPort();
        server.stop();
        server = new StandInServer();
        server.start(port);
        pull(lv, (PullToRefreshLayout) screen.findViewById(R.id.refresh_view), true);
        waitFor("the rows", () -> lv.getCount() == 3);
        refreshWhileTheAnswerIsHeld(lv, () -> pull(lv, (PullToRefreshLayout) screen.findViewById(R.id.refresh_view), true));
        waitFor("the rows again", () -> lv.getCount() == 3);
    }

    // ---- steps a user takes ----

    /** Opens the row's menu (its button, or a long press when button is 0) and takes that entry. */
    private void menu(ListView lv, String code, int button, String entry) {
        // Button 0 means the row has no menu button, so the menu opens by long press.
        if (button == 0) {
            longPress(lv, code);
        } else {
            rowView(lv, code).findViewById(button).performClick();
        }
        chooseInDialog(entry);
    }

    /** Scans the row's own barcode with GPS on: the row then shows 已见证. */
    private void witness(android.app.Activity screen, ListView lv, String code, int button, String entry, String barcode) {
        // Order: the menu entry, then the scan result with the row's own barcode, then the GPS
        // fix. The 定位成功 alert must appear before the row turns 已见证.
        menu(lv, code, button, entry);
        scanned(screen, barcode);
        gpsFix(37.5, 121.4);
        waitForAlert("定位成功！");
        waitFor("已见证", () -> "已见证".equals(field(lv, code, R.id.txtFiledvalue10)));
    }

    /** 图像采集: the row then shows 已采集. */
    private void photo(android.app.Activity screen, ListView lv, String code, int button) throws Exception {
        // The row must still be 未采集, so each row can go through photo only once per test.
        assertEquals("未采集", field(lv, code, R.id.txtFiledvalue9));
        menu(lv, code, button, "图像采集");
        photoTaken(screen);
        waitForToast("图片上传成功！");
        waitFor("已采集", () -> "已采集".equals(field(lv, code, R.id.txtFiledvalue9)));
    }

    /** btnDetail opens DetailWebView with the row's Id. */
    private void detail(android.app.Activity screen, ListView lv, String code) {
        rowView(lv, code).findViewById(R.id.btnDetail).performClick();
        // Consumes the most recently started intent. If nothing was started, this is null and the
        // next line throws.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailWebView.class.getName(), next.getComponent().getClassName());
        assertEquals(id(lv, code), next.getExtras().getString("Id"));
    }

    /**
     * Always works on row BY2025-0012 and returns the dialog that holds the actualYl field.
     */
    private AlertDialog actualVolume(ListView lv) {
        rowView(lv, "BY2025-0012").findViewById(R.id.btnJz).performClick();
        chooseInDialog("实际用量");
        // Until the new dialog shows, the latest alert dialog can still be the row menu. Requiring
        // R.id.actualYl in it tells the two apart.
        waitFor("the 实际用量 dialog", () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.actualYl) != null;
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void longPress(ListView lv, String code) {
        int i = position(lv, code);
        // Calls the list's long-click listener directly, with the row's position given as both
        // position and id, rather than simulating a touch.
        lv.getOnItemLongClickListener().onItemLongClick(lv, rowView(lv, code), i, i);
    }

    /** A finger drag on the list, scrolled to its top to refresh (down) or to its end to load more. */
    private static void pull(ListView lv, PullToRefreshLayout layout, boolean down) {
        // The list is first moved to the edge the drag acts on. An empty list has no edge to
        // reach, so only the drag is sent.
        if (lv.getCount() > 0) {
            lv.setSelection(down ? 0 : lv.getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            // Scrolls a further full list height past the selected row, toward the top when
            // refreshing and toward the end when loading more.
            lv.scrollListBy(down ? -lv.getHeight() : lv.getHeight());
            shadowOf(Looper.getMainLooper()).idle();
        }
        long t = SystemClock.uptimeMillis();
        // Refresh drags from y 50 to 350, 300 px downward. Loading more drags from 350 to 50,
        // upward. The down, move and up events follow 50 ms apart, all at x 100.
        float from = down ? 50 : 350, to = down ? 350 : 50;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, to, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, to, 0));
    }

    private static void waitForAlert(String text) {
        waitFor("alert " + text, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches only the latest alert dialog, only while it is showing, and only when its
            // message equals the text exactly.
            return d != null && d.isShowing() && text.equals(message(d));
        });
    }

    // ---- reading the screen ----

    private static String message(AlertDialog dialog) {
        // A null dialog gives null. A dialog without a message gives the string "null", because
        // String.valueOf is applied to a null CharSequence.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static String id(ListView lv, String code) {
        // Adapter items are Map<String,String> rows, and Id is their key. A missing code gives
        // position -1, so getItem fails.
        return ((Map<String, String>) lv.getAdapter().getItem(position(lv, code))).get("Id");
    }

    private static View rowView(ListView lv, String code) {
        int i = position(lv, code);
        assertNotEquals("no row " + code, -1, i);
        // Builds a fresh row view from the adapter with no view to reuse. This works even for rows
        // scrolled out of sight, and its buttons carry whatever listeners getView binds.
        return lv.getAdapter().getView(i, null, lv);
    }
}
