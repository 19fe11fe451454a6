/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: what
 * receives remote commands.
 */
package ej.rcommand;

/**
 * Receives the commands that it manages.
 */
public interface RemoteCommandListener {

	/**
	 * @return the names of the commands that this listener receives
	 */
	String[] getManagedCommands();

	/**
	 * Called by the reading thread for each command that this listener manages.
	 * @param commandReader Reader over the data of the command
	 * @param commandSender Sender that answers on the connection that the command came from
	 * @param command Name of the command
	 */
	void commandReceived(CommandReader commandReader, CommandSender commandSender, String command);
}
