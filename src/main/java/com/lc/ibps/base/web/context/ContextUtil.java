/*
 * Two independent per-thread values, each set on its own, and cleanAll removes both. ServiceTest
 * expects getId to equal the spanid MDC value during a request and to be null afterwards.
 */
package com.lc.ibps.base.web.context;

/**
 * 当前线程的调用上下文：发起方ID与跟踪ID。
 */
public class ContextUtil {

	private static final ThreadLocal<String> ID = new ThreadLocal<String>();

	private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<String>();

	private ContextUtil() {
	}

	public static void setId(String id) {
		ID.set(id);
	}

	public static String getId() {
		return ID.get();
	}

	public static void setTraceId(String traceId) {
		TRACE_ID.set(traceId);
	}

	public static void cleanAll() {
		ID.remove();
		TRACE_ID.remove();
	}
}
