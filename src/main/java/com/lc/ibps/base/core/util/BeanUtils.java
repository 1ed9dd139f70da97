/*
 * Static, non-instantiable wrapper over Hutool's ObjectUtil.isEmpty; isNotEmpty is its exact
 * negation, so null counts as empty.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

/**
 * 对象工具类。
 */
public class BeanUtils {

	private BeanUtils() {
	}

	/**
	 * 为null、空字符串、空数组、空集合或空Map时为空。
	 */
	public static boolean isEmpty(Object obj) {
		return ObjectUtil.isEmpty(obj);
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}
}
