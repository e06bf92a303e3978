package PelveZo;

/**
 * Exception thrown by the virtual objects when a file operation fails;
 * its message is sent to the client.
 */
public class FileServerDException extends Exception {
    public FileServerDException(String message) {
	super(message);
    }
}
