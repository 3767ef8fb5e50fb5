package com.ez.keeper.client;

/**
 * Exception class to be used to signal this situation:
 * <p>
 * <ul>
 * <li>In the <b>code</b>, there is some expectation in the form of information (e.g. version of some node)
 * that could be used to (e.g. update the node with wrong version thew exception). Then something happened in
 * ZooKeeper and the expectation is not met.
 * </ul>
 */
public class ZkStaleDataException extends ZkException {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Holdings\n5737-B16\n© Copyright Example Holdings Ltd. 2003, 2016.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Holdings Ltd.\n\n";

	/**
	 * Thrown when an expectation held by the caller, such as a node version used for an update, no
	 * longer matches ZooKeeper.
	 */
	public ZkStaleDataException(long sessionId, String message) {
		super(sessionId, message);
	}

	public ZkStaleDataException(long sessionId, String message, Throwable cause) {
		super(sessionId, message, cause);
	}
}
