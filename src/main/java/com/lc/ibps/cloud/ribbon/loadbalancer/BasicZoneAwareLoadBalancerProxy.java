/*
 * Keeps Ribbon's zone-aware selection, then passes its pick, together with the servers reachable
 * at that moment, to an injected BasicLoadBalancerRandomRule. The result of that rule's proxy call
 * is what callers receive. The injected rule must be set before chooseServer is first called.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 区域感知负载均衡器代理：规则选出的服务器再经BasicLoadBalancerRandomRule按客户端IP代理。
 */
public class BasicZoneAwareLoadBalancerProxy extends ZoneAwareLoadBalancer<Server> {

	@Autowired
	private BasicLoadBalancerRandomRule basicLoadBalancerRandomRule;

	public BasicZoneAwareLoadBalancerProxy(IClientConfig clientConfig, IRule rule, IPing ping, ServerList<Server> serverList, ServerListFilter<Server> filter, ServerListUpdater serverListUpdater) {
		super(clientConfig, rule, ping, serverList, filter, serverListUpdater);
	}

	@Override
	public Server chooseServer(Object key) {
		// super.chooseServer runs first, so the configured IRule and the zone logic still make the
		// default pick. proxy then decides the final server from that pick and the reachable list.
		return basicLoadBalancerRandomRule.proxy(getReachableServers(), super.chooseServer(key));
	}
}
