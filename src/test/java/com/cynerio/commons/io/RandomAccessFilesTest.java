/*
 * Checks line reading in two encodings. RandomAccessBuffered.bufferedReadLine is tested with \n,
 * \r and \r\n terminators, with a very long line, and with byte-offset tracking through
 * getRealPointer and seek. RandomAccessFileEx.readLineEx is tested on UTF-8 input.
 */
package com.cynerio.commons.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files: line reading with RandomAccessBuffered and RandomAccessFileEx.
 */
class RandomAccessFilesTest {

    @Test
    void bufferedReadLineHandlesAllTerminatorsAndLongLines(@TempDir Path dir) throws Exception {
        // 6 characters repeated 2000 times gives 12,000 characters: 24,000 bytes in UTF-8 (3 bytes
        // per syllable) and 18,000 in EUC-KR (2 bytes per syllable). This exercises a line far
        // longer than a single short read.
        String longLine = StringUtils.repeat("가나다abc", 2000);
        for (String encoding : new String[] { "UTF-8", "EUC-KR" }) {
            String text = "첫째\n" + longLine + "\r둘째\r\n셋째";
            File file = Files.write(dir.resolve(encoding + ".txt"), text.getBytes(Charset.forName(encoding))).toFile();
            // Byte length of the first line including \n: 7 in UTF-8 and 5 in EUC-KR.
            // getRealPointer must report this file offset, not how far the reader has buffered
            // ahead.
            int firstLineBytes = "첫째\n".getBytes(Charset.forName(encoding)).length;

            try (RandomAccessBuffered reader = new RandomAccessBuffered(file, encoding)) {
                assertEquals("첫째", reader.bufferedReadLine());
                assertEquals(firstLineBytes, reader.getRealPointer());
                assertEquals(longLine, reader.bufferedReadLine());
                assertEquals("둘째", reader.bufferedReadLine());
                // The last line has no terminator and is still returned; the following call gives
                // null at end of file.
                assertEquals("셋째", reader.bufferedReadLine());
                assertNull(reader.bufferedReadLine());

                // Seeking back to the second line's offset must discard buffered data so that
                // reading restarts exactly there.
                reader.seek(firstLineBytes);
                assertEquals(longLine, reader.bufferedReadLine());
            }
        }
    }

    @Test
    void readLineExDecodesUtf8(@TempDir Path dir) throws Exception {
        File file = Files.write(dir.resolve("u.txt"), "한글 줄\nline2\n".getBytes(StandardCharsets.UTF_8)).toFile();
        try (RandomAccessFileEx reader = new RandomAccessFileEx(file, "r")) {
            assertEquals("한글 줄", reader.readLineEx());
            assertEquals("line2", reader.readLineEx());
            assertNull(reader.readLineEx());
        }
    }
}
