package com.mathworks.mvm.context;

import com.mathworks.mvm.MVM;

import java.util.concurrent.Callable;

/**
 * Stand-in for the host's context: the MVM in force on each thread, null where none is.
 */
public final class MvmContext
{
    private static final ThreadLocal<MVM> CURRENT = new ThreadLocal<>();

    private MvmContext()
    {
    }

    public static MVM get()
    {
        return CURRENT.get();
    }

    // Puts mvm in force for the call and restores the previous one after it.
    public static <T> T callWithContext(MVM mvm, Callable<T> callable) throws Exception
    {
        MVM previous = CURRENT.get();
        CURRENT.set(mvm);
        try {
            return callable.call();
        } finally {
            CURRENT.set(previous);
        }
    }

    public static void runWithContext(MVM mvm, Runnable runnable)
    {
        MVM previous = CURRENT.get();
        CURRENT.set(mvm);
        try {
            runnable.run();
        } finally {
            CURRENT.set(previous);
        }
    }
}
