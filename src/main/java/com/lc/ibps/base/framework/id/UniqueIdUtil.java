/*
 * Returns the next ID of Hutool's shared Snowflake generator as a decimal string.
 */
package com.lc.ibps.base.framework.id;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一ID工具类。
 */
public class UniqueIdUtil {

	private UniqueIdUtil() {
	}

	public static String getId() {
		return IdUtil.getSnowflakeNextIdStr();
	}
}
