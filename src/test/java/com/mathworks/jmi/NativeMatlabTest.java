/*
 * Drives NativeMatlab, Support and related classes against a running host: platform tables, the
 * host-thread queue and its disable counter, session calls and path folders. Most checks run
 * inside OnHost.call, because dispatch and window calls act only on the host thread; off it they
 * throw or do nothing. A trivial OnHost.call also serves as a barrier, returning after the
 * runnables queued before it have run.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.jmi.tabcompletion.TabCompletionImpl;
import com.mathworks.util.MatlabThreadException;

import host.Host;
import host.OnHost;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeMatlabTest
{
    @BeforeAll
    static void startHost()
    {
        OnHost.start();
    }

    @Test
    void platformRowAndJavaUseComeFromTheHost()
    {
        // The expected computer row follows os.arch: "aarch64" gives LINUXARM, and anything else
        // gives GLNXA64.
        String computer = System.getProperty("os.arch").equals("aarch64") ? "LINUXARM" : "GLNXA64";
        assertEquals(computer, Support.computer());
        // The Support tables are parallel arrays: the current computer's row in allComputers
        // indexes allArches and allMexExtensions.
        int row = Arrays.asList(Support.allComputers()).indexOf(computer);
        assertEquals(Support.allArches()[row], Support.arch());
        assertEquals(Support.allMexExtensions()[row], Support.mexExtension());
        assertTrue(Support.useJVM() && Support.useAWT() && Support.useSwing() && Support.useMWT());
        // The host was started without its desktop.
        assertFalse(Support.useDesktop());
    }

    @Test
    void queuedRunnablesRunOnTheHostThreadInOrder() throws Throwable
    {
        List<Object> ran = new CopyOnWriteArrayList<>();
        Matlab.whenMatlabReady(() -> ran.add(NativeMatlab.nativeIsMatlabThread()));
        new MatlabMCR().whenMatlabReady(() -> ran.add(2));
        Matlab.whenMatlabReady(() -> ran.add(3));
        OnHost.call(() -> null);
        // The first runnable saw itself on the host thread, and all three ran in the order queued,
        // whichever entry point queued them.
        assertEquals(List.of(true, 2, 3), ran);
        assertFalse(NativeMatlab.nativeIsMatlabThread());
    }

    @Test
    void disabledDispatchHoldsRunnablesUntilEnabledAgain() throws Throwable
    {
        List<String> ran = new CopyOnWriteArrayList<>();
        OnHost.call(() -> {
            NativeMatlab.incrementMTRequestsDisabled();
            // Disabling nests: after two increments and one decrement the count is still one, so
            // "a" and "b" stay queued through processing.
            NativeMatlab.incrementMTRequestsDisabled();
            Matlab.whenMatlabReady(() -> ran.add("a"));
            NativeMatlab.processPendingEvents();
            NativeMatlab.decrementMTRequestsDisabled();
            Matlab.whenMatlabReady(() -> ran.add("b"));
            NativeMatlab.processPendingEvents();
            assertFalse(NativeMatlab.dispatchMTRequestsEnabled());
            assertEquals(List.of(), ran);

            NativeMatlab.decrementMTRequestsDisabled();
            assertTrue(NativeMatlab.dispatchMTRequestsEnabled());
            Matlab.whenMatlabReady(() -> ran.add("c"));
            // The second decrement brings the count to zero. The next processing runs the held "a"
            // and "b", then "c", in posting order.
            NativeMatlab.processPendingEvents();
            assertEquals(List.of("a", "b", "c"), ran);

            // A plain disable does not nest: one enable ends it.
            NativeMatlab.setMTRequestsDisabled();
            Matlab.whenMatlabReady(() -> ran.add("d"));
            NativeMatlab.processPendingEvents();
            NativeMatlab.setMTRequestsEnabled();
            // Decrementing while enabled changes nothing.
            NativeMatlab.decrementMTRequestsDisabled();
            assertTrue(NativeMatlab.dispatchMTRequestsEnabled());
            // Enabling does not by itself run the held "d"; it runs at the next processing, before
            // "e".
            assertEquals(3, ran.size());
            Matlab.whenMatlabReady(() -> ran.add("e"));
            NativeMatlab.processPendingEvents();
            assertEquals(List.of("a", "b", "c", "d", "e"), ran);
            return null;
        });
    }

    @Test
    void interfaceStyleRunnablesWaitForAnAllDispatch() throws Throwable
    {
        List<String> ran = new CopyOnWriteArrayList<>();
        MatlabMCR mcr = new MatlabMCR();
        OnHost.call(() -> {
            NativeMatlab.setMTRequestsDisabled();
            mcr.postMatlabRunnable(() -> ran.add("ui"), true);
            NativeMatlab.processPendingEvents();
            NativeMatlab.setMTRequestsEnabled();
            mcr.postMatlabRunnable(() -> ran.add("main"), false);
            NativeMatlab.processPendingEvents();
            // After enabling, processing runs the plain runnable but not the one posted with the
            // flag set.
            assertEquals(List.of("main"), ran);
            mcr.postMatlabRunnable(() -> ran.add("ui 2"), true);
            NativeMatlab.processPendingEvents();
            // The held "ui" runs only when the next flagged runnable is processed, and it runs
            // ahead of that one.
            assertEquals(List.of("main", "ui", "ui 2"), ran);
            return null;
        });
    }

    @Test
    void sessionCallsTakeEffectInTheHost() throws Throwable
    {
        StringWriter out = new StringWriter();
        OnHost.call(() -> {
            // Output from the host's command window goes to out: toc writes a "lap: elapsed time
            // is" line, and the about box for 7 writes "MCR 7". After removal, a toc no longer
            // reaches out.
            NativeMatlab.nativeLabCmdWinSetup(out, new StringWriter());
            NativeMatlab.nativeTic();
            NativeMatlab.nativeToc("lap");
            NativeMatlab.nativeDisplayAboutBox(7);
            NativeMatlab.nativeLabCmdWinRemove();
            NativeMatlab.nativeToc("after removal");

            NativeMatlab.disableMatlabWindows();
            assertFalse(Host.windowsEnabled);
            NativeMatlab.restoreMatlabWindows();
            assertTrue(Host.windowsEnabled);

            Matlab.whenMatlabReady(() -> { });
            assertTrue(NativeMatlab.processPendingEvents());
            // With one runnable queued, the first call reports work done and the second finds
            // nothing; expose and synchronous system processing find nothing either.
            assertFalse(NativeMatlab.processPendingEvents());
            assertFalse(NativeMatlab.processExposeEvents());
            assertFalse(NativeMatlab.processSynchronousSystemEvents());
            return null;
        });
        assertTrue(out.toString().startsWith("lap: elapsed time is "), out.toString());
        assertTrue(out.toString().contains("MCR 7"), out.toString());
        assertFalse(out.toString().contains("after removal"));

        assertEquals(Host.VERSION, NativeMatlab.GetMatlabVersion());
        // The version matches the host's, so it is not "<unknown>", and Matlab reports the native
        // side as available.
        assertTrue(Matlab.isMatlabAvailable());
        assertFalse(NativeMatlab.desktopRequestedAtStartup());
        NativeMatlab.nativeHideSplashScreen();
        assertFalse(Host.splashShown);
        int waits = Host.distributorWaits;
        NativeMatlab.nativeWaitForDistributorMessages();
        // Each wait call raises the host's counter by exactly one.
        assertEquals(waits + 1, Host.distributorWaits);
    }

    @Test
    void hostThreadCallsRefuseOrSkipOffTheHostThread()
    {
        // Off the host thread, synchronous processing throws MatlabThreadException, pending
        // processing returns false, and disabling windows leaves them enabled.
        assertThrows(MatlabThreadException.class, NativeMatlab::processSynchronousSystemEvents);
        assertFalse(NativeMatlab.processPendingEvents());
        NativeMatlab.disableMatlabWindows();
        assertTrue(Host.windowsEnabled);
    }

    @Test
    void folderChangesAreReadAgainAndAReleasedDeletedFolderNoLongerCompletes(@TempDir File parent) throws Exception
    {
        File folder = new File(parent, "functions");
        File function = new File(folder, "zq_function.m");
        Files.createDirectories(folder.toPath());
        Files.writeString(function.toPath(), "function zq_function\nend\n");
        Host.addPath(folder);
        TabCompletionImpl completion = new TabCompletionImpl();
        // getCompletions gives a Future, and get blocks until the host answers.
        assertEquals(List.of("zq_function"), completion.getCompletions("zq").get().getCompletions());
        File added = new File(folder, "zq_added.m");
        Files.writeString(added.toPath(), "function zq_added\nend\n");
        MatlabPath.callFSChange(folder);
        // After callFSChange the host reads the folder again, and the new function appears, listed
        // alphabetically before the old one.
        assertEquals(List.of("zq_added", "zq_function"), completion.getCompletions("zq").get().getCompletions());

        Files.delete(added.toPath());
        Files.delete(function.toPath());
        Files.delete(folder.toPath());
        // With the folder gone from disk, releasing it drops its functions, so "zq" completes to
        // nothing.
        NativeMatlab.nativeReleaseDeletedDirFromPath(folder);
        assertEquals(List.of(), completion.getCompletions("zq").get().getCompletions());
    }
}
