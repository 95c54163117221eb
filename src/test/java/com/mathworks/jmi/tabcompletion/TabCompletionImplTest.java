package com.mathworks.jmi.tabcompletion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import host.OnHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TabCompletionImplTest
{
    /**
     * Starts with the two names expected from the path folder. startHost adds the variables and
     * sorts the list, so it follows the host's sorted order, in which plot0 to plot9 come before
     * plot_lines.
     */
    private static final List<String> PLOT_NAMES = new ArrayList<>(List.of("plot_lines", "plot_points"));

    // More names than one page of the host's: its variables and the functions of its path.
    @BeforeAll
    static void startHost()
    {
        OnHost.start();
        Host.addPath(new File("stubs/path"));
        // Twelve variables plus two functions make 14 matches. That is more than the host's page
        // of 10, so a full result needs a second page.
        for (int i = 0; i < 12; i++) {
            Host.setVariable("plot" + i, i);
            PLOT_NAMES.add("plot" + i);
        }
        // x does not start with "plo", so it must stay out of the completions of "x = plo".
        Host.setVariable("x", 0);
        Collections.sort(PLOT_NAMES);
    }

    @Test
    void completesTheWordBeforeTheCaretOverSeveralPages() throws Exception
    {
        TabCompletionResults result = new TabCompletionImpl().getCompletions("x = plo").get();
        assertEquals(TabCompletionResults.Status.SUCCESS, result.getStatus());
        assertEquals(PLOT_NAMES, result.getCompletions());
        // With caret 3 the word is "plu" and the text after the caret is ignored. pluck is not a
        // variable, so it has to come from the path folder.
        assertEquals(List.of("pluck"), new TabCompletionImpl().getCompletions("plu + x", 3).get().getCompletions());
    }

    @Test
    void matchesPastTheLimitGiveTooManyMatches() throws Exception
    {
        TabCompletion completion = new TabCompletionImpl();
        // A limit equal to the match count still succeeds. One fewer gives TOO_MANY_MATCHES with
        // an empty list, so the test is strictly greater than.
        completion.setMaxResultsBeforeWarning(PLOT_NAMES.size());
        assertEquals(TabCompletionResults.Status.SUCCESS, completion.getCompletions("plo").get().getStatus());
        completion.setMaxResultsBeforeWarning(PLOT_NAMES.size() - 1);
        TabCompletionResults result = completion.getCompletions("plo").get();
        assertEquals(TabCompletionResults.Status.TOO_MANY_MATCHES, result.getStatus());
        assertEquals(List.of(), result.getCompletions());
    }

    @Test
    void aRefusedRequestGivesTheErrorResult() throws Exception
    {
        TabCompletionResults result = new TabCompletionImpl().getCompletions("plo", 4).get();
        assertEquals(TabCompletionResults.Status.ERROR, result.getStatus());
    }
}
