/*
 * Starts omc-log.xml with its output directory taken from the test.omc.dir property, logs entries
 * through the static OMCLogManager.log, and polls until they appear as lines in the current file.
 * After newOmcLogFile, later entries go to a second file that sorts after the first. Then 1000
 * entries queued on OMCService must all be written by dispose, after which both singletons are
 * cleared.
 */
package com.cynerio.commons.omclog;

import static com.cynerio.commons.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.omclog.model.OmcVO;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * OMC log: OMCLogManager as a bean writes each entry as a line of the current file.
 */
class OMCLogManagerTest {

    /**
     * Wraps IOException so the method can be used inside the boolean lambdas passed to await.
     */
    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sorted by name so that index 0 is the first file and index 1 the file opened after it.
     */
    private static File[] files(Path dir) {
        File[] files = dir.toFile().listFiles();
        Arrays.sort(files);
        return files;
    }

    @Test
    void logLinesLandInCurrentFileAndRollToNextName(@TempDir Path dir) throws Exception {
        // Must be set before the context starts, because the context reads the directory from it.
        System.setProperty("test.omc.dir", dir.toString());
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("context/omc-log.xml");

        OMCLogManager.log(new OmcVO("first|1"));
        OMCLogManager.log(new OmcVO("second|2"));
        // Lines are not written at once, so the test polls for up to 5000 ms.
        assertTrue(await(() -> lines(files(dir)[0]).size() == 2, 5000));
        assertEquals(Arrays.asList("first|1", "second|2"), lines(files(dir)[0]));
        assertTrue(files(dir)[0].getName().startsWith("omc_"));

        // Pauses briefly before rolling to a new file so the two file names sort in the order they
        // were opened.
        Thread.sleep(20);
        OMCService.getInstance().newOmcLogFile();
        OMCLogManager.log(new OmcVO("third|3"));
        assertTrue(await(() -> files(dir).length == 2 && lines(files(dir)[1]).size() == 1, 5000));
        assertEquals(Arrays.asList("third|3"), lines(files(dir)[1]));
        assertEquals(2, lines(files(dir)[0]).size());

        OMCService service = OMCService.getInstance();
        for (int i = 0; i < 1000; i++) {
            service.log(new OmcVO("queued|" + i));
        }
        service.dispose();
        ctx.close();
        // 1000 queued entries plus "third|3" make 1001 lines in the second file.
        assertTrue(await(() -> lines(files(dir)[1]).size() == 1001, 5000), "queued entries are written at dispose");
        assertNull(OMCLogManager.getInstance());
        assertNull(OMCService.getInstance());
    }
}
