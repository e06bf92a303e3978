/*
 * Serves one FTP client on its control socket. run reads each line, hands it to the daemon's
 * listeners, splits it into an upper-cased command and an argument, and passes them to execute,
 * which answers with a numeric reply. The session lives in the fields: the logged-in user, the
 * working directory, the transfer mode, a pending REST offset, the data endpoint set by PASV or
 * PORT, and the RNFR source. Client paths go through resolve before the daemon turns them into
 * VirtualObjects. Every command except USER, PASS and QUIT needs a successful PASS first.
 */
package PelveZo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A thread that speaks FTP (RFC 959) with one client on its control
 * connection and reaches the files through the daemon's VirtualObjects.
 */
public class FileServerDConnection extends Thread {
    private FileServerDaemon daemon;
    private Socket socket;
    private PrintWriter out;
    /**
     * Name from the last USER, with "anonymous" stored as "ftp"; it only counts once PASS
     * succeeds.
     */
    private String user;
    /**
     * Set only by a successful PASS and cleared by each USER; while null, execute answers 530 to
     * anything but USER and PASS.
     */
    private String loggedIn;
    /**
     * Always an absolute path normalised by resolve.
     */
    private String cwd = "/";
    // transfer mode for VirtualObject.read and write: 0 for TYPE A, 1 for TYPE I
    private int mode = 0;
    /**
     * Offset from REST, used by the next transfer only, which resets it to 0.
     */
    private long restart = 0;
    /**
     * At most one of passive and active is set, because PORT and PASV both call closePassive
     * first, and that clears both.
     */
    private ServerSocket passive;
    private InetSocketAddress active;
    /**
     * Source of a rename, set by RNFR and consumed by the next RNTO whether or not that succeeds.
     */
    private VirtualObject renameFrom;

    public FileServerDConnection(FileServerDaemon daemon, Socket socket,
				 CfgFileReader cfgFileReader) {
	super(daemon.getFileServerThreadGroup(), "FileServerDConnection");
	this.daemon = daemon;
	this.socket = socket;
    }

    /**
     * Reads the client's commands until QUIT or the end of the connection.
     */
    public void run() {
	try {
	    BufferedReader in = new BufferedReader(new InputStreamReader(
					  socket.getInputStream(), "UTF-8"));
	    // Must exist before the greeting, since reply writes through it.
	    out = new PrintWriter(new OutputStreamWriter(
					  socket.getOutputStream(), "UTF-8"));
	    reply(220, daemon.getServerName() + " FTP server ready.");
	    String line;
	    while ((line = in.readLine()) != null) {
		// Listeners see every raw line, QUIT included, before any parsing.
		daemon.notifyListeners(this, line);
		int i = line.indexOf(' ');
		// Only the command is upper-cased. "retr Pub/A.txt" gives cmd "RETR" and arg "Pub/A.txt",
		// and "noop" gives "NOOP" with an empty arg.
		String cmd = (i < 0 ? line : line.substring(0, i)).toUpperCase();
		String arg = i < 0 ? "" : line.substring(i + 1);
		// Handled here, ahead of the login gate in execute, so QUIT works at any time and ends the
		// loop.
		if (cmd.equals("QUIT")) {
		    reply(221, "Goodbye.");
		    break;
		}
		try {
		    execute(cmd, arg);
		}
		catch (FileServerDException e) {
		    // A FileServerDException from any command becomes a 550 and the session goes on; an
		    // IOException leaves the loop and ends the connection.
		    reply(550, e.getMessage());
		}
	    }
	}
	catch (IOException e) {
	}
	finally {
	    try {
		// Runs on QUIT, end of input or an I/O error, dropping any PASV listener that was never
		// used.
		closePassive();
		socket.close();
	    }
	    catch (IOException e) {
	    }
	}
    }

    private void reply(int code, String text) {
	// Single-line reply such as "200 text\r\n", flushed so the client sees it at once.
	out.print(code + " " + text + "\r\n");
	out.flush();
    }

