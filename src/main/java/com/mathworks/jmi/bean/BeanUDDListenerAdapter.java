package com.mathworks.jmi.bean;

/**
 * Adapt beans so that their events can be listened to by UDD.
 */
public class BeanUDDListenerAdapter {
    /**
     * Callbacks go to the server together with this bean and its two indices, so the server needs
     * no lookup.
     */
    private EventServer fEventServer;
    private Object fBean;

    private int fBeanIndex;
    private int fEventIndex;

    public BeanUDDListenerAdapter(EventServer eventServer,
        Object bean, int beanIndex, int eventIndex) {

        fEventServer = eventServer;
        fBean        = bean;
        fBeanIndex   = beanIndex;
        fEventIndex  = eventIndex;
    }

    /**
     * Forwards the event to the event server for this bean and event.
     */
    public final void executeCallback(Object eventData, int format) {
        // The argument order differs from this method's own: bean, bean index, event index,
        // format, then the event data.
        fEventServer.executeCallback(fBean, fBeanIndex, fEventIndex, format, eventData);
    }
}
