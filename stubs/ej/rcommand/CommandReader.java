/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: reads
 * the data of one received command.
 */
package ej.rcommand;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the values of one command's data in the order that they were sent.
 */
public class CommandReader {

	/** The data of the command */
	private final DataInputStream data;

	/**
	 * Constructor
	 * @param data The data of the command
	 */
	public CommandReader(final byte[] data) {
		this.data = new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * @return the next value, sent with CommandSender.sendInt
	 * @throws IOException if the data holds no more int
	 */
	public int readInt() throws IOException {
		return this.data.readInt();
	}

	/**
	 * @return the next value, sent with CommandSender.sendBoolean
	 * @throws IOException if the data holds no more boolean
	 */
	public boolean readBoolean() throws IOException {
		return this.data.readBoolean();
	}
}
