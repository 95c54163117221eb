package com.mathworks.jmi;

import com.mathworks.util.Log;
import com.mathworks.util.MatlabThreadException;

import java.io.File;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>
 * Java side of the MATLAB native interface: message posting, runnable queues per MCR id, event processing and
 * platform queries.
 * </p>
 * <p>
 * Methods that call into native code are guarded so that they also work when MATLAB is not available; in
 * that case, and outside standalone mode, the MCR id is <code>-1L</code>.
 * </p>
 */
public class NativeMatlab
{
    // Here's how framework components don't step on one another...
    private long fMCRid = -1L;

    // These queue holders are, respectively, the main and interface
    // threaded-task queues, segregated by MCRIDs.
    private Vector<Runnable> fMrQueue = null, fMiQueue = null;

    /**
     * Queues are keyed by MCR id and shared by every instance with the same id, so several
     * components of one MCR feed a single pair of queues.
     */
    private static final Hashtable<Long, Vector<Runnable>> sMrQueues = new Hashtable<>(), sMiQueues = new Hashtable<>();

    // MCR ids for which dispatch of main-thread requests is disabled, mapped to a nesting count.
    private static HashMap<Long, Long> sMrEnables = new HashMap<>();

    // Stash MATLAB version...
    private static String sMatlabVersion = null;

    /**
     * Overridable hook for obtaining the MCR id; outside standalone mode or when usePlatform is
     * false the id is always -1.
     */
    protected static class MCRIDGetter
    {
        public long getMCRID(boolean usePlatform)
        {
            long retval = -1;

            if (usePlatform && Matlab.isStandaloneMode())
                retval = nativeRetrieveMCRID();

            return retval;
        }
    }

    private static MCRIDGetter sMCRIDGetter = null;

    static {
        // Installs the default getter so retrieveMCRID() never meets a null getter.
        setMCRIDGetter(null);
    }

    /**
     * A null argument restores the default getter instead of leaving the field null.
     */
    protected static void setMCRIDGetter(MCRIDGetter getter)
    {
        if (getter == null)
            sMCRIDGetter = new MCRIDGetter();
        else
            sMCRIDGetter = getter;
    }

    /**
     * Binds this instance to the runnable queues of its MCR id, creating them if needed.
     * 
     * @param customizable whether the MCR id may be fetched natively in standalone mode
     */
    protected NativeMatlab(boolean customizable)
    {
        GetMatlabVersion();

        fMCRid = retrieveMCRID(customizable);

        // Lookup and insert are one step, so two constructors racing on a new id share a Vector.
        fMrQueue = sMrQueues.computeIfAbsent(fMCRid, id -> new Vector<>());

        fMiQueue = sMiQueues.computeIfAbsent(fMCRid, id -> new Vector<>());

        // Call processPendingEvents() as soon as the new NativeMatlab object is
        // created if the JVM property asks for it.
        String dotNet = System.getProperty("mathworks.CallWSPPEUponStartup");
        // Only the exact string "true" triggers the call; any other value or an unset property
        // skips it.
        if ("true".equals(dotNet))
            processPendingEvents();
    }

    // Waits for messages of MATLAB's event distributor.
    private static native void NativeWaitForDistributorMessages();

    public static void nativeWaitForDistributorMessages()
    {
        NativeWaitForDistributorMessages();
    }

    // Native lookup of the MCR id of the current standalone component instance.
    private static native long NativeRetrieveMCRID();

    private static long nativeRetrieveMCRID()
    {
        return NativeRetrieveMCRID();
    }

    /**
     * Returns the MCR id of the current component: the native one in standalone mode, otherwise -1.
     */
    static long retrieveMCRID()
    {
        return retrieveMCRID(true);
    }

    static long retrieveMCRID(boolean usePlatform)
    {
        return sMCRIDGetter.getMCRID(usePlatform);
    }

    private native void PostMatlabMessage(Object o, long id);

    void postMatlabMessage(Object o, long mcrid)
    {
        try {
            PostMatlabMessage(o, mcrid);
        }
        // Cover any potential entrance into this method when MATLAB is not
        // actually available.
        catch (UnsatisfiedLinkError ule) {
            // Without native code the message is dropped; with assertions enabled this surfaces as
            // an AssertionError instead.
            assert false : "MATLAB not available";
        }
    }

