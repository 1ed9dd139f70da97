/*
 * Wraps ServiceLoader.load, which uses the thread context class loader and creates implementations
 * lazily while iterating.
 */
package com.lc.ibps.base.core.util;

import java.util.ServiceLoader;

/**
 * SPI服务工具类。
 */
public class SpiServiceUtil {

	private SpiServiceUtil() {
	}

	/**
	 * 加载META-INF/services中登记的所有实现。
	 */
	public static <T> ServiceLoader<T> loadAll(Class<T> clazz) {
		return ServiceLoader.load(clazz);
	}
}
