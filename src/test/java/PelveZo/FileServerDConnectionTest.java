/*
 * Starts one shared daemon on a temporary root holding pub and guest folders, a text file, random
 * binary data and an annotation. The cfg defines bob, with the root as home; guest, kept under
 * /guest beneath the root; and optionally ftp, the account anonymous logs in as. The tests drive
 * the server through the Commons Net FTPClient, in passive mode unless a test switches to active.
 */
package PelveZo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the server's jobs with an FTP client, against a daemon that is
 * set up from a cfg file as FileServerDaemon.startServer sets it up.
 */
class FileServerDConnectionTest {
    @TempDir
    static File root;
    static FileServerDaemon daemon;
    static byte[] binary = new byte[20000];

    @BeforeAll
    static void startServer() throws Exception {
	new File(root, "pub").mkdir();
	new File(root, "guest").mkdir();
	write("pub/.annot", "Welcome to pub\n".getBytes());
	// Mixes bare LF endings with a CRLF, for the TYPE A check.
	write("pub/text.txt", "\nab\ncd\r\n".getBytes());
	// A fixed seed gives the same 20000 bytes on every run.
	new java.util.Random(1).nextBytes(binary);
	write("pub/bin.dat", binary);
	// Port 0 lets the system choose; the tests read it back with getPort.
	CfgFileReader cfg = cfg(0, true);
	daemon = new FileServerDaemon(cfg);
	daemon.setAllowAnonymous(true);
	Vector strings = cfg.getFileServerUsersSettings();
	String[] userList = new String[strings.size()];
	strings.copyInto(userList);
	daemon.setUserStrings(userList);
	daemon.start(true);
    }

    static void write(String name, byte[] data) throws IOException {
	FileOutputStream out = new FileOutputStream(new File(root, name));
	out.write(data);
	out.close();
    }

    static CfgFileReader cfg(int port, boolean ftpUser) throws Exception {
	File cfg = File.createTempFile("ServerConfig", ".cfg");
	cfg.deleteOnExit();
	// The user lines carry name, password, a home-only flag, home and, for guest and ftp, the root
	// as prefix. With ftpUser false the ftp line is left out.
	Files.writeString(cfg.toPath(), "ftp.port=" + port
			  + "\nftp.user0=bob;secret;false;" + root
			  + "\nftp.user1=guest;pw;true;/guest;" + root
			  + (ftpUser ? "\nftp.user2=ftp;ftp;true;/;" + root : "")
			  + "\n");
	return new CfgFileReader(cfg.getPath());
    }

    static FTPClient connect(int port) throws IOException {
	FTPClient c = new FTPClient();
	c.connect(InetAddress.getLoopbackAddress(), port);
	// The client will send PASV before each transfer.
	c.enterLocalPassiveMode();
	return c;
    }

    static FTPClient login(String user, String password) throws IOException {
	FTPClient c = connect(daemon.getPort());
	assertTrue(c.login(user, password));
	return c;
    }

