/*
 * Holds one issued warning: identifier, format, message, call stack, a disabled flag and a time as
 * a double. Strings and the stack are copied on every set and get, so callers never share these
 * fields with the instance. The stack copy is shallow, so StackFrame objects with public fields
 * are still shared.
 */
package com.mathworks.jmi.diagnostic;

import java.util.Objects;

public class Warning {
    private String identifier;
    private String format;
    private String message;
    private Stack stack;
    private boolean wasDisabled;
    private double datenum;

    /**
     * Non-null defaults keep equals and hashCode from dereferencing null.
     */
    public Warning() {
        identifier  = "";
        format      = "";
        message     = "";
        stack       = new Stack();
        wasDisabled = false;
        datenum     = 0.0;
    }

    public Warning(final Warning w) {
        identifier  = new String(w.getIdentifier());
        format      = new String(w.getFormat());
        message     = new String(w.getMessage());
        stack       = new Stack(w.getStack());
        wasDisabled = w.getWasDisabled();
        datenum     = w.getTime();
    }

    public void setIdentifier(final String identifier) {
        this.identifier = new String(identifier);
    }

    public void setFormat(final String format) {
        this.format = new String(format);
    }

    public void setMessage(final String message) {
        this.message = new String(message);
    }

    /**
     * A null string or stack makes its setter throw NullPointerException, so the fields stay
     * non-null.
     */
    public void setStack(final Stack stack) {
        this.stack = new Stack(stack);
    }

    public void setTime(final double datenum) {
        this.datenum = datenum;
    }

    public void setWasDisabled(final boolean wasDisabled) {
        this.wasDisabled = wasDisabled;
    }

    public final String getIdentifier() {
        return new String(identifier);
    }

    public final String getFormat() {
        return new String(format);
    }

    public final String getMessage() {
        return new String(message);
    }

    public final Stack getStack() {
        return new Stack(stack);
    }

    public double getTime() {
        return datenum;
    }

    public boolean getWasDisabled() {
        return wasDisabled;
    }

    public boolean equals(final Object o) {
        return (o instanceof Warning && equals((Warning) o));
    }

    /**
     * Times are compared with ==, so a NaN time never matches and 0.0 matches -0.0.
     */
    public boolean equals(final Warning w) {
        return (w != null) &&
               (getTime() == w.getTime()) &&
               (getWasDisabled() == w.getWasDisabled()) &&
               (getIdentifier().equals(w.getIdentifier())) &&
               (getStack().equals(w.getStack())) &&
               (getFormat().equals(w.getFormat())) &&
               (getMessage().equals(w.getMessage()));
    }

    /**
     * Leaves out the time and the disabled flag, so it stays consistent with equals.
     */
    public int hashCode() {
        // The stack's hash comes from Vector.hashCode, which combines the frames' hashes, so equal
        // stacks hash alike.
        return Objects.hash(identifier, format, message, stack);
    }
}
