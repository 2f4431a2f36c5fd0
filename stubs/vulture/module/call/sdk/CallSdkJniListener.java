// Stand-in for the conferencing SDK's native call layer (vulture.module.call.sdk.CallSdkJniListener, JNI): the
// native side calls back through the listener made last; each report runs on the call thread's handler.
package vulture.module.call.sdk;

import android.util.ThreadedHandler;

import com.valvirex.msg.Rxbus;

public class CallSdkJniListener {
    private static volatile CallSdkJniListener current;

    private final ThreadedHandler handler;
    private final ICallSdkObserver observer;
    private final Rxbus bus;

    public CallSdkJniListener(ThreadedHandler handler, ICallSdkObserver observer, Rxbus bus) {
        this.handler = handler;
        this.observer = observer;
        this.bus = bus;
        current = this;
    }

    static CallSdkJniListener current() {
        return current;
    }

    /** Runs a report to the observer on the call thread. */
    void report(final Report report) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                report.to(observer);
            }
        });
    }

    interface Report {
        void to(ICallSdkObserver observer);
    }
}
