/*
 * Runs the host's start in a child JVM that uses this JVM's java, library path and class path,
 * with a path folder and a line to complete. It then checks the child's merged output.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LmgrWebHeartbeatsTest
{
    // The start of the README, in a JVM of its own so that the host's quit ends it.
    @Test
    void theStartAsksForWebLicencesAtTheRootAndStopsHeartbeatsOnQuit() throws Exception
    {
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-Djava.library.path=" + System.getProperty("java.library.path"),
            "-cp", System.getProperty("java.class.path"), "host.Host", "stubs/path", "x = plu")
            .redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child while the test
        // waits for it to exit.
        String out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, start.waitFor(), out);
        assertTrue(out.contains("No web licence for " + System.getProperty("user.dir") + ": refused"), out);
        assertTrue(out.contains("Completions of \"x = plu\": SUCCESS [pluck]"), out);
        // endsWith makes the heartbeat line the last one printed, after the host quits.
        assertTrue(out.endsWith("Web licence heartbeats stopped (none were running)." + System.lineSeparator()), out);
    }
}
