package PelveZo;

/**
 * A command received by a FileServerDConnection, as handed to the
 * FileServerDListeners.
 */
public class FileServerDEvent {
    private FileServerDConnection connection;
    private String command;

    public FileServerDEvent(FileServerDConnection conn, String cmd) {
	connection = conn;
	command = cmd;
    }

    /**
     * Returns the connection that received the command.
     */
    public FileServerDConnection getConnection() {
	return connection;
    }

    /**
     * Returns the command line, or an empty string for a new connection.
     */
    public String getCommand() {
	return command;
    }
}
