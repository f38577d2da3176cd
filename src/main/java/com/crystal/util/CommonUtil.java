/*
 * Static helpers for the network state and for the device-bound flag, which is stored as the text
 * true or false under IsBind in the LoginInfo preferences.
 */
package com.crystal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collections;

public class CommonUtil {

    // 判断网络是否可用
    public static boolean getNetWorkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }

    /** Whether this device was bound by a successful login or bind; false until then. */
    public static boolean getDeviceBind(Context context) {
        // Only the text true, in any letter case, reads as bound; anything else, including an
        // unset key, gives false.
        return Boolean.parseBoolean(SharedUtil.getMessage("LoginInfo", "IsBind"));
    }

    public static void setDeviceBind(boolean isBind, Context context) {
        // Stored as text because SharedUtil keeps only strings; other LoginInfo keys keep their
        // values.
        SharedUtil.saveMessage("LoginInfo", Collections.singletonMap("IsBind", String.valueOf(isBind)));
    }
}
