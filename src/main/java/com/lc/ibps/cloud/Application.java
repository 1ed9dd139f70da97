/*
 * Starts the Spring Boot service and declares the beans it shares. The mail settings bean exists
 * only when mail.host is set, and the hook bean gets that bean or null. The hook is registered
 * with the JVM and also kept as a bean, so it runs at shutdown and tests can call it directly.
 * Every Ribbon client gets BasicRibbonConfiguration as its default configuration.
 */
package com.lc.ibps.cloud;

import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.filter.LogFilter;
import com.lc.ibps.cloud.ribbon.loadbalancer.BasicRibbonConfiguration;
import com.lc.ibps.cloud.shutdown.runtime.HookThread;
import com.lc.ibps.cloud.util.MessageSourceUtil;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.netflix.ribbon.RibbonClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;

/**
 * 服务启动类：注册日志过滤器、Ribbon默认配置、国际化资源与关闭hook。
 */
@SpringBootApplication
@RibbonClients(defaultConfiguration = BasicRibbonConfiguration.class)
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	@Bean
	public LogFilter logFilter() {
		return new LogFilter();
	}

	@Bean
	public ReloadableResourceBundleMessageSource messageSource() {
		ReloadableResourceBundleMessageSource source = new ReloadableResourceBundleMessageSource();
		source.setDefaultEncoding("UTF-8");
		// MessageSourceUtil fills in the basenames; ServiceTest expects classpath:i18n/a and
		// classpath:i18n/b, each once.
		MessageSourceUtil.addBeannames(source);
		return source;
	}

	/**
	 * 仅在配置了mail.host时存在。
	 */
	@Bean
	@ConditionalOnProperty(prefix = "mail", name = "host")
	@ConfigurationProperties(prefix = "mail")
	public BaseMailProperties mailProperties() {
		// Spring binds mail.* onto this instance after it is returned, so field defaults such as
		// UTF-8 stay unless they are configured.
		return new BaseMailProperties();
	}

	@Bean
	public HookThread hookThread(ApplicationConfig applicationConfig, ObjectProvider<BaseMailProperties> mailProperties) {
		// getIfAvailable gives null when the mail bean was not created.
		HookThread hookThread = new HookThread(applicationConfig, mailProperties.getIfAvailable());
		Runtime.getRuntime().addShutdownHook(hookThread);
		return hookThread;
	}
}
