/*
 * Example that does the part of the simulator, the host that calls the GPIONatives natives and is
 * not to be had here: it reads calls from standard input, one a line, and prints each result.
 */
package ej.hal.gpio.example;

import ej.hal.gpio.GPIONatives;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads lines such as "setPinMode 0 5 1" or "getDigitalPinValue 0 5", calls the GPIONatives method
 * of that name with those ints, and prints its result.
 */
public class SimulatorExample {

	/**
	 * Runs the calls of standard input until its end.
	 * @param args Not used
	 * @throws IOException if standard input cannot be read
	 */
	public static void main(final String[] args) throws IOException {
		final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null) {
			final String[] words = line.trim().split("\\s+");
			final int port = Integer.parseInt(words[1]);
			final int pin = Integer.parseInt(words[2]);
			switch (words[0]) {
			case "setPinMode":
				System.out.println(GPIONatives.setPinMode(port, pin, Integer.parseInt(words[3])));
				break;
			case "getDigitalPinValue":
				System.out.println(GPIONatives.getDigitalPinValue(port, pin));
				break;
			case "setDigitalPinValue":
				System.out.println(GPIONatives.setDigitalPinValue(port, pin, Integer.parseInt(words[3])));
				break;
			case "getAnalogPinValue":
				System.out.println(GPIONatives.getAnalogPinValue(port, pin));
				break;
			case "setAnalogPinValue":
				System.out.println(GPIONatives.setAnalogPinValue(port, pin, Integer.parseInt(words[3])));
				break;
			default:
				System.err.println("Unknown call: " + words[0]);
			}
		}
	}
}
