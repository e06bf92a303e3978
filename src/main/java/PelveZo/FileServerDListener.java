package PelveZo;

/**
 * Receives the commands of the FileServerDConnections of a
 * FileServerDaemon.
 */
public interface FileServerDListener {
    /**
     * Called for a new connection (empty command) and for each command
     * that a connection receives.
     */
    public void stateChanged(FileServerDEvent event);
}
