package com.ez.keeper.client;

/**
 * Interface representing scope in which ZooKeeper session lives.
 */
public interface ZkSessionScope {
	
	/**
	 * Gets session from the scope.
	 */
	ZkSession getSession();
	
	/**
	 * Removes session from scope.
	 */
	void removeSession(ZkSession session);
	
	/**
	 * Puts session into scope.
	 */
	void putSession(ZkSession session);
	
	/**
	 * Clears scope.
	 */
	void clear();


/**
 * withLock runs the action while holding scopeGuard, the same object handed to doIt.
 */
public interface Action {
	public void doIt(ZkSessionScope scope, Object scopeGuard);
}

void withLock(Action action);

}
