/*
 * An acknowledgment that adds the publish responses for a request to the success flag and failure
 * message.
 */
package com.mathworks.aps.pubsub.impl;

import java.util.HashSet;

public class HttpPostAcknowledgement extends Acknowledgment {

	private HashSet<PublishResponse> publishResponses;
	
	public HttpPostAcknowledgement(String acknowledgedRequestId, boolean succeeded, String failureMessage,
			HashSet<PublishResponse> publishResponses) {

		super(acknowledgedRequestId, succeeded, failureMessage);
		// The set is stored as passed, and the getter returns that same set.
		this.publishResponses = publishResponses;
	}

	
	public HashSet<PublishResponse> getPublishResponses() {
		return this.publishResponses;
	}
}
