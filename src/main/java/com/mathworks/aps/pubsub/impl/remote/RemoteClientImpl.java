/*
 * Implements a pub/sub client that talks to a remote server over a WebSocket, with HTTP POST as a
 * second path for publishing. The constructor validates and normalizes the parameter map, gets a
 * token from the authnz endpoint when none is given, opens the WebSocket and waits for the
 * handshake. After that, requests from the base class arrive in sendRequestToNetwork, are turned
 * into JSON by getRequestAsJSONString, and are sent over the socket or by POST. Replies and socket
 * events come back through processIncomingMessage, which routes them to handshake handling,
 * acknowledgments and incoming publishes. The volatile hasHandShaked flag is set only after a good
 * handshake response and is cleared on disconnect or resend; it decides routing, pings and
 * resubscription on reconnect.
 */
package com.mathworks.aps.pubsub.impl.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mathworks.aps.pubsub.ClientException;
import com.mathworks.aps.pubsub.LoggerLevel;
import com.mathworks.aps.pubsub.LoggerListener;
import com.mathworks.aps.pubsub.PublishEvent;
import com.mathworks.aps.pubsub.impl.Acknowledgment;
import com.mathworks.aps.pubsub.impl.BaseClientImpl;
import com.mathworks.aps.pubsub.impl.HttpPostAcknowledgement;
import com.mathworks.aps.pubsub.impl.HttpPostPublishRequest;
import com.mathworks.aps.pubsub.impl.IncomingPublish;
import com.mathworks.aps.pubsub.impl.PublishRequest;
import com.mathworks.aps.pubsub.impl.PublishResponse;
import com.mathworks.aps.pubsub.impl.Request;
import com.mathworks.aps.pubsub.impl.StateListenerNotification;
import com.mathworks.aps.pubsub.impl.SubscribeRequest;
import com.mathworks.aps.pubsub.impl.UnSubscribeRequest;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;

/**
 * Supplies the network side for BaseClientImpl by overriding sendRequestToNetwork,
 * getRequestTimeoutMillis and releaseNetworkResources, while acknowledgments, notifications, the
 * topic map and the scheduler come from the base class.
 */
public class RemoteClientImpl extends BaseClientImpl {

    /**
     * Ports put into URLs that lack one: 80 for ws and http, 443 for wss and https, chosen in
     * addDefaultPortIfMissing from the scheme prefix.
     */
    private final static int DEFAULT_WS_HTTP_PORT = 80;
    private final static int DEFAULT_WSS_HTTPS_PORT = 443;

    /**
     * How long sendHandShakeRequest waits for apsWebSocketClient to be assigned when a connected
     * event comes before the constructor has stored it.
     */
    private final static int WEBSOCKET_OPENED_WAIT_TIME = 10; // in Seconds
    /**
     * Upper bound on how long the constructor blocks for the first handshake; handShakeLatch ends
     * the wait sooner once any handshake response has been processed.
     */
    private final static int INITIAL_HAND_SHAKE_TIMEOUT_SECONDS = 40;
    /**
     * Delay between pings; pingTask reschedules itself after each run, so a ping is attempted
     * about every 45 seconds while the scheduler runs.
     */
    private final static int PING_INTERVAL_TIME_SECONDS = 45;
    /**
     * With a limit of 1, the loop in getApsTokenFromAuthNZ makes exactly one attempt: on the first
     * failure retryCounter (1) is already >= 1, so it throws.
     */
    private final static int AUTHNZ_CONNECTION_RETRY_NUMBER = 1;

    /**
     * Shared by every instance; each constructor takes the next value, so clients in one JVM get
     * distinct numbers at the start of their agent and instance names.
     */
    private final static AtomicInteger clientsCounter = new AtomicInteger(0);
    // Each client has its own formats, since SimpleDateFormat is not thread-safe and clients may
    // be constructed on several threads at once.
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * Pattern for token expiry times from the authnz server; the Z letter expects an RFC 822
     * offset such as +0000, so other zone forms make the parse fail and the login throw.
     */
    private final static String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * Used for both authnz.msg.version and pubsub.msg.version when the parameter is absent; being
     * a 2.x value, it selects the v2 message layouts.
     */
    private final static String default_version="2.0.0";
    /**
     * Per instance for the same thread-safety reason as dateFormat; only
     * getCredentialsFromResponse uses it.
     */
    private DateFormat utcDateFormat = new SimpleDateFormat(UTC_DATE_FORMAT);

    /**
     * The caller's own map, after checkParams has rewritten service.url, and possibly authnz.url,
     * with explicit ports, so every later read gets the normalized URLs.
     */
    private Map<String, String> paramsMap;

    private String agentName;
    private String instanceName;
    /**
     * Holds the user, the MWA token and the token put into the handshake and POST bodies; that
     * token is filled in from authnz before the handshake request is built.
     */
    private Credentials credentials;

    private APSWebSocketClient apsWebSocketClient;
    /**
     * Released right after apsWebSocketClient is assigned, so a handshake send that finds the
     * field still null can wait for it.
     */
    private CountDownLatch apsWebSocketClientOpenedLatch;
    /**
     * Volatile because incoming-message handling writes it, while the constructor after its wait,
     * the scheduled ping and request routing read it, possibly on different threads.
     */
    private volatile boolean hasHandShaked;
    /**
     * Count of one, released by processHandShakeResponse to end the constructor's wait; once at
     * zero, later responses leave it there.
     */
    private CountDownLatch handShakeLatch;

    private JsonObject handShakeRequest;
    /**
     * Serialized once by createHandShakeRequest and resent unchanged on each connected event, so
     * every reconnect reuses the same token and ids.
     */
    private String handShakeRequestJSONString;
    /**
     * Last message holding openConnectionResponse; getTopicNameSpace reads from it, and it stays
     * null until the first response arrives.
     */
    private JsonObject handShakeResponse;

    /**
     * When true, the constructor closes the client and throws if the handshake has not succeeded
     * in time; when false, it only logs and returns, leaving later connected events to complete
     * the handshake.
     */
    private boolean requiresInitialConnection = false;

    /**
     * When true, every PUBLISH request goes by HTTP POST even while the WebSocket is up.
     */
    private boolean alwaysUsePostForPublish = false;

