package com.mathworks.aps.pubsub.impl;

import java.util.concurrent.Executors;

/**
 * One set of five separate executors shared by every client in the JVM, reference counted through
 * activeClients.
 */
public class SharedJVMExecutorServiceGroup extends ExecutorServiceGroup {

	private static SharedJVMExecutorServiceGroup singletonInstance;
	private static int activeClients=0;
	
	public synchronized static SharedJVMExecutorServiceGroup getInstance() {
		// When the count has fallen to zero the old executors are shut down, so the next client
		// gets a new group.
		if(singletonInstance == null || activeClients == 0) singletonInstance = new SharedJVMExecutorServiceGroup();
		activeClients++;
		return singletonInstance;
	}
	
	private SharedJVMExecutorServiceGroup() {
		toNetworkExecutor = Executors.newSingleThreadExecutor();
		fromNetworkExecutor = Executors.newSingleThreadExecutor();
		topicsListenersExecutor = Executors.newSingleThreadExecutor();
		stateListenersExecutor = Executors.newSingleThreadExecutor();
		timeOutExecutor = Executors.newSingleThreadScheduledExecutor();
	}
	
	@Override
	public int getActiveClients() {
		return activeClients;
	}
	
	@Override
	public synchronized void releaseExecutors() {
 
		// Only the release that brings the count to zero stops the executors. For example, with
		// two clients the first release leaves one and returns.
		// The count is static and getInstance changes it under the class lock, so it is
		// changed here under the same lock.
		synchronized (SharedJVMExecutorServiceGroup.class) {
			activeClients--;
			
			if(activeClients > 0 ) return;
		}
			
		if(toNetworkExecutor != null && !toNetworkExecutor.isShutdown())
			toNetworkExecutor.shutdown();
		
		if(fromNetworkExecutor != null && !fromNetworkExecutor.isShutdown())
			fromNetworkExecutor.shutdown();
		
		if(topicsListenersExecutor != null && !topicsListenersExecutor.isShutdown())
			topicsListenersExecutor.shutdown();
		
		if(stateListenersExecutor != null && !stateListenersExecutor.isShutdown())
			stateListenersExecutor.shutdown();
		
		if(timeOutExecutor != null && !timeOutExecutor.isShutdown())
			timeOutExecutor.shutdownNow();		
	}
}
