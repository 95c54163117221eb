/*
 * Holds one call-stack entry: a file, a name and a line number, with value equality and a hash
 * over the same three fields.
 */
package com.mathworks.jmi.diagnostic;

import java.util.Objects;

public class StackFrame {
    public String file;
    public String name;
    public long line;

    public StackFrame() {
        file = "";
        name = "";
        line = 0;
    }

    /**
     * s and both of its string fields must be non-null, or the String copy throws
     * NullPointerException.
     */
    public StackFrame(final StackFrame s) {
        file = new String(s.file);
        name = new String(s.name);
        line = s.line;
    }

    public boolean equals(final Object o) {
        return (o instanceof StackFrame && equals((StackFrame) o));
    }

    public boolean equals(final StackFrame s) {
        return (s != null) &&
               (file.equals(s.file)) &&
               (name.equals(s.name)) &&
               (line == s.line);
    }

    public int hashCode() {
        return Objects.hash(file, name, line);
    }
}
