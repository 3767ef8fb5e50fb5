package com.ez.keeper.client;

/**
 * ZooKeeper path helpers.
 */
public class ZkPath {
	
	/**
	 * Joins a parent path and a child name: "/" and "a" give "/a", "/a" and "b" give "/a/b".
	 */
	public static String join(String parent, String child) {
		return parent.endsWith("/") ? parent + child : parent + "/" + child;
	}
}
