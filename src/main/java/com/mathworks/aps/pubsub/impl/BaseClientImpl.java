package com.mathworks.aps.pubsub.impl;

import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.ClientException;
import com.mathworks.aps.pubsub.LoggerLevel;
import com.mathworks.aps.pubsub.LoggerListener;
import com.mathworks.aps.pubsub.PublishEvent;
import com.mathworks.aps.pubsub.StateListener;
import com.mathworks.aps.pubsub.TopicListener;
import com.mathworks.aps.pubsub.utils.TopicsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class takes care of allocating & deallocating Executors, with the help
 * of ExecutorServiceAllocator and ExecutorServiceGroup classes.
 */
public abstract class BaseClientImpl implements Client {
	
	// The internal structure to hold all open clients (not closed yet) 
	protected static List<Client> clientsList = new LinkedList<Client>();
	
	// The default status of the Client
	public static final int ACTIVE = 1;
	
	// When the Client is closed, it disables all future requests to subscribe and publish, etc...
	public static final int CLOSED = 2;
	/**
	 * Status only moves from ACTIVE to CLOSED. The constructor and allocateResources set ACTIVE,
	 * and softClose sets CLOSED.
	 */
	private volatile int status = ACTIVE;
	
	// After this time period the request timeout task creates a failure notification
	public static final long DEFAULT_REQUEST_TIMEOUT_SECONDS = 30;
	
	// This map allows to find the request per id and to cancel its timeout task when it is acknowledged
	private Map<String, RequestTimeoutTaskPair> requestsAndTimeoutTasksMap;
	
	// All active topic listeners per topic (subscribed)
	protected Map<String /* topic */, Set<TopicListener>> topicsListenersMap;
	
	// All state listeners
	private Set<StateListener> stateListenersSet;
	
	// An optional logger listener, will receive all internal log messages
	private LoggerListener loggerListener;
	
	// The executor group coming from a shared pool
	private ExecutorServiceGroup executorServiceGroup;

	// Executor for incoming requests (to send to server), from all topics
	// The order of the requests is the order of the API calls from the Client
	private ExecutorService toNetworkExecutor;
	
	// Executor for requests from the network, coming usually from the server
	private ExecutorService fromNetworkExecutor;
	
	// The topic listeners are notified by this executor
	private ExecutorService topicsListenersExecutor;
	
	// All state listeners will be notified by a shared executor, of course, it is assumed that
	// StateListener implementations will process each notification fast
	private ExecutorService stateListenersExecutor;
	
	// The executor for all request time-outs
	private ScheduledExecutorService scheduledTasksExecutor;
	
	// Class ctors
	
	public BaseClientImpl() {
		this(null);
	}

	public BaseClientImpl(LoggerListener loggerListener) {
		super();
		
		// A null loggerListener leaves the field null, and log messages are then dropped.
		if (null != loggerListener) {
			this.loggerListener = loggerListener;
		}
		
		allocateResources();
		
		// The client is added to the shared list only after its resources are allocated. It is
		// removed only in releaseResources, so the list keeps a reference to it until it is
		// closed.
		synchronized (clientsList) {
			clientsList.add(this);
		}
	}

	// Executors allocation and release
	
	private void allocateResources() {
		// The requests map is a ConcurrentHashMap because send, acknowledgment and timeout threads
		// change it without a lock. The two plain collections are guarded by synchronizing on
		// themselves.
		requestsAndTimeoutTasksMap = new ConcurrentHashMap<String, RequestTimeoutTaskPair>();
		topicsListenersMap = new HashMap<String, Set<TopicListener>>();
		stateListenersSet = new HashSet<StateListener>();
		
		status = ACTIVE;
		allocateExecutors();
	}
	