    /**
     * Taken from request.timeout.millis, or from the base class default when that is absent or not
     * a number.
     */
    private long requestTimeoutMillis;

    private APSHttpClient apsHttpClient;

    /**
     * Both default to default_version; IsV2 applied to them chooses between the v2 and older JSON
     * layouts.
     */
    private String pubsubMsgVer;
    private String authNZMsgVer;

    @Override
    public String getTopicNameSpace()
    {
        // The namespace is read only for a 2.x pubsub version; any other version throws before the
        // response is touched.
        if(!IsV2(pubsubMsgVer))
        {
            throw new ClientException("UnSupportedVersion - Message version must be atleast 2.0.0, but was "+ pubsubMsgVer);
        }
        String topicNameSpace =null;
        // Any failure here, including a null handShakeResponse before the first handshake or a
        // missing field, is logged and rethrown as ClientException.
        try
        {
            topicNameSpace = handShakeResponse.getAsJsonObject("openConnectionResponse").get("topicNameSpace").getAsString();
        }
        catch (Exception e)
        {
            createLoggedMessageNotifications(LoggerLevel.WARNING, e.getMessage());
            throw new ClientException("Unable to extract topic namespace" + e.getMessage(), e);
        }
        return topicNameSpace;
    }
    /**
     * The steps run in a fixed order. checkParams comes first because it sets the versions, flags
     * and normalized URLs that later steps read, and the token must be in credentials before
     * startWebSocketConnectionAndHandShake builds the handshake from it. A validation failure
     * stops construction before any network use.
     */
    public RemoteClientImpl(Map<String, String> paramsMap, LoggerListener loggerListener) throws ClientException {
        super(loggerListener);
        // Check the Input Params
        checkParams(paramsMap);

        this.paramsMap = paramsMap;

        // Created before the token fetch, which posts through it.
        apsHttpClient = new APSHttpClient(this);

        int counter = clientsCounter.incrementAndGet();
        // The agent name is JC-, the counter, a local yyyyMMdd-HHmmss timestamp and a random UUID,
        // for example JC-3-<timestamp>-<uuid> for the third client; the instance name drops the
        // prefix and timestamp and uses a second UUID.
        agentName = "JC-" + counter + "-" + dateFormat.format(new Date(System.currentTimeMillis())) + "-" + UUID.randomUUID().toString();
        instanceName = counter + "-" + UUID.randomUUID().toString();

        // Get/Set credentials: if APS_TOKEN is NOT present go get one from authnz endpoint
        credentials = new Credentials();
        credentials.user = paramsMap.get("credentials.user");
        credentials.mwaToken = paramsMap.get("credentials.mwatoken");
        credentials.apsToken = paramsMap.get("credentials.apstoken");
        // A supplied apstoken skips authnz entirely, and its expiry time then stays 0.
        if (credentials.apsToken == null) {
           getApsTokenFromAuthNZ();
        }

        // Start with  HandShake with the Server
        startWebSocketConnectionAndHandShake();
    }

