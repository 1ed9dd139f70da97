/*
 * Wraps Hutool's StrUtil. isBlank also counts whitespace-only text as blank, while isEmpty counts
 * only null or zero length.
 */
package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具类。
 */
public class StringUtil {

	private StringUtil() {
	}

	public static boolean isBlank(String str) {
		return StrUtil.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StrUtil.isNotBlank(str);
	}

	public static boolean isEmpty(String str) {
		return StrUtil.isEmpty(str);
	}

	/**
	 * 依次拼接各个对象的字符串值。
	 */
	public static String build(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object obj : objs) {
			// append(Object) writes a null element as the text null, so build("a", null, 1) gives
			// "anull1".
			sb.append(obj);
		}
		return sb.toString();
	}
}
