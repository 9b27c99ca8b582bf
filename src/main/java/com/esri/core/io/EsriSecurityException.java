/*
 * Carries a numeric status code beside the message, so a caller can tell the cause, such as
 * AUTHENTICATION_FAILED, without reading the text.
 */
package com.esri.core.io;

/**
 * A secured service could not be reached with the given credentials. The code is a layer status
 * code.
 */
public class EsriSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	/** The credentials were refused or no token could be had. */
	public static final int AUTHENTICATION_FAILED = -1001;

	private final int code;

	public EsriSecurityException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
