package com.ez.keeper.client.request;

import com.ez.keeper.client.ZkEventType;
import com.ez.keeper.client.ZkException;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * A request on one node. Its finish event type is the kind of node event a monitor reports for
 * its result.
 */
public abstract class ZkBaseRequest {
	
	private final String path;
	
	private final ZkEventType finishEventType;
	
	protected ZkBaseRequest(String path, ZkEventType finishEventType) {
		this.path = path;
		this.finishEventType = finishEventType;
	}
	
	public String getPath() {
		return path;
	}
	
	public ZkEventType getFinishEventType() {
		return finishEventType;
	}
	
	/**
	 * Result of an async call: the data and stat on success, else a ZkException made from the code.
	 */
	protected ZkResult result(int rc, Object data, Stat stat, long sessionId) {
		if (rc == KeeperException.Code.OK.intValue()) {
			return new ZkResult(data, stat, null);
		}
		return new ZkResult(null, null, ZkException.create(KeeperException.create(KeeperException.Code.get(rc), path), sessionId));
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + path + "]";
	}
}
