/*
 * Carries an optional numeric code with the message; the message-only constructor sets the code to
 * 0, so 0 means no code was given.
 */
package com.esri.core.io;

/**
 * A service answered with an error, or its answer could not be read. Unchecked, as task
 * constructors throw it.
 */
public class EsriServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final int code;

	public EsriServiceException(String message) {
		this(0, message);
	}

	public EsriServiceException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
