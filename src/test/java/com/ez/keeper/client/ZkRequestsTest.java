/*
 * Runs each kind of session request against the in-process server from the base class: single
 * synchronous requests, read batches through executeList, all-or-nothing transactions,
 * asynchronous requests with their listener events, and user-posted events. Each test takes a
 * session from the factory, and the base class's stopServer releases whatever is still in scope.
 * The assertions pin down how results, stats and errors come back, and which failures are thrown
 * directly rather than as a cause.
 */
package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.keeper.client.request.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.junit.jupiter.api.Test;

public class ZkRequestsTest extends ZkServerTestBase {
	
	/**
	 * Builds a persistent create from the string's bytes in the platform default charset.
	 * ZkTreeMonitorTest imports it too.
	 */
	static ZkCreateRequest create(String path, String data) {
		return new ZkCreateRequest(path, data.getBytes(), CreateMode.PERSISTENT);
	}
	
	@Test
	void executeRunsReadsAndWrites() {
		ZkSession s = factory.getSession();
		
		// A create returns the created path as its data. Setting with expected version 0 moves the
		// node to version 1, so both that stat and the later read report 1.
		assertEquals("/a", s.execute(create("/a", "1")).getData());
		assertEquals(1, s.execute(new ZkSetDataRequest("/a", "2".getBytes(), 0)).getStat().getVersion());
		ZkResult data = s.execute(new ZkGetDataRequest("/a"));
		assertArrayEquals("2".getBytes(), (byte[]) data.getData());
		assertEquals(1, data.getStat().getVersion());
		s.execute(create("/a/b", ""));
		assertEquals(Arrays.asList("b"), s.execute(new ZkGetChildrenRequest("/a")).getData());
		assertEquals(1, s.execute(new ZkNodeExistsRequest("/a")).getStat().getNumChildren());
		
		s.execute(new ZkDeleteRequest("/a/b", -1));
		assertNull(s.execute(new ZkNodeExistsRequest("/a/b")).getStat());
		ZkException e = assertThrows(ZkException.class, () -> s.execute(new ZkGetDataRequest("/a/b")));
		assertInstanceOf(KeeperException.NoNodeException.class, e.getCause());
		// /a is at version 1 here, so a delete expecting 5 fails. That version mismatch is thrown
		// as the ZkStaleDataException subtype itself, whereas the missing node above comes as a
		// plain ZkException wrapping NoNodeException.
		e = assertThrows(ZkException.class, () -> s.execute(new ZkDeleteRequest("/a", 5)));
		assertInstanceOf(ZkStaleDataException.class, e);
	}
	
	@Test
	void executeListKeepsInputOrderAndEachEntrysError() {
		ZkSession s = factory.getSession();
		s.execute(create("/a", "x"));
		
		// Results line up with the input by index. The failed read at index 1 is returned as an
		// entry carrying its throwable and does not stop indexes 2 and 3.
		List<ZkResult> results = s.executeList(Arrays.<ZkRequest>asList(new ZkGetDataRequest("/a"),
				new ZkGetDataRequest("/missing"), new ZkGetChildrenRequest("/a"), new ZkNodeExistsRequest("/a")));
		
		assertArrayEquals("x".getBytes(), (byte[]) results.get(0).getData());
		assertInstanceOf(KeeperException.NoNodeException.class, results.get(1).getThrowable().getCause());
		assertEquals(Arrays.asList(), results.get(2).getData());
		assertNotNull(results.get(3).getStat());
		// A create mixed into executeList is rejected with IllegalArgumentException instead of
		// being run.
		assertThrows(IllegalArgumentException.class,
				() -> s.executeList(Arrays.<ZkRequest>asList(new ZkGetDataRequest("/a"), create("/b", ""))));
	}
	
	@Test
	void transactionAppliesAllOrNothing() {
		ZkSession s = factory.getSession();
		
		// A list passed to execute runs as one transaction with results in input order. /t is
		// created at version 0, so the set expecting 0 takes it to 1. /t/c is fresh at version 0,
		// so the delete expecting 0 succeeds and its entry has no throwable.
		List<ZkResult> results = s.execute(Arrays.<ZkRequest>asList(create("/t", "1"), create("/t/c", ""),
				new ZkSetDataRequest("/t", "2".getBytes(), 0), new ZkDeleteRequest("/t/c", 0)));
		assertEquals("/t", results.get(0).getData());
		assertEquals("/t/c", results.get(1).getData());
		assertEquals(1, results.get(2).getStat().getVersion());
		assertNull(results.get(3).getThrowable());
		
		// /t is now at version 1, so the set expecting 0 fails the whole batch. The check that
		// follows shows the create of /u in the same batch was rolled back.
		assertThrows(ZkStaleDataException.class, () -> s.execute(Arrays.<ZkRequest>asList(create("/u", ""),
				new ZkSetDataRequest("/t", "3".getBytes(), 0))));
		assertNull(s.execute(new ZkNodeExistsRequest("/u")).getStat());
		// A read inside a transaction is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> s.execute(Arrays.<ZkRequest>asList(create("/u", ""), new ZkGetDataRequest("/t"))));
	}
	
