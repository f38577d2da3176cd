package com.crystal.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.support.v4.app.NotificationCompat;

import com.crystal.yantai.jzqy.R;
import com.crystal.yantai.jzqy.TodoInfoActivity;

public class NewMessageUtils {

    /**
     * All four fields are set together on the first initMessage call and are shared across
     * callers.
     */
    private static NotificationCompat.Builder mBuilder;
    private static SoundPool soundPool;
    private static Intent mIntent;
    private static NotificationManager mNotificationManager;

    public static void initMessage(Context context, String title, String content) {
         if(mNotificationManager==null){
             // Allows up to 10 simultaneous streams on the system audio stream.
             soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
             // play below uses sound id 1, which holds while this is the first and only sample
             // loaded into the pool. Loading is asynchronous, so the first call plays it once
             // loaded.
             soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                 @Override
                 public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                     // Plays at full left and right volume, once, at normal rate.
                     pool.play(sampleId, 1, 1, 0, 0, 1);
                 }
             });
             soundPool.load(context, R.raw.collide, 1);
             mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
             mBuilder = new NotificationCompat.Builder(context);
             mIntent = new Intent();
             mIntent.setClass(context, TodoInfoActivity.class);
         }
        // Request code 1000 with FLAG_CANCEL_CURRENT cancels the earlier pending intent, so only
        // the newest notification's tap target stays live; tapping also dismisses it through
        // auto-cancel.
        mBuilder.setContentTitle(title)
                .setContentText(content)
                .setContentIntent(
                        PendingIntent.getActivity(context, 1000, mIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis()).setPriority(128)
                .setAutoCancel(true).setOngoing(false)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.drawable.ic_launcher);
        mNotificationManager.notify(1000, mBuilder.build());
        // This is the path that plays the sound on every call after the first.
        soundPool.play(1, 1, 1, 0, 0, 1);
    }

    public static void clearMessage(){
        // Before any initMessage call there is nothing to cancel.
        if(mNotificationManager!=null){
            mNotificationManager.cancel(1000);
        }
    }
}
