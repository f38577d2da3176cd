/*
 * Checks the 试块查询 screen as sg01: a project must be picked from a dialog before a query, and the
 * radio buttons, the checkbox and two date pickers narrow the specimens listed. query() taps 查询
 * and waits for its progress dialog to close. pickProject() reads the names the picker offers
 * before tapping one, and pickDate() drives a DatePickerDialog. The expected barcodes come from
 * the test server's seeded specimens.
 */
package com.crystal.yantai.jzqy;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** 试块查询, run by sg01 from the menu. */
public class SampleQueryTest extends AppTestBase {

    @Test
    public void queryListsTheSpecimensOfThePickedProject() throws Exception {
        SampleQuery screen = openFromMenu("sg01", "试块查询", SampleQuery.class);
        query(screen);
        // Without a project the query is refused by toast.
        assertEquals("请选择工程", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnProName).performClick();
        // The picker offers both projects in this order.
        assertEquals(Arrays.asList("幸福路小学综合楼", "滨海花园1#住宅楼"), pickProject("滨海花园1#住宅楼"));
        assertEquals("滨海花园1#住宅楼", ((TextView) screen.findViewById(R.id.txtProName)).getText().toString());

        ListView list = query(screen);
        assertEquals(Arrays.asList("JZ2025000012", "JZ2025000013", "JZ2025000014", "JZ2025000016", "JZ2025000019"),
                column(list, R.id.txtBarcode));
        // Index 2 is the row of JZ2025000014.
        assertEquals("C35", column(list, R.id.txtSYQdDj).get(2));
        assertEquals("二层顶板", column(list, R.id.txtProSgBw).get(2));

        ((RadioButton) screen.findViewById(R.id.rbKangYa)).setChecked(true);
        screen.findViewById(R.id.btnQuery).performClick();
        Thread.sleep(500); // the answer is read; the rows reach the list on the UI thread only
        // Right after the answer, the ListView's count must still match its adapter's; the rows
        // may only change on the UI thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // With 抗压 checked a single specimen remains.
        waitFor("the new rows", () -> list.getCount() == 1);
    }

    @Test
    public void curingFormRemovalAndDatesFilterTheSpecimens() {
        SampleQuery screen = openFromMenu("sg01", "试块查询", SampleQuery.class);
        // Focusing the project field opens the same picker as the button.
        screen.findViewById(R.id.txtProName).requestFocus();
        pickProject("滨海花园1#住宅楼");

        ((RadioButton) screen.findViewById(R.id.rbKangYa)).setChecked(true);
        assertEquals(Arrays.asList("JZ2025000017"), column(query(screen), R.id.txtBarcode));

        ((RadioButton) screen.findViewById(R.id.rbBiaoYang)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cbIsCM)).setChecked(true);
        assertEquals(Arrays.asList("JZ2025000013", "JZ2025000016"), column(query(screen), R.id.txtBarcode));

        ((CheckBox) screen.findViewById(R.id.cbIsCM)).setChecked(false);
        // DatePickerDialog months count from zero, so month 4 shows as 05 in 2025-05-12.
        pickDate(screen, R.id.btnCxDate, 2025, 4, 12);
        assertEquals("2025-05-12", ((TextView) screen.findViewById(R.id.txtCxDate)).getText().toString());
        assertEquals(Arrays.asList("JZ2025000014"), column(query(screen), R.id.txtBarcode));

        // Month 5 is June; with both dates set no specimen matches.
        pickDate(screen, R.id.btnSyDate, 2025, 5, 1);
        assertEquals("2025-06-01", ((TextView) screen.findViewById(R.id.txtSyDate)).getText().toString());
        assertEquals(0, query(screen).getAdapter().getCount());
    }

    /** Taps 查询 and waits until its progress dialog closes; returns the result list. */
    private static ListView query(SampleQuery screen) {
        ShadowToast.reset();
        screen.findViewById(R.id.btnQuery).performClick();
        // The dialog is taken right after the click, so the wait watches this query's own dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the query", () -> !progress.isShowing());
        return (ListView) screen.findViewById(R.id.list_query);
    }

    /** Waits for the project picker, taps that project; returns the names the picker offered. */
    @SuppressWarnings("unchecked")
    private static List<String> pickProject(String name) {
        waitFor("the project picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's view is a group whose first child is the project list; each item is a map
        // read by its ProName key.
        ListView projects = (ListView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < projects.getAdapter().getCount(); i++) {
            names.add(((Map<String, String>) projects.getAdapter().getItem(i)).get("ProName"));
        }
        // The tap goes to the position the name held among those offered.
        shadowOf(projects).performItemClick(names.indexOf(name));
        return names;
    }

    private static void pickDate(SampleQuery screen, int button, int year, int month, int day) {
        screen.findViewById(button).performClick();
        // Idled so the date picker exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the date callback has filled the matching text field.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
