/*
 * Runs a subtree watch end to end against the configured server. It clears anything an earlier run
 * left under ROOT, creates ROOT with children a and b, and watches ROOT with a listener that
 * counts down two latches. After the first latch it changes a, deletes b and reads a back. It then
 * waits on the second latch, stops the monitor, clears the nodes and releases the session. The
 * process exits with 0 only when both latches reached zero in time.
 */
import com.ez.keeper.client.ZkDefaultSessionFactory;
import com.ez.keeper.client.ZkEventType;
import com.ez.keeper.client.ZkMonitor;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionConfiguration;
import com.ez.keeper.client.ZkThreadLocalScope;
import com.ez.keeper.client.policy.ZkSessionPolicy;
import com.ez.keeper.client.request.ZkCreateRequest;
import com.ez.keeper.client.request.ZkDeleteRequest;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkNodeExistsRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkSetDataRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;

/**
 * Creates a few nodes, watches their subtree, changes and deletes a node, prints the events and a
 * read, and clears the nodes again. Host and port come from ZkSessionConfiguration.
 */
public class TreeWatchExample {
	
	static final String ROOT = "/ez-keeper-example";
	
	public static void main(String[] args) throws Exception {
		System.out.println("Server: " + ZkSessionConfiguration.getInstance().getString(ZkSessionConfiguration.SERVER_HOST)
				+ ":" + ZkSessionConfiguration.getInstance().getInt(ZkSessionConfiguration.SERVER_PORT));
		ZkDefaultSessionFactory factory = new ZkDefaultSessionFactory("example", new ZkThreadLocalScope(),
				new ZkSessionPolicy(true, true));
		ZkSession session = factory.getSession();
		clear(session);
		session.execute(Arrays.<ZkRequest>asList(create(ROOT, "root"), create(ROOT + "/a", "1"), create(ROOT + "/b", "2")));
		
		// Counted down when both children have been read, then when a's change and b's deletion are.
		CountDownLatch watching = new CountDownLatch(2);
		CountDownLatch changed = new CountDownLatch(2);
		ZkMonitor monitor = session.watch(ROOT, event -> {
			// Only node events carry data; session and request events are printed without it.
			Object data = event instanceof ZkNodeEvent ? ((ZkNodeEvent) event).getData() : null;
			// Data read from a node is a byte[] and is printed as text; a child list is printed
			// through its toString.
			System.out.println("event: " + event + (data == null ? "" : " data: " + (data instanceof byte[] ? new String((byte[]) data) : data)));
			// The root's own path has no "/" after ROOT, so only the reads of a and b count, which
			// brings the latch from 2 to 0.
			if (event.getType() == ZkEventType.NodeDataAvailable && ((ZkNodeEvent) event).getPath().startsWith(ROOT + "/")) {
				watching.countDown();
			}
			// One count comes from re-reading a's new data "changed", the other from the root's
			// child list becoming just ["a"] after b is gone; non-byte data compares against null
			// and fails the first test.
			if (Arrays.equals("changed".getBytes(), data instanceof byte[] ? (byte[]) data : null) || Arrays.asList("a").equals(data)) {
				changed.countDown();
			}
		}, "example");
		
		// Waiting before the changes lets the monitor read the original data first; the outcome is
		// kept in seen, and the changes run either way.
		boolean seen = watching.await(10, TimeUnit.SECONDS);
		// Version -1 matches any version of the node.
		session.execute(new ZkSetDataRequest(ROOT + "/a", "changed".getBytes(), -1));
		session.execute(new ZkDeleteRequest(ROOT + "/b", -1));
		// The cast holds because a data read's result data is a byte[].
		System.out.println("read " + ROOT + "/a: " + new String((byte[]) session.execute(new ZkGetDataRequest(ROOT + "/a")).getData()));
		
		// Short-circuit: when the first wait failed, the second latch is not awaited.
		seen = seen && changed.await(10, TimeUnit.SECONDS);
		// The monitor is stopped before clear, so the clean-up deletions are not reported to the
		// listener.
		monitor.stop();
		clear(session);
		session.release();
		System.out.println(seen ? "Done." : "Not all events were reported.");
		System.exit(seen ? 0 : 1);
	}
	
	/**
	 * A persistent node whose data is the string's bytes in the platform charset.
	 */
	static ZkCreateRequest create(String path, String data) {
		return new ZkCreateRequest(path, data.getBytes(), CreateMode.PERSISTENT);
	}
	
	/**
	 * Deletes what an earlier run left.
	 */
	@SuppressWarnings("unchecked")
	static void clear(ZkSession session) {
		// The exists request gives a null stat for a missing node, so a first run skips the
		// deletions.
		if (session.execute(new ZkNodeExistsRequest(ROOT)).getStat() != null) {
			// Children go before the root, because ZooKeeper refuses to delete a node that has
			// children; only one level is cleared, which is all main creates.
			for (String child : (List<String>) session.execute(new ZkGetChildrenRequest(ROOT)).getData()) {
				session.execute(new ZkDeleteRequest(ROOT + "/" + child, -1));
			}
			session.execute(new ZkDeleteRequest(ROOT, -1));
		}
	}
}
