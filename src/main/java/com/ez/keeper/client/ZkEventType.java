package com.ez.keeper.client;

/**
 * Kinds of events delivered to {@link ZkEventListener}s.
 */
public enum ZkEventType {
	/** Node watch events, as ZooKeeper delivers them. */
	NodeCreated,
	NodeDeleted,
	NodeDataChanged,
	NodeChildrenChanged,
	
	/** Results of the read requests that the monitors report. */
	NodeDataAvailable,
	NodeChildrenAvailable,
	NodeStatAvailable,
	
	/** A request has finished, with a result or an error. */
	RequestFinished,
	
	/** The connection state of the session has changed. */
	Session
}
