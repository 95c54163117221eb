package com.mathworks.jmi.tabcompletion;

import java.util.concurrent.Future;

/**
 * Completes the word before the caret from the host's names.
 */
public interface TabCompletion {
    void setMaxResultsBeforeWarning(int maxResults);

    Future<TabCompletionResults> getCompletions(String fullString);

    /**
     * caretPos is an offset into fullString; the word before it is the one completed.
     */
    Future<TabCompletionResults> getCompletions(String fullString, int caretPos);
}
