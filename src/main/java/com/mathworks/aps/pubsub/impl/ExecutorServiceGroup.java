package com.mathworks.aps.pubsub.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The five executors one client uses. Subclasses decide which of them are separate threads and
 * whether they are shared across clients in the JVM.
 */
public abstract class ExecutorServiceGroup {		
	protected ExecutorService toNetworkExecutor;	                                           // ExecutorService to send any message onto the network
	protected ExecutorService fromNetworkExecutor;                                             // ExecutorService to handle any messages received from the network
    protected ExecutorService topicsListenersExecutor;                                  	   // ExecutorService to notify Incoming Message to Topic Listeners
    protected ExecutorService stateListenersExecutor;                                 		   // ExecutorService to notify Operation Status to State Listeners
    protected ScheduledExecutorService timeOutExecutor;                                        // ScheduledExecutorService to notify request Timeouts	    
    
    public ExecutorService getToNetworkExecutor() {	    	
        return toNetworkExecutor;
    }
    
    public ExecutorService getFromNetworkExecutor() {
    	return fromNetworkExecutor;
    }
    
    public ExecutorService getTopicsListenersExecutor() {	    	
        return topicsListenersExecutor;
    }
    
    public ExecutorService getStateListenersExecutor() {
    	return stateListenersExecutor;
    }
    
    public ScheduledExecutorService getTimeOutExecutor() {
        return timeOutExecutor;
    }
    
    /**
     * Number of clients holding this group; groups made per client always report 1.
     */
    public abstract int getActiveClients();
    /**
     * Call once per client when done. Shared groups stop executors only after the last release.
     * Queued tasks still run, but pending timeouts are dropped.
     */
    public abstract void releaseExecutors();    
}
