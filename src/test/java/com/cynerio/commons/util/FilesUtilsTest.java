/*
 * Checks FilesUtils and TextFileLineCounter against real files under a JUnit temp directory. The
 * areas covered are line counts, merging text files, truncation, indexed names for files, folders
 * and work files, recursive deletes, and path string helpers. The write helper creates parent
 * folders and stores UTF-8 text, so each test can lay out a small tree. read returns a whole file
 * for exact comparison. The temp directory is a field, so each test gets a fresh one and indexed
 * names start from the plain name.
 */
package com.cynerio.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files: FilesUtils and TextFileLineCounter on files made in a temp folder.
 */
class FilesUtilsTest {

    @TempDir
    Path dir;

    /**
     * Returns the File so callers can pass it to FilesUtils or check afterwards whether it still
     * exists.
     */
    private File write(String name, String text) throws Exception {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void countLineAndLineCounterOverSeveralFiles() throws Exception {
        // Every file ends with a newline, so the counts match the visible lines: 3 + 2 + 1 = 6.
        // The counter accepts a list of File objects or a list of path strings.
        File a = write("a.txt", "1\n2\n3\n");
        File b = write("b.txt", "x\ny\n");
        File c = write("c.txt", "only\n");
        assertEquals(3, FilesUtils.countLine(a.getPath()));
        assertEquals(6, new TextFileLineCounter(Arrays.asList(a, b, c)).countLine());
        assertEquals(2, new TextFileLineCounter(Arrays.asList(b.getPath())).countLine());
    }

    @Test
    void mergeTextFilesSkipsHeaderLinesAndDeletesSources() throws Exception {
        // merged already holds its own header line. A skip count of 1 drops the first line of each
        // source, so only data rows are appended. With this signature the sources are deleted
        // afterwards.
        File a = write("a.csv", "head\n1,a\n");
        File b = write("b.csv", "head\n2,b\n");
        File merged = write("merged.csv", "head\n");

        FilesUtils.mergeTextFiles(Arrays.asList(a, b), merged, 1);
        assertEquals("head\n1,a\n2,b\n", read(merged));
        assertFalse(a.exists());

        File c = write("c.csv", "3,c\n");
        // The four-argument form with false keeps the source file, and a skip count of 0 appends
        // c's only line.
        FilesUtils.mergeTextFiles(Arrays.asList(c), merged, 0, false);
        assertEquals("head\n1,a\n2,b\n3,c\n", read(merged));
        assertTrue(c.exists());
    }

    @Test
    void resizeFileTruncatesAndEndsWithNewline() throws Exception {
        // The file holds 18 bytes. Size 8 keeps "line1\nli", and true appends a newline, giving 9
        // bytes. Size 6 with false cuts right after "line1\n". Size 100 is larger than the file,
        // so the file is left as it is and no second newline is added.
        File file = write("log.txt", "line1\nline2\nline3\n");
        FilesUtils.resizeFile(file, 8, true);
        assertEquals("line1\nli\n", read(file));
        FilesUtils.resizeFile(file, 6, false);
        assertEquals("line1\n", read(file));
        FilesUtils.resizeFile(file, 100, true);
        assertEquals("line1\n", read(file));
    }

    @Test
    void indexedFileDirectoryAndWorkFileNames() throws Exception {
        String path = dir.toString();
        // With true, the first call returns the plain name and takes it, so the next call moves on
        // to report_00. The call with false returns the next free name, report_01. A folder that
        // does not exist yields null.
        assertEquals("report.txt", FilesUtils.getIndexFile(path, "report.txt", true).getName());
        assertEquals("report_00.txt", FilesUtils.getIndexFile(path, "report.txt", true).getName());
        assertEquals("report_01.txt", FilesUtils.getIndexFile(path, "report.txt", false).getName());
        assertNull(FilesUtils.getIndexFile(path + "/missing", "a.txt", false));

        // Directory indexes use three digits, while file indexes use two.
        assertEquals("out", FilesUtils.getIndexDirectory(path, "out", true).getName());
        assertEquals("out_000", FilesUtils.getIndexDirectory(path, "out", true).getName());

        // A work file is named as the original name, a dash, today's date in the given format, a
        // dash, and a three-digit index. The file is created empty, with length 0, so the next
        // call moves on to 001.
        File org = write("data.dat", "x");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        File work = FilesUtils.getWorkFile(org, day);
        assertEquals("data.dat-" + day.format(new Date()) + "-000", work.getName());
        assertEquals(0, work.length());
        assertEquals("data.dat-" + day.format(new Date()) + "-001", FilesUtils.getWorkFile(org, day).getName());
    }

    @Test
    void deleteDirsAndPathHelpers() throws Exception {
        // deleteDirs with false removes the files but keeps the folders. With true it removes the
        // tree itself. It takes either a path string or a File.
        File inner = write("tree/sub/a.txt", "a");
        write("tree/b.txt", "b");
        FilesUtils.deleteDirs(dir.resolve("tree").toString(), false);
        assertFalse(inner.exists());
        assertTrue(inner.getParentFile().isDirectory());
        FilesUtils.deleteDirs(dir.resolve("tree").toFile(), true);
        assertFalse(dir.resolve("tree").toFile().exists());

        String sep = File.separator;
        // Separators doubled at the joins collapse into one File.separator, but the leading "/" of
        // the first part stays. A single part throws.
        assertEquals("/data" + sep + "in" + sep + "a.txt", FilesUtils.generatePath("/data/", "in/", "/a.txt"));
        // Only the last path segment is searched for a dot, so "v1.2" in a folder name yields no
        // extension.
        assertEquals("", FilesUtils.getExtension("/data/v1.2/readme"), "a dot in a directory name");
        assertEquals("txt", FilesUtils.getExtension("/data/v1.2/a.txt"));
        // inner was deleted above, so dumping it throws a RuntimeException.
        assertThrows(RuntimeException.class, () -> FilesUtils.dumpFile(inner, new ByteArrayOutputStream()));
        assertThrows(RuntimeException.class, () -> FilesUtils.generatePath("only"));
        // Mode 1 strips the leading separator, 2 strips the trailing one, and 0 leaves the string
        // unchanged.
        assertEquals("a/b/", FilesUtils.trimSeperator(1, "/a/b/"));
        assertEquals("/a/b", FilesUtils.trimSeperator(2, "/a/b/"));
        assertEquals("/a/b/", FilesUtils.trimSeperator(0, "/a/b/"));

        // A "classpath:" path resolves to the resource's canonical file on disk. A resource that
        // does not exist gives an empty string.
        String context = FilesUtils.getCanonicalPath("classpath:/context/test-context.xml");
        assertTrue(context.endsWith(sep + "context" + sep + "test-context.xml"));
        assertTrue(new File(context).isFile());
        assertEquals("", FilesUtils.getCanonicalPath("classpath:/no/such.xml"));
    }
}
