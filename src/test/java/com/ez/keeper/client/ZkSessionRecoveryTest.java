/*
 * Takes sessions through server shutdown, expiry and repeated connection loss, and checks the
 * events, states and exceptions that follow. It does this under each policy flag passed to
 * useFactory: reconnect on expiry and retry on network error. TaggedEvents records the log MDC
 * "ezkid" value current when each event is delivered. This lets the tests check that events and
 * requests are tagged with the live session id after a reconnect.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.*;
import com.ez.keeper.client.state.SessionState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.MDC;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;
import org.junit.jupiter.api.Test;

public class ZkSessionRecoveryTest extends ZkServerTestBase {
	
	/**
	 * Keeps the MDC session tag that each event was delivered with.
	 */
	static class TaggedEvents extends Events {
		final Map<ZkEvent, String> tags = new ConcurrentHashMap<ZkEvent, String>();
		
		@Override
		public void notifyEvent(ZkEvent event) {
			// String.valueOf turns a missing tag into "null", because ConcurrentHashMap rejects
			// null values.
			tags.put(event, String.valueOf(MDC.get("ezkid")));
			super.notifyEvent(event);
		}
		
		ZkSessionEvent await(KeeperState state) throws InterruptedException {
			ZkSessionEvent e;
			// Skips session events until one has the wanted state; each wait still fails after
			// WAIT_SECONDS.
			while ((e = await(ZkEventType.Session)).getState() != state) {
			}
			return e;
		}
	}
	
	/**
	 * Expires the session by closing a second client opened with its id and password.
	 */
	void expire(ZkSessionImpl s) throws Exception {
		CountDownLatch connected = new CountDownLatch(1);
		// Connecting a second client with the same id and password and then closing it ends the
		// session on the server, so the original client receives Expired.
		ZooKeeper other = new ZooKeeper("127.0.0.1:" + server.getLocalPort(), 4000, e -> {
			if (e.getState() == KeeperState.SyncConnected) {
				connected.countDown();
			}
		}, s.getSessionId(), s.getSessionPasswd());
		assertTrue(connected.await(WAIT_SECONDS, TimeUnit.SECONDS));
		other.close();
	}
	
	@Test
	void listenersGetConnectionEventsAndALostConnectionFailsAtOnceWithoutPolicy() throws Exception {
		ZkSessionImpl s = (ZkSessionImpl) factory.getSession();
		s.execute(new ZkNodeExistsRequest("/"));
		TaggedEvents events = new TaggedEvents();
		assertEquals(SessionState.Connected, s.registerListenerAndGetState(events));
		
		// With the default policy, which has no reconnect and no retry, a request after the
		// disconnect fails at once with ZkNetworkException, and the state reads Disconnected.
		server.shutdown();
		events.await(KeeperState.Disconnected);
		assertThrows(ZkNetworkException.class, () -> s.execute(new ZkGetDataRequest("/")));
		assertEquals(SessionState.Disconnected, s.registerListenerAndGetState(new Events()));
	}
	
	@Test
	void withoutReconnectAnExpiredSessionFailsAndTheFactoryReplacesIt() throws Exception {
		ZkSessionImpl s = (ZkSessionImpl) factory.getSession();
		s.execute(new ZkNodeExistsRequest("/"));
		TaggedEvents events = new TaggedEvents();
		factory.registerListener(events);
		
		expire(s);
		events.await(KeeperState.Expired);
		// Without reconnect, an expired session goes to Closed and stays there after a failed
		// request. The factory then hands out a new session.
		assertEquals(SessionState.Closed, s.registerListenerAndGetState(new Events()));
		assertThrows(ZkSessionExpiredException.class, () -> s.execute(new ZkNodeExistsRequest("/")));
		assertTrue(s.isExpired());
		assertEquals(SessionState.Closed, s.registerListenerAndGetState(new Events()));
		
		ZkSession next = factory.getSession();
		assertNotSame(s, next);
		assertNotNull(next.execute(new ZkNodeExistsRequest("/")).getStat());
	}
	
	@Test
	void withReconnectTheNextRequestOpensANewSessionAndLogsItsId() throws Exception {
		useFactory(true, false);
		ZkSessionImpl s = (ZkSessionImpl) factory.getSession();
		TaggedEvents events = new TaggedEvents();
		s.registerListener(events);
		s.execute(new ZkNodeExistsRequest("/"));
		long expiredId = s.getSessionId();
		// The tag is the factory name from useFactory, a colon and the hex session id: id 0x1a2b
		// gives "test:0x1a2b".
		assertEquals(String.format("test:0x%x", expiredId), events.tags.get(events.await(KeeperState.SyncConnected)));
		
		expire(s);
		events.await(KeeperState.Expired);
		// With reconnectOnExpired set, the same session object opens a new server session on this
		// request, so its id changes.
		assertNotNull(s.execute(new ZkNodeExistsRequest("/")).getStat());
		
		assertNotEquals(expiredId, s.getSessionId());
		String tag = String.format("test:0x%x", s.getSessionId());
		assertEquals(tag, events.tags.get(events.await(KeeperState.SyncConnected)));
		s.executeAsync(new ZkNodeExistsRequest("/"), events);
		// The asynchronous request's completion is delivered under the new session's tag.
		assertEquals(tag, events.tags.get(events.await(ZkEventType.RequestFinished)));
	}
	
	@Test
	void aLostConnectionIsTriedAgainRetryCountTimesOnlyByPolicy() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// Counts attempts of a request that always fails with connection loss.
		ZkRequest lost = (zk, watcher) -> {
			calls.incrementAndGet();
			throw new KeeperException.ConnectionLossException();
		};
		// Without the network-error flag, the request is tried once. With it, the request is tried
		// 1 + retry_count times, which is 2 with the base configuration's retry_count of 1.
		assertThrows(ZkNetworkException.class, () -> factory.getSession().execute(lost));
		assertEquals(1, calls.get());
		// The old session is released before useFactory swaps the scope, since stopServer only
		// releases from the new one.
		factory.release(null);
		
		useFactory(false, true);
		ZkSession s = factory.getSession();
		calls.set(0);
		assertThrows(ZkNetworkException.class, () -> s.execute(lost));
		assertEquals(2, calls.get());
		
		// With the server gone, a real request still ends in ZkNetworkException after its retries.
		server.shutdown();
		assertThrows(ZkNetworkException.class, () -> s.execute(new ZkGetDataRequest("/")));
	}
}