	private void allocateExecutors() {
		// Executors are shared from a pool
		executorServiceGroup = ExecutorServiceAllocator.getExecutorServiceGroup();
		
		toNetworkExecutor = executorServiceGroup.getToNetworkExecutor();
		fromNetworkExecutor = executorServiceGroup.getFromNetworkExecutor();
		topicsListenersExecutor = executorServiceGroup.getTopicsListenersExecutor();
		stateListenersExecutor = executorServiceGroup.getStateListenersExecutor();
		
		scheduledTasksExecutor = executorServiceGroup.getTimeOutExecutor();
	}
	
	public ExecutorService getFromNetworkTasksExecutor() {
		return fromNetworkExecutor;
	}
	
	public ScheduledExecutorService getScheduledTasksExecutor() {
		return scheduledTasksExecutor;
	}
	
	// Public API calls
	
	@Override
	public Future<Void> subscribe(String topic, TopicListener topicListener) {
		// The topic is checked before the client status. This call only queues the request; the
		// listener is recorded after the server acknowledges it.
		checkTopic(topic);
		checkStatus("subscribe");
		
		if (null == topicListener) {
			throw new ClientException("null topicListener.");
		}
		
		return requestTask(new SubscribeRequest(topic, topicListener));
	}
	
	@Override
	public Future<Void> unsubscribe(String topic, TopicListener topicListener) {
		checkTopic(topic);
		checkStatus("unsubscribe");
		
		if (null == topicListener) {
			throw new ClientException("null topicListener.");
		}
		
		return requestTask(new UnSubscribeRequest(topic, topicListener));
	}
	
	@Override
	public Future<Void> unsubscribe(String topic) {
		checkTopic(topic);
		checkStatus("unsubscribe");
		
		// This takes a snapshot of the acknowledged listeners. A listener whose subscribe has not
		// been acknowledged yet is not in the map, so it is not unsubscribed. A topic with no
		// listeners gives an empty batch, and the Future completes without sending anything.
		List<TopicListener> subscribedTopicsListeners = new ArrayList<TopicListener>();
		synchronized (topicsListenersMap) {
			Set<TopicListener> topicListenersSet = topicsListenersMap.get(topic);
			if (null != topicListenersSet) {
				subscribedTopicsListeners.addAll(topicListenersSet);
			}
		}
		
		List<Request> requestsList = new ArrayList<Request>();
		for (TopicListener topicListener : subscribedTopicsListeners) {
			UnSubscribeRequest unsubscribeRequest = new UnSubscribeRequest(topic, topicListener);
			requestsList.add(unsubscribeRequest);
		}
		return multipleRequestsTask(requestsList);
	}
	
	@Override
	public Future<Void> publish(String topic, String message) {
		checkTopic(topic);
		checkStatus("publish");
		
		if (null == message) {
			throw new ClientException("null message.");
		}
		
		return requestTask(new PublishRequest(topic, message));
	}
	
	@Override
	public Future<Void> publish(List<String> topics, String message) {
		if (null == message) {
			throw new ClientException("null message.");
		}
		checkStatus("publish");
		
		// invalid topics are skipped
		List<PublishEvent> publishEvents = new ArrayList<PublishEvent>();
		// If every topic is invalid, an HttpPostPublishRequest with no events is still queued.
		for (String topic : topics) {
			if (TopicsUtils.isValidTopic(topic)) {
				PublishEvent publishEvent = new PublishEvent(topic, message);
				publishEvents.add(publishEvent);
			}
		}
		
		return requestTask(new HttpPostPublishRequest(publishEvents));
	}
	
	@Override
	public Future<Void> publish(List<PublishEvent> publishEvents) {
		if (null == publishEvents) {
			throw new ClientException("null message.");
		}
		
		checkStatus("publish");
		
		// Invalid events are removed from the caller's own list, so the caller sees the list
		// shortened. A null element makes getTopic() throw a NullPointerException.
		Iterator<PublishEvent> publishEventsIterator = publishEvents.iterator();
		while (publishEventsIterator.hasNext()) {
			PublishEvent publishEvent = publishEventsIterator.next();
			if (!TopicsUtils.isValidTopic(publishEvent.getTopic())) {
				// invalid topics are skipped
				createLoggedMessageNotifications(LoggerLevel.INFO, "skipping invalid topic : " + publishEvent.getTopic());
				publishEventsIterator.remove();
			}
		}
		
		return requestTask(new HttpPostPublishRequest(publishEvents));
	}
	
