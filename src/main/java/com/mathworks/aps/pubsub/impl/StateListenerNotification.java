/*
 * Packages everything needed to tell a state listener about an outcome: the listener, which event
 * happened, the request it concerns, and an optional error. None of the constructor arguments are
 * checked, so any of them may be null.
 */
package com.mathworks.aps.pubsub.impl;

import com.mathworks.aps.pubsub.StateListener;

public class StateListenerNotification {

	/**
	 * Subscribe, unsubscribe, publish and HTTP publish each have a success type and a failure
	 * type, and the last three values report connection changes.
	 */
	public enum Type {	    
	    SUBSCRIBE_SUCCESS,
        SUBSCRIBE_FAILURE,
        UNSUBSCRIBE_SUCCESS,
        UNSUBSCRIBE_FAILURE,
        PUBLISH_SUCCESS,
        PUBLISH_FAILURE,
        HTTP_PUBLISH_SUCCESS,
        HTTP_PUBLISH_FAILURE,
        DISCONNECTED,
        RECONNECTED,
        CLOSE
	}
	
	private StateListener stateListener;
	private Type notificationType;
	private Request request;
	private Throwable exception;
	
	public StateListenerNotification(StateListener stateListener, Type notificationType, Request request, Throwable exception) {
		this.stateListener = stateListener;
		this.notificationType = notificationType;
		this.request = request;
		this.exception = exception;
	}
	
	public StateListener getStateListener() {
		return stateListener;
	}
	
	public Type getNotificationType() {
		return this.notificationType;
	}
	
	public Request getRequest() {
		return request;
    }
	
	public Throwable getException() {
		return exception;
	}
}