    private void execute(String cmd, String arg)
	throws IOException, FileServerDException
    {
	if (cmd.equals("USER")) {
	    // The reply echoes the name as sent. Clearing loggedIn means a new USER logs the session
	    // out until PASS.
	    user = arg.equals("anonymous") ? "ftp" : arg;
	    loggedIn = null;
	    reply(331, "Password required for " + arg + ".");
	}
	else if (cmd.equals("PASS")) {
	    // The daemon returns the user's home on a matching password, else null; PASS before any
	    // USER also gets 530.
	    String home = user == null ? null : daemon.userHome(user, arg, "");
	    if (home == null) {
		reply(530, "Login incorrect.");
		return;
	    }
	    loggedIn = user;
	    // An absolute home is unaffected by the current cwd.
	    cwd = resolve(home);
	    reply(230, "User " + user + " logged in.");
	}
	else if (loggedIn == null) {
	    reply(530, "Please login with USER and PASS.");
	}
	else if (cmd.equals("SYST")) {
	    reply(215, "UNIX Type: L8");
	}
	else if (cmd.equals("NOOP")) {
	    reply(200, "NOOP command successful.");
	}
	else if (cmd.equals("TYPE")) {
	    String t = arg.toUpperCase();
	    // Only the first letter counts: "A N" and "I" are accepted, while "L 8" gets 504.
	    if (t.startsWith("A") || t.startsWith("I")) {
		mode = t.startsWith("A") ? 0 : 1;
		reply(200, "Type set to " + t.charAt(0) + ".");
	    }
	    else {
		reply(504, "Type " + arg + " not implemented.");
	    }
	}
	else if (cmd.equals("PWD")) {
	    reply(257, "\"" + cwd + "\" is the current directory.");
	}
	else if (cmd.equals("CWD")) {
	    changeDirectory(resolve(arg));
	}
	else if (cmd.equals("CDUP")) {
	    changeDirectory(resolve(".."));
	}
	else if (cmd.equals("PORT")) {
	    closePassive();
	    try {
		String[] n = arg.split(",");
		byte[] addr = new byte[4];
		for (int i = 0; i < 4; ++i) {
		    addr[i] = (byte)Integer.parseInt(n[i].trim());
		}
		active = new InetSocketAddress(InetAddress.getByAddress(addr),
					       Integer.parseInt(n[4].trim()) * 256
					       + Integer.parseInt(n[5].trim()));
		reply(200, "PORT command successful.");
	    }
	    catch (Exception e) {
		reply(501, "Syntax error in PORT arguments.");
	    }
	}
	else if (cmd.equals("PASV")) {
	    closePassive();
	    try {
		InetAddress local = socket.getLocalAddress();
		// Port 0 lets the system pick a free port, with a backlog of 1. The listener is bound to
		// the address the client reached, which is also the one advertised.
		passive = new ServerSocket(0, 1, local);
		int p = passive.getLocalPort();
		// The address turns from dotted to comma form, and the port is split into high and low
		// bytes: 50000 becomes "195,80".
		reply(227, "Entering Passive Mode ("
		      + local.getHostAddress().replace('.', ',') + ","
		      + (p >> 8) + "," + (p & 255) + ").");
	    }
	    catch (IOException e) {
		reply(425, "Can't open passive connection.");
	    }
	}
	else if (cmd.equals("LIST") || cmd.equals("NLST")) {
	    list(arg, cmd.equals("LIST"));
	}
	else if (cmd.equals("REST")) {
	    try {
		// Only stored here; transfer applies it to the next RETR or STOR.
		restart = Long.parseLong(arg.trim());
		reply(350, "Restarting at " + restart + ".");
	    }
	    catch (NumberFormatException e) {
		reply(501, "Syntax error in REST argument.");
	    }
	}
	else if (cmd.equals("RETR")) {
	    // produce may throw, which run turns into a 550.
	    VirtualObject file = produce(arg);
	    if (file.canRead()) {
		transfer(file, cmd, null);
	    }
	    else {
		denied(arg);
	    }
	}
	else if (cmd.equals("STOR") || cmd.equals("APPE")) {
	    // STOR and APPE share the same check; transfer tells them apart by cmd.
	    VirtualObject file = produce(arg);
	    if (file.canWrite()) {
		transfer(file, cmd, null);
	    }
	    else {
		denied(arg);
	    }
	}
	else if (cmd.equals("MKD")) {
	    VirtualObject dir = produce(arg);
	    if (dir.canWrite()) {
		dir.mkdir();
		// Reports the absolute client path, not the file system path.
		reply(257, "\"" + resolve(arg) + "\" created.");
	    }
	    else {
		denied(arg);
	    }
	}
	else if (cmd.equals("RMD") || cmd.equals("DELE")) {
	    VirtualObject obj = produce(arg);
	    if (obj.canWrite()) {
		obj.delete();
		reply(250, cmd + " command successful.");
	    }
	    else {
		denied(arg);
	    }
	}
	else if (cmd.equals("RNFR")) {
	    // Stored before the check, then cleared on refusal, so a later RNTO gets 503.
	    renameFrom = produce(arg);
	    if (renameFrom.canWrite()) {
		reply(350, "Ready for RNTO.");
	    }
	    else {
		renameFrom = null;
		denied(arg);
	    }
	}
	else if (cmd.equals("RNTO")) {
	    // Consumed at once, so any RNTO, failed or not, needs a fresh RNFR.
	    VirtualObject from = renameFrom;
	    renameFrom = null;
	    if (from == null) {
		reply(503, "RNFR required first.");
		return;
	    }
	    VirtualObject dest = produce(arg);
	    if (dest.canWrite()) {
		from.renameTo(dest);
		reply(250, "Rename successful.");
	    }
	    else {
		denied(arg);
	    }
	}
	else if (cmd.equals("SIZE") || cmd.equals("MDTM")) {
	    VirtualObject file = produce(arg);
	    // SIZE and MDTM both need read access.
	    if (!file.canRead()) {
		denied(arg);
	    }
	    else if (cmd.equals("SIZE")) {
		reply(213, Long.toString(file.size()));
	    }
	    else {
		// Fourteen digits, year down to seconds, in UTC.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		reply(213, f.format(new Date(file.lastModified())));
	    }
	}
	else {
	    reply(502, "Command not implemented.");
	}
    }

