package com.mathworks.jmi;

import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;
import com.mathworks.util.MatlabThreadException;
import com.mathworks.util.PlatformInfo;

import java.awt.EventQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Utilities for use by java classes.
 */
public class AWTUtilities {
    private AWTUtilities() {}

    /**
     * Schedule the specified method on the given object to be invoked later on the Event Dispatch
     * Thread without waiting for it.
     * @param inobject The object on which to invoke the method.
     * @param inmethod The method to invoke.
     * @param inargs The arguments required by the method.
     */
    public static void invokeLater(final Object inobject, final Method inmethod,
        final Object[] inargs) {
        // With inis_sync false the invoker is only queued, so nothing here waits and the caught
        // exceptions cannot arise from waiting; any exception from the called method is stored on
        // the invoker and dropped.
        Invoker invoker = new Invoker(false, inobject, inmethod, inargs);
        try {
            invoker.invoke(false);
        }
        catch (InterruptedException e) {
            // Ignore
        }
        catch (TimeoutException e) {
            // Ignore
        }
    }

    /**
     * Invoke the specified method on the given object on the Event Dispatch Thread and return the
     * result.
     * @param inobject The object on which to invoke the method.
     * @param inmethod The method to invoke.
     * @param inargs The arguments required by the method.
     * @throws IllegalAccessException if a reflective method object is incorrect
     * @throws IllegalArgumentException if a reflective method object is incorrect
     * @throws Throwable if an error occurs in the called method
     */
    public static Object invokeAndWait(final Object inobject, final Method inmethod,
        final Object... inargs) throws Throwable
    {
        // A failure inside the called method is rethrown to the caller; when the method returned
        // normally the raw result is returned, which is null for void methods.
        return invokeAndWaitInternal(false, inobject, inmethod, inargs).getResult();
    }

    /**
     * When indispatch is true, pending events are processed on the MATLAB thread while it waits,
     * so code that itself needs those events can finish.
     */
    static Object invokeAndWait(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getResult();
    }

    /**
     * The result must be a Boolean; any other type, null included, raises ConversionException. The
     * other typed variants follow the same rule for their own wrapper type.
     */
    static boolean invokeAndWaitBoolean(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getBooleanResult();
    }

    static byte invokeAndWaitByte(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getByteResult();
    }

    static char invokeAndWaitChar(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getCharResult();
    }

    static short invokeAndWaitShort(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getShortResult();
    }

    static int invokeAndWaitInt(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getIntResult();
    }

    static long invokeAndWaitLong(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getLongResult();
    }

    static float invokeAndWaitFloat(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getFloatResult();
    }

    static double invokeAndWaitDouble(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        return invokeAndWaitInternal(indispatch, inobject, inmethod, inargs).getDoubleResult();
    }

    /**
     * The invoke exception is checked before the result is used, so a failed call never reaches
     * the typed getters.
     */
    private static Invoker invokeAndWaitInternal(final boolean indispatch, final Object inobject,
        final Method inmethod, final Object... inargs) throws Throwable
    {
        Invoker invoker = new Invoker(indispatch, inobject, inmethod, inargs);
        // This call blocks until the runnable has released the latch, or until sTimeout elapses
        // when a timeout is set.
        invoker.invoke(true);
        Throwable e = invoker.getInvokeException();
        if (e != null) {
            throw e;
        }
        return invoker;
    }

    /**
     * Same as invokeAndWait, but builds a new instance through the constructor on the Event
     * Dispatch Thread.
     */
    static Object constructAndWait(final boolean indispatch, final Constructor inmethod,
        final Object... inargs) throws Throwable
    {
        Invoker invoker = new Invoker(indispatch, inmethod, inargs);
        invoker.invoke(true);
        Throwable e = invoker.getInvokeException();
        if (e != null) {
            throw e;
        }
        return invoker.getResult();
    }

    /**
     * Invoke the specified method on the given object on the Event Dispatch Thread.
     * @param inrunnable The runnable to runs on the Event Dispatch Thread.
     * @throws Throwable if an error occurs in the called method
     */
    public static void invokeAndWait(final Runnable inrunnable) throws Throwable {
        Invoker invoker = new Invoker(inrunnable);
        invoker.invoke(true);
        Throwable e = invoker.getInvokeException();
        if (e != null) {
            throw e;
        }
    }

