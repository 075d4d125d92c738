/*
 * Runs real sh commands through ProcessLauncher. runShell returns stdout and stderr as a
 * two-element array with the trailing newline dropped, runs in the given directory, and picks up a
 * pid printed as "pid:N". runShellThread hands the same array to a listener on another thread. sh
 * must be on the PATH.
 */
package com.cynerio.commons.process;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.process.exception.UnsupportedArgumentException;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Processes: real shell commands.
 */
class ProcessLauncherTest {

    @Test
    void runShellReturnsStdoutAndStderrInDirectory(@TempDir Path dir) throws Exception {
        // UTF-8 is needed to decode the Korean text written to stderr.
        ProcessLauncher launcher = ProcessLauncher.newInstance("UTF-8", true);
        String[] result = launcher.runShell("sh",
                new String[] { "-c", "echo started; echo pid:4321; pwd; echo 오류 >&2" }, dir.toFile());

        // pwd prints the canonical path, so the temp directory is canonicalized too in case it
        // sits behind a symlink.
        assertEquals("started\npid:4321\n" + dir.toFile().getCanonicalPath(), result[0]);
        assertEquals("오류", result[1]);
        // getPid takes the number from the "pid:4321" output line, not from the real process.
        assertEquals(4321, launcher.getPid());

        // An empty command is refused with UnsupportedArgumentException.
        assertThrows(UnsupportedArgumentException.class, () -> launcher.runShell("", null));
    }

    @Test
    void runShellThreadHandsResultToListener() throws Exception {
        CompletableFuture<String[]> done = new CompletableFuture<>();
        ProcessLauncher.newInstance().runShellThread("sh", new String[] { "-c", "printf 'a\\nb'" }, done::complete);
        // printf writes no trailing newline, so stdout keeps only the inner \n and stderr is an
        // empty string.
        assertArrayEquals(new String[] { "a\nb", "" }, done.get(10, TimeUnit.SECONDS));

        CompletableFuture<String[]> failed = new CompletableFuture<>();
        // A command that cannot start still reaches the listener, with empty stdout and an error
        // text naming the command. The 10 s limit on the future turns a missing callback into a
        // test failure.
        ProcessLauncher.newInstance().runShellThread("no-such-command-xyz", null, failed::complete);
        String[] result = failed.get(10, TimeUnit.SECONDS);
        assertEquals("", result[0]);
        assertTrue(result[1].contains("no-such-command-xyz"));
    }
}
