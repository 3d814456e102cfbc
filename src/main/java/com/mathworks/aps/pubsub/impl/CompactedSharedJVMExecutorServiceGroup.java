package com.mathworks.aps.pubsub.impl;

import java.util.concurrent.Executors;

public class CompactedSharedJVMExecutorServiceGroup extends ExecutorServiceGroup {

	private static CompactedSharedJVMExecutorServiceGroup singletonInstance;
	private static int activeClients=0;
	
	public synchronized static CompactedSharedJVMExecutorServiceGroup getInstance() {
		// Once every client has released the group its executors are already shut down, so the
		// next caller gets a new one.
		if(singletonInstance == null  || activeClients == 0) singletonInstance = new CompactedSharedJVMExecutorServiceGroup();
		activeClients++;
		return singletonInstance;
	}
	
	private CompactedSharedJVMExecutorServiceGroup() {
		toNetworkExecutor = Executors.newSingleThreadExecutor();
		fromNetworkExecutor = toNetworkExecutor;
		topicsListenersExecutor = toNetworkExecutor;
		stateListenersExecutor = toNetworkExecutor;
		timeOutExecutor = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	public int getActiveClients() {
		return activeClients;
	}
	
	@Override
	public synchronized void releaseExecutors() {
		
		// Executors stop only on the release that brings the count to zero. For example, three
		// getInstance calls need three releases.
		// The count is static and getInstance changes it under the class lock, so it is
		// changed here under the same lock.
		synchronized (CompactedSharedJVMExecutorServiceGroup.class) {
			activeClients--;
			
			if(activeClients > 0 ) return;
		}
			 
		if(toNetworkExecutor != null && !toNetworkExecutor.isShutdown())
			toNetworkExecutor.shutdown();
		
		if(timeOutExecutor != null && !timeOutExecutor.isShutdown())
			timeOutExecutor.shutdownNow();
	}
}
