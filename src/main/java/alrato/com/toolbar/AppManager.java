package alrato.com.toolbar;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Stack of the toolbar screens that are open: ToolBarActivity adds itself in setContentView and
 * removes itself in onDestroy. AppExit closes every screen still on the stack.
 */
public class AppManager {
    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Finishes every tracked screen, newest first, which leaves the app with no screen open.
     */
    public synchronized void AppExit(Context context) {
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