    static byte[] fetch(FTPClient c, String name) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	assertTrue(c.retrieveFile(name, out));
	return out.toByteArray();
    }

    static String[] sorted(String[] names) {
	Arrays.sort(names);
	return names;
    }

    @Test
    void startsFromCfg() throws Exception {
	int port;
	// A free port is found by binding port 0 and closing the socket before the daemon takes it.
	try (ServerSocket s = new ServerSocket(0)) {
	    port = s.getLocalPort();
	}
	// the cfg holds no ftp user: anonymous login is still allowed
	assertTrue(FileServerDaemon.startServer(cfg(port, false), true));
	FTPClient c = connect(port);
	assertEquals(220, c.getReplyCode());
	assertTrue(c.login("anonymous", "me@example.org"));
    }

    @Test
    void stopReleasesThePort() throws Exception {
	FileServerDaemon d = new FileServerDaemon(cfg(0, true));
	d.start(true);
	int port = d.getPort();
	connect(port).disconnect();
	d.stop();
	// This bind succeeds only if stop released the listener.
	new ServerSocket(port).close();
    }

    @Test
    void logsInNamedAnonymousOrRefuses() throws Exception {
	// bob has no prefix, so his home is the file system path of the root.
	assertEquals(root.getPath(), login("bob", "secret").printWorkingDirectory());
	assertEquals("/", login("anonymous", "any").printWorkingDirectory());
	FTPClient c = connect(daemon.getPort());
	assertFalse(c.login("bob", "wrong"));
	assertEquals(530, c.getReplyCode());
	// After a refused login, other commands still get 530.
	assertEquals(530, c.pwd());
    }

    @Test
    void navigates() throws Exception {
	FTPClient c = login("ftp", "x");
	assertTrue(c.changeWorkingDirectory("pub"));
	// Changing into pub sends the .annot text as reply lines.
	assertTrue(c.getReplyString().contains("Welcome to pub"));
	assertEquals("/pub", c.printWorkingDirectory());
	assertTrue(c.changeWorkingDirectory(".."));
	assertEquals("/", c.printWorkingDirectory());
	assertTrue(c.changeWorkingDirectory("/pub"));
	assertTrue(c.changeToParentDirectory());
	assertEquals("/", c.printWorkingDirectory());
	assertFalse(c.changeWorkingDirectory("missing"));
	assertEquals(550, c.getReplyCode());
	assertEquals(502, c.sendCommand("XYZ"));
    }

    @Test
    void listenerSeesCommands() throws Exception {
	Vector seen = new Vector();
	FileServerDListener listener = e -> seen.addElement(e.getCommand());
	daemon.addFileServerDListener(listener);
	login("anonymous", "x").noop();
	daemon.removeFileServerDListener(listener);
	// An empty command marks the new connection, then each line follows in order.
	assertEquals(Arrays.asList("", "USER anonymous", "PASS x", "NOOP"), seen);
    }

    @Test
    void listsDirectoriesAndPatterns() throws Exception {
	FTPClient c = login("anonymous", "x");
	assertArrayEquals(new String[] { "guest", "pub" }, sorted(c.listNames()));
	assertArrayEquals(new String[] { "pub/bin.dat", "pub/text.txt" },
			  sorted(c.listNames("pub/[a-z]*.{txt,dat}")));
	assertArrayEquals(new String[] { ".annot", "bin.dat", "text.txt" },
			  sorted(c.listNames("-a pub")));
	FTPFile[] files = c.listFiles("pub/b*");
	assertEquals("pub/bin.dat", files[0].getName());
	assertEquals(20000, files[0].getSize());
	c = login("bob", "secret");
	// The expected name is the full file system path under the root.
	assertArrayEquals(new String[] { root + "/pub/text.txt" },
			  c.listNames("~bob/pub/*.txt"));
    }

    @Test
    void downloadsAsciiBinaryAndFromOffset() throws Exception {
	FTPClient c = login("anonymous", "x");
	c.setFileType(FTP.BINARY_FILE_TYPE);
	// The client stays in binary while the server switches to TYPE A, so the bytes arrive without
	// client-side conversion.
	assertEquals(200, c.sendCommand("TYPE", "A"));
	// Bare LFs become CRLF and the existing CRLF is kept as it is.
	assertEquals("\r\nab\r\ncd\r\n", new String(fetch(c, "pub/text.txt")));
	c.setFileType(FTP.BINARY_FILE_TYPE);
	assertArrayEquals(binary, fetch(c, "/pub/bin.dat"));
	c.setRestartOffset(12345);
	// REST 12345 sends only the last 7655 bytes.
	assertArrayEquals(Arrays.copyOfRange(binary, 12345, binary.length),
			  fetch(c, "pub/bin.dat"));
    }

    @Test
    void uploadsAndAppends() throws Exception {
	FTPClient c = login("anonymous", "x");
	c.setFileType(FTP.BINARY_FILE_TYPE);
	assertTrue(c.storeFile("pub/up.txt", new ByteArrayInputStream("abc".getBytes())));
	assertTrue(c.appendFile("pub/up.txt", new ByteArrayInputStream("def".getBytes())));
	assertEquals("abcdef", Files.readString(new File(root, "pub/up.txt").toPath()));
	assertTrue(c.deleteFile("pub/up.txt"));
    }

    @Test
    void transfersInActiveMode() throws Exception {
	FTPClient c = login("anonymous", "x");
	// Exercises the PORT path of openData.
	c.enterLocalActiveMode();
	c.setFileType(FTP.BINARY_FILE_TYPE);
	assertArrayEquals(binary, fetch(c, "pub/bin.dat"));
    }

    @Test
    void refusesTransfersItCannotServe() throws Exception {
	FTPClient c = login("anonymous", "x");
	// A raw RETR is preceded by neither PASV nor PORT, so the server answers 425.
	assertEquals(425, c.sendCommand("RETR", "pub/bin.dat"));
	assertFalse(c.retrieveFile("pub/missing", new ByteArrayOutputStream()));
	assertEquals(550, c.getReplyCode());
	assertFalse(c.storeFile("nodir/x", new ByteArrayInputStream(new byte[1])));
	assertEquals(550, c.getReplyCode());
	c = login("guest", "pw");
	// guest is kept under /guest and cannot read pub.
	assertFalse(c.retrieveFile("/pub/bin.dat", new ByteArrayOutputStream()));
	assertEquals(550, c.getReplyCode());
    }

    @Test
    void managesFoldersAndFiles() throws Exception {
	FTPClient c = login("anonymous", "x");
	assertTrue(c.makeDirectory("work"));
	assertEquals(257, c.getReplyCode());
	assertTrue(c.storeFile("work/x.txt", new ByteArrayInputStream("12345".getBytes())));
	assertTrue(c.rename("work/x.txt", "/work/y.txt"));
	// The SIZE reply is the decimal byte count.
	assertEquals("5", c.getSize("work/y.txt"));
	SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
	f.setTimeZone(TimeZone.getTimeZone("UTC"));
	// MDTM must match the file's time to the second, in UTC.
	assertEquals(f.format(new Date(new File(root, "work/y.txt").lastModified())),
		     c.getModificationTime("work/y.txt"));
	assertTrue(c.deleteFile("work/y.txt"));
	assertTrue(c.removeDirectory("work"));
	assertFalse(new File(root, "work").exists());
    }

    @Test
    void refusesWhatItMayNotManage() throws Exception {
	FTPClient c = login("guest", "pw");
	assertEquals("/guest", c.printWorkingDirectory());
	// The parent of /guest lies outside guest's home.
	assertFalse(c.changeWorkingDirectory(".."));
	assertFalse(c.makeDirectory("/pub/x"));
	assertFalse(c.deleteFile("/pub/text.txt"));
	assertEquals(550, c.sendCommand("RNFR", "/pub/text.txt"));
	assertEquals(550, c.sendCommand("SIZE", "/pub/text.txt"));
	assertTrue(c.makeDirectory("sub"));
	// A second MKD of an existing folder is refused with 550.
	assertFalse(c.makeDirectory("sub"));
	assertEquals(550, c.getReplyCode());
	assertTrue(c.removeDirectory("sub"));
	// RNTO without a prior RNFR.
	assertEquals(503, c.sendCommand("RNTO", "a"));
	assertEquals(550, c.sendCommand("SIZE", "missing"));
	assertTrue(new File(root, "pub/text.txt").exists());
    }
}
