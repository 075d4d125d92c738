/*
 * Runs FtpUtil against an in-memory FTP server that is started fresh for each test with user
 * agent, password secret and root /home/ftp, plus an /home/ftp/in directory used as the host path.
 * Each test builds a client through builder, which points at the server's control port in passive
 * UTF-8 mode and uses a JUnit temp directory as the local path. The tests then download, upload or
 * move files and read the server's file system directly to check the results. The last test feeds
 * listing lines with Korean year/month/day dates straight to KorOSFTPEntryParser. The server is
 * stopped after every test so files and ports do not carry over.
 */
package com.cynerio.commons.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cynerio.commons.stubs.KorOSFtpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.Permissions;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * FTP transfer against the Korean OS FTP server stand-in.
 */
class FtpUtilTest {

    /**
     * Host directory for the default client; it is created before each test so downloads and
     * uploads have a target.
     */
    private static final String IN = "/home/ftp/in";

    private FakeFtpServer server;
    private FileSystem fs;
    @TempDir
    Path local;

    @BeforeEach
    void startServer() {
        server = KorOSFtpServer.start("agent", "secret", "/home/ftp");
        fs = server.getFileSystem();
        fs.add(new DirectoryEntry(IN));
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Shared client settings. The password is a parameter so the wrong-password test can reuse
     * everything else, and single tests override hostPath through the returned builder.
     */
    private FtpUtil.Builder builder(String password) {
        return new FtpUtil.Builder().hostName("127.0.0.1").port(String.valueOf(server.getServerControlPort()))
                .user("agent").password(password).hostPath(IN).localPath(local.toString()).encode("UTF-8")
                .passive(true);
    }

    private FtpUtil ftp(String password) {
        return builder(password).build();
    }

    /**
     * Reads a server file straight from the fake file system, without going through FTP, so an
     * upload is checked independently of download.
     */
    private String serverText(String path) throws Exception {
        return IOUtils.toString(((FileEntry) fs.getEntry(path)).createInputStream(), StandardCharsets.UTF_8);
    }

    private File localFile(String name, String text) throws Exception {
        return Files.write(local.resolve(name), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    @Test
    void downloadBringsPlainFilesAndDeletesThemOnServer() throws Exception {
        fs.add(new FileEntry(IN + "/a.txt", "alpha"));
        fs.add(new FileEntry(IN + "/b.csv", "beta,1"));
        fs.add(new DirectoryEntry(IN + "/sub"));

        // download(true) deletes each fetched file on the server. The subdirectory is neither
        // returned nor removed, so only plain files count.
        List<File> files = ftp("secret").download(true);

        assertEquals(2, files.size());
        assertEquals("alpha", new String(Files.readAllBytes(local.resolve("a.txt")), StandardCharsets.UTF_8));
        assertEquals("beta,1", new String(Files.readAllBytes(local.resolve("b.csv")), StandardCharsets.UTF_8));
        assertFalse(fs.exists(IN + "/a.txt"));
        assertFalse(fs.exists(IN + "/b.csv"));
        assertTrue(fs.isDirectory(IN + "/sub"));

        // Write-only permissions make the server refuse RETR for this file. The failed file is
        // expected to be missing from the result and still present on the server.
        FileEntry locked = new FileEntry(IN + "/locked.txt", "keep");
        locked.setPermissions(new Permissions("-w--w--w-"));
        fs.add(locked);
        assertTrue(ftp("secret").download(true).isEmpty(), "a failed transfer is not reported");
        assertTrue(fs.exists(IN + "/locked.txt"), "nor deleted on the server");

        // Answering RETR with 421 makes the client see the connection as closed, and FtpUtil lets
        // that exception out of download(false).
        server.setCommandHandler(CommandNames.RETR, (command, session) -> session.sendReply(421, "closing"));
        FtpUtil failing = ftp("secret");
        assertThrows(FTPConnectionClosedException.class, () -> failing.download(false));
        // Reads the private ftpClient field to confirm the client disconnected even though
        // download threw.
        assertFalse(((FTPClient) ReflectionTestUtils.getField(failing, "ftpClient")).isConnected(),
                "the session ends when a transfer throws");
    }

    @Test
    void uploadAndUploadexStoreFiles() throws Exception {
        ftp("secret").upload(localFile("plain.txt", "plain"));
        assertEquals("plain", serverText(IN + "/plain.txt"));

        // uploadex stores the file under the prefixed name and then renames it to the plain name,
        // so only data.dat remains afterwards.
        assertTrue(ftp("secret").uploadex(localFile("data.dat", "renamed"), "tmp_"));
        assertEquals("renamed", serverText(IN + "/data.dat"));
        assertFalse(fs.exists(IN + "/tmp_data.dat"));
    }

    @Test
    void uploadToMissingHostPathLandsInTheNewDirectory() throws Exception {
        // A missing host path is created on the server, and the file lands inside it rather than
        // in its parent.
        builder("secret").hostPath("/home/ftp/newdir").build().upload(localFile("new-dir.txt", "fresh"));

        assertEquals("fresh", serverText("/home/ftp/newdir/new-dir.txt"));
        assertFalse(fs.exists("/home/ftp/new-dir.txt"));
    }

    @Test
    void filteredDownloadReadsRelativeHostPath() throws Exception {
        fs.add(new FileEntry(IN + "/report.txt", "r"));
        fs.add(new FileEntry(IN + "/data.bin", "d"));
        fs.add(new FileEntry("/home/ftp/home.txt", "h"));

        // "in" is resolved against the login directory /home/ftp, giving /home/ftp/in. The filter
        // keeps only .txt files, so data.bin is skipped, and home.txt in the parent directory is
        // never listed.
        List<File> files = builder("secret").hostPath("in")
                .downloadFileFilter(f -> f.getName().endsWith(".txt")).build().download(false);

        assertEquals(Collections.singletonList(local.resolve("report.txt").toFile()), files);
    }

    @Test
    void moveFilesUploadsDeletesLocalAndEmptiesCollection() throws Exception {
        File one = localFile("one.txt", "1");
        File two = localFile("two.txt", "2");
        List<File> pending = new ArrayList<>(Arrays.asList(one, two));

        // moveFiles uploads each file, deletes the local copy and removes the file from the given
        // list, so the list must be mutable.
        assertTrue(ftp("secret").moveFiles(pending, "tmp_"));

        assertTrue(pending.isEmpty());
        assertFalse(one.exists());
        assertEquals("2", serverText(IN + "/two.txt"));

        // A second client lists the host directory to confirm both uploads arrived. connect must
        // come before getFileNames and close ends the session, and the names are sorted because
        // listing order is not fixed.
        FtpUtil lister = ftp("secret");
        assertTrue(lister.connect());
        List<String> names = new ArrayList<>(lister.getFileNames());
        Collections.sort(names);
        assertEquals(Arrays.asList("one.txt", "two.txt"), names);
        lister.close();
    }

    @Test
    void wrongPasswordFailsDownloadAndUpload() throws Exception {
        // When the login is rejected, download returns null while upload throws a
        // closed-connection exception.
        assertNull(ftp("wrong").download(false));
        File file = localFile("x.txt", "x");
        assertThrows(FTPConnectionClosedException.class, () -> ftp("wrong").upload(file));
    }

    @Test
    void korOsParserReadsFileDirectoryAndLinkLines() {
        KorOSFTPEntryParser parser = new KorOSFTPEntryParser();

        // The name may contain spaces, so everything after the day field is taken as the name. The
        // timestamp carries only the date, at local midnight.
        FTPFile file = parser.parseFTPEntry("-rw-r--r--  1 ftp staff     1234 2020년 1월 31일 보고서 1.txt");
        assertEquals(FTPFile.FILE_TYPE, file.getType());
        assertEquals("보고서 1.txt", file.getName());
        assertEquals(1234, file.getSize());
        assertEquals("ftp", file.getUser());
        assertEquals("staff", file.getGroup());
        assertEquals(new GregorianCalendar(2020, Calendar.JANUARY, 31).getTime(), file.getTimestamp().getTime());

        assertEquals(FTPFile.DIRECTORY_TYPE, parser.parseFTPEntry("drwxr-xr-x  2 ftp ftp  4096 2019년 12월 1일 logs").getType());
        // For a link line, the text after " -> " is the target and the name stops before it.
        FTPFile link = parser.parseFTPEntry("lrwxrwxrwx  1 ftp ftp  7 2021년 3월 9일 cur -> logs/a");
        assertEquals(FTPFile.SYMBOLIC_LINK_TYPE, link.getType());
        assertEquals("cur", link.getName());
        assertEquals("logs/a", link.getLink());

        // Lines that are not entries, such as the "total" line, yield null.
        assertNull(parser.parseFTPEntry("total 8"));
    }
}
