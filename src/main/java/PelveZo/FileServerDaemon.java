package PelveZo;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An ftp server object that binds a socket and spawns FileServerDConnections
 * to handle connections to the socket.
 */
public class FileServerDaemon
    implements Serializable, Runnable
{
    private transient ServerSocket ssock;
    private Thread myThread;
    private int port;
    private transient String urlStub1;
    private transient String urlStub2;
    private transient ThreadGroup threadGroup;
    private transient String localname;
    private Hashtable users = new Hashtable();
    private boolean allowAnonymous = false;
    private Vector loginListeners = new Vector();
    boolean debug = true;
    private Random random = new SecureRandom();
    private CfgFileReader ivCfgFileReader;

    public FileServerDaemon() {
	port = 21;
    }


    public FileServerDaemon( CfgFileReader cfgFileReader) 
	                                                throws IOException {
	port = cfgFileReader.getFileServerServerPort();
	ivCfgFileReader = cfgFileReader;
	init();
    }


    /**
     * Creates a random long.
     */
    public long nextRandom() {
	return random.nextLong();
    }

    public void start(boolean runAsDaemon) {
	try {
		init();
	} catch ( IOException e) {
	}
	myThread = new Thread(this);
	myThread.setDaemon( runAsDaemon);
	myThread.start();
    }

    public void stop() {
        System.out.println("File Server Stopped");
	myThread.interrupt();
	setPort(port);	// closes the server socket, so that accept returns
	try {
		myThread.join();	// the port is released once accept has returned
	} catch ( InterruptedException e) {
	}
    }

    /**
     * Initializes various user-modifiable data in this class. This is called
     * during start-up
     */
    public synchronized void init()
	throws IOException
    {
	if (ssock != null) {
	    return;
	}
	ssock = new ServerSocket(port);
	localname = InetAddress.getLocalHost().getHostName();
	urlStub1 = "ftp://";
	urlStub2 = InetAddress.getLocalHost().getHostAddress()
		   + ":"
		   + getPort();

	threadGroup = new ThreadGroup("FileServerDConnections");
    }

    /**
     * Returns a URL stub for hosting a virtual directory rooted at the
     * root of this server
     */
    public String makeURLStub(String user) {
	if (user == null || user.equals("ftp") || user.equals("anonymous")) {
	    return urlStub1 + urlStub2;
	}
	return urlStub1 + user.replace(' ', '+') + '@' + urlStub2;
    }


    /**
    * Get a user by name. Return null if not found.
    */
    protected FileServerDUser getUserByName(String name) {
	return(FileServerDUser) users.get(name);
    }


    /**
     * Adds a user to the server. If a user by that name is already
     * present, it is replaced.
     */
    public void addUser( FileServerDUser user) {
	users.put( user.getName(), user);
    }

    /**
     * Adds a user to the server. If a user by that name is already
     * present, it is replaced.
     */
    public void addUser(String name, String pass, String home)
    {
	users.put(name, new FileServerDUser(name, pass, home, false));
    }

    public void removeUser(String name) {
	users.remove(name);
    }

    /**
     * Get the name of the ftp server, for identification purposes. This is
     * the hostname with the port number appended, if the port number is
     * nonstandard.
     */
    public String getServerName() {
	if (port == 21)
	{
	    return localname;
	}
	return localname + ":" + port;
    }

    /**
     * Get the port on which the server is running.
     */
    public synchronized int getPort() {
	if (ssock == null) {
	    return(port);
	}
	return(ssock.getLocalPort());
    }

    public synchronized void setPort(int newPort) {
	if (ssock != null) {
	    try {
		ssock.close();
	    }
	    catch(Exception e) {
	    }
	}
	ssock = null;
	port = newPort;
    }


    /**
     * Returns a thread group for all the FileServer connections.
     */
    public ThreadGroup getFileServerThreadGroup() {
	return(threadGroup);
    }

    protected FileServerDConnection createConnection(Socket incoming)
	throws IOException
    {
	return new FileServerDConnection( this, incoming, ivCfgFileReader);
    }

    /**
     * The thread for the server. Accept client connections, and spin up
     * FileServerDConnections to handle them
     */
    public void run() {
	try {
	    while (true) {
		try {
		    ServerSocket ssock1;
		    synchronized (this) {
			if (Thread.currentThread().isInterrupted()) {
			    return;	// stopped
			}
			if (ssock == null) {
			    init();
			}
			ssock1 = ssock;
		    }
		    Socket incoming = ssock1.accept();

		    FileServerDConnection conn = createConnection(incoming);
		    notifyListeners(conn, "");
		    conn.start();
		}
		catch (Exception e) {
		    if (Thread.currentThread().isInterrupted()) {
			return;	// stopped
		    }
		    if (e instanceof BindException) {
			throw e;	// the port can't be bound
		    }
		    e.printStackTrace();
		}
	    }
	}
	catch (Exception ex) {
	    Logger.getLogger( FileServerDaemon.class.getName()).log(Level.SEVERE, null, ex);
	}
    }


    public void notifyListeners(FileServerDConnection conn, String command) {
	if (loginListeners.size() > 0)
	{
	    FileServerDEvent event = new FileServerDEvent(conn, command);
	    FileServerDListener[] listeners;
	    synchronized (this) {
		listeners = new FileServerDListener[loginListeners.size()];
		loginListeners.copyInto(listeners);
	    }

	    for (int i = 0; i < listeners.length; ++i) {
		listeners[i].stateChanged(event);
	    }
	}
    }


    /**
     * Produce an object, loaded with data, from an absolute path.
     */
    public VirtualObject produceObject(String path, String user)
	throws FileServerDException
    {
	return getUserByName(user).produceObject(path, this);
    }


    /**
     * Returns the disposition to allow anonymous connections
     */
    public boolean getAllowAnonymous()
    {
	return allowAnonymous;
    }

    /**
     * Set the disposition to allow anonymous connections
     */
    public synchronized void setAllowAnonymous(boolean allow)
    {
	allowAnonymous = allow;
	if (allow)
	{
	    if (getUserByName("ftp") != null) {
		return;
	    }

	    FileServerDUser anon = new FileServerDUser( "ftp", "ftp", "/", true);
	    anon.setPrefix( "ftp");
	    addUser( anon);
	}
	else
	{
	    removeUser( "ftp");
	}
    }



    public synchronized String userHome(String user, String password,
		                        String challenge) {
	FileServerDUser u = getUserByName(user);
	if (u == null)
	{
	    return null;
	}

	if (allowAnonymous && user.equals("ftp")) {
	    return u.verifyPassword("ftp", "");
	}
	return u.verifyPassword(password, challenge);
    }


    public synchronized String[] getUserStrings()
    {
	Vector v = new Vector();
	Enumeration list = users.elements();
	while (list.hasMoreElements())
	{
	    FileServerDUser u = (FileServerDUser)list.nextElement();
	    v.addElement(  u.getName() + ";" + u.getPassword() + ";"
		    + u.getHomeOnlyAccess() + ";" + u.getHome() + ";"
		    + u.getPrefix()
		 );
	}
	String[] userlist = new String[v.size()];
	v.copyInto(userlist);
	return userlist;
    }

    public synchronized void setUserStrings(String[] userList)
    {
	users.clear();
	for (int i = 0; i < userList.length; ++i)
	{
	    StringTokenizer tok = new StringTokenizer(userList[i], "\t;");
	    FileServerDUser user = new FileServerDUser();
	    if (tok.hasMoreTokens()) {
		user.name = tok.nextToken();
	    }
	    else {
		user.name = "ftp";
	    }
	    if (tok.hasMoreTokens()) {
		user.password = tok.nextToken();
	    }
	    else {
		user.password = "ftp";
	    }
	    if (tok.hasMoreTokens()) {
		user.homeOnly = tok.nextToken().toUpperCase().startsWith("T");
	    }
	    else {
		user.homeOnly = true;
	    }
	    if (tok.hasMoreTokens()) {
		user.home = tok.nextToken();
	    }
	    else {
		user.home = "/";
	    }

	    // optional prefix
	    if ( tok.hasMoreTokens()) {
		user.prefix = tok.nextToken();
	    }

	    addUser( user);
	}
	if (allowAnonymous) {
	    setAllowAnonymous( true);
	}
    }

    public synchronized void addFileServerDListener(FileServerDListener log)
    {
	loginListeners.addElement(log);
    }

    public synchronized void removeFileServerDListener(FileServerDListener log)
    {
	loginListeners.removeElement(log);
    }

    /**
     * Convert a string containing ~username at the beginning to a home
     * directory. A missing username means the current user; an unknown
     * username, or a lack of the tilde, causes no substitution.
     */
    public String homeSubstitution(String patt, String cuser) {
	if (!patt.startsWith("~")) {
	    return patt;
	}

	// first obtain the user name
	int i = patt.indexOf("/");
	String username;
	if (i > 0) {
	    username = patt.substring(1, i);
	}
	else {
	    username = patt.substring(1);
	}

	if (username.length() == 0) {
	    username = cuser;
	}
	FileServerDUser user = getUserByName(username);
	if (user == null) {
	    return patt;
	}
	String res = user.getHome() + ((i > 0) ? patt.substring(i) : "");
	return res;
    }


    /*
     * Creates and starts a server configured from the given cfg file.
     */
    public static boolean startServer( CfgFileReader cfgFileReader, boolean runAsDaemon) {
	boolean successfullyStarted = false;
	try {
	    // set up server
	    FileServerDaemon server = new FileServerDaemon( cfgFileReader);

	    server.setAllowAnonymous( true);
	    // read configuration from cfg file
	    Vector strings = cfgFileReader.getFileServerUsersSettings();
	    String[] userList = new String[ strings.size()];
	    strings.copyInto( userList);
	    server.setUserStrings( userList);

	    server.start( runAsDaemon);
	    successfullyStarted = true;
	    System.out.println( "FileServer Server Started");
	}
	catch( Exception x) {
	    System.out.println( "<< failed to start >> Exception : "
				                               + x.toString());
	}
	System.out.println( "=================================================");
	return successfullyStarted;
    }


    public FileServerDaemon( String fileName) {
	try {
	    CfgFileReader cfgFileReader = new CfgFileReader( fileName);
	    startServer( cfgFileReader, false);
	}
	catch( Exception x) {
	    System.err.println( "Exception happened : " + x.toString());
	}
    }


    /**
     * Starts the server with the cfg file given as first argument, or the
     * default cfg file.
     */
    public static void main(String[] args)
    {
	try {
	    CfgFileReader cfgFileReader = new CfgFileReader( ( args.length > 0
				                      ? args[ 0]
						      : CfgFileReader
						          .getDefaultCFGFilename()
						      )
						     );
	    startServer( cfgFileReader, false);
	}
	catch( Exception x) {
	    System.err.println( "Exception happened : " + x.toString());
	}
    }
}
