/*
 * Checks that the factory hands out one session per scope, counting getSession calls against
 * releases. It also checks that a closed session refuses requests, and that clearing the scope or
 * calling from another thread yields a different session. Listeners registered on the factory
 * receive the session's connection events.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.ZkNodeExistsRequest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.junit.jupiter.api.Test;

public class ZkSessionFactoryTest extends ZkServerTestBase {
	
	@Test
	void sharesOneSessionPerScopeUntilTheLastReleaseAndListenersGetItsEvents() throws Exception {
		Events events = new Events();
		factory.registerListener(events);
		
		ZkSession session = factory.getSession();
		assertSame(session, factory.getSession());
		// The factory-level listener sees the session reach SyncConnected.
		assertEquals(KeeperState.SyncConnected, events.<ZkSessionEvent>await(ZkEventType.Session).getState());
		
		// getSession was called twice, so one release leaves the session in scope and still
		// usable.
		session.release();
		assertSame(session, scope.getSession());
		assertNotNull(session.execute(new ZkNodeExistsRequest("/")).getStat());
		
		factory.release(session);
		assertNull(scope.getSession());
		// Further releases with no session in scope do not throw, and the released session then
		// rejects requests with IllegalStateException.
		factory.release(null);
		factory.release(null);
		assertThrows(IllegalStateException.class, () -> session.execute(new ZkNodeExistsRequest("/")));
		
		ZkSession next = factory.getSession();
		assertNotSame(session, next);
		// Releasing the old, already closed session leaves the current one in scope and working.
		factory.release(session);
		assertSame(next, scope.getSession());
		assertNotNull(next.execute(new ZkNodeExistsRequest("/")).getStat());
		
		// After clear, the factory creates a new session. The test uninitializes the dropped one
		// itself because stopServer only releases what is still in scope.
		scope.clear();
		assertNull(scope.getSession());
		assertNotSame(next, factory.getSession());
		((ZkSessionImpl) next).uninitialize();
	}
	
	@Test
	void anotherThreadGetsItsOwnSession() throws Exception {
		ZkSession mine = factory.getSession();
		// The scope is per thread, so this thread gets its own session, and its single release
		// closes it.
		ZkSession theirs = CompletableFuture.supplyAsync(() -> {
			ZkSession s = factory.getSession();
			s.execute(new ZkNodeExistsRequest("/"));
			s.release();
			return s;
		}).get(WAIT_SECONDS, TimeUnit.SECONDS);
		
		assertNotSame(mine, theirs);
		assertThrows(IllegalStateException.class, () -> theirs.execute(new ZkNodeExistsRequest("/")));
		assertNotNull(mine.execute(new ZkNodeExistsRequest("/")).getStat());
	}
}
