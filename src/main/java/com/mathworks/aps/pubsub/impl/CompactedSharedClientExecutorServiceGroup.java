/*
 * Gives each caller its own executor group in which sending, receiving and both kinds of listener
 * notification share one single-thread executor. Tasks from all four roles therefore run one at a
 * time, in the order they were submitted. Timeouts run on a separate scheduled executor.
 */
package com.mathworks.aps.pubsub.impl;

import java.util.concurrent.Executors;

public class CompactedSharedClientExecutorServiceGroup extends ExecutorServiceGroup {

	public static CompactedSharedClientExecutorServiceGroup getInstance() {
		return new CompactedSharedClientExecutorServiceGroup();
	}
	
	private CompactedSharedClientExecutorServiceGroup() {
		toNetworkExecutor = Executors.newSingleThreadExecutor();
		// These roles reuse the same executor rather than creating new ones, so a slow listener
		// delays network work.
		fromNetworkExecutor = toNetworkExecutor;
		topicsListenersExecutor = toNetworkExecutor;
		stateListenersExecutor = toNetworkExecutor;
		timeOutExecutor = Executors.newSingleThreadScheduledExecutor();
	}
	
	/**
	 * Each instance comes from its own getInstance call, so it serves exactly one client.
	 */
	@Override
	public int getActiveClients() {
		return 1;
	}
	
	@Override
	public void releaseExecutors() {
		if(toNetworkExecutor != null && !toNetworkExecutor.isShutdown())
			toNetworkExecutor.shutdown();
		
		// shutdownNow cancels timeouts that have not yet fired, while shutdown above still lets
		// queued network tasks finish.
		if(timeOutExecutor != null && !timeOutExecutor.isShutdown())
			timeOutExecutor.shutdownNow();
	}
}