    private void denied(String arg) {
	// The same text for a missing path and a refused one.
	reply(550, arg + ": No such file or permission denied.");
    }

    /**
     * Makes a client path absolute, against the working directory, and
     * resolves "." and "..".
     */
    private String resolve(String arg) {
	// A relative argument is joined to cwd. StringTokenizer skips the empty pieces from "//" or a
	// trailing "/", and an empty arg yields cwd.
	StringTokenizer tok = new StringTokenizer(
				 arg.startsWith("/") ? arg : cwd + "/" + arg, "/");
	Vector parts = new Vector();
	while (tok.hasMoreTokens()) {
	    String part = tok.nextToken();
	    // A ".." at the root is dropped, so the result never rises above "/". With cwd "/pub",
	    // "../guest/./x" gives "/guest/x".
	    if (part.equals("..")) {
		if (parts.size() > 0) {
		    parts.removeElementAt(parts.size() - 1);
		}
	    }
	    else if (!part.equals(".")) {
		parts.addElement(part);
	    }
	}
	StringBuffer path = new StringBuffer();
	for (int i = 0; i < parts.size(); ++i) {
	    path.append('/').append(parts.elementAt(i));
	}
	// No parts left means the root.
	return path.length() == 0 ? "/" : path.toString();
    }

    private VirtualObject produce(String arg) throws FileServerDException {
	return daemon.produceObject(resolve(arg), loggedIn);
    }

