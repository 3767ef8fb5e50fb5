/*
 * Keeps a live mirror of a ZooKeeper subtree: it waits for the root node to exist, then gives each
 * node a data monitor and a children monitor, and adds or stops monitors as children appear and
 * vanish. Events from the monitors pass through the listener classes at the bottom into the state
 * handler. Each event given to the node listener's notifyEvent is also forwarded to the client
 * listener. A small state machine, swapped by moveState, decides which events act on the tree, and
 * all handler calls run under stateGuard. start leaves CREATED, and stop tears every monitor down.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkNodeExistsRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subtree monitor implementation.
 */
public class ZkTreeMonitor implements ZkMonitor {
	public final static String COPYRIGHT = "\n\n" +
	      "Licensed Materials - Property of Sample Vendor\n" +
	      "5737-B16\n" +
	      "© Copyright Sample Vendor 2003, 2016.\n" +
	      "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	      "restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";
	
 	/**
 	 * Static, so the static nested children listener can log through it too.
 	 */
 	private static final Logger L = LoggerFactory.getLogger(ZkTreeMonitor.class);
	
	/**
	 * One lock shared by the guarded handler, moveState and stop; every state handler call, and so
	 * every change to nodes made by an event, runs while holding it.
	 */
	private final Object stateGuard = new Object();
	
	/**
	 * getStateName returns the same text as the constant's own name.
	 */
	public static enum State {
		CREATED("CREATED"),
		SENDING_EXISTS("SENDING_EXISTS"),
		WAIT_EXISTS_REQUEST("WAIT_EXISTS_REQUEST"),
		WAIT_CREATE("WAIT_CREATE"),
		WAIT_CHANGE("WAIT_CHANGE"),
		FINISHED("FINISHED"),
		;
		
		private String name;
		
		public String getStateName() {
			return name;
		}
		
		private State(String name) {
			this.name = name;
		}
	}

	
	
	
	/**
	 * State handler interface
	 */
	private interface IStateHandler {
		
		State getState();
		
		/**
		 * onLeaveState runs before the handler is swapped and onEnterState after it, both inside
		 * moveState.
		 */
		void onLeaveState();
		
		void onEnterState();
		
		/**
		 * onStart comes from start(); the root events come from the exists monitor; the rest come
		 * from the per-node monitors.
		 */
		void onStart();
		
		void onRootNodeAvailable(boolean exists);
		
		void onRootNodeDeleted();
		
		void onRootNodeCreated();
		
		void onNodeDeleted(String path);
		
		void onChildrenChanged(String path, List<String> children);
		
		void onNodeCreated(String path);
		
		void onDataChanged(String path);
		
	}
	
	/**
	 * Guarded state handler. Synchronize access on state
	 * change procedure. <br/>
	 * 
	 * E.g. call sequence:
	 * 
	 * 1. event node data change
	 * 2. method call onDataChange
	 * 3. state transition method call
	 */
	private class GuardedStateHandler implements IStateHandler {
		
		/**
		 * Handler of the current state; replaced only by moveState.
		 */
		IStateHandler sh;
		
		/**
		 * Bound to the outer lock, so this wrapper and moveState synchronize on one object.
		 */
		Object stateGuard = ZkTreeMonitor.this.stateGuard;
		
		public GuardedStateHandler(IStateHandler sh) {
			this.sh = sh;
		}
		
		/**
		 * Takes no lock itself; its one caller, moveState, already holds stateGuard.
		 */
		public void setStateHandler(IStateHandler sh) {
			this.sh = sh;
		}

		@Override
		public State getState() {
			// Every delegate call takes stateGuard, so an event and a transition never interleave;
			// the lock is reentrant, so a handler that calls moveState keeps holding it.
			synchronized(stateGuard) {
				return sh.getState();
			}
		}
		
		@Override
		public void onLeaveState() {
			synchronized (stateGuard) {
				sh.onLeaveState();	
			}
		}
		
