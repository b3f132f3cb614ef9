// Stand-in for jWebSocket's Token: a JSON object from a client, its "type" field being the type.
package org.jwebsocket.token;

import java.util.Map;

import org.json.JSONObject;

public class Token {

    private final JSONObject json;

    public Token(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return getString("type");
    }

    /** The field as text, or null when the token has no such field. */
    public String getString(String key) {
        return json.has(key) ? String.valueOf(json.get(key)) : null;
    }

    public Map<String, Object> getMap() {
        return json.toMap();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