    /**
     * Runs the runnable on the Event Dispatch Thread with dispatching enabled on Windows from the
     * start, so the waiting MATLAB thread keeps processing pending events.
     */
    public static void invokeAndWaitWithDispatch(final Runnable inrunnable) throws Throwable {
        // Only desktop initialization runnables may use this.
        if (!inrunnable.getClass().getName().startsWith("com.mathworks.mde.desk.MLDesktop$")) {
            throw new IllegalStateException("This method is only for desktop initialization");
        }
        Invoker invoker = new Invoker(inrunnable);
        if (PlatformInfo.isWindows()) {
            invoker.setDispatch(true);
        }
        invoker.invoke(true);
        Throwable e = invoker.getInvokeException();
        if (e != null) {
            throw e;
        }
    }

    /**
     * Invoke the specified method on the given object on the Event Dispatch Thread and return the
     * result.
     * @param inrunnable The runnable to run on the Event Dispatch Thread.
     * @throws Throwable if an error occurs in the called method
     */
    public static Object invokeAndWait(final InvocationRunnable inrunnable) throws Throwable {
        Invoker invoker = new Invoker(inrunnable);
        invoker.invoke(true);
        Throwable e = invoker.getInvokeException();
        if (e != null) {
            throw e;
        }
        return invoker.getResult();
    }

    /**
     * Exception thrown if timeout is not in range.
     */
    public static class TimeoutRangeException extends Exception {
        private static final String MSG = "\nTimeout must be in range [0:1].\n" +
            "0 means wait forever (default). \n" + "1 means wait for 60 seconds.";

        TimeoutRangeException() {
            super(MSG);
        }
    }

    // sTimeout is an integer, in milliseconds. Default is no timeout.
    private static int sTimeout = 0;

    /**
     * Set timeout for how long to wait for EventDispatchThread in seconds. Timeout must be a
     * double in the range [0:1]. Default value is 0 which means the call will wait forever. If you
     * expect the EDT to take a long time throw the timeout value to 1 and a timeout exception will
     * be thrown.
     */
    public static void setTimeout(double timeoutInSeconds) throws TimeoutRangeException {
        // Written as a negated range test so that NaN also fails and is rejected.
        if (!(timeoutInSeconds >= 0 && timeoutInSeconds <= 1)) {
            throw new TimeoutRangeException();
        }
        // A full value of 1 becomes 60000 ms, and 0.5 becomes 30000 ms. A value of 0 means wait
        // without limit.
        sTimeout = (int)(timeoutInSeconds * 1000 * 60);
    }

    /**
     * Number of times a runnable has been invoked, and number of times the watchdog engaged.
     */
    private static int sInvokeCount = 0;
    public static int getInvokeCount() {
        return sInvokeCount;
    }
    
    private static int sWatchDogCount = 0;
    public static int getWatchDogCount() {
        return sWatchDogCount;
    }

    /**
     * Exception thrown on result conversion failure.
     */
    public static class ConversionException extends Exception {
        private static final String MSG = "Improper return value conversion while dispatching java method.";
        ConversionException() {
            super(MSG);
        }
    }

    /**
     * Exception thrown on latch acquire timeout.
     */
    public static class TimeoutException extends Exception {
        private static final String MSG = "Timeout waiting for Event Dispatch Thread to finish.";
        TimeoutException(final long timeout) {
            super(MSG + "(" + timeout + ")");
        }
    }

    /**
     * A WatchDog is functionally a Runnable subclass used to set the Dispatch flag on an Invoker
     * after invoke has been called and the invoked code has not finished yet.
     */
    private abstract static class WatchDog implements Runnable {
        protected boolean fWatching = true;

        // When this is called, it means that the associated invoker succeeded,
        // and we should not set the dispatch flag.
        public void finished() {
            // finished must be called at most once for each watchdog.
            assert fWatching;
            fWatching = false;
        }
    }

    /**
     * A WatchedRunnable marks its WatchDog as finished once the run completes, so the WatchDog
     * no longer sets the dispatch flag.
     */
    private abstract static class WatchedRunnable implements Runnable {
        private WatchDog fWatchdog;

        WatchedRunnable(final WatchDog inwatchdog) {
            fWatchdog = inwatchdog;
        }

        /**
         * finished runs in a finally block, so the watchdog is disarmed even when watchedRun
         * throws.
         */
        public void run() {
            try {
                watchedRun();
            }
            finally {
                fWatchdog.finished();
            }
        }

        public abstract void watchedRun();
    }

    /**
     * The Invoker class wraps the code to run on the Event Dispatch Thread and, when run
     * synchronously, waits for it to finish. It holds the data shared by the invokeAndWait
     * variants to keep the duplication of code down.
     */
    private static class Invoker extends MatlabLatch {
        private InvocationRunnable fInvocationRunnable = null;

        private Object fResult; // Result of the runnable

        private Throwable fInvokeException;

