/*
 * Per-thread tenant ID; clear removes the entry, so a reused thread starts without one.
 */
package com.lc.ibps.base.saas.context;

/**
 * 租户上下文，保存当前线程的租户。
 */
public class TenantContext {

	private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<String>();

	private TenantContext() {
	}

	public static void clear() {
		TENANT_ID.remove();
	}
}
