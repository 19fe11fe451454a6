/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: reads
 * remote commands from connections and hands them to listeners.
 */
package ej.rcommand;

import java.util.Collection;

/**
 * Reads the commands of its connections and hands each to the listener that manages it.
 */
public interface RemoteCommandManager {

	/**
	 * Starts reading the commands of a connection in a daemon thread.
	 * @param connection Connection to read
	 */
	void startReading(RemoteConnection connection);

	/**
	 * Stops reading the commands of a connection.
	 * @param connection Connection to stop reading
	 */
	void stopReading(RemoteConnection connection);

	/**
	 * Registers a listener for the commands that it manages.
	 * @param listener Listener to register
	 */
	void registerListener(RemoteCommandListener listener);

	/**
	 * @param command Name of the command to send
	 * @return one new sender for each connection being read
	 */
	Collection<? extends CommandSender> getCommandSenders(String command);
}
