// Stand-in for jWebSocket's JWebSocketConfig: the stand-in reads no configuration file.
package org.jwebsocket.config;

public class JWebSocketConfig {

    public static void initForConsoleApp(String[] args) {
    }
}
