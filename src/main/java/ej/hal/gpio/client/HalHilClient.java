package ej.hal.gpio.client;

import ej.hal.gpio.client.gpioresultlistener.Promise;
import ej.hal.gpio.client.gpioresultlistener.ResultListener;
import ej.rcommand.CommandSender;
import ej.rcommand.RemoteCommandManager;
import ej.rcommand.RemoteConnection;
import ej.rcommand.impl.DefaultRemoteCommandManager;
import ej.rcommand.impl.StreamRemoteConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Blocking client. Each request carries a fresh uid and waits on its own promise until the result
 * with that uid arrives.
 */
public class HalHilClient {

	/** Next request identifier */
	private static int nextUid = 0;

	// connection
	private final RemoteCommandManager commandManager;
	private final RemoteConnection connection;

	// result listener (for synchronous mode)
	/** Listener in charge of receiving results to setMode request */
	private final ResultListener setModeResultListener;
	/** Listener in charge of receiving results to getDigitalValue request */
	private final ResultListener getDigitalValueResultListener;
	/** Listener in charge of receiving results to setDigitalValue request */
	private final ResultListener setDigitalValueResultListener;
	/** Listener in charge of receiving results to getAnalogValue request */
	private final ResultListener getAnalogValueResultListener;
	/** Listener in charge of receiving results to setAnalogValue request */
	private final ResultListener setAnalogValueResultListener;
	/** Listener in charge of receiving results to setVerbose request */
	private final ResultListener setVerboseResultListener;

	// logging
	private boolean verboseEnabled = false;

	/**
	 * Constructor
	 * @param input Input stream coming from the servers's output
	 * @param output Output stream going to the server's input
	 */
	public HalHilClient(final InputStream input, final OutputStream output) {
		// connection
		this.commandManager = new DefaultRemoteCommandManager();
		this.connection = new StreamRemoteConnection(input, output);
		this.commandManager.startReading(this.connection);

		// result listener
		this.setModeResultListener = new ResultListener(new String[] { "setModeResult" });
		this.commandManager.registerListener(this.setModeResultListener);

		this.getDigitalValueResultListener = new ResultListener(new String[] { "getDigitalValueResult" });
		this.commandManager.registerListener(this.getDigitalValueResultListener);

		this.setDigitalValueResultListener = new ResultListener(new String[] { "setDigitalValueResult" });
		this.commandManager.registerListener(this.setDigitalValueResultListener);

		this.getAnalogValueResultListener = new ResultListener(new String[] { "getAnalogValueResult" });
		this.commandManager.registerListener(this.getAnalogValueResultListener);

		this.setAnalogValueResultListener = new ResultListener(new String[] { "setAnalogValueResult" });
		this.commandManager.registerListener(this.setAnalogValueResultListener);

		this.setVerboseResultListener = new ResultListener(new String[] { "setVerboseResult" });
		this.commandManager.registerListener(this.setVerboseResultListener);
	}

	/**
	 * Close the connection with the server
	 */
	public void close() {
		this.commandManager.stopReading(this.connection);
		this.connection.close();
	}

