/*
 * Logs a shutdown warning with the application's name and port, then hands the same application
 * config and optional mail settings to each HookService implementation found through Java service
 * loading, in the order the loader yields them.
 */
package com.lc.ibps.cloud.shutdown.runtime;

import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.core.util.SpiServiceUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关闭hook线程。
 */
public class HookThread extends Thread {
	
	protected static final Logger logger = LoggerFactory.getLogger(HookThread.class);

	/**
	 * Implementations are looked up once, when the thread object is built; the loader's iterator
	 * instantiates them lazily during run.
	 */
	protected ServiceLoader<HookService> hookServices = SpiServiceUtil.loadAll(HookService.class);
	
	protected ApplicationConfig appConfig;

	protected BaseMailProperties mailProperties;

	private HookThread() {
	}

	/**
	 * With this constructor mailProperties stays null, so a mail hook receives no settings and
	 * skips sending.
	 */
	public HookThread(ApplicationConfig appConfig) {
		this();
		this.appConfig = appConfig;
	}

	public HookThread(ApplicationConfig appConfig, BaseMailProperties mailProperties) {
		this();
		this.appConfig = appConfig;
		this.mailProperties = mailProperties;
	}

	@Override
	public void run() {
		logger.warn("Hook: {} Shutdown on port(s) {}.", appConfig.getName(), appConfig.getPort());
		Iterator<HookService> hookServiceIterator = hookServices.iterator();
		HookService hookService = null;
		// A hook that throws ends the loop, and later hooks do not run.
		while (hookServiceIterator.hasNext()) {
			hookService = hookServiceIterator.next();
			logger.info("Hook service of type {} executing.", hookService.type());
			hookService.execute(appConfig, mailProperties);
		}
	}
	
}
