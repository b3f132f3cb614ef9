// Stand-in for jWebSocket's RawPacket: a packet that carries its text as given.
package org.jwebsocket.kit;

import org.jwebsocket.api.WebSocketPacket;

public class RawPacket implements WebSocketPacket {

    private final String text;

    public RawPacket(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }
}
