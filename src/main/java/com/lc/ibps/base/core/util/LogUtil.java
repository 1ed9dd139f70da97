/*
 * Copies each entry into the calling thread's MDC, replacing values under the same keys.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import org.slf4j.MDC;

/**
 * 日志工具类。
 */
public class LogUtil {

	private LogUtil() {
	}

	/**
	 * 将所有值放入日志MDC。
	 */
	public static void setMDC(Map<String, String> map) {
		map.forEach(MDC::put);
	}
}
