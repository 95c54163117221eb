/*
 * Checks the bean bridge against a running host. Bean events reach the host's callbacks until
 * removed, events queued while the host is busy merge, Java-made events reach their handler,
 * finalized beans are reported, and the UDD adapter passes its data on. OnHost.call(() -> null)
 * serves as a barrier before checking that something did not happen.
 */
package com.mathworks.jmi.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.NativeMatlab;

import host.Host;
import host.OnHost;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MatlabCallbackInterfaceTest
{
    /**
     * JUnit makes a new instance for each test method, so every test starts with an empty queue.
     */
    private final BlockingQueue<CallbackData> fReceived = new LinkedBlockingQueue<>();

    @BeforeAll
    static void startHost()
    {
        OnHost.start();
    }

    // Registers the bean with the host, and its event with the host's callback of this id.
    private int listen(PropertyChangeSupport bean, int event, int id)
    {
        int index = Host.BEANS.register(bean);
        Host.registerCallback(id, fReceived::add);
        // Ties the bean's index and the event number to the host callback with this id, which adds
        // what it receives to fReceived.
        MatlabCallbackInterface.addCallback(Host.BEANS, index, event, id);
        return index;
    }

    @Test
    void beanEventsReachTheHostsCallbackUntilRemoved() throws Throwable
    {
        PropertyChangeSupport bean = new PropertyChangeSupport("source");
        int index = listen(bean, 3, 41);

        bean.firePropertyChange("size", 1, 2);
        // Delivery runs on the host thread, so the poll waits up to ten seconds rather than
        // reading at once.
        CallbackData data = fReceived.poll(10, TimeUnit.SECONDS);
        assertEquals(index, data.getBeanIndex());
        assertEquals(3, data.getEventIndex());
        assertEquals(2, data.getEventData());
        assertEquals("size", ((PropertyChangeEvent) data.getEvent()).getPropertyName());

        MatlabCallbackInterface.removeCallback(Host.BEANS, index, 3);
        bean.firePropertyChange("size", 2, 3);
        OnHost.call(() -> null);
        // After the barrier any callback would already be queued, so a plain poll returning null
        // shows that none was sent.
        assertNull(fReceived.poll());
    }

    @Test
    void eventsQueuedWhileTheHostIsBusyMergeIntoTheLatest() throws Throwable
    {
        PropertyChangeSupport bean = new PropertyChangeSupport("source");
        listen(bean, 5, 42);

        CountDownLatch busy = new CountDownLatch(1);
        Matlab.whenMatlabReady(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // done being busy
            }
        });
        // Both events fire while the waiting runnable holds the host thread, so the second merges
        // into the still-queued first and only value 3 arrives.
        bean.firePropertyChange("size", 1, 2);
        bean.firePropertyChange("size", 2, 3);
        busy.countDown();
        OnHost.call(() -> null);
        assertEquals(3, fReceived.poll().getEventData());
        assertNull(fReceived.poll());
    }

    @Test
    void queuedEntriesAreTakenOnceAndMergeOnlyForTheSameBeanAndEvent()
    {
        EventQueue queue = new EventQueue();
        int first = queue.add(new CallbackData("e1", 1, 2, "a"));
        int other = queue.add(new CallbackData("e2", 1, 3, "b"));
        // (1, 2) matches the first entry, not (1, 3), so the merge returns that entry's handle and
        // puts "e3" and "c" into it.
        assertEquals(first, queue.tryToCoalesceCallback(new CallbackData("e3", 1, 2, "c")));
        CallbackData merged = (CallbackData) queue.remove(first);
        assertEquals("e3", merged.getEvent());
        assertEquals("c", merged.getEventData());
        assertNull(queue.remove(first));
        // Bean 2 matches no entry, so nothing merges and the other entry keeps "b".
        assertEquals(-1, queue.tryToCoalesceCallback(new CallbackData("e4", 2, 2, "d")));
        assertEquals("b", ((CallbackData) queue.remove(other)).getEventData());
    }

    @Test
    void javaCreatedEventsReachTheHostsHandlerOfTheirTypeInOrderOnTheHostThread() throws Throwable
    {
        List<Object> handled = new ArrayList<>();
        Host.registerEventHandler(77, event -> handled.add(List.of(event, NativeMatlab.nativeIsMatlabThread())));
        Object other = new Object();
        MatlabCallbackInterface.createMatlabEvent(77, "exported");
        MatlabCallbackInterface.createMatlabEvent(77, other);
        // Both events reach handler 77 on the host thread in creation order; reading the list
        // inside OnHost.call waits until they have been handled.
        assertEquals(List.of(List.of("exported", true), List.of(other, true)), OnHost.call(() -> handled));
    }

    @Test
    void aFinalizedBeanIsReportedToTheHostByIndex() throws Throwable
    {
        Object bean = new Object();
        int index = Host.BEANS.register(bean);
        assertTrue(Host.BEANS.has(index));
        // finalize is called directly, and the barrier lets the host drop the index before has is
        // checked.
        new BeanFinalizeNotifier(index).finalize();
        OnHost.call(() -> null);
        assertFalse(Host.BEANS.has(index));
    }

    @Test
    void uddAdapterHandsItsBeanAndIndicesToTheEventServer()
    {
        List<Object> received = new ArrayList<>();
        Host.addUddCallback(4, 9, (bean, beanIndex, eventIndex, format, data) ->
            received.addAll(List.of(bean, beanIndex, eventIndex, format, data)));
        new BeanUDDListenerAdapter(Host.EVENT_SERVER, "bean", 4, 9).executeCallback("data", 2);
        // The adapter passes its own bean and the indices 4 and 9, with the format 2 and the data,
        // in EventServer's argument order.
        assertEquals(List.of("bean", 4, 9, 2, "data"), received);
    }
}
