/*
 * Holds an immutable client IP and a per-request HashMap. A second put under the same key replaces
 * the first, and getLoadBalance returns null for any key never put.
 */
package com.lc.ibps.cloud.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求状态：客户端IP与本次请求已固定的负载均衡服务器。
 */
public class RequestLocalModel {

	private final String ip;

	private final Map<String, String> loadBalance = new HashMap<String, String>();

	public RequestLocalModel(String ip) {
		this.ip = ip;
	}

	public String getIp() {
		return ip;
	}

	public void putLoadBalance(String key, String value) {
		loadBalance.put(key, value);
	}

	public String getLoadBalance(String key) {
		return loadBalance.get(key);
	}
}
