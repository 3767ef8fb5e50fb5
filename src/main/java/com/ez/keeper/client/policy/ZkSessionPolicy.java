package com.ez.keeper.client.policy;

/**
 * How a session recovers from errors; chosen by the caller of the session factory.
 */
public class ZkSessionPolicy {
	
	private final boolean reconnectOnSessionExpired;
	
	private final boolean reconnectOnNetworkError;
	
	public ZkSessionPolicy(boolean reconnectOnSessionExpired, boolean reconnectOnNetworkError) {
		this.reconnectOnSessionExpired = reconnectOnSessionExpired;
		this.reconnectOnNetworkError = reconnectOnNetworkError;
	}
	
	/**
	 * Whether a request that meets an expired session opens a new session and runs again.
	 */
	public boolean reconnectOnSessionExpired() {
		return reconnectOnSessionExpired;
	}
	
	/**
	 * Whether a request that meets a lost connection is tried again.
	 */
	public boolean reconnectOnNetworkError() {
		return reconnectOnNetworkError;
	}
}
