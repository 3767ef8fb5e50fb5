package com.ez.keeper.client.request;

import java.util.List;

import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.ZooKeeper;

/**
 * A request that can take part in a ZooKeeper multi.
 */
public interface ZkTransactionalRequest extends ZkRequest {
	
	/**
	 * Returns the operations this request adds to the transaction.
	 */
	List<Op> enroll(ZooKeeper zk);
	
	/**
	 * Makes the result from the results of this request's operations, in enroll order.
	 */
	ZkResult getResult(List<OpResult> results);
}
