/*
 * An unsubscribe request that carries the topic and the listener to be removed from it.
 */
package com.mathworks.aps.pubsub.impl;

import com.mathworks.aps.pubsub.TopicListener;

public class UnSubscribeRequest extends Request {

	private String topic;
	private TopicListener topicListener;
	
	public UnSubscribeRequest(String topic, TopicListener topicListener) {
			super(Request.Type.UNSUBSCRIBE);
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