	@Override
	public Future<Void> close() {
		
		// On a closed client, close() returns a Future that is already done. Its get() returns
		// null at once and its cancel() always returns false. Status becomes CLOSED only when
		// softClose runs, so a close() that is still queued does not take this path.
		if (status == CLOSED) {
			// in case of many close() calls from the user code, we need a reliable behavior,
			// we simply return a fake closed Future
			return new Future<Void>() {

				@Override
				public boolean cancel(boolean mayInterruptIfRunning) {
					return false;
				}

				@Override
				public Void get() {
					return null;
				}

				@Override
				public Void get(long timeout, TimeUnit unit)  {
					return null;
				}

				@Override
				public boolean isCancelled() {
					return false;
				}

				@Override
				public boolean isDone() {
					return true;
				}
			};
		}
		
		return requestTask(new CloseRequest());
	}
	
	@Override
	public String getTopicNameSpace() {
		return "";
	}
	
	// Requests & timeouts tasks are processed in separate threads via Executor Services
	
	private Future<Void> requestTask(final Request request) {
		try {
			// Every request is queued on toNetworkExecutor, including close, so a CloseRequest
			// runs only after the requests submitted before it. The returned Future completes when
			// the request has been sent, not when the server acknowledges it.
			Future<Void> future = toNetworkExecutor.submit(
					new Callable<Void>() {
						public Void call() throws Exception {
							if (request.getType() == Request.Type.CLOSE) {
								// Two close() calls made before the first CloseRequest has run
								// both queue a CloseRequest. The second one sees CLOSED here and
								// does nothing.
								if (status != CLOSED) {
									softClose();
								}
							}
							else if (!isDuplicateRequest(request)) {
								try {
									// All network API call is abstract and implemented per wrapper
									registerRequestAndTimeoutTask(request);
									sendRequestToNetwork(request);
									
								} catch (Throwable ex) {
									// Cancelling the timeout here keeps a request that failed to
									// send from also being reported later as "TIME OUT".
									unregisterRequestAndTimeoutTask(request.getId(), true);
									
									// we notify the state listeners of the failure of the request
									createStateListenerNotifications(request, false, ex);
									String exMessage = "Exception in request " + request.toString();
									createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
								}
							}
							return null;
						}
					});
			return future;
			
		} catch (Throwable ex) {
			// the request failed on the request task setup...
			createStateListenerNotifications(request, false, ex);
			String exMessage = "Exception in request " + request.toString();
			createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
			
			throw new ClientException(exMessage, ex);
			
		}
	}
	
	private Future<Void> multipleRequestsTask(final List<Request> requestsList) {
		try {
			Future<Void> future = toNetworkExecutor.submit(
					new Callable<Void>() {
						public Void call() throws Exception {
							StringBuilder allExceptionsMessages = new StringBuilder();
							for (Request request : requestsList) {
								// CLOSE requests are ignored in a batch. Each request is
								// registered and sent on its own, so one failure does not stop the
								// rest.
								if (request.getType() != Request.Type.CLOSE && !isDuplicateRequest(request)) {
									try {
										// All network API call is abstract and implemented per wrapper
										registerRequestAndTimeoutTask(request);
										sendRequestToNetwork(request);
										
									} catch (Throwable ex) {
										unregisterRequestAndTimeoutTask(request.getId(), true);

										// we notify the state listeners of the failure of the request
										createStateListenerNotifications(request, false, ex);
										String exMessage = "Exception in request " + request.toString() +
												" , ex : " + ex.getMessage();
										createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
										allExceptionsMessages.append(exMessage + "\n");
									}
								}
							}
							// Failures are collected and thrown only after every request has been
							// tried. Future.get() then reports them all at once, wrapped in an
							// ExecutionException.
							if (allExceptionsMessages.length() > 0) {
								throw new ClientException(allExceptionsMessages.toString());
							}
							return null;
						}
					});
			return future;
			
		} catch (Throwable ex) {
			// the request failed on the request task setup...
			for (Request request : requestsList) {
				createStateListenerNotifications(request, false, ex);
			}
			String exMessage = "Exception in submitting requests : " + requestsList.toString();
			createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
			
			throw new ClientException(exMessage, ex);
			
		}
	}
	
