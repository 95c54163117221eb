package com.mathworks.jmi.bean;

/**
 * The host's beans, by index: attaches and detaches the callback for an event of a bean.
 */
public interface MatlabBeanInterface {
    void addCallback(int bean, int event, EventCallback callback);

    /**
     * Detaches by the same bean and event indices that were given to addCallback.
     */
    void removeCallback(int bean, int event);
}
