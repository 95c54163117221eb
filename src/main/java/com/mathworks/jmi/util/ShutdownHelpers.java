package com.mathworks.jmi.util;

import com.mathworks.jmi.Support;
import com.mathworks.mwswing.MJOptionPane;
import com.mathworks.util.NativeJava;
import com.mathworks.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InvocationEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jetbrains.annotations.Nullable;

import sun.awt.AWTAutoShutdown;

/**
 * Collection of shutdown helper functions.
 */
public final class ShutdownHelpers {

    public static final long WINDOW_CLOSER_TIMEOUT_SEC = 10;

    private ShutdownHelpers() {}

    private static volatile Object sEvent = null;

    private static final long SAFETY_TIMEOUT = 1000;
    
    private static final long AWT_TIMEOUT_MS = SAFETY_TIMEOUT + 100;
    
    public static final String[] EMPTY = new String[0];

    private static ResourceBundle sResources;

    private static volatile Window sWindowBeingDisposed = null;
    
    private static long sDisposeMillisStart;
    
    private static boolean sInJUnitTest = false;
    
    private static boolean sNoWindows = false;
    
    private static int sCount = 0;

    /**
     * Does the final work to prepare for shutdown.
     *
     * @return the threads not shutting down as Strings
     */
    private static String[] prepareForShutdown() {
        // Must run off the Event Dispatch Thread, because it waits for window disposal that is
        // queued onto that thread.
        assert ! SwingUtilities.isEventDispatchThread();

        // let the closing party begin!
        final CountDownLatch windowCloser = new CountDownLatch(sNoWindows ? 0 : 1);

        final boolean isMac = PlatformInfo.isMacintosh();
        final StringWriter disposeExceptions = new StringWriter();
        final PrintWriter pw = new PrintWriter(disposeExceptions);

        if (! sNoWindows) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Window[] winArray = Window.getWindows();
                    
                    // On the Mac, if there are no windows on the first pass,
                    // construct one, then get the windows again.
                    if (isMac && !GraphicsEnvironment.isHeadless() && sCount == 0 && winArray.length == 0) {
                        // Creating and packing a throwaway window makes AWT report its windows on
                        // the first pass; sCount limits this to the first call.
                        new Window(null).pack();
                        winArray = Window.getWindows();
                    }
                    sCount++;
                    
                    for (Window w : winArray) {
                        try {
                            // Recorded so the report can name the window whose dispose hung and
                            // how long it has been running.
                            sWindowBeingDisposed = w;
                            sDisposeMillisStart = System.currentTimeMillis();
                            if (w.isDisplayable()) {
                                w.dispose();
                            }
                        } catch (Throwable t) {
                            getResources();
                            // Dispose failures are collected rather than thrown, so one bad window
                            // does not stop the rest from being disposed.
                            pw.print("\n" + MessageFormat.format(sResources.getString("unableToDispose"), w.getClass().getName()) + "\n  "); // NOI18N
                            t.printStackTrace(pw);
                        } finally {
                            sWindowBeingDisposed = null;
                        }
                    }
                    pw.close();

                    if (isMac && ! GraphicsEnvironment.isHeadless() && ! sInJUnitTest) {
                        NativeJava.disposeLingeringWindowsMac();
                    }
                    // Always reached after the loop, even when a dispose threw, so the waiting
                    // thread is released unless a dispose hangs.
                    windowCloser.countDown();
                }
            });
        }


        // Signal AWT that we're near shutdown
        if (isMac && !sInJUnitTest) {
            // Tells AWT the toolkit thread is idle so its auto-shutdown can proceed; skipped under
            // tests so the test JVM's AWT is untouched.
            AWTAutoShutdown.notifyToolkitThreadFree();
        }

        // timeouts and retries
        final int MAX_RETRIES = 3;
        final int CHECKS_PER_RETRY = 5;
        final int CHECK_GAP_MS = 1000;
        // Together with the 1 s gaps this bounds the wait: up to 3 retries of 5 checks, each retry
        // first waiting up to 9 s for the closer.
        final int CLOSER_TIMEOUT = 9;

        // we'll use these
        boolean hasAwtShutdown = false;
        int retry = 0;
        int iAWT = -1;
        boolean hasAwt = false;
        final List<String> threadsNotShuttingDown = new ArrayList<String>();
        boolean closerTimedOut = false;
        boolean nonAWTalive = false;
        boolean hasWindows = false;
        String[] userThreadTraces = new String[MAX_RETRIES];
        
        // accumulate the shutdown threads
        for (retry = 0; retry < MAX_RETRIES; retry++) {
            // set when a live thread is found that doesn't need reporting
            boolean unreportedAlive = false;
            for (int check = 0; check < CHECKS_PER_RETRY; check++) {
                
                // Sleep for one second to give threads a chance to exit.
                try {
                    Thread.sleep(CHECK_GAP_MS);
                } catch (Exception e) {
                    // ignore
                }
                
                if (check == 0) {
                    // only check once during on each retry
                    try {
                        // Waits only on the first check of each retry; later checks reuse the
                        // result.
                        closerTimedOut = ! windowCloser.await(CLOSER_TIMEOUT, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // we don't know
                    }
                }
                
                // start over
                hasAwtShutdown = false;
                // Per-check state is rebuilt from scratch so the outcome reflects only the latest
                // thread snapshot.
                iAWT = -1;
                hasAwt = false;
                threadsNotShuttingDown.clear();
                sEvent = null;
                nonAWTalive = false;
                hasWindows = false;
                
                // If there are any threads left other than the main thread or daemon
                // threads, then we need to report it.
                final Set<Map.Entry<Thread, StackTraceElement[]>> traceSet = Thread.getAllStackTraces().entrySet();
                for (Map.Entry<Thread, StackTraceElement[]> me : traceSet) {
                    final Thread th = me.getKey();
                    final Thread.State state = th.getState();
                    final String thName = th.getName();
                    final StackTraceElement[] threadTrace = me.getValue();
                    // We don't really care about daemon threads
                    if (th != Thread.currentThread() &&
                            ! th.isDaemon() &&
                            ! (sInJUnitTest && thName.equals("main")) &&
                            state != Thread.State.TERMINATED &&
                            state != Thread.State.NEW) {
                        
                        // The RMI reaper is interrupted and never reported, so it can finish on
                        // its own.
                        if (thName.equals("RMI Reaper")) {
                            // wake up the RMI reaper so it can exit
                            th.interrupt();
                            continue;
                        }
                        
                        boolean toTest = shouldReportThread(th, threadTrace);

                        // An idle event queue thread is still listed, because the windows it
                        // disposes need the timeout and peek logic below.
                        if (! toTest && thName.startsWith("AWT-EventQueue")) {
                            // we need to dispose the windows, and need a timeout
                            hasAwt = true;                            
                            toTest = true;
                        }
                        
                        if (toTest) {
                            final int iRow = threadsNotShuttingDown.size();
                            String threadIn = "\n   \"" + thName + "\" prio=" + th.getPriority() + " tid=" + th.getId() + " state=" + th.getState();
                            threadsNotShuttingDown.add(threadIn); // we may append to thread data later
                            
                            if (thName.contains("AWT-Shutdown")) {
                                hasAwtShutdown = true;
                                String autoShutdown;
                                try {
                                    Method m = AWTAutoShutdown.class.getDeclaredMethod("isReadyToShutdown"); // NOI18N
                                    m.setAccessible(true);
                                    Object readyToShutdown = m.invoke(AWTAutoShutdown.getInstance());
                                    // The reflective call reports whether AWT considers itself
                                    // ready to shut down, along with the retry and check counters
                                    // for diagnostics.
                                    autoShutdown = (Boolean) readyToShutdown ? "ready to shut down" : "not ready to shut down"; // NOI18N
                                    // append for diagnostics
                                    autoShutdown += ", loop count = " + retry + ", time = " + check;
                                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                    autoShutdown = "Can't get isReadyToShutdown!!"; // NOI18N
                                }
                                threadsNotShuttingDown.set(iRow, threadIn + ", " + autoShutdown);   // NOI18N
                            } else if (thName.contains("AWT-EventQueue")) {
                                // remember the row of the AWT event queue thread
                                iAWT = iRow;
                            }  else {
                                nonAWTalive = true;
                            }
                            
                            for (StackTraceElement ele : threadTrace) {
                                threadsNotShuttingDown.add("      at " + ele.toString()); // NOI18N
                            }
                        } else {
                            unreportedAlive = true;
                        }
                    }
                }
                
                // if we get here, there are no threads to report, go ahead and exit
                if (threadsNotShuttingDown.isEmpty()) {
                    // null means no non-daemon threads other than this one are left; EMPTY means
                    // some remain but none are worth reporting.
                    return unreportedAlive ? EMPTY : null;
                } else if (! nonAWTalive && check > 2) {
                    break;
                }
            }  // only dangerous threads left if we haven't returned yet
            
            // Peeking is only useful when both the AWT shutdown thread and an event queue thread
            // are still alive.
            if (hasAwtShutdown && iAWT >= 0) {
                final EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                final CyclicBarrier barrier = new CyclicBarrier(2);
                
                // peek at the system event queue from the Event Dispatch Thread,
                // using invokeLater rather than invokeAndWait, as we don't know
                // if it's going to finish.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (barrier.isBroken()) {
                            return;
                        }
                        
                        // The peek loop polls every 100 ms for up to 1100 ms, then meets the
                        // barrier.
                        long t1 = System.currentTimeMillis() + AWT_TIMEOUT_MS;
                        boolean timedOut = false;
                        try {
                            do {
                                sEvent = eventQueue.peekEvent();
                                if (sEvent != null) {
                                    break;
                                }
                                Thread.sleep(100);
                                timedOut = System.currentTimeMillis() >= t1;
                            } while (! timedOut);
                            
                            // delay barrier notification until here
                            barrier.await();
                        } catch (BrokenBarrierException e) {
                            // the waiting thread has already given up
                        } catch (InterruptedException e) {
                            // this shouldn't happen
                            assert false;
                        }
                    }
                });
                
                try {
                    // Waits 1375 ms, a quarter longer than the peek loop, so an event thread that
                    // is running but slow can still reach the barrier.
                    barrier.await(AWT_TIMEOUT_MS * 5 / 4, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    if (sEvent == null) {
                        // the barrier timed out, but we still don't know what's hung
                        sEvent = Toolkit.getDefaultToolkit().getSystemEventQueue().peekEvent();
                        if (sEvent == null) {
                            // A non-null marker, so a hung queue with no visible event still gets
                            // reported.
                            sEvent = "timeout";     // NOI18N
                        }
                    }
                } catch (InterruptedException e) {
                    // this shoudln't happen
                    assert false;
                } catch (BrokenBarrierException e) {
                    // this shouldn't happen either
                    assert false;
                }
                // A pending event with no hung dispose triggers another retry; the event text is
                // stored per retry.
                if (sEvent != null && sWindowBeingDisposed == null) {
                    userThreadTraces[retry] = getEvent(sEvent);     // tack on output from thread dumps
                    continue;
                }
            } else {
                // not worth going through the peek mechanics otherwise
                break;
            }
            
            // If we're here, then the thread dumps are just more informative
            String err = disposeExceptions.toString();
            if (! err.isEmpty()) {
                threadsNotShuttingDown.add(err);
            }
            
            final Window[] windows = Window.getWindows();
            if (windows != null && windows.length > 0) {
                getResources();
                threadsNotShuttingDown.add("\n" + MessageFormat.format(sResources.getString("perhapsNotDisposed"), windows.length)); // NOI18N
                
                // A dispose still in progress counts as holding windows open.
                hasWindows = sWindowBeingDisposed != null;
                for (final Window w : windows) {
                    final String title = w instanceof Frame ? ((Frame) w).getTitle() : w.getName();
                    hasWindows |= w.isDisplayable();
                    threadsNotShuttingDown.add("   " + w.getClass().getName() +
                            (title != null && ! title.isEmpty() ? " \"" + title + "\" " : " " + sResources.getString("unnamed") + " ") +
                            (w.isDisplayable() ? sResources.getString("displayable") : "") + 
                            (w == sWindowBeingDisposed ? " " + 
                                    MessageFormat.format(sResources.getString("hungOnDispose"), System.currentTimeMillis() - sDisposeMillisStart) : ""));
                }
            }
            // The thread list now includes any dispose errors and lingering windows, so there is
            // nothing more to add on later retries.
            break;
        }
        
        // if we get here, then at least a dispose may have hung, or there may
        // be lingering threads or windows, or we may have timed out as a result of a
        // hung closer.
        if (iAWT >= 0) {
            String threadData = threadsNotShuttingDown.get(iAWT);
            if (closerTimedOut) {
                threadData += ", timed out closer!"; // NOI18N
            }
            if (sEvent != null) {
                for (String ut : userThreadTraces) {
                    if (ut != null) {
                        threadData += "\n        Event = " + ut; // NOI18N
                    }
                }
            }
            
            // No retry recorded an event for the AWT thread.
            if (! closerTimedOut && Arrays.stream(userThreadTraces).allMatch(ut -> ut == null) && hasAwt && ! nonAWTalive && ! hasWindows) {
                // only the AWT thread is left, with nothing else holding up the exit
                return EMPTY;
            }
            threadsNotShuttingDown.set(iAWT, threadData);
        } else if (hasAwtShutdown && ! nonAWTalive && ! hasWindows) {
            // then we may just be waiting on threads that are daemons
            return EMPTY;
        }
        return threadsNotShuttingDown.toArray(new String[threadsNotShuttingDown.size()]);
    }
    
    private static String getEvent(Object aEvent) {
        final String eventStr;
        if (aEvent instanceof AWTEvent) {
            AWTEvent ae = (AWTEvent) aEvent;
            eventStr = ae.paramString();
            if (ae instanceof InvocationEvent) {
                try {
                    Field field = InvocationEvent.class.getDeclaredField("runnable"); // NOI18N
                    field.setAccessible(true);
                    // The runnable is checked for a Swing timer, so the report can name the
                    // timer's listener.
                    Class timerPostEventClass = Class.forName("javax.swing.Timer$DoPostEvent"); // NOI18N
                    Object dpe = field.get(ae);
                    if (timerPostEventClass.isInstance(dpe)) {
                        Method m = timerPostEventClass.getDeclaredMethod("getTimer"); // NOI18N
                        m.setAccessible(true);
                        
                        Timer timer = (Timer) m.invoke(dpe);
                        // Stops the timer so it cannot keep posting events to the queue.
                        timer.stop();
                       ActionListener listeners[] = timer.getActionListeners();
                       
                       // we'll only accept a single listener for now
                       return eventStr + "\n            ActionListener = " + listeners[0].getClass().getName();
                    }
                } catch (Throwable e) {
                    // unknown exception
                    return eventStr + "; unknown " + ae.getClass().getName();
                }
                return eventStr;
            }
            return aEvent.toString() + "\n       (" + eventStr + ")";
        } else {
            eventStr = aEvent.toString();
            // Falls back to the class name when toString gives an empty string.
            return eventStr.isEmpty() ? aEvent.getClass().getName() : eventStr;
        }
    }

    /**
     * Does the procedure for notifying a user that the MATLAB shutdown is
     * hanging. Displays a modal dialog indicating the hang will be broken
     * after a given amount of time.
     * @param msg a message explaining the exit
     * @param userThreadTraces thread data to dump, if available
     */
    private static void notifyShutdownProblem(final String msg, final @Nullable String[] userThreadTraces) {
        if (Support.useDesktop()) {
            try {
                // Put up a dialog explaining what is happening
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Shows the thread traces when there are any, otherwise just msg.
                        final String[] msgOut = new String[userThreadTraces != null ? userThreadTraces.length : 1];
                        if (userThreadTraces != null) {
                            int i = 0;
                            for (String ut : userThreadTraces) {
                                msgOut[i++] = "    " + ut; // NOI18N
                            }
                        } else {
                            msgOut[0] = msg;
                        }
                        getResources();
                        displayExitProblemDialog(new Object[]{
                            userThreadTraces != null ? sResources.getString("couldNotShutDownThreadsRunning") :
                                sResources.getString("cantExitFromNativeMethod"), // NOI18N
                                    msgOut,
                                    sResources.getString("matlabWillForceExit") // NOI18N
                        });
                    }
                });
            } catch (final Exception e) {
                // Ignore it, we're probably already exiting.
            }
        }
    }

    /**
     * Displays a "MATLAB Exit Problem" dialog. This dialog is meant to be
     * displayed before MATLAB is forcefully terminated because an expected
     * shutdown is hung.
     *
     * @param contents The contents to display
     */
    private static void displayExitProblemDialog(final Object[] contents) {
        getResources();
        final JDialog dlg = new MJOptionPane(contents, JOptionPane.ERROR_MESSAGE,
            JOptionPane.DEFAULT_OPTION, null, null, null).createDialog(null,
                sResources.getString("matlabShutdownProblem")); // NOI18N

        // Set up to close the dialog in 30 seconds
        final Timer timer = new Timer(30000, new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                dlg.setVisible(false);
                dlg.dispose();
            }
        });
        timer.setRepeats(false);
        timer.start();
        // Blocks on the modal dialog until the user or the timer closes it.
        dlg.setVisible(true);
        timer.stop();
    }

    private static class ShutdownEventTester implements Runnable {
        public void run() {
            // Sleeps 2200 ms, twice the AWT timeout, which is longer than the peek window.
            final long time = AWT_TIMEOUT_MS * 2;
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }
    
    private static void getResources() {
        sResources = ResourceBundle.getBundle("com.mathworks.jmi.resources.RES_JMI"); // NOI18N
    }
    
    /**
     * Test method for fake execution of shutdown helpers
     */
    public static String[] testPrepareForShutdown(final boolean noWindows) {
        // Test mode leaves the main thread unreported and skips the Mac native cleanup and the AWT
        // notify call.
        sInJUnitTest = true;
        sNoWindows = noWindows;
        sEvent = null;
        sWindowBeingDisposed = null;
        return prepareForShutdown();
    }
    
    private static boolean shouldReportThread(final Thread th, final StackTraceElement[] threadTrace) {
        final String thName = th.getName();
        // An idle XPCOMThread with an empty trace on 32-bit Windows is never reported.
        if (PlatformInfo.isWindows() && ! PlatformInfo.is64Bit() && thName.equals("XPCOMThread") && threadTrace.length == 0) { 
           // Ignore idle XPCOMThread on 32-bit Windows - it doesn't prevent quitting.
            return false;
        }
        
        // AWT-EventQueue threads and idle thread pool workers
        if (thName.startsWith("AWT-EventQueue") || threadTrace.length > 3 &&
                threadTrace[threadTrace.length - 2].getClassName().equals("java.util.concurrent.ThreadPoolExecutor$Worker") && // NOI18N
                Pattern.matches("\\Apool-\\d+-thread-\\d+\\z", thName)) { // NOI18N
            
            // Reads index 1 unguarded; an event queue thread with fewer than two frames throws
            // ArrayIndexOutOfBoundsException.
            if (! threadTrace[1].getClassName().equals("java.util.concurrent.locks.LockSupport")) {
                // not parked in LockSupport, so it is still doing work
                return true;
            }
            
            // parked, so only report it if it is running our own code
            for (StackTraceElement ste : threadTrace) {
                // Any frame from a com. package other than the unit-test package keeps a parked
                // thread reported.
                if (ste.getClassName().startsWith("com.") && // NOI18N
                        ! ste.getClassName().startsWith("com.mathworks.jmi.util.unittest")) { // reports too many threads in test
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
