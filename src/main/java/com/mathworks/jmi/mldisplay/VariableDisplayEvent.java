/*
 * Carries the name of a variable as an event that can be fired. The name is copied in and out, so
 * it cannot change after construction. getStaticEventType loads the nativepa library once and
 * caches the native event type string.
 */
package com.mathworks.jmi.mldisplay;

import com.mathworks.mvm.eventmgr.FirableMvmEvent;

public class VariableDisplayEvent implements FirableMvmEvent {

    private final String theVariableName;

    /**
     * Native converters in both directions between this event and a long value.
     */
    private static final native long nativeFactory(final VariableDisplayEvent e);
    private static native VariableDisplayEvent nativeFactory(long p);
    private static native String getEventType();
    /**
     * Null until the first getStaticEventType call; volatile so other threads see the cached
     * string.
     */
    static volatile String sEventType = null;

    /**
     * A null name throws NullPointerException.
     */
    public VariableDisplayEvent(final String aVariableName) {
        theVariableName = new String(aVariableName);
    }

    public VariableDisplayEvent(final VariableDisplayEvent e) {
        theVariableName = new String(e.getVariableName());
    }

    public static String getStaticEventType() {
        if (sEventType == null) {
            System.loadLibrary("nativepa");
            sEventType = getEventType();
        }
        return sEventType;
    }

    public final String getVariableName() {
        return new String(theVariableName);
    }

    public boolean equals(final Object o) {
        return (o instanceof VariableDisplayEvent && equals((VariableDisplayEvent) o));
    }

    /**
     * Two events are equal when their names match exactly, case included.
     */
    public boolean equals(final VariableDisplayEvent e) {
        return (e != null) && (getVariableName().equals(e.getVariableName()));
    }

    public int hashCode() {
        return theVariableName.hashCode();
    }
}
