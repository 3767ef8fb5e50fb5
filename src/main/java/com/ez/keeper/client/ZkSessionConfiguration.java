package com.ez.keeper.client;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;

/**
 * ZooKeeper sessions configuration.
 */
public class ZkSessionConfiguration {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n© Copyright Example Holdings Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Holdings Ltd.\n\n";
	
	/**
	 * ZooKeeper server host name to connect to.
	 * Default value: <tt>{@value #SERVER_HOST_VALUE}</tt>
	 */
	public static final String SERVER_HOST = "zookeeper.host";
	public static final String SERVER_HOST_VALUE = "localhost";
	
	/**
	 * ZooKeeper server port to connect to.
	 * Default value: <tt>{@value #SERVER_PORT_VALUE}</tt>
	 */
	public static final String SERVER_PORT = "zookeeper.port";
	public static final int SERVER_PORT_VALUE = 2181;
	
	/**
	 * ZooKeeper session timeout to be negotiated with the server.
	 * Default value: <tt>{@value #CONNECTION_TIMEOUT_VALUE}</tt>
	 */
	public static final String CONNECTION_TIMEOUT = "zookeeper.timeout";
	/**
	 * Value is in milliseconds: 30 * 1000 = 30000 ms, or 30 s.
	 */
	public static final int CONNECTION_TIMEOUT_VALUE = 30 * 1000;
	
	/**
	 * Maximum count of retries in the case of the connection loss.
	 * Default value: <tt>{@value #FAILED_REQUEST_RETRY_COUNT_VALUE}</tt>
	 */
	public static final String FAILED_REQUEST_RETRY_COUNT = "zookeeper.retry_count";
	public static final int FAILED_REQUEST_RETRY_COUNT_VALUE = 1;
	
	/**
	 * Waiting interval between particular retries in the case of the connection loss.
	 * Default value: <tt>{@value #FAILED_REQUEST_RETRY_DELAY_VALUE}</tt>
	 */
	public static final String FAILED_REQUEST_RETRY_DELAY = "zookeeper.retry_delay";
	public static final int FAILED_REQUEST_RETRY_DELAY_VALUE = 500;
	
	/**
	 * This is the common first segment of the keys above, e.g. "zookeeper" in "zookeeper.host".
	 */
	public static final String SERVER_ZK_CONFIG_PREFIX = "zookeeper";
	
	private static final Configuration CONFIG;
	
	static {
		// Only host and port are seeded. Readers of timeout and retry keys must fall back to the
		// *_VALUE constants themselves.
		CONFIG = new BaseConfiguration();
		
		CONFIG.addProperty(SERVER_HOST, SERVER_HOST_VALUE);
		// BaseConfiguration.addProperty on a key that already exists adds a value instead of
		// replacing it, so setProperty is needed to override host or port.
		CONFIG.addProperty(SERVER_PORT, SERVER_PORT_VALUE);
	}

	/**
	 * Returns instance of the configuration.
	 */
	public static Configuration getInstance() {
		// This is one shared, mutable instance, and a change made by any caller is visible to all.
		return CONFIG;
	}
	
}
