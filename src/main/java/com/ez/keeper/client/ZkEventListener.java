package com.ez.keeper.client;

/**
 * Receives session, node and request events.
 */
public interface ZkEventListener {
	
	void notifyEvent(ZkEvent event);
}
