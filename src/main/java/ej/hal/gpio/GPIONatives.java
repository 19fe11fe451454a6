/*
 * Exposes static GPIO operations (pin mode, digital and analog reads and writes) that run on a
 * remote board. Loading the class opens a socket to the host and port given by system properties,
 * retries until a timeout, and wraps the socket in a HalHilClient. Each public method passes its
 * arguments to that shared client and returns the board's integer result. If no connection exists,
 * the process exits, whether during initialization or in any later call.
 */
package ej.hal.gpio;

import ej.hal.gpio.client.HalHilClient;

import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class GPIONatives {
	private static Socket clientSocket = null;
	private static HalHilClient client = null;

	/**
	 * Pause after each failed connection attempt; with the default 60000 ms timeout this allows
	 * roughly sixty attempts when failures come quickly.
	 */
	private static final long DELAY_BEFORE_RETRY = 1000L;

	private static final String BOARD_HOST = System.getProperty("ej.hal.client.host", "localhost");
	private static final int BOARD_PORT = Integer.getInteger("ej.hal.client.port", 8010);
	private static final long TIMEOUT_DELAY = Long.getLong("ej.hal.client.timeout", 60000);
	private static final boolean VERBOSE_ENABLED = Boolean.getBoolean("ej.hal.client.verboseEnabled");

	static {
		init();
	}

	private static void init() {
		final BooleanHolder abort = new BooleanHolder(false);
		// Timeout timer, cancelled once the retries end so that its thread does not keep the JVM
		// alive
		Timer t = new Timer();
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				abort.setValue(true);
			}
		}, TIMEOUT_DELAY);
		// The abort flag is only checked between attempts, so a connect or sleep already in
		// progress finishes before the timeout takes effect.
		boolean connected = false;
		// Retry the connection until it succeeds or the timeout expires
		while (!abort.getValue() && !connected) {
			try {
				clientSocket = new Socket(BOARD_HOST, BOARD_PORT);
			} catch (final IOException e) {
				try {
					Thread.sleep(DELAY_BEFORE_RETRY);
				} catch (final InterruptedException e1) {
				}
			}
			if (clientSocket != null) {
				connected = true;
			}
		}
		t.cancel();
		if (connected) {
			try {
				// If opening the streams fails, the error is printed and client stays null, so the
				// process keeps running until the first pin call exits.
				client = new HalHilClient(clientSocket.getInputStream(), clientSocket.getOutputStream());
				client.setVerbose(VERBOSE_ENABLED);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		} else {
			// Connection failure
			client = null;
			System.err.println("Impossible connexion to " + BOARD_HOST + ":" + BOARD_PORT);
			System.exit(1);
		}
	}

	public static int setPinMode(final int port, final int pin, final int mode) {
		if (client != null) {
			return client.setMode(port, pin, mode);
		} else {
			System.err.println("No connexion to a remote board. setPinMode() aborted.");
			System.exit(1);
			// Only here because the compiler requires a return after System.exit.
			return -1;
		}
	}

	public static int getDigitalPinValue(final int port, final int pin) {
		if (client != null)
			return client.getDigitalValue(port, pin);
		else {
			System.err.println("No connexion to a remote board. getDigitalPinValue() aborted.");
			System.exit(1);
			return -1;
		}
	}

	public static int setDigitalPinValue(final int port, final int pin, final int value) {
		if (client != null)
			return client.setDigitalValue(port, pin, value);
		else {
			System.err.println("No connexion to a remote board. setDigitalPinValue() aborted.");
			System.exit(1);
			return -1;
		}
	}

	public static int getAnalogPinValue(final int port, final int pin) {
		if (client != null)
			return client.getAnalogValue(port, pin);
		else {
			System.err.println("No connexion to a remote board. getAnalogPinValue() aborted.");
			System.exit(1);
			return -1;
		}
	}

	public static int setAnalogPinValue(final int port, final int pin, final int value) {
		if (client != null)
			return client.setAnalogValue(port, pin, value);
		else {
			System.err.println("No connexion to a remote board. setAnalogPinValue() aborted.");
			System.exit(1);
			return -1;
		}
	}

	private static class BooleanHolder {
		/**
		 * Volatile because the timer thread writes it while the connecting thread reads it in its
		 * retry loop.
		 */
		volatile boolean value;

		public BooleanHolder(final boolean value) {
			super();
			this.value = value;
		}

		public boolean getValue() {
			return this.value;
		}

		public void setValue(final boolean value) {
			this.value = value;
		}
	}
}
