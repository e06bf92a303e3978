package PelveZo;

/**
 * A user of the ftp server: name, password, home directory, whether the
 * user is kept under its home, and an optional prefix, the folder in which
 * the user's paths are rooted.
 */
public class FileServerDUser {
    String name;
    String password;
    boolean homeOnly;
    String home;
    String prefix;

    public FileServerDUser() {
    }

    public FileServerDUser(String name, String password, String home,
			   boolean homeOnly) {
	this.name = name;
	this.password = password;
	this.home = home;
	this.homeOnly = homeOnly;
    }

    public String getName() {
	return name;
    }

    public String getPassword() {
	return password;
    }

    public boolean getHomeOnlyAccess() {
	return homeOnly;
    }

    public String getHome() {
	return home;
    }

    public String getPrefix() {
	return prefix;
    }

    public void setPrefix(String prefix) {
	this.prefix = prefix;
    }

    /**
     * Returns the home directory if the password matches, else null.
     */
    public String verifyPassword(String pass, String challenge) {
	if (password != null && password.equals(pass)) {
	    return home;
	}
	return null;
    }

    /**
     * Checks that a path, as produceObject makes it, may be read.
     */
    public boolean verifyReadAccess(String path) {
	return verifyHomeAccess(path);
    }

    /**
     * Checks that a path, as produceObject makes it, may be written.
     */
    public boolean verifyWriteAccess(String path) {
	return verifyHomeAccess(path);
    }

    /**
     * A homeOnly user reaches only its home and what lies under it.
     */
    private boolean verifyHomeAccess(String path) {
	if (!homeOnly) {
	    return true;
	}
	String root = realPath(home);
	if (!root.endsWith("/")) {
	    root += "/";
	}
	return (path + "/").startsWith(root);
    }

    /**
     * The file system path of a client path: under the prefix, if any.
     */
    private String realPath(String path) {
	return prefix == null ? path : prefix + path;
    }

    /**
     * Produce the object that a client path names.
     */
    public VirtualObject produceObject(String path, FileServerDaemon server) {
	return new VirtualFile(realPath(path), this, false, server);
    }
}
