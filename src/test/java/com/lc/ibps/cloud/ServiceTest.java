/*
 * Runs the service on a random port with proxying, local proxying and host weights switched on.
 * Mail points at an in-process GreenMail SMTP server, and two Ribbon clients have static server
 * lists. Two probe filters record thread state into the static during and after maps: inner while
 * the request is being served, outer once the chain has returned. get() reads these maps. The
 * tests cover the request context and MDC, the order of Ribbon picks, the message source basenames
 * and the shutdown mail.
 */
package com.lc.ibps.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.shutdown.runtime.HookThread;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.WeightedResponseTimeRule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.Filter;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.context.request.RequestContextHolder;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"demo.ribbon.listOfServers=127.0.0.1:9001,127.0.0.2:9002,127.0.0.3:9003",
		"other.ribbon.listOfServers=127.0.0.4:9004,127.0.0.5:9005",
		"com.lc.ribbon.proxy=true", "com.lc.ribbon.local-proxy=true",
		"com.lc.ribbon.weight.127.0.0.1=1", "com.lc.ribbon.weight.127.0.0.2=5",
		"mail.host=127.0.0.1", "mail.mail-address=svc@localhost", "mail.notify-to=a@localhost, b@localhost" })
class ServiceTest {

	// Port 0 lets GreenMail take a free port. It starts in the static initializer, so the port
	// exists before Spring reads mail.port.
	static final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

	static {
		greenMail.start();
	}

	// Static so the lambda filters can write into it. Each request overwrites the keys, so get()
	// reads them right after its own exchange.
	static final Map<String, Object> during = new HashMap<>();

	static final Map<String, Object> after = new HashMap<>();

	// The supplier is evaluated when the context resolves mail.port, which is after
	// greenMail.start.
	@DynamicPropertySource
	static void mailPort(DynamicPropertyRegistry registry) {
		registry.add("mail.port", () -> greenMail.getSmtp().getPort());
	}

	/** Records what the code before and after LogFilter sees on the serving thread. */
	@TestConfiguration
	static class Probes {
		@Bean
		FilterRegistrationBean<Filter> outer() {
			FilterRegistrationBean<Filter> bean = new FilterRegistrationBean<>((req, res, chain) -> {
				chain.doFilter(req, res);
				// Runs after the whole inner chain returns, so it captures what LogFilter and the
				// later filters leave on the serving thread.
				after.put("mdc", MDC.getCopyOfContextMap());
				after.put("local", RequestLocal.current());
				after.put("id", ContextUtil.getId());
				after.put("attributes", RequestContextHolder.getRequestAttributes());
			});
			// Order -2 puts this filter ahead of the filters with default order, so its post-chain
			// code runs after theirs.
			bean.setOrder(-2);
			return bean;
		}

		@Bean
		Filter inner() {
			// It never calls chain.doFilter, so no handler runs and the requested paths need no
			// mapping.
			return (req, res, chain) -> {
				during.put("mdc", MDC.getCopyOfContextMap());
				// current() is non-null here only if an earlier filter called RequestLocal.init
				// for this thread.
				during.put("ip", RequestLocal.current().getIp());
				during.put("id", ContextUtil.getId());
			};
		}
	}

	@Autowired
	TestRestTemplate rest;

	@Autowired
	SpringClientFactory clientFactory;

	@Autowired
	ReloadableResourceBundleMessageSource messageSource;

	@Autowired
	HookThread hookThread;

	@Autowired
	BaseMailProperties mailProperties;

	@Autowired
	ApplicationConfig appConfig;

	@SuppressWarnings("unchecked")
	Map<String, String> get(String url, String traceId, String client) {
		HttpHeaders headers = new HttpHeaders();
		headers.add("X-Authorization-traceid", traceId);
		if (client != null) {
			headers.add("X-Authorization-client", client);
			headers.add("X-Authorization-access-token", "tok-1");
		}
		rest.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
		// An MDC copy can be null when nothing was ever put, so both null and empty count as
		// cleared.
		assertTrue(after.get("mdc") == null || ((Map<?, ?>) after.get("mdc")).isEmpty());
		assertNull(after.get("local"));
		assertNull(after.get("id"));
		assertNull(after.get("attributes"));
		return (Map<String, String>) during.get("mdc");
	}

