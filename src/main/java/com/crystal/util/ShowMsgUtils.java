/*
 * Shows a short toast or a one-button dialog. The work is posted to the main looper, so a
 * worker-thread caller never touches the UI itself.
 */
package com.crystal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast or a "系统提示" dialog. Both post to the main thread, so any thread may call them.
 */
public class ShowMsgUtils {

    public static void ShowToast(final Context context, final String text) {
        // A new Handler on the main looper is made for each call. The toast appears on a later
        // pass of the main loop, after this method has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The context must be an Activity, since the message is shown in a dialog. */
    public static void ShowMessage(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built inside the runnable so that it is created on the main
                // thread.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("系统提示");
                builder.setMessage(text);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button only dismisses; no result goes back to the caller.
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }
}
