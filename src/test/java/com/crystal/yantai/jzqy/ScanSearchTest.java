/*
 * Checks the 扫码查询 screen as sg01: barcodes typed into scan_code or returned by the scanner are
 * looked up, and each record found is put at the top of the list. Empty input, duplicates and
 * unknown barcodes are refused by toast without changing the list. A lookup that failed on an
 * unreachable saved address can be retried once the address is restored. row() reads the twelve
 * COLUMNS of a list position through the shared cell helper.
 */
package com.crystal.yantai.jzqy;

import android.widget.EditText;
import android.widget.ListView;

import com.crystal.util.SharedUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** 扫码查询, run by sg01 from the menu. */
public class ScanSearchTest extends AppTestBase {

    /**
     * Order matches the expected lists, which puts the barcode at index 7.
     */
    private static final int[] COLUMNS = { R.id.code, R.id.porname, R.id.subname, R.id.porSgbw, R.id.Jcdl, R.id.Ypinfo,
            R.id.Bydate, R.id.barcode, R.id.barcodemark, R.id.Qyren, R.id.Jzren, R.id.state };

    @Test
    public void typedAndScannedBarcodesAddTheirRecordsOnTop() throws Exception {
        ScanSearch screen = openFromMenu("sg01", "扫码查询", ScanSearch.class);
        ListView list = (ListView) screen.findViewById(R.id.list_search);
        EditText code = (EditText) screen.findViewById(R.id.scan_code);

        screen.findViewById(R.id.btnQuery).performClick();
        // The expected toast text includes its trailing space.
        waitForToast("请输入条码号！ ");

        code.setText("JZ2025000014");
        screen.findViewById(R.id.btnQuery).performClick();
        waitFor("the record", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // barcodemark is empty for this record.
        assertEquals(Arrays.asList("BY2025-0014", "滨海花园1#住宅楼", "混凝土试块", "二层顶板", "混凝土抗压强度(标养)",
                "C35 150×150×150mm 3块", "2025-05-12", "JZ2025000014", "", "张建国", "赵志刚", "待取样"), row(list, 0));

        screen.findViewById(R.id.btnScan).performClick();
        scanned(screen, "JZ2025000017");
        Thread.sleep(500); // the answer is read; the rows reach the list on the UI thread only
        assertEquals(list.getCount(), list.getAdapter().getCount());
        waitFor("the scanned record", () -> list.getAdapter().getCount() == 2);
        // The newer record sits at position 0, above the first.
        assertEquals("JZ2025000017", row(list, 0).get(7));
        assertEquals("JZ2025000014", row(list, 1).get(7));

        code.setText("JZ2025000014");
        screen.findViewById(R.id.btnQuery).performClick();
        // Typed and scanned barcodes both check for duplicates.
        waitForToast("条码号信息已存在！ ");
        ShadowToast.reset();
        screen.findViewById(R.id.btnScan).performClick();
        scanned(screen, "JZ2025000017");
        waitForToast("条码号信息已存在！ ");

        code.setText("JZ2099999999");
        screen.findViewById(R.id.btnQuery).performClick();
        waitForToast("未找到样品制作信息！");
        // An unknown barcode adds nothing.
        assertEquals(2, list.getAdapter().getCount());

        // a lookup that failed on the network may be tried again
        String url = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
        // The saved address is read first so it can be put back; port 1 on the loopback address
        // makes this lookup fail.
        SharedUtil.saveMessage("ServerUrlInfo", Collections.singletonMap("ServerUrl", "http://127.0.0.1:1"));
        ShadowToast.reset();
        code.setText("JZ2025000019");
        screen.findViewById(R.id.btnQuery).performClick();
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        SharedUtil.saveMessage("ServerUrlInfo", Collections.singletonMap("ServerUrl", url));
        // The same barcode is sent again and now becomes the third row.
        screen.findViewById(R.id.btnQuery).performClick();
        waitFor("the record", () -> list.getAdapter().getCount() == 3);
        assertEquals("JZ2025000019", row(list, 0).get(7));
    }

    private static List<String> row(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        for (int id : COLUMNS) {
            texts.add(cell(list, position, id));
        }
        return texts;
    }
}
