/*
 * Holds the outcome of one completion request, built only through its three factories. Too many
 * matches and error both carry an empty list, so callers read the status first: an empty list
 * alone cannot tell a failure from a success that found nothing.
 */
package com.mathworks.jmi.tabcompletion;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of a completion request: the completions found, too many matches, or an error.
 */
public final class TabCompletionResults {

    public enum Status { SUCCESS, TOO_MANY_MATCHES, ERROR }

    private final Status fStatus;
    private final List<String> fCompletions;

    private TabCompletionResults(Status status, List<String> completions) {
        fStatus = status;
        // The list is wrapped, not copied, so it cannot be changed through this object; a null
        // list throws NullPointerException here.
        fCompletions = Collections.unmodifiableList(completions);
    }

    public static TabCompletionResults createSuccessfulResult(List<String> completions) {
        return new TabCompletionResults(Status.SUCCESS, completions);
    }

    public static TabCompletionResults createTooManyMatchesResult() {
        return new TabCompletionResults(Status.TOO_MANY_MATCHES, Collections.<String>emptyList());
    }

    public static TabCompletionResults createErrorResult() {
        return new TabCompletionResults(Status.ERROR, Collections.<String>emptyList());
    }

    public Status getStatus() {
        return fStatus;
    }

    // Empty unless the request succeeded.
    public List<String> getCompletions() {
        return fCompletions;
    }
}
