/*
 * Sends an email reporting that the service has gone offline to the addresses in the notify-to
 * setting. The subject is built from the application's id, name, IP and port, and the body adds
 * the offline time. The same body is written to a temporary file under /tmp/stack/, attached to
 * the mail, and deleted after the send attempt.
 */
package com.lc.ibps.cloud.shutdown.runtime.spi.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.cloud.config.ApplicationConfig;
import com.lc.ibps.cloud.shutdown.runtime.spi.HookService;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailHookService implements HookService {
	
	private static final Logger logger = LoggerFactory.getLogger(MailHookService.class);
	
	private static final String TYPE = "mail";

	@Override
	public String type() {
		return TYPE;
	}
	
	@Override
	public void execute(ApplicationConfig appConfig, BaseMailProperties mailProperties) {
		// 配置不存在，不发送
		if(BeanUtils.isEmpty(mailProperties)) {
			logger.warn("mail setting is null.");
			return;
		}
		
		MailAccount mailAccount = new MailAccount();
		mailAccount.setHost(mailProperties.getHost());
		mailAccount.setPort(mailProperties.getPort());
		mailAccount.setFrom(mailProperties.getMailAddress());
		mailAccount.setUser(mailProperties.getUsername());
		mailAccount.setPass(mailProperties.getPassword());
		mailAccount.setCharset(CharsetUtil.charset(mailProperties.getDefaultEncoding()));
		// The SSL switch comes from an environment property, not from mailProperties.
		mailAccount.setSslEnable(EnvUtil.getProperty("mail.smtp.ssl.enable", Boolean.class));
		
		String hookNotifyTos = mailProperties.getNotifyTo();
		// With no recipients nothing is sent and no temporary file is created.
		if(StrUtil.isBlank(hookNotifyTos)) {
			return;
		}
		
		// Commas take precedence over semicolons: "a;b,c" splits only on commas, into "a;b" and
		// "c".
		List<String> hookNotifyToList = splitAddress(hookNotifyTos);
		if (logger.isDebugEnabled()) {
			for (String hookNotifyTo : hookNotifyToList) {
				logger.debug("Hook notify to email {}!", hookNotifyTo);
			}
		}
		
		// 主题
		StringBuilder subject = new StringBuilder();
		subject.append("IBPS服务【").append(appConfig.getId()).append(":").append(appConfig.getName()).append(":").append(appConfig.getIpAddress()).append(":").append(appConfig.getPort()).append("】已下线！！！");
		// 内容
		StringBuilder content = new StringBuilder();
		content.append(subject).append("\t\n");
		content.append("下线时间：").append(DateUtil.now()).append("\t\n");
		content.append("请及时处理！").append(DateUtil.now()).append("\t\n");
		
		// The directory is created if absent, so the write below has somewhere to go.
		File stackFileDir = new File("/tmp/stack/");
		FileUtil.mkdir(stackFileDir);
		File stackFile = FileUtil.createTempFile("ibps-v3-", ".log", stackFileDir, true);
		FileUtil.writeString(content.toString(), stackFile, "UTF-8");
		
		// 发送邮件通知
		try {
			// The false flag sends the body as plain text rather than HTML; a send failure is only
			// logged, so execution still reaches the file deletion below.
			MailUtil.send(mailAccount, hookNotifyToList, subject.toString(), content.toString(), false, stackFile);
		} catch (Exception e) {
			logger.warn("{}", e.getMessage());
		}
		FileUtil.del(stackFile);
	}
	
	/**
	 * 拆分email地址
	 */
	private List<String> splitAddress(String addresses) {
		// Blank input yields null rather than an empty list.
		if (StrUtil.isBlank(addresses)) {
			return null;
		}
		List<String> result;
		if (StrUtil.contains(addresses, ',')) {
			result = StrUtil.splitTrim(addresses, ',');
		} else if (StrUtil.contains(addresses, ';')) {
			result = StrUtil.splitTrim(addresses, ';');
		} else {
			// A single address with no separator becomes a one-element list, untrimmed.
			result = CollUtil.newArrayList(addresses);
		}
		return result;
	}

}
