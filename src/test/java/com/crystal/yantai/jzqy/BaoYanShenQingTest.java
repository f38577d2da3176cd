/*
 * Tests the 委托制单 screen (BaoYanShenQing) for the admin account against the server's seeded
 * samples: paging by pull up, reloading by pull down, batch submit, and copy and submit from a
 * long press. The tests edit server.state() directly under its lock and add altered copies of seed
 * records with addRecord. They then drive the screen through its list: tick taps a row, and send
 * and longPress wait for the reload the screen does after the action. The second test checks that
 * a batch whose rows differ in project, part, test class or curing condition is refused, until the
 * work item's WByTjIsGetWtCode is set to 0.
 */
package com.crystal.yantai.jzqy;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.crystal.adapter.BaoYanAdapter;
import com.crystal.ui.PullToRefreshLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class BaoYanShenQingTest extends AppTestBase {

    // admin's new (制单) records in the seed: same project, part and case; and a 03a record of another project.
    private static final String A1 = "BY2025-0001", A2 = "BY2025-0002", B03A = "BY2025-0003";

    @Test
    public void listsPagesSubmitsAndCopiesTheNewRecords() {
        // Start with no new records: the first load is empty.
        List<JsonObject> seed = new ArrayList<>();
        // The three seed records are taken out under the lock so the screen's first load finds
        // none; seed keeps them to put back.
        synchronized (server.state()) {
            for (String code : new String[] { A1, A2, B03A })
                seed.add(server.state().find("samples", "Code", code));
            server.state().list("samples").removeAll(seed);
        }
        BaoYanShenQing screen = openFromMenu("admin", "委托制单", BaoYanShenQing.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_baoyan);
        PullToRefreshLayout pull = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
        waitFor("an empty list", () -> lv.getAdapter() != null);
        assertEquals("无数据", ShadowToast.getTextOfLatestToast());

        // Twelve new records now: pull up gives the first page, again the second, then 无数据.
        synchronized (server.state()) {
            // Three seed records plus nine copies of A1 make twelve rows: ten on the first page
            // and two on the second.
            server.state().list("samples").addAll(seed);
            for (int i = 1; i <= 9; i++)
                addRecord(A1, "BY2099-000" + i, null, null);
        }
        // onLoadMore is called directly, as the pull-up gesture would call it.
        screen.onLoadMore(pull);
        waitFor("page 1", () -> lv.getCount() == 10);
        // Rows are ticked on both pages so the pull down below can show that it clears every tick.
        tick(lv, 0);
        screen.onLoadMore(pull);
        waitFor("page 2", () -> lv.getCount() == 12);
        tick(lv, 11);
        // BY2099-0009 was added last and is the last row of page two.
        assertEquals("BY2099-0009", code(lv, 11));
        // Cleared so the wait below sees this load's toast and not the one from the first load.
        ShadowToast.reset();
        screen.onLoadMore(pull);
        waitForToast("无数据");
        // An empty page keeps the rows already loaded.
        assertEquals(12, lv.getCount());

        // Pull down: page 1 again, nothing ticked.
        refreshWhileTheAnswerIsHeld(lv, () -> screen.onRefresh(pull));
        // A pull down replaces the list with page 1 only, ten rows.
        waitFor("page 1 again", () -> lv.getCount() == 10);
        for (int i = 0; i < 10; i++)
            assertFalse(holder(lv, i).cb.isChecked());

        // 提交 with two ticked rows of the same project, part and case.
        tick(lv, position(lv, A1));
        tick(lv, position(lv, A2));
        // A1 and A2 share project, part and case, so this batch passes the screen's checks.
        send(screen, lv);
        assertTrue(ShadowToast.showedToast("提交成功！"));
        assertEquals(-1, position(lv, A1));
        assertEquals(-1, position(lv, A2));

        // Long-press: 复制 adds a copy, 提交 submits that row.
        List<String> codes = codes(lv);
        longPress(lv, position(lv, B03A), "复制");
        assertTrue(ShadowToast.showedToast("复制成功！"));
        List<String> added = codes(lv);
        added.removeAll(codes);
        assertEquals(1, added.size());
        // The copy keeps the ProName of the row it was made from.
        assertEquals(row(lv, B03A).get("ProName"), row(lv, added.get(0)).get("ProName"));

        longPress(lv, position(lv, B03A), "提交");
        assertTrue(ShadowToast.showedToast("提交成功！"));
        assertEquals(-1, position(lv, B03A));
        // The copy added one row and the submit removed one, so the count is back to what it was
        // before the copy.
        assertEquals(codes.size(), lv.getCount());
    }

    @Test
    public void batchSubmitRefusesMixedRowsWhileTheWorkItemAsksForOneCommissionCode() {
        synchronized (server.state()) {
            // Each added record differs from the one it copies in one field: A1 with another
            // SubProId, A1 with DetectCaseId 03a, and B03A with SYYhTj 28d.
            addRecord(A1, "BY2099-0001", "SubProId", "0B6C6300-0000-0000-0000-000000000001");
            addRecord(A1, "BY2099-0002", "DetectCaseId", "03a");
            addRecord(B03A, "BY2099-0003", "SYYhTj", "28d");
        }
        BaoYanShenQing screen = open();
        ListView lv = (ListView) screen.findViewById(R.id.list_baoyan);
        // Each case ticks two rows that differ in one field and expects that field's refusal
        // toast; both rows are tapped again afterwards to untick them, so the next case starts
        // with nothing ticked.
        String[][] refused = {
                { A1, B03A, "请选择相同工程下的试件！" },
                { A1, "BY2099-0001", "请选择报验部位相同的试件！" },
                { A1, "BY2099-0002", "请选择检测大类相同的试件！" },
                { B03A, "BY2099-0003", "请选择养护条件相同的试件！" } };
        for (String[] c : refused) {
            tick(lv, position(lv, c[0]));
            tick(lv, position(lv, c[1]));
            screen.findViewById(R.id.btnSend).performClick();
            waitForToast(c[2]);
            tick(lv, position(lv, c[0]));
            tick(lv, position(lv, c[1]));
        }
        // Three seed records plus three copies, and nothing was submitted.
        assertEquals(6, lv.getCount());

        // With the switch off the same mixed rows are submitted.
        synchronized (server.state()) {
            // The switch lives in the 施工检验 work item; the screen is opened again after the change
            // so its load sees the new value.
            server.state().find("workitems", "WorkItemId", "施工检验").addProperty("WByTjIsGetWtCode", "0");
        }
        BaoYanShenQing again = open();
        ListView lv2 = (ListView) again.findViewById(R.id.list_baoyan);
        tick(lv2, position(lv2, A1));
        tick(lv2, position(lv2, B03A));
        send(again, lv2);
        assertTrue(ShadowToast.showedToast("提交成功！"));
        // Two of the six rows were submitted.
        assertEquals(4, lv2.getCount());
        assertEquals(-1, position(lv2, A1));
    }

    private BaoYanShenQing open() {
        BaoYanShenQing screen = openFromMenu("admin", "委托制单", BaoYanShenQing.class);
        ListView lv = (ListView) screen.findViewById(R.id.list_baoyan);
        waitFor("the list", () -> lv.getAdapter() != null);
        return screen;
    }

    /** A new record like the one with code from, under another code, with one field changed. */
    private void addRecord(String from, String code, String key, String value) {
        // deepCopy keeps the added record from sharing nested objects with the seed; a new
        // upper-case Id keeps the records apart.
        JsonObject r = server.state().find("samples", "Code", from).deepCopy();
        r.addProperty("Id", UUID.randomUUID().toString().toUpperCase());
        r.addProperty("Code", code);
        if (key != null)
            r.addProperty(key, value);
        server.state().list("samples").add(r);
    }

    private static BaoYanAdapter.ViewHolder holder(ListView lv, int position) {
        // Holder of a fresh row view; its checkbox shows whether the row is ticked.
        return (BaoYanAdapter.ViewHolder) lv.getAdapter().getView(position, null, lv).getTag();
    }

    /** A tap on the row. */
    private static void tick(ListView lv, int position) {
        View row = lv.getAdapter().getView(position, null, lv);
        // A second tap on the same row unticks it.
        lv.performItemClick(row, position, position);
    }

    /** Presses 提交 and waits for the list the screen reloads after it. */
    private static void send(BaoYanShenQing screen, ListView lv) {
        Adapter before = lv.getAdapter();
        screen.findViewById(R.id.btnSend).performClick();
        // The screen sets a new adapter when it reloads, so a different adapter instance means the
        // reload has landed.
        waitFor("the reload", () -> lv.getAdapter() != before);
    }

    /** Long-presses the row, picks the item and waits for the list the screen reloads after it. */
    private static void longPress(ListView lv, int position, String item) {
        Adapter before = lv.getAdapter();
        View row = lv.getAdapter().getView(position, null, lv);
        // The listener is called directly with the fresh row; the item is then picked from the
        // dialog it shows.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, position, position);
        chooseInDialog(item);
        waitFor("the reload", () -> lv.getAdapter() != before);
    }

    private static Map<?, ?> row(ListView lv, String code) {
        return (Map<?, ?>) lv.getAdapter().getItem(position(lv, code));
    }

    private static String code(ListView lv, int position) {
        return ((Map<?, ?>) lv.getAdapter().getItem(position)).get("Code").toString();
    }

    private static List<String> codes(ListView lv) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++)
            codes.add(code(lv, i));
        return codes;
    }
}
