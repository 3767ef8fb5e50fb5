package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkBaseRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents concrete mechanism for monitoring request execution and waiting for specified
 * events.
 */
public class ZkRequestMonitor implements ZkMonitor {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n© Copyright Example Holdings Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Holdings Ltd.\n\n";
	
	private static final Logger L = LoggerFactory.getLogger(ZkRequestMonitor.class);
	
	private ZkRequest request;
	
	private volatile StateImpl stateImpl;
	private final Object stateGuard = new Object();
	
	private ZkEventListener sessionListener;
	private CommandEventListener commandListener;
	
	private ZkSession session;
	
	private int flags;
	
	private ZkEventListener clientListener;
	private String watcherName;
	
	public enum State {
		/**
		 * Monitor has been created, but not yet started.
		 */
		CREATED("CREATED"),
		
		/**
		 * Request is being sent to ZooKeeper.
		 */
		SENDING("SENDING"),
		
		/**
		 * Monitor is watching the finish event of the request.
		 */
		WATCHING("WATCHING"),
		
		/**
		 * Monitored node does not exist.
		 */
		NO_SUCH_NODE("NO_SUCH_NODE"),
		
		/**
		 * Monitored node has been deleted.
		 */
		DELETED("DELETED"),
		
		/**
		 * Node creation (or recreation) is being waited for.
		 */
		WAIT_CREATION ("WAIT_CREATION"),
		
		/**
		 * Session has been disconnected from ZooKeeper server.
		 */
		DISCONNECTED("DISCONNECTED"),
		
		/**
		 * Session has expired.
		 */
		EXPIRED("EXPIRED"),
		
		/**
		 * Monitoring has failed.
		 */
		FAILED("FAILED"),
		
		/**
		 * Monitoring has finished.
		 */
		FINISHED("FINISHED");
		
		private String name;
		
		public String getStateName() {
			return name;
		}
		
		State(String name) {
			this.name = name;
		}
	}


	/**
	 * Base for every state. Each event handler logs the event at debug level and ignores it, and a
	 * concrete state overrides only the events it reacts to. onAnotherEvents is the exception: in
	 * every state it forwards the event to the client listener.
	 */
	private class StateImpl {
		ZkRequestMonitor owner = ZkRequestMonitor.this;
		State state;
		
		public StateImpl(State state) {
			this.state = state;
		}
		
		/**
		 * Invoked when the state is left.
		 */
		protected synchronized void onLeaveState() {}
		/**
		 * Invoked when state is entered.
		 */
		protected synchronized void onEnterState() {
		};
		/**
		 * Invoked when event is fired
		 */
		protected synchronized void onStart() {
			logInvalidEvent("onStart");
		};
		
		protected synchronized void onStop() {
			logInvalidEvent("onStop");
		};
		
		protected synchronized void onConnect(ZkEvent e) {
			logInvalidEvent("onConnect");
		};
		protected synchronized void onDisconnect(ZkEvent e) {
			logInvalidEvent("onDisconnect");
		};
		
		protected synchronized void onSessionExpired(ZkEvent e) {
			logInvalidEvent("onSessionExpired");
		};
		
		protected synchronized void onNodeCreated(ZkEvent e) {
			logInvalidEvent("onNodeCreate");
		};
		protected synchronized void onNodeDeleted(ZkEvent e) {
			logInvalidEvent("onNodeDeleted");
		};
		protected synchronized void onNodeDataChanged(ZkEvent e) {
			logInvalidEvent("onNodeDataChanged");
		};
		protected synchronized void onNodeChildrenChanged(ZkEvent e) {
			logInvalidEvent("onNodeChildrenChanged");
		};
		protected synchronized void onRequestDone(ZkRequestEvent e) {
			logInvalidEvent("onRequestDone");
		}
		
		protected synchronized void onAnotherEvents(ZkEvent e) {
			ZkRequestMonitor.this.dispatchEvent(e);
		}
		
		private void logInvalidEvent(String event) {
			L.debug(fmsg("State {}: unhandled / ignored event {}"), state, event);
		}
	}
	
	/**
	 * start() is the only event that moves the monitor out of CREATED. Leaving this state
	 * registers the session listener, so session events reach the monitor only after start().
	 */
	private final StateImpl CREATED = new StateImpl(State.CREATED) {
		protected synchronized void onEnterState() {}
		protected synchronized void onLeaveState() {onRootStart();};
		protected synchronized void onStart() {
			moveState(SENDING, "onStart");
		};
	};
	
