// Stand-in for jWebSocket's WebSocketServerEvent: the connection a server event comes from.
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketConnector;

public class WebSocketServerEvent {

    private final WebSocketConnector connector;

    public WebSocketServerEvent(WebSocketConnector connector) {
        this.connector = connector;
    }

    public WebSocketConnector getConnector() {
        return connector;
    }

    public String getSessionId() {
        return connector.getId();
    }

    // The stand-in keeps no session data beyond its id.
    public String getSession() {
        return connector.getId();
    }
}
