package com.ez.keeper.client.log4j;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.log4j.MDC;

/**
 * Proxies that set a log4j MDC value for the length of each call.
 */
public class MDCLoggingProxy {
	
	/**
	 * Returns a proxy of the interface that puts value under key in the MDC, calls the target and
	 * then puts back what the key held before. The value is logged through its toString().
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(final T target, Class<T> iface, final String key, final Object value) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, (proxy, method, args) -> {
			Object previous = MDC.get(key);
			MDC.put(key, value);
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			} finally {
				if (previous == null) {
					MDC.remove(key);
				} else {
					MDC.put(key, previous);
				}
			}
		});
	}
}