	@Test
	void executeAsyncGivesTheResultThenTheWatchEvent() throws Exception {
		ZkSession s = factory.getSession();
		s.execute(create("/a", "1"));
		Events events = new Events();
		
		// The same listener later gets the RequestFinished event and then NodeDataChanged for /a
		// after the set below. That shows the asynchronous read left a watch reporting to it.
		Future<ZkResult> future = s.executeAsync(new ZkGetDataRequest("/a"), events);
		
		assertArrayEquals("1".getBytes(), (byte[]) future.get(WAIT_SECONDS * 1000, TimeUnit.MILLISECONDS).getData());
		ZkRequestEvent finished = events.await(ZkEventType.RequestFinished);
		assertFalse(finished.hasError());
		assertArrayEquals("1".getBytes(), (byte[]) finished.getResult().getData());
		s.execute(new ZkSetDataRequest("/a", "2".getBytes(), -1));
		assertEquals("/a", events.<ZkNodeEvent>await(ZkEventType.NodeDataChanged).getPath());
	}
	
	@Test
	void aFailedFutureWakesEveryWaiterWithItsError() throws Exception {
		ZkSession s = factory.getSession();
		CountDownLatch release = new CountDownLatch(1);
		// The request blocks on the latch, so both waiter threads are parked in get before it
		// fails on the missing node.
		Future<ZkResult> future = s.executeAsync((zk, w) -> {
			release.await();
			zk.getData("/missing", false, null);
			return null;
		}, null);
		
		Queue<Throwable> errors = new ConcurrentLinkedQueue<Throwable>();
		CountDownLatch woken = new CountDownLatch(2);
		List<Thread> waiters = new ArrayList<Thread>();
		for (int i = 0; i < 2; i++) {
			waiters.add(new Thread(() -> {
				try {
					future.get();
				} catch (Throwable t) {
					errors.add(t);
				}
				woken.countDown();
			}));
			waiters.get(i).setDaemon(true);
			waiters.get(i).start();
		}
		// Spin until each waiter is blocked or done, so the release below comes after they are
		// parked in get.
		while (waiters.stream().anyMatch(t -> t.getState() != Thread.State.WAITING && t.getState() != Thread.State.TERMINATED)) {
			Thread.onSpinWait();
		}
		release.countDown();
		
		assertTrue(woken.await(WAIT_SECONDS, TimeUnit.SECONDS));
		// A get after completion with a 1 ms timeout must fail at once with the stored error
		// rather than time out, making three errors in all.
		errors.add(assertThrows(ExecutionException.class, () -> future.get(1, TimeUnit.MILLISECONDS)));
		assertEquals(3, errors.size());
		for (Throwable t : errors) {
			// Each ExecutionException's cause in turn wraps ZooKeeper's NoNodeException, for the
			// two blocked waiters and the late caller alike.
			assertInstanceOf(KeeperException.NoNodeException.class, assertInstanceOf(ExecutionException.class, t).getCause().getCause());
		}
	}
	
	@Test
	void userEventsReachTheListenerInOrderOnTheEventThread() throws Exception {
		ZkSession s = factory.getSession();
		List<Thread> threads = new CopyOnWriteArrayList<Thread>();
		// Records the thread each event is delivered on before queueing it.
		Events events = new Events() {
			@Override
			public void notifyEvent(ZkEvent event) {
				threads.add(Thread.currentThread());
				super.notifyEvent(event);
			}
		};
		ZkEvent first = new ZkEvent(ZkEventType.NodeCreated);
		ZkEvent second = new ZkEvent(ZkEventType.NodeDeleted);
		
		s.postUserEvent(first, events);
		s.postUserEvent(second, events);
		
		// The posted objects come back unchanged and in posting order, both on one thread that is
		// not the test thread.
		assertSame(first, events.await(ZkEventType.NodeCreated));
		assertSame(second, events.await(ZkEventType.NodeDeleted));
		assertNotSame(Thread.currentThread(), threads.get(0));
		assertSame(threads.get(0), threads.get(1));
	}
}
