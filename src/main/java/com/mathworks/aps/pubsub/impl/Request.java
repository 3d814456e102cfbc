package com.mathworks.aps.pubsub.impl;

import java.util.UUID;

/**
 * Base class for any request sent by the client; each request has its own unique id.
 */
public class Request {

	public enum Type {
		SUBSCRIBE,
		UNSUBSCRIBE,
		PUBLISH,
		HTTP_POST_PUBLISH,
		CLOSE
	}

	private Type type;
	private String id = UUID.randomUUID().toString();

	public Request(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return "type : [" + type + "] , id : [" + id + "]";
	}
}