		@Override
		public void onEnterState() {
			synchronized (stateGuard) {
				sh.onEnterState();	
			}
		}
		
		@Override
		public void onStart() {
			synchronized (stateGuard) {
				sh.onStart();
			}
		}
		
		@Override
		public void onRootNodeAvailable(boolean exists) {
			synchronized(stateGuard) {
				sh.onRootNodeAvailable(exists);
			}
		}

		
		@Override
		public void onRootNodeDeleted() {
			synchronized(stateGuard) {
				sh.onRootNodeDeleted();
			}
		}

		
		@Override
		public void onRootNodeCreated() {
			synchronized(stateGuard) {
				sh.onRootNodeCreated();
			}
		}
		
		@Override
		public void onNodeDeleted(String path) {
			synchronized(stateGuard) {
				sh.onNodeDeleted(path);
			}
		}

		@Override
		public void onChildrenChanged(String path, List<String> children) {
			synchronized (stateGuard) {
				sh.onChildrenChanged(path, children);
			}
		}

		@Override
		public void onNodeCreated(String path) {
			synchronized(stateGuard) {
				sh.onNodeCreated(path);
			}
		}

		@Override
		public void onDataChanged(String path) {
			synchronized(stateGuard) {
				sh.onDataChanged(path);
			}
		}
	}
	
	/**
	 * State handler implmentation
	 */
	private class StateHandler implements IStateHandler {
		
		ZkTreeMonitor m = ZkTreeMonitor.this;

		State state;
		
		public StateHandler(State state) {
			this.state = state;
		}
		
		@Override
		public State getState() {
			return state;
		}
		
		/**
		 * No state does work on leaving; only SENDING_EXISTS and WAIT_CHANGE act on entering.
		 */
		@Override
		public void onLeaveState() {
		}
		
		@Override
		public void onEnterState() {
		}
		
		/**
		 * Each default logs the event as ignored. Each state below overrides only the events it
		 * reacts to, so onDataChanged, for one, is ignored in every state, while the client still
		 * gets the event through dispatchEvent.
		 */
		@Override
		public void onStart() {
			logInvalidEvent("onStart");
		}
		
		@Override
		public void onRootNodeAvailable(boolean exists) {
			logInvalidEvent("onRootNodeAvailable");
		}
		
		@Override
		public void onRootNodeDeleted() {
			logInvalidEvent("onRootDeleted");
		}

		
		@Override
		public void onRootNodeCreated() {
			logInvalidEvent("onRootCreated");
		}
		
		@Override
		public void onNodeDeleted(String path) {
			logInvalidEvent("onNodeDeleted");
		}
		
		@Override
		public void onChildrenChanged(String path, List<String> children) {
			logInvalidEvent("onChildrenChanged");
		}
		
		
		@Override
		public void onNodeCreated(String path) {
			logInvalidEvent("onNodeCreated");
		}
		
		@Override
		public void onDataChanged(String path) {
			logInvalidEvent("onDataChanged");
		}
		
		protected void logInvalidEvent(String event) {
			L.debug(fmsg("State {}: unhandled / ignored event {}"), state, event);
		}
	};
	
	/**
	 * Monitor created, not start.
	 */
	private final IStateHandler CREATED = new StateHandler(State.CREATED) {
		
		// Only this state reacts to onStart, so start moves the machine forward from CREATED and
		// nowhere else.
		public void onStart() {
			moveState(SENDING_EXISTS, "onStart");
		}
	};

