/*
 * Loops requests back inside the process in place of a network. Each request is handled on the
 * inherited from-network executor, which acknowledges it as successful. For single or batched
 * publishes, it also hands the message to every InMemoryClientImpl found in the inherited
 * clientsList, including the sender if it is listed. No network resources exist, so releasing them
 * does nothing.
 */
package com.mathworks.aps.pubsub.impl.inmemory;

import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.PublishEvent;
import com.mathworks.aps.pubsub.impl.Acknowledgment;
import com.mathworks.aps.pubsub.impl.BaseClientImpl;
import com.mathworks.aps.pubsub.impl.HttpPostAcknowledgement;
import com.mathworks.aps.pubsub.impl.HttpPostPublishRequest;
import com.mathworks.aps.pubsub.impl.IncomingPublish;
import com.mathworks.aps.pubsub.impl.PublishRequest;
import com.mathworks.aps.pubsub.impl.PublishResponse;
import com.mathworks.aps.pubsub.impl.Request;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class InMemoryClientImpl extends BaseClientImpl {

	@Override
	protected void releaseNetworkResources() {
		// it does nothing for an inmemory implementation.
	}

	@Override
	protected void sendRequestToNetwork(final Request request) throws Exception {
		// submit returns at once, so the caller gets control back before any acknowledgment or
		// delivery; anything thrown inside call() stays in the ignored Future.
		getFromNetworkTasksExecutor().submit(new Callable<Void>() {
			@Override
			public Void call() {

				// send an acknowledge for every request type except HTTP_POST_PUBLISH.
				if (request.getType() != Request.Type.HTTP_POST_PUBLISH) {

					// The acknowledgment is processed before delivery in the same task, so a
					// publisher sees its ack ahead of the published message arriving.
					Acknowledgment ack = new Acknowledgment(request.getId(), true, null);
					processRequestAcknowledgment(ack);
				}

				// publish a message
				if (request.getType() == Request.Type.PUBLISH) {

					PublishRequest publishRequest = (PublishRequest) request;

					IncomingPublish incomingPublish = new IncomingPublish(publishRequest.getTopic(),
							publishRequest.getMessage());

					// The list is copied under its lock so that delivery runs without holding it
					// and is unaffected by clients added or removed meanwhile.
					List<Client> clientsListCopy = new ArrayList<Client>();
					synchronized (clientsList) {
						clientsListCopy.addAll(clientsList);
					}

					for (Client client : clientsListCopy) {
						if (client instanceof InMemoryClientImpl) {
							InMemoryClientImpl inMemoryClient = (InMemoryClientImpl) client;
							inMemoryClient.processIncomingPublish(incomingPublish);
						}
					}

					//Publish Multiple messages
				} else if (request.getType() == Request.Type.HTTP_POST_PUBLISH) {

					//create the PublishResponse and send acknowledgment.
					HashSet<PublishResponse> publishResponses = new HashSet<>();

					HttpPostPublishRequest httpPostPublishRequest = (HttpPostPublishRequest) request;
					for (PublishEvent publishEvent : httpPostPublishRequest.getPublishEvents()) {
						String topic = publishEvent.getTopic();
						String message = publishEvent.getMessage();
						// One PublishResponse per event; the HashSet merges entries only where
						// PublishResponse defines them as equal.
						publishResponses.add(new PublishResponse(topic, message));
					}

					HttpPostAcknowledgement ack = new HttpPostAcknowledgement(request.getId(), true, null, publishResponses);
					processRequestAcknowledgment(ack);

					List<Client> clientListCopy = new ArrayList<Client>();
					synchronized (clientsList) {
						clientListCopy.addAll(clientsList);
					}

					//process the incoming Publishes.
					for (Client client : clientListCopy) {
						// Delivery goes client by client: with clients A and B and events e1 and
						// e2, the order is A:e1, A:e2, B:e1, B:e2.
						if (client instanceof InMemoryClientImpl) {
							for (PublishEvent publishEvent : httpPostPublishRequest.getPublishEvents()) {
								String topic = publishEvent.getTopic();
								String message = publishEvent.getMessage();
								IncomingPublish incomingPublish = new IncomingPublish(topic, message);
								((InMemoryClientImpl) client).processIncomingPublish(incomingPublish);
							}

						}
					}
				}
				return null;
			}
		});

	}

}
