/*
 * Sets a node's data, directly through execute or inside a multi through enroll and getResult. The
 * server checks the version, and in both paths the result's stat is the node's stat after the
 * write.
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
 * Sets a node's data if its version matches (-1 matches any); the result's stat is the new one.
 */
public class ZkSetDataRequest extends ZkBaseRequest implements ZkTransactionalRequest {
	
	private final byte[] data;
	
	private final int version;
	
	public ZkSetDataRequest(String path, byte[] data, int version) {
		super(path, ZkEventType.NodeDataChanged);
		this.data = data;
		this.version = version;
	}
	
	@Override
	public ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception {
		// The watcher is not used, and the returned stat is the new one.
		return new ZkResult(null, zk.setData(getPath(), data, version), null);
	}
	
	@Override
	public List<Op> enroll(ZooKeeper zk) {
		// One operation, so its result is the first in the list.
		return Collections.singletonList(Op.setData(getPath(), data, version));
	}
	
	@Override
	public ZkResult getResult(List<OpResult> results) {
		// The cast holds because slot 0 is this request's setData result.
		return new ZkResult(null, ((OpResult.SetDataResult) results.get(0)).getStat(), null);
	}
}
