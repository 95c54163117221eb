/*
 * Runs tab-completion requests against MATLAB on one background thread and hands back Futures for
 * the results. Each task waits until MATLAB is ready. It then keeps asking MATLAB for completions
 * until a call returns none, and stops early with a too-many-matches result once the count passes
 * the limit. A quit listener shuts the executor down when MATLAB exits.
 */
package com.mathworks.jmi.tabcompletion;

import com.mathworks.jmi.Matlab;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implementation of TabCompletion that gets the completion information
 * from MATLAB.
 */
public final class TabCompletionImpl implements TabCompletion {

    /**
     * A list size can never exceed Integer.MAX_VALUE, so by default the too-many-matches check
     * never fires.
     */
    private static final int DEFAULT_MAX_RESULTS_BEFORE_WARNING = Integer.MAX_VALUE;

    private final MatlabMCR fMatlab = new MatlabMCR();
    /**
     * One worker thread, so requests run one at a time in submission order.
     */
    private final ExecutorService fExecutor = Executors.newSingleThreadExecutor();
    private int fMaxResultsBeforeWarning;

    public TabCompletionImpl() {
        Matlab.registerQuitListener(
                new Runnable() {
                    public void run() {
                        // shutdownNow interrupts a task blocked in latch.await, so its Future
                        // fails with an InterruptedException cause.
                        fExecutor.shutdownNow();
                    }
                });
        fMaxResultsBeforeWarning = DEFAULT_MAX_RESULTS_BEFORE_WARNING;
    }

    public void setMaxResultsBeforeWarning(int maxResults) {
        fMaxResultsBeforeWarning = maxResults;
    }

    public Future<TabCompletionResults> getCompletions(final String fullString) {
        // The caret defaults to the end of the string; fullString must be non-null.
        return getCompletions(fullString, fullString.length());
    }

    public Future<TabCompletionResults> getCompletions(final String fullString, final int caretPos) {
        Callable<TabCompletionResults> task =
                new Callable<TabCompletionResults>() {
                    // Written by the runnable and read after latch.await; countDown and await make
                    // the write visible to the reading thread.
                    private TabCompletionResults result;

                    public TabCompletionResults call() throws Exception {
                        final CountDownLatch latch = new CountDownLatch(1);
                        Thread.currentThread().setName("Tab Completion Callable");
                        fMatlab.whenMatlabReady(
                                new Runnable() {
                                    public void run() {
                                        result = getCompletionsFromMatlab(fullString, caretPos);
                                        latch.countDown();
                                    }
                                });
                        // Blocks the worker until the runnable has stored its result.
                        latch.await();
                        return result;
                    }
                };

        return fExecutor.submit(task);
    }

    private TabCompletionResults getCompletionsFromMatlab(String fullString, int caretPos) {

        TabCompletionResults result = null;

        List<String> completions = new ArrayList<String>(256);
        try {
            String[] somePossibleCompletions;
            do {
                // Each call gets the number of completions collected so far. The loop repeats
                // until a call returns an empty array; with batches of 100, 100 and 0, the counts
                // passed are 0, 100 and 200.
                somePossibleCompletions = fMatlab.mtFindAllTabCompletions(fullString, caretPos, completions.size());
                completions.addAll(Arrays.asList(somePossibleCompletions));

                // Strictly greater, so exactly the limit still succeeds. With a limit of 150 and
                // batches of 100, the second batch brings 200 and ends the loop.
                if (completions.size() > fMaxResultsBeforeWarning) {
                    result = TabCompletionResults.createTooManyMatchesResult();
                    break;
                }
            } while (somePossibleCompletions.length > 0);
        }
        catch (Exception e){
            // Completions collected before the exception are dropped in favour of an error result.
            Log.logException(e);
            result = TabCompletionResults.createErrorResult();
        }

        if (result == null) {
            result = TabCompletionResults.createSuccessfulResult(completions);
        }
        return result;
    }
}
