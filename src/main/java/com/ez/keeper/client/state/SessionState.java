package com.ez.keeper.client.state;

/**
 * Connection state of a session's ZooKeeper client.
 */
public enum SessionState {
	Connected,
	Disconnected,
	Closed
}
