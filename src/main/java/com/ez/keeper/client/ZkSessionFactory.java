package com.ez.keeper.client;

/**
 * Session factory to create sessions to ZooKeeper server.
 */
public interface ZkSessionFactory {
	
	/**
	 * Register and remove the same listener instance.
	 */
	void registerListener(ZkEventListener listener);
	
	void removeListener(ZkEventListener listener);
	
	/**
	 * Returns a session.
	 * If session is already created/opened, it reuses this instance instead of creating another one.
	 */
	ZkSession getSession();
	
	/**
	 * Releases existing session.
	 * If instance of a session is <b>not</b> passed as a parameter, it can be safely called multiple times.
	 *
	 * @param expectedInstance If defined, only this session instance can be released, otherwise
	 * 		nothing happens.
	 */
	void release(ZkSession expectedInstance);

}
