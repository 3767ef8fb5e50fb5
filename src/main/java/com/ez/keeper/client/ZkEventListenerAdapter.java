package com.ez.keeper.client;

/**
 * Hands each event to the method of its kind. Every such method that is not overridden calls
 * {@link #dontCare(ZkEvent)}, and so do events of no known kind, such as user events.
 */
public abstract class ZkEventListenerAdapter implements ZkEventListener {
	
	@Override
	public void notifyEvent(ZkEvent e) {
		if (e instanceof ZkSessionEvent) {
			notifySessionEvent((ZkSessionEvent) e);
		} else if (e instanceof ZkRequestEvent) {
			notifyRequestFinished((ZkRequestEvent) e);
		} else if (e instanceof ZkNodeEvent) {
			ZkNodeEvent n = (ZkNodeEvent) e;
			
			switch (e.getType()) {
			case NodeCreated: notifyNodeCreated(n); break;
			case NodeDeleted: notifyNodeDeleted(n); break;
			case NodeDataChanged: notifyNodeDataChanged(n); break;
			case NodeChildrenChanged: notifyNodeChildrenChanged(n); break;
			case NodeDataAvailable: notifyNodeDataAvailable(n); break;
			case NodeChildrenAvailable: notifyChildrenAvailable(n); break;
			case NodeStatAvailable: notifyNodeStatAvailable(n); break;
			default: dontCare(e);
			}
		} else {
			dontCare(e);
		}
	}
	
	public void notifySessionEvent(ZkSessionEvent e) {
		dontCare(e);
	}
	
	public void notifyNodeCreated(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyNodeDeleted(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyNodeDataChanged(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyNodeChildrenChanged(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyNodeDataAvailable(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyChildrenAvailable(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyNodeStatAvailable(ZkNodeEvent e) {
		dontCare(e);
	}
	
	public void notifyRequestFinished(ZkRequestEvent e) {
		dontCare(e);
	}
	
	/**
	 * Called for every event that no overridden method takes.
	 */
	protected void dontCare(ZkEvent e) {
	}
}
