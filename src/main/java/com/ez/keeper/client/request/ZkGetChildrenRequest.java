/*
 * Reads a node's child names and stat synchronously or through ZooKeeper's callback API. Both
 * forms pass the watcher on, so a later change to the children is reported to it.
 */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import java.util.List;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Reads the names of a node's children and its stat.
 */
public class ZkGetChildrenRequest extends ZkBaseRequest implements ZkAsyncRequest {
	
	public ZkGetChildrenRequest(String path) {
		super(path, ZkEventType.NodeChildrenAvailable);
	}
	
	@Override
	public ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception {
		Stat stat = new Stat();
		// The stat is filled in by the call, and the watcher is left on the node's child list.
		List<String> children = zk.getChildren(getPath(), watcher, stat);
		return new ZkResult(children, stat, null);
	}
	
	@Override
	public void execute(final ZooKeeper zk, Watcher watcher, final ZkAsyncCallback callback, Object ctx) {
		// The return code becomes a ZkResult through result(); the context passes back unchanged
		// as c, and the session id is read when the callback runs.
		zk.getChildren(getPath(), watcher, (rc, path, c, children, stat) ->
				callback.done(result(rc, children, stat, zk.getSessionId()), c), ctx);
	}
}
