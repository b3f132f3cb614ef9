// Stand-in for jWebSocket's WebSocketServerTokenListener: what TokenServer calls for each
// connection and frame.
package org.jwebsocket.listener;

import org.jwebsocket.api.WebSocketPacket;
import org.jwebsocket.kit.WebSocketServerEvent;
import org.jwebsocket.token.Token;

public interface WebSocketServerTokenListener {

    void processOpened(WebSocketServerEvent event);

    void processPacket(WebSocketServerEvent event, WebSocketPacket packet);

    void processClosed(WebSocketServerEvent event);

    void processToken(WebSocketServerTokenEvent event, Token token);
}