	private final StateImpl SENDING = new StateImpl(State.SENDING) {
		// Entering SENDING always submits the request asynchronously. The outcome comes back
		// through commandListener as onRequestDone.
		protected synchronized void onEnterState() {submit();};
		
		protected synchronized void onRequestDone(ZkRequestEvent e) {
			// if it was okay, we are watching node
			if (! e.hasError()) {
				// The request given to the monitor must be a ZkBaseRequest, or this cast fails.
				ZkBaseRequest baseRequest = (ZkBaseRequest)e.getRequest();
				ZkResult result = e.getResult();
				
				// The client receives the successful result as a node event of the request's
				// finish type, and only then does the monitor move to WATCHING.
				ZkNodeEvent nodeEvent = new ZkNodeEvent(baseRequest.getFinishEventType(),
						baseRequest.getPath(), result.getData(), result.getStat());
				dispatchEvent(nodeEvent);
				moveState(WATCHING, "onRequestDone");
			// otherwise we must check for a reason of the error (and do some
			// recovery action if it's possible)
			} else {
				// A missing node is reported to the client and handled as a deletion. DELETED then
				// resends the request only if flag bit 1 is set.
				if (noSuchNodeException(e.getException())) {
					if (L.isDebugEnabled()) {
						L.debug("No such node for request: " + e.getRequest());
					}
					dispatchEvent(e);
					
					moveState(DELETED, "onRequestDone");
				} else {
					L.trace("Request failed.", e.getException());
					dispatchEvent(e);
					// Any other error is reported. A lost connection may come back, so the same
					// request is submitted again at once, staying in SENDING. Any other error would
					// come back the same way, so monitoring fails.
					if (e.getException() instanceof ZkNetworkException) {
						submit();
					} else {
						moveState(FAILED, "onRequestDone");
					}
				}
			}
		};
		
		protected synchronized void onDisconnect(ZkEvent e) {
			moveState(DISCONNECTED, "onDisconnect");
		};
		
		protected synchronized void onSessionExpired(ZkEvent e) {
			moveState(EXPIRED, "onSessionExpired");
		};
		
		protected synchronized void onStop() {
			moveState(FINISHED, "onStop");
		};
	};
	
	/**
	 * Each node change is passed to the client first, and then the request is sent again to read
	 * the node anew. A disconnect is ignored in this state.
	 */
	private final StateImpl WATCHING = new StateImpl(State.WATCHING) {
		protected synchronized void onNodeDeleted(ZkEvent e) {
			dispatchEvent(e);
			moveState(DELETED, "onNodeDeleted");
		};
		
		protected synchronized void onNodeCreated(ZkEvent e) {
			dispatchEvent(e);
			moveState(SENDING, "onNodeCreated");
		};
		
		protected synchronized void onNodeDataChanged(ZkEvent e) {
			dispatchEvent(e);
			moveState(SENDING, "onNodeDataChanged");
		};
		
		protected synchronized void onNodeChildrenChanged(ZkEvent e) {
			dispatchEvent(e);
			moveState(SENDING, "onNodeChildrenChanged");
		};
		
		protected synchronized void onSessionExpired(ZkEvent e) {
			moveState(EXPIRED, "onSessionExpired");
		};
		
		protected synchronized void onStop() {
			moveState(FINISHED, "onStop");
		};
	};
	
	private final StateImpl DELETED = new StateImpl(State.DELETED) {
		// Without flag bit 1, only stop() moves the monitor out of DELETED.
		protected synchronized void onEnterState() {
			// flag bit 1: resend the request to wait for the node's creation
			if ((owner.flags & 1) > 0) {
				moveState(SENDING, "onEnterState");
			}
		};
		
		protected synchronized void onStop() {
			moveState(FINISHED, "onStop");
		};
	};
	
	/**
	 * Reconnecting does not leave this state; only session expiry or stop() do.
	 */
	private final StateImpl DISCONNECTED = new StateImpl(State.DISCONNECTED) {
		protected synchronized void onSessionExpired(ZkEvent e) {
			moveState(EXPIRED, "onSessionExpired");
		};

		protected synchronized void onStop() {
			moveState(FINISHED, "onStop");
		};
	};
	
	private final StateImpl EXPIRED = new StateImpl(State.EXPIRED) {
		protected synchronized void onStop() {
			moveState(FINISHED, "onStop");
		};
	};
	
	private final StateImpl FAILED = new StateImpl(State.FAILED) {
		protected synchronized void onStop() {
			moveState(FINISHED, "onStop");
		};
	};
	
	/**
	 * FINISHED is terminal. Entering it removes the session listener.
	 */
	private final StateImpl FINISHED = new StateImpl(State.FINISHED) {
		protected synchronized void onEnterState() {onRootEnd();}
	};
		
	public ZkRequestMonitor(ZkSession session, ZkRequest request, ZkEventListener eventListener,
			String watcherName) {
		this(session, request, eventListener, watcherName, 0);
	}
		
	/**
	 * Flag bit 1 makes the monitor resend the request after the node turns out missing or deleted.
	 * Session, request, listener and watcher name must be non-null. Nothing is sent until start().
	 */
	public ZkRequestMonitor(ZkSession session, ZkRequest request, ZkEventListener eventListener,
			String watcherName, int flags)
	{
		if (session == null) throw new IllegalArgumentException("session");
		if (request == null) throw new IllegalArgumentException("request");
		if (eventListener == null) throw new IllegalArgumentException("eventListener");
		if (watcherName == null) throw new IllegalArgumentException("watcherName");
		
		this.session = session;
		this.request = request;
		this.flags = flags;
		
		this.clientListener = eventListener;
		this.watcherName = watcherName;
		
		sessionListener = new SessionEventListener(this);
		commandListener = new CommandEventListener(this);
		stateImpl = CREATED;
	}
	