        /**
         * This is the method that accually runs the desired code. If inis_sync is false, the
         * synchronization never actually occurs.
         */
        public void invoke(final boolean inis_sync) throws InterruptedException, TimeoutException {
            // The watchdog is queued behind the runnable. If it runs while fWatching is still
            // true, the runnable has not finished, so dispatching is turned on for the waiting
            // thread.
            final WatchDog watchdog = new WatchDog() {
                @Override
                public void run() {
                    if (fWatching) {
                        sWatchDogCount++;
                        setDispatch(true);
                    }
                }
            };
            Runnable invokeAndWait = new WatchedRunnable(watchdog) {
                @Override
                public void watchedRun() {
                    sInvokeCount++;
                    try {
                        fResult = fInvocationRunnable.runWithOutput();
                    }
                    finally {
                        // The latch is released in a finally block so that a waiting caller is
                        // never left blocked when the runnable throws.
                        release();
                    }
                }
            };
            if (!inis_sync) {
                EventQueue.invokeLater(invokeAndWait);
            } else {
                // Event Dispatch thread just runs this method directly.
                if (EventQueue.isDispatchThread()) {
                    // Queuing and then waiting here would deadlock, because the Event Dispatch
                    // Thread would block on work that only it can run.
                    invokeAndWait.run();
                    return;
                }
                // Schedule the watchdog after the runnable; if it runs before the runnable
                // has finished, pending events are dispatched while waiting.
                EventQueue.invokeLater(invokeAndWait);
                EventQueue.invokeLater(watchdog);
                // With sTimeout at 0 this waits with no limit.
                if (sTimeout == 0) {
                    acquire();
                } else if (!attempt(sTimeout)) {
                    throw new TimeoutException(sTimeout);
                }
            }
        }

        // These specializations exist because we need to capture the result.

