/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: a
 * connection that carries remote commands.
 */
package ej.rcommand;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Two streams that carry remote commands, each framed as its name (modified UTF-8), the length of
 * its data, then the data.
 */
public interface RemoteConnection {

	/**
	 * @return the stream that the commands are read from
	 */
	DataInputStream getInput();

	/**
	 * @return the stream that the commands are written to; writers lock it for a whole command
	 */
	DataOutputStream getOutput();

	/**
	 * Closes both streams.
	 */
	void close();
}
