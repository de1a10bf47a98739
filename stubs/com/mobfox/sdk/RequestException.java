// Stand-in for the ad SDK's request failure.
package com.mobfox.sdk;

public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}
}
