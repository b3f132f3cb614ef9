// Stand-in for jWebSocket's JWebSocketFactory: starts the one token server, "ts0", on port 8787.
package org.jwebsocket.factory;

import org.jwebsocket.server.TokenServer;

public class JWebSocketFactory {

    public static final int PORT = 8787;
    private static TokenServer server;

    public static void printCopyrightToConsole() {
        System.out.println("WebSocket token server (stand-in for jWebSocket, on Java-WebSocket)");
    }

    public static void start() {
        server = new TokenServer(PORT);
        server.start();
    }

    public static TokenServer getServer(String id) {
        return "ts0".equals(id) ? server : null;
    }
}
