package com.dorlaria.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's activities through the Application's lifecycle callbacks: the stack of created activities and
 * the one the user sees now. It is fed once {@link #init(Application)} has run (the client does it at start).
 */
public class MyActivityManager implements Application.ActivityLifecycleCallbacks {
    private static volatile MyActivityManager instance;

    private final List<WeakReference<Activity>> stack = new ArrayList<>();
    private WeakReference<Activity> current;
    private Application application;

    public static MyActivityManager getInstance() {
        if (instance == null) {
            synchronized (MyActivityManager.class) {
                if (instance == null) {
                    instance = new MyActivityManager();
                }
            }
        }
        return instance;
    }

    /** Starts tracking the application's activities; calling it again does nothing. */
    public synchronized void init(Application app) {
        if (app == null || application == app) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The resumed activity, or, when none is resumed right now, the top of the stack of live activities; null when
     * the app has none.
     */
    public synchronized Activity getCurrentActivity() {
        Activity activity = current == null ? null : current.get();
        if (activity != null && !activity.isFinishing()) {
            return activity;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a != null && !a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        remove(activity);
        stack.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
        remove(activity);
        stack.add(new WeakReference<>(activity));
    }

    @Override
    public synchronized void onActivityPaused(Activity activity) {
        if (current != null && current.get() == activity) {
            current = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        remove(activity);
        if (current != null && current.get() == activity) {
            current = null;
        }
    }

    private void remove(Activity activity) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a == null || a == activity) {
                stack.remove(i);
            }
        }
    }
}
