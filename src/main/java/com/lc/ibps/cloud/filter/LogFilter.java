/*
 * Binds per-request context to the current thread for each HTTP request, fills the logging MDC,
 * and always clears that context once the filter chain returns. doFilter works out the client IP
 * and stores several values for the request: the request and response, a RequestLocal seeded with
 * that IP, a fresh span id and a trace id. It then builds a String-to-String map of request
 * details, including JSON of the headers and parameters, and hands it to LogUtil.setMDC.
 * fillHeaders tops up the header map before access-token values are masked. The finally block
 * undoes all thread-bound state in one place, so a pooled thread does not carry it into its next
 * request.
 */
package com.lc.ibps.cloud.filter;

import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.ThreadContextUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.tx.TransactionHelper;
import com.lc.ibps.base.saas.context.TenantContext;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.context.RequestContext;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.request.RequestLocal;
import com.lc.ibps.cloud.util.MDCUtil;
import com.lc.ibps.cloud.utils.RequestUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * 请求过滤器。该过滤器主要处理请求链接处理，会将当前链接信息存入日志中。
 */

public class LogFilter implements Filter, Ordered {
	private static final Logger logger = LoggerFactory.getLogger(LogFilter.class);

	/**
	 * Supplies the server IP, port and version for the MDC map, so it must be injected before
	 * doFilter runs.
	 */
	@Autowired
	private ApplicationConfig applicationConfig;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (logger.isDebugEnabled()) {
			logger.debug("{} initial.", this.getClass().getName());
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Set before getParameterMap is called below, because a servlet request only decodes
		// parameters with an encoding that was set before they were first read.
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		String url = httpRequest.getRequestURI();
		// A non-blank X-Authorization-client header replaces the address from
		// RequestUtil.getIpAddr. The resulting ip is logged as clientip and also seeds
		// RequestLocal.
		String primaryClientIp = httpRequest.getHeader("X-Authorization-client");
		String ip = RequestUtil.getIpAddr(httpRequest);
		if (StringUtil.isNotBlank(primaryClientIp)) {
			ip = primaryClientIp;
		}
		try {
			// The request and response are bound before the chain runs so code further down can
			// reach them, and they are released in the finally block.
			RequestContext.setHttpServletRequest(httpRequest);
			RequestContext.setHttpServletResponse((HttpServletResponse) response);
			// BasicLoadBalancerRandomRule reads this IP back through RequestLocal.current().
			// Without it, that rule returns Ribbon's default server.
			RequestLocal.init(ip);

			ContextUtil.setId(UniqueIdUtil.getId()); // 设置发起方ID

			ServletWebRequest servletWebRequest = new ServletWebRequest(httpRequest, (HttpServletResponse) response);
			RequestContextHolder.setRequestAttributes(servletWebRequest);

			// Read back from ContextUtil, so spanid is the id generated just above and is new for
			// every request.
			String spanid = ContextUtil.getId();
			Map<String, String> outContextMap = new HashMap<String, String>();
			outContextMap.put("spanid", spanid);
			outContextMap.put("clientip", ip);
			outContextMap.put("serverip", applicationConfig.getIpAddress());
			// The port is turned into a string because every value in the MDC map is a String.
			outContextMap.put("serverport", StringUtil.build(applicationConfig.getPort(), ""));
			outContextMap.put("appversion", applicationConfig.getVersion());
			outContextMap.put("url", url);
			outContextMap.put("method", httpRequest.getMethod());
			// 设置TRACE_ID
			String headerTraceId = httpRequest.getHeader("X-Authorization-traceid");
			// A missing or blank header gets a new id. For example, with no header a UniqueIdUtil
			// id becomes both the ContextUtil trace id and the traceid entry.
			headerTraceId = StringUtil.isBlank(headerTraceId) ? UniqueIdUtil.getId() : headerTraceId;
			ContextUtil.setTraceId(headerTraceId);
			outContextMap.put("traceid", headerTraceId);

			// Copies each header by name. For a repeated header, getHeader returns only its first
			// value.
			Enumeration<String> headers = httpRequest.getHeaderNames();
			Map<String, String> headerMap = new HashMap<>();
			while (headers.hasMoreElements()) {
				String headerName = headers.nextElement();
				headerMap.put(headerName, httpRequest.getHeader(headerName));
			}

			// 无论网关如何传递client的请求头都不会丢失
			fillHeaders(httpRequest, headerMap);

			// Header values are logged as-is, but access token values are masked.
			headerMap.replaceAll((name, value) -> "X-Authorization-access_token".equalsIgnoreCase(name) || "X-Authorization-access-token".equalsIgnoreCase(name) ? "******" : value);
			// Serialised after the masking step, so both access-token header spellings appear as
			// "******" in the logged JSON.
			outContextMap.put("headers", JacksonUtil.toJsonString(headerMap));
			// getParameterMap maps each name to a String array, so each parameter appears as a
			// JSON array.
			outContextMap.put("paramters", JacksonUtil.toJsonString(httpRequest.getParameterMap()));
			// 设置默认的值
			LogUtil.setMDC(outContextMap);
			MDCUtil.setDefaultMDC();

			if (logger.isDebugEnabled()) {
				logger.debug("client log filter.");
			}

			if (logger.isDebugEnabled()) {
				logger.debug("execute next filter.");
			}
			// The chain runs inside try so the cleanup below still runs if a later filter or the
			// servlet throws.
			chain.doFilter(request, response);
		} finally {
			RequestContextHolder.resetRequestAttributes();
			RequestContext.clearHttpReqResponse();
			ContextUtil.cleanAll();
			ThreadContextUtil.cleanAll();
			TenantContext.clear();
			RequestLocal.remove();
			TransactionHelper.clearTransactionData();
		}
	}

