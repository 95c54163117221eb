/*
 * Wraps a Warning as an event object, keeping a private copy so later changes to the caller's
 * Warning cannot reach it. getStaticEventType loads the nativepa library once and caches the event
 * type string that native code returns.
 */
package com.mathworks.jmi.diagnostic;

import com.mathworks.mvm.eventmgr.FirableMvmEvent;

public class IssuedWarningEvent implements FirableMvmEvent {

    /**
     * Native converters in both directions between this event and a long value.
     */
    private static final native long nativeFactory(final IssuedWarningEvent e);
    private static native IssuedWarningEvent nativeFactory(final long p);
    private static native String getEventType();
    /**
     * Null until the first getStaticEventType call; volatile so other threads see the cached
     * string.
     */
    static volatile String sEventType = null;

    private final Warning theWarning;

    public IssuedWarningEvent(final Warning aWarning) {
        theWarning = new Warning(aWarning);
    }

    public IssuedWarningEvent(final IssuedWarningEvent e) {
        theWarning = new Warning(e.getWarning());
    }

    /**
     * The library must be loaded before getEventType, which is native, can be called.
     */
    public static String getStaticEventType() {
        if (sEventType == null) {
            System.loadLibrary("nativepa");
            sEventType = getEventType();
        }
        return sEventType;
    }

    /**
     * Returns a copy, so callers cannot change the stored warning.
     */
    public final Warning getWarning() {
        return new Warning(theWarning);
    }

    public boolean equals(final Object o) {
        return (o instanceof IssuedWarningEvent && equals((IssuedWarningEvent) o));
    }

    public boolean equals(final IssuedWarningEvent e) {
        return (e != null) && (getWarning().equals(e.getWarning()));
    }

    /**
     * Equal events hold equal warnings, so this matches equals.
     */
    public int hashCode() {
        return theWarning.hashCode();
    }
}