	private void registerRequestAndTimeoutTask(Request request) {
		ScheduledFuture<Void> timeoutTask = requestTimeoutTask(request);
		
		// we store the request with its timeout task
		RequestTimeoutTaskPair requestTimeoutTaskPair = new RequestTimeoutTaskPair(request, timeoutTask);
		requestsAndTimeoutTasksMap.put(request.getId(), requestTimeoutTaskPair);
	}
	
	/**
	 * Returns the removed pair, or null if the id is unknown or was already removed.
	 * ConcurrentHashMap.remove is atomic, so only one of the acknowledgment and timeout paths gets
	 * the pair, and that path alone reports the outcome.
	 */
	private RequestTimeoutTaskPair unregisterRequestAndTimeoutTask(String requestId, boolean cancelTask) {
		RequestTimeoutTaskPair requestTimeoutTaskPair =
				requestsAndTimeoutTasksMap.remove(requestId);
		if (requestTimeoutTaskPair == null) {
			return null;
		}
		else {
			ScheduledFuture<Void> timeoutTask = requestTimeoutTaskPair.getTimeoutTask();
			if (timeoutTask != null && cancelTask) {
				timeoutTask.cancel(true);
			}
			return requestTimeoutTaskPair;
		}
	}
	
	private boolean isDuplicateRequest(Request request) {	
		if (request.getType() == Request.Type.SUBSCRIBE) {
		}
		if (request.getType() == Request.Type.UNSUBSCRIBE) {
		}
		return false;
	}
	
	
	/**
	 * For example, 30 s gives 30000 ms. Subclasses may override this to change the timeout for
	 * every request.
	 */
	protected long getRequestTimeoutMillis() {
		// gets the request timeout in milliseconds
		return DEFAULT_REQUEST_TIMEOUT_SECONDS * 1000;
	}
	
	private ScheduledFuture<Void> requestTimeoutTask(final Request request) {
		ScheduledFuture<Void> timeoutTask = scheduledTasksExecutor.schedule(
				new Callable<Void>() {
					public Void call() {
						checkRequestTimeout(request.getId());
						return null;
					}
				},
				getRequestTimeoutMillis(),
				TimeUnit.MILLISECONDS
				);
		return timeoutTask;
	}
	
	private void checkRequestTimeout(String requestId) {
		// we remove the task of time-out checks from pending requests map
		RequestTimeoutTaskPair requestTimeoutTaskPair =
				unregisterRequestAndTimeoutTask(requestId, false);
		if (null == requestTimeoutTaskPair) {
			return;
		}
		
		// send a failure notification to all state listeners
		Request request = requestTimeoutTaskPair.getRequest();
		if (null == request) {
			return;
		}
		createStateListenerNotifications(request, false, new ClientException("TIME OUT"));
	}
	
	// The next method's logic is for web API publish
	protected void processRequestAcknowledgment(HttpPostAcknowledgement ack) {
		RequestTimeoutTaskPair requestTimeoutTaskPair =
				unregisterRequestAndTimeoutTask(ack.getAcknowledgedRequestId(), true);
		// the request may already have timed out
		if (null == requestTimeoutTaskPair) {
			return;
		}
		Request request = requestTimeoutTaskPair.getRequest();
		if (null == request) {
			return;
		}
		
		if (!ack.hasSucceeded()) {
			createStateListenerNotifications(request, false,
					new ClientException(ack.getFailureMessage()));
		}
		else {
			// We notify the state listeners with the specialized implementation
			createStateListenerNotifications(request, true, null, ack);
		}
	}

