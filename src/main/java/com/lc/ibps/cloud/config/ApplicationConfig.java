/*
 * Gathers the service's identity and its Ribbon switches from the environment. Scalar settings
 * come from @Value with fallbacks. The constructor binds the weight entries into a map ordered by
 * descending weight, and the local address is read once, at creation.
 */
package com.lc.ibps.cloud.config;

import cn.hutool.core.net.NetUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 服务信息与Ribbon负载配置。
 *
 * #按客户端IP固定负载的服务器
 * com.lc.ribbon.proxy=true
 * #优先客户端本机上的服务器
 * com.lc.ribbon.local-proxy=true
 * #主机权重，权重高者优先
 * com.lc.ribbon.weight.127.0.0.2=10
 */
@Component
public class ApplicationConfig {

	/**
	 * Falls back to spring.application.name, then to "application".
	 */
	@Value("${com.lc.app.id:${spring.application.name:application}}")
	private String id;

	@Value("${spring.application.name:application}")
	private String name;

	/**
	 * Read as configured, so a random-port test gets 0, not the port actually bound.
	 */
	@Value("${server.port:8080}")
	private int port;

	@Value("${com.lc.app.version:}")
	private String version;

	@Value("${com.lc.ribbon.proxy:false}")
	private boolean ribbonProxy;

	@Value("${com.lc.ribbon.local-proxy:false}")
	private boolean ribbonLocalProxy;

	/**
	 * LinkedHashMap keeps the insertion order that the constructor sorts into.
	 */
	private final Map<String, Integer> orderedWeight = new LinkedHashMap<String, Integer>();

	/**
	 * 本机地址，运行时获取。
	 */
	private final String ipAddress = NetUtil.getLocalhostStr();

	public ApplicationConfig(Environment environment) {
		// Binds the entries under com.lc.ribbon.weight as a map from host to integer; with none
		// configured, the map is empty.
		Map<String, Integer> weight = Binder.get(environment).bind("com.lc.ribbon.weight", Bindable.mapOf(String.class, Integer.class)).orElse(Collections.emptyMap());
		weight.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> orderedWeight.put(e.getKey(), e.getValue()));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public int getPort() {
		return port;
	}

	public String getVersion() {
		return version;
	}

	public boolean isRibbonProxy() {
		return ribbonProxy;
	}

	public boolean isRibbonLocalProxy() {
		return ribbonLocalProxy;
	}

	/**
	 * 主机到权重，按权重从高到低排列。
	 */
	public Map<String, Integer> getOrderedWeight() {
		// Returns the internal map itself, so a change made by any caller is seen by every reader.
		return orderedWeight;
	}
}
