// Stand-in for jWebSocket's WebSocketServerTokenEvent: a token arrived on a connection.
package org.jwebsocket.listener;

import org.jwebsocket.api.WebSocketConnector;
import org.jwebsocket.kit.WebSocketServerEvent;

public class WebSocketServerTokenEvent extends WebSocketServerEvent {

    public WebSocketServerTokenEvent(WebSocketConnector connector) {
        super(connector);
    }
}
