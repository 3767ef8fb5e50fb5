package com.ez.keeper.client;

import org.apache.zookeeper.data.Stat;

/**
 * Event on one node: a watch event, or the data, children or stat that a request read.
 */
public class ZkNodeEvent extends ZkEvent {
	
	private final String path;
	
	/**
	 * A byte[] for data, the List<String> of child names for children, or null.
	 */
	private final Object data;
	
	private final Stat stat;
	
	public ZkNodeEvent(ZkEventType type, String path, Object data, Stat stat) {
		super(type);
		this.path = path;
		this.data = data;
		this.stat = stat;
	}
	
	public String getPath() {
		return path;
	}
	
	public Object getData() {
		return data;
	}
	
	public Stat getStat() {
		return stat;
	}
	
	@Override
	protected void toStringContent(StringBuilder b) {
		b.append(", path: ").append(path);
	}
}
