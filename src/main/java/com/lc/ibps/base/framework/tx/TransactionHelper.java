/*
 * Unbinds every resource bound to the current thread, then resets that thread's synchronization
 * state.
 */
package com.lc.ibps.base.framework.tx;

import java.util.ArrayList;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 事务帮助类。
 */
public class TransactionHelper {

	private TransactionHelper() {
	}

	/**
	 * 清除当前线程遗留的事务资源与同步状态。
	 */
	public static void clearTransactionData() {
		// The keys are copied first because unbinding changes the map being walked.
		new ArrayList<>(TransactionSynchronizationManager.getResourceMap().keySet()).forEach(TransactionSynchronizationManager::unbindResourceIfPossible);
		TransactionSynchronizationManager.clear();
	}
}