	@Test
	void logFilterSetsRequestContextAndMdcAndClearsThem() {
		Map<String, String> mdc = get("/a?x=1", "t-1", "127.0.0.9");
		assertEquals("t-1", mdc.get("traceid"));
		assertEquals("127.0.0.9", mdc.get("clientip"));
		assertEquals("127.0.0.9", during.get("ip"));
		assertEquals(during.get("id"), mdc.get("spanid"));
		assertEquals("/a", mdc.get("url"));
		assertEquals("GET", mdc.get("method"));
		// Query x=1 becomes the parameter map x → ["1"], serialized as {"x":["1"]}.
		assertEquals("{\"x\":[\"1\"]}", mdc.get("paramters"));
		assertTrue(mdc.get("headers").contains("\"t-1\""));
		// The access token tok-1 must not appear in the logged headers.
		assertFalse(mdc.get("headers").contains("tok-1"));
		assertEquals("cloud-service", mdc.get("appname"));
		assertEquals(appConfig.getIpAddress(), mdc.get("serverip"));

		String spanId = mdc.get("spanid");
		mdc = get("/b", " ", null);
		assertEquals("127.0.0.1", mdc.get("clientip"));
		assertTrue(mdc.get("traceid").trim().length() > 0);
		assertNotEquals(spanId, mdc.get("spanid"));
		assertNotEquals(mdc.get("spanid"), mdc.get("traceid"));
	}

	// Makes the given number of picks with a null key and returns the distinct hosts, so a
	// one-element set means every pick went to the same host.
	static Set<String> hosts(ILoadBalancer lb, int times) {
		Set<String> hosts = new HashSet<>();
		for (int i = 0; i < times; i++) {
			hosts.add(lb.chooseServer(null).getHost());
		}
		return hosts;
	}

	// Runs the picks inside a simulated request by setting RequestLocal on this thread. The
	// finally block removes it, so later picks on the same thread run outside any request.
	// RuleSettingTest reuses this.
	static Set<String> inRequest(String ip, Supplier<Set<String>> choices) {
		RequestLocal.init(ip);
		try {
			return choices.get();
		} finally {
			RequestLocal.remove();
		}
	}

	@Test
	void ribbonPinsLocalThenWeightedThenRulePick() {
		ILoadBalancer demo = clientFactory.getLoadBalancer("demo");
		// Without com.lc.ribbon.rule.random, the demo client's rule is expected to be
		// WeightedResponseTimeRule.
		assertTrue(((BaseLoadBalancer) demo).getRule() instanceof WeightedResponseTimeRule);
		assertEquals(Set.of("127.0.0.3"), inRequest("127.0.0.3", () -> hosts(demo, 4)));
		assertEquals(Set.of("127.0.0.2"), inRequest("127.0.0.9", () -> hosts(demo, 4)));

		// no weighted or local host: the rule's round-robin pick, pinned within the request only
		ILoadBalancer other = clientFactory.getLoadBalancer("other");
		assertEquals(1, inRequest("127.0.0.9", () -> hosts(other, 4)).size());
		// Outside a request RequestLocal.current() is null, so nothing is pinned and four picks
		// over two servers reach both.
		assertEquals(2, hosts(other, 4).size());
	}

	@Test
	void messageSourceRegistersEachBundleOnce() {
		// Each basename appears once in the set. a.hi resolves per locale, and b.x comes from the
		// second bundle.
		assertEquals(Set.of("classpath:i18n/a", "classpath:i18n/b"), messageSource.getBasenameSet());
		assertEquals("ni hao", messageSource.getMessage("a.hi", null, Locale.SIMPLIFIED_CHINESE));
		assertEquals("hello", messageSource.getMessage("a.hi", null, Locale.US));
		assertEquals("bee", messageSource.getMessage("b.x", null, Locale.US));
	}

	@Test
	void shutdownHookMailsEveryNotifyAddress() throws Exception {
		// GreenMail stores one message per recipient, so a single mail to two addresses makes the
		// count reach 2.
		hookThread.run();
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		// Both name parts are cloud-service since com.lc.app.id is unset. The trailing 0 matches
		// ApplicationConfig's port, which a random-port test reads as 0.
		assertEquals("IBPS服务【cloud-service:cloud-service:" + appConfig.getIpAddress() + ":0】已下线！！！", message.getSubject());
		assertEquals("a@localhost, b@localhost", message.getHeader("To", ","));
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// The first body part is expected to be an attached file whose name ends in .log.
		assertTrue(parts.getBodyPart(0).getFileName().endsWith(".log"));

		// Changes the shared mail bean in place. The hook was given this same bean, so its next
		// run is expected to use the new list.
		mailProperties.setNotifyTo("c@localhost;d@localhost");
		hookThread.run();
		// Two messages from each run make four, so index 2 is the first copy of the second mail.
		assertTrue(greenMail.waitForIncomingEmail(5000, 4));
		// The semicolon-separated list ends in the same comma-joined To form as before, so both
		// separators are accepted.
		assertEquals("c@localhost, d@localhost", greenMail.getReceivedMessages()[2].getHeader("To", ","));
	}
}
