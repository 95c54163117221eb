package com.mathworks.jmi.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Entries waiting for the host, each under the handle the host is given for it. Not synchronized:
 * callers lock the queue.
 */
class EventQueue {
    private final Map<Integer, Object> fEntries = new HashMap<Integer, Object>();
    /**
     * Handles count up from 0 and are not reused after removal.
     */
    private int fNextHandle = 0;

    int add(Object entry) {
        int handle = fNextHandle++;
        fEntries.put(handle, entry);
        return handle;
    }

    // The entry is given out once; null after that.
    Object remove(int handle) {
        return fEntries.remove(handle);
    }

    /**
     * Merges the callback into a queued one for the same bean and event, which then carries the
     * newer event and data. Returns that entry's handle, or -1 when none is queued.
     */
    int tryToCoalesceCallback(CallbackData data) {
        // Stops at the first match in HashMap order, which is not insertion order.
        for (Map.Entry<Integer, Object> e : fEntries.entrySet()) {
            if (e.getValue() instanceof CallbackData) {
                CallbackData queued = (CallbackData) e.getValue();
                if (queued.getBeanIndex() == data.getBeanIndex()
                    && queued.getEventIndex() == data.getEventIndex()) {
                    // Only the event and data are replaced, so the queued entry keeps the handle
                    // the host already holds.
                    queued.fEvent = data.fEvent;
                    queued.fEventData = data.fEventData;
                    return e.getKey();
                }
            }
        }
        return -1;
    }
}
