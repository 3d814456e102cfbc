package com.mathworks.aps.pubsub.impl;

//base class for Any message received in the client

public class IncomingMessage {
	
   public enum Type {	    
	    ACKNOWLEDGMENT,    
	    INCOMING_PUBLISH;     
	}
		    
    private Type type;
    
    /**
     * Kept private so that outside code must always supply a type.
     */
    @SuppressWarnings("unused")
	private IncomingMessage() {}
    
    public IncomingMessage(Type type) {        
        this.type = type;
    }
    
    public Type getType() {
        return type;
    }
   
}
