/*
 * Keeps the Spring environment in a static field during startup, so static code with no bean
 * access, such as MDCUtil, can read properties.
 */
package com.lc.ibps.base.core.util;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

/**
 * 环境配置工具类，读取服务的配置（配置文件、系统属性、命令行参数）。
 * 作为EnvironmentPostProcessor登记在META-INF/spring.factories中，启动之初即可使用。
 */
public class EnvUtil implements EnvironmentPostProcessor {

	/**
	 * Null until Spring calls postProcessEnvironment, and both getProperty methods need that call
	 * to have happened.
	 */
	private static Environment environment;

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
		environment = env;
	}

	public static String getProperty(String key, String defaultValue) {
		// Gives defaultValue only when the key is absent; a key set to empty text returns that
		// empty text.
		return environment.getProperty(key, defaultValue);
	}

	public static <T> T getProperty(String key, Class<T> targetType) {
		return environment.getProperty(key, targetType);
	}
}
