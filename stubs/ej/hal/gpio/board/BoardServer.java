/*
 * Stand-in for the remote board, a device that is not rebuilt here: a TCP server on this machine
 * that answers the requests of HalHilClient, through the ej.rcommand stand-in, from the levels last
 * set on each pin.
 */
package ej.hal.gpio.board;

import ej.rcommand.CommandReader;
import ej.rcommand.CommandSender;
import ej.rcommand.RemoteCommandListener;
import ej.rcommand.impl.DefaultRemoteCommandManager;
import ej.rcommand.impl.StreamRemoteConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the mode, the digital level and the analog percentage last set on each pin. A get answers
 * what was last set (0 before), a set answers 0.
 */
public class BoardServer implements RemoteCommandListener {

	/** Index of the mode in the state of a pin */
	private static final int MODE = 0;
	/** Index of the digital level in the state of a pin */
	private static final int DIGITAL = 1;
	/** Index of the analog percentage in the state of a pin */
	private static final int ANALOG = 2;

	/** State of each pin, by "port,pin" */
	private final Map<String, int[]> pins = new HashMap<>();

	/** Whether each request served is printed */
	private boolean verbose = false;

	/**
	 * Starts the board.
	 * @param args The TCP port to listen on, 8010 by default
	 * @throws IOException if the port cannot be listened on
	 */
	public static void main(final String[] args) throws IOException {
		final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8010;
		System.out.println("Board listening on port " + port);
		serve(new ServerSocket(port));
	}

	/**
	 * Serves one client after another, each until the end of its connection.
	 * @param server Socket that the clients connect to
	 * @throws IOException if the server socket fails or is closed
	 */
	public static void serve(final ServerSocket server) throws IOException {
		final DefaultRemoteCommandManager manager = new DefaultRemoteCommandManager();
		manager.registerListener(new BoardServer());
		while (true) {
			try (Socket socket = server.accept()) {
				manager.read(new StreamRemoteConnection(socket.getInputStream(), socket.getOutputStream()));
			}
		}
	}

	@Override
	public String[] getManagedCommands() {
		return new String[] { "setMode", "getDigitalValue", "setDigitalValue", "getAnalogValue", "setAnalogValue",
				"setVerbose" };
	}

	@Override
	public synchronized void commandReceived(final CommandReader commandReader, final CommandSender commandSender,
			final String command) {
		try {
			final int uid = commandReader.readInt();
			int result = 0;
			if (command.equals("setVerbose")) {
				this.verbose = commandReader.readBoolean();
			} else {
				final int port = commandReader.readInt();
				final int pin = commandReader.readInt();
				final int[] state = this.pins.computeIfAbsent(port + "," + pin, key -> new int[3]);
				switch (command) {
				case "setMode":
					state[MODE] = commandReader.readInt();
					break;
				case "setDigitalValue":
					state[DIGITAL] = commandReader.readInt();
					break;
				case "setAnalogValue":
					state[ANALOG] = commandReader.readInt();
					break;
				case "getDigitalValue":
					result = state[DIGITAL];
					break;
				default:
					result = state[ANALOG];
				}
			}
			if (this.verbose) {
				System.out.println("[BOARD][" + uid + "] " + command + " -> " + result);
			}
			commandSender.startCommand(command + "Result");
			commandSender.sendInt(uid);
			commandSender.sendInt(result);
			commandSender.flushCommand();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
