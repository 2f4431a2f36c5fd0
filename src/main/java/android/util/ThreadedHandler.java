package android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A Handler on its own HandlerThread, started with the given name and priority.
 */
public class ThreadedHandler extends Handler {

    private ThreadedHandler(Looper looper) {
        super(looper);
    }

    public static ThreadedHandler create(String name, int priority) {
        HandlerThread thread = new HandlerThread(name, priority);
        thread.start();
        return new ThreadedHandler(thread.getLooper());
    }
}
