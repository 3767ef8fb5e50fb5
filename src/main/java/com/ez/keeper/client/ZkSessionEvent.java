/*
 * Carries the ZooKeeper keeper state of a session event; the request monitor's session listener
 * reads it through getState to tell expiry, connection and disconnection apart.
 */
package com.ez.keeper.client;

import org.apache.zookeeper.Watcher;

/**
 * ZooKeeper session event.
 */
public class ZkSessionEvent extends ZkEvent {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n© Copyright Example Holdings Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Holdings Ltd.\n\n";	
	
	Watcher.Event.KeeperState state;
	
	public ZkSessionEvent(ZkEventType type, Watcher.Event.KeeperState state) {
		super(type);
		
		this.state = state;
	}
	
	public Watcher.Event.KeeperState getState() {
		return state;
	}
	
	protected void toStringContent(StringBuilder b) {
		// Adds a separator only when earlier content is already in the builder, so the state
		// follows it.
		if (b.length() > 0) {
			b.append(", ");
		}
		
		b.append("state: ");
		b.append(state);	
	}
}