    /**
     * Posts a message to MATLAB for this instance's MCR id.
     */
    void postMatlabMessage(Object o)
    {
        postMatlabMessage(o, fMCRid);
    }

    // Sends a message to MATLAB native code and returns its result.
    private native Object SendMatlabMessage(Object o) throws Exception;

    Object sendMatlabMessage(Object o) throws Exception
    {
        // The synchronous send is only meant to run on the MATLAB thread.
        assert (nativeIsMatlabThread());

        return SendMatlabMessage(o);
    }

    private static native boolean NativeIsMatlabThread();

    public static boolean nativeIsMatlabThread()
    {
        boolean retval = false;

        try {
            // A missing native library yields false, so the guarded wrappers below simply do
            // nothing when MATLAB is absent.
            retval = NativeIsMatlabThread();
        }
        // The native library is missing when MATLAB is not available;
        // false is returned then.
        catch (UnsatisfiedLinkError ule) {
        }

        return retval;
    }

    private static native void RestoreMatlabWindows();

    public static void restoreMatlabWindows()
    {
        if (NativeMatlab.nativeIsMatlabThread()) {
            RestoreMatlabWindows();
        }
    }

    private static native void DisableMatlabWindows();

    public static void disableMatlabWindows()
    {
        if (NativeMatlab.nativeIsMatlabThread()) {
            DisableMatlabWindows();
        }
    }

    private static native void NativeLabCmdWinSetup(Writer output, Writer error);

    public static void nativeLabCmdWinSetup(Writer output, Writer error)
    {
        if (NativeMatlab.nativeIsMatlabThread()) {
            NativeLabCmdWinSetup(output, error);
        }
    }

    private static native void NativeLabCmdWinRemove();

    public static void nativeLabCmdWinRemove()
    {
        if (NativeMatlab.nativeIsMatlabThread()) {
            NativeLabCmdWinRemove();
        }
    }

    // Sets all MTRequests to enabled mode.
    protected static void resetMrEnables()
    {
        sMrEnables.clear();
    }

    // Gets the MTRequests flag.
    public static boolean dispatchMTRequestsEnabled()
    {
        assert (!Matlab.isMatlabAvailable() || nativeIsMatlabThread());
        // Presence of the key, not its count, marks dispatch as disabled for the current MCR id.
        return !sMrEnables.containsKey(retrieveMCRID());
    }

    // Sets the MTRequests flag, which stops dispatching of the main runnable queue
    // for the current MCR id. Must be called from the Matlab Thread.
    public static void setMTRequestsDisabled()
    {
        assert (!Matlab.isMatlabAvailable() || nativeIsMatlabThread());
        // Plain disable does not nest; use incrementMTRequestsDisabled for nested disabling.
        assert (!sMrEnables.containsKey(retrieveMCRID()));
        sMrEnables.put(retrieveMCRID(), new Long(1));
    }

    // Resets the MTRequests flag, which reenables dispatching of the main
    // runnable queue for the current MCR id.
    // Must be called from the Matlab Thread.
    public static void setMTRequestsEnabled()
    {
        assert (!Matlab.isMatlabAvailable() || nativeIsMatlabThread());
        // make sure there is a position to release
        assert (sMrEnables.containsKey(retrieveMCRID()));

        // Removing the key drops the whole nesting count at once, unlike
        // decrementMTRequestsDisabled.
        sMrEnables.remove(Long.valueOf(retrieveMCRID()));
    }

    // Increments the MTRequests flag. Must be called from the Matlab Thread.
    // Prevents dispatches to the Matlab Main Runnables Queue in a nested manner.
    public static void incrementMTRequestsDisabled()
    {
        assert (!Matlab.isMatlabAvailable() || nativeIsMatlabThread());

        // First level of nesting: store a count of 1 rather than incrementing.
        if (dispatchMTRequestsEnabled()) {
            setMTRequestsDisabled();
            return;
        }

        // Example: a count of 2 becomes 3 here; three decrements are then needed to reenable
        // dispatch.
        Long counter = sMrEnables.get(retrieveMCRID());
        // Already disabled, so only the nesting counter is incremented.
        assert (counter.longValue() > 0);
        sMrEnables.put(retrieveMCRID(), new Long(counter.longValue() + 1));
    }

