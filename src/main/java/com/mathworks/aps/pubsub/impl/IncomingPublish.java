package com.mathworks.aps.pubsub.impl;

/**
 * A message received on a topic, to be handed to the topic listeners.
 */
public class IncomingPublish extends IncomingMessage {

	private String topic;
	private String message;

	public IncomingPublish(String topic, String message) {
		super(Type.INCOMING_PUBLISH);
		this.topic = topic;
		this.message = message;
	}

	public String getTopic() {
		return topic;
	}

	public String getMessage() {
		return message;
	}
}
