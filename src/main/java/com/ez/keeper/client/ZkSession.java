package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Public interface to ZooKeeper session.
 */
public interface ZkSession {
	
/**
 * ZkRequestMonitor registers a listener here on start and removes it on entering FINISHED, so each
 * add needs a matching remove.
 */
public abstract void registerListener(ZkEventListener listener);

public abstract void removeListener(ZkEventListener listener);

public abstract ZkResult execute(ZkRequest request);

public abstract ZkResult execute(ZkRequest request, ZkEventListener responseListener);

public abstract List<ZkResult> executeList(List<ZkRequest> requests, ZkEventListener responseListener);

public abstract List<ZkResult> executeList(List<ZkRequest> requests);

public abstract List<ZkResult> execute(List<ZkRequest> requests);

public abstract List<ZkResult> execute(List<ZkRequest> requests, ZkEventListener responseListener);

/**
 * ZkRequestMonitor drives its states from what this call delivers to respListener.
 */
public abstract Future<ZkResult> executeAsync(ZkRequest req, ZkEventListener respListener);

public abstract ZkMonitor watch(ZkRequest req, ZkEventListener listener, String watcherName);

public abstract ZkMonitor watch(ZkRequest req, ZkEventListener listener,
		String watcherName, int flags);

public abstract ZkMonitor watch(String path, ZkEventListener listener,
		String watcherName);

/**
 * Unlike the request-based overload, this one takes the subtree's depth limit, as an Integer that
 * may be null for no limit.
 */
public abstract ZkMonitor watch(String path, ZkEventListener listener,
		String watcherName, Integer maxLevel);


/**
 * Posts user event into the session queue.
 */
public abstract void postUserEvent(ZkEvent event, ZkEventListener listener);

/**
 * Releases object and frees up all system resources.
 */
public abstract void release();

}