	/**
	 * 填充头信息key。
	 * 无论请求如何传递，都不会丢失这些值。
	 */
	private void fillHeaders(HttpServletRequest httpRequest, Map<String, String> headerMap) {
		// HashMap.containsKey is case-sensitive while getHeader is not. When the container reports
		// a header as, for example, "x-authorization-systemid", the value is added again under the
		// exact spelling. Keys already present and blank values are skipped.
		String headerSystemId = httpRequest.getHeader("X-Authorization-systemid");
		if (!headerMap.containsKey("X-Authorization-systemid") && StringUtil.isNotBlank(headerSystemId)) {
			headerMap.put("X-Authorization-systemid", headerSystemId);
		}

		String headerApiPrefix = httpRequest.getHeader("X-Authorization-api-prefix");
		if (!headerMap.containsKey("X-Authorization-api-prefix") && StringUtil.isNotBlank(headerApiPrefix)) {
			headerMap.put("X-Authorization-api-prefix", headerApiPrefix);
		}

		String headerAuthorization = httpRequest.getHeader("X-Authorization-access_token");
		if (!headerMap.containsKey("X-Authorization-access_token") && StringUtil.isNotBlank(headerAuthorization)) {
			headerMap.put("X-Authorization-access_token", headerAuthorization);
		}

		String headerAuthorizationNormal = httpRequest.getHeader("X-Authorization-access-token");
		if (!headerMap.containsKey("X-Authorization-access-token") && StringUtil.isNotBlank(headerAuthorizationNormal)) {
			headerMap.put("X-Authorization-access-token", headerAuthorizationNormal);
		}

		String headerTenant = httpRequest.getHeader("X-Authorization-tenantid");
		if (!headerMap.containsKey("X-Authorization-tenantid") && StringUtil.isNotBlank(headerTenant)) {
			headerMap.put("X-Authorization-tenantid", headerTenant);
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getOrder() {
		// Spring sorts Ordered objects with lower values first, so -1 puts this filter ahead of
		// ones ordered 0 or higher.
		return -1;
	}
}
