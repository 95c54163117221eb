/*
 * Checks AWTUtilities against a running host. Code handed to it runs on the event dispatch thread,
 * and its result or exception comes back; typed calls convert or fail; the timeout is
 * range-checked; and the latches open on release. Some tests start from the host thread through
 * OnHost.call, where the watchdog and the caller's MVM matter. Counters are read before and after
 * each call, so the checks hold whatever ran first.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.jmi.AWTUtilities.InvocationRunnable;
import com.mathworks.mvm.MVM;
import com.mathworks.mvm.context.MvmContext;

import host.OnHost;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AWTUtilitiesTest
{
    @BeforeAll
    static void startHost()
    {
        OnHost.start();
    }

    @Test
    void codeRunsOnTheEdtAndItsResultOrExceptionComesBack() throws Throwable
    {
        int invoked = AWTUtilities.getInvokeCount();
        // The method is called reflectively on "abc", so the boxed length 3 comes back.
        assertEquals(3, AWTUtilities.invokeAndWait("abc", String.class.getMethod("length")));
        // A null target works for the static parseInt, and its NumberFormatException reaches the
        // caller as itself, not wrapped.
        assertThrows(NumberFormatException.class,
                     () -> AWTUtilities.invokeAndWait(null, Integer.class.getMethod("parseInt", String.class), "x"));
        AtomicReference<Boolean> onEdt = new AtomicReference<>();
        AWTUtilities.invokeAndWait(() -> onEdt.set(EventQueue.isDispatchThread()));
        assertTrue(onEdt.get());
        assertEquals("done", AWTUtilities.invokeAndWait((InvocationRunnable) () -> "done"));
        // Casting to Runnable picks the void overload; an unchecked exception thrown there is
        // rethrown to the caller.
        assertThrows(IllegalStateException.class, () -> AWTUtilities.invokeAndWait((Runnable) () -> {
            throw new IllegalStateException();
        }));
        CountDownLatch later = new CountDownLatch(1);
        AWTUtilities.invokeLater(later, CountDownLatch.class.getMethod("countDown"), new Object[0]);
        assertTrue(later.await(10, TimeUnit.SECONDS));
        // Five invokeAndWait calls plus one invokeLater make six, so the two calls that threw are
        // counted too.
        assertEquals(invoked + 6, AWTUtilities.getInvokeCount());
    }

    @Test
    void typedResultsConvertOrFail() throws Throwable
    {
        assertEquals(3, AWTUtilities.invokeAndWaitInt(false, "abc", String.class.getMethod("length")));
        assertEquals(2.0, AWTUtilities.invokeAndWaitDouble(false, null, Math.class.getMethod("sqrt", double.class), 4.0));
        assertFalse(AWTUtilities.invokeAndWaitBoolean(false, "abc", String.class.getMethod("isEmpty")));
        // An int result is not turned into a boolean: the call fails with ConversionException, as
        // does a String asked for as a long.
        assertThrows(AWTUtilities.ConversionException.class,
                     () -> AWTUtilities.invokeAndWaitBoolean(false, "abc", String.class.getMethod("length")));
        assertThrows(AWTUtilities.ConversionException.class,
                     () -> AWTUtilities.invokeAndWaitLong(false, "abc", String.class.getMethod("trim")));
        Object built = AWTUtilities.constructAndWait(false, StringBuilder.class.getConstructor(String.class), "ab");
        assertEquals("ab", built.toString());
    }

    @Test
    void timeoutMustBeInRangeAndASlowEdtTimesOut() throws Throwable
    {
        assertThrows(AWTUtilities.TimeoutRangeException.class, () -> AWTUtilities.setTimeout(-0.1));
        assertThrows(AWTUtilities.TimeoutRangeException.class, () -> AWTUtilities.setTimeout(1.5));
        // NaN fails both less-than and greater-than checks, so it is refused only when tested for
        // on its own.
        assertThrows(AWTUtilities.TimeoutRangeException.class, () -> AWTUtilities.setTimeout(Double.NaN));
        // A timeout far below the 500 ms sleep makes the wait give up with TimeoutException.
        AWTUtilities.setTimeout(0.0005);
        try {
            assertThrows(AWTUtilities.TimeoutException.class, () -> AWTUtilities.invokeAndWait(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // ends the wait
                }
            }));
        } finally {
            // Put back in finally so that a failed assertion cannot leave the short timeout in
            // place for later tests.
            AWTUtilities.setTimeout(0);
        }
    }

    @Test
    void onlyDesktopRunnablesMayDispatchWhileWaiting()
    {
        // A plain lambda is not a desktop runnable, so the call is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AWTUtilities.invokeAndWaitWithDispatch(() -> { }));
    }

    @Test
    void edtCodeThatWaitsForTheHostThreadFinishesThroughTheWatchdog() throws Throwable
    {
        int watchdogs = AWTUtilities.getWatchDogCount();
        AtomicReference<Boolean> ranOnHost = new AtomicReference<>();
        // The host thread blocks in invokeAndWait while the dispatch thread waits on a runnable
        // queued to that same host thread. The call returns only because a watchdog lets that
        // runnable run, and the count expects exactly one watchdog.
        OnHost.call(() -> {
            AWTUtilities.invokeAndWait(() -> {
                SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
                Matlab.whenMatlabReady(() -> {
                    ranOnHost.set(NativeMatlab.nativeIsMatlabThread());
                    loop.exit();
                });
                loop.enter();
            });
            return null;
        });
        assertTrue(ranOnHost.get());
        assertEquals(watchdogs + 1, AWTUtilities.getWatchDogCount());
    }

    @Test
    void theCallersMvmIsInForceOnTheEdt() throws Throwable
    {
        AtomicReference<MVM> seen = new AtomicReference<>();
        MVM hostMvm = OnHost.call(() -> {
            AWTUtilities.invokeAndWait(() -> seen.set(MvmContext.get()));
            return MvmContext.get();
        });
        assertNotNull(hostMvm);
        assertSame(hostMvm, seen.get());
        AWTUtilities.invokeAndWait(() -> seen.set(MvmContext.get()));
        // The test thread has no MVM, so the code sees null; the host's MVM did not stay in force
        // after the earlier call.
        assertNull(seen.get());
    }

    @Test
    void latchReleaseWakesWaitersAndAttemptTimesOut() throws Exception
    {
        for (AWTUtilities.Latch latch : new AWTUtilities.Latch[] {new AWTUtilities.Latch(), new AWTUtilities.MatlabLatch()}) {
            Thread waiter = new Thread(() -> {
                try {
                    latch.acquire();
                } catch (InterruptedException e) {
                    // the join below then fails
                }
            });
            waiter.start();
            // Before release, the timed attempt returns false. After release it succeeds, so one
            // release opens the latch for every later waiter, not just the first.
            assertFalse(latch.attempt(20));
            latch.release();
            waiter.join(10000);
            assertFalse(waiter.isAlive());
            assertTrue(latch.attempt(20));
        }
    }

    @Test
    void aPlainLatchIsRefusedOnTheHostThread() throws Throwable
    {
        OnHost.call(() -> {
            // On the host thread a plain Latch refuses to wait and throws InterruptedException. A
            // MatlabLatch that was released first lets acquire return.
            assertThrows(InterruptedException.class, () -> new AWTUtilities.Latch().acquire());
            AWTUtilities.MatlabLatch latch = new AWTUtilities.MatlabLatch();
            latch.release();
            latch.acquire();
            return null;
        });
    }

    @Test
    void matlabWaitCanBeUsedAgainAfterARelease() throws Exception
    {
        AWTUtilities.MatlabWait wait = new AWTUtilities.MatlabWait();
        for (int use = 0; use < 2; use++) {
            // A false attempt at the start of each of the two uses shows that a finished wait
            // closes again.
            assertFalse(wait.attempt(20));
            Thread waiter = new Thread(() -> {
                try {
                    wait.acquire();
                } catch (InterruptedException e) {
                    // the loop below then never ends
                }
            });
            waiter.start();
            // Released until the waiter wakes: a release before it waits is spent on the old latch.
            while (waiter.isAlive()) {
                wait.release();
                waiter.join(10);
            }
        }
    }
}
