package com.valvirex.msg;

import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * EventBus like implementaion, using RxJava
 *
 */
public class Rxbus {

    private static final String TAG = "Rxbus";

    private final Scheduler mDefaultScheduler;
    /**
     * switch of log, false by default
     */
    private final boolean mVerbose;
    /**
     * the mode of validate, false by default, throw exception if there listening interests not ordered, may impact performance if set true
     */
    private final boolean mValidate;

    private final Subject<Msg> mSubject;
    private final Map<Integer, Msg> mStickyEvent;

    private Rxbus(Scheduler scheduler, boolean verbose, boolean validate) {
        mDefaultScheduler = scheduler;
        mVerbose = verbose;
        mValidate = validate;
        mSubject = PublishSubject.create();
        mStickyEvent = new ConcurrentHashMap<>();
    }

    /**
     * post a message
     */
    public void post(Msg msg) {
        Log.i(TAG, "post: " + msg);
        mSubject.onNext(msg);
    }

    /**
     * post a sticky message, will send to new registrant
     */
    public void postSticky(Msg msg) {
        Log.i(TAG, "postSticky: " + msg);
        // Keyed by what, so a later sticky message replaces the earlier one with the same what.
        mStickyEvent.put(msg.what(), msg);
        mSubject.onNext(msg);
    }

    /**
     * register event and its interests to Rxbus, the event's interests should be ordered
     *
     * @param interests        interests of event, should be ordered
     * @param event            event to register
     * @return Disposable of the subscription to posted events, dispose it if you don't want to listen anymore
     */
    public Disposable register(Integer[] interests, Consumer<Msg> event) {
        return register(interests, event, mDefaultScheduler);
    }

    /**
     * register event and its interests to {@link Rxbus}, the event's interests should be ordered
     *
     * @param interests        interests of event, should be ordered
     * @param event            event to register
     * @param scheduler        scheduler to observe on, null to use the default scheduler
     * @return Disposable of the subscription to posted events, dispose it if you don't want to listen anymore
     */
    public Disposable register(Integer[] interests, Consumer<Msg> event, Scheduler scheduler) {
        // Interests must be in ascending order because matching uses binary search. An unsorted
        // array silently misses messages unless validation is on, in which case it throws instead.
        if (mValidate) validate(interests);
        scheduler = (scheduler == null) ? mDefaultScheduler : scheduler;
        // Replays stored sticky messages for these interests, in interest order, on the chosen
        // scheduler. Each interest yields at most one message: the latest one stored for that
        // what.
        Observable<Msg> sticky = Observable.fromArray(interests)
                .observeOn(scheduler)
                .filter(mStickyEvent::containsKey)
                .filter(mStickyEvent::containsKey)
                .map(mStickyEvent::get)
                .filter(Rxbus::isNotNull);
        // sticky events get their own subscription, only the one for posted events is returned
        logSubscribe(event, sticky);
        // Live messages come through a separate subscription from the sticky replay, so their
        // order relative to it is not fixed. Messages posted before this call are never delivered
        // here unless they were posted sticky.
        return logSubscribe(event, bufferSubject(i -> matchesInterests(interests, i), scheduler));
    }

    static boolean matchesInterests(Integer[] interests, Msg it) throws Exception {
        // Non-negative only when what is in interests. The result is meaningless if interests is
        // not sorted ascending.
        return Arrays.binarySearch(interests, it.what()) >= 0;
    }

    private Disposable logSubscribe(Consumer<Msg> event, Observable<Msg> subject) {
        // In verbose mode each delivery is logged before the consumer runs.
        return mVerbose ? subject.doOnNext(logMessage(event))
                .subscribe(event) : subject.subscribe(event);
    }

    static void logDispatch(Consumer event, Msg Msg) throws Exception {
        Log.d(TAG, String.format("dispatch event %s to %s", Msg, event));
    }