	protected void processRequestAcknowledgment(Acknowledgment ack) {
		RequestTimeoutTaskPair requestTimeoutTaskPair =
				unregisterRequestAndTimeoutTask(ack.getAcknowledgedRequestId(), true);
		// the request may already have timed out
		if (null == requestTimeoutTaskPair) {
			return;
		}
		Request request = requestTimeoutTaskPair.getRequest();
		if (null == request) {
			return;
		}
		
		if (!ack.hasSucceeded()) {
			createStateListenerNotifications(request, false,
					new ClientException(ack.getFailureMessage()));
		}
		else {
			// Let's add the new listener to the subscribed client's topic
			if (request.getType() == Request.Type.SUBSCRIBE) {
				SubscribeRequest subscribeRequest = (SubscribeRequest) request;
				synchronized (topicsListenersMap) {
					Set<TopicListener> topicListenersSet =
							topicsListenersMap.get(subscribeRequest.getTopic());
					if (null == topicListenersSet) {
						topicListenersSet = new HashSet<TopicListener>();
						topicsListenersMap.put(subscribeRequest.getTopic(), topicListenersSet);
					}
					topicListenersSet.add(subscribeRequest.getTopicListener());
				}
			}
			// Let's remove the listener from the unsubscribed client's topic
			else if (request.getType() == Request.Type.UNSUBSCRIBE) {
				UnSubscribeRequest unsubscribeRequest = (UnSubscribeRequest) request;
				synchronized (topicsListenersMap) {
					Set<TopicListener> topicListenersSet = 
							topicsListenersMap.get(unsubscribeRequest.getTopic());
					if (null != topicListenersSet) {
						topicListenersSet.remove(unsubscribeRequest.getTopicListener());
						if (topicListenersSet.size() == 0) {
							topicsListenersMap.remove(unsubscribeRequest.getTopic());
						}
					}
				}
			}
			
			// Finally we notify the state listeners
			createStateListenerNotifications(request, true, null);
		}
	}

	// Incoming network calls processing is common for all http clients
	
	protected void processIncomingPublish(final IncomingPublish incomingPublish) {
		// All listeners of a subscription matching the incoming topic (wildcards included) receive
		// the message, each once
		Set<TopicListener> subscribedTopicsListeners = new HashSet<TopicListener>();
		synchronized (topicsListenersMap) {
			for (Map.Entry<String, Set<TopicListener>> entry : topicsListenersMap.entrySet()) {
				if (TopicsUtils.matches(entry.getKey(), incomingPublish.getTopic())) {
					subscribedTopicsListeners.addAll(entry.getValue());
				}
			}
		}
		
		// Each listener will be called inside a separate execution task
		for (final TopicListener tl : subscribedTopicsListeners) {
			topicsListenersExecutor.submit(new Callable<Void>() {
				public Void call() {
					tl.onMessage(incomingPublish.getTopic(), incomingPublish.getMessage());
					return null;
				}
			});
		}
	}
	
	// State listeners implementation
	
	@Override
	public void addStateListener(StateListener stateListener) {
		if (null == stateListener) {
			throw new ClientException("null value for stateListener.");
		}
		synchronized (stateListenersSet) {
			stateListenersSet.add(stateListener);
		}
	}
	
	@Override
	public void removeStateListener(StateListener stateListener) {
		if (null == stateListener) {
			throw new ClientException("null value for stateListener.");
		}
		synchronized (stateListenersSet) {
			stateListenersSet.remove(stateListener);
		}
	}
	
