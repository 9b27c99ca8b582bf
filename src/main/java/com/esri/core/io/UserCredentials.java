/*
 * Holds two independent ways to sign in, an account pair and a token pair, plus the token service
 * URL. Each setter replaces only its own pair, so both pairs may be set at once. All fields start
 * null.
 */
package com.esri.core.io;

import java.io.Serializable;

/**
 * The credentials of a secured service: a user account (name and password) or a token with its
 * referer, and the URL of the token service that turns an account into a token.
 */
public class UserCredentials implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userName;
	private String password;
	private String token;
	private String referer;
	private String tokenServiceUrl;

	public UserCredentials() {
	}

	/**
	 * Both values are replaced together, so passing null for one clears it.
	 */
	public void setUserAccount(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void setUserToken(String token, String referer) {
		this.token = token;
		this.referer = referer;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getToken() {
		return token;
	}

	public String getReferer() {
		return referer;
	}

	public String getTokenServiceUrl() {
		return tokenServiceUrl;
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		this.tokenServiceUrl = tokenServiceUrl;
	}

	/**
	 * A copy that later changes to this object do not reach.
	 */
	public UserCredentials getCopy() {
		// Strings are immutable, so copying the references is enough to keep the copy unchanged
		// when this object's setters are called later.
		UserCredentials copy = new UserCredentials();
		copy.userName = userName;
		copy.password = password;
		copy.token = token;
		copy.referer = referer;
		copy.tokenServiceUrl = tokenServiceUrl;
		return copy;
	}
}
