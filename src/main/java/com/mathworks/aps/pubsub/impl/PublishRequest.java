/*
 * Carries one topic and message as a PUBLISH request; toString adds the topic to the base type and
 * id but leaves out the message.
 */
package com.mathworks.aps.pubsub.impl;

/**
 * Asks to publish one message on one topic.
 */
public class PublishRequest extends Request {

	private String topic;
	private String message;

	public PublishRequest(String topic, String message) {
		super(Request.Type.PUBLISH);
		this.topic = topic;
		this.message = message;
	}

	public String getTopic() {
		return topic;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return super.toString() + " topic : [" + topic + "]";
	}
}