	/**
	 * Transient state: entering it starts the root exists request and moves on at once, inside the
	 * first moveState call.
	 */
	private final IStateHandler SENDING_EXISTS = new StateHandler(State.SENDING_EXISTS) {
		
		/**
		 * Enter state, start async. exists request
		 * and wait for reply.
		 */
		@Override
		public void onEnterState() {
			// A reply delivered on another thread blocks on stateGuard, which is held here, until
			// the state is WAIT_EXISTS_REQUEST.
			startWaitForRoot();
			moveState(WAIT_EXISTS_REQUEST, "onEnterState");
		}
	};
	
	
	private final IStateHandler WAIT_EXISTS_REQUEST = new StateHandler(State.WAIT_EXISTS_REQUEST) {
		
		@Override
		public void onRootNodeAvailable(boolean exists) {
			// exists is true when the exists reply carried a non-null stat.
			if (exists) {
				moveState(WAIT_CHANGE, "notifyNodeStatAvailable");
			} else {
				moveState(WAIT_CREATE, "notifyNodeStatAvailable");
			}
		}
	};
	
	
	private final IStateHandler WAIT_CHANGE = new StateHandler(State.WAIT_CHANGE) {
		
		@Override
		public void onEnterState() {
			// Calls the outer onRootNodeCreated, which starts the root's monitors, on both paths
			// into this state: root found by the exists reply or created later.
			m.onRootNodeCreated();
		}

		@Override
		public void onRootNodeDeleted() {
			// The root's monitors are stopped and replaced before the move, so a later WAIT_CREATE
			// to WAIT_CHANGE pass starts fresh ones.
			m.onRootNodeDeleted();
			moveState(WAIT_CREATE, "onNodeDeleted");
		}

		
		@Override
		public void onNodeDeleted(String path) {
			// Node create and delete only log; removals are driven by the parent's children list
			// instead.
			m.onNodeDeleted(path);
		}
		
		@Override
		public void onNodeCreated(String path) {
			m.onNodeCreated(path);
		}
		
		@Override
		public void onChildrenChanged(String path, List<String> children) {
			// Children lists change the tree only in this state; in the others they are logged and
			// dropped.
			m.onChildrenChanged(path, children);
		}
	};

	
	private final IStateHandler WAIT_CREATE = new StateHandler(State.WAIT_CREATE) {
		
		@Override
		public void onRootNodeCreated() {
			// Entering WAIT_CHANGE again restarts the root node's monitors through its
			// onEnterState.
			moveState(WAIT_CHANGE, "onRootNodeCreated");
		}
	};

	
	private class Node {

		/**
		 * Full path, also this node's key in nodes.
		 */
		String path;
		
		/**
		 * Depth below the root, the root being 0; compared with maxLevel in createNode.
		 */
		int level;
		
		/**
		 * Child names as last seen, not full paths; joined with path they give each child's key.
		 */
		List<String> children = new LinkedList<>();

		ZkMonitor dataMonitor;
		
		/**
		 * Null for nodes deeper than maxLevel allows, so their children are not tracked.
		 */
		ZkMonitor childrenMonitor;
		
