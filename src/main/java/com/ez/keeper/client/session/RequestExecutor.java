package com.ez.keeper.client.session;

import com.ez.keeper.client.log4j.Loggers;

import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;

/**
 * Runs a session's requests one at a time, in order, on its own thread.
 */
public class RequestExecutor {
	
	private static final Logger L = Loggers.getLogger(RequestExecutor.class);
	
	private final LinkedBlockingDeque<Runnable> queue = new LinkedBlockingDeque<Runnable>();
	
	private final Thread thread = new Thread(this::runQueue, "ezk-requests");
	
	private volatile boolean stopped;
	
	public void start() {
		thread.setDaemon(true);
		thread.start();
	}
	
	public void submit(Runnable r) {
		queue.addLast(r);
	}
	
	/**
	 * Puts a request that is tried again at the head of the queue, so it keeps its place.
	 */
	public void putback(Runnable r) {
		queue.addFirst(r);
	}
	
	/**
	 * Interrupts the running request, drops the queued ones and, given a timeout in milliseconds,
	 * waits that long for the thread to end.
	 */
	public void stop(Long timeout) throws InterruptedException {
		stopped = true;
		thread.interrupt();
		if (timeout != null) {
			thread.join(timeout);
		}
	}
	
	private void runQueue() {
		try {
			while (!stopped) {
				Runnable r = queue.take();
				try {
					r.run();
				} catch (RuntimeException e) {
					L.error("Request failed.", e);
				}
			}
		} catch (InterruptedException e) {
			L.debug("Interrupted.");
		}
		L.debug("Request executor stopped.");
	}
}