	private void createStateListenerNotifications(
			final Request request, final boolean success, final Throwable exception, final HttpPostAcknowledgement ack) {
		// This method is called exclusively by the web API publish mechanism
		
		// for each state listener, notify accordingly
		StateListenerNotification.Type notificationType = getNotificationType(request.getType(), success);
		
		// Each state listener gets a single task, and that task reports every PublishResponse in
		// the acknowledgment.
		synchronized (stateListenersSet) {
			for (StateListener sl: stateListenersSet) {
				final StateListenerNotification sln =
					new StateListenerNotification(sl, notificationType, request, exception);

				Callable<Void> task = new Callable<Void>() {
					public Void call() throws Exception {
						notifyStateListenerTask(sln, ack);
						return null;
					}
				};
				stateListenersExecutor.submit(task);
			}
		}
	}
	
	private void notifyStateListenerTask(StateListenerNotification sln,
			HttpPostAcknowledgement acknowledgement) {
		HashSet<PublishResponse> publishResponses = acknowledgement.getPublishResponses();
		// in case there are no publish responses the for loop will not invoke the listener
		StateListener stateListener = sln.getStateListener();
		for (PublishResponse publishResponse : publishResponses) {
			String topic = publishResponse.getTopic();
			if (null!=publishResponse.getMessageFaults()
					&& publishResponse.getMessageFaults().size() > 0) {
				// when there is at least one error, only the first one is reported
				String errorMessage = publishResponse.getMessageFaults().get(0).getErrorMessage();
				stateListener.onPublishFailure(topic, publishResponse.getMessage(),
							new ClientException(errorMessage));
			} else {
				// report success for no message faults
				stateListener.onPublishSuccess(topic, publishResponse.getMessage());
			}
		}
	}

	
	private void createStateListenerNotifications(
			Request request, boolean success, Throwable exception) {
		// for each state listener, notify accordingly
		StateListenerNotification.Type notificationType =
				getNotificationType(request.getType(), success);
		
		createStateListenerNotifications(notificationType, request, success, exception);
	}
	
	protected void createStateListenerNotifications(
			StateListenerNotification.Type notificationType,
			Request request, boolean success, Throwable exception) {
		// The lock covers only the loop of submissions. Listener callbacks run later on
		// stateListenersExecutor, outside this lock.
		synchronized (stateListenersSet) {
			for (StateListener sl: stateListenersSet) {
				final StateListenerNotification sln =
					new StateListenerNotification(sl, notificationType,request, exception);
				
				stateListenersExecutor.submit(new Callable<Void>() {
					public Void call() {
						notifyStateListenerTask(sln);
						return null;
					}
				});
			}
		}
	}

	/**
	 * The casts depend on getNotificationType pairing each request type with its own notification
	 * types. HTTP_PUBLISH_SUCCESS has no case here and falls to default; per-message success is
	 * reported by notifyStateListenerTask(sln, ack) instead.
	 */
	private void notifyStateListenerTask(StateListenerNotification sln) {
		switch (sln.getNotificationType()) {
			case SUBSCRIBE_SUCCESS:
				sln.getStateListener().onSubscribeSuccess(
						((SubscribeRequest)sln.getRequest()).getTopic(), 
						((SubscribeRequest)sln.getRequest()).getTopicListener());
				break;
			case SUBSCRIBE_FAILURE:
				sln.getStateListener().onSubscribeFailure(
						((SubscribeRequest)sln.getRequest()).getTopic(),
						((SubscribeRequest)sln.getRequest()).getTopicListener(),
						sln.getException());
				break;
			case UNSUBSCRIBE_SUCCESS:
				sln.getStateListener().onUnSubscribeSuccess(
						((UnSubscribeRequest)sln.getRequest()).getTopic(),
						((UnSubscribeRequest)sln.getRequest()).getTopicListener());
				break;
			case UNSUBSCRIBE_FAILURE:
				sln.getStateListener().onUnSubscribeFailure(
						((UnSubscribeRequest)sln.getRequest()).getTopic(),
						((UnSubscribeRequest)sln.getRequest()).getTopicListener(),
						sln.getException());
				break;
			case PUBLISH_SUCCESS:
				PublishRequest publishRequest = (PublishRequest) sln.getRequest();
				sln.getStateListener().onPublishSuccess(
						publishRequest.getTopic(), publishRequest.getMessage());
				break;
			case PUBLISH_FAILURE:
				sln.getStateListener().onPublishFailure(
						((PublishRequest)sln.getRequest()).getTopic(),
						((PublishRequest)sln.getRequest()).getMessage(),
						sln.getException());
				break;
			case HTTP_PUBLISH_FAILURE:
				// each published message is reported under its own topic
				HttpPostPublishRequest failedPostRequest = (HttpPostPublishRequest)sln.getRequest();
				StateListener stateListener = sln.getStateListener();
				for (PublishEvent publishEvent : failedPostRequest.getPublishEvents()) {
					stateListener.onPublishFailure(publishEvent.getTopic(), publishEvent.getMessage(), sln.getException());
				}
				break;
			case DISCONNECTED:
				sln.getStateListener().onDisconnected();
				break;
			case RECONNECTED:
				sln.getStateListener().onReconnected();
				break;
			case CLOSE:
				sln.getStateListener().onClose();
				break;
			default:
				break;
		}
	}
	
