/*
 * Empties the calling thread's whole MDC, including keys set through LogUtil or MDCUtil.
 */
package com.lc.ibps.base.core.util;

import org.slf4j.MDC;

/**
 * 线程上下文工具类。
 */
public class ThreadContextUtil {

	private ThreadContextUtil() {
	}

	/**
	 * 清除当前线程的日志上下文（MDC）。
	 */
	public static void cleanAll() {
		MDC.clear();
	}
}