    /**
     * Builds the handshake JSON, starts the WebSocket client and blocks up to
     * INITIAL_HAND_SHAKE_TIMEOUT_SECONDS for processHandShakeResponse to release handShakeLatch.
     * The handshake itself is sent from processIncomingMessage when the socket reports connected,
     * so this method only waits for the outcome.
     */
    private void startWebSocketConnectionAndHandShake() throws ClientException {

        createHandShakeRequest();

        // Both latches exist before the WebSocket client is created, so callbacks fired while it
        // starts find them in place.
        handShakeLatch = new CountDownLatch(1);
        apsWebSocketClientOpenedLatch = new CountDownLatch(1);

        // Create an instance of APSWebSocketClient, start it and open connection with its URI
        apsWebSocketClient = new APSWebSocketClient(this, paramsMap);
        // Released only after the assignment above, which lets a handshake send that ran ahead of
        // it proceed.
        apsWebSocketClientOpenedLatch.countDown();

        // Wait for INITIAL_HAND_SHAKE_TIMEOUT_SECONDS seconds
        // So that initial connection with server can complete
        try {
            // The boolean result is ignored; hasHandShaked below decides success, which also
            // covers a response that arrived but failed validation.
            handShakeLatch.await(INITIAL_HAND_SHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
           String exMessage = "InterruptedException in waiting for Initial HandShake with the Remote server : " + paramsMap.get("service.url") + " , " + paramsMap.get("credentials.user");
            createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
            // Without requires.initial.connection, an interrupt is only logged and the client
            // keeps running.
            if (requiresInitialConnection) {
                softClose();
                throw new ClientException(exMessage);
            }
        }

        // Also reached when a response arrived but held a fault or did not match, because the
        // latch is released on every outcome.
        if (!hasHandShaked) {
           String exMessage = "Initial HandShake Timed out with the Remote server : " + paramsMap.get("service.url") + " , " + paramsMap.get("credentials.user");
            createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
            if (requiresInitialConnection) {
                softClose();
                throw new ClientException(exMessage);
            }
        }

        // Pinging starts whether or not the handshake succeeded; sendPingMessage skips sending
        // until it has.
        pingTask();
    }

    @Override
    protected void createLoggedMessageNotifications(LoggerLevel level, String message) {
        super.createLoggedMessageNotifications(level, message);
    }

    /**
     * True for "2" in any letter case or any string starting with "2.", so "2.0.0" and "2.1" count
     * as v2 while "1.0.3" and "20" do not.
     */
    private Boolean IsV2( String version)
    {
        return (version.equalsIgnoreCase("2") || version.startsWith("2."));
    }

    /**
     * Reads credentials and the names set in the constructor, so it must run after the token is
     * known; v2 sends a clientInfo block, older versions an apsid block with the owner and agent
     * names.
     */
    private void createHandShakeRequest() {
        String servicename = paramsMap.get("service.name");
        String user = credentials.user;
        String token = credentials.apsToken;

        /*
         {
             "token": "<aps-token>",
             "openConnection": {
                 "apsid": {
                     "ownerName": "somebody",
                     "agentName": "someAgentName1dfjh587bfd4",
                     "serviceName": "somebody_service",
                     "instanceName": "instanceName1"
                 },
                 "messageFormat":{
                     "protocol": "pubsub",
                     "version": 1.0.3
                 }
             }
         }
         */

        handShakeRequest = new JsonObject();

        handShakeRequest.addProperty("token", token);
        // This top-level version is what isValidHandShakeResponse reads later to decide whether to
        // compare apsid blocks.
        handShakeRequest.addProperty("version", pubsubMsgVer);

        JsonObject openConnectionJsonObject = new JsonObject();
        if(IsV2(pubsubMsgVer)) // v2.0.0: Modify the message format
        {
            JsonObject clientInfoJsonObject = new JsonObject();
            clientInfoJsonObject.addProperty("serviceName", servicename);
            clientInfoJsonObject.addProperty("instanceId", instanceName);
            openConnectionJsonObject.add("clientInfo", clientInfoJsonObject);
        }
        else
        {
            JsonObject apsidJsonObject = new JsonObject();
            apsidJsonObject.addProperty("ownerName", user);
            apsidJsonObject.addProperty("agentName", agentName);
            apsidJsonObject.addProperty("serviceName", servicename);
            apsidJsonObject.addProperty("instanceName", instanceName);
            openConnectionJsonObject.add("apsid", apsidJsonObject);
        }
        JsonObject messageFormatJsonObject = new JsonObject();
        messageFormatJsonObject.addProperty("protocol", "pubsub");
        // The messageFormat version is fixed at 1.0.3 in both layouts, whatever pubsubMsgVer is.
        messageFormatJsonObject.addProperty("version", "1.0.3");
        openConnectionJsonObject.add("messageFormat", messageFormatJsonObject);
        handShakeRequest.add("openConnection", openConnectionJsonObject);
        handShakeRequestJSONString = handShakeRequest.toString();
    }

    /**
     * Builds the authnz login body. v2 asks for a createToken in context pubsub with an MWA-typed
     * token. Older versions wrap an apsLogin that holds the MWA token under credentials.mwaToken,
     * with an empty top-level token and its own version 0.1.1. Each call creates fresh UUIDs.
     */
    private JsonObject createApsLoginMessage(String version) {
        JsonObject apsLoginRequest = new JsonObject();

        apsLoginRequest.addProperty("version",version);
        if(IsV2(version))// v2.0.0: Modify the message format
        {
            apsLoginRequest.addProperty("uuid",UUID.randomUUID().toString());
            JsonObject messagesEntry = new JsonObject();
            JsonArray createTokenMsgs = new JsonArray();
            JsonObject createToken = new JsonObject();
            createToken.addProperty("context", "pubsub");
            JsonObject credentialsEntry =  new JsonObject();
            JsonObject tokenEntry = new JsonObject();
            tokenEntry.addProperty("tokenType", "MWA");
            tokenEntry.addProperty("value",credentials.mwaToken);
            credentialsEntry.add("token", tokenEntry);
            createToken.add("credentials",credentialsEntry);
            createTokenMsgs.add(createToken);
            messagesEntry.add("createToken",createTokenMsgs);
            apsLoginRequest.add("messages",messagesEntry);
        }
        else {
            apsLoginRequest.addProperty("token", "");
            apsLoginRequest.addProperty("UUID", UUID.randomUUID().toString());

            JsonArray messagesArray = new JsonArray();
            JsonObject messageEntry = new JsonObject();
            JsonObject apsLoginEntry = new JsonObject();
            apsLoginEntry.addProperty("loginContext", "pubSub");

            JsonObject credentialsEntry = new JsonObject();
            JsonObject mwaTokenEntry = new JsonObject();
            mwaTokenEntry.addProperty("token", credentials.mwaToken);

            credentialsEntry.add("mwaToken", mwaTokenEntry);

            apsLoginEntry.add("credentials", credentialsEntry);
            apsLoginEntry.addProperty("UUID", UUID.randomUUID().toString());
            apsLoginEntry.addProperty("version", "0.1.1");
            messageEntry.add("apsLogin", apsLoginEntry);

            messagesArray.add(messageEntry);
            apsLoginRequest.add("messages", messagesArray);
        }
        return apsLoginRequest;
    }

    /**
     * Checks for faults before reading the token: first the top-level faults, then a fault on the
     * v2 createTokenResponse or messageFaults in the older apsLoginResponse. A fault is logged as
     * SEVERE and thrown as ClientException; a missing field throws some other runtime exception,
     * which getApsTokenFromAuthNZ wraps.
     */
    private Credentials getCredentialsFromResponse(JsonObject apsLoginResponse) throws ClientException {
        JsonArray faultsArray = apsLoginResponse.getAsJsonArray("faults");
        // A missing top-level faults array counts as no faults.
        if (faultsArray!=null &&  faultsArray.size() > 0 ) {
           String exMessage =  "Aps Login Failure. Server Fault: " + faultsArray.get(0).getAsJsonObject().get("message");
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }
        String apsToken;
        String apsTokenExpiry;
        // The layout is chosen by the version the server returns, not by the version that was
        // sent.
        if(IsV2(apsLoginResponse.get("version").getAsString()))// v2.0.0: Modify the message format
        {
             // Only the first createTokenResponse entry is read.
             JsonObject createTokenResponse =  apsLoginResponse.get("messages").getAsJsonObject().get("createTokenResponse")
                    .getAsJsonArray().get(0).getAsJsonObject();
             if(createTokenResponse.has("fault"))
             {
                 JsonObject fault = createTokenResponse.getAsJsonObject("fault");
                 String exMessage = "Aps Login Failure. Server Fault: " + fault.get("messageId").getAsString() +" "+fault.get("devMessage").getAsString();
                 createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                 throw new ClientException(exMessage);
             }
             apsToken = createTokenResponse.get("token").getAsString();
             apsTokenExpiry = createTokenResponse.get("expirationDate").getAsString();
        }
        else
        {
            JsonArray responseMessagesArray = apsLoginResponse.getAsJsonArray("messages");
            // Only the first message's apsLoginResponse is read.
            JsonObject apsLoginResponseObject = responseMessagesArray.get(0).getAsJsonObject().getAsJsonObject("apsLoginResponse");

            JsonArray messageFaultsArray = apsLoginResponseObject.getAsJsonArray("messageFaults");
            if (messageFaultsArray.size() > 0) {
               String exMessage = "Aps Login Failure. Server Fault:" + messageFaultsArray.get(0).getAsJsonObject().get("message");
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                throw new ClientException(exMessage);
            }

            JsonObject apsTokenObject = apsLoginResponseObject.getAsJsonObject("apsTokenInfo");
            apsToken = apsTokenObject.get("apsToken").getAsString();
             apsTokenExpiry = apsTokenObject.get("apsTokenExpirationDateTime").getAsString();
        }

        Credentials creds = new Credentials();
        creds.apsToken = apsToken;
        try {
            // Converted to epoch milliseconds; a string that does not match UTC_DATE_FORMAT fails
            // the whole login.
            creds.apsTokenExpirationDateTime = utcDateFormat.parse(apsTokenExpiry).getTime();
        } catch (ParseException pe) {
            String exMessage =   "Aps Login Failure. Exception Message: " + pe.getMessage();
            createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
            throw new ClientException(exMessage);
        }

        return creds;
    }

    /**
     * Posts the login body synchronously to authnz.url and copies the new token and its expiry
     * into the existing credentials. A server fault comes back as ClientException and is rethrown
     * at once; any other failure, such as a connection error or unparsable JSON, is logged and
     * retried up to AUTHNZ_CONNECTION_RETRY_NUMBER attempts in all before being wrapped.
     */
    private void getApsTokenFromAuthNZ() throws ClientException {
        String apsLoginRequestJSONString = createApsLoginMessage(authNZMsgVer).toString();
        String targetURL = paramsMap.get("authnz.url");

        int retryCounter = 1;
        while (retryCounter <= AUTHNZ_CONNECTION_RETRY_NUMBER) {
            try {
                String receivedJSON = apsHttpClient.synchronousPostRequest(targetURL, apsLoginRequestJSONString);
                JsonElement responseElement = JsonParser.parseString(receivedJSON);
                JsonObject apsLoginResponse = responseElement.getAsJsonObject();

                Credentials creds = getCredentialsFromResponse(apsLoginResponse);
                credentials.apsToken = creds.apsToken;
                credentials.apsTokenExpirationDateTime = creds.apsTokenExpirationDateTime;

                // it's all good! exit the loop and return
                return;
            } catch (ClientException ce) {
                // ClientException: Application exception returned from AuthNZ server; rethrow
                throw ce;
            } catch (Exception ex) {
                // Some other exception:  communication error, URL wrong, etc
                String exMessage =   "Aps Login Failure. Exception Message: " + ex.getMessage();
                createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
                if(retryCounter >= AUTHNZ_CONNECTION_RETRY_NUMBER)
                    throw new ClientException(exMessage ,ex);
            }
            retryCounter++;
        }
    }

    @Override
    protected long getRequestTimeoutMillis() {
        return requestTimeoutMillis;
    }

    @Override
    protected void sendRequestToNetwork(Request request) throws Exception {
        // Routing order is: forced or explicit HTTP POST first, then the WebSocket once the
        // handshake is done, then POST as a fallback for PUBLISH only. For example, with
        // always.use.post.for.publish false and no handshake yet, a PUBLISH goes by POST while a
        // SUBSCRIBE throws ClientException.
        if ((alwaysUsePostForPublish && request.getType() == Request.Type.PUBLISH) || (request.getType().equals(Request.Type.HTTP_POST_PUBLISH))) {
            // do HTTP Post Publish Message and return.
            sendHttpPostRequest(request);
        } else if(hasHandShaked){
            // send the request over the WebSocket.
            String requestJSONString = getRequestAsJSONString(request);
            // A PUBLISH reaching this branch is serialized in its bare WebSocket form, because
            // getRequestAsJSONString checks the same two flags.
            apsWebSocketClient.sendMessage(requestJSONString);
        } else {
            if ((request.getType() == Request.Type.PUBLISH)) {
                // no handshake done yet. but publish will do HTTP Post Publish Message.
                sendHttpPostRequest(request);
            } else {
               String exMessage =   "Exception in Sending request ='" + request + "' , No HandShake for this WebSocket Connection." ;
                createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
                throw new ClientException(exMessage);
            }
        }
    }


    /**
     * Sends the request asynchronously to the publish URL and returns before the reply arrives. A
     * status 200 body goes to processPublishResponseHTTP; other statuses and transport failures
     * become negative acknowledgments keyed by the request id.
     */
    private void sendHttpPostRequest(Request request) throws Exception {
        BufferingResponseListener callbackExchange = new BufferingResponseListener() {
            @Override
            public void onComplete(Result result) {
                int responseStatus = result.getResponse().getStatus();
                if (responseStatus == 200) {
                    // The body buffered by BufferingResponseListener, read only for status 200.
                    String responseContent = getContentAsString();
                    createLoggedMessageNotifications(LoggerLevel.INFO,"HTTP.RECEIVE Async <----- [" + responseContent + "]" );
                    processPublishResponseHTTP(request, responseContent);
                } else {
                    createLoggedMessageNotifications(LoggerLevel.INFO,"HTTP.RECEIVE <----- Response Status : " + responseStatus);
                    processRequestAcknowledgment(new Acknowledgment(request.getId(), false, "Response Status : " + responseStatus));
                }
            }

            @Override
            public void onFailure(Response response, Throwable failure) {
                processRequestAcknowledgment(new Acknowledgment(request.getId(), false, failure.getMessage()));
            }
        };

        String servicePublishUrl = getServicePublishUrl();
        String requestJSONString = getRequestAsJSONString(request);
        apsHttpClient.asynchronousPostRequest(servicePublishUrl, requestJSONString, callbackExchange);
    }

    /**
     * Turns a POST reply into one HttpPostAcknowledgement for the whole request. The first
     * top-level fault makes it negative; otherwise each messages entry's publishResponse becomes a
     * PublishResponse in a set. A non-object body or any parsing error also gives a negative
     * acknowledgment, so every path ends in an acknowledgment.
     */
    private void processPublishResponseHTTP(Request request, String responseContent) {
        try {
            JsonElement element = JsonParser.parseString(responseContent);
            if (element.isJsonObject()) {
                JsonObject jsonMessage = element.getAsJsonObject();
                JsonArray messagesArray = jsonMessage.getAsJsonArray("messages");
                JsonArray faultsArray = jsonMessage.getAsJsonArray("faults");
                // Here faults is expected to be present; if it is missing, the call throws and the
                // catch below produces the negative acknowledgment.
                if (faultsArray.size() > 0) {
                   String errorMessage = "Publish Failure, Server Fault:" + faultsArray.get(0).getAsJsonObject().get("message");
                    HttpPostAcknowledgement ack = new HttpPostAcknowledgement(request.getId(), false, errorMessage,null);
                    processRequestAcknowledgment(ack);
                } else {
                    HashSet<PublishResponse> publishResponses = new HashSet<>();
                    for (JsonElement jsonElement : messagesArray) {
                        // Each entry must be a JSON object; otherwise the cast throws and the
                        // whole reply becomes a negative acknowledgment.
                        JsonObject jsonObject = (JsonObject) jsonElement;
                        JsonObject publishResponseObject = jsonObject.getAsJsonObject("publishResponse");
                        PublishResponse publishResponse = PublishResponse.getPublishResponse(publishResponseObject);
                        publishResponses.add(publishResponse);
                    }
                    processRequestAcknowledgment(new HttpPostAcknowledgement(request.getId(), true, null, publishResponses));
                }
            } else {
                String errorMessage = "Invalid Response Content: " + responseContent;
                processRequestAcknowledgment(new HttpPostAcknowledgement(request.getId(), false, errorMessage, null));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
           String exMessage =  "Error in parsing the received json message [" + responseContent + "] , ex : " + ex.getMessage();
            createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
            processRequestAcknowledgment(new HttpPostAcknowledgement(request.getId(), false, exMessage, null));
        }
    }

    private String getServicePublishUrl() {
        String serviceUrl = paramsMap.get("service.url");

        if (serviceUrl.startsWith("ws://")) {
            // get the server:port/path_to_publish from the original url
            int hostStart = "ws://".length();
            int pathStart = serviceUrl.indexOf("/", hostStart);
            return "http://" + serviceUrl.substring(hostStart, pathStart) + "/publish";
        } else {
            int hostStart = "wss://".length();
            int pathStart = serviceUrl.indexOf("/", hostStart);
            return "https://" + serviceUrl.substring(hostStart, pathStart) + "/publish";
        }
    }

    //----------------------------------------------------------
    void processIncomingMessage(String data) {
        try {
            JsonElement element = JsonParser.parseString(data);
            if (element.isJsonObject()) {
                JsonObject jsonApsMessage = element.getAsJsonObject();

                if (jsonApsMessage.has("openConnectionResponse")) {
                    // HandShake Response
                    handShakeResponse = jsonApsMessage;
                    processHandShakeResponse();
                    return;
                }

                if (jsonApsMessage.has("subscribeResponse")) {
                    // Subscribe Response
                    processSubscribeResponse(jsonApsMessage);
                    return;
                }

                if (jsonApsMessage.has("unsubscribeResponse")) {
                    // UnSubscribe Response
                    processUnSubscribeResponse(jsonApsMessage);
                    return;
                }

                if (jsonApsMessage.has("publishResponse")) {
                    // Publish Response
                    processPublishResponse(jsonApsMessage);
                    return;
                }

                if (jsonApsMessage.has("topic")) {
                    // Incoming Message
                    String topic = jsonApsMessage.get("topic").getAsString();
                    // An incoming publish needs both topic and message as strings; a missing
                    // message throws and is logged below.
                    String message = jsonApsMessage.get("message").getAsString();
                    processIncomingPublish(new IncomingPublish(topic, message));
                    return;
                }

                if (jsonApsMessage.has("connected")) {
                    // Socket Connection Established.
                    sendHandShakeRequest();
                    return;
                }

                if (jsonApsMessage.has("disconnected")) {
                    // Socket Connection is lost. Or was shutdown from me.
                    if (hasHandShaked) {
                        createStateListenerNotifications(StateListenerNotification.Type.DISCONNECTED,null,false,null);
                        hasHandShaked = false;
                    }
                    return;
                }

            }
        } catch (Exception ex) {
           String exMessage = "Error in parsing the received json message [" + data + "] , ex : " + ex.getMessage();
            createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
        }
    }

    /**
     * The server echoes the uuid that getRequestAsJSONString set from the request id, so the
     * acknowledgment reaches the pending subscribe; of several message faults, only the first
     * one's message is kept.
     */
    private void processSubscribeResponse(JsonObject jsonApsMessage) {
        JsonObject subscribeResponseObject = jsonApsMessage.getAsJsonObject("subscribeResponse");
        JsonArray messageFaultsArray = subscribeResponseObject.getAsJsonArray("messageFaults");
        String responseUUID = subscribeResponseObject.get("uuid").getAsString();
        if (messageFaultsArray.size() > 0) {
           String failureMessage =  "Subscribe Failure, Server Fault:" + messageFaultsArray.get(0).getAsJsonObject().get("message");
            Acknowledgment ack = new Acknowledgment(responseUUID, false, failureMessage);
            processRequestAcknowledgment(ack);
        } else {
            Acknowledgment ack = new Acknowledgment(responseUUID, true, null);
            processRequestAcknowledgment(ack);
        }
    }

    /**
     * Same shape as processSubscribeResponse, for the unsubscribeResponse key.
     */
    private void processUnSubscribeResponse(JsonObject jsonApsMessage) {
        JsonObject unsubscribeResponseObject = jsonApsMessage.getAsJsonObject("unsubscribeResponse");
        JsonArray messageFaultsArray = unsubscribeResponseObject.getAsJsonArray("messageFaults");
        String responseUUID = unsubscribeResponseObject.get("uuid").getAsString();
        if (messageFaultsArray.size() > 0) {
           String failureMessage = "UnSubscribe Failure, Server Fault:" + messageFaultsArray.get(0).getAsJsonObject().get("message");
            Acknowledgment ack = new Acknowledgment(responseUUID, false, failureMessage);
            processRequestAcknowledgment(ack);
        } else {
            Acknowledgment ack = new Acknowledgment(responseUUID, true, null);
            processRequestAcknowledgment(ack);
        }
    }

    /**
     * Same shape again, for publishes sent over the WebSocket; POST replies go through
     * processPublishResponseHTTP instead.
     */
    private void processPublishResponse(JsonObject jsonApsMessage) {
        JsonObject publishResponseObject = jsonApsMessage.getAsJsonObject("publishResponse");
        JsonArray messageFaultsArray = publishResponseObject.getAsJsonArray("messageFaults");
        String responseUUID = publishResponseObject.get("uuid").getAsString();
        if (messageFaultsArray.size() > 0) {
           String failureMessage = "Publish Failure, Server Fault:" + messageFaultsArray.get(0).getAsJsonObject().get("message");
            Acknowledgment ack = new Acknowledgment(responseUUID, false, failureMessage);
            processRequestAcknowledgment(ack);
        } else {
            Acknowledgment ack = new Acknowledgment(responseUUID, true, null);
            processRequestAcknowledgment(ack);
        }
    }

    @Override
    protected void releaseNetworkResources() {
        try {
            apsWebSocketClient.close(false);
            apsHttpClient.stopHttpClient();
        } catch (Throwable t) {
            System.out.println("Exception in releaseNetworkResources " + t.getMessage());
        }
    }

    //---------------------------------

    /*
        1. Subscribe
            {"subscribe":{"topic": "/abc/def/ghi", ["version": "1.0.0", "uuid": "abc-def-ghi"]}}
        2. Un-Subscribe
            {"unsubscribe":{"topic": "/abc/def/ghi", ["version": "1.0.0", "uuid": "abc-def-ghi"]}}
        3. Publish
            {"publish":{"topic": "/abc/def/ghi", "message":"message-data", ["version": "1.0.0", "uuid": "abc-def-ghi"]}}
         {
             "token": "qwerty",
             "messages":[
             {"publish":{"topic": "/abc/def/ghi", "message":"message-data"}}, {...}, ...
            ]
         }
     */

    private String getRequestAsJSONString(Request request) {
        // Serializes a request for the wire and puts the request id into each uuid so that replies
        // can be matched back. Subscribe and unsubscribe are always the bare WebSocket form.
        // Publishes take either the bare form or an envelope carrying the token and a messages
        // array.
        JsonObject jsonRequest = new JsonObject();
        switch (request.getType()) {
            case SUBSCRIBE:
                SubscribeRequest subscribeRequest = (SubscribeRequest) request;
                JsonObject subscribeJsonObject = new JsonObject();
                subscribeJsonObject.addProperty("topic",subscribeRequest.getTopic());
                subscribeJsonObject.addProperty("version", pubsubMsgVer);
                subscribeJsonObject.addProperty("uuid", subscribeRequest.getId());
                jsonRequest.add("subscribe", subscribeJsonObject);
                break;
            case UNSUBSCRIBE:
                UnSubscribeRequest unsubscribeRequest = (UnSubscribeRequest) request;
                JsonObject unsubscribeJsonObject = new JsonObject();
                unsubscribeJsonObject.addProperty("topic",unsubscribeRequest.getTopic());
                unsubscribeJsonObject.addProperty("version",pubsubMsgVer);
                unsubscribeJsonObject.addProperty("uuid", unsubscribeRequest.getId());
                jsonRequest.add("unsubscribe", unsubscribeJsonObject);
                break;
            // A batch of publish events becomes one POST body: every entry carries the same
            // request id as its uuid, while the envelope gets the token, the version and a fresh
            // random uuid.
            case HTTP_POST_PUBLISH:
                HttpPostPublishRequest httpPostPublishRequest = (HttpPostPublishRequest) request;
                JsonArray httpPostMessageArray = new JsonArray();
                for (PublishEvent publishEvent : httpPostPublishRequest.getPublishEvents()) {
                    String topic = publishEvent.getTopic();
                    String message = publishEvent.getMessage();
                    JsonObject httpPostJsonObject = new JsonObject();
                    httpPostJsonObject.addProperty("topic",topic);
                    httpPostJsonObject.addProperty("message",message);
                    httpPostJsonObject.addProperty("version",pubsubMsgVer);
                    httpPostJsonObject.addProperty("uuid", httpPostPublishRequest.getId());

                    JsonObject publishEntry = new JsonObject();
                    publishEntry.add("publish",httpPostJsonObject);
                    httpPostMessageArray.add(publishEntry);
                }
                jsonRequest.addProperty("token",credentials.apsToken);
                jsonRequest.addProperty("version",pubsubMsgVer);
                jsonRequest.addProperty("uuid", UUID.randomUUID().toString());
                jsonRequest.add("messages",httpPostMessageArray);
                break;
            case PUBLISH:
                PublishRequest publishRequest = (PublishRequest) request;
                JsonObject publishJsonObject = new JsonObject();
                publishJsonObject.addProperty("topic",publishRequest.getTopic());
                publishJsonObject.addProperty("message",publishRequest.getMessage());
                publishJsonObject.addProperty("version",pubsubMsgVer);
                publishJsonObject.addProperty("uuid", publishRequest.getId());

                // The bare form is used only for the WebSocket; otherwise the publish is wrapped
                // as a batch of one in the token-bearing envelope. This matches
                // sendRequestToNetwork, which posts a PUBLISH exactly when one of these two
                // conditions fails.
                if (hasHandShaked && !alwaysUsePostForPublish) {
                    jsonRequest.add("publish",publishJsonObject);
                } else {
                    jsonRequest.addProperty("token",credentials.apsToken);
                    jsonRequest.addProperty("version",pubsubMsgVer);
                    jsonRequest.addProperty("uuid", UUID.randomUUID().toString());

                    JsonObject publishEntry = new JsonObject();
                    publishEntry.add("publish",publishJsonObject);
                    JsonArray messagesArray = new JsonArray();
                    messagesArray.add(publishEntry);
                    jsonRequest.add("messages",messagesArray);
                }
                break;
            // Any other request type is logged and thrown as ClientException.
            default:
               String exMessage =  "Unsupported request type : " + request.getType();
                createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
                throw new ClientException(exMessage);
        }

        return jsonRequest.toString();
    }


    /**
     * Validates in order and stops at the first problem: a missing or non-ws service.url, an
     * unparsable URL, a path other than /websocket/agent, a missing user, no token at all, or a
     * missing authnz.url when only the MWA token is given. It also writes port-qualified URLs back
     * into the caller's map and sets the flags, the timeout and both message versions that the
     * constructor's later steps read.
     */
    private void checkParams(Map<String, String> paramsMap) throws ClientException {
        if (paramsMap == null) {
            String exMessage =  "'paramsMap' is null";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        if (paramsMap.get("service.name") == null) {
            String exMessage =  "'service.name' is not set";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        if (paramsMap.get("service.url") == null) {
            String exMessage =  "'service.url' is not set";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        if(paramsMap.get("service.url").startsWith("ws://") == false && paramsMap.get("service.url").startsWith("wss://") == false) {
           String exMessage = "'service.url' should start with 'ws://' or 'wss://'";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        String originalServiceURL = paramsMap.get("service.url");
        try {
           // A malformed URL surfaces as IllegalArgumentException rather than ClientException.
           String originalServiceURLwithPort = addDefaultPortIfMissing(originalServiceURL);
           paramsMap.put("service.url", originalServiceURLwithPort);
        } catch (Exception ex) {
            String exMessage = "Malformed 'service.url' : " + paramsMap.get("service.url") + " , ex : " + ex.getMessage();
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new IllegalArgumentException(exMessage);
        }

        if(paramsMap.get("service.url").endsWith("/websocket/agent") == false) {
           String exMessage = "Invalid URI for 'service.url'";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        if (paramsMap.get("credentials.user") == null) {
            String exMessage =  "'user' is not properly set";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        // One of the two tokens is enough; authnz.url is required only when the aps token has to
        // be fetched.
        if ((paramsMap.get("credentials.apstoken") == null) && (paramsMap.get("credentials.mwatoken") == null)) {
            String exMessage = "Tokens are not properly set. At least 'credentials.mwatoken' or 'credentials.apstoken' has to be defined";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            throw new ClientException(exMessage);
        }

        if (paramsMap.get("credentials.apstoken") == null) {

            if (paramsMap.get("authnz.url") == null) {
                String exMessage =  "'authnz.url' is not set";
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                throw new ClientException(exMessage);
            }
            String originalAuthNZURL = paramsMap.get("authnz.url");
            try {
                String originalAuthNZURLwithPort = addDefaultPortIfMissing(originalAuthNZURL);
                paramsMap.put("authnz.url", originalAuthNZURLwithPort);
            } catch (Exception ex) {
               String exMessage =  "Malformed 'authnz.url' : " + paramsMap.get("authnz.url") + " , ex : " + ex.getMessage();
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                throw new IllegalArgumentException(exMessage);
            }
        }

        String requiresInitialConnectionStr = paramsMap.get("requires.initial.connection");
        if (requiresInitialConnectionStr != null) {
            // Only true or false, in any letter case, are accepted; anything else throws instead
            // of falling back to the default.
            if (requiresInitialConnectionStr.equalsIgnoreCase("true") == false && requiresInitialConnectionStr.equalsIgnoreCase("false") == false) {
               String exMessage =  "Invalid value for 'requires.initial.connection' : " + requiresInitialConnectionStr;
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                throw new IllegalArgumentException(exMessage);
            } else {
                requiresInitialConnection = requiresInitialConnectionStr.equalsIgnoreCase("true");
            }
        }

        String alwaysUsePostForPublishStr = paramsMap.get("always.use.post.for.publish");
        if (alwaysUsePostForPublishStr != null) {
            if (alwaysUsePostForPublishStr.equalsIgnoreCase("true") == false && alwaysUsePostForPublishStr.equalsIgnoreCase("false") == false) {
               String exMessage = "Invalid value for 'always.use.post.for.publish' : " + alwaysUsePostForPublishStr;
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                throw new IllegalArgumentException(exMessage);
            } else {
                alwaysUsePostForPublish = alwaysUsePostForPublishStr.equalsIgnoreCase("true");
            }
        }

        String requestTimeoutMillisString = paramsMap.get("request.timeout.millis");
        if (requestTimeoutMillisString != null) {
            try {
                // A non-numeric value is logged and replaced by the base default rather than
                // failing construction; zero and negative numbers are kept as given.
                requestTimeoutMillis = Long.parseLong(requestTimeoutMillisString);
            } catch (NumberFormatException e) {
               String exMessage = "Invalid value for 'request.timeoutout.millis' : " + requestTimeoutMillisString;
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                requestTimeoutMillis = super.getRequestTimeoutMillis();
            }
        } else {
            requestTimeoutMillis = super.getRequestTimeoutMillis();
        }

        // optional parameter can be null!  No Exception needs to be thrown here
        String authNZMsgVer = paramsMap.get("authnz.msg.version");
        // Versions are not validated: any string is kept, and IsV2 decides the layout later.
        this.authNZMsgVer = (authNZMsgVer == null)?default_version:authNZMsgVer;

        String pubsubMsgVer = paramsMap.get("pubsub.msg.version");
        this.pubsubMsgVer = (pubsubMsgVer == null)?default_version:pubsubMsgVer;

    }

    private static String addDefaultPortIfMissing(String originalStr) throws Exception {
        // parseServerAuthority makes an authority without a parsable server host and port throw
        // here, and checkParams reports that as malformed.
        URI uri = new URI(originalStr).parseServerAuthority();
        int port = uri.getPort();
        if (port > 0) return originalStr;
        int defaultPort = DEFAULT_WS_HTTP_PORT;
        if (originalStr.startsWith("wss") || originalStr.startsWith("https")) {
            defaultPort = DEFAULT_WSS_HTTPS_PORT;
        }
        return uri.getScheme() + "://" + uri.getHost() + ":" + defaultPort + uri.getPath();
    }

    /**
     * Checks that the handshake response belongs to the request that was sent. For a v2 request
     * any response is accepted; for older versions the apsid blocks must be equal as JSON trees.
     * Missing fields and any other exception count as a mismatch.
     */
    private boolean isValidHandShakeResponse() {
        if (handShakeResponse == null || handShakeRequest == null)
            return false;

        try {
            if(IsV2(handShakeRequest.get("version").getAsString()))
                return  true;
            JsonObject requestApsidJson = handShakeRequest.getAsJsonObject("openConnection").get("apsid").getAsJsonObject();
            JsonObject responseApsidJson = handShakeResponse.getAsJsonObject("openConnectionResponse").get("apsid").getAsJsonObject();
            if (requestApsidJson.equals(responseApsidJson))
                return true;

            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Mutable holder used both for the client's own credentials and for the temporary result of
     * getCredentialsFromResponse. Expiry is in epoch milliseconds and stays 0 when the token came
     * from the parameters, and in that case hasApsTokenExpired reports true.
     */
    private class Credentials {
        String user;
        String mwaToken;
        String apsToken;
        long apsTokenExpirationDateTime;

        public boolean hasApsTokenExpired() {
            return apsTokenExpirationDateTime < System.currentTimeMillis();
        }
    }

    /**
     * Schedules one ping after PING_INTERVAL_TIME_SECONDS, and the task schedules the next one
     * itself, making a chain of single-shot tasks on the base class executor rather than a
     * fixed-rate schedule.
     */
    private void pingTask() {
        getScheduledTasksExecutor().schedule(new Callable<Void>() {
                                                 @Override
                                                 public Void call() {
                                                     sendPingMessage();
                                                     pingTask();
                                                     return null;
                                                 }
                                             }, PING_INTERVAL_TIME_SECONDS, TimeUnit.SECONDS
        );
    }

    private void sendPingMessage() {
        if (hasHandShaked == false) return;

        // The payload carries the agent name and the current time in Date.toString() text, as
        // PING_<agentName>_<time text>.
        String pingJSON = "{ \"data\": \"PING_" + agentName + "_" + (new Date(System.currentTimeMillis())) + "\" }";
        try {
            apsWebSocketClient.sendMessage(pingJSON);
        } catch (ClientException e) {
            // a failed ping is ignored
        }
    }

    /**
     * Sent on each connected event. Clearing hasHandShaked first makes the matching response count
     * as a fresh connection, so processHandShakeResponse resubscribes and reports RECONNECTED. On
     * failure the socket is closed and a ClientException thrown, which processIncomingMessage
     * logs.
     */
    private void sendHandShakeRequest() {
        hasHandShaked = false;

        try {
            // The field is null only until the constructor assigns it; if a connected event comes
            // first, wait up to WEBSOCKET_OPENED_WAIT_TIME seconds for the latch.
            if (apsWebSocketClient == null) {
                apsWebSocketClientOpenedLatch.await(WEBSOCKET_OPENED_WAIT_TIME, TimeUnit.SECONDS);
            }

            apsWebSocketClient.sendMessage(handShakeRequestJSONString);
        } catch (Exception ex) {
            String exMessage =  "Unable to Send the HandShake Request to the Remote Server : '" + paramsMap.get("service.url") + "' , ex : " + ex.getMessage();
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            if (apsWebSocketClient != null) apsWebSocketClient.close(true);
            throw new ClientException(exMessage);
        }
    }

    /**
     * Marks the handshake done only when the response matches the request and carries no faults;
     * otherwise it logs the first fault's message or the mismatch. Any unsuccessful outcome closes
     * the socket, and afterwards handShakeLatch is released so the constructor stops waiting.
     */
    private void processHandShakeResponse() {
        if (isValidHandShakeResponse() == false) {
            String exMessage = "HandShake Response does not match the HandShake Request";
            createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
        } else {
            // Check if Application Specific Exceptions are present in the Handshake Response
            try {
                JsonObject openConnResp = handShakeResponse.getAsJsonObject("openConnectionResponse");
                JsonArray messageFaults = null;

                // Faults sit either at the top level, when there is no openConnectionResponse
                // object, or inside it under messageFaults.
                if (openConnResp ==  null) {
                    messageFaults = handShakeResponse.getAsJsonArray("faults");
                } else if (openConnResp.has("messageFaults")) {
                    messageFaults = openConnResp.getAsJsonArray("messageFaults");
                }

                if (messageFaults != null && messageFaults.size() != 0) {
                   String exMessage =  "HandShake Failure , " + messageFaults.get(0).getAsJsonObject().get("message") ;
                    createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
                } else {
                    // Only the first good response after a reset resubscribes and sends the
                    // RECONNECTED notice; a duplicate response while connected changes nothing.
                    // The very first handshake also reports RECONNECTED.
                    if (!hasHandShaked) {
                        // resubscribeAllMyTopics writes to the socket directly, so hasHandShaked
                        // does not need to be set yet.
                        resubscribeAllMyTopics();
                        createStateListenerNotifications(StateListenerNotification.Type.RECONNECTED, null,false, null);
                        hasHandShaked = true;
                    }
                }
            } catch (Exception ex) {
               String exMessage =  "Error in Parsing the HandShake Response , handShakeResponse [" +
                        handShakeResponse.toString() + "]" + ex.getMessage();
                createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
            }
        }

        // A false flag here covers a mismatch, a fault and a parse error alike.
        if (!hasHandShaked) apsWebSocketClient.close(true);

        // The count check makes this do nothing after the first handshake.
        if (handShakeLatch != null && handShakeLatch.getCount() > 0)
            handShakeLatch.countDown();
    }

    /**
     * Holds the base class topic map's monitor while it sends a subscribe for each of its topics,
     * writing straight to the WebSocket rather than going through sendRequestToNetwork.
     */
    private void resubscribeAllMyTopics() {
        // resubscribe for all the topics after successful connection
        synchronized (topicsListenersMap) {
            for (String topic : topicsListenersMap.keySet()) {
                // Each topic gets a new SubscribeRequest with a null second argument; its reply is
                // acknowledged through processSubscribeResponse under that request's id like any
                // other subscribe.
                String subscribeRequestJSONString = getRequestAsJSONString(new SubscribeRequest(topic, null));
                apsWebSocketClient.sendMessage(subscribeRequestJSONString);
            }
        }
    }
}
