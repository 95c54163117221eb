package com.mathworks.jmi.bean;

/**
 * The host's receiver of the bean events that UDD listens to.
 */
public interface EventServer {
    /**
     * The format is passed as the caller gives it; the indices name the bean and the event.
     */
    void executeCallback(Object bean, int beanIndex, int eventIndex, int format, Object eventData);
}
