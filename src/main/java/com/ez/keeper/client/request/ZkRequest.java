package com.ez.keeper.client.request;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A request that a session runs against ZooKeeper.
 */
public interface ZkRequest {
	
	/**
	 * Runs the request synchronously; the watcher, where the request sets one, may be null.
	 */
	ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception;
}
