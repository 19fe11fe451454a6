package ej.hal.gpio.client.gpioresultlistener;

/**
 * A value to come, identified by the uid of the request that waits for it. The requester waits on
 * the promise and the result listener notifies it, both holding its lock.
 * @param <T> Type of the value
 */
public class Promise<T> {

	/** Uid of the request that waits for the value */
	private final int id;

	/** The value, null until it is set */
	private T value;

	/**
	 * Constructor
	 * @param id Uid of the request that waits for the value
	 */
	public Promise(final int id) {
		this.id = id;
	}

	/**
	 * @return the uid of the request that waits for the value
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * @return the value, null until it is set
	 */
	public T getValue() {
		return this.value;
	}

	/**
	 * @param value The value that the request waits for
	 */
	public void setValue(final T value) {
		this.value = value;
	}
}
