/*
 * Wraps a ZooKeeper client in a reference-counted session whose lifecycle runs from Created
 * through Initialized, and possibly Expired, to Closing and Finished, with every transition made
 * under stateGuard. Callers must set the request executor, then call initialize, before submitting
 * work, and must call uninitialize when done. Each request or request list becomes a RequestInfo
 * that carries a RequestFuture, and the RequestExecutor runs it as a RequestRunnable. runRequest
 * creates the client lazily through ensureSession and runs the work in one of three ways:
 * serially, as one multi transaction, or through asynchronous callbacks. A failure passes through
 * handleException, which by policy either puts the request back after a delay or completes the
 * future with the error. Client watcher events are wrapped so that logging carries a per-session
 * MDC value, and they are delivered on one listener thread to the session's listeners and the
 * factory's listeners.
 */
package com.ez.keeper.client.session;

import com.ez.keeper.client.StateUtils;
import com.ez.keeper.client.ZkDefaultSessionFactory;
import com.ez.keeper.client.ZkEvent;
import com.ez.keeper.client.ZkEventListener;
import com.ez.keeper.client.ZkEvents;
import com.ez.keeper.client.ZkException;
import com.ez.keeper.client.ZkMonitor;
import com.ez.keeper.client.ZkNetworkException;
import com.ez.keeper.client.ZkRequestEvent;
import com.ez.keeper.client.ZkRequestMonitor;
import com.ez.keeper.client.ZkSessionConfiguration;
import com.ez.keeper.client.ZkSessionExpiredException;
import com.ez.keeper.client.ZkSessionImpl;
import com.ez.keeper.client.ZkTreeMonitor;
import com.ez.keeper.client.log4j.Loggers;
import com.ez.keeper.client.log4j.MDCLoggingProxy;
import com.ez.keeper.client.policy.ZkSessionPolicy;
import com.ez.keeper.client.request.ZkAsyncRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;
import com.ez.keeper.client.request.ZkTransactionalRequest;
import com.ez.keeper.client.state.SessionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.configuration.Configuration;
import org.apache.zookeeper.ClientCnxnSocketNetty;
import org.apache.zookeeper.Op;
import org.apache.zookeeper.OpResult;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;

public class ZkDefaultSession implements ZkSessionImpl {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n0000-A00\n\u00a9 Copyright Example Corp. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    /**
     * Transitions: initialize moves Created to Initialized even when the first connect fails.
     * handleException moves Initialized to Expired when expiry is reported and the policy does not
     * reconnect. uninitialize moves Initialized or Expired to Closing and then to Finished. Public
     * methods check the state through StateUtils before acting.
     */
    private static enum State {
        Created,        // session state created
        Initialized,    // session initialized        
        Expired,        // session state expired
        /**
         * Set only while uninitialize tears down. Request submission and increaseReference accept
         * only Initialized, so no new work is taken from this point on.
         */
        Closing,
        /**
         * Once Finished, the event handlers log arriving events and drop them.
         */
        Finished
    }

    private static final Logger L = Loggers.getLogger(ZkDefaultSession.class);
    /**
     * Key under which the session label is put into the logging MDC for watcher callbacks and
     * listener deliveries.
     */
    public static final String MDC_KEY = "ezkid";
    /**
     * Passed to the logging proxies in place of a fixed string. Its toString reads mdcContextValue
     * at call time, so a proxy created before a reconnect still sees the label for the newest
     * session id.
     */
    private MDCContextValue mdcContextProvider;
    /**
     * Volatile because MDCContextValue reads it without holding stateGuard. setSessionInfo builds
     * it as name, colon and hex session id, so name "main" with id 255 gives "main:0xff".
     */
    private volatile String mdcContextValue;
    /**
     * Starts at 1 for the creator and changes only under stateGuard. decreaseReference refuses to
     * take it below zero.
     */
    private int referenceCount;
    private final String name;
    /**
     * Null until the first successful connect and again after destroySession. ensureSession
     * rebuilds it on the next request, and readers must hold stateGuard.
     */
    private ZooKeeper zk;
    /**
     * Zero until a client has been created. setSessionInfo refreshes it, together with the
     * password, on creation and on every connect event.
     */
    private long sessionId;
    private byte[] password;
    private Configuration conf;
    /**
     * A single-thread executor, so listener notifications run one at a time in the order they are
     * posted. It is null before initialize and after uninitialize.
     */
    private ExecutorService listenerExecutor;
    /**
     * Must be set through setRequestExecutor before initialize, because initialize calls start on
     * it without checking for null.
     */
    private RequestExecutor requestExecutor;
    /**
     * Guarded by its own monitor. Where both locks are taken, stateGuard is taken first.
     */
    private Set<ZkEventListener> eventListeners;
    private State state = State.Created;
    /**
     * Guards state and the fields that change with it. The state itself can't be the lock, since
     * it is a different, shared enum constant after each change.
     */
    private final Object stateGuard = new Object();
    /**
     * May be null. getAllEventListenersCopy then delivers global events to the session's own
     * listeners only.
     */
    private ZkDefaultSessionFactory factory;
    /**
     * Decides whether an expired session is rebuilt and whether network failures are retried; see
     * handleException.
     */
    private ZkSessionPolicy policy;

    /**
     * Only stores its arguments. The state stays Created, and no client or executor exists until
     * setRequestExecutor and initialize have been called.
     */
    public ZkDefaultSession(String name, ZkDefaultSessionFactory factory, ZkSessionPolicy policy,
            Configuration conf) {
        this.conf = conf;
        this.factory = factory;
        this.eventListeners = new HashSet<ZkEventListener>();
        this.name = name;
        this.policy = policy;
        this.referenceCount = 1;
        this.mdcContextProvider = new MDCContextValue();                       
    }

    /**
     * Returns the provider object, not the string, so any consumer that converts it at use time
     * gets the label current at that moment.
     */
    public Object getMDCContextValue() {
        return mdcContextProvider;
    }    
    
    @Override
    public Configuration getConfiguration() {
        return conf;
    }