        Invoker(final boolean indispatch, final Object inobject, final Method inmethod,
            final Object... inargs)
        {
            // The MVM context is captured on the calling thread and then reinstated on the Event
            // Dispatch Thread around the reflective call.
            final MVM mvm = Matlab.isMatlabAvailable() ? MvmContext.get() : null;
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    Object result = null;
                    try {
                        if (mvm != null) {
                            result = MvmContext.callWithContext(mvm, new Callable<Object>() {
                                public Object call() throws Exception {
                                    return inmethod.invoke(inobject, inargs);
                                }
                            });
                        }
                        else {
                            result = inmethod.invoke(inobject, inargs);
                        }
                    }
                    catch (InvocationTargetException targetException) {
                        // The target's own exception is unwrapped, so callers see the thrown cause
                        // rather than the reflection wrapper.
                        fInvokeException = targetException.getCause();
                    }
                    catch (Exception ex) {
                        fInvokeException = ex;
                    }
                    return result;
                }
            };
            setDispatch(indispatch);
        }

        Invoker(final boolean indispatch, final Constructor inmethod, final Object... inargs) {
            final MVM mvm = Matlab.isMatlabAvailable() ? MvmContext.get() : null;
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    Object result = null;
                    try {
                        if (mvm != null) {
                            result = MvmContext.callWithContext(mvm, new Callable<Object>() {
                                public Object call() throws Exception {
                                    return inmethod.newInstance(inargs);
                                }
                            });
                        }
                        else {
                            result = inmethod.newInstance(inargs);
                        }
                    }
                    catch (InvocationTargetException targetException) {
                        fInvokeException = targetException.getCause();
                    }
                    catch (Exception ex) {
                        fInvokeException = ex;
                    }
                    return result;
                }
            };
            setDispatch(indispatch);
        }

        Invoker(final Runnable inrunnable) {
            final MVM mvm = Matlab.isMatlabAvailable() ? MvmContext.get() : null;
            fInvocationRunnable = new InvocationRunnable() {
                public Object runWithOutput() {
                    try {
                        if (mvm != null) {
                            MvmContext.runWithContext(mvm, new Runnable() {
                                public void run() {
                                    inrunnable.run();
                                }
                            });
                        }
                        else {
                            inrunnable.run();
                        }
                    }
                    catch (RuntimeException ex) {
                        // The cause of a RuntimeException is reported when there is one; otherwise
                        // the exception itself is reported.
                        fInvokeException = ex.getCause();
                        if (fInvokeException == null) {
                            fInvokeException = ex;
                        }
                    }
                    return null;
                }
            };
        }

        /**
         * Exceptions thrown by this runnable are not caught here, so fInvokeException stays null.
         * The latch is still released by the finally block in invoke.
         */
        Invoker(final InvocationRunnable inrunnable) {
            fInvocationRunnable = inrunnable;
        }

        public Throwable getInvokeException() {
            return fInvokeException;
        }

        public Object getResult() {
            return fResult;
        }

        public boolean getBooleanResult() throws ConversionException {
            // A null result fails the instanceof test and so throws ConversionException.
            if (fResult instanceof Boolean) {
                return ((Boolean)fResult).booleanValue();
            }
            throw new ConversionException();
        }

        public byte getByteResult() throws ConversionException {
            if (fResult instanceof Byte) {
                return ((Byte)fResult).byteValue();
            }
            throw new ConversionException();
        }

        public char getCharResult() throws ConversionException {
            if (fResult instanceof Character) {
                return ((Character)fResult).charValue();
            }
            throw new ConversionException();
        }

        public short getShortResult() throws ConversionException {
            if (fResult instanceof Short) {
                return ((Short)fResult).shortValue();
            }
            throw new ConversionException();
        }

        public int getIntResult() throws ConversionException {
            if (fResult instanceof Integer) {
                return ((Integer)fResult).intValue();
            }
            throw new ConversionException();
        }

        public long getLongResult() throws ConversionException {
            if (fResult instanceof Long) {
                return ((Long)fResult).longValue();
            }
            throw new ConversionException();
        }

        public float getFloatResult() throws ConversionException {
            if (fResult instanceof Float) {
                return ((Float)fResult).floatValue();
            }
            throw new ConversionException();
        }

        public double getDoubleResult() throws ConversionException {
            if (fResult instanceof Double) {
                return ((Double)fResult).doubleValue();
            }
            throw new ConversionException();
        }
    }

    /**
     * A Synchronzer provides a basic synchronization <i>primitive</i>, as opposed to other
     * synchronizers such as mutexes, locks, and barriers. The Synchronizer basically has the
     * functionality of a semaphore with a maximum value of 1.
     */
    public interface Synchronizer {
        /**
         * Wait until the latch has been released. If the latch has already been released, this
         * method returns immediately. If a set of threads conspire to acquire a latch, but the
         * latch fails to be released, those threads are permanently hosed.
         * @exception InterruptedException if the thread is interrupted.
         */
        void acquire() throws InterruptedException;

        /**
         * Attemps to acquire the latch; returning with true if the latch is released, but false if
         * the latch is not released before the time allotted times out. If the current thread is
         * interrupted during the attempt, this method throws InterruptedException.
         * @param msecs Time to attempt latch aquisition, in milleseconds.
         * @exception InterruptedException if the thread is interrupted.
         */
        boolean attempt(long msecs) throws InterruptedException;

        /**
         * Release the latch. Wakes up all threads blocked on the latch.
         */
        void release();
    }

    /**
     * General Latch (ala Condition Variables) for use as a synchronization primitive. All threads
     * waiting in acquire () are released when release () is called; after that, acquire and
     * attempt return immediately.
     */
    public static class Latch implements Synchronizer {
        private boolean fReleased = false;

        /**
         * One static lock is shared by every Latch, so release calls notifyAll, which wakes
         * waiters of all latches. Each waiter then checks its own fReleased flag again.
         */
        private static final Object LATCH_LOCK = new Object();

        private static final long INFINITE = -1;

        public void acquire() throws InterruptedException {
            // Check to see if we can safely acquire this.
            String message = threadCheckFcn();
            if (message != null) {
                throw new InterruptedException(message);
            }

            // Thread.interrupted clears the interrupt status, so the interrupt is used up by the
            // exception thrown here.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Wait until the latch has been released. If the
            // lock has already been released while we've been trying
            // to acquire it, just return.
            boolean latched;
            do {
                waitFcn(INFINITE);
                latched = isLatched();
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            } while (!latched);
        }

        public boolean attempt(long msecs) throws InterruptedException {
            // What to do instead of acquiring.
            String message = threadCheckFcn();
            if (message != null) {
                throw new InterruptedException(message);
            }

            if (Thread.interrupted()) {
                throw new InterruptedException();       // clear status & throw
            }

            // A non-positive timeout returns false without checking whether the latch has already
            // been released.
            if (msecs <= 0) {
                return false;
            }

            // Wait until the latch has been released or
            // until the timeout has elapsed. If the latch
            // is released during the attempt, just return true.
            long waitTime = msecs;

            long start = System.currentTimeMillis();

            for (;;) {
                waitFcn(waitTime);

                // Note: no need to re-check state upon wakeup because
                // failure just rolls over into code to recompute
                // wait time anyway.
                if (isLatched()) {
                    return true;
                }

                // The remaining time is taken from the original start time, so early wakeups do
                // not stretch the total wait. For example, with msecs 100 and a wakeup after 30
                // ms, the next wait is 70 ms.
                waitTime = msecs - (System.currentTimeMillis() - start);

                if (waitTime <= 0) {
                    return false;
                }

                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
            }
        }

        /**
         * Wait for signal that the latch has been released. This is just the minimal support for
         * waiting using the LATCH_LOCK. This won't work with MATLAB, you need to use the
         * MatlabLatch to synchronize with the MATLAB thread.
         */
        protected void waitFcn(long time) throws InterruptedException {
            defaultWaitFcn(time);
        }

        protected void defaultWaitFcn(long time) throws InterruptedException {
            synchronized (LATCH_LOCK) {
                // If the latch has already been released, return immediately.
                if (fReleased) {
                    return;
                }

                if (time == INFINITE) {
                    LATCH_LOCK.wait();
                }
                else {
                    LATCH_LOCK.wait(time);
                }
            }
        }

        protected boolean isLatched() {
            synchronized (LATCH_LOCK) {
                return fReleased;
            }
        }

        private void setReleased() {
            synchronized (LATCH_LOCK) {
                fReleased = true;
                LATCH_LOCK.notifyAll();
            }
        }

        public void release() {
            setReleased();
        }

        // This default check fails call to a Latch method from the MATLAB thread.
        // This method should be overriden by subclasses, if it returns
        // a null message acquire() can proceed.
        protected String threadCheckFcn() {
            // On the MATLAB thread, a plain Latch would block the thread without processing
            // events, so its use there is refused.
            if (NativeMatlab.nativeIsMatlabThread()) {
                return "Use MatlabLatch to synchronize with the MATLAB thread";
            }
            else {
                return null;
            }
        }
    }

    /**
     * This is Latch semantics adapted to event loops for waiting within the MATLAB thread. In
     * particular, we need to do some special handling based on whether or not the thread doing the
     * waiting has MATLAB context.
     */
    public static class MatlabLatch extends Latch {
        private static final int WAIT_TIME = 10;

        // When set, pending events are also processed while waiting on the MATLAB thread.
        private volatile boolean fDispatch = false;

        private void safeWait() {
            // We have to check if we were released here before waiting for a a
            // potentially long process to pass.
            if (NativeMatlab.nativeIsMatlabThread() && !isLatched()) {
                // Let the MATLAB thread process system events while it waits.
                try {
                    NativeMatlab.processSynchronousSystemEvents();
                    // Also dispatch pending events if requested.
                    if (fDispatch && !isLatched()) {
                        NativeMatlab.processPendingEvents();
                    }
                }
                catch (MatlabThreadException e) {
                    // Ignore
                }
            }
        }

        /**
         * The time argument is ignored: each call waits at most 10 ms, and the loop in acquire or
         * attempt calls this repeatedly until it finishes.
         */
        protected void waitFcn(long time) throws InterruptedException {
            // Wait in short slices so the MATLAB thread can keep processing events.
            defaultWaitFcn(WAIT_TIME);
            safeWait();
        }

        // In the case of MatlabLatch, acquire can be run from either thread.
        protected String threadCheckFcn() {
            return null;
        }

        /**
         * The watchdog may call this from the Event Dispatch Thread while another thread is
         * waiting on the latch.
         */
        protected void setDispatch(final boolean indispatch) {
            fDispatch = indispatch;
        }
    }

    /**
     * A reusable Synchronizer: once its MatlabLatch has been released, the next acquire or attempt
     * starts with a fresh MatlabLatch.
     */
    public static class MatlabWait implements Synchronizer {
        private Latch fLatch = new MatlabLatch();
        private final Object fLock = new Object();

        /**
         * A latch is replaced only when indeactivate is true and it has already been released.
         * release passes false, so it acts on the current latch.
         */
        private Latch getLatch(boolean indeactivate) {
            Latch currentLatch;
            synchronized (fLock) {
                currentLatch = fLatch;

                // The released check and the swap happen under the lock, so two acquirers that run
                // at the same time share one new latch.
                if (indeactivate && currentLatch.isLatched()) {
                    currentLatch = new MatlabLatch();
                    fLatch = currentLatch;
                }
            }
            return currentLatch;
        }

        public void acquire() throws InterruptedException {
            getLatch(true).acquire();
        }

        public boolean attempt(long msecs) throws InterruptedException {
            return getLatch(true).attempt(msecs);
        }

        public void release() {
            getLatch(false).release();
        }
    }

    /**
     * Interface for runnable code to actually return a value.
     */
    public interface InvocationRunnable {
        Object runWithOutput();
    }
}