	void onRootStart() {
		L.debug(fmsg("starting monitor..."));
		session.registerListener(sessionListener);
	}
	
	void onRootEnd() {
		L.debug(fmsg("stopping monitor..."));
		session.removeListener(sessionListener);
	}
	
	/**
	 * start(), stop() and every event take stateGuard before the state's own lock, so no two threads
	 * take the two in opposite orders, and each call reaches the current state.
	 */
	public void start() {
		synchronized (stateGuard) {
			stateImpl.onStart();
		}
	}
	
	public void stop() {
		synchronized (stateGuard) {
			stateImpl.onStop();
		}
	}
	
	public State getState() {
		
		return stateImpl.state;
	}
	
	private void submit() {
		session.executeAsync(request, commandListener);
	}
	
	/**
	 * An enter hook may itself call moveState, so transitions can nest. For example, entering
	 * DELETED with flag 1 moves on into SENDING, and that submits the request. The guard is
	 * reentrant, so the nested call proceeds on the same thread.
	 */
	private void moveState(StateImpl newState, String onEvent) {
		L.debug(fmsg("state transition {}->{} on {}"),
				stateImpl.state, newState.state.name(), onEvent);		
		synchronized (stateGuard) {
			stateImpl.onLeaveState();
			stateImpl = newState;
			stateImpl.onEnterState();
		}
	}
	
	/**
	 * A client listener exception is logged and swallowed, so the state transition that follows a
	 * dispatch still happens.
	 */
	private void dispatchEvent(ZkEvent e) {
		try {
			clientListener.notifyEvent(e);
		} catch (Exception ex) {
			L.error("Uncaught error during listener call.", ex);
		}
	}
	
	/**
	 * True only for a ZkException whose cause is a KeeperException with code NONODE. Of the other
	 * failures, SENDING retries only a lost connection.
	 */
	private boolean noSuchNodeException(Exception e) {
		return (e instanceof ZkException) && 
			(e.getCause() != null) &&
			(e.getCause() instanceof KeeperException) &&
			(((KeeperException)e.getCause()).code() == KeeperException.Code.NONODE);
	}
	
	private class SessionEventListener extends ZkEventListenerAdapter {

		ZkRequestMonitor monitor;
		
		SessionEventListener(ZkRequestMonitor monitor) {
			this.monitor = monitor;
		}
		
		@Override
		public void notifyEvent(ZkEvent e) {
			synchronized (stateGuard) {
				super.notifyEvent(e);
			}
		}
		
		/**
		 * Only Expired, SyncConnected, ConnectedReadOnly and Disconnected are acted on; any other
		 * keeper state is ignored.
		 */
		public void notifySessionEvent(ZkSessionEvent e) {
			if (e.getState() == Watcher.Event.KeeperState.Expired) {
				monitor.stateImpl.onSessionExpired(e);
				
			} else if ((e.getState() == Watcher.Event.KeeperState.SyncConnected) ||
					(e.getState() == Watcher.Event.KeeperState.ConnectedReadOnly))
			{
				monitor.stateImpl.onConnect(e);
				
			} else if (e.getState() == Watcher.Event.KeeperState.Disconnected) {
				monitor.stateImpl.onDisconnect(e);
			}
		}
	};
		
	/**
	 * This is the listener for each submitted request. It routes node events and the request
	 * outcome to the current state. Other event types reach dontCare, and that path forwards them
	 * to the client.
	 */
	private class CommandEventListener extends ZkEventListenerAdapter {
		
		ZkRequestMonitor monitor;
		
		CommandEventListener(ZkRequestMonitor monitor) {
			this.monitor = monitor;
		}
		
		@Override
		public void notifyEvent(ZkEvent e) {
			synchronized (stateGuard) {
				super.notifyEvent(e);
			}
		}
		
		public void notifyNodeChildrenChanged(ZkNodeEvent e) {
			monitor.stateImpl.onNodeChildrenChanged(e);
		}
		
		public void notifyNodeDeleted(ZkNodeEvent e) {
			monitor.stateImpl.onNodeDeleted(e);
		}
		
		public void notifyNodeCreated(ZkNodeEvent e) {
			monitor.stateImpl.onNodeCreated(e);
		}
		
		public void notifyNodeDataChanged(ZkNodeEvent e) {
			monitor.stateImpl.onNodeDataChanged(e);
		}
		
		@Override
		protected void dontCare(ZkEvent e) {
			monitor.stateImpl.onAnotherEvents(e);
		};
		
		public void notifyRequestFinished(ZkRequestEvent e) {
			monitor.stateImpl.onRequestDone(e);
		}
	};
	
	/**
	 * Prefixes log messages with the watcher name, e.g. "orders: starting monitor...".
	 */
	protected String fmsg(String msg) {
		return String.format("%s: %s", watcherName, msg);
	}

}
