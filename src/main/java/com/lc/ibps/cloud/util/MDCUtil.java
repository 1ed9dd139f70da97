/*
 * Sets appname from spring.application.name through EnvUtil, so EnvUtil must already hold the
 * environment when this runs.
 */
package com.lc.ibps.cloud.util;

import com.lc.ibps.base.core.util.EnvUtil;

import org.slf4j.MDC;

/**
 * 日志MDC默认值。
 */
public class MDCUtil {

	private MDCUtil() {
	}

	/**
	 * 设置每行日志都带的默认值（服务名），不覆盖请求已设置的值。
	 */
	public static void setDefaultMDC() {
		if (MDC.get("appname") == null) {
			MDC.put("appname", EnvUtil.getProperty("spring.application.name", "application"));
		}
	}
}
