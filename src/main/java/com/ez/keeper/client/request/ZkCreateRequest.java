/*
 * Creates a node open to all, either on its own through execute or inside a ZooKeeper multi
 * through enroll and getResult. Both paths use the same path, data, ACL and mode. The result's
 * data is the path the server actually created.
 */
package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;

import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Creates a node open to all; the result's data is the created path.
 */
public class ZkCreateRequest extends ZkBaseRequest implements ZkTransactionalRequest {
	
	private final byte[] data;
	
	private final CreateMode mode;
	
	public ZkCreateRequest(String path, byte[] data, CreateMode mode) {
		super(path, ZkEventType.NodeCreated);
		this.data = data;
		this.mode = mode;
	}
	
	@Override
	public ZkResult execute(ZooKeeper zk, Watcher watcher) throws Exception {
		// The watcher is not used. With a sequential mode the returned path carries the server's
		// suffix, so it can differ from getPath().
		return new ZkResult(zk.create(getPath(), data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode), null, null);
	}
	
	@Override
	public List<Op> enroll(ZooKeeper zk) {
		// A single operation, so getResult finds this request's result at index 0.
		return Collections.singletonList(Op.create(getPath(), data, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode));
	}
	
	@Override
	public ZkResult getResult(List<OpResult> results) {
		// The cast holds because slot 0 belongs to the create operation enrolled above.
		return new ZkResult(((OpResult.CreateResult) results.get(0)).getPath(), null, null);
	}
}
