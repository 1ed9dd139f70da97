/*
 * init replaces this thread's model with a new one for the given IP, and remove drops it. Callers
 * pair the two, as ServiceTest.inRequest does with try/finally.
 */
package com.lc.ibps.cloud.request;

/**
 * 当前线程所服务请求的状态，由LogFilter为每个请求设置并在请求结束时清除。
 */
public class RequestLocal {

	private static final ThreadLocal<RequestLocalModel> LOCAL = new ThreadLocal<RequestLocalModel>();

	private RequestLocal() {
	}

	public static void init(String ip) {
		LOCAL.set(new RequestLocalModel(ip));
	}

	/**
	 * 未在服务请求时为null。
	 */
	public static RequestLocalModel current() {
		return LOCAL.get();
	}

	public static void remove() {
		LOCAL.remove();
	}
}