    // Decrements the MTRequests flag. Must be called from the Matlab Thread.
    // Dispatching to the Main Runnables Queue is enabled again once the
    // counter reaches 0.
    public static void decrementMTRequestsDisabled()
    {
        assert (!Matlab.isMatlabAvailable() || nativeIsMatlabThread());

        // Decrementing while already enabled is a no-op, so extra decrements cannot drive the
        // count negative.
        if (dispatchMTRequestsEnabled()) {
            return;
        }

        Long counter = sMrEnables.get(retrieveMCRID());

        assert (counter.longValue() > 0);

        // Defend against a counter that is not positive despite the assertion above.
        if (counter > 0) {
            counter = new Long(counter.longValue() - 1);
        }

        // Example: a count of 1 becomes 0 and the key is removed, reenabling dispatch.
        if (counter.longValue() == 0) {
            setMTRequestsEnabled();
        } else {
            sMrEnables.put(retrieveMCRID(), counter);
        }
    }

    /**
     * Runs the queued main runnables of the current MCR id, and also its interface runnables when
     * <code>all</code> is set. Does nothing while dispatching is disabled.
     */
    private static void dispatchMTRequests(boolean all)
    {
        // (If) appropriate, run main thread task(s).
        if (!dispatchMTRequestsEnabled()) {
            return;
        }

        // The queue is read from the shared map each pass, so runnables added by a running task
        // are also drained before returning.
        Vector<Runnable> myQ = sMrQueues.get(retrieveMCRID());
        Runnable r = null;

        if (myQ != null) {
            while (!myQ.isEmpty()) {
                // The head is removed before it runs so a throwing runnable is not retried
                // forever; its exception is logged and draining continues.
                if ((r = myQ.firstElement()) != null) {
                    myQ.removeElement(r);
                    try {
                        r.run();
                    } catch (Exception re) {
                        Log.logException(re);
                    }
                }
            }
        }

        // Optionally the interface queue.
        myQ = sMiQueues.get(retrieveMCRID());

        // The interface queue is drained only when all is set; otherwise its runnables stay
        // queued.
        if (all && myQ != null) {
            while (!myQ.isEmpty()) {
                if ((r = myQ.firstElement()) != null) {
                    myQ.removeElement(r);
                    try {
                        r.run();
                    } catch (Exception re) {
                        Log.logException(re);
                    }
                }
            }
        }
    }

    private native void PostMatlabRunnable(long id, boolean isInterfaceStyle);

    void postMatlabRunnable(Runnable r, boolean ui)
    {
        // The runnable must be queued before the native post, so the dispatch it triggers finds
        // it.
        if (ui) {
            fMiQueue.addElement(r);
        } else {
            fMrQueue.addElement(r);
        }
        PostMatlabRunnable(fMCRid, ui);
    }

    // (Internal) hooks for background thread queuing as well as MATLAB callback queuing.
    private native void PostMatlabTimerRunnable(long id);

    void postMatlabTimerRunnable(Runnable r)
    {
        // Timer runnables share the main queue and are therefore subject to the same disable
        // counter.
        fMrQueue.addElement(r);
        PostMatlabTimerRunnable(fMCRid);
    }

    /**
     * Processes MATLAB's pending expose events.
     * <p>
     * Returns <code>false</code> without doing anything when not called on the MATLAB thread.
     * </p>
     */
    public static boolean processExposeEvents()
    {
        boolean retval = false;

        if (NativeMatlab.nativeIsMatlabThread()) {
            retval = ProcessExposeEvents();
        }

        return retval;
    }

    /**
     * Processes MATLAB's pending events. Returns <code>false</code> without doing anything when not called on
     * the MATLAB thread.
     * 
     * @return boolean the result of the native processing, or false off the MATLAB thread
     */
    public static boolean processPendingEvents()
    {
        boolean retval = false;

        if (NativeMatlab.nativeIsMatlabThread()) {
            retval = ProcessPendingEvents();
        }

        return retval;
    }

