package com.ez.keeper.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ez.keeper.client.policy.ZkSessionPolicy;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts a real ZooKeeper server in-process on a loopback port for each test and points the
 * session configuration at it.
 */
public abstract class ZkServerTestBase {
	
	static final long WAIT_SECONDS = 10;
	
	ServerCnxnFactory server;
	
	ZkThreadLocalScope scope;
	
	ZkDefaultSessionFactory factory;
	
	@BeforeEach
	void startServer() throws Exception {
		File dir = Files.createTempDirectory("zk").toFile();
		server = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
		server.startup(new ZooKeeperServer(dir, dir, 500));
		ZkSessionConfiguration.getInstance().setProperty("zookeeper.host", "127.0.0.1");
		ZkSessionConfiguration.getInstance().setProperty("zookeeper.port", server.getLocalPort());
		ZkSessionConfiguration.getInstance().setProperty("zookeeper.timeout", 4000);
		ZkSessionConfiguration.getInstance().setProperty("zookeeper.retry_count", 1);
		ZkSessionConfiguration.getInstance().setProperty("zookeeper.retry_delay", 100);
		useFactory(false, false);
	}
	
	@AfterEach
	void stopServer() {
		while (scope.getSession() != null) {
			factory.release(null);
		}
		server.shutdown();
	}
	
	void useFactory(boolean reconnectOnExpired, boolean reconnectOnNetworkError) {
		scope = new ZkThreadLocalScope();
		factory = new ZkDefaultSessionFactory("test", scope, new ZkSessionPolicy(reconnectOnExpired, reconnectOnNetworkError));
	}
	
	/**
	 * Collects the events it gets, for the test to wait on.
	 */
	static class Events implements ZkEventListener {
		final BlockingQueue<ZkEvent> queue = new LinkedBlockingQueue<ZkEvent>();
		
		@Override
		public void notifyEvent(ZkEvent event) {
			queue.add(event);
		}
		
		/**
		 * Waits for the next event of the type, skipping others.
		 */
		<T extends ZkEvent> T await(ZkEventType type) throws InterruptedException {
			return await(type, null);
		}
		
		/**
		 * Waits for the next event of the type on the path, where one is given, skipping others.
		 */
		@SuppressWarnings("unchecked")
		<T extends ZkEvent> T await(ZkEventType type, String path) throws InterruptedException {
			while (true) {
				ZkEvent e = queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
				assertNotNull(e, "no " + type + " event on " + path);
				if (e.getType() == type && (path == null || path.equals(((ZkNodeEvent) e).getPath()))) {
					return (T) e;
				}
			}
		}
	}
}
