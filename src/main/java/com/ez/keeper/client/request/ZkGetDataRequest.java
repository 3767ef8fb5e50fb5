/*
 * Reads a node's data and stat, synchronously or through ZooKeeper's callback API. Either form
 * leaves the given watcher on the node's data.
 */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Reads a node's data and stat.
 */
public class ZkGetDataRequest extends ZkBaseRequest implements ZkAsyncRequest {
	
	public ZkGetDataRequest(String path) {
		super(path, ZkEventType.NodeDataAvailable);
	}
	
	@Override
	public ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception {
		Stat stat = new Stat();
		// The data is a byte[], and the stat is filled in by the same call.
		byte[] data = zk.getData(getPath(), watcher, stat);
		return new ZkResult(data, stat, null);
	}
	
	@Override
	public void execute(final ZooKeeper zk, Watcher watcher, final ZkAsyncCallback callback, Object ctx) {
		// A failing return code gives a result holding a ZkException built from the code and path.
		zk.getData(getPath(), watcher, (rc, path, c, data, stat) ->
				callback.done(result(rc, data, stat, zk.getSessionId()), c), ctx);
	}
}
