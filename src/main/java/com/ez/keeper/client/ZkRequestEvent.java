/*
 * Event posted when a request finishes, carrying the request and its result. Its type is always
 * RequestFinished, and the error, if any, is read from the result's throwable.
 */
package com.ez.keeper.client;

import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

/**
 * A request has finished; the result holds its data or its error.
 */
public class ZkRequestEvent extends ZkEvent {
	
	private final ZkRequest request;
	
	private final ZkResult result;
	
	public ZkRequestEvent(ZkRequest request, ZkResult result) {
		super(ZkEventType.RequestFinished);
		this.request = request;
		this.result = result;
	}
	
	public ZkRequest getRequest() {
		return request;
	}
	
	public ZkResult getResult() {
		return result;
	}
	
	/**
	 * True whenever the result holds a throwable, whatever its data.
	 */
	public boolean hasError() {
		return result.getThrowable() != null;
	}
	
	/**
	 * Null when there is no error; otherwise the throwable is returned as an Exception.
	 */
	public Exception getException() {
		return (Exception) result.getThrowable();
	}
	
	@Override
	protected void toStringContent(StringBuilder b) {
		b.append(", request: ").append(request).append(", error: ").append(result.getThrowable());
	}
}
