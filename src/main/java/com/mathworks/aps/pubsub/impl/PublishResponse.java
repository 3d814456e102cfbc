/*
 * Holds the result of publishing one message. The constructor sets only topic and message, while
 * uuid, version and faults are filled only when the object is built from JSON by
 * getPublishResponse.
 */
package com.mathworks.aps.pubsub.impl;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class PublishResponse {

	private String topic;
	private String message;
	private String uuid;
	private String version;
	private List<MessageFault> messageFaults;
	
	/**
	 * Gson fills faultCode and message directly from JSON members with those names.
	 */
	public static class MessageFault {
		String faultCode;
		String message;
		
		public String getFaultCode() {
			return faultCode;
		}
		/**
		 * Returns the field named message.
		 */
		public String getErrorMessage() {
			return message;
		}
	}
	
	public PublishResponse(String topic, String message) {
		this.topic = topic;
		this.message = message;
	}
	
	public String getTopic() {
		return topic;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public String getVersion() {
		return version;
	}
	
	public List<MessageFault> getMessageFaults() {
		return messageFaults;
	}
	
	/**
	 * Gson matches JSON members to field names. For example, a member named uuid sets uuid, and
	 * any member that is absent leaves its field null.
	 */
	public static PublishResponse getPublishResponse(JsonObject jsonObject) {
		//Parse the jsonobject and populate fields. 
		Gson gson = new Gson();
		return gson.fromJson(jsonObject, PublishResponse.class);
	}
}
