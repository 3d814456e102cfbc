/*
 * A request that carries only the CLOSE type, with no other data.
 */
package com.mathworks.aps.pubsub.impl;

public class CloseRequest extends Request {

	public CloseRequest() {
		super(Type.CLOSE);
	}

}
