/*
 * Delegates to Hutool's ServletUtil.getClientIP with no extra header names, so only its built-in
 * proxy headers are consulted.
 */
package com.lc.ibps.cloud.utils;

import cn.hutool.extra.servlet.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具类。
 */
public class RequestUtil {

	private RequestUtil() {
	}

	/**
	 * 客户端地址：先取代理头（X-Forwarded-For、X-Real-IP等）中的首个地址，否则取连接的远程地址。
	 */
	public static String getIpAddr(HttpServletRequest request) {
		return ServletUtil.getClientIP(request);
	}
}
