/*
 * A subscribe request that carries the topic and the listener to be registered for it.
 */
package com.mathworks.aps.pubsub.impl;

import com.mathworks.aps.pubsub.TopicListener;

public class SubscribeRequest extends Request {

	private String topic;
	private TopicListener topicListener;
	
	public SubscribeRequest(String topic, TopicListener topicListener) {
		super(Request.Type.SUBSCRIBE);
		this.topic = topic;
		this.topicListener = topicListener;
	}
	
	public String getTopic() {
		return topic;
	}
	
	public TopicListener getTopicListener() {
		return topicListener;
	}
	
	/**
	 * Adds the topic to the base description.
	 */
	@Override
	public String toString() {
		return super.toString() + " topic : [" + topic + "]";
	}
}
