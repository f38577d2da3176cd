package com.crystal.yantai.jzqy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crystal.stub.MessageMethods;
import com.crystal.stub.State;
import com.crystal.ui.PullToRefreshLayout;
import com.crystal.util.ContextUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的消息 (TodoInfoActivity with PopMenu and the two detail screens) and the new-message notice. */
public class MessagesTest extends AppTestBase {

    /** The unread list, 详情, marking a message read, paging by pull in the 已读 view, and 网页. */
    @Test
    public void messageListDetailsMarkReadPagingAndWebPage() {
        TodoInfoActivity screen = openFromMenu("sg01", "我的消息", TodoInfoActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_xiaoxi);
        // sg01 has three unread messages; the first row is then checked field by field.
        waitFor("the unread messages", () -> count(list) == 3);
        assertEquals("质量监督站", cell(list, 0, R.id.sendfrom));
        assertEquals("2025-05-16 08:30:00", cell(list, 0, R.id.senddate));
        assertEquals("幸福路小学综合楼基础筏板混凝土浇筑前请完成见证取样委托。", cell(list, 0, R.id.contents));

        // 详情: InfoDetailActivity fetches and shows that message.
        row(list, 1).findViewById(R.id.details).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(InfoDetailActivity.class.getName(), next.getComponent().getClassName());
        // The captured intent is replayed into a new InfoDetailActivity, so the extras the list
        // put in it are all the detail screen has to load from.
        InfoDetailActivity info = Robolectric.buildActivity(InfoDetailActivity.class, next).setup().get();
        TextView contents = (TextView) info.findViewById(R.id.contents);
        // The text is filled only after a server round trip, so it is read once it is non-empty.
        waitFor("the message details", () -> contents.getText().length() > 0);
        assertEquals("滨海花园1#住宅楼一层柱试块已见证，请及时送检。", contents.getText().toString());
        assertEquals("赵志刚", ((TextView) info.findViewById(R.id.sendfrom)).getText().toString());
        assertEquals("2025-05-15 17:05:00", ((TextView) info.findViewById(R.id.senddate)).getText().toString());

        // 已读 marks the first message read; it leaves the unread list.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.read).getVisibility());
        row(list, 0).findViewById(R.id.read).performClick();
        waitFor("toast 更新状态成功!", () -> ShadowToast.showedToast("更新状态成功!"));
        // After the successful update the unread list reloads without the row, so 3 rows become 2.
        waitFor("the unread list without it", () -> count(list) == 2);
        assertFalse(column(list, R.id.contents).contains("幸福路小学综合楼基础筏板混凝土浇筑前请完成见证取样委托。"));

        // The 已读 view lists 10 a page; a pull up adds the next page.
        choose(screen, R.id.read);
        waitFor("the first page of read messages", () -> count(list) == 10);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.read).getVisibility());
        // Called as a pull-up would call it; the second page must hold the message just marked
        // read, but not the row-1 message, which is still unread.
        screen.onLoadMore((PullToRefreshLayout) screen.findViewById(R.id.refresh_view));
        waitFor("the second page", () -> count(list) > 10);
        List<String> read = column(list, R.id.contents);
        assertTrue(read.contains("幸福路小学综合楼基础筏板混凝土浇筑前请完成见证取样委托。"));
        assertFalse(read.contains("滨海花园1#住宅楼一层柱试块已见证，请及时送检。"));

        // 网页 shows the message page; leaving it reloads the list in the 已读 view it came from.
        row(list, 0).findViewById(R.id.webdetails).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), web.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, web).setup().get();
        // The WebView shadow records the last loadUrl, which must sit under the test server's base
        // URL and equal the intent's url extra.
        String url = shadowOf((WebView) detail.findViewById(R.id.Detail)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url() + "/"));
        assertEquals(web.getStringExtra("url"), url);
        detail.findViewById(R.id.back_btn).performClick();
        assertTrue(detail.isFinishing());
        // The reload sets a new adapter object, so comparing by identity tells a reloaded list
        // from the old one.
        ListAdapter before = list.getAdapter();
        // Robolectric does not return results on its own; this hands the detail's result code and
        // intent back to the list screen as onActivityResult.
        shadowOf(screen).receiveResult(web, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        waitFor("the reloaded list", () -> list.getAdapter() != before);
        // Still the 已读 view after the reload: 10 rows, with the message marked read first.
        assertEquals(10, count(list));
        assertEquals("幸福路小学综合楼基础筏板混凝土浇筑前请完成见证取样委托。", cell(list, 0, R.id.contents));
    }

    /** A pull keeps the unread filter; a switch to a view with no messages empties the list. */
    @Test
    public void filterSwitchKeepsTheFilterAndEmptiesTheList() {
        TodoInfoActivity screen = openFromMenu("jl01", "我的消息", TodoInfoActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_xiaoxi);
        // jl01 has one unread message.
        waitFor("the unread messages", () -> count(list) == 1);
        refreshWhileTheAnswerIsHeld(list, () -> screen.onRefresh((PullToRefreshLayout) screen.findViewById(R.id.refresh_view)));
        // After the pull the same single unread row is shown, so the refresh reused the unread
        // filter.
        assertEquals(1, count(list));
        assertEquals("滨海花园1#住宅楼二层顶板试块已取样，请见证。", cell(list, 0, R.id.contents));

        row(list, 0).findViewById(R.id.read).performClick();
        waitFor("toast 更新状态成功!", () -> ShadowToast.showedToast("更新状态成功!"));
        // Marking jl01's only message read leaves an adapter with no rows, not a cleared adapter.
        waitFor("an empty unread list", () -> count(list) == 0);
        choose(screen, R.id.read);
        waitFor("the read messages", () -> count(list) == 2);
        // Cleared so the 无数据 toast below can only come from this switch.
        ShadowToast.reset();
        choose(screen, R.id.unread);
        waitForToast("无数据");
        waitFor("the empty unread view", () -> count(list) == 0);
    }

    /** A failed load still leaves a list: the failed first load one that a pull fills, a failed switch an empty one. */
    @Test
    public void aFailedLoadLeavesAListThatAPullFills() {
        // The paging method fails before the screen opens, so the very first load fails.
        server.method("GetMsgListDataForPage", c -> State.fail("维护中"));
        TodoInfoActivity screen = openFromMenu("sg01", "我的消息", TodoInfoActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.list_xiaoxi);
        PullToRefreshLayout layout = (PullToRefreshLayout) screen.findViewById(R.id.refresh_view);
        waitForToast("获取信息失败!");
        // 0, not -1: the failed load still sets an empty adapter, which the later pull fills.
        waitFor("the (empty) list", () -> count(list) == 0);

        // Puts the normal message handlers back on the server, so the pull below loads the three
        // unread messages.
        MessageMethods.register(server);
        screen.onRefresh(layout);
        waitFor("the unread messages", () -> count(list) == 3);

        // Failing again before the switch to 已读 shows that a failed switch empties the three
        // unread rows rather than leaving them.
        server.method("GetMsgListDataForPage", c -> State.fail("维护中"));
        ShadowToast.reset();
        choose(screen, R.id.read);
        waitForToast("获取信息失败!");
        waitFor("the emptied list", () -> count(list) == 0);
        MessageMethods.register(server);
        screen.onRefresh(layout);
        waitFor("the read messages", () -> count(list) == 10);
    }

    /**
     * The login starts GetMsgService, which finds the unread messages at once, raises the menu
     * badge and posts the notice; the notice opens 我的消息, which clears both.
     */
    @Test
    public void loginStartsTheServiceWhichPostsTheNotice() {
        // As in a new process: Robolectric ends each earlier test with Application.onTerminate, which clears it.
        ContextUtil.running = true;
        Intent menuIntent = login("sg01", "123456");
        // Besides returning the menu intent, the login starts the service; its intent is taken
        // from the application's shadow.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GetMsgService.class.getName(), started.getComponent().getClassName());

        // Robolectric does not run started services; the captured intent is used to create the
        // service and deliver one start command with flags 0 and start id 1.
        ServiceController<GetMsgService> service = Robolectric.buildService(GetMsgService.class, started).create().startCommand(0, 1);
        // The finally block destroys the service even when an assertion fails, so its work does
        // not run on into later tests.
        try {
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowNotificationManager notices = shadowOf(manager);
            waitFor("the notice", () -> notices.getNotification(1000) != null);
            Notification notice = notices.getNotification(1000);
            assertEquals("新消息", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("您有3条未读消息", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertTrue((notice.defaults & Notification.DEFAULT_VIBRATE) != 0);
            // The service also stores the unread count in ContextUtil.currentMessage, which the
            // menu built next reads for its badge.
            assertEquals(3, ContextUtil.currentMessage);

            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
            ListView entries = (ListView) menu.findViewById(R.id.menu_list);
            waitFor("the menu entries", () -> entries.getAdapter() != null);
            assertTrue(column(entries, R.id.test_num).contains("3"));

            // The shadow of the notice's PendingIntent exposes the saved Intent, so a tap is
            // simulated by building that activity from it.
            Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
            assertEquals(TodoInfoActivity.class.getName(), tap.getComponent().getClassName());
            TodoInfoActivity screen = Robolectric.buildActivity(TodoInfoActivity.class, tap).setup().get();
            // Just opening the screen cancels the notice and zeroes the count.
            assertNull(notices.getNotification(1000));
            assertEquals(0, ContextUtil.currentMessage);
            ListView list = (ListView) screen.findViewById(R.id.list_xiaoxi);
            waitFor("the unread messages", () -> count(list) == 3);
        } finally {
            service.destroy();
        }
    }

    /** Taps the info_menu icon and then that PopMenu item. */
    private static void choose(Activity screen, int item) {
        screen.findViewById(R.id.info_menu).performClick();
        // The popup is found through the application's shadow, as the latest PopupWindow shown.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(pop);
        pop.getContentView().findViewById(item).performClick();
        // The item's click must also dismiss the popup.
        assertFalse(pop.isShowing());
    }

    /**
     * -1 while no adapter is set, so an unloaded list never satisfies a wait for 0.
     */
    private static int count(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? -1 : adapter.getCount();
    }

    private static View row(ListView list, int position) {
        // Inflates a fresh row for that position instead of reusing one, so it reflects the
        // adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }
}
