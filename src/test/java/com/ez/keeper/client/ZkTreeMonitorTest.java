/*
 * Covers the tree monitor started by watch(root, listener, tag[, maxLevel]). The monitor reports
 * the child list and data of nodes under the root as NodeChildrenAvailable and NodeDataAvailable
 * events, and reports them again when they change. It also follows nodes that are deleted and
 * created again, and a root that does not exist yet. Tests wait for specific path and type pairs,
 * because other events arrive in between and are skipped.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;
import static com.ez.keeper.client.ZkRequestMonitorTest.drain;
import static com.ez.keeper.client.ZkRequestsTest.create;

import com.ez.keeper.client.request.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class ZkTreeMonitorTest extends ZkServerTestBase {
	
	@Test
	void watchesEveryNodeBelowTheRootAndAChildThatComesBack() throws Exception {
		ZkSession s = factory.getSession();
		s.execute(create("/t", ""));
		s.execute(create("/t/a", ""));
		s.execute(create("/t/a/b", "b"));
		Events events = new Events();
		
		s.watch("/t", events, "t");
		// Once started, the monitor reports the root's children and the leaf's data without any
		// change being made.
		assertEquals(Arrays.asList("a"), events.<ZkNodeEvent>await(ZkEventType.NodeChildrenAvailable, "/t").getData());
		assertArrayEquals("b".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable, "/t/a/b").getData());
		
		s.execute(new ZkSetDataRequest("/t/a/b", "c".getBytes(), -1));
		assertArrayEquals("c".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable, "/t/a/b").getData());
		
		// Deleting the leaf reports its parent's children as empty. Creating it again reports its
		// data, so the parent stayed watched.
		s.execute(new ZkDeleteRequest("/t/a/b", -1));
		assertEquals(Arrays.asList(), events.<ZkNodeEvent>await(ZkEventType.NodeChildrenAvailable, "/t/a").getData());
		s.execute(create("/t/a/b", "again"));
		assertArrayEquals("again".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable, "/t/a/b").getData());
	}
	
	@Test
	void waitsForAMissingRootAndWatchesItAgainWhenItIsCreatedAgain() throws Exception {
		ZkSession s = factory.getSession();
		Events events = new Events();
		
		// The root does not exist yet, so nothing is reported until the create below.
		s.watch("/r", events, "r");
		s.execute(create("/r", "1"));
		assertArrayEquals("1".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable, "/r").getData());
		
		s.execute(new ZkDeleteRequest("/r", -1));
		drain(s, events);
		s.execute(create("/r", "2"));
		assertArrayEquals("2".getBytes(), (byte[]) events.<ZkNodeEvent>await(ZkEventType.NodeDataAvailable, "/r").getData());
		s.execute(create("/r/c", ""));
		events.await(ZkEventType.NodeDataAvailable, "/r/c");
	}
	
	@Test
	void maxLevelLimitsHowDeepChildrenAreListedAndStopEndsAll() throws Exception {
		ZkSession s = factory.getSession();
		// With maxLevel 1, /m/a/b's data is reported, but its child list is never reported and
		// /m/a/b/c never appears.
		s.execute(Arrays.<ZkRequest>asList(create("/m", ""), create("/m/a", ""), create("/m/a/b", ""), create("/m/a/b/c", "")));
		Events events = new Events();
		
		ZkMonitor m = s.watch("/m", events, "m", 1);
		events.await(ZkEventType.NodeDataAvailable, "/m/a/b");
		for (ZkEvent e : drain(s, events)) {
			assertNotEquals("/m/a/b/c", ((ZkNodeEvent) e).getPath());
			assertFalse(e.getType() == ZkEventType.NodeChildrenAvailable && "/m/a/b".equals(((ZkNodeEvent) e).getPath()));
		}
		
		// After stop, neither a new child nor a data change produces any event.
		m.stop();
		s.execute(create("/m/d", ""));
		s.execute(new ZkSetDataRequest("/m/a", "x".getBytes(), -1));
		assertEquals(Arrays.asList(), drain(s, events));
	}
}
