/*
 * Extends the public session interface with the calls a session implementation also offers:
 * reference counting, the session id and password, an expiry check, setup and teardown, setting
 * the request executor, its configuration, and registering a listener while returning the session
 * state.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.session.RequestExecutor;
import com.ez.keeper.client.state.SessionState;

import org.apache.commons.configuration.Configuration;

/**
 * ZooKeeper implementation interface.
 */
public interface ZkSessionImpl extends ZkSession {


	public abstract int increaseReference();

	public abstract int decreaseReference();

	public abstract long getSessionId();

	public abstract byte[] getSessionPasswd();

	public abstract boolean isExpired();
	
	public abstract void initialize();

	public abstract void uninitialize();

	void setRequestExecutor(RequestExecutor requestExecutor);

	Configuration getConfiguration();

	SessionState registerListenerAndGetState(ZkEventListener listener);
	
}
