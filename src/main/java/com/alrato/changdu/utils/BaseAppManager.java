package com.alrato.changdu.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * The activities that registered themselves, so that all of them can be finished at once.
 */
public class BaseAppManager {
    private static final BaseAppManager instance = new BaseAppManager();
    private final Stack<Activity> activities = new Stack<>();

    private BaseAppManager() {
    }

    public static BaseAppManager getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    /** Finishes every registered activity that is still open and forgets them all. */
    public synchronized void clearAll() {
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
