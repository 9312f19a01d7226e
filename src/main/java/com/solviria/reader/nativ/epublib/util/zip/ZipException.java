package com.solviria.reader.nativ.epublib.util.zip;

import java.io.IOException;

/**
 * Signals that a zip-related I/O error has occurred.
 *
 */
public
class ZipException extends IOException {
	/**
	 * Fixed so serialized forms stay compatible if this class's fields or hierarchy change.
	 */
	private static final long serialVersionUID = 8000196834066748623L;

	/**
	 * Constructs an {@code ZipException} with null
	 * as its error detail message.
	 */
	public ZipException() {
	    super();
	}

	/**
	 * Constructs an {@code ZipException} with the specified
	 * detail message.
	 *
	 * @param message the detail message.
	 */
	public ZipException(String message) {
	    super(message);
	}
}
