/*
 * Chooses which executor-group class a client gets, using either an explicit mode or a static
 * default. The default is NOTHING_SHARED_MODE until setExecutorServiceGroup changes it.
 */
package com.mathworks.aps.pubsub.impl;

public class ExecutorServiceAllocator {
	
	private static Mode defaultMode;
	
	public enum Mode {		
		COMPACTED_SHARED_JVM_MODE,
		COMPACTED_SHARED_CLIENT_MODE,
		SHARED_JVM_MODE,		
		NOTHING_SHARED_MODE
	}
	
	static {
		defaultMode = Mode.NOTHING_SHARED_MODE;
	}
	
	/**
	 * Affects only later calls to the no-argument getter; groups that were already returned keep
	 * their executors.
	 */
	public static void setExecutorServiceGroup(Mode mode) {
		defaultMode = mode;
	}
	
	public static ExecutorServiceGroup getExecutorServiceGroup() {
		return getExecutorServiceGroup(defaultMode);
	}
	
	/**
	 * Passing a null mode makes the enum switch throw NullPointerException. The two JVM-shared
	 * modes increment a static client count in getInstance, so each call here must be matched by
	 * one releaseExecutors call.
	 */
	public static ExecutorServiceGroup getExecutorServiceGroup(Mode mode) {
		
		ExecutorServiceGroup executorServiceGroup;
		
		switch(mode) {
		case COMPACTED_SHARED_JVM_MODE : executorServiceGroup = CompactedSharedJVMExecutorServiceGroup.getInstance();
			                             break;
		case COMPACTED_SHARED_CLIENT_MODE : executorServiceGroup = CompactedSharedClientExecutorServiceGroup.getInstance();
        									break;	                                       									
		case SHARED_JVM_MODE :  executorServiceGroup = SharedJVMExecutorServiceGroup.getInstance();
			                    break;
		// NOTHING_SHARED_MODE and any other value fall through to the same branch.
		case NOTHING_SHARED_MODE :	
		default:                    executorServiceGroup = NothingSharedExecutorServiceGroup.getInstance(); 
		}
		
		return executorServiceGroup;
	}
}
