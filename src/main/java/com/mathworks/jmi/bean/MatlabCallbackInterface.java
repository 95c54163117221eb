package com.mathworks.jmi.bean;

import com.mathworks.jmi.NativeMatlab;
import com.mathworks.util.Log;

import java.util.Hashtable;

public class MatlabCallbackInterface implements EventCallback {

    private int fEventID;

    private static final EventQueue EVENT_QUEUE = new EventQueue();

    public MatlabCallbackInterface(int MatlabCallbackID) {
        this.fEventID = MatlabCallbackID;
    }

    /**
     * Queues the callback and posts its handle to MATLAB, retrying a few times if posting fails.
     */
    public final void executeCallback(Object event, int beanIndex,
        int eventIndex, Object eventData) {

        CallbackData callbackData = new CallbackData (event, beanIndex, eventIndex, eventData);

        int handle = 0;

        // Coalescing and adding share one lock, so a callback cannot be merged into an entry that
        // is being added at the same time.
        synchronized (EVENT_QUEUE) {
            // Already merged into a pending callback, nothing to post.
            if (EVENT_QUEUE.tryToCoalesceCallback(callbackData) >= 0) {
                return;
            }

            // The handle is what MATLAB gets back; it later passes it to getCallbackData to remove
            // the entry.
            handle = EVENT_QUEUE.add(callbackData);
        }

        int attempt = 1;

        // Posting happens outside the lock, so a slow MATLAB queue does not block other producers.
        while (!NativeMatlab.postUserEventToMatlab(fEventID, handle)) {
            // Stops after MAXIMUM_ATTEMPTS posts, 5 tries with 500 ms sleeps between them, about 2
            // s. After that the callback is dropped and its entry stays queued.
            if(attempt++ == MAXIMUM_ATTEMPTS) {
                break;
            }
            Log.printLn("MatlabCallbackInterface::failed to send callback to MATLAB. Attempt " + attempt + " of " + MAXIMUM_ATTEMPTS);
            try {
                // An interrupt only cuts this wait short; the loop keeps retrying.
                Thread.sleep(WAITTIME);
            } catch (InterruptedException e) {
            }
        }
    }

    // Used to send a Java created event to MATLAB.
    public static void createMatlabEvent(int callbackEvent, Object event) {

        long handle;

        synchronized (EVENT_QUEUE) {
            // Unlike executeCallback, this makes no coalescing attempt and does not retry a failed
            // post.
            handle = EVENT_QUEUE.add(event);
        }
        NativeMatlab.postUserEventToMatlab(callbackEvent, handle);
    }

    // Used to retrieve arbitrary data, MATLAB only sends integer handle
    // which is used to retrieve the event data object.
    public static Object getEventData(int handle) {

        Object callbackData;

        synchronized (EVENT_QUEUE) {
            // Each handle can be read only once; a second call with the same handle gets whatever
            // the queue returns for a removed entry.
            callbackData = EVENT_QUEUE.remove(handle);
        }

        return callbackData;
    }

    // Used to retrieve instances of the CallbackData class.
    public static CallbackData getCallbackData(int handle) {

        CallbackData callbackData;

        synchronized (EVENT_QUEUE) {
            // Throws ClassCastException if the handle was queued by createMatlabEvent with an
            // object that is not CallbackData.
            callbackData = (CallbackData) EVENT_QUEUE.remove(handle);
        }

        return callbackData;
    }

    // Cache callback objects as much as possible. This stops us
    // creating a unique callback object for every callback. Instead
    // the same object is used to create a callback Java events for
    // all callbacks from events matching that index in BeanAdapter.
    private static Hashtable<Integer, MatlabCallbackInterface> sCallbackInterfaces = new Hashtable<Integer, MatlabCallbackInterface>();

    public static void addCallback(MatlabBeanInterface beanAdapter, int bean, int event, int mcsb) {
        MatlabCallbackInterface callbackInterface = null;

        // Hashtable methods are synchronized, but this get and put are not one step. Two threads
        // may both create an interface for the same ID, and the last put replaces the first.
        callbackInterface = sCallbackInterfaces.get(mcsb);
        if (callbackInterface == null) {
            callbackInterface = new MatlabCallbackInterface(mcsb);
            sCallbackInterfaces.put(mcsb, callbackInterface);
        }

        beanAdapter.addCallback(bean, event, callbackInterface);
    }

    public static void removeCallback(MatlabBeanInterface beanAdapter, int bean, int event) {
        beanAdapter.removeCallback(bean, event);
    }

    /** constant declaration **/
    /* amount of time in ms to wait before trying to post an event again */
    private static final int WAITTIME = 500;

    // Maximum number of attempts to post events to the MATLAB queue.
    private static final int MAXIMUM_ATTEMPTS = 5;
}
