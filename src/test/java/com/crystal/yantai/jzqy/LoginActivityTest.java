/*
 * Tests the login screen against the server: a successful login and what it saves, refusals, a
 * device bound to another account, the history drop-down, the remembered password, the device-code
 * fetch and its failure, the bind button, the update offer and the double back key. Most tests
 * open the screen through open(), which builds it while holding the lock of server.state() and
 * then waits for the device code, so no answer lands after the test. saveDevice writes codes that
 * an earlier fetch would have saved straight into the LoginInfo preferences. Server data such as
 * work-item switches and the app version is changed in server.state() before the screen is opened.
 */
package com.crystal.yantai.jzqy;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crystal.sqlite.DbHelper;
import com.crystal.sqlite.HistoryMs;
import com.crystal.util.SharedUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    /**
     * Opens the screen; the stand-in answers under its state's lock, so none comes before onCreate ends.
     * Then waits for the device code (at once when it is saved).
     */
    private LoginActivity open() {
        LoginActivity login;
        synchronized (server.state()) {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        }
        waitForDeviceCode(login);
        return login;
    }

    private static void tap(LoginActivity login, int button, String account, String password) {
        ((EditText) login.findViewById(R.id.txtaccounts)).setText(account);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        // Both fields are filled before the click, so the button's handler reads them.
        login.findViewById(button).performClick();
    }

    private static String text(LoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    /** This device's codes as saved by an earlier getPhoneTempCode. */
    private static void saveDevice(String divCode, String phoneNumber) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("DeviceIMEI", divCode);
        map.put("DeviceIMSI", phoneNumber);
        // Saved under the same keys the device-code fetch uses, so the screen starts with this
        // device's codes.
        SharedUtil.saveMessage("LoginInfo", map);
    }

    /** Opens the screen with its bind button hidden, and waits until the bind check's answer shows it. */
    private LoginActivity openAndWaitForBindShown() {
        LoginActivity login;
        synchronized (server.state()) {
            login = open();
            // Hidden while the lock still holds the bind check's answer back, so only that answer
            // can show the button again.
            login.findViewById(R.id.btnBind).setVisibility(View.GONE);
        }
        waitFor("bind button shown", () -> login.findViewById(R.id.btnBind).getVisibility() == View.VISIBLE);
        return login;
    }

    @Test
    public void loginSavesTheProfileWritesHistoryAndOpensTheMenu() {
        login("sg01", "123456");

        // The Uid, OrgId and the other values come from the server's seed data for sg01.
        assertEquals("59A264B4-B054-52B7-A43E-1096548028EF", SharedUtil.getMessage("LoginInfo", "Uid"));
        assertEquals("D19E1394-2BFE-5B60-84DD-EE257F3E047E", SharedUtil.getMessage("LoginInfo", "OrgId"));
        assertEquals("2", SharedUtil.getMessage("LoginInfo", "OrgType"));
        assertEquals("2", SharedUtil.getMessage("LoginInfo", "CurOrgType"));
        assertTrue(SharedUtil.getMessage("LoginInfo", "UsersRights").contains("F65FC82C-FEEA-40A5-A651-7682C5BFBEF7"));
        // Only sg01 is in the history table after this one login.
        assertArrayEquals(new String[]{"sg01"}, new HistoryMs(RuntimeEnvironment.getApplication()).queryAllUserName());
        Cursor history = new DbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select password from history where username=?", new String[]{"sg01"});
        assertTrue(history.moveToFirst());
        assertEquals("", history.getString(0)); // 记住密码 was not ticked: no password kept
        history.close();
        // The login also starts GetMsgService.
        assertEquals(GetMsgService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        LoginActivity login = open();
        // Each refusal is checked by its toast, and none of them may start a screen.
        tap(login, R.id.btnlogin, "sg01", "654321");
        waitForToast("用户名或密码错误！");
        tap(login, R.id.btnlogin, "", "123456");
        waitForToast("请输入账号");
        tap(login, R.id.btnlogin, "sg01", "");
        waitForToast("请输入密码");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void boundDeviceHidesBindAndOnlyItsAccountLogsIn() {
        saveDevice("T100000000000021", "T200000000000021"); // sg02's device
        LoginActivity login = open();
        // The bind check hides the button because the saved device is already bound.
        waitFor("bind button hidden", () -> login.findViewById(R.id.btnBind).getVisibility() == View.GONE);

        tap(login, R.id.btnlogin, "sg03", "123456");
        waitForToast("账号绑定与当前设备不匹配！");
        assertNull(shadowOf(login).getNextStartedActivity());

        tap(login, R.id.btnlogin, "sg02", "123456");
        waitForStarted(login, MenuActivity.class);
    }

    @Test
    public void historyFillsTheFieldsDeletesAndSaysWhenEmpty() {
        // One history row with a password, written before the screen opens so its drop-down finds
        // it.
        new HistoryMs(RuntimeEnvironment.getApplication()).insertOrUpdate("sg01", "123456", 1);
        LoginActivity login = open();
        login.findViewById(R.id.btn_select).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) pop.getContentView().findViewById(R.id.dropList);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the row's text picks it: both fields are filled and the popup closes.
        list.getAdapter().getView(0, null, list).findViewById(R.id.textview).performClick();
        waitFor("history chosen", () -> !pop.isShowing());
        assertEquals("sg01", text(login, R.id.txtaccounts));
        assertEquals("123456", text(login, R.id.txtpassword));

        login.findViewById(R.id.btn_select).performClick();
        PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) again.getContentView().findViewById(R.id.dropList);
        // The delete control on the only row removes it and closes the popup, so the third open
        // finds no record.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete).performClick();
        waitFor("history deleted", () -> !again.isShowing());
        login.findViewById(R.id.btn_select).performClick();
        waitForToast("无记录");
    }

    @Test
    public void rememberedPasswordIsFilledOnTheNextStartOnlyWhenTicked() {
        LoginActivity first = open();
        ((CheckBox) first.findViewById(R.id.auto_save_password)).setChecked(true);
        // With 记住密码 ticked, this login keeps the password in history.
        tap(first, R.id.btnlogin, "sg01", "123456");
        waitForStarted(first, MenuActivity.class);

        LoginActivity second = open();
        assertEquals("sg01", text(second, R.id.txtaccounts));
        assertEquals("123456", text(second, R.id.txtpassword));
        ((CheckBox) second.findViewById(R.id.auto_save_password)).setChecked(false);
        // Logs in with the filled fields but unticked, so this login keeps no password.
        second.findViewById(R.id.btnlogin).performClick();
        waitForStarted(second, MenuActivity.class);

        LoginActivity third = open();
        assertEquals("sg01", text(third, R.id.txtaccounts));
        // The account is still filled, but the password is empty and the box unticked.
        assertEquals("", text(third, R.id.txtpassword));
        assertFalse(((CheckBox) third.findViewById(R.id.auto_save_password)).isChecked());
    }

    @Test
    public void deviceCodeIsFetchedSavedAndShown() {
        LoginActivity login = open();
        // open() also accepts the failure toast, so this waits for a code actually shown.
        waitFor("device code", () -> text(login, R.id.tvIMEIInfo).startsWith("设备号：T"));
        // The first code the server issued is the one both shown and saved.
        JsonObject issued = server.state().list("tempCodes").get(0);
        assertEquals("设备号：" + issued.get("DivCode").getAsString(), text(login, R.id.tvIMEIInfo));
        assertEquals("SIM卡号：" + issued.get("PhoneNumber").getAsString(), text(login, R.id.tvSIMInfo));
        assertEquals(issued.get("DivCode").getAsString(), SharedUtil.getMessage("LoginInfo", "DeviceIMEI"));
        assertEquals(issued.get("PhoneNumber").getAsString(), SharedUtil.getMessage("LoginInfo", "DeviceIMSI"));
    }

    @Test
    public void deviceCodeFailureIsShown() {
        // With the server stopped before the screen opens, the fetch fails.
        server.stop();
        open();
        waitForToast("没有获取到设备号！");
    }

    @Test
    public void bindButtonSendsAnApplicationWhenTheSwitchSaysSo() {
        // Set before the screen opens; with this switch at 1 the bind button sends an application
        // and does not log in.
        server.state().find("workitems", "WorkItemId", "施工检验").addProperty("WIsLoginCanBindDiv", "1");
        saveDevice("T100000000000099", "T200000000000099");
        LoginActivity login = openAndWaitForBindShown();
        tap(login, R.id.btnBind, "sg03", "123456");
        waitForToast("绑定申请已提交，请等待审核");
        // The application carries the device code saved above.
        assertEquals("T100000000000099", server.state().list("bindApplies").get(0).get("DivCode").getAsString());
    }

    @Test
    public void bindButtonBindsDirectlyAndLogsIn() {
        saveDevice("T100000000000099", "T200000000000099");
        // Without the switch, bind logs in at once and saves the device code for sg03.
        LoginActivity login = openAndWaitForBindShown();
        tap(login, R.id.btnBind, "sg03", "123456");
        waitForStarted(login, MenuActivity.class);
        assertEquals("62453CE0-32E0-5CDC-B9D6-83D8CD6BBA74", SharedUtil.getMessage("LoginInfo", "Uid"));
        assertEquals("T100000000000099", SharedUtil.getMessage("LoginInfo", "DeviceCode"));
    }

    @Test
    public void updateIsOfferedOnlyWhenTheServerHasANewerVersion() throws Exception {
        LoginActivity current = open();
        waitFor("device code", () -> text(current, R.id.tvIMEIInfo).startsWith("设备号：T"));
        Thread.sleep(300); // the update check was sent with the device-code request; let its answer land
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog while the server's version is not newer.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A newer VersionCode and name are set before a second screen opens, so its check offers
        // the update.
        server.state().object("appversion").addProperty("VersionCode", 2);
        server.state().object("appversion").addProperty("VersionName", "1.1");
        LoginActivity login = open();
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("发现新版本 v1.1"));
        // The positive button opens the server's download path in a view intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "/Cqms.Wss/Download/jzqy.apk", view.getDataString());
    }

    @Test
    public void backOnceWarnsAndTwiceClosesTheScreens() {
        LoginActivity earlier = open();
        LoginActivity login = open();
        // The first back press only warns; the second, right after it, finishes this screen and
        // the earlier one as well.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForToast("再按一次退出程序");
        assertFalse(login.isFinishing());
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(login.isFinishing());
        assertTrue(earlier.isFinishing());
    }
}
