/*
 * Registers i18n base names on a Spring message source by scanning the configured directory for
 * properties files, stripping language suffixes from each file name, and adding each resulting
 * base name once. The language list, directory and both path formats come from environment
 * properties, with defaults.
 */
package com.lc.ibps.cloud.util;

import cn.hutool.core.io.IORuntimeException;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class MessageSourceUtil {
	
	private static Logger logger = LoggerFactory.getLogger(MessageSourceUtil.class);
	
	public static void addBeannames(ReloadableResourceBundleMessageSource source) {
		String messageString = EnvUtil.getProperty("com.lc.messages.langs", "zh_CN,en_US");
		// Languages are split on commas without trimming, so a space after a comma becomes part of
		// the language code.
		Set<String> messageSet = new HashSet<String>(Arrays.asList(messageString.split(",")));
		
		String i18nDir = EnvUtil.getProperty("com.lc.messages.dir", "i18n");
		String i18nBeannameFmt = EnvUtil.getProperty("com.lc.messages.beanname.fmt", "classpath:%s/%s");
		String i18nBeannameRule = EnvUtil.getProperty("com.lc.messages.beanname.rule", "classpath*:%s/*.properties");
		
		Resource[] resources = null;
		try {
			PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			String pathRuleAll = String.format(i18nBeannameRule, i18nDir);
			resources = resolver.getResources(pathRuleAll);
		} catch (IOException e) {
			// Scan failures are rethrown as unchecked exceptions.
			throw new IORuntimeException(e);
		}
			
		if(BeanUtils.isNotEmpty(resources)) {
			if(logger.isInfoEnabled()) {
				logger.info("Starting to load message source.");
			}
			Set<String> sourceSet = new HashSet<String>();
			for (Resource resource : resources) {
				loadMessageNames(source, messageSet, i18nDir, i18nBeannameFmt, sourceSet, resource);
			}
			if(logger.isInfoEnabled()) {
				logger.info("Finished of load {} message source.", sourceSet);
			}
		}
	}

	private static void loadMessageNames(ReloadableResourceBundleMessageSource source, Set<String> messageSet, String i18nDir, String i18nBeannameFmt, Set<String> sourceSet, Resource resource) {
		String name = resource.getFilename();
		// Everything from the first dot on is dropped: messages_zh_CN.properties gives
		// messages_zh_CN.
		name = name.split("\\.")[0];
		name = createBeanname(messageSet, i18nBeannameFmt, i18nDir, name);
		// Each language file of one bundle maps to the same base name, so repeats are skipped
		// here.
		if(sourceSet.contains(name) ) {
			return;
		}
		sourceSet.add(name);
		source.addBasenames(name);
		if(logger.isDebugEnabled()) {
			logger.debug("Add message source {}", name);
		}
	}

	// 去掉文件名中的语言后缀，得到基础名
	private static String createBeanname(Set<String> messageSet, String i18nBeannameFmt, String i18nDir, String name) {
		Iterator<String> it = messageSet.iterator();
		while (it.hasNext()) {
			// replaceAll treats each language code as a regular expression and removes it anywhere
			// in the name, not only at the end.
			name = name.replaceAll(it.next(), "");
		}
		// Worked through: messages_zh_CN loses zh_CN to become messages_, the trailing underscore
		// is cut, and the default format yields classpath:i18n/messages.
		if (name.endsWith("_")) {
			name = name.substring(0, name.length() - 1);
		}
		return String.format(i18nBeannameFmt, i18nDir, name);
	}
}
