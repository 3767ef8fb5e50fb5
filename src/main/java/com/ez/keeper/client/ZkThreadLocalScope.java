/*
 * Holds one session per thread in a ThreadLocal, so putSession and removeSession touch only the
 * calling thread's slot, which must be empty before a put and filled before a remove. withLock
 * runs an action while holding a private guard and passes the guard to it.
 */
package com.ez.keeper.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation implementing <b>thread-local</b> scope.
 */
public class ZkThreadLocalScope implements ZkSessionScope {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n© Copyright Example Holdings Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Holdings Ltd.\n\n";
	
	private static final Logger L = LoggerFactory.getLogger(ZkThreadLocalScope.class);
	
	private ThreadLocal<ZkSession> scope = new ThreadLocal<ZkSession>();
	private final Object guard = new Object();

	@Override
	public ZkSession getSession() {
		return scope.get();
	}

	@Override
	public void removeSession(ZkSession session) {
		// The argument is not compared with the stored session; whatever this thread holds is
		// removed.
		ZkSession stored = scope.get();
		
		if (stored == null) {
			throw new IllegalStateException("Not set yet.");
		}
		
		scope.set(null);
		L.debug("Session removed.");
	}

	@Override
	public void putSession(ZkSession session) {
		ZkSession stored = scope.get();
		
		if (stored != null) {
			throw new IllegalStateException("Already set.");
		}
		
		L.debug("Session installed.");
		scope.set(session);
	}
	
	@Override
	public void clear() {
		// A new holder drops the sessions of all threads, and the scope stays usable.
		scope = new ThreadLocal<ZkSession>();
		L.debug("Scope cleared.");
	}
	
	public void withLock(Action what) {
		// The scope's own methods don't take this guard, so only withLock callers exclude each
		// other.
		synchronized (guard) {
			what.doIt(this, guard);
		}
	}
}
