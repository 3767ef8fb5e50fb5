package com.ez.keeper.client;

/**
 * Base of all events delivered to {@link ZkEventListener}s. Callers may create their own and post
 * them with {@link ZkSession#postUserEvent(ZkEvent, ZkEventListener)}.
 */
public class ZkEvent {
	
	private final ZkEventType type;
	
	public ZkEvent(ZkEventType type) {
		this.type = type;
	}
	
	public ZkEventType getType() {
		return type;
	}
	
	/**
	 * Appends the subclass' fields to the text that already holds the type.
	 */
	protected void toStringContent(StringBuilder b) {
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("type: ").append(type);
		toStringContent(b);
		return "[" + b + "]";
	}
}
