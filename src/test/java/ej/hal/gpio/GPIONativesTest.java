/*
 * Runs SimulatorExample in a child JVM on the test's class path, passing the board port and the
 * timeout as system properties, then feeds it calls on standard input and checks what it prints
 * and how it exits. One test serves a board on a free port and expects each call's result; the
 * other points it at a port where nothing listens and expects an error exit.
 */
package ej.hal.gpio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ej.hal.gpio.client.HalHilClientTest;
import ej.hal.gpio.example.SimulatorExample;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * GPIONatives as its host calls it, through the example in a JVM of its own, since the connection
 * is made when the class loads.
 */
public class GPIONativesTest {

	private static Process startExample(final int port, final long timeout) throws IOException {
		return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Dej.hal.client.port=" + port,
				"-Dej.hal.client.timeout=" + timeout, SimulatorExample.class.getName()).start();
	}

	@Test(timeout = 30000)
	public void connectsAtFirstUseAndEndsWithItsInput() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			HalHilClientTest.startBoard(server);
			final Process example = startExample(server.getLocalPort(), 20000);
			// Closing standard input ends the example's read loop, so the process can exit.
			try (OutputStream calls = example.getOutputStream()) {
				calls.write(("setPinMode 0 5 1\nsetDigitalPinValue 0 5 1\ngetDigitalPinValue 0 5\n"
						+ "setAnalogPinValue 1 3 42\ngetAnalogPinValue 1 3\n").getBytes(StandardCharsets.UTF_8));
			}
			assertTrue("the example did not end", example.waitFor(20, TimeUnit.SECONDS));
			// Each of the five lines prints one result: the three sets print 0, the digital get
			// prints the 1 just set, and the analog get prints the 42 just set.
			assertEquals("0\n0\n1\n0\n42\n", new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			assertEquals(0, example.exitValue());
		}
	}

	@Test(timeout = 30000)
	public void exitsWhenNoBoardAnswersBeforeTheTimeout() throws Exception {
		final int port;
		// The port is bound and then released at once, so nothing listens on it when the example
		// tries to connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final Process example = startExample(port, 1000);
		example.getOutputStream().write("getDigitalPinValue 0 5\n".getBytes(StandardCharsets.UTF_8));
		example.getOutputStream().close();
		assertTrue(example.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, example.exitValue());
		assertEquals("Impossible connexion to localhost:" + port + "\n",
				new String(example.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
