/*
 * Stand-in for an FTP server on a Korean OS, for the tests: MockFtpServer's FakeFtpServer on
 * loopback, whose LIST lines are Unix style with the date written as "yyyy년 M월 d일".
 */
package com.cynerio.commons.stubs;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.mockftpserver.core.command.Command;
import org.mockftpserver.core.command.CommandNames;
import org.mockftpserver.core.command.ReplyCodes;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.command.AbstractFakeCommandHandler;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileSystemEntry;
import org.mockftpserver.fake.filesystem.Permissions;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public final class KorOSFtpServer {

    private KorOSFtpServer() {
    }

    /** Writes one LIST line the way the Korean OS server does. */
    static String format(FileSystemEntry entry) {
        return String.format("%s%s  1 %s %s %8d %s %s", entry.isDirectory() ? "d" : "-",
                (entry.getPermissions() == null ? Permissions.DEFAULT : entry.getPermissions()).asRwxString(), entry.getOwner() == null ? "ftp" : entry.getOwner(),
                entry.getGroup() == null ? "ftp" : entry.getGroup(), entry.getSize(),
                new SimpleDateFormat("yyyy년 M월 d일").format(entry.getLastModified()), entry.getName());
    }

    /** LIST that sends the whole listing as UTF-8 bytes. */
    static class ListHandler extends AbstractFakeCommandHandler {
        @Override
        protected void handle(Command command, Session session) {
            verifyLoggedIn(session);
            String path = getRealPath(session, command.getOptionalString(0));
            StringBuilder listing = new StringBuilder();
            for (Object entry : getFileSystem().listFiles(path)) {
                listing.append(getFileSystem().formatDirectoryListing((FileSystemEntry) entry)).append(endOfLine());
            }
            byte[] data = listing.toString().getBytes(StandardCharsets.UTF_8);
            sendReply(session, ReplyCodes.TRANSFER_DATA_INITIAL_OK);
            session.openDataConnection();
            session.sendData(data, data.length);
            session.closeDataConnection();
            sendReply(session, ReplyCodes.TRANSFER_DATA_FINAL_OK);
        }
    }

    /**
     * Starts a server on a free port with one account whose home directory exists; the port is
     * getServerControlPort() and the files live in getFileSystem().
     */
    public static FakeFtpServer start(String user, String password, String home) {
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry(home));
        fileSystem.setDirectoryListingFormatter(KorOSFtpServer::format);

        FakeFtpServer server = new FakeFtpServer();
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount(user, password, home));
        server.setFileSystem(fileSystem);
        server.setCommandHandler(CommandNames.LIST, new ListHandler());
        server.start();
        while (!server.isStarted()) {
            Thread.yield();
        }
        return server;
    }
}
