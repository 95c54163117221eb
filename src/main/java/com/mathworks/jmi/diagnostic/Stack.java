/*
 * Vector of StackFrame entries; two stacks are equal when they hold equal frames in the same
 * order.
 */
package com.mathworks.jmi.diagnostic;

import java.util.Vector;

public class Stack extends Vector<StackFrame> {

    public Stack() {
        super();
    }

    public Stack(final Stack s) {
        super(s);
    }

    public boolean equals(final Object o) {
        return (o instanceof Stack && equals((Stack) o));
    }

    public boolean equals(final Stack s) {
        return (s != null) && (super.equals(s));
    }
}
