/*
 * Replaces Ribbon's chosen server with one that sticks to the client IP and service, stored in the
 * current request's RequestLocal model. proxy passes through unless the proxy switch is on. proxy0
 * hashes the client IP and app name into a key and reuses a server recorded under that key when
 * getServer finds it still in the list. Otherwise putCloseServer picks one in this order: a live
 * server on the client's own host (random among several), then the first live host from the
 * configured weight map, then the server Ribbon passed in. putServer records a hash of the chosen
 * server's host:port and app name under the key, and getServer matches candidates against that
 * hash.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.request.RequestLocalModel;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 基础负载均衡器随机规则。
 * 实现以IP地址为基础的哈希负载均衡器。
 *
 */
public class BasicLoadBalancerRandomRule {

	private Logger logger = LoggerFactory.getLogger(BasicLoadBalancerRandomRule.class);

	/**
	 * Source of the isRibbonProxy and isRibbonLocalProxy switches and of the ordered weight map.
	 */
	@Autowired
	private ApplicationConfig applicationConfig;

	/**
	 * 代理返回zone代理机器
	 * 1. 参数错误直接返回server
	 * 2. 不提供服务的情况直接返回server
	 * 3. 上下文丢失直接返回server
	 */
	public Server proxy(List<Server> servers, Server server) {
		// With the switch off, Ribbon's own choice is returned unchanged.
		if (applicationConfig.isRibbonProxy()) {
			return proxy0(servers, server);
		}
		return server;
	}

	/**
	 * 代理返回zone代理机器
	 * 1. 参数错误直接返回server
	 * 2. 不提供服务的情况直接返回server
	 * 3. 上下文丢失直接返回server
	 */
	private Server proxy0(List<Server> servers, Server server) {
		if (BeanUtils.isEmpty(servers) || BeanUtils.isEmpty(server)) {
			return server;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("loadbalance server for {} in {}", server.getMetaInfo().getAppName(), servers);
		}

		RequestLocalModel requestLocal = RequestLocal.current();

		// No RequestLocal is bound on this thread, for example a call made outside
		// LogFilter.doFilter, so there is no client IP to key on.
		if (requestLocal == null) {
			String serviceName = server.getMetaInfo().getAppName();
			String address = server.getHostPort();
			if (logger.isDebugEnabled()) {
				logger.debug("default loadbalance server for {} of {}", serviceName, address);
			}
			// 上下文丢失时直接返回原服务器
			return server;
		}

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("start");
			}

			String ip = requestLocal.getIp();
			if (logger.isDebugEnabled()) {
				logger.debug("loadbalance server from {} for {}", ip, server.getMetaInfo().getAppName());
			}

			String appName = server.getMetaInfo().getAppName();
			// The key is the MD5 of the client IP, "_" and the app name joined by
			// StringUtil.build, so calls from the same IP to the same service share a key.
			String key = EncryptUtil.encryptMd5(StringUtil.build(ip, "_", appName).getBytes());
			// With only one candidate there is nothing to choose. The passed-in server is recorded
			// and returned without any lookup.
			if (servers.size() == 1) {
				putServer(key, requestLocal, server);
				if (logger.isDebugEnabled()) {
					logger.debug("only one server available");
				}
				return server;
			}