    /**
     * Processes synchronous system events. Must be called from the MATLAB thread.
     * 
     * @return boolean value to signify status of event
     */
    public static boolean processSynchronousSystemEvents() throws MatlabThreadException
    {
        if (NativeMatlab.nativeIsMatlabThread()) {
            return ProcessSynchronousSystemEvents();
        } else {
            // Unlike the other event methods, this one refuses to run off the MATLAB thread rather
            // than returning false.
            throw new MatlabThreadException(
                                            "Must call processSynchronousSystemEvents from MATLAB thread.");
        }
    }

    private static native boolean ProcessExposeEvents();

    private static native boolean ProcessPendingEvents();

    private static native boolean ProcessSynchronousSystemEvents();

    /**
     * Ask the platform whether the given Java subsystem is in use.
     * 
     * @param subsystem the subsystem we want to know about.
     * @return boolean true if the answer is yes, false otherwise.
     */
    private static synchronized native boolean UseJava(int subsystem);

    static boolean useJava(int subsystem)
    {
        return UseJava(subsystem);
    }

    // Returns whether the MATLAB desktop was requested at startup.
    private static synchronized native boolean DesktopRequestedAtStartup();

    public static boolean desktopRequestedAtStartup()
    {
        return DesktopRequestedAtStartup();
    }

    /**
     * Retrieve the current platform index from the native code. The index selects the entries of the platform
     * tables in Support.
     * 
     * @param checksum the checksum of the JMI interface
     * @return int the platform index
     */
    private static native int PlatformIndex(long checksum);

    static int platformIndex(long checksum)
    {
        return PlatformIndex(checksum);
    }

    // Get MATLAB version as String.
    private static native String GetMatlabVersion_();

    public static synchronized String GetMatlabVersion()
    {
        // The version is fetched once and cached; synchronization keeps concurrent first calls
        // from racing.
        if (sMatlabVersion == null) {
            try {
                sMatlabVersion = GetMatlabVersion_();
                assert (sMatlabVersion != null);
            } catch (UnsatisfiedLinkError ule) {
                // Cached too, so later calls never retry the native lookup.
                sMatlabVersion = "<unknown>";
            }
        }
        return sMatlabVersion;
    }

    private static native void NativeDisplayAboutBox(long id);

    public static void nativeDisplayAboutBox(long mcrId)
    {
        if (NativeMatlab.nativeIsMatlabThread()) {
            NativeDisplayAboutBox(mcrId);
        }
    }

    private static native boolean PostUserEventToMatlab(int evtType, long mcrId);

    public static boolean postUserEventToMatlab(int evtType, long mcrId)
    {
        boolean retval = false;

        try {
            retval = PostUserEventToMatlab(evtType, mcrId);
        }
        // This can happen if MATLAB was not involved in the embedding.
        catch (UnsatisfiedLinkError ule) {
        }

        return retval;
    }

    private static native void NativeReleaseDeletedDirFromPath(String f);

    /**
     * Releases a deleted directory from the MATLAB path. When not called on the MATLAB thread, the call is
     * repeated once MATLAB is ready.
     * 
     * @param dir the deleted directory
     */
    public static void nativeReleaseDeletedDirFromPath(final File dir)
    {
        try {
            if (!NativeMatlab.nativeIsMatlabThread()) {

                // Deferred to run when MATLAB is ready; the runnable calls back into this method,
                // which then takes the MATLAB-thread branch if run there.
                Matlab.whenMatlabReady(new Runnable() {

                    @Override
                    public void run()
                    {
                        NativeMatlab.nativeReleaseDeletedDirFromPath(dir);
                    }
                });
            } else {
                // The path change is reported before the native release of the directory.
                MatlabPath.callFSChange(dir);

                NativeReleaseDeletedDirFromPath(dir.getAbsolutePath());
            }
        }
        // This happens when MATLAB was not involved in the embedding.
        catch (UnsatisfiedLinkError ule) {
        }
    }

    private static native void NativeHideSplashScreen();

    public static void nativeHideSplashScreen()
    {
        NativeHideSplashScreen();
    }

    private static native void NativeTic();

    public static void nativeTic()
    {
        NativeTic();
    }

    private static native void NativeToc(String s);

    public static void nativeToc(String s)
    {
        NativeToc(s);
    }
}
