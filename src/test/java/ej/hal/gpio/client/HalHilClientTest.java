/*
 * Tests HalHilClient against BoardServer over a local socket. Each test gets a board on a free
 * port, served on a daemon thread, and a client connected to it, and both are closed afterwards. A
 * single BoardServer keeps the pin state for every client it serves in turn, so a value set by one
 * client is read back by the next.
 */
package ej.hal.gpio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ej.hal.gpio.board.BoardServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * HalHilClient connected by a socket to the board stand-in, a fresh board for each test.
 */
public class HalHilClientTest {

	private ServerSocket server;
	private HalHilClient client;

	@Before
	public void startBoard() throws IOException {
		this.server = new ServerSocket(0);
		startBoard(this.server);
		this.client = connect();
	}

	/**
	 * Serves the board stand-in on a daemon thread until the server socket is closed.
	 */
	public static void startBoard(final ServerSocket server) {
		final Thread board = new Thread(() -> {
			try {
				BoardServer.serve(server);
			} catch (final IOException e) {
				// The server socket was closed after the test.
			}
		});
		// serve loops until accept fails, so the thread is a daemon to keep it from holding the
		// JVM open; closing the server socket is what makes accept throw and the thread end.
		board.setDaemon(true);
		board.start();
	}

	@After
	public void stopBoard() throws IOException {
		this.client.close();
		this.server.close();
	}

	private HalHilClient connect() throws IOException {
		final Socket socket = new Socket("localhost", this.server.getLocalPort());
		return new HalHilClient(socket.getInputStream(), socket.getOutputStream());
	}

	@Test(timeout = 10000)
	public void setsPinMode() {
		assertEquals(0, this.client.setMode(0, 5, 1));
	}

	@Test(timeout = 10000)
	public void writesThenReadsDigitalPin() {
		assertEquals(0, this.client.setDigitalValue(0, 5, 1));
		assertEquals(1, this.client.getDigitalValue(0, 5));
		// Pin 6 was never set, so the board answers from a fresh state array, which holds 0.
		assertEquals(0, this.client.getDigitalValue(0, 6));
	}

	@Test(timeout = 10000)
	public void writesThenReadsAnalogPin() {
		assertEquals(0, this.client.setAnalogValue(1, 3, 42));
		assertEquals(42, this.client.getAnalogValue(1, 3));
	}

	@Test(timeout = 10000)
	public void verboseOnPrintsBothSidesAndOffPrintsNothing() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			this.client.setVerbose(true);
			this.client.setMode(0, 5, 1);
			// The lookaheads let the three lines appear in any order, and the backreference to the
			// uid captured from the client's OUT line requires the board line and the IN line to
			// carry that same uid.
			final String on = printed.toString();
			// The board may print before or after the client's OUT line.
			assertTrue(on, on.matches("(?s)(?=.*\\[HAL]\\[(\\d+)]\\[OUT] setMode\\(0,5,1\\)\n)"
					+ "(?=.*\\[BOARD]\\[\\1] setMode -> 0\n)(?=.*\\[HAL]\\[\\1]\\[IN] setMode 0\n).*"));
			this.client.setVerbose(false);
			printed.reset();
			this.client.setMode(0, 5, 1);
			assertEquals("", printed.toString());
		} finally {
			System.setOut(out);
		}
	}

	@Test(timeout = 10000)
	public void closeLetsTheBoardTakeTheNextClient() throws IOException {
		this.client.setDigitalValue(0, 5, 1);
		this.client.close();
		this.client = connect();
		assertEquals(1, this.client.getDigitalValue(0, 5));
	}

	@Test(timeout = 20000)
	public void resultsAreMatchedByUid() throws Exception {
		this.client.setAnalogValue(1, 3, 42);
		this.client.setAnalogValue(1, 4, 7);
		final ExecutorService threads = Executors.newFixedThreadPool(2);
		try {
			// Two threads read different pins at the same time, 500 times each; if a result were
			// handed to the wrong waiting request, a thread would see 7 where it expects 42, or
			// the reverse, and return false.
			final Future<Boolean> first = threads.submit(reads(1, 3, 42));
			final Future<Boolean> second = threads.submit(reads(1, 4, 7));
			assertTrue(first.get());
			assertTrue(second.get());
		} finally {
			threads.shutdownNow();
		}
	}

	private Callable<Boolean> reads(final int port, final int pin, final int expected) {
		return () -> {
			for (int i = 0; i < 500; i++) {
				if (this.client.getAnalogValue(port, pin) != expected) {
					return false;
				}
			}
			return true;
		};
	}
}
