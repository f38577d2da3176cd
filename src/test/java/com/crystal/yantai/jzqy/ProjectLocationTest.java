/*
 * Drives the 工程定位 screen as sg01, reading row texts straight from the ListView's adapter and
 * checking both the screen and the test server's stored project. One test walks the GPS-off
 * prompt, the location settings intent, the provider-change broadcast and a fix that marks a
 * project located. The other starts from an empty server list, refills it and pulls, then closes
 * the screen while a locate waits for GPS. Both tests share the row and state lookups, and the
 * second also uses noMoreGpsTicks.
 */
package com.crystal.yantai.jzqy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.stub.State;
import com.crystal.ui.PullToRefreshLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 工程定位, run by sg01 from the menu. */
public class ProjectLocationTest extends AppTestBase {

    @Test
    public void locatingAProjectAsksForGpsThenMarksItLocated() {
        gps(false);
        ProjectLocation screen = openFromMenu("sg01", "工程定位", ProjectLocation.class);
        ListView list = (ListView) screen.findViewById(R.id.list_project);
        waitFor("the projects", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The seeded data has one project already located and one not; the unlocated one is the
        // target for the rest of the test.
        assertEquals("已定位", state(list, "幸福路小学综合楼"));
        assertEquals("未定位", state(list, "滨海花园1#住宅楼"));

        row(list, "滨海花园1#住宅楼").findViewById(R.id.btnLocation).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提高定位的精确度", String.valueOf(shadowOf(prompt).getTitle()));
        // Confirming the prompt must start the system location settings; idling the main looper
        // lets work posted by the click run before the started intent is read.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        gps(true); // switched on in the settings; the system tells the screen
        // The test sends the provider-change notice itself and idles the looper so the screen's
        // receiver has run before the next tap.
        screen.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "滨海花园1#住宅楼").findViewById(R.id.btnLocation).performClick();
        gpsFix(37.5, 121.4);
        waitForToast("定位成功");
        assertEquals("已定位", state(list, "滨海花园1#住宅楼"));
        JsonObject project = server.state().find("projects", "Name", "滨海花园1#住宅楼");
        // The location is stored with the two numbers reversed from gpsFix's order: (37.5, 121.4)
        // is saved as "121.4,37.5".
        assertEquals("121.4,37.5", State.str(project, "GcLocate"));
    }

    @Test
    public void aPullAfterAnEmptyFirstLoadListsTheProjects() throws Exception {
        // A copy is taken first because clear() empties the very list the server serves, and the
        // copy is what refills it later.
        List<JsonObject> projects = new ArrayList<>(server.state().list("projects"));
        server.state().list("projects").clear();
        ProjectLocation screen = openFromMenu("sg01", "工程定位", ProjectLocation.class);
        ListView list = (ListView) screen.findViewById(R.id.list_project);
        // With no projects the first load shows 无数据 yet still sets an adapter, which the next wait
        // checks.
        waitForToast("无数据");
        waitFor("the (empty) list", () -> list.getAdapter() != null);

        server.state().list("projects").addAll(projects);
        PullToRefreshLayout pull = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
        // onRefresh is called directly with the layout rather than through a drag.
        screen.onRefresh(pull);
        waitFor("the projects", () -> list.getAdapter().getCount() > 0);
        assertEquals("未定位", state(list, "滨海花园1#住宅楼"));
        // A second refresh is made while the server's answer is held back, and the list must still
        // fill afterwards.
        refreshWhileTheAnswerIsHeld(list, () -> screen.onRefresh(pull));
        waitFor("the projects again", () -> list.getAdapter().getCount() > 0);

        // a locate waits for a fix; the screen is closed meanwhile
        gps(true);
        row(list, "滨海花园1#住宅楼").findViewById(R.id.btnLocation).performClick();
        // The screen is destroyed while its locate waits for a fix; noMoreGpsTicks then checks
        // that the wait stops posting to the UI thread.
        screen.onDestroy();
        noMoreGpsTicks();
    }

    /** After a screen was closed during its GPS wait: no once-a-second tick reaches the UI thread. */
    private static void noMoreGpsTicks() throws InterruptedException {
        // Each sleep is longer than one second, so a tick still scheduled would have been posted;
        // the idle drains whatever was posted before the wait noticed the close.
        Thread.sleep(1200); // the wait's thread wakes once more and leaves
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1200);
        // isIdle holds only when nothing reached the main looper during the second sleep.
        assertTrue("a closed screen's GPS wait still ticks", shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * Builds each row fresh from the adapter with no recycled view and matches on tvName; fails
     * the test instead of returning null when no row matches.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tvName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no project " + name);
    }

    /**
     * Reads tvState of the named row, such as 已定位 or 未定位.
     */
    private static String state(ListView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.tvState)).getText().toString();
    }
}
