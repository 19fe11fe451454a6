/*
 * Stand-in for the outside library ej.rcommand, written from its callers in this project: reads
 * remote commands from connections and hands them to listeners.
 */
package ej.rcommand.impl;

import ej.rcommand.CommandReader;
import ej.rcommand.CommandSender;
import ej.rcommand.RemoteCommandListener;
import ej.rcommand.RemoteCommandManager;
import ej.rcommand.RemoteConnection;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads each connection in a thread of its own and hands each command to the listener that manages
 * it, with a sender that answers on the same connection.
 */
public class DefaultRemoteCommandManager implements RemoteCommandManager {

	/** Listener of each command, by name */
	private final Map<String, RemoteCommandListener> listeners = new ConcurrentHashMap<>();

	/** Connections being read */
	private final Set<RemoteConnection> connections = ConcurrentHashMap.newKeySet();

	@Override
	public void startReading(final RemoteConnection connection) {
		this.connections.add(connection);
		final Thread reader = new Thread(() -> readCommands(connection), "rcommand-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Reads the commands of a connection in the calling thread, until the end of its stream or
	 * stopReading.
	 * @param connection Connection to read
	 */
	public void read(final RemoteConnection connection) {
		this.connections.add(connection);
		readCommands(connection);
	}

	@Override
	public void stopReading(final RemoteConnection connection) {
		this.connections.remove(connection);
	}

	@Override
	public void registerListener(final RemoteCommandListener listener) {
		for (final String command : listener.getManagedCommands()) {
			this.listeners.put(command, listener);
		}
	}

	@Override
	public Collection<? extends CommandSender> getCommandSenders(final String command) {
		final List<CommandSender> senders = new ArrayList<>();
		for (final RemoteConnection connection : this.connections) {
			senders.add(new CommandSender(connection));
		}
		return senders;
	}

	/**
	 * Reads commands until the end of the stream, or until the connection is no longer read.
	 * @param connection Connection to read
	 */
	private void readCommands(final RemoteConnection connection) {
		final DataInputStream input = connection.getInput();
		try {
			while (true) {
				// The whole command is read first, so that a listener that reads less of its data
				// leaves the stream in step.
				final String command = input.readUTF();
				final byte[] data = new byte[input.readInt()];
				input.readFully(data);
				if (!this.connections.contains(connection)) {
					return;
				}
				// A command that no listener manages is skipped.
				final RemoteCommandListener listener = this.listeners.get(command);
				if (listener != null) {
					listener.commandReceived(new CommandReader(data), new CommandSender(connection), command);
				}
			}
		} catch (final IOException e) {
			// The end of the stream, or the connection was closed.
		} finally {
			this.connections.remove(connection);
		}
	}
}
