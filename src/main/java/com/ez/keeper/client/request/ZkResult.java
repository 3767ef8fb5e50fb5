package com.ez.keeper.client.request;

import org.apache.zookeeper.data.Stat;

/**
 * Result of one request: its data and stat, or the throwable it failed with.
 */
public class ZkResult {
	
	private final Object data;
	
	private final Stat stat;
	
	private final Throwable throwable;
	
	public ZkResult(Object data, Stat stat, Throwable throwable) {
		this.data = data;
		this.stat = stat;
		this.throwable = throwable;
	}
	
	public Object getData() {
		return data;
	}
	
	public Stat getStat() {
		return stat;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}
}
