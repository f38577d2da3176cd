/*
 * A single process-wide registry: screens call add in onCreate, and exit finishes every registered
 * one and then empties the list.
 */
package com.crystal.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Remembers the activities that register with add, so that exit can close them all.
 */
public class ExitAppUtil {
    private static ExitAppUtil instance = new ExitAppUtil();
    private List<Activity> activityList = new LinkedList<Activity>();

    private ExitAppUtil() {
    }

    public static ExitAppUtil getInstance() {
        return instance;
    }

    public void add(Activity activity) {
        activityList.add(activity);
    }

    // 关闭所有已登记的界面
    public void exit() {
        for (Activity activity : activityList) {
            // Finishing an activity that has already finished does nothing.
            activity.finish();
        }
        // Clearing the list lets later add calls start from empty.
        activityList.clear();
    }
}
