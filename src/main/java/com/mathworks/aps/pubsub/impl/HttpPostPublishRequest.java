/*
 * A publish request that holds a list of events. At construction it also builds a comma-separated
 * string of their topics for state-listener notifications.
 */
package com.mathworks.aps.pubsub.impl;

import com.mathworks.aps.pubsub.PublishEvent;

import java.util.List;

public class HttpPostPublishRequest extends Request {
	
	private List<PublishEvent> publishEvents;
	private String topicsStringToNotifyStateListener;
	
	public HttpPostPublishRequest(List<PublishEvent> publishEvents) {
		super(Request.Type.HTTP_POST_PUBLISH);
		this.publishEvents = publishEvents;
		
		// Each topic is followed by a comma, so topics "a" and "b" give "a,b," and an empty list
		// gives an empty string. The string is built once, so later changes to the list do not
		// appear in it.
		StringBuilder builder = new StringBuilder();
		for(PublishEvent publishEvent : publishEvents){
			builder.append(publishEvent.getTopic()).append(",");
		}
		
		topicsStringToNotifyStateListener = builder.toString();
		
	}
	
	public List<PublishEvent> getPublishEvents() {
		return publishEvents;
	}
	
	@Override
	public String toString() {
		// Appends each event's topic and message to the base description, in list order.
		String publishEventString = "";
		
		for(PublishEvent publishEvent : publishEvents) {
			publishEventString += " topic : [" + publishEvent.getTopic() + "] , message : [" + publishEvent.getMessage() + "]"; 
		}
			
		return super.toString() + publishEventString;
	}

	public String getTopicsStringToNotifyStateListener() {
		return topicsStringToNotifyStateListener;
	}
}
