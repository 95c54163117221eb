package com.mathworks.jmi.bean;

/**
 * A bean event on its way to the host: the event, the bean and event indices, and the event data.
 */
public class CallbackData {
    // EventQueue replaces the event and its data when it merges a newer callback into this one.
    Object fEvent;
    /**
     * Fixed for life: coalescing matches on these two indices, so they must not change while
     * queued.
     */
    private final int fBeanIndex;
    private final int fEventIndex;
    Object fEventData;

    public CallbackData(Object event, int beanIndex, int eventIndex, Object eventData) {
        fEvent = event;
        fBeanIndex = beanIndex;
        fEventIndex = eventIndex;
        fEventData = eventData;
    }

    public Object getEvent() {
        return fEvent;
    }

    public int getBeanIndex() {
        return fBeanIndex;
    }

    public int getEventIndex() {
        return fEventIndex;
    }

    public Object getEventData() {
        return fEventData;
    }
}
