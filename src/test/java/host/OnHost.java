package host;

import com.mathworks.jmi.Matlab;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.function.ThrowingSupplier;

/**
 * Starts the host stand-in for a test class, and runs test code on the host thread through the
 * library's own queue.
 */
public final class OnHost
{
    private OnHost()
    {
    }

    public static void start()
    {
        // The working directory is the root, with no desktop.
        Host.start(System.getProperty("user.dir"), false);
    }

    // Runs after everything queued before it; its exception is rethrown here.
    public static <T> T call(ThrowingSupplier<T> code) throws Throwable
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        // whenMatlabReady queues the code, so the host thread runs it after what is already
        // waiting.
        Matlab.whenMatlabReady(() -> {
            try {
                result.complete(code.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // Bounded at 20 seconds, so a stalled host thread fails the test with a
            // TimeoutException instead of hanging it.
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwrapped, so an assertion failing on the host thread is reported as itself.
            throw e.getCause();
        }
    }
}
