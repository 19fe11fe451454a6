/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: builds
 * one command and sends it on a connection.
 */
package ej.rcommand;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds a command in memory and writes it whole on its connection, so that the commands of two
 * threads never mix. A sender is meant for one thread.
 */
public class CommandSender {

	/** Connection that the command is sent on */
	private final RemoteConnection connection;

	/** The data of the command being built, ints in big-endian order as DataOutput writes them */
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	/** Name of the command being built */
	private String command;

	/**
	 * Constructor
	 * @param connection Connection that the commands are sent on
	 */
	public CommandSender(final RemoteConnection connection) {
		this.connection = connection;
	}

	/**
	 * Starts a new command.
	 * @param command Name of the command
	 */
	public void startCommand(final String command) {
		this.command = command;
		this.data.reset();
	}

	/**
	 * @param value Value added to the data of the command
	 */
	public void sendInt(final int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			this.data.write(value >>> shift);
		}
	}

	/**
	 * @param value Value added to the data of the command
	 */
	public void sendBoolean(final boolean value) {
		this.data.write(value ? 1 : 0);
	}

	/**
	 * Writes the command on the connection: its name, the length of its data, then the data.
	 */
	public void flushCommand() {
		final DataOutputStream output = this.connection.getOutput();
		try {
			synchronized (output) {
				output.writeUTF(this.command);
				output.writeInt(this.data.size());
				this.data.writeTo(output);
				output.flush();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
