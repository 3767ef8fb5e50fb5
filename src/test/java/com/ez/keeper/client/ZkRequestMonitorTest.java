/*
 * Tests the monitors that ZkSession.watch starts for a request, against the server set up by
 * ZkServerTestBase. The tests cover reporting the first read, re-reading after a change and
 * falling silent after stop. They also cover waiting for a deleted node to return when given flag
 * 1, and the DELETED and FAILED states reached when the first read fails. drain checks that no
 * stray events follow.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;
import static com.ez.keeper.client.ZkRequestsTest.create;

import com.ez.keeper.client.request.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.junit.jupiter.api.Test;

public class ZkRequestMonitorTest extends ZkServerTestBase {
	
	@Test
	void reportsTheDataThenEachChangeReadAnewUntilStopped() throws Exception {
		ZkSession s = factory.getSession();
		s.execute(create("/n", "1"));
		Events events = new Events();
		
		// The first report is the read result, as a NodeDataAvailable event.
		ZkRequestMonitor m = (ZkRequestMonitor) s.watch(new ZkGetDataRequest("/n"), events, "n");
		assertArrayEquals("1".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable).getData());
		
		s.execute(new ZkSetDataRequest("/n", "2".getBytes(), -1));
		// The watch event arrives before the data is read again.
		assertEquals("/n", events.<ZkNodeEvent>await(ZkEventType.NodeDataChanged).getPath());
		assertArrayEquals("2".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable).getData());
		
		m.stop();
		assertEquals(ZkRequestMonitor.State.FINISHED, m.getState());
		s.execute(new ZkSetDataRequest("/n", "3".getBytes(), -1));
		// A change after stop reaches the listener with no event at all.
		assertEquals(Arrays.asList(), drain(s, events));
	}
	
	@Test
	void withFlagOneWaitsForADeletedNodeToComeBack() throws Exception {
		ZkSession s = factory.getSession();
		s.execute(create("/n", ""));
		Events events = new Events();
		
		// Started with the flag 1, whose effect the following asserts show.
		s.watch(new ZkNodeExistsRequest("/n"), events, "n", 1);
		assertNotNull(events.<ZkNodeEvent>await(ZkEventType.NodeStatAvailable).getStat());
		
		s.execute(new ZkDeleteRequest("/n", -1));
		assertEquals("/n", events.<ZkNodeEvent>await(ZkEventType.NodeDeleted).getPath());
		// After deletion the exists read reports a null stat instead of an error.
		assertNull(events.<ZkNodeEvent>await(ZkEventType.NodeStatAvailable).getStat());
		
		s.execute(create("/n", ""));
		assertEquals("/n", events.<ZkNodeEvent>await(ZkEventType.NodeCreated).getPath());
		assertNotNull(events.<ZkNodeEvent>await(ZkEventType.NodeStatAvailable).getStat());
	}
	
	@Test
	void reportsANodeMissingAtStartAsAnErrorAndStaysDeleted() throws Exception {
		ZkSession s = factory.getSession();
		Events events = new Events();
		
		ZkRequestMonitor m = (ZkRequestMonitor) s.watch(new ZkGetDataRequest("/missing"), events, "missing");
		
		ZkRequestEvent e = events.await(ZkEventType.RequestFinished);
		// The KeeperException is the cause because ZkException.create wraps it.
		assertInstanceOf(KeeperException.NoNodeException.class, e.getException().getCause());
		assertEquals(Arrays.asList(), drain(s, events));
		// A node missing at the first read leaves the monitor in DELETED with nothing more
		// reported, and stop still moves it to FINISHED.
		assertEquals(ZkRequestMonitor.State.DELETED, m.getState());
		m.stop();
		assertEquals(ZkRequestMonitor.State.FINISHED, m.getState());
	}
	
	@Test
	void failsOnceOnAnErrorOtherThanAMissingNode() throws Exception {
		ZkSession s = factory.getSession();
		// A node that anyone may write but not read, so the monitor's data read fails with NoAuth.
		s.execute((zk, w) -> new ZkResult(zk.create("/locked", new byte[0],
				Arrays.asList(new ACL(ZooDefs.Perms.WRITE, ZooDefs.Ids.ANYONE_ID_UNSAFE)), CreateMode.PERSISTENT), null, null));
		Events events = new Events();
		
		ZkRequestMonitor m = (ZkRequestMonitor) s.watch(new ZkGetDataRequest("/locked"), events, "locked");
		
		ZkRequestEvent e = events.await(ZkEventType.RequestFinished);
		assertInstanceOf(KeeperException.NoAuthException.class, e.getException().getCause());
		assertEquals(Arrays.asList(), drain(s, events));
		// An error other than a missing node ends in FAILED after one report.
		assertEquals(ZkRequestMonitor.State.FAILED, m.getState());
		m.stop();
		assertEquals(ZkRequestMonitor.State.FINISHED, m.getState());
	}
	
	/**
	 * Returns the events that reach the listener before all that ZooKeeper sent until now has.
	 */
	static List<ZkEvent> drain(ZkSession s, Events events) throws InterruptedException {
		// One round trip to the server first, so notifications it sent before this reply have
		// reached the client.
		s.execute(new ZkNodeExistsRequest("/"));
		// A marker posted after them; every event that arrives before it is collected.
		ZkEvent marker = new ZkEvent(ZkEventType.Session);
		s.postUserEvent(marker, events);
		List<ZkEvent> seen = new ArrayList<ZkEvent>();
		// The loop ends on the marker itself, by identity; poll returns null on timeout, and that
		// fails the assert.
		for (ZkEvent e; (e = events.queue.poll(WAIT_SECONDS, TimeUnit.SECONDS)) != marker; seen.add(e)) {
			assertNotNull(e, "marker not delivered");
		}
		return seen;
	}
}
