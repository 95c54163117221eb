/*
 * Checks three diagnostic event types. An issued-warning event must stay apart from the Warning it
 * was built from and from the Warning its getter hands out. Each type must equal a copy with the
 * same fields and differ when any one field differs. Each type must also give its name through its
 * static getter.
 */
package com.mathworks.jmi.diagnostic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.jmi.mldisplay.VariableDisplayEvent;
import com.mathworks.jmi.typocorrection.TypoSuggestionEvent;

import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class EventTypesTest
{
    @Test
    void warningEventsShareNoStateAndCompareByAllFields()
    {
        StackFrame frame = new StackFrame();
        frame.file = "f.m";
        frame.name = "f";
        frame.line = 3;
        Stack stack = new Stack();
        stack.add(frame);
        Warning warning = new Warning();
        warning.setIdentifier("a:b");
        warning.setMessage("message");
        warning.setStack(stack);
        IssuedWarningEvent event = new IssuedWarningEvent(warning);

        // Changing the source warning and its stack after construction, and clearing the stack
        // reached through the getter, must all leave the event's message and one-frame stack as
        // they were.
        warning.setMessage("changed");
        stack.add(new StackFrame());
        event.getWarning().getStack().clear();
        assertEquals("message", event.getWarning().getMessage());
        assertEquals(List.of(frame), event.getWarning().getStack());
        assertEquals(event, new IssuedWarningEvent(event));

        // Each change sets one Warning field on the result of getWarning. The clear above showed
        // that result is apart from the event, so the changes do not pile up, and each one alone
        // must break equality.
        List<Consumer<Warning>> changes = List.of(w -> w.setIdentifier("c:d"), w -> w.setFormat("%d"),
            w -> w.setMessage("other"), w -> w.setStack(new Stack()), w -> w.setWasDisabled(true),
            w -> w.setTime(1));
        for (Consumer<Warning> change : changes) {
            Warning changed = event.getWarning();
            change.accept(changed);
            assertNotEquals(event, new IssuedWarningEvent(changed));
        }
        // The copy differs only in line, so line must count in StackFrame equality.
        StackFrame otherLine = new StackFrame(frame);
        otherLine.line = 4;
        assertNotEquals(frame, otherLine);

        assertEquals("IssuedWarningEvent", IssuedWarningEvent.getStaticEventType());
    }

    @Test
    void variableDisplayEventsCompareByName()
    {
        VariableDisplayEvent event = new VariableDisplayEvent("x");
        assertEquals(event, new VariableDisplayEvent(event));
        assertNotEquals(event, new VariableDisplayEvent("y"));
        // A String with the same text must not be equal, so equals has to check the type.
        assertNotEquals(event, "x");
        assertEquals("VariableDisplayEvent", VariableDisplayEvent.getStaticEventType());
    }

    @Test
    void typoSuggestionEventsCompareBySuggestion()
    {
        TypoSuggestionEvent event = new TypoSuggestionEvent("plot");
        assertEquals(event, new TypoSuggestionEvent(event));
        // The HashSet lookup needs hashCode to agree with equals, not only equals.
        assertTrue(new HashSet<>(List.of(event)).contains(new TypoSuggestionEvent("plot")));
        assertNotEquals(event, new TypoSuggestionEvent("plod"));
        assertNotEquals(event, "plot");
        assertEquals("TypoSuggestionEvent", TypoSuggestionEvent.getStaticEventType());
    }
}
