/*
 * Checks the 商混到场 screen as jl01, whose rows are delivery plans from the test server. The first
 * test fails the first load, registers PlanMethods again and adds copies of one plan until the
 * server holds eleven. It then expects a ten-row first page, the eleventh row on load more and a
 * 无数据 toast on a further load more. The second test goes through a row's menu (location, photo
 * upload, actual volume form), checking the stored plan after each. list() counts a pull as done
 * only once the adapter reports a change.
 */
package com.crystal.yantai.jzqy;

import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.stub.PlanMethods;
import com.crystal.stub.State;
import com.crystal.ui.PullToRefreshLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** 商混到场, run by jl01 from the menu. */
public class ShangHunDCActivityTest extends AppTestBase {

    /**
     * Id of the seeded plan shown with report code BY2025-0001, which both tests act on.
     */
    private static final String PLAN = "C330CB7D-987D-593A-8D4F-6034297391DD";

    @Test
    public void plansArePagedByPullEvenAfterAFailedFirstLoad() {
        // The plan list method answers with a failure, so the first load shows 获取信息失败!.
        server.method("GetSGDetectPlanListDataForPage", c -> State.fail("维护中"));
        ShangHunDCActivity screen = openFromMenu("jl01", "商混到场", ShangHunDCActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_shanghun);
        PullToRefreshLayout layout = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
        waitForToast("获取信息失败!");
        waitFor("the (empty) list", () -> list.getAdapter() != null);

        PlanMethods.register(server); // the service answers again, and holds more plans than a page
        JsonObject plan = server.state().find("plans", "Id", PLAN);
        // The first refresh after the service answers tells how many plans exist; with 3 visible,
        // 8 copies are added to reach 11.
        int visible = list(screen, layout, list, true);
        for (int i = 0; i < 11 - visible; i++) {
            // Each copy gets its own Id and planned time, so the copies are distinct rows.
            JsonObject copy = plan.deepCopy();
            copy.addProperty("Id", "PLAN-" + i);
            copy.addProperty("JhJcDatetime", "2025-07-0" + i + " 08:00:00");
            server.state().list("plans").add(copy);
        }

        // Eleven plans, but the first page shows ten.
        assertEquals(10, list(screen, layout, list, true));
        // Row 0 is the seeded plan, with the copies after it.
        assertEquals("滨海花园1#住宅楼", cell(list, 0, R.id.ProName));
        assertEquals("混凝土试块", cell(list, 0, R.id.ThingSubName));
        assertEquals("一层柱", cell(list, 0, R.id.ProSgBw));
        assertEquals("C30 商品混凝土 120m³", cell(list, 0, R.id.PlanInfo));
        assertEquals("2025-05-06 08:00:00", cell(list, 0, R.id.JhJcDatetime));
        assertEquals("2025-05-05", cell(list, 0, R.id.BzDate));
        assertEquals("BY2025-0001", cell(list, 0, R.id.ByCode));
        // Load more adds the eleventh plan.
        assertEquals(11, list(screen, layout, list, false));
        // Reset so the next check reads only this load's toast; loading past the end keeps eleven
        // rows and says 无数据.
        ShadowToast.reset();
        assertEquals(11, list(screen, layout, list, false));
        assertEquals("无数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuLocatesPhotographsAndSavesTheActualVolume() throws Exception {
        gps(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShangHunDCActivity screen = openFromMenu("jl01", "商混到场", ShangHunDCActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_shanghun);
        waitFor("the plans", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        JsonObject plan = server.state().find("plans", "Id", PLAN);

        openRowMenu(list, "BY2025-0001");
        chooseInDialog("到场定位");
        gpsFix(37.5, 121.4);
        waitFor("定位成功！", () -> "定位成功！".equals(alertMessage()));
        // Stored with the numbers reversed from gpsFix's order.
        assertEquals("121.4,37.5", State.str(plan, "DcLocate"));

        // The plan's attachment count under "0" before the upload; exactly one must be added.
        int photos = server.state().attCount(PLAN, "0");
        openRowMenu(list, "BY2025-0001");
        chooseInDialog("图像采集");
        photoTaken(screen);
        waitForToast("图片上传成功！");
        assertEquals(photos + 1, server.state().attCount(PLAN, "0"));

        openRowMenu(list, "BY2025-0001");
        chooseInDialog("实际用量");
        // The form is the alert dialog whose layout holds actualYl, so the wait runs until it is
        // the latest dialog.
        waitFor("the actual volume form", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.actualYl) != null);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form is filled from the plan: part, planned volume 120 and grade C30, with the
        // actual volume left empty.
        assertEquals("一层柱", ((TextView) form.findViewById(R.id.projectBw)).getText().toString());
        assertEquals("120", ((TextView) form.findViewById(R.id.testYl)).getText().toString());
        assertEquals("C30", ((TextView) form.findViewById(R.id.hntqd)).getText().toString());
        EditText volume = (EditText) form.findViewById(R.id.actualYl);
        assertEquals("", volume.getText().toString());
        // Non-numeric input is refused and the form stays open; 118.5 is then saved as typed and
        // closes it.
        volume.setText("很多");
        form.findViewById(R.id.btn_save).performClick();
        waitFor("the refusal", () -> "请输入正确的数量".equals(alertMessage()));
        volume.setText("118.5");
        form.findViewById(R.id.btn_save).performClick();
        waitFor("保存成功", () -> "保存成功".equals(alertMessage()));
        assertFalse(form.isShowing());
        assertEquals("118.5", State.str(plan, "SjGcZyl"));
    }

    /** Pulls down (refresh) or up (load more) and returns the row count once the list was told. */
    private int list(ShangHunDCActivity screen, PullToRefreshLayout layout, ListView list, boolean down) {
        // One-element array so the anonymous observer can set the flag.
        boolean[] changed = new boolean[1];
        // Registered before the pull so no change is missed; each call adds one more observer to
        // the adapter.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        if (down) {
            refreshWhileTheAnswerIsHeld(list, () -> screen.onRefresh(layout));
        } else {
            screen.onLoadMore(layout);
        }
        // Waits for a notification rather than a count, because a load that adds nothing still
        // notifies, as the 无数据 case shows.
        waitFor("the pull", () -> changed[0]);
        return list.getAdapter().getCount();
    }

    /** Taps 操作 (btnJz) on the row with that report code. */
    private static void openRowMenu(ListView list, String byCode) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (byCode.equals(cell(list, i, R.id.ByCode))) {
                // Taps btnJz on a freshly built row view for that position.
                list.getAdapter().getView(i, null, list).findViewById(R.id.btnJz).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + byCode);
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert is showing, so waits keep polling until the expected message is up.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
