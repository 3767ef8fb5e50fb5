package com.ez.keeper.client.request;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * A request that can run through ZooKeeper's callback API.
 */
public interface ZkAsyncRequest extends ZkRequest {
	
	/**
	 * Receives the result; a failed call's result carries a ZkException.
	 */
	public interface ZkAsyncCallback {
		void done(ZkResult result, Object ctx);
	}
	
	void execute(ZooKeeper zk, Watcher watcher, ZkAsyncCallback callback, Object ctx);
}
