package com.ez.keeper.client;

/**
 * A running watch on a node or a subtree.
 */
public interface ZkMonitor {
	
	void start();
	
	void stop();
}
