package com.ez.keeper.client;

/**
 * The connection to the ZooKeeper server was lost or could not be made.
 */
public class ZkNetworkException extends ZkException {
	
	public ZkNetworkException(long sessionId, String message) {
		super(sessionId, message);
	}
	
	public ZkNetworkException(long sessionId, String message, Throwable cause) {
		super(sessionId, message, cause);
	}
}
