package com.mathworks.jmi.bean;

/**
 * Receives the events of a bean.
 */
public interface EventCallback {
    /**
     * The arguments are as in CallbackData: the event, the bean and event indices, and the event
     * data.
     */
    void executeCallback(Object event, int beanIndex, int eventIndex, Object eventData);
}
