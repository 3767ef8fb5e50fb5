/*
 * Signals that a ZooKeeper session has expired, passing the session id, a message and an optional
 * cause straight to the matching ZkException constructors.
 */
package com.ez.keeper.client;

/**
 * Exception class to be used to signal session expiration.
 */
public class ZkSessionExpiredException extends ZkException {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n© Copyright Example Holdings Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Holdings Ltd.\n\n";

	public ZkSessionExpiredException(long sessionId, String message) {
		super(sessionId, message);
	}

	/**
	 * Passes the underlying failure on as the cause.
	 */
	public ZkSessionExpiredException(long sessionId, String message, Throwable cause) {
		super(sessionId, message, cause);
	}
}
