/*
 * Checks for a newer app build and offers it to the user. CheckUpdateInfo fetches
 * GetAppVersionInfo on a worker thread and compares VersionCode with the installed versionCode.
 * When the server's code is greater, it posts showNoticeDialog to the main thread. The dialog is
 * built from mContext, so the constructor's context must be one that can host a dialog.
 */
package com.crystal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Asks the server for the latest app version (GetAppVersionInfo). When it is newer than the
 * installed one, offers it in a dialog; confirming opens the APK address with ACTION_VIEW.
 */
public class UpdateManager {
    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    // 检查更新; failures are silent
    public void CheckUpdateInfo() {
        // No parameters are sent; buildEnvelope skips a null map.
        Ksoap2Utils.doRequestAsync(mContext, "GetAppVersionInfo", null, new Ksoap2Utils.ResponseHandlerInterface() {
            @Override
            public void onSuccess(String responseString) {
                try {
                    JSONObject obj = new JSONObject(responseString);
                    // Any ReturnType other than 1 ends the check without showing a dialog.
                    if (obj.getInt("ReturnType") != 1) {
                        return;
                    }
                    JSONObject data = obj.getJSONObject("ReturnData");
                    int versionCode = mContext.getPackageManager()
                            .getPackageInfo(mContext.getPackageName(), 0).versionCode;
                    // The comparison is strict: equal codes offer nothing. For example, server 12
                    // against installed 12 shows no dialog, while 13 does.
                    if (data.getInt("VersionCode") > versionCode) {
                        final String versionName = data.getString("VersionName");
                        final String updateNote = data.getString("UpdateNote");
                        final String apkUrl = data.getString("ApkUrl");
                        // onSuccess runs on the request thread, so the dialog is posted to the
                        // main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showNoticeDialog(versionName, updateNote, apkUrl);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Missing JSON keys or a failed package lookup end up here and are only
                    // logged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String responseString) {
            }
        });
    }

    private void showNoticeDialog(String versionName, String updateNote, final String apkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        builder.setMessage("发现新版本 v" + versionName + "\n" + updateNote);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // ACTION_VIEW hands the address to another app that can open it; the download
                // happens outside this app.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