			Server oldServer = getServer(key, requestLocal, servers);
			if (oldServer != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("load old server");
				}
				// 使用旧的
				return oldServer;
			}
			// 分配新机器
			server = putCloseServer(key, requestLocal, servers, server);
			if (logger.isDebugEnabled()) {
				logger.debug("load new server");
			}
			return server;
		} finally {
			if (logger.isDebugEnabled()) {
				logger.debug("end");
			}
		}
	}

	/**
	 * The stored value is the MD5 of host:port, "_" and the app name. getServer rebuilds the same
	 * hash for each candidate, so both must build it identically.
	 */
	private void putServer(String key, RequestLocalModel requestLocal, Server server) {
		String serviceName = server.getMetaInfo().getAppName();
		String address = server.getHostPort();
		String md5 = EncryptUtil.encryptMd5(StringUtil.build(address, "_", serviceName).getBytes());
		requestLocal.putLoadBalance(key, md5);

		if (logger.isDebugEnabled()) {
			logger.debug("loadbalance server for {} of {}", serviceName, address);
		}
	}

	/*
	 * 分配新机器
	 * 首选使用本地
	 * 其次，有权重，使用权重中优先级高的
	 * 都没有则使用传入的机器
	 */
	private Server putCloseServer(String key, RequestLocalModel requestLocal, List<Server> servers, Server server) {
		String ip = requestLocal.getIp();

		Server closeServer = null;
		List<Server> closeServers = new ArrayList<Server>();
		// 本地
		if (applicationConfig.isRibbonLocalProxy()) {
			for (Server tserver : servers) {
				String host = tserver.getHost();
				if (ip.equals(host) && (tserver.isAlive() || tserver.isReadyToServe())) {
					closeServers.add(tserver);
					if (logger.isDebugEnabled()) {
						logger.debug("loadbalance for local server {} of {}", tserver.getMetaInfo().getAppName(), host);
					}
				}
			}
		}
		if (BeanUtils.isEmpty(closeServers)) {
			// 首先查看配置文件优先级高的
			Map<String, Integer> weight = applicationConfig.getOrderedWeight();
			if (logger.isDebugEnabled()) {
				logger.debug("loadbalance server weight map {}", weight);
			}
			Map<String, Server> serversMap = new LinkedHashMap<String, Server>();
			for (Server tserver : servers) {
				String host = tserver.getHost();
				// Keyed by host alone, so when two servers share a host the later one in the list
				// is kept.
				serversMap.put(host, tserver);
			}
			// Hosts are tried in the weight map's iteration order, and the first one present and
			// alive wins. For example, with weights for hostA then hostB and hostA not in the
			// list, hostB is used if it is alive.
			for (String weightHost : weight.keySet()) {
				closeServer = serversMap.get(weightHost);
				if (BeanUtils.isNotEmpty(closeServer) && closeServer.isAlive()) {
					if (logger.isDebugEnabled()) {
						logger.debug("loadbalance for server {} of {} weight={}.", closeServer.getMetaInfo().getAppName(), weightHost, weight.get(weightHost));
					}
					break;
				}
			}
			// 权重都没有则使用零时请求的机器
			if (BeanUtils.isEmpty(closeServer) || !closeServer.isAlive()) {
				closeServer = server;
			}
		} else {
			if (closeServers.size() == 1) {
				closeServer = closeServers.get(0);
			} else {
				// Several local servers are chosen between uniformly at random.
				Random rand = new Random();
				int idx = rand.nextInt(closeServers.size());
				closeServer = closeServers.get(idx);
			}
		}
		// Whichever branch chose the server, it is recorded so a later call with the same key gets
		// it back from getServer.
		putServer(key, requestLocal, closeServer);
		return closeServer;
	}

	private Server getServer(String key, RequestLocalModel requestLocal, List<Server> servers) {
		// Returns null when nothing is recorded, or when the recorded server is no longer in the
		// list. proxy0 then assigns a server again.
		String val = requestLocal.getLoadBalance(key);
		if (StringUtil.isEmpty(val)) {
			return null;
		}
		for (Server server : servers) {
			String address = server.getHostPort();
			String serviceName = server.getMetaInfo().getAppName();
			String md5 = EncryptUtil.encryptMd5(StringUtil.build(address, "_", serviceName).getBytes());
			if (val.equals(md5)) {
				if (logger.isDebugEnabled()) {
					logger.debug("loadbalance server for {} of {}", serviceName, address);
				}
				return server;
			}
		}
		return null;
	}
}
