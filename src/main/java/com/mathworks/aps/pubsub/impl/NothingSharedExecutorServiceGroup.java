/*
 * Gives each caller its own five single-thread executors: one for sending, one for receiving, one
 * for topic-listener notification, one for state-listener notification, and a scheduled one for
 * timeouts. Because nothing is shared, work in one role never waits behind another role or another
 * client.
 */
package com.mathworks.aps.pubsub.impl;

import java.util.concurrent.Executors;

//This one doesnot share anything between different client instances.
// All 5 executers are used

public class NothingSharedExecutorServiceGroup extends ExecutorServiceGroup {
	
	public static NothingSharedExecutorServiceGroup getInstance() {
		return new NothingSharedExecutorServiceGroup();
	}
	
	private NothingSharedExecutorServiceGroup() {
		toNetworkExecutor = Executors.newSingleThreadExecutor();
		fromNetworkExecutor = Executors.newSingleThreadExecutor();
		topicsListenersExecutor = Executors.newSingleThreadExecutor();
		stateListenersExecutor = Executors.newSingleThreadExecutor();
		// Timeouts get a scheduled executor because they must fire after a delay rather than when
		// submitted.
		timeOutExecutor = Executors.newSingleThreadScheduledExecutor();
	}
	@Override
	public int getActiveClients() {
		return 1;
	}

	@Override
	public void releaseExecutors() {
		
		// The isShutdown checks make a second release call do nothing. Plain shutdown lets already
		// queued tasks run to completion.
		if(toNetworkExecutor != null && !toNetworkExecutor.isShutdown())
			toNetworkExecutor.shutdown();
		
		if(fromNetworkExecutor != null && !fromNetworkExecutor.isShutdown())
			fromNetworkExecutor.shutdown();
		
		if(topicsListenersExecutor != null && !topicsListenersExecutor.isShutdown())
			topicsListenersExecutor.shutdown();
		
		if(stateListenersExecutor != null && !stateListenersExecutor.isShutdown())
			stateListenersExecutor.shutdown();
		
		// shutdownNow drops pending timeouts, because once the group is released none of them
		// should fire.
		if(timeOutExecutor != null && !timeOutExecutor.isShutdown())
			timeOutExecutor.shutdownNow();				
	}
}
