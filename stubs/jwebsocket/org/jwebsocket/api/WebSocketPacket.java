// Stand-in for jWebSocket's WebSocketPacket: a text frame sent to one agent.
package org.jwebsocket.api;

public interface WebSocketPacket {

    String getString();
}