	private StateListenerNotification.Type getNotificationType(
			Request.Type requestType, boolean success) {
		// Request types without a case below return null.
		StateListenerNotification.Type notificationType = null;
		
		switch (requestType) {
			case SUBSCRIBE:
				if (success) {
					notificationType = StateListenerNotification.Type.SUBSCRIBE_SUCCESS;
				}
				else {
					notificationType = StateListenerNotification.Type.SUBSCRIBE_FAILURE;
				}
				break;
			case UNSUBSCRIBE:
				if (success) {
					notificationType = StateListenerNotification.Type.UNSUBSCRIBE_SUCCESS;
				}
				else {
					notificationType = StateListenerNotification.Type.UNSUBSCRIBE_FAILURE;
				}
				break;
			case PUBLISH:
				if (success) {
					notificationType = StateListenerNotification.Type.PUBLISH_SUCCESS;
				}
				else {
					notificationType = StateListenerNotification.Type.PUBLISH_FAILURE;
				}
				break;
			case HTTP_POST_PUBLISH:
				if (success) {
					notificationType = StateListenerNotification.Type.HTTP_PUBLISH_SUCCESS;
				}
				else {
					notificationType = StateListenerNotification.Type.HTTP_PUBLISH_FAILURE;
				}
				break;
			case CLOSE:
				notificationType = StateListenerNotification.Type.CLOSE;
				break;
			default:
				break;
		}
		
		return notificationType;
	}
	
	// The logger listener is notified of internal events such as request failures
	
	protected void createLoggedMessageNotifications(final LoggerLevel level, final String message) {
		// Without a logger listener, messages are dropped. Otherwise they are delivered on
		// stateListenersExecutor, the same executor the state listeners use.
		if (loggerListener == null) {
			return;
		}
		
		synchronized (loggerListener) {
			stateListenersExecutor.submit(new Callable<Void>() {
				public Void call() {
					loggerListener.onLoggedMessage(level, message);
					return null;
				}
			});
		}
	}

	// Checking environment & parameters
	
	private void checkTopic(String topic) throws ClientException {
		if (!TopicsUtils.isValidTopic(topic)) {
			throw new ClientException("Invalid topic : [" + topic + "]");
		}
	}
		
	private void checkStatus(String methodName) throws ClientException {
		if (status == CLOSED) {
			throw new ClientException("Invalid " + methodName + " call on a closed client");
		}
	}
	
	// The abstract methods will be implemented per network wrapper
	
	protected abstract void sendRequestToNetwork(Request request) throws Exception;
	protected abstract void releaseNetworkResources();

	// Client closing and de-allocation of resources
	