    /**
     * @see com.ez.keeper.client.ZkSession#registerListener(com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public void registerListener(ZkEventListener eventListener) {
        // Accepted in any state. Only events posted after this point reach the new listener.
        synchronized (eventListeners) {
            eventListeners.add(eventListener);
        }
    }

    @Override
    public SessionState registerListenerAndGetState(ZkEventListener eventListener) {
        // This local shadows the field, and it holds the public SessionState rather than the
        // internal enum.
        SessionState state;
        
        // Held across both the state read and the add, so no global event, which is also posted
        // under stateGuard, can be snapshotted for delivery in between.
        synchronized (stateGuard) {
            // With no client, as after a failed first connect or an expiry, a live session is
            // still connecting and any other is closed.
            ZooKeeper.States zks = this.zk != null ? this.zk.getState()
                    : this.state == State.Initialized ? ZooKeeper.States.CONNECTING : ZooKeeper.States.CLOSED;
            
            // A connected client maps to Connected, an alive client that is still connecting maps
            // to Disconnected, and anything else maps to Closed.
            if (zks.isConnected()) {
                state = SessionState.Connected;
            } else if (zks.isAlive()) {
                state = SessionState.Disconnected;
            } else {
                state = SessionState.Closed;
            }
            
            synchronized (eventListeners) {
                eventListeners.add(eventListener);
            }
        }
        
        return state;
    }

    /**
     * @see com.ez.keeper.client.ZkSession#removeListener(com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public void removeListener(ZkEventListener eventListener) {
        synchronized (eventListeners) {
            eventListeners.remove(eventListener);
        }
    }

    /**
     * @see com.ez.keeper.client.ZkSession#executeList(java.util.List, com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public List<ZkResult> executeList(List<ZkRequest> requestsList, ZkEventListener l) {
        // Every element must be a ZkAsyncRequest. A mixed list is rejected before anything is
        // submitted, and results come back in the order of the list.
        int type = RequestInfo.TYPE_ASYNC;

        for (ZkRequest re : requestsList) {
            if (!(re instanceof ZkAsyncRequest)) {
                throw new IllegalArgumentException("Request not instance of " + ZkAsyncRequest.class);
            }
        }

        // Blocks the caller until every request in the list has completed.
        return doExecute(type, requestsList, l);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#executeList(java.util.List)
     */
    @Override
    public List<ZkResult> executeList(List<ZkRequest> requestsList) {
        return executeList(requestsList, null);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#execute(com.ez.keeper.client.request.ZkRequest)
     */
    @Override
    public ZkResult execute(ZkRequest request) {
        return execute(request, null);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#execute(com.ez.keeper.client.request.ZkRequest,
     * com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public ZkResult execute(ZkRequest request, ZkEventListener listener) {
        // A single asynchronous-capable request still goes through the callback path. Any other
        // request runs synchronously on the executor thread.
        int type = RequestInfo.TYPE_ASYNC;

        if (!(request instanceof ZkAsyncRequest)) {
            type = RequestInfo.TYPE_SERIAL;
        }

        List<ZkResult> reList = doExecute(type, Collections.singletonList(request), listener);

        // Index 0 is present because both execution paths produce one result per request.
        return reList.get(0);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#execute(java.util.List, com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public List<ZkResult> execute(List<ZkRequest> requestsList, ZkEventListener l) {
        // Checked again in the RequestInfo constructor. The whole list is committed as one multi
        // call, and one result per request comes back.
        for (ZkRequest re : requestsList) {
            if (!(re instanceof ZkTransactionalRequest)) {
                throw new IllegalArgumentException(re + " not instance of " + ZkTransactionalRequest.class);
            }
        }
        return doExecute(RequestInfo.TYPE_TRANS, requestsList, l);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#execute(java.util.List)
     */
    @Override
    public List<ZkResult> execute(List<ZkRequest> requestsList) {
        // Same check as the overload above, with no listener and therefore no watcher.
        for (ZkRequest re : requestsList) {
            if (!(re instanceof ZkTransactionalRequest)) {
                throw new IllegalArgumentException(re + " not instance of " + ZkTransactionalRequest.class);
            }
        }
        return doExecute(RequestInfo.TYPE_TRANS, requestsList, null);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#executeAsync(com.ez.keeper.client.request.ZkRequest,
     * com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public Future<ZkResult> executeAsync(ZkRequest request, final ZkEventListener listener) {
        // Returns at once. The future completes when the request finishes, and the listener
        // receives both watcher events and a request-finished event.
        RequestFuture future;
        RequestInfo ri;
        Watcher w = null;

        if (request == null) {
            throw new IllegalArgumentException("request");
        }

        synchronized (stateGuard) {
            // Throws unless Initialized, so an expired or closed session refuses new asynchronous
            // work.
            StateUtils.assertTrue(state, State.Initialized);

            if (listener != null) {
                // The watcher is wrapped by createWatcherProxy, so its callback logs with the
                // session label.
                w = createWatcherProxy(new Watcher() {
                    public void process(WatchedEvent event) {
                        onLocalEvent(event, listener);
                    }
                });
            }

            future = new RequestFuture();

            int requestType = request instanceof ZkAsyncRequest ? RequestInfo.TYPE_ASYNC
                    : RequestInfo.TYPE_SERIAL;

            if (requestType == RequestInfo.TYPE_SERIAL) {
                L.debug(String.format("Request %s in serial mode.", request));
            }

            // Unlike doExecute, this path passes the listener as rl, so onRequestFinished also
            // posts the request's result to it.
            ri = new RequestInfo(requestType, Collections.singletonList(request), w, future, listener);
            // Submitting inside the lock means any request accepted here was accepted before
            // uninitialize moved the state to Closing.
            requestExecutor.submit(new RequestRunnable(ri));
            if (L.isDebugEnabled()) {
                L.debug("Request submitted: " + request);
            }

        }

        return future;
    }

    /**
     * @see com.ez.keeper.client.ZkSession#watch(com.ez.keeper.client.request.ZkRequest,
     * com.ez.keeper.client.ZkEventListener, java.lang.String)
     */
    @Override
    public ZkMonitor watch(ZkRequest request, ZkEventListener l, String watcherName) {
        // Flags of 0 select the monitor's defaults.
        return watch(request, l, watcherName, 0);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#watch(com.ez.keeper.client.request.ZkRequest,
     * com.ez.keeper.client.ZkEventListener, java.lang.String, int)
     */
    @Override
    public ZkMonitor watch(ZkRequest request, ZkEventListener l, String watcherName, int flags) {
        ZkMonitor m;
        // The monitor receives this session and is started before it is returned, so the caller
        // gets a running monitor.
        m = new ZkRequestMonitor(this, request, l, watcherName, flags);
        m.start();
        return m;
    }

    /**
     * @see com.ez.keeper.client.ZkSession#watch(java.lang.String, com.ez.keeper.client.ZkEventListener,
     * java.lang.String)
     */
    @Override
    public ZkMonitor watch(String nodePath, ZkEventListener l, String watcherName) {
        // The cast selects the tree overload, which passes a null maxLevel.
        return watch(nodePath, l, watcherName, (Integer) null);
    }

    /**
     * @see com.ez.keeper.client.ZkSession#watch(java.lang.String, com.ez.keeper.client.ZkEventListener,
     * java.lang.String, java.lang.Integer)
     */
    @Override
    public ZkMonitor watch(String nodePath, ZkEventListener l, String watcherName, Integer maxLevel) {
        ZkMonitor m;
        m = new ZkTreeMonitor(this, nodePath, l, watcherName, maxLevel);
        m.start();
        return m;
    }

    /**
     * @see com.ez.keeper.client.ZkSession#postUserEvent(com.ez.keeper.client.ZkEvent,
     * com.ez.keeper.client.ZkEventListener)
     */
    @Override
    public void postUserEvent(ZkEvent zkEvent, ZkEventListener l) {
        // Allowed in every state except Created. After uninitialize, postEvent finds no executor
        // and drops the event with a warning.
        synchronized (stateGuard) {
            StateUtils.assertFalse(state, State.Created);
            onUserEvent(zkEvent, new ZkEventListener[] { l });
        }
    }

    /**
     * Returns session id. Call only if session already initialized.
     * 
     * @return Sessin id.
     * @see com.ez.keeper.client.ZkSession#getSessionId()
     */
    @Override
    public long getSessionId() {
        long sessionId;
        synchronized (stateGuard) {
            // Throws before initialize. If the first connect failed, this stays 0 until a client
            // is created.
            StateUtils.assertFalse(state, State.Created);
            sessionId = this.sessionId;
        }
        return sessionId;
    }

    /**
     * Returns session password.
     * 
     * @return Session password.
     */
    @Override
    public byte[] getSessionPasswd() {
        byte[] password;
        synchronized (stateGuard) {
            StateUtils.assertFalse(state, State.Created);
            // Returns the stored array as it is, without copying it.
            password = this.password;
        }
        return password;
    }

    /**
     * Increments reference count.
     * 
     * @return Reference count.
     */
    @Override
    public int increaseReference() {
        int referenceCount;
        synchronized (stateGuard) {
            // Only an Initialized session can gain references; an expired one cannot.
            StateUtils.assertTrue(state, State.Initialized);
            this.referenceCount++;
            referenceCount = this.referenceCount;
        }
        return referenceCount;
    }

    /**
     * Decrements reference count.
     * 
     * @return Reference count.
     */
    @Override
    public int decreaseReference() {
        int referenceCount;

        synchronized (stateGuard) {
            // Expired is also accepted so that holders of an expired session can still let go. The
            // zero check keeps the count from going negative.
            StateUtils.assertTrue(state, State.Initialized, State.Expired);
            if (this.referenceCount == 0) {
                throw new IllegalStateException("referenceCount == 0");
            }
            this.referenceCount--;
            referenceCount = this.referenceCount;
        }
        return referenceCount;
    }

    /**
     * Returns whether the session is expired.
     * 
     * @return True if the session is expired.
     */
    @Override
    public boolean isExpired() {
        synchronized (stateGuard) {
            // True only in the Expired state. After uninitialize the state is Finished, so this
            // returns false.
            return state == State.Expired;
        }
    }

    /**
     * Initializes session with request executor.
     * 
     * @param requestExecutor Request executor.
     */
    @Override
    public void setRequestExecutor(RequestExecutor requestExecutor) {
        synchronized (stateGuard) {
            // Only possible before initialize, which starts the executor set here.
            StateUtils.assertTrue(state, State.Created);
            this.requestExecutor = requestExecutor;
        }
    }

    /**
     * Initializes session.
     */
    @Override
    public void initialize() {
        // The whole setup holds stateGuard, so no request or event handler can run partway through
        // it.
        synchronized (stateGuard) {
            StateUtils.assertTrue(state, State.Created);

            try {
                // Created before the client so that connection events from the new client have an
                // executor to be posted to.
                listenerExecutor = Executors.newSingleThreadExecutor();
                requestExecutor.start();

                try {
                    // Network failures are not fatal here, because runRequest calls ensureSession
                    // again for every request.
                    ensureSession();
                } catch (ZkNetworkException ex) {
                    L.info("No connection yet...");
                    if (L.isDebugEnabled()) {
                        L.debug("Connection failed.", ex);
                    }
                }
            } finally {
                // The finally block sets Initialized even when start or ensureSession throws
                // another error, which leaves the session in a state that uninitialize accepts.
                state = State.Initialized;
            }
        }
    }

    /**
     * Uninitializes session. Closes the zookeeper session if it still exists and stops request executor and
     * listener executor. No requests will be sent to servers after uninitializing of a sessin. Events not yet
     * delivered to listeners are discarded.
     */
    @Override
    public void uninitialize() {
        // Runs in three steps: close the client under the lock, stop the request executor without
        // the lock, then shut down the listener executor under the lock again.
        try {
            synchronized (stateGuard) {
                StateUtils.assertTrue(state, State.Expired, State.Initialized);
                L.info("Uninitializing session...");
                // Moving to Closing first makes the submit methods and increaseReference reject
                // new work from this point on.
                state = State.Closing;
                if (zk == null) {
                    L.info("Zookeeper session already destroyed.");
                } else {
                    // Closes the client and clears zk, so an event that arrives late cannot reach
                    // it through this session.
                    destroySession();
                }
            }

            // Runs without stateGuard, which runRequest and the event handlers take. A running
            // request can therefore still reach its own state check and fail on the Closing state.
            if (requestExecutor != null) {
                try {
                    requestExecutor.stop(null);
                } catch (Exception ex) {
                    L.error("Unexpected error.", ex);
                } finally {
                    requestExecutor = null;
                }
            }

            // Under the lock that every postEvent runs under, so none finds the executor shut down.
            synchronized (stateGuard) {
                if (listenerExecutor != null) {
                    try {
                        // shutdownNow returns the deliveries still queued without running them.
                        // They are only logged.
                        List<Runnable> queue = listenerExecutor.shutdownNow();
                        if (queue != null && !queue.isEmpty()) {
                            L.debug("Undelivered events because executor is shutting down.");
                        }
                    } catch (Exception ex) {
                        L.error("Unexpected error.", ex);
                    } finally {
                        listenerExecutor = null;
                    }
                }
            }
        } finally {
            // Finished is set even if an earlier step throws, so event handlers drop anything that
            // arrives afterwards.
            synchronized (stateGuard) {
                state = State.Finished;
            }
            L.info("Session uninitialized.");
        }
    }

    /**
     * Indicates that session usage is finished.
     */
    @Override
    public void release() {
        // The factory decides what releasing means, such as dropping a reference or
        // uninitializing.
        factory.release(this);
    }

    /**
     * Creates new session if there is no one active.
     * 
     * @throws ZkNetworkException
     */
    private void ensureSession() {

        // Callers hold stateGuard: initialize does, and runRequest does. An existing client is
        // reused whether or not it is connected; a new one is built only when zk is null.
        if (zk == null) {
            // Host, port and timeout fall back to the defaults in ZkSessionConfiguration when the
            // configuration lacks them.
            String host = conf.getString(ZkSessionConfiguration.SERVER_HOST, ZkSessionConfiguration.SERVER_HOST_VALUE);
            int port = conf.getInt(ZkSessionConfiguration.SERVER_PORT, ZkSessionConfiguration.SERVER_PORT_VALUE);
            int timeout = conf.getInt(ZkSessionConfiguration.CONNECTION_TIMEOUT,
                    ZkSessionConfiguration.CONNECTION_TIMEOUT_VALUE);

            L.info(String.format("Creating session to %s:%d, timeout: %d...", host, port, timeout));

            // Secure mode is on only when the JVM property equals exactly "true". Any other value,
            // or no value, leaves it off.
            boolean isTLSZookeeperEnabled = ((System.getProperty("zookeeper.client.secure") != null) && (System.getProperty("zookeeper.client.secure").contentEquals("true")));
            if (isTLSZookeeperEnabled) {
                L.info("is tls enabled ", isTLSZookeeperEnabled);
                L.info("get system property zookeeper.ssl.trustStore.location with value {}", System.getProperty("zookeeper.ssl.trustStore.location"));
                L.info("get system property zookeeper.ssl.keyStore.location with value {}", System.getProperty("zookeeper.ssl.keyStore.location"));
                // Sets a process-wide JVM property, so the Netty socket choice also applies to
                // every ZooKeeper client created later in the same JVM.
                System.setProperty("zookeeper.clientCnxnSocket", ClientCnxnSocketNetty.class.getName());
            }

            try {
                // With host "zk1" and port 2181 the connect string is "zk1:2181". The client
                // connects in the background, so construction returns before the handshake
                // completes.
                zk = new ZooKeeper(host + ":" + port, timeout, createWatcherProxy(new Watcher() {
                    public void process(WatchedEvent event) {
                        onGlobalEvent(event);
                    }
                }));

                L.info("Zookeeper client: " + zk);

                // The id read here may predate the handshake. handleConnectionEvent copies it
                // again once the client reports that it has connected.
                setSessionInfo(zk.getSessionId(), zk.getSessionPasswd());
                L.info("Session created.");
            } catch (Exception e) {
                // Any construction failure is wrapped together with the last known session id.
                throw ZkException.create(e, this.sessionId);
            }
        }
    }

    /**
     * Keeps the id, the password and the MDC label consistent, since all three are derived from
     * the same client.
     */
    private void setSessionInfo(long sessionId, byte[] password) {
        this.sessionId = sessionId;
        this.password = password;
        this.mdcContextValue = String.format("%s:0x%x", name, this.sessionId);
    }

    /**
     * The synchronous path: it submits under the lock, then blocks on the caller's thread until
     * the future completes.
     */
    private List<ZkResult> doExecute(int requestType, List<ZkRequest> requestList,
            final ZkEventListener listener) {
        List<ZkResult> results = null;

        if (requestList == null || requestList.size() == 0) {
            throw new IllegalArgumentException("requestList");
        }

        if (requestType == RequestInfo.TYPE_SERIAL) {
            L.debug("Request list in serial mode.");
        }

        try {
            Watcher w = null;
            RequestFuture future = new RequestFuture();
            RequestInfo ri;

            synchronized (stateGuard) {
                StateUtils.assertTrue(state, State.Initialized);

                if (listener != null) {
                    w = createWatcherProxy(new Watcher() {
                        public void process(WatchedEvent event) {
                            onLocalEvent(event, listener);
                        }
                    });
                }

                // rl is null here, so synchronous callers get results only from the return value.
                // The listener receives watcher events only, not request-finished events.
                ri = new RequestInfo(requestType, requestList, w, future, null);
                requestExecutor.submit(new RequestRunnable(ri));
            }

            try {
                // Waits with no timeout. For a one-element list, a result that carries a throwable
                // is raised as an ExecutionException. Longer lists come back with the errors kept
                // inside each result.
                results = future.getResults();
            } catch (InterruptedException e) {
                L.error("Interrupted.", e);
                // An interrupt while waiting becomes a ZkException. The request may still run on
                // the executor.
                throw new ZkException(this.sessionId, "Interrupted while wait for request.");
            } catch (ExecutionException e) {
                // A ZkException or RuntimeException cause is rethrown unchanged, and a checked
                // cause is wrapped in a RuntimeException.
                Throwable cause = e.getCause();

                if (cause instanceof ZkException) {
                    throw (ZkException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        } finally {
            // Runs on success and failure alike. results stays null when the wait threw.
            if (L.isTraceEnabled()) {
                L.trace("Request finished : " + requestList);
                L.trace("Request result: " + results);
            }
        }

        return results;
    }

    /**
     * Aborts passed 'runnable' if it is request runnable (instance of RequestRunnable) - notifies waiting future
     * and all listeners with exception 'cancelled'.
     * 
     * @param runnable
     */
    private void abortRequest(Runnable runnable) {
        // Used when a delayed retry is interrupted. The future gets a CancellationException, which
        // the getters rethrow directly, and each request posts a failure event to rl if there is
        // one.
        if (runnable instanceof RequestRunnable) {
            RequestRunnable rr = (RequestRunnable) runnable;
            RequestInfo ri = rr.ri;
            CancellationException ex = new CancellationException();
            ri.future.setFinished(null, ex);

            for (ZkRequest re : ri.re) {
                onRequestFinished(ZkEvents.createRequestEvent(re, ex), ri);
            }
        }
    }

    /**
     * Reacts on exception thrown by execution of a request. Reacts on session expiration and network error. Leaves
     * other exceptions to call-back user's listener and future. Returns true if operation will be tried again.
     * 
     * @param ez Zk exception
     * @param ri Request info
     * @return True if the delivery is being scheduled again, false if exception should be handled by others.
     */
    private boolean handleException(ZkException ez, RequestInfo ri) {
        // A true result means the request is put back for another attempt. False means the caller
        // completes the future with the error.
        boolean recover = false;

        if (ez instanceof ZkSessionExpiredException) {
            L.info("Session expired.");
            synchronized (stateGuard) {
                // A request that fails after the session was closed, or had expired already, leaves
                // the state as it is.
                if (state != State.Initialized) {
                    return false;
                }
                // The client is dropped, so the next runRequest builds a new client with a new
                // session id through ensureSession.
                destroySession();

                if (policy.reconnectOnSessionExpired()) {
                    // Recovery from expiry does not consult mayRetry, so the retry limit applies
                    // only to network errors.
                    state = State.Initialized;
                    recover = true;
                } else {
                    // From here on, runRequest fails at once with ZkSessionExpiredException and
                    // the submit methods reject new requests.
                    state = State.Expired;
                }
            }
        } else if (ez instanceof ZkNetworkException) {
            // The existing client is kept, and the retry happens only when the policy allows it
            // and the attempt limit is not yet reached.
            recover = policy.reconnectOnNetworkError() && mayRetry(ri);
        }

        if (recover) {
            if (L.isTraceEnabled()) {
                L.trace("Trying again: " + ri);
            }
        }

        return recover;
    }

    private boolean mayRetry(RequestInfo ri) {
        boolean mayRetry = false;
        // Read on every call, so a change to the configuration affects the next decision.
        int retryMax = conf.getInt(ZkSessionConfiguration.FAILED_REQUEST_RETRY_COUNT,
                ZkSessionConfiguration.FAILED_REQUEST_RETRY_COUNT_VALUE);

        // count includes the failed attempt, so a retry is allowed while count <= retryMax. With
        // the default 1, the request runs at most twice.
        if (ri.count.get() > retryMax) {
            if (L.isDebugEnabled()) {
                L.debug(String.format("Too many attempts (%d), request will be aborted: %s", ri.count.get(), ri));
            }
        } else {
            mayRetry = true;
        }
        return mayRetry;
    }

    /**
     * Callers hold stateGuard and have a non-null zk. zk is cleared in the finally block, so even
     * a failed close leaves ensureSession free to build a new client.
     */
    private void destroySession() {
        try {
            L.info("Session will close.");
            zk.close();
            L.info("Session closed.");
        } catch (InterruptedException ex) {
            // An interrupt while closing is logged at debug level only.
            L.debug("Interrupted.", ex);
        } catch (Exception ex) {
            L.error("Can't close.", ex);
        } finally {
            zk = null;
        }
    }

    /**
     * Possibly invoked from zookeeper connection thread.
     * 
     * @param e
     */
    private void onGlobalEvent(WatchedEvent e) {
        // Runs on the client's event thread and goes to both the session's listeners and the
        // factory's listeners.
        if (L.isTraceEnabled()) {
            L.trace("Event received: " + e);
        }

        synchronized (stateGuard) {
            if (state != State.Finished) {
                // A snapshot copy, so a listener registered after this point does not receive the
                // event, and concurrent registration cannot disturb delivery.
                onEvent("global", e, getAllEventListenersCopy());
            } else {
                L.warn(String.format("Session state %s, event %s discarded.", state, e.toString()));
            }
        }
    }

    /**
     * Handles watcher events from individual requests. With a listener, the event goes to that
     * listener only; without one, non-connection events go to every listener.
     */
    private void onLocalEvent(WatchedEvent e, ZkEventListener l) {
        if (L.isTraceEnabled()) {
            L.trace("Event received: " + e);
        }

        synchronized (stateGuard) {
            if (l != null) {
                if (state != State.Finished) {
                    onEvent("local", e, new ZkEventListener[] { l });
                } else {
                    L.warn(String.format("Session state %s, event %s discarded.", state, e.toString()));
                }
            } else {
                L.trace("No listener for the command, delivering upstairs...");
                // Connection events are skipped because the global watcher already delivers them
                // to the same listeners.
                if (!ZkEvents.isConnectionEvent(e)) {
                    if (state != State.Finished) {
                        onEvent("local", e, getAllEventListenersCopy());
                    } else {
                        L.warn(String.format("Session state %s, event %s discarded.", state, e.toString()));
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless the request carries rl, which only executeAsync sets.
     */
    private void onRequestFinished(final ZkRequestEvent e, final RequestInfo ri) {
        if (ri.rl != null) {
            synchronized (stateGuard) {
                if (state != State.Finished) {
                    // Delivered like every other event, so listener logging carries the MDC value.
                    postEvent(e, new ZkEventListener[] { ri.rl });
                } else {
                    L.warn(String.format("State %s, data event will not be delivered.", state));
                }
            }
        }
    }

    /**
     * Called from event delivery thread.
     * 
     * @param e
     */
    private void onEvent(String prefix, WatchedEvent e, ZkEventListener[] targets) {
        // A connection event updates the session info before delivery, so a listener reacting to
        // the connect sees the new session id.
        if (ZkEvents.isConnectionEvent(e)) {
            handleConnectionEvent(prefix, e);
        }

        if (L.isTraceEnabled()) {
            L.trace("Delivering event: " + e);
        }

        // Connection events are delivered as well; handleConnectionEvent only logs and refreshes
        // session info.
        postEvent(ZkEvents.createFromWatchedEvent(e), targets);
    }

    /**
     * Called from public methods.
     * 
     * @param zkEvent
     * @param targets
     */
    private void onUserEvent(ZkEvent zkEvent, ZkEventListener[] targets) {
        if (L.isTraceEnabled()) {
            L.trace("User event received" + zkEvent);
        }
        postEvent(zkEvent, targets);
    }

    /**
     * Callers hold stateGuard, and uninitialize relies on that to shut the executor down. With a
     * null executor the event is dropped. Each target gets its own task, so an exception in one
     * listener is logged and the others still run.
     */
    private void postEvent(final ZkEvent zkEvent, ZkEventListener[] targets) {
        if (listenerExecutor == null) {
            L.warn(String.format("Session state %s, event %s discarded.", state, zkEvent));
        } else if (targets != null && targets.length > 0) {
            for (final ZkEventListener t : targets) {
                // The session id is captured when the event is posted, not when it is delivered.
                SessionRunnable sr = new SessionRunnable(sessionId) {
                    @Override
                    public void run() {
                        try {
                            t.notifyEvent(zkEvent);
                        } catch (Exception e) {
                            L.error("Uncaught exception while delivering event.", e);
                        }
                    }
                };
               
                // Wraps the task so the listener's logging carries the session label under
                // MDC_KEY.
                Runnable ar = MDCLoggingProxy.createProxy(sr, Runnable.class, MDC_KEY, mdcContextProvider);
                 
                listenerExecutor.execute(ar);
            }
        } else {
            if (L.isTraceEnabled()) {
                L.trace("No target to deliver.");
            }
        }
    }

    /**
     * Session listeners come first, then factory listeners. With 2 session listeners and 3 factory
     * listeners, the array has 5 slots: indices 0 to 1 hold session listeners and 2 to 4 hold
     * factory listeners.
     */
    private ZkEventListener[] getAllEventListenersCopy() {
        // Taken before entering the eventListeners lock, so the factory is never called while that
        // monitor is held.
        ZkEventListener[] factoryListeners = factory != null ? factory.getEventListenersCopy() : null;
        ZkEventListener[] listeners;

        synchronized (eventListeners) {
            ZkEventListener[] allListeners;

            if (factoryListeners != null) {
                // toArray into a larger array writes null just after the session listeners. The
                // arraycopy below overwrites that slot.
                allListeners = eventListeners.toArray(new ZkEventListener[eventListeners.size()
                        + factoryListeners.length]);

                System.arraycopy(factoryListeners, 0, allListeners, eventListeners.size(), factoryListeners.length);
            } else {
                allListeners = eventListeners.toArray(new ZkEventListener[eventListeners.size()]);
            }

            listeners = allListeners;
        }
        return listeners;
    }

    /**
     * Only logs the change and refreshes session info; it does not change the session state.
     */
    private void handleConnectionEvent(String prefix, WatchedEvent e) {
        switch (e.getState()) {
        case Disconnected:
            L.info(String.format("%s event: session 0x%x disconnected.", prefix, sessionId));
            break;
        case SyncConnected:
        case ConnectedReadOnly:
            // On every connect or reconnect, the id and password are copied from the client so
            // that sessionId and the MDC label follow the session actually in use.
            setSessionInfo(zk.getSessionId(), zk.getSessionPasswd());
            L.info(String.format("%s event: session 0x%x connected.", prefix, sessionId));
            L.info("Zookeeper client: " + zk);
            break;
        case Expired:
            L.info(String.format("%s event: session 0x%x expired.", prefix, sessionId));
            break;
        default:
            L.info(String.format("%s event: connection event: %s", prefix, e));
            break;
        }
    }

    private void runRequest(RequestInfo ri) {
        // count counts started attempts, whether they succeed or fail, and feeds mayRetry. It
        // rises before the request runs, so an async callback never sees the count of the
        // previous attempt.
        synchronized (ri) {
            ri.count.incrementAndGet();
        }

        try {
            ZooKeeper zkRef;

            synchronized (stateGuard) {
                // Checked before the Initialized assertion so the failure is a
                // ZkSessionExpiredException. handleException then returns false because the state
                // is not Initialized, and the future gets the error.
                if (state == State.Expired) {
                    throw new ZkSessionExpiredException(sessionId, "Session already expired.");
                }

                StateUtils.assertTrue(state, State.Initialized);
                // Reconnects lazily after an expiry or a failed first connect. A network failure
                // here goes through the same retry path as a failed request.
                ensureSession();
                // A local copy, so the request runs outside the lock even if another thread clears
                // zk in the meantime.
                zkRef = zk;
            }

            if (ri.type == RequestInfo.TYPE_SERIAL || ri.type == RequestInfo.TYPE_TRANS) {
                doRunRequest(ri, zkRef);
            } else if (ri.type == RequestInfo.TYPE_ASYNC) {
                doRunAsyncRequest(ri, zkRef);
            } else {
                throw new RuntimeException("Unknown type: " + ri.type);
            }
        } catch (Exception ex) {
            // Every failure is converted to a ZkException and handled under the RequestInfo lock,
            // the same lock that guards the count increment.
            ZkException zkEx = ZkException.create(ex, this.sessionId);
            L.trace("Request failed.", ex);

            synchronized (ri) {
                handleRequestFinishedWithError(ri, null, zkEx);
            }
        }
    }

    /**
     * The serial kind runs one request on this thread. The transaction kind combines every
     * request's operations into one multi call and splits the results back out per request.
     */
    private void doRunRequest(RequestInfo ri, ZooKeeper zkRef) throws Exception {
        List<ZkResult> rl = null;

        L.trace("Run request: " + ri);

        if (ri.type == RequestInfo.TYPE_SERIAL) {
            ZkRequest re = ri.re.get(0);
            ZkResult reResult = re.execute(zkRef, ri.w);
            rl = Collections.singletonList(reResult);
        } else if (ri.type == RequestInfo.TYPE_TRANS) {
            List<Op> ops = new LinkedList<Op>();
            int expectedResults = 0;
            L.debug("Create transaction.");

            for (ZkRequest re : ri.re) {
                ZkTransactionalRequest tre = (ZkTransactionalRequest) re;
                List<Op> requestOps = tre.enroll(zkRef);
                expectedResults += requestOps.size();
                // Records how many operations each request added, which the splitting loop below
                // needs.
                ri.expectedResults.put(re, requestOps.size());
                ops.addAll(requestOps);
            }

            L.debug("Commiting transaction.");
            // multi commits all operations or none. A failure throws and reaches the catch in
            // runRequest, so no partial results are split out.
            ArrayList<OpResult> opRel = new ArrayList<OpResult>(zkRef.multi(ops));
            L.debug("Transaction commited.");

            // Guards the split: the loop below assumes exactly one result per enrolled operation.
            if (opRel.size() != expectedResults) {
                throw new RuntimeException("Unexpected result list size.");
            }

            rl = new ArrayList<ZkResult>();
            int j = 0;

            // If request A enrolled 2 operations and B enrolled 1, A receives results 0 to 1 (j=0,
            // k=2) and B receives result 2 (j=2, k=3).
            for (int i = 0; i < ri.re.size(); i++) {
                ZkRequest re = ri.re.get(i);
                ZkTransactionalRequest tre = (ZkTransactionalRequest) re;
                Integer requestExpectedResults = ri.expectedResults.get(re);
                int k = j + requestExpectedResults;
                // subList is a view on opRel, passed straight to getResult.
                List<OpResult> requestResults = opRel.subList(j, k);
                rl.add(tre.getResult(requestResults));
                j = k;
            }

        } else {
            throw new RuntimeException("Unknown type: " + ri.type);
        }

        if (rl != null) {
            handleRequestFinished(ri, rl);
        }
    }

    /**
     * Returns once every request has been issued. Completion happens in the callbacks, on
     * whichever thread calls them.
     */
    private void doRunAsyncRequest(RequestInfo ri, ZooKeeper zkRef) throws Exception {
        L.debug("Run request: " + ri);

        // Filled with nulls first so that callbacks, which may finish in any order, can set their
        // own index.
        final List<ZkResult> rl = new ArrayList<ZkResult>(ri.re.size());
        for (int i = 0; i < ri.re.size(); i++) {
            rl.add(null);
        }

        // Counts completions. Whichever completion reaches size finishes the batch: with 3
        // requests, it is the third to finish, whatever its position.
        final AtomicInteger count = new AtomicInteger();

        int i = 0;

        for (ZkRequest re : ri.re) {
            final int j = i;
            final int size = ri.re.size();

            if (re instanceof ZkAsyncRequest) {
                ZkAsyncRequest are = (ZkAsyncRequest) re;
                ZkAsyncRequest.ZkAsyncCallback cb = new ZkAsyncRequest.ZkAsyncCallback() {
                    @Override
                    public void done(ZkResult r, Object ctx) {
                        rl.set(j, r);

                        if (r.getThrowable() != null) {
                            L.debug("Request failed: ", r.getThrowable());
                        }

                        if (count.incrementAndGet() == size) {
                            handleAsyncRequestFinished(ri, rl);
                        }
                    }
                };

                try {
                    are.execute(zkRef, ri.w, cb, new Object());
                } catch (Exception ex) {
                    // A synchronous throw counts as a completion, so the batch still finishes.
                    rl.set(j, new ZkResult(null, null, ex));
                    L.debug("Request failed: ", ex);
                    if (count.incrementAndGet() == size) {
                        handleAsyncRequestFinished(ri, rl);
                    }
                }

            } else {
                throw new RuntimeException(String.format("%s not an instance of %s", re, ZkAsyncRequest.class.getCanonicalName()));
            }
            i++;
        }
    }

    /**
     * Only a single-request batch goes through the error and retry path. For larger batches,
     * per-request throwables stay in the results and the future completes normally.
     */
    private void handleAsyncRequestFinished(RequestInfo ri, List<ZkResult> rl) {
        boolean tryRecoverError = false;
        ZkException ex = null;

        if (ri.re.size() == 1) {
            Throwable t = rl.get(0).getThrowable();
            if (t != null) {
                ex = (ZkException) t;
                tryRecoverError = true;
            }
        }

        if (tryRecoverError) {
            handleRequestFinishedWithError(ri, rl, ex);
        } else {
            handleRequestFinished(ri, rl);
        }
    }

    private void handleRequestFinishedWithError(RequestInfo ri, List<ZkResult> rl, ZkException zkEx) {
        boolean recover = false;

        L.trace("Request failed: " + ri, zkEx);
        // A retry is considered only for a single request or a transaction. Other batches complete
        // at once with the error.
        if (ri.re.size() == 1 || ri.type == RequestInfo.TYPE_TRANS) {
            recover = handleException(zkEx, ri);
        }

        if (recover == false) {
            // The future receives both the results gathered so far, possibly null, and the error.
            ri.future.setFinished(rl, zkEx);

            for (ZkRequest re : ri.re) {
                try {
                    onRequestFinished(ZkEvents.createRequestEvent(re, zkEx), ri);
                } catch (Exception ex) {
                    L.error("Unexpected error.", ex);
                }
            }
        } else {
            int delay = conf.getInt(ZkSessionConfiguration.FAILED_REQUEST_RETRY_DELAY,
                    ZkSessionConfiguration.FAILED_REQUEST_RETRY_DELAY_VALUE);

            if (L.isTraceEnabled()) {
                L.trace("Request failed, submit again: " + ri);
            }

            // The same RequestInfo is put back, so its count keeps growing across attempts and the
            // next attempt waits delay milliseconds first.
            requestExecutor.putback(new RequestRunnable(ri, delay));
        }
    }

    /**
     * Completes the future, then posts one request-finished event per request, pairing requests
     * with results by index.
     */
    private void handleRequestFinished(RequestInfo ri, List<ZkResult> rl) {
        L.debug("Request finished; result : " + rl);
        ri.future.setFinished(rl, null);

        // Bounded by both list sizes, so a shorter result list never causes an index error.
        for (int i = 0; i < ri.re.size() && i < rl.size(); i++) {
            ZkRequest re = ri.re.get(i);
            try {
                onRequestFinished(ZkEvents.createRequestEvent(re, rl.get(i)), ri);
            } catch (Exception ex) {
                L.error("Unexpected error.", ex);
            }
        }
    }

    @Override
    public String toString() {
        // For example: "[state: Initialized, name: main, session: 0xff, references: 1]".
        StringBuilder b = new StringBuilder("[");
        b.append("state: ");
        b.append(state);
        b.append(", name: ");
        b.append(name);
        b.append(", session: ");
        b.append(String.format("0x%x", sessionId));
        b.append(", references: ");
        b.append(referenceCount);
        b.append("]");

        return b.toString();
    }

    /**
     * Runnable holding the id of the session it was created for.
     */
    private static abstract class SessionRunnable implements Runnable {
        /**
         * Captured when the task is created, so it names the session that was current when the
         * event was posted.
         */
        protected long sessionId;

        public SessionRunnable(long sessionId) {
            this.sessionId = sessionId;
        }

    }

    /**
     * Request information. Holds all information needed to send request to the zookeeper server, handle response and
     * send error to the requestor.
     */
    private static class RequestInfo {

        /**
         * TYPE_SERIAL is one synchronous request, TYPE_TRANS is a multi transaction, and
         * TYPE_ASYNC means callback-based requests.
         */
        final static int TYPE_SERIAL = 0;
        final static int TYPE_TRANS = 1;
        final static int TYPE_ASYNC = 2;

        final List<ZkRequest> re;
        /**
         * Filled by doRunRequest for transactions only, mapping each request to its number of
         * operations.
         */
        final Map<ZkRequest, Integer> expectedResults;
        final Watcher w; // zookeeper watcher
        final ZkEventListener rl; // user's callback interface
        /**
         * Shared across retries because the same RequestInfo is put back. mayRetry compares it
         * with the configured limit.
         */
        final AtomicInteger count = new AtomicInteger();
        final RequestFuture future;
        final int type;

        /**
         * Constructor.
         * 
         * @param rel Zookeeper request.
         * @param w Watcher.
         * @param future Future.
         * @param rl User's callback interface.
         */
        RequestInfo(int type, List<ZkRequest> rel, Watcher w, RequestFuture future, ZkEventListener rl) {
            // An empty or null list is rejected, so later code may read element 0 without
            // checking.
            if (rel == null || rel.size() == 0) {
                throw new IllegalArgumentException("rel");
            }

            this.type = type;

            if (type == TYPE_TRANS) {
                for (ZkRequest re : rel) {
                    if (!(re instanceof ZkTransactionalRequest)) {
                        throw new IllegalArgumentException(re + " not instance of " + ZkTransactionalRequest.class);
                    }
                }
            }

            if (type == TYPE_ASYNC) {
                for (ZkRequest re : rel) {
                    if (!(re instanceof ZkAsyncRequest)) {
                        throw new IllegalArgumentException(re + " not instance of " + ZkTransactionalRequest.class);
                    }
                }
            }

            this.re = Collections.unmodifiableList(rel);
            this.expectedResults = new HashMap<ZkRequest, Integer>();
            this.w = w;
            this.future = future;
            this.rl = rl;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append("[");
            b.append("re: ");
            b.append(this.re);
            b.append(", count: ");
            b.append(this.count);
            b.append("]");

            return b.toString();
        }
    }

    /**
     * Runnable wrapper for request information.
     */
    private class RequestRunnable implements Runnable {
        RequestInfo ri;
        Integer delay = null;

        RequestRunnable(RequestInfo ri) {
            this.ri = ri;
        }

        RequestRunnable(RequestInfo ri, Integer delay) {
            this.ri = ri;
            this.delay = delay;
        }

        @Override
        public void run() {
            // delay is in milliseconds. Nothing notifies the private object, so the wait is a
            // plain pause that ends early only on interrupt.
            if (delay != null && delay > 0) {
                Object f = new Object();
                L.trace("Delayed request: " + delay);
                synchronized (f) {
                    try {
                        f.wait(delay);
                    } catch (InterruptedException e) {
                        L.debug("Interrupted.", e);
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored, the future and listener are told the
                        // request was cancelled, and the exception is then rethrown to the
                        // executor.
                        abortRequest(this);
                        throw new RuntimeException(e);
                    }
                }
            }
            runRequest(ri);
        }

        @Override
        public String toString() {
            return "[" + getClass().getSimpleName() + " ri: " + ri + "]";
        }
    }

    /**
     * Completed once by setFinished. Every getter waits on guard until isDone is set.
     */
    public static class RequestFuture implements Future<ZkResult> {
        private volatile boolean isDone;
        private volatile boolean isCanceled;
        private List<ZkResult> resultList = new ArrayList<ZkResult>();
        private Exception ex;
        private final Object guard = new Object();

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean success = true;

            if (mayInterruptIfRunning) {
                L.warn("Future may no be interrupted if it is running.");
            }

            if (isDone) {
                success = false;
            } else {
                isCanceled = true;
            }

            return success;
        }

        @Override
        public boolean isCancelled() {
            return isCanceled;
        }

        @Override
        public boolean isDone() {
            return isDone;
        }

        @Override
        public ZkResult get() throws InterruptedException, ExecutionException {
            ZkResult result;

            synchronized (guard) {
                if (!isDone) {
                    // Waits once. If woken before completion, the check below throws instead of
                    // waiting again.
                    guard.wait();
                }

                if (!isDone) {
                    throw new IllegalStateException("Not finished.");
                }

                if (resultList.size() > 1) {
                    throw new IllegalStateException("Multi result future. Please call ");
                } else if (ex != null) {
                    if (ex instanceof CancellationException) {
                        throw (CancellationException) ex;
                    } else {
                        throw new ExecutionException(ex);
                    }
                }

                result = resultList.size() > 0 ? resultList.get(0) : null;
            }
            return result;

        }

        @Override
        public ZkResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException {
            ZkResult result;

            // A null unit is treated as milliseconds.
            if (unit != null && unit != TimeUnit.MILLISECONDS) {
                throw new IllegalArgumentException("Only miliseconds allowed.");
            }

            synchronized (guard) {
                if (!isDone) {
                    // A timeout of 0 means an unbounded wait, as Object.wait(0) does.
                    guard.wait(timeout);
                }

                if (isDone) {
                    if (resultList.size() > 1) {
                        throw new IllegalStateException("Multi result future. Please call ");
                    } else if (ex != null) {
                        // isDone == true and ex != null
                        throw new ExecutionException(ex);
                    } else if (resultList.size() == 1) {
                        ZkResult re = resultList.get(0);
                        Throwable t = re.getThrowable();

                        if (t != null) {
                            throw new ExecutionException(t);
                        }
                    }
                } else {
                    throw new TimeoutException();
                }

                result = resultList.size() > 0 ? resultList.get(0) : null;
            }

            return result;
        }

        /**
         * Blocks until future is finished and returns result list.
         * 
         * @return Result list.
         */
        public List<ZkResult> getResults() throws InterruptedException, ExecutionException {
            // Like get, but returns the whole list. For a one-element list, an error carried in
            // that result is raised as an ExecutionException.
            synchronized (guard) {
                if (!isDone) {
                    guard.wait();
                }

                if (!isDone) {
                    throw new IllegalStateException("Not finished.");
                } else if (ex != null) {
                    if (ex instanceof CancellationException) {
                        throw (CancellationException) ex;
                    } else {
                        throw new ExecutionException(ex);
                    }
                } else if (resultList.size() == 1) {
                    ZkResult re = resultList.get(0);
                    Throwable t = re.getThrowable();

                    if (t != null) {
                        throw new ExecutionException(t);
                    }
                }

                return resultList;
            }
        }

        /**
         * Blocks until future is finished or time is out and returns result list.
         * 
         * @return Result list.
         */
        public List<ZkResult> getResults(long timeout, TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {
            if (unit != null && unit != TimeUnit.MILLISECONDS) {
                throw new IllegalArgumentException("Only miliseconds allowed.");
            }

            synchronized (guard) {
                if (!isDone) {
                    guard.wait(timeout);
                }

                // On timeout no TimeoutException is raised. The current list is returned, and it
                // is empty until setFinished runs.
                if (isDone && ex != null) {
                    throw new ExecutionException(ex);
                }

                return resultList;
            }
        }

        void setFinished(List<ZkResult> resultList, Exception ex) {
            synchronized (guard) {
                // resultList is null when a request failed before producing results, or was
                // aborted. It is kept empty then, so the getters reach the error.
                this.resultList = resultList != null ? resultList : new ArrayList<ZkResult>();
                this.ex = ex;
                this.isDone = true;
                // Every waiter is woken.
                guard.notifyAll();
            }
        }
    }
    
    /**
     * Lets logging proxies read the session label lazily, through toString, each time they use it.
     */
    private class MDCContextValue {
        ZkDefaultSession s = ZkDefaultSession.this;
        
        @Override
        public String toString() {
            return s.mdcContextValue;
        }        
    }
    
    /**
     * Every watcher given to the client goes through this method, so callbacks log with the
     * session's MDC label.
     */
    private Watcher createWatcherProxy(Watcher w) {
        return MDCLoggingProxy.createProxy(w, Watcher.class, MDC_KEY, getMDCContextValue());
    }    
}
