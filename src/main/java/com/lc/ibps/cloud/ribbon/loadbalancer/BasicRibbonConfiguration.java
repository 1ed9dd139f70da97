/*
 * Spring bean definitions for Ribbon. ribbonLoadBalancer wraps the IRule bean in a
 * BasicZoneAwareLoadBalancerProxy and logs the rule's class. The rule depends on properties under
 * com.lc.ribbon.rule: each alternative rule is created only when its property is "true". The
 * weighted-response-time default is created only when it is not switched off and none of the
 * alternatives is on. The client-IP rule is also registered as a bean here.
 */
package com.lc.ibps.cloud.ribbon.loadbalancer;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AvailabilityFilteringRule;
import com.netflix.loadbalancer.BestAvailableRule;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IPing;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.RandomRule;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;
import com.netflix.loadbalancer.ServerListFilter;
import com.netflix.loadbalancer.ServerListUpdater;
import com.netflix.loadbalancer.WeightedResponseTimeRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Ribbon负载的配置信息。
 *
 * #配置权重规则策略
 * com.lc.ribbon.rule.weighted-response-time=true
 *
 */
public class BasicRibbonConfiguration {

	private static final Logger log = LoggerFactory.getLogger(BasicRibbonConfiguration.class);

	/**
	 * 负载均衡器：ZoneAwareLoadBalancer
	 */
	@Bean
	public ILoadBalancer ribbonLoadBalancer(IClientConfig clientConfig, ServerList<Server> serverList, ServerListFilter<Server> serverListFilter, IRule rule, IPing ping, ServerListUpdater serverListUpdater) {
		if (log.isInfoEnabled()) {
			log.info("The ribbon rule is '{}'.", rule.getClass().getName());
		}
		// The rule passed in is whichever IRule bean the conditional methods below produced.
		return new BasicZoneAwareLoadBalancerProxy(clientConfig, rule, ping, serverList, serverListFilter, serverListUpdater);
	}

	/**
	 * 基于客户端IP的负载均衡规则。
	 */
	@Bean
	public BasicLoadBalancerRandomRule BasicLoadBalancerRandomRule() {
		// Declared as a bean so Spring injects its @Autowired ApplicationConfig, which proxy reads
		// on every call.
		return new BasicLoadBalancerRandomRule();
	}

	/**
	 * 默认规则
	 * 总体思路：根据平均响应时间计算所有服务的权重，响应时间越快服务权重越大，被选中的概率越高。
	 * 刚启动时，如果统计信息不足，则使用RoundRobinRule策略，等统计信息足够，会切换到WeightedResponseTime。
	 * 启用其他规则时不使用默认规则。
	 */
	@Bean
	@ConditionalOnExpression("${com.lc.ribbon.rule.weighted-response-time:true} && !${com.lc.ribbon.rule.availability-filtering:false} && !${com.lc.ribbon.rule.best-available:false} && !${com.lc.ribbon.rule.round-robin:false} && !${com.lc.ribbon.rule.random:false}")
	public IRule weightedResponseTimeRule() {
		// With no properties set, the expression is true && !false && !false && !false && !false,
		// so this rule is used. Setting for example com.lc.ribbon.rule.random=true makes it false,
		// and setting weighted-response-time=false also removes it.
		return new WeightedResponseTimeRule();
	}

	/**
	 * 过滤规则
	 * 先过滤掉故障实例，在选择实例的并发请求数小于阀值的实例
	 */
	@Bean
	@ConditionalOnProperty(prefix = "com.lc.ribbon.rule", name = "availability-filtering", havingValue = "true", matchIfMissing = false)
	public IRule availabilityFilteringRule() {
		// Created only when availability-filtering is exactly "true". A missing property leaves it
		// out.
		return new AvailabilityFilteringRule();
	}

	/**
	 * 选择最少请求规则
	 * 选择一个最小的并发请求的server
	 * 逐个考察Server，如果某个Server被标记为tripped，则过滤
	 * 然后选择ActiveRequestCount最小的Server
	 */
	@Bean
	@ConditionalOnProperty(prefix = "com.lc.ribbon.rule", name = "best-available", havingValue = "true", matchIfMissing = false)
	public IRule bestAvailableRule() {
		// Created only when best-available is "true", which also switches off the
		// weighted-response-time default.
		return new BestAvailableRule();
	}

	/**
	 * 轮询规则
	 * 按照一定的顺序轮询每一个实例
	 */
	@Bean
	@ConditionalOnProperty(prefix = "com.lc.ribbon.rule", name = "round-robin", havingValue = "true", matchIfMissing = false)
	public IRule roundRobinRule() {
		// Created only when round-robin is "true", which also switches off the default.
		return new RoundRobinRule();
	}

	/**
	 * 随机规则
	 * 随机地选择一个可用的服务实例
	 */
	@Bean
	@ConditionalOnProperty(prefix = "com.lc.ribbon.rule", name = "random", havingValue = "true", matchIfMissing = false)
	public IRule randomRule() {
		// Created only when random is "true", which also switches off the default.
		return new RandomRule();
	}
}
