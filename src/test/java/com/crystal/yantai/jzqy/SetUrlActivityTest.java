/*
 * Checks the server address screen. Reached from the login screen's settings button, it saves the
 * typed address under ServerUrlInfo/ServerUrl and returns to login. An empty address is refused by
 * toast, and cancel returns without saving. It does not extend AppTestBase and only borrows its
 * waitForDeviceCode helper.
 */
package com.crystal.yantai.jzqy;

import android.content.Intent;
import android.widget.EditText;

import com.crystal.util.SharedUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetUrlActivityTest {

    @Test
    public void settingsButtonOpensSettingsWhichSavesTheTypedAddress() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen finishes fetching its device code before the button is tapped.
        AppTestBase.waitForDeviceCode(login);
        login.findViewById(R.id.btnset).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(SetUrlActivity.class.getName(), next.getComponent().getClassName());

        SetUrlActivity settings = Robolectric.buildActivity(SetUrlActivity.class, next).setup().get();
        ((EditText) settings.findViewById(R.id.txtServerUrl)).setText("http://127.0.0.1:8088");
        settings.findViewById(R.id.btnSetting).performClick();

        assertEquals("http://127.0.0.1:8088", SharedUtil.getMessage("ServerUrlInfo", "ServerUrl"));
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyAddressIsRefusedAndCancelSavesNothing() {
        SetUrlActivity settings = Robolectric.buildActivity(SetUrlActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.txtServerUrl)).setText("");
        settings.findViewById(R.id.btnSetting).performClick();
        // Idled so the toast is posted before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
        // A refused address starts no activity.
        assertNull(shadowOf(settings).getNextStartedActivity());

        ((EditText) settings.findViewById(R.id.txtServerUrl)).setText("http://127.0.0.1:9");
        // Cancel returns to login and leaves the typed address unsaved.
        settings.findViewById(R.id.tv_cancle).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedUtil.getMessage("ServerUrlInfo", "ServerUrl"));
    }
}
