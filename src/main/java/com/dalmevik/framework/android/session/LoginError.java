/*
 * Checked exception passed to UserSession.LoginDelegate when a Facebook login fails, carrying a
 * message or the underlying cause.
 */
package com.dalmevik.framework.android.session;

public class LoginError extends Exception {
	private static final long serialVersionUID = -5436915171588087046L;

	public LoginError() {
	}

	public LoginError(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginError(String message) {
		super(message);
	}

	public LoginError(Throwable cause) {
		super(cause);
	}

}
