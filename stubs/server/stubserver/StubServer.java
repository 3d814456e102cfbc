/*
 * Stand-in for the remote side of RemoteClientImpl, which can't be had here, serving one port on
 * 127.0.0.1:
 * - the pub/sub server, a small working replacement: a WebSocket at /websocket/agent (handshake,
 *   subscribe, unsubscribe, publish, delivery to matching subscriptions) and POST /publish;
 * - the login service, a plain stand-in for a sign-in service: POST /authnz gives a fresh random
 *   token for any non-empty MWA token.
 * It accepts the tokens its login issued and the tokens it was started with; they outlive a stop
 * and a new start. Run by hand: see the README.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mathworks.aps.pubsub.utils.TopicsUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class StubServer
{
    private final int port;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private Server server;

    public StubServer(int port, String... acceptedTokens)
    {
        this.port = port;
        tokens.addAll(Arrays.asList(acceptedTokens));
    }

    /** Usage: port [accepted-token ...] */
    public static void main(String[] args) throws Exception
    {
        StubServer stubServer = new StubServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        stubServer.start();
        System.out.println("stub pub/sub server and login service on 127.0.0.1:" + args[0]);
        stubServer.server.join();
    }

    public synchronized void start() throws Exception
    {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketHandler webSocketHandler = new WebSocketHandler()
        {
            @Override
            public void configure(WebSocketServletFactory factory)
            {
                factory.setCreator((request, response) -> "/websocket/agent".equals(request.getRequestURI().getPath()) ? new Connection() : null);
            }
        };
        webSocketHandler.setHandler(new AbstractHandler()
        {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException
            {
                if (!"POST".equals(request.getMethod()) || !(target.equals("/authnz") || target.equals("/publish")))
                {
                    return;
                }
                baseRequest.setHandled(true);
                String answer;
                try
                {
                    JsonObject body = JsonParser.parseString(IO.toString(request.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
                    answer = (target.equals("/authnz") ? login(body) : httpPublish(body)).toString();
                }
                catch (RuntimeException e)
                {
                    response.sendError(400);
                    return;
                }
                response.setContentType("application/json");
                response.getWriter().write(answer);
            }
        });
        server.setHandler(webSocketHandler);
        server.start();
    }

    public synchronized void stop() throws Exception
    {
        server.stop();
        connections.clear();
    }

    private static boolean isV2(String version)
    {
        return version.equalsIgnoreCase("2") || version.startsWith("2.");
    }

    private static JsonArray faults(String message)
    {
        JsonArray faults = new JsonArray();
        if (message != null)
        {
            JsonObject fault = new JsonObject();
            fault.addProperty("message", message);
            faults.add(fault);
        }
        return faults;
    }

    private static JsonObject wrap(String name, JsonElement content)
    {
        JsonObject object = new JsonObject();
        object.add(name, content);
        return object;
    }

    private JsonObject login(JsonObject request)
    {
        String version = request.get("version").getAsString();
        JsonElement mwaToken;
        if (isV2(version))
        {
            mwaToken = request.getAsJsonObject("messages").getAsJsonArray("createToken").get(0).getAsJsonObject()
                    .getAsJsonObject("credentials").getAsJsonObject("token").get("value");
        }
        else
        {
            mwaToken = request.getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonObject("apsLogin")
                    .getAsJsonObject("credentials").getAsJsonObject("mwaToken").get("token");
        }
        boolean refused = mwaToken == null || mwaToken.isJsonNull() || mwaToken.getAsString().isEmpty();
        String token = UUID.randomUUID().toString();
        String expiry = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis() + 3600 * 1000));
        if (!refused)
        {
            tokens.add(token);
        }

        JsonObject response = new JsonObject();
        response.addProperty("version", version);
        if (isV2(version))
        {
            JsonObject createTokenResponse = new JsonObject();
            if (refused)
            {
                JsonObject fault = new JsonObject();
                fault.addProperty("messageId", "InvalidCredentials");
                fault.addProperty("devMessage", "The MWA token is missing or empty");
                createTokenResponse.add("fault", fault);
            }
            else
            {
                createTokenResponse.addProperty("token", token);
                createTokenResponse.addProperty("expirationDate", expiry);
            }
            JsonArray createTokenResponses = new JsonArray();
            createTokenResponses.add(createTokenResponse);
            response.add("messages", wrap("createTokenResponse", createTokenResponses));
        }
        else
        {
            JsonObject apsLoginResponse = new JsonObject();
            apsLoginResponse.add("messageFaults", faults(refused ? "The MWA token is missing or empty" : null));
            if (!refused)
            {
                JsonObject apsTokenInfo = new JsonObject();
                apsTokenInfo.addProperty("apsToken", token);
                apsTokenInfo.addProperty("apsTokenExpirationDateTime", expiry);
                apsLoginResponse.add("apsTokenInfo", apsTokenInfo);
            }
            JsonArray messages = new JsonArray();
            messages.add(wrap("apsLoginResponse", apsLoginResponse));
            response.add("messages", messages);
        }
        return response;
    }

    private boolean isAccepted(JsonElement token)
    {
        return token != null && !token.isJsonNull() && tokens.contains(token.getAsString());
    }

    private JsonObject httpPublish(JsonObject request)
    {
        JsonObject response = new JsonObject();
        JsonArray messages = new JsonArray();
        if (!isAccepted(request.get("token")))
        {
            response.add("messages", messages);
            response.add("faults", faults("Invalid token"));
            return response;
        }
        for (JsonElement element : request.getAsJsonArray("messages"))
        {
            JsonObject publish = element.getAsJsonObject().getAsJsonObject("publish");
            deliver(publish.get("topic").getAsString(), publish.get("message").getAsString());
            JsonObject publishResponse = new JsonObject();
            for (String field : new String[] { "topic", "message", "uuid", "version" })
            {
                publishResponse.add(field, publish.get(field));
            }
            publishResponse.add("messageFaults", faults(null));
            messages.add(wrap("publishResponse", publishResponse));
        }
        response.add("messages", messages);
        response.add("faults", faults(null));
        return response;
    }

    private void deliver(String topic, String message)
    {
        JsonObject incoming = new JsonObject();
        incoming.addProperty("topic", topic);
        incoming.addProperty("message", message);
        for (Connection connection : connections)
        {
            if (connection.isSubscribedTo(topic))
            {
                connection.send(incoming.toString());
            }
        }
    }

    /**
     * One client's WebSocket: its handshake state and its count of subscriptions per topic.
     */
    private class Connection implements WebSocketListener
    {
        private Session session;
        private volatile boolean handShaked;
        private final Map<String, Integer> subscriptions = new ConcurrentHashMap<>();

        @Override
        public void onWebSocketConnect(Session session)
        {
            this.session = session;
            connections.add(this);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason)
        {
            connections.remove(this);
        }

        @Override
        public void onWebSocketError(Throwable cause)
        {
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len)
        {
        }

        @Override
        public void onWebSocketText(String text)
        {
            JsonObject message;
            try
            {
                message = JsonParser.parseString(text).getAsJsonObject();
            }
            catch (RuntimeException e)
            {
                return;
            }
            if (message.has("openConnection"))
            {
                handShake(message);
            }
            for (String kind : new String[] { "subscribe", "unsubscribe", "publish" })
            {
                if (message.has(kind))
                {
                    request(kind, message.getAsJsonObject(kind));
                }
            }
        }

        private void handShake(JsonObject message)
        {
            JsonObject openConnection = message.getAsJsonObject("openConnection");
            handShaked = isAccepted(message.get("token"));
            JsonObject response = new JsonObject();
            response.add("messageFaults", faults(handShaked ? null : "Invalid token"));
            if (!isV2(message.get("version").getAsString()))
            {
                response.add("apsid", openConnection.get("apsid"));
            }
            else if (handShaked)
            {
                response.addProperty("topicNameSpace", "/" + openConnection.getAsJsonObject("clientInfo").get("serviceName").getAsString());
            }
            send(wrap("openConnectionResponse", response).toString());
        }

        private void request(String kind, JsonObject request)
        {
            String topic = request.get("topic").getAsString();
            String fault = null;
            if (!handShaked)
            {
                fault = "No handshake on this connection";
            }
            else if (!TopicsUtils.isValidTopic(topic))
            {
                fault = "Invalid topic : " + topic;
            }
            else if (kind.equals("subscribe"))
            {
                subscriptions.merge(topic, 1, Integer::sum);
            }
            else if (kind.equals("unsubscribe") && !subscriptions.containsKey(topic))
            {
                fault = "Not subscribed to " + topic;
            }
            else if (kind.equals("unsubscribe"))
            {
                subscriptions.computeIfPresent(topic, (t, count) -> count == 1 ? null : count - 1);
            }
            JsonObject response = new JsonObject();
            response.add("uuid", request.get("uuid"));
            response.addProperty("topic", topic);
            response.add("messageFaults", faults(fault));
            send(wrap(kind + "Response", response).toString());
            if (kind.equals("publish") && fault == null)
            {
                deliver(topic, request.get("message").getAsString());
            }
        }

        private boolean isSubscribedTo(String topic)
        {
            for (String subscription : subscriptions.keySet())
            {
                if (TopicsUtils.matches(subscription, topic))
                {
                    return true;
                }
            }
            return false;
        }

        private synchronized void send(String text)
        {
            try
            {
                session.getRemote().sendString(text);
            }
            catch (IOException e)
            {
                // the connection is gone; onWebSocketClose removes it
            }
        }
    }
}
