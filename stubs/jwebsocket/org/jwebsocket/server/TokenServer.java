// Stand-in for jWebSocket's TokenServer: a WebSocket server (Java-WebSocket) that turns each text
// frame, a JSON object, into a Token for its listeners and sends packets to one connection.
package org.jwebsocket.server;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.RawPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.listener.WebSocketServerTokenEvent;
import org.jwebsocket.listener.WebSocketServerTokenListener;
import org.jwebsocket.token.Token;

public class TokenServer extends WebSocketServer {

    private final List<WebSocketServerTokenListener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger sessions = new AtomicInteger();

    public TokenServer(int port) {
        super(new InetSocketAddress(port));
        setReuseAddr(true);
    }

    public void addListener(WebSocketServerTokenListener listener) {
        listeners.add(listener);
    }

    public void sendPacket(WebSocketConnector connector, WebSocketPacket packet) {
        connector.getConnection().send(packet.getString());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        WebSocketConnector connector = new WebSocketConnector(conn, "session" + sessions.incrementAndGet());
        conn.setAttachment(connector);
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processOpened(new WebSocketServerEvent(connector));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        WebSocketConnector connector = conn.getAttachment();
        Token token;
        try {
            token = new Token(new JSONObject(message));
        } catch (RuntimeException ex) {
            System.out.println("ERROR:Frame is not a JSON token : " + message);
            return;
        }
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processPacket(new WebSocketServerEvent(connector), new RawPacket(message));
            listener.processToken(new WebSocketServerTokenEvent(connector), token);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        for (WebSocketServerTokenListener listener : listeners) {
            listener.processClosed(new WebSocketServerEvent(conn.getAttachment()));
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("ERROR:WebSocket server : " + ex.getMessage());
    }

    @Override
    public void onStart() {
        System.out.println("INFO:WebSocket token server listening on port " + getPort());
    }
}
