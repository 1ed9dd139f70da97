/*
 * Checks the service under the random-rule setting. The demo client's balancer must use Ribbon's
 * RandomRule, log that choice at startup and spread a request's picks over both servers. The
 * shutdown hook, run directly, must log the stop and the missing mail settings. CapturedOutput
 * gives each test the console text.
 */
package com.lc.ibps.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.ibps.cloud.shutdown.runtime.HookThread;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.RandomRule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

/** A service with the random rule set (the default rule left on), the ribbon proxy off and no mail settings. */
@SpringBootTest(properties = { "com.lc.ribbon.rule.random=true", "demo.ribbon.listOfServers=127.0.0.1:9001,127.0.0.2:9002" })
@ExtendWith(OutputCaptureExtension.class)
class RuleSettingTest {

	@Autowired
	SpringClientFactory clientFactory;

	@Autowired
	HookThread hookThread;

	@Test
	void randomRuleChosenBySettingAndProxyOff(CapturedOutput output) {
		// The factory creates the demo balancer on first use. The cast is needed to read its rule,
		// which ILoadBalancer does not expose.
		ILoadBalancer demo = clientFactory.getLoadBalancer("demo");
		assertTrue(((BaseLoadBalancer) demo).getRule() instanceof RandomRule);
		// The rule is logged at startup. In the next check, twenty random picks over two servers
		// all land on one host with probability 2 × 0.5^20, about two in a million, so expecting
		// both hosts is stable.
		assertTrue(output.getOut().contains("The ribbon rule is 'com.netflix.loadbalancer.RandomRule'."));
		// proxy off: the local-host pin does not apply
		assertEquals(2, ServiceTest.inRequest("127.0.0.1", () -> ServiceTest.hosts(demo, 20)).size());
	}

	@Test
	void shutdownHookWithoutMailSettingsSendsNothing(CapturedOutput output) {
		// run executes the hook on this test thread; the registered JVM hook still runs at exit.
		hookThread.run();
		// 8080 is server.port's default, since this test sets no port.
		assertTrue(output.getOut().contains("Hook: cloud-service Shutdown on port(s) 8080."));
		// With no mail.host the mail bean is absent, so the hook was given null.
		assertTrue(output.getOut().contains("mail setting is null."));
	}
}
