package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

/**
 * Creates library events from ZooKeeper events and request results.
 */
public class ZkEvents {
	
	/**
	 * A connection event gives a {@link ZkSessionEvent}, any other a {@link ZkNodeEvent} of the same
	 * kind on the event's path.
	 */
	public static ZkEvent createFromWatchedEvent(WatchedEvent e) {
		if (isConnectionEvent(e)) {
			return new ZkSessionEvent(ZkEventType.Session, e.getState());
		}
		return new ZkNodeEvent(ZkEventType.valueOf(e.getType().name()), e.getPath(), null, null);
	}
	
	public static boolean isConnectionEvent(WatchedEvent e) {
		return e.getType() == Watcher.Event.EventType.None;
	}
	
	public static ZkRequestEvent createRequestEvent(ZkRequest request, ZkResult result) {
		return new ZkRequestEvent(request, result);
	}
	
	public static ZkRequestEvent createRequestEvent(ZkRequest request, Exception ex) {
		return new ZkRequestEvent(request, new ZkResult(null, null, ex));
	}
}
