/*
 * Checks the report of testPrepareForShutdown in three cases. A running non-daemon thread shows up
 * with its quoted name and a frame of its stack. An idle AWT event-queue thread kept alive by a
 * busy toolkit gives an empty report. A call with false gives null or no lines.
 */
package com.mathworks.jmi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.concurrent.CountDownLatch;

import sun.awt.AWTAutoShutdown;

import org.junit.jupiter.api.Test;

class ShutdownHelpersTest
{
    @Test
    void aLingeringNonDaemonThreadIsReportedWithItsStack() throws Exception
    {
        // The latch keeps the thread blocked until the finally block releases it. The thread is
        // therefore alive during the report and ended after the join.
        CountDownLatch stop = new CountDownLatch(1);
        Thread lingering = new Thread(() -> {
            try {
                stop.await();
            } catch (InterruptedException e) {
                // ends the thread
            }
        }, "lingering worker");
        lingering.start();
        try {
            String report = String.join("\n", ShutdownHelpers.testPrepareForShutdown(true));
            assertTrue(report.contains("\"lingering worker\""), report);
            // The report must name the waiting frame, so stack traces are part of it.
            assertTrue(report.contains("java.util.concurrent.CountDownLatch.await("), report);
        } finally {
            stop.countDown();
            lingering.join();
        }
    }

    @Test
    void anIdleEventQueueThreadThatAwtKeepsAliveGivesAnEmptyReport() throws Exception
    {
        // Running an empty task starts the event dispatch thread. Marking the toolkit busy keeps
        // AWT's auto-shutdown from ending it during the check, and the finally block marks it free
        // again.
        EventQueue.invokeAndWait(() -> { });
        AWTAutoShutdown.notifyToolkitThreadBusy();
        try {
            String[] report = ShutdownHelpers.testPrepareForShutdown(true);
            assertEquals(0, report.length, () -> String.join("\n", report));
        } finally {
            AWTAutoShutdown.notifyToolkitThreadFree();
        }
    }

    @Test
    void nothingLingeringGivesNoReport()
    {
        String[] report = ShutdownHelpers.testPrepareForShutdown(false);
        // Either null or an empty array passes.
        assertTrue(report == null || report.length == 0, () -> String.join("\n", report));
    }
}
