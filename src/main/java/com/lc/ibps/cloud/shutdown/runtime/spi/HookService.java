/*
 * Contract for a shutdown action: a type label used for logging, plus an execute step receiving
 * application and mail settings.
 */
package com.lc.ibps.cloud.shutdown.runtime.spi;

import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.cloud.config.ApplicationConfig;

public interface HookService {
	
	String type();

	void execute(ApplicationConfig appConfig, BaseMailProperties mailProperties);
	
}