	/**
	 * Request: Set the pin mode
	 * @param port Port of the pin
	 * @param pin Id of the pin
	 * @param mode Mode of the pin
	 * @return Result to the command
	 */
	public int setMode(final int port, final int pin, final int mode) {
		// uid
		final int uid = nextUid();
		// create promise
		final Promise<Integer> promise = new Promise<Integer>(uid);
		// register promise
		this.setModeResultListener.addPromise(promise);
		// send message and await result
		int result = 0;
		// The promise is already registered and locked before anything is sent. ResultListener
		// locks the same promise to set the value and notify, so a reply cannot land between
		// sending and wait(), which releases the lock.
		synchronized (promise) {
			// Every sender registered for the command gets a copy. If there is none, nothing is
			// sent and wait() has no reply to end it.
			final Collection<?extends CommandSender> senders = this.commandManager.getCommandSenders("setMode");
			for (final CommandSender sender : senders) {
				sender.startCommand("setMode");
				// Wire order: uid, port, pin, mode, each as an int.
				sender.sendInt(uid);
				sender.sendInt(port);
				sender.sendInt(pin);
				sender.sendInt(mode);
				sender.flushCommand();
			}
			log(LogMode.OUT, uid, "setMode(" + port + "," + pin + "," + mode + ")");
			// Wait again after a spurious wake-up or an interrupt, until the result is set.
			while (promise.getValue() == null) {
				try {
					promise.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Read under the lock that the listener held while setting the value.
			result = promise.getValue();
			log(LogMode.IN, uid, "setMode " + result);
		}
		// remove promise
		this.setModeResultListener.removePromise(promise);
		// return value
		return result;
	}

	/**
	 * Request: Get the digital pin level
	 * @param port Port of the pin
	 * @param pin Id of the pin
	 * @return Result to the command
	 */
	public int getDigitalValue(final int port, final int pin) {
		// uid
		final int uid = nextUid();
		// create promise
		final Promise<Integer> promise = new Promise<Integer>(uid);
		// register promise
		this.getDigitalValueResultListener.addPromise(promise);
		// send message and await result
		int result = 0;
		// Same send-and-wait sequence as setMode.
		synchronized (promise) {
			final Collection<?extends CommandSender> senders = this.commandManager.getCommandSenders("getDigitalValue");
			for (final CommandSender sender : senders) {
				sender.startCommand("getDigitalValue");
				// Wire order: uid, port, pin.
				sender.sendInt(uid);
				sender.sendInt(port);
				sender.sendInt(pin);
				sender.flushCommand();
			}
			log(LogMode.OUT, uid, "getDigitalValue(" + port + "," + pin + ")");
			while (promise.getValue() == null) {
				try {
					promise.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = promise.getValue();
			log(LogMode.IN, uid, "getDigitalValue " + result);
		}
		// remove promise
		this.getDigitalValueResultListener.removePromise(promise);
		// return value
		return result;
	}

	/**
	 * Request: Set the digital pin level
	 * @param port Port of the pin
	 * @param pin Id of the pin
	 * @param value Level to set
	 * @return Result to the command
	 */
	public int setDigitalValue(final int port, final int pin, final int value) {
		// uid
		final int uid = nextUid();
		// create promise
		final Promise<Integer> promise = new Promise<Integer>(uid);
		// register promise
		this.setDigitalValueResultListener.addPromise(promise);
		// send message and await result
		int result = 0;
		// Same send-and-wait sequence as setMode.
		synchronized (promise) {
			final Collection<?extends CommandSender> senders = this.commandManager.getCommandSenders("setDigitalValue");
			for (final CommandSender sender : senders) {
				sender.startCommand("setDigitalValue");
				// Wire order: uid, port, pin, value.
				sender.sendInt(uid);
				sender.sendInt(port);
				sender.sendInt(pin);
				sender.sendInt(value);
				sender.flushCommand();
			}
			log(LogMode.OUT, uid, "setDigitalValue(" + port + "," + pin + "," + value + ")");
			while (promise.getValue() == null) {
				try {
					promise.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = promise.getValue();
			log(LogMode.IN, uid, "setDigitalValue " + result);
		}
		// remove promise
		this.setDigitalValueResultListener.removePromise(promise);
		// return value
		return result;
	}

	/**
	 * Request: Get the analog pin level
	 * @param port Port of the pin
	 * @param pin Id of the pin
	 * @return Result to the command
	 */
	public int getAnalogValue(final int port, final int pin) {
		// uid
		final int uid = nextUid();
		// create promise
		final Promise<Integer> promise = new Promise<Integer>(uid);
		// register promise
		this.getAnalogValueResultListener.addPromise(promise);
		// send message and await result
		int result = 0;
		// Same send-and-wait sequence as setMode.
		synchronized (promise) {
			final Collection<?extends CommandSender> senders = this.commandManager.getCommandSenders("getAnalogValue");
			for (final CommandSender sender : senders) {
				sender.startCommand("getAnalogValue");
				// Wire order: uid, port, pin.
				sender.sendInt(uid);
				sender.sendInt(port);
				sender.sendInt(pin);
				sender.flushCommand();
			}
			log(LogMode.OUT, uid, "getAnalogValue(" + port + "," + pin + ")");
			while (promise.getValue() == null) {
				try {
					promise.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = promise.getValue();
			log(LogMode.IN, uid, "getAnalogValue " + result);
		}
		// remove promise
		this.getAnalogValueResultListener.removePromise(promise);
		// return value
		return result;
	}

	/**
	 * Request: Set the analog pin level
	 * @param port Port of the pin
	 * @param pin Id of the pin
	 * @param percentage Level to set
	 * @return Result to the command
	 */
	public int setAnalogValue(final int port, final int pin, final int percentage) {
		// uid
		final int uid = nextUid();
		// create promise
		final Promise<Integer> promise = new Promise<Integer>(uid);
		// register promise
		this.setAnalogValueResultListener.addPromise(promise);
		// send message and await result
		int result = 0;
		// Same send-and-wait sequence as setMode.
		synchronized (promise) {
			final Collection<?extends CommandSender> senders = this.commandManager.getCommandSenders("setAnalogValue");
			for (final CommandSender sender : senders) {
				sender.startCommand("setAnalogValue");
				sender.sendInt(uid);
				sender.sendInt(port);
				sender.sendInt(pin);
				// The percentage is sent as given, with no range check on this side.
				sender.sendInt(percentage);
				sender.flushCommand();
			}
			log(LogMode.OUT, uid, "setAnalogValue(" + port + "," + pin + "," + percentage + ")");
			while (promise.getValue() == null) {
				try {
					promise.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = promise.getValue();
			log(LogMode.IN, uid, "setAnalogValue " + result);
		}
		// remove promise
		this.setAnalogValueResultListener.removePromise(promise);
		// return value
		return result;
	}

	/**
	 * Enable/disable verbose mode
	 * @param state State of the mode (enabled/disabled)
	 */
	public void setVerbose(final boolean state) {
		// set verbose value
		this.verboseEnabled = state;
		// set server value
		setServerVerbose(state);
	}

	/**
	 * Request: Set the verbose mode on server
	 * @param state State of the mode (enabled/disabled)
	 * @return Result to the command
	 */
	private int setServerVerbose(final boolean state) {
		// uid
		final int uid = nextUid();
		// create promise
		final Promise<Integer> promise = new Promise<Integer>(uid);
		// register promise
		this.setVerboseResultListener.addPromise(promise);
		// send message and await result
		int result = 0;
		// Same send-and-wait sequence, but without logging. The local verbose flag is already set
		// before this request is sent.
		synchronized (promise) {
			final Collection<?extends CommandSender> senders = this.commandManager.getCommandSenders("setVerbose");
			for (final CommandSender sender : senders) {
				sender.startCommand("setVerbose");
				sender.sendInt(uid);
				// Wire order: uid, then a boolean. The reply is still read as an int.
				sender.sendBoolean(state);
				sender.flushCommand();
			}
			while (promise.getValue() == null) {
				try {
					promise.wait();
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = promise.getValue();
		}
		// remove promise
		this.setVerboseResultListener.removePromise(promise);
		// return value
		return result;
	}

	/**
	 * Static and synchronized, so callers on any instance get distinct ids. The first is 0, and
	 * after Integer.MAX_VALUE it wraps to Integer.MIN_VALUE.
	 */
	private static synchronized int nextUid() {
		return nextUid++;
	}

	private enum LogMode {
		IN, OUT;
	}

	/**
	 * Printed only when verbose, for example "[HAL][3][OUT] setMode(0,5,1)".
	 */
	private void log(final LogMode mode, final int uid, final String message) {
		if (this.verboseEnabled) {
			System.out.println("[HAL][" + uid + "][" + ((mode == LogMode.IN) ? "IN" : "OUT") + "] " + message);
		}
	}
}