		public Node(int level, String path, ZkMonitor dataMonitor, ZkMonitor childrenMonitor) {
			this.level = level;
			this.path = path;
			this.dataMonitor = dataMonitor;
			this.childrenMonitor = childrenMonitor;
		}
		
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder("[");
			b.append("path: "); b.append(path);
			b.append("]");
			return b.toString();
		}
	}

	
	/**
	 * Every watched node by full path, root included.
	 */
	private Map<String, Node> nodes = new HashMap<>();
	
	/**
	 * Starts in CREATED; the wrapper stays, only its delegate changes.
	 */
	private GuardedStateHandler stateHandler = new GuardedStateHandler(CREATED);
	
	/**
	 * ZooKeeper session
	 */
	private ZkSession session;
	
	/**
	 * Tree watcher name. For logging.
	 */
	private String watcherName;
	
	/**
	 * Listener provided by watcher client.
	 */
	private ZkEventListener clientListener;
	
	/**
	 * Root node path.
	 */
	private String rootPath;
	
	/**
	 * Root node
	 */
	private Node rootNode;

	
	/**
	 * Entry event listener.<p/>
	 * 
	 * Listeners to data and children changes. 
	 */
	private ZkEventListener dataListener = new NodeEventListener(this);

	
	/**
	 * Wraps dataListener, so children monitors feed the same handler path after the type filter.
	 */
	private ZkEventListener childrenListener = new ChildrenEventListener(dataListener);
	
	/**
	 * Reports the root's existence, creation and deletion to RootNodeEventListener.
	 */
	private ZkRequestMonitor rootExistsMonitor;
	
	/**
	 * Null means no depth limit.
	 */
	private Integer maxLevel;
	
	/**
	 * Create zookeeper monitor. <p/>
	 * 
	 * Monitor name is used only for logging purposes.
	 *  
	 * @param session client session
	 * @param nodePath path to root node
	 * @param eventListener event listener
	 * @param watcherName monitor name
	 */
	public ZkTreeMonitor(ZkSession session, String nodePath, ZkEventListener eventListener, String watcherName) {
		this(session, nodePath, eventListener, watcherName, null);
	}

	/**
	 * Create zookeeper monitor. <p/>
	 * 
	 * Monitor name is used only for logging purposes.
	 *  
	 * @param session client session
	 * @param nodePath path to root node
	 * @param eventListener event listener
	 * @param watcherName monitor name
	 * @param maxLevel watch maxLevel facility
	 */
	public ZkTreeMonitor(ZkSession session, String nodePath, ZkEventListener eventListener, String watcherName, Integer maxLevel) {
		// Each required argument is checked; maxLevel alone may be null.
		if (session == null) {
			throw new IllegalArgumentException("session");
		}
		if (nodePath == null) {
			throw new IllegalArgumentException("nodePath");
		}
		if (eventListener == null) {
			throw new IllegalArgumentException("eventListener");
		}
		if (watcherName == null) {
			throw new IllegalArgumentException("watcherName");
		}
		
		this.session = session;
		this.watcherName = watcherName;
		
		this.clientListener = eventListener;
		this.rootPath = nodePath;
		
		this.maxLevel = maxLevel;
		
		// Created here but started only on entering SENDING_EXISTS. Flag 1 makes it wait for the root
		// to be created again after it is deleted.
		rootExistsMonitor = new ZkRequestMonitor(this.session, new ZkNodeExistsRequest(this.rootPath), new RootNodeEventListener(this), rootPath, 1);
	}
	
	public void start() {
		// The root Node is made and registered before onStart so WAIT_CHANGE can start its
		// monitors; those start only once the root is known to exist.
		rootNode = createRootNode();
		nodes.put(rootNode.path, rootNode);
		stateHandler.onStart();
	}
	
	public void stop() {
		// Every node is stopped even if one fails. The root exists monitor is stopped last. The
		// nodes are copied under stateGuard, which a children event holds while it changes them,
		// and stopped outside it, as a monitor holds its own lock while it passes an event here.
		List<Node> stopping;
		synchronized (stateGuard) {
			stopping = new LinkedList<>(nodes.values());
		}
		for (Node n : stopping) {
			try {
				stopNode(n);
			} catch (Exception ex) {
				L.error("Can't stop node: " + n, ex);
			}
		}
		try {
			stopWaitForRoot();
		} catch (Exception ex) {
			L.error("Unexpected error.", ex);
		}
	}

	/**
	 * Reconciles a node's stored child names with a fresh list. The old names are copied first, so
	 * children added below aren't taken for removed ones. E.g. stored [a, b], list [b, c]: c gets
	 * a Node, is registered and started; then {a, b} minus [b, c] leaves {a}, whose monitors are
	 * stopped. Runs only in WAIT_CHANGE, under stateGuard.
	 */
	void onChildrenChanged(String parentPath, List<String> children) {
		HashSet<String> initialNodes = new HashSet<>();
		Node parentNode = nodes.get(parentPath);
		initialNodes.addAll(parentNode.children);
		
		for (String child : children) {
			String fullPath = ZkPath.join(parentPath, child);

			// Checking the live list, which grows in this loop, also skips a name repeated within
			// children.
			if (!parentNode.children.contains(child)) {
				L.debug(String.format("Node %s: new child: %s", parentPath, child));
				
				Node childNode = createNode(parentNode, fullPath); 
				parentNode.children.add(child);
				
				nodes.put(fullPath, childNode);
				
				
				startNode(childNode);
				
			}
		}
		
		// removed childs
		initialNodes.removeAll(children);
		for (String child : initialNodes) {
			String fullPath = ZkPath.join(parentPath, child);
			L.debug(String.format("Node %s: child removed: %s", parentPath, child));
			parentNode.children.remove(child);
			Node node = nodes.remove(fullPath);
			// A removed name with no entry is logged and skipped rather than stopped.
			if (node == null) {
				L.debug("Node not found: " + fullPath);
				continue;
			}
			destroyNode(node);
		}
	}
	
	/**
	 * Only logged; the tree changes through children lists.
	 */
	void onNodeDeleted(String node) {
		L.debug(String.format("Node %s: deleted", node));
	}

	void onNodeCreated(String node) {
		L.debug(String.format("Node %s: create", node));
	}

	/**
	 * Called from WAIT_CHANGE's onEnterState.
	 */
	void onRootNodeCreated() {
		startNode(rootNode);
	}
	
	void onRootNodeDeleted() {
		stopNode(rootNode);
		// Stopped monitors can't start again, so the root gets new ones for its next creation.
		rootNode = createRootNode();
		nodes.put(rootNode.path, rootNode);
	}
	
	
	/**
	 * The root is level 0 and always gets a children monitor, whatever maxLevel is.
	 */
	private Node createRootNode() {
		ZkMonitor dataMonitor = new ZkRequestMonitor(session, new ZkGetDataRequest(rootPath), dataListener, rootPath);
		ZkMonitor childrenMonitor = new ZkRequestMonitor(session, new ZkGetChildrenRequest(rootPath), childrenListener, rootPath);
		return new Node(0, rootPath, dataMonitor, childrenMonitor);
	}
	
	
	private void startWaitForRoot() {
		rootExistsMonitor.start();
	}
	
	
	private void stopWaitForRoot() {
		rootExistsMonitor.stop();
	}
	
	
	private void startNode(Node node) {
		node.dataMonitor.start();
		// Nodes past the depth limit have no children monitor to start.
		if (node.childrenMonitor != null) {
			node.childrenMonitor.start();
		}
	}
	
	private void destroyNode(Node node) {
		stopNode(node);
	}
	
	
	private void stopNode(Node node) {
		// Each monitor is stopped on its own, so a failing data monitor still lets the children
		// monitor stop; failures are logged without the exception.
		try {
			node.dataMonitor.stop();
		} catch (Exception ex) {
			L.error("Can't stop data monitor for " + node.path);
		}
		if (node.childrenMonitor != null) {
			try {
				node.childrenMonitor.stop();
			} catch (Exception ex) {
				L.error("Can't stop children monitor for " + node.path);
			}
		}
	}
	
	
	private Node createNode(Node parent, String path) {
		ZkMonitor childrenMonitor = null;
		ZkMonitor dataMonitor = new ZkRequestMonitor(session, new ZkGetDataRequest(path), dataListener, path);
		// A child gets a children monitor only while its parent's level is below maxLevel. With
		// maxLevel 1: root (0) children at level 1 get one since 0 < 1; their children at level 2
		// don't since 1 < 1 is false, so they are watched for data only.
		if (maxLevel == null || parent.level < maxLevel) {
			childrenMonitor = new ZkRequestMonitor(session, new ZkGetChildrenRequest(path), childrenListener, path);
		}
		return new Node(parent.level + 1, path, dataMonitor, childrenMonitor);
	}
	
	private void dispatchEvent(ZkEvent e) {
		// Exceptions from the client listener are logged and swallowed so they don't reach the
		// monitor that delivered the event.
		try {
			clientListener.notifyEvent(e);
		} catch (Exception ex) {
			L.error("Uncaught error during listener call.", ex);
		}
	}
	
	/**
	 * Format message with watcher name.
	 * 
	 * @param msg logger msg.
	 * @return formatted messages
	 */
	protected String fmsg(String msg) {
		// The result is then used as an SLF4J pattern, so its {} placeholders still take the log
		// arguments.
		return String.format("%s: %s", watcherName, msg);
	}
	
	
	/**
	 * Set state handler for object state. Synchronize state 
	 * access with state id guards.
	 * 
	 * @param newState new state handler
	 * @param onEvent event causing the transition
	 */
	private void moveState(IStateHandler newState, String onEvent) {
		// Logged before taking the lock, so the reported previous state can already be stale under
		// concurrent events.
		L.debug(fmsg("state transition {}->{} on {}"), stateHandler.getState(), newState.getState().name(), onEvent);

		// Leave, swap and enter run as one step; an onEnterState that calls moveState again, as
		// SENDING_EXISTS does, nests inside since the lock is reentrant.
		synchronized (stateGuard) {
			stateHandler.onLeaveState();
			stateHandler.setStateHandler(newState);
			stateHandler.onEnterState();
		}
	}
	
	
	private class RootNodeEventListener extends ZkEventListenerAdapter {
		
		ZkTreeMonitor m;
		
		RootNodeEventListener(ZkTreeMonitor m) {
			this.m = m;
		}
		
		@Override
		public void notifyNodeStatAvailable(ZkNodeEvent e) {
			// A null stat in the exists reply means the root is absent.
			m.stateHandler.onRootNodeAvailable(e.getStat() != null);
		}
		
		@Override
		public void notifyNodeCreated(ZkNodeEvent e) {
			m.stateHandler.onRootNodeCreated();
		}
		
		@Override
		public void notifyNodeDeleted(ZkNodeEvent e) {
			m.stateHandler.onRootNodeDeleted();
		}
	}
	
	private class NodeEventListener extends ZkEventListenerAdapter {
		
		ZkTreeMonitor m;
		
		NodeEventListener(ZkTreeMonitor m) {
			this.m = m;
		}
		
		@Override
		public void notifyChildrenAvailable(ZkNodeEvent e) {
			// The event data is taken as the list of child names.
			m.stateHandler.onChildrenChanged(e.getPath(), (List) e.getData());
		}

		@Override
		public void notifyNodeDataAvailable(ZkNodeEvent e) {
			m.stateHandler.onDataChanged(e.getPath());
		}

		@Override
		public void notifyNodeDeleted(ZkNodeEvent e) {
			m.stateHandler.onNodeDeleted(e.getPath());
		}

		@Override
		public void notifyNodeCreated(ZkNodeEvent e) {
			m.stateHandler.onNodeCreated(e.getPath());
		}

		@Override
		public void notifyEvent(ZkEvent e) {
			// The adapter's handling runs first, then the same event reaches the client listener.
			super.notifyEvent(e);
			m.dispatchEvent(e);
		}
	}
	
	/**
	 * Passes every event on unchanged; subclasses filter.
	 */
	private static class EventInterceptor implements ZkEventListener {
		ZkEventListener target;
		
		EventInterceptor(ZkEventListener target) {
			this.target = target;
		}
		
		@Override
		public void notifyEvent(ZkEvent event) {
			target.notifyEvent(event);
		}
	}

	
	private static class ChildrenEventListener extends EventInterceptor {
		
		ChildrenEventListener(ZkEventListener target) {
			super(target);
		}
		
		public void notifyEvent(ZkEvent event) {
			ZkEventType t = event.getType();
			// Only the two children event types pass on to the node listener; any other event from
			// a children monitor is dropped with a trace log.
			if (t != ZkEventType.NodeChildrenChanged && t != ZkEventType.NodeChildrenAvailable) {
				L.trace("Children listener: event discarded: " + event);
				return;
			}
			target.notifyEvent(event);
		}
	}
}
