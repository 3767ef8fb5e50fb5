package com.ez.keeper.client;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;

/**
 * Unchecked exception of the library; the message names the session it happened in.
 */
public class ZkException extends RuntimeException {
	
	public ZkException(long sessionId, String message) {
		super(String.format("session 0x%x: %s", sessionId, message));
	}
	
	public ZkException(long sessionId, String message, Throwable cause) {
		super(String.format("session 0x%x: %s", sessionId, message), cause);
	}
	
	/**
	 * A ZkException is returned as is. A KeeperException becomes a {@link ZkSessionExpiredException},
	 * a {@link ZkNetworkException} on connection loss, a {@link ZkStaleDataException} on a bad version,
	 * or else a ZkException caused by it. An IOException from connecting is a network error.
	 */
	public static ZkException create(Exception e, long sessionId) {
		if (e instanceof ZkException) {
			return (ZkException) e;
		} else if (e instanceof KeeperException) {
			switch (((KeeperException) e).code()) {
			case SESSIONEXPIRED: return new ZkSessionExpiredException(sessionId, e.getMessage(), e);
			case CONNECTIONLOSS: return new ZkNetworkException(sessionId, e.getMessage(), e);
			case BADVERSION: return new ZkStaleDataException(sessionId, e.getMessage(), e);
			default: return new ZkException(sessionId, e.getMessage(), e);
			}
		} else if (e instanceof IOException) {
			return new ZkNetworkException(sessionId, e.getMessage(), e);
		}
		return new ZkException(sessionId, String.valueOf(e), e);
	}
}