    private Consumer<Msg> logMessage(Consumer<Msg> event) {
        return message -> logDispatch(event, message);
    }

    /**
     * observe event, the observable is cold every time its invoked, the first event emission will be the sticky event which had posted before, if exist.
     * <pre>
     * Disposable subscribeSend = mRxbus.observe(EVENT_TYPE_1)
     *         .subscribeOn(Schedulers.io())
     *         .subscribe(...);
     * </pre>
     */
    public Observable<Msg> observe(Integer interest) {
        // Cold: each subscriber first gets the stored sticky message for this interest, if any,
        // then live messages. Live delivery starts only after the sticky part completes.
        Observable<Msg> subject = Observable.just(interest)
                .filter(mStickyEvent::containsKey)
                .filter(mStickyEvent::containsKey)
                .map(mStickyEvent::get)
                .filter(Rxbus::isNotNullObserved)
                .concatWith(bufferSubject(i -> matchesWhat(interest, i), mDefaultScheduler));
        return mVerbose ? subject.doOnNext(Rxbus::logObserved) : subject;
    }

    static boolean matchesWhat(Integer interest, Msg it) throws Exception {
        return interest == it.what();
    }

    static void logObserved(Msg msg) throws Exception {
        Log.d(TAG, String.format("dispatch event %s", msg));
    }

    static boolean isNotNullObserved(Msg msg) throws Exception {
        return msg != null;
    }

    private Observable<Msg> bufferSubject(Predicate<Msg> predicate, Scheduler scheduler) {
        return mSubject.observeOn(scheduler).filter(predicate);
    }

    /**
     * validate if the interests are ordered
     * <p>
     * if not ordered, throws unchecked exception {@link IllegalArgumentException}
     */
    private void validate(Integer[] interests) {
        // Sorts a copy and compares it with the original, so equal neighbours pass. This costs one
        // sort per registration.
        Integer[] copy = Arrays.copyOf(interests, interests.length);
        Arrays.sort(copy);
        if (!Arrays.equals(copy, interests)) {
            throw new IllegalArgumentException("interests should be ordered");
        }
    }

    static boolean isNotNull(Msg msg) throws Exception {
        return msg != null;
    }

    /**
     * remove given message from sticky message queue
     *
     * @param msgWhat what of Msg to remove
     */
    public void removeSticky(Integer msgWhat) {
        Log.i(TAG, "removeSticky: " + msgWhat);
        // Affects only later registrants; messages already replayed stay delivered.
        mStickyEvent.remove(msgWhat);
    }

    public void destroy() {
        // After this, new registrants and observers get no replay until something is posted sticky
        // again.
        mStickyEvent.clear();
        mSubject.onComplete();
        Log.i(TAG, "destroyed");
    }

    /**
     * Builder of RxBus, default verbose(print log) false and default scheduler Schedulers.io()
     */
    public static class Builder {

        /**
         * scheduler to schedule event dispatch
         */
        private Scheduler mScheduler;
        /**
         * switch of log, false by default
         */
        private boolean mVerbose;
        /**
         * the mode of validate, false by default, throw exception if there listening interests not ordered, may impact performance if set true
         */
        private boolean mValidate;


        public Builder scheduler(Scheduler scheduler) {
            mScheduler = scheduler;
            return this;
        }

        /**
         * set verbose mode, true to print execute log, false by default
         */
        public Builder verbose(boolean verbose) {
            mVerbose = verbose;
            return this;
        }

        /**
         * set validate mode, false by default
         */
        public Builder validate(boolean validate) {
            mValidate = validate;
            return this;
        }

        public Rxbus build() {
            Scheduler scheduler;
            if (mScheduler != null) {
                scheduler = mScheduler;
            } else {
                // Without an explicit scheduler, dispatch runs on the io pool, not on the caller's
                // thread.
                scheduler = Schedulers.io();
            }
            return new Rxbus(scheduler, mVerbose, mValidate);
        }
    }
}
