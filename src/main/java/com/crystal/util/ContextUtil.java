/*
 * Application subclass that keeps process-wide state in static fields, so other code can reach it
 * without a reference to the application object. The instance and context are null until onCreate
 * runs, and the context is null again after onTerminate. The map, message counter and state string
 * are only initialised here and are changed elsewhere.
 */
package com.crystal.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.crystal.yantai.jzqy.GetMsgService;

import java.util.HashMap;
import java.util.Map;

/**
 * Application subclass. onCreate publishes the instance and its context, and onTerminate clears
 * the shared flag and stops GetMsgService.
 */
public class ContextUtil extends Application {
    private static ContextUtil instance;
    private static Context context;
    /**
     * Shared by every caller in the process; HashMap gives no synchronisation of its own.
     */
    public static Map<String,String> mMap = new HashMap<String,String>();
    public static int currentMessage = 0;
    public static String state = "";
    /**
     * Starts true and is set false only in onTerminate.
     */
    public static boolean running = true;

    public static ContextUtil getInstance() {
        // Null if called before onCreate has run.
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
    }



    @Override
    public void onTerminate() {
        super.onTerminate();
        running = false;
        context = null;
        Intent serviceIntent = new Intent(this,
                GetMsgService.class);
        this.stopService(serviceIntent);
    }
}
