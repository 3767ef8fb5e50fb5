package com.ez.keeper.client;

import com.ez.keeper.client.policy.ZkSessionPolicy;
import com.ez.keeper.client.session.RequestExecutor;
import com.ez.keeper.client.session.ZkDefaultSession;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session factory keeping one shared session in its scope and counting its references.
 */
public class ZkDefaultSessionFactory implements ZkSessionFactory {
	
	private static final Logger L = LoggerFactory.getLogger(ZkDefaultSessionFactory.class);
	
	private final String name;
	
	private final ZkSessionScope scope;
	
	private final ZkSessionPolicy policy;
	
	private final Set<ZkEventListener> eventListeners = new LinkedHashSet<ZkEventListener>();
	
	/**
	 * @param name Session name, logged with the session id.
	 * @param scope Scope the shared session lives in.
	 * @param policy Recovery policy of the sessions.
	 */
	public ZkDefaultSessionFactory(String name, ZkSessionScope scope, ZkSessionPolicy policy) {
		this.name = name;
		this.scope = scope;
		this.policy = policy;
	}
	
	@Override
	public void registerListener(ZkEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}
	
	@Override
	public void removeListener(ZkEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners that get the connection events of every session of this factory.
	 */
	public ZkEventListener[] getEventListenersCopy() {
		synchronized (eventListeners) {
			return eventListeners.toArray(new ZkEventListener[eventListeners.size()]);
		}
	}
	
	/**
	 * Reuses the scope's live session, or opens a new one in place of none or an expired one.
	 */
	@Override
	public ZkSession getSession() {
		final ZkSession[] session = new ZkSession[1];
		
		scope.withLock((scope, scopeGuard) -> {
			ZkSessionImpl s = (ZkSessionImpl) scope.getSession();
			
			if (s != null && s.isExpired()) {
				L.info("Session expired, replacing it: " + s);
				scope.removeSession(s);
				s.uninitialize();
				s = null;
			}
			
			if (s != null) {
				s.increaseReference();
			} else {
				s = new ZkDefaultSession(name, this, policy, ZkSessionConfiguration.getInstance());
				s.setRequestExecutor(new RequestExecutor());
				s.initialize();
				scope.putSession(s);
			}
			session[0] = s;
		});
		return session[0];
	}
	
	/**
	 * Drops one reference of the scope's session, if it is the expected one or none is expected; the
	 * last one uninitializes it and removes it from the scope.
	 */
	@Override
	public void release(ZkSession expectedInstance) {
		scope.withLock((scope, scopeGuard) -> {
			ZkSessionImpl s = (ZkSessionImpl) scope.getSession();
			
			if (s == null || (expectedInstance != null && expectedInstance != s)) {
				return;
			}
			
			if (s.decreaseReference() == 0) {
				scope.removeSession(s);
				s.uninitialize();
			}
		});
	}
}
