/*
 * State checks that throw IllegalStateException when a state does not fit.
 */
package com.ez.keeper.client;

import java.util.Arrays;

/**
 * State assertions; each throws {@link IllegalStateException} when the state is wrong.
 */
public class StateUtils {
	
	/**
	 * Compares by identity, which suits enum constants; two arguments pick this overload over the
	 * varargs one.
	 */
	public static void assertTrue(Object state, Object expected) {
		if (state != expected) {
			throw new IllegalStateException("State " + state + ", expected " + expected);
		}
	}
	
	/**
	 * Compares with equals through the list's contains.
	 */
	public static void assertTrue(Object state, Object... allowed) {
		if (!Arrays.asList(allowed).contains(state)) {
			throw new IllegalStateException("State " + state + ", expected one of " + Arrays.toString(allowed));
		}
	}
	
	/**
	 * Fails only when the state is the very forbidden instance.
	 */
	public static void assertFalse(Object state, Object forbidden) {
		if (state == forbidden) {
			throw new IllegalStateException("State " + state + " not allowed");
		}
	}
}