    /**
     * Changes the working directory and shows its annotation.
     */
    private void changeDirectory(String path)
	throws IOException, FileServerDException
    {
	// path is already resolved, so it is used as it stands.
	VirtualObject dir = daemon.produceObject(path, loggedIn);
	if (!dir.canList()) {
	    denied(path);
	    return;
	}
	// The annotation lines below go out as "250-" continuation lines without a flush, and the
	// closing reply flushes them with the final "250" line.
	cwd = path;
	Reader annotation = dir.getAnnotationReader();
	if (annotation != null) {
	    BufferedReader r = new BufferedReader(annotation);
	    String line;
	    while ((line = r.readLine()) != null) {
		out.print("250-" + line + "\r\n");
	    }
	    r.close();
	}
	reply(250, "Directory changed to " + path + ".");
    }

    /**
     * LIST and NLST: options are skipped; an argument that names a
     * directory lists it, any other is a pattern in the working directory.
     */
    private void list(String arg, boolean verbose)
	throws IOException, FileServerDException
    {
	// Leading options are dropped: "-a pub" becomes "pub" and "-la" becomes "".
	while (arg.startsWith("-")) {
	    int i = arg.indexOf(' ');
	    arg = i < 0 ? "" : arg.substring(i + 1).trim();
	}
	VirtualObject dir = produce(".");
	String patt = null;
	if (arg.length() > 0) {
	    VirtualObject named = produce(arg);
	    if (named.canList()) {
		dir = named;
	    }
	    else {
		patt = arg;
	    }
	}
	if (dir.canList()) {
	    transfer(dir, verbose ? "LIST" : "NLST", patt);
	}
	else {
	    denied(cwd);
	}
    }

    private void closePassive() throws IOException {
	if (passive != null) {
	    // The listener is closed and both endpoints cleared, so a stale PASV or PORT cannot feed a
	    // later transfer.
	    passive.close();
	}
	passive = null;
	active = null;
    }

    /**
     * Opens the data connection that PASV or PORT set up.
     */
    private Socket openData() throws IOException {
	if (passive != null) {
	    try {
		// The wait is capped at 30 s; a timeout is an IOException, which transfer answers with
		// 425.
		passive.setSoTimeout(30000);
		return passive.accept();
	    }
	    finally {
		// The listener is closed whether or not accept succeeded, so each PASV serves a single
		// transfer.
		closePassive();
	    }
	}
	if (active == null) {
	    throw new IOException("no PORT or PASV");
	}
	InetSocketAddress addr = active;
	// Cleared before connecting, so each PORT also serves a single transfer.
	active = null;
	return new Socket(addr.getAddress(), addr.getPort());
    }

    /**
     * Runs a listing, a download (RETR) or an upload (STOR, APPE) on a
     * data connection, from the REST offset if one was given.
     */
    private void transfer(VirtualObject obj, String cmd, String patt)
	throws IOException, FileServerDException
    {
	// APPE passes -1 in place of an offset. restart is reset before the data connection opens, so
	// even a failed transfer drops it.
	long offset = cmd.equals("APPE") ? -1 : restart;
	restart = 0;
	Socket data;
	try {
	    data = openData();
	}
	catch (IOException e) {
	    // No 150 precedes this, since no data connection exists.
	    reply(425, "Can't open data connection.");
	    return;
	}
	reply(150, "Opening data connection for " + cmd + ".");
	boolean done = false;
	try {
	    if (cmd.equals("RETR")) {
		obj.read(data.getOutputStream(), mode, offset);
	    }
	    else if (cmd.equals("STOR") || cmd.equals("APPE")) {
		obj.write(data.getInputStream(), mode, offset);
	    }
	    else {
		// The listing is written as UTF-8 text and flushed before the socket is closed.
		PrintWriter w = new PrintWriter(new OutputStreamWriter(
					  data.getOutputStream(), "UTF-8"));
		obj.list(w, patt, cmd.equals("LIST"));
		w.flush();
	    }
	    done = true;
	}
	catch (IOException e) {
	}
	finally {
	    data.close();
	}
	if (done) {
	    reply(226, "Transfer complete.");
	}
	else {
	    reply(426, "Connection closed; transfer aborted.");
	}
    }
}
