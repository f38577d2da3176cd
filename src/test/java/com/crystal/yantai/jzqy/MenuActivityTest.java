/*
 * Checks the main menu built after logging in as jl01. It must show that account's entries with
 * their titles and icons, put the unread badge only on the message entry, start the right screen
 * for each row, and close only on a second back. The unread count is the static
 * ContextUtil.currentMessage, so it is set before the activity is built and cleared after every
 * test.
 */
package com.crystal.yantai.jzqy;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crystal.util.ContextUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuActivityTest extends AppTestBase {

    /**
     * Runs after every test, pass or fail, because the static count outlives the activity and
     * would badge menus built by later tests.
     */
    @After
    public void noUnread() {
        ContextUtil.currentMessage = 0;
    }

    @Test
    public void showsTheEntriesOfTheRightsInTheirOrderOpensThemAndExitsOnTheSecondBack() {
        // Set before setup() so the adapter built during creation already reads 3 for the badge.
        ContextUtil.currentMessage = 3;
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, login("jl01", "123456")).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.menu_list);
        // The adapter is set only after the login answer has been processed, so the rows are read
        // only after that.
        waitFor("the menu entries", () -> list.getAdapter() != null);

        // jl01's rights, in their order (not the order of the menu's own list).
        Object[][] expected = {
                { "监理见证", R.drawable.noreceive, JianLiJzManager.class },
                { "工程定位", R.drawable.locate, ProjectLocation.class },
                { "脱机下载", R.drawable.down, OfflineDownload.class },
                { "脱机上传", R.drawable.upload, OfflineUpload.class },
                { "商混到场", R.drawable.noreceive, ShangHunDCActivity.class },
                { "我的消息", R.drawable.message, TodoInfoActivity.class } };
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter inflate a fresh row, so each check sees that
            // position's own binding.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.item_title)).getText().toString());
            ImageView icon = (ImageView) row.findViewById(R.id.item_icon);
            assertEquals(expected[i][1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            TextView badge = (TextView) row.findViewById(R.id.test_num);
            boolean messages = "我的消息".equals(expected[i][0]);
            // GONE, not merely INVISIBLE, for every row other than 我的消息.
            assertEquals(messages ? View.VISIBLE : View.GONE, badge.getVisibility());
            if (messages) {
                assertEquals("3", badge.getText().toString());
            }
            list.performItemClick(row, i, i);
            // getNextStartedActivity consumes the intent, so each pass of the loop sees only the
            // activity its own click started.
            assertEquals(((Class<?>) expected[i][2]).getName(),
                    shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        // Title-bar back gives the hint; the back key right after closes the app.
        menu.findViewById(R.id.back_btn).performClick();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        // Called straight after the toast, so this back falls inside the double-back window and
        // finishes the menu.
        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isFinishing());
    }
}
