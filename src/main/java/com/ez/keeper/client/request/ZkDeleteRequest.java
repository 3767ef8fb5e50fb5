/*
 * Deletes a node, either directly through execute or as one operation of a multi through enroll
 * and getResult. The version is checked by the server, and the result never carries data or stat.
 */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Deletes a node if its version matches (-1 matches any).
 */
public class ZkDeleteRequest extends ZkBaseRequest implements ZkTransactionalRequest {
	
	private final int version;
	
	public ZkDeleteRequest(String path, int version) {
		super(path, ZkEventType.NodeDeleted);
		this.version = version;
	}
	
	@Override
	public ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception {
		// ZooKeeper throws on a missing node, a version mismatch or a node that still has
		// children; the exception leaves this method.
		zk.delete(getPath(), version);
		return new ZkResult(null, null, null);
	}
	
	@Override
	public List<Op> enroll(ZooKeeper zk) {
		// One operation, whose result needs no reading.
		return Collections.singletonList(Op.delete(getPath(), version));
	}
	
	@Override
	public ZkResult getResult(List<OpResult> results) {
		return new ZkResult(null, null, null);
	}
}
