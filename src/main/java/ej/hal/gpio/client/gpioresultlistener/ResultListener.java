package ej.hal.gpio.client.gpioresultlistener;

import ej.rcommand.CommandReader;
import ej.rcommand.CommandSender;
import ej.rcommand.RemoteCommandListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A result listener reads the result to a command request and notifies the pending promises.
 */
public class ResultListener implements RemoteCommandListener {

	/** Pending promises */
	private final Map<Integer, Promise<Integer>> promises;

	/** Commands read by this result listener */
	private final String[] commands;

	/**
	 * Constructor
	 * @param commands Commands read by this result listener
	 */
	public ResultListener(final String[] commands) {
		// Keyed by uid. Adding a promise with an id already present replaces the earlier one.
		this.promises = new HashMap<>();
		this.commands = commands;
	}

	/**
	 * Registers a new pending promise.
	 * @param promise Pending promise.
	 */
	public synchronized void addPromise(final Promise<Integer> promise) {
		this.promises.put(promise.getId(), promise);
	}

	@Override
	public String[] getManagedCommands() {
		return this.commands;
	}

	@Override
	public synchronized void commandReceived(final CommandReader commandReader, final CommandSender commandSender, final String command) {
		try {
			// Get uid
			final int uid = commandReader.readInt();
			// Get promise. Results whose uid has no registered promise are ignored.
			if (this.promises.containsKey(uid)) {
				final Promise<Integer> p = this.promises.get(uid);
				// Read result
				synchronized (p) {
					// The result is read and delivered while holding the promise lock. The
					// requester gives up that lock only inside wait(), so notifyAll reaches a
					// thread that is already waiting.
					final int res = commandReader.readInt();
					// Set promise value
					p.setValue(res);
					// Notify promise
					p.notifyAll();
				}
			}
		} catch(final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove a promise.
	 * @param promise Promise to remove
	 * @return the promise removed
	 */
	public synchronized Promise<Integer> removePromise(final Promise<Integer> promise) {
		// Returns null if no promise is registered under that id.
		return this.promises.remove(promise.getId());
	}
}
