// Stand-in for jWebSocket's WebSocketConnector: one agent's WebSocket connection, opened by the
// Java-WebSocket server in TokenServer.
package org.jwebsocket.api;

import org.java_websocket.WebSocket;

public class WebSocketConnector {

    private final WebSocket connection;
    private final String id;

    public WebSocketConnector(WebSocket connection, String id) {
        this.connection = connection;
        this.id = id;
    }

    public WebSocket getConnection() {
        return connection;
    }

    public String getId() {
        return id;
    }
}
