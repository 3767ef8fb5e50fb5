package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Reads a node's stat. A missing node is no error: the result's stat is null, and the watcher
 * waits for the node's creation.
 */
public class ZkNodeExistsRequest extends ZkBaseRequest implements ZkAsyncRequest {
	
	public ZkNodeExistsRequest(String path) {
		super(path, ZkEventType.NodeStatAvailable);
	}
	
	@Override
	public ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception {
		return new ZkResult(null, zk.exists(getPath(), watcher), null);
	}
	
	@Override
	public void execute(final ZooKeeper zk, Watcher watcher, final ZkAsyncCallback callback, Object ctx) {
		zk.exists(getPath(), watcher, (rc, path, c, stat) -> callback.done(rc == KeeperException.Code.NONODE.intValue()
				? new ZkResult(null, null, null) : result(rc, null, stat, zk.getSessionId()), c), ctx);
	}
}
