/*
 * Checked exception for toolkit failures; wrapping keeps the cause, either with its message or
 * with a new one.
 */
package com.zenbetia.exception;

/**
 * The toolkit's checked exception.
 */
public class EcityException extends Exception {
	private static final long serialVersionUID = 1L;

	public EcityException(String message) {
		super(message);
	}

	public EcityException(Exception e) {
		super(e.getMessage(), e);
	}

	public EcityException(Exception e, String message) {
		super(message, e);
	}
}