	protected Future<Void> softClose() {
		// Status is set first so later API calls fail in checkStatus. The unsubscribe
		// notifications only inform state listeners; no UnSubscribeRequest is sent to the network.
		status = CLOSED;
		
		// We notify an unsubscribe for all subscribed listeners
		createAllUnsubscribeNotifications();
		
		// We notify all state listeners
		createStateListenerNotifications(new CloseRequest(), true, null);
		
		// The release task goes to stateListenersExecutor after the unsubscribe and close
		// notifications, so it is queued behind them.
		return releaseResourcesTask();
	}
	
	private Future<Void> releaseResourcesTask() {
		try {
			Future<Void> future = stateListenersExecutor.submit(new Callable<Void>() {
				public Void call() throws Exception {
					releaseResources();
					return null;
				}
			});
			return future;
			
		} catch (Throwable ex) {
			String exMessage = "Exception in closeResourcesTask " + ex.getMessage();
			createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
			
			throw new ClientException(exMessage, ex);
		}
	}
	
	/**
	 * Network resources are released before the executors. The maps are cleared last, so an
	 * acknowledgment or timeout arriving afterwards finds no pair and returns quietly.
	 */
	private void releaseResources() {
		// release network specific resources without stopping executors
		releaseNetworkResources();
		
		// release the executors of the current executor service group
		releaseExecutors();
		
		// remove the client from the global list of active clients
		synchronized (clientsList) {
			clientsList.remove(this);
		}
		
		// Let's help the GC save some time by clearing all these maps
		requestsAndTimeoutTasksMap.clear();
		synchronized (topicsListenersMap) {
			topicsListenersMap.clear();
		}
		synchronized (stateListenersSet) {
			stateListenersSet.clear();
		}
	}
	
	private void releaseExecutors() {
		// An active-client count of 1 means this client is the last user of the shared group. The
		// group's own releaseExecutors() is called whatever the count.
		synchronized (executorServiceGroup) {
			if (executorServiceGroup.getActiveClients() == 1) {
				// the current client is the last who will release the executors, so:
				// we set the status of the client to CLOSED to prevent from future
				// requests to try using executors that will be closed
				status = CLOSED;
			}
			executorServiceGroup.releaseExecutors();
		}
	}
	
	private void createAllUnsubscribeNotifications() {
		// all topics are collected in top-level map
		List<String> topicsList = new ArrayList<String>();
		synchronized (topicsListenersMap) {
			topicsList.addAll(topicsListenersMap.keySet());
		}
		
		for (String topic : topicsList) {
			List<TopicListener> subscribedTopicsListeners = new ArrayList<TopicListener>();
			synchronized (topicsListenersMap) {
				Set<TopicListener> topicListenersSet = topicsListenersMap.get(topic);
				if (null != topicListenersSet) {
					subscribedTopicsListeners.addAll(topicListenersSet);
				}
			}
			
			for (TopicListener topicListener : subscribedTopicsListeners) {
				UnSubscribeRequest unsubscribeRequest = 
						new UnSubscribeRequest(topic, topicListener);
				createStateListenerNotifications(unsubscribeRequest, true, null);
			}
		}
	}

	@Override
	protected void finalize() {
		// A status other than CLOSED means softClose never ran for this client.
		if (status != CLOSED) {
			// the client was never closed, so it is closed now
			softClose();
		}
	}

	// Data structure class :
	// This class is designed to hold pairs of a request alongside its (optional) time-out task
	private class RequestTimeoutTaskPair {

		private Request request;
		private ScheduledFuture<Void> timeoutTask;
		
		public RequestTimeoutTaskPair(Request request, ScheduledFuture<Void> timeoutTask) {
			super();
			this.request = request;
			this.timeoutTask = timeoutTask;
		}
		
		public Request getRequest() {
			return request;
		}

		public ScheduledFuture<Void> getTimeoutTask() {
			return timeoutTask;
		}
	}
}
