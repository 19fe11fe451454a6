/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: a
 * connection over an input and an output stream.
 */
package ej.rcommand.impl;

import ej.rcommand.RemoteConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries remote commands over two streams, such as those of a socket.
 */
public class StreamRemoteConnection implements RemoteConnection {

	/** Stream that the commands are read from */
	private final DataInputStream input;

	/** Stream that the commands are written to */
	private final DataOutputStream output;

	/**
	 * Constructor
	 * @param input Stream that the commands are read from
	 * @param output Stream that the commands are written to
	 */
	public StreamRemoteConnection(final InputStream input, final OutputStream output) {
		this.input = new DataInputStream(new BufferedInputStream(input));
		this.output = new DataOutputStream(new BufferedOutputStream(output));
	}

	@Override
	public DataInputStream getInput() {
		return this.input;
	}

	@Override
	public DataOutputStream getOutput() {
		return this.output;
	}

	@Override
	public void close() {
		try {
			try {
				this.output.close();
			} finally {
				this.input.close();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
