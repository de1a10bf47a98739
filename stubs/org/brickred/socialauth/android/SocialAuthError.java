// Stand-in for the social sign-in library's error.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
	private static final long serialVersionUID = 1L;

	public SocialAuthError(String message, Exception cause) {
		super(message, cause);
	}
}
