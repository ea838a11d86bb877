/*
 * Stand-in for the game's voice server at wss://bridge.game-site.example/voice, on 127.0.0.2:443.
 * It keeps each link's last state, sends every link the other players with their muted flag after
 * each state, and relays 1280-byte microphone frames as 1284-byte frames (speaker id, then the
 * samples): from a global link to every other player's global link, from a nearby link to the
 * global links of the players the speaker sees.
 */
package com.seldaren.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceBridge extends WebSocketServer {
    private final Map<WebSocket, JSONObject> states = new ConcurrentHashMap<>();

    public static VoiceBridge serve() throws Exception {
        VoiceBridge bridge = new VoiceBridge();
        bridge.setReuseAddr(true);
        bridge.setConnectionLostTimeout(1);
        bridge.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Host.tls()));
        bridge.start();
        return bridge;
    }

    private VoiceBridge() { super(new InetSocketAddress("127.0.0.2", 443)); }

    @Override public void onOpen(WebSocket link, ClientHandshake handshake) {
        if (!"/voice".equals(handshake.getResourceDescriptor())) link.close();
    }

    @Override public void onClose(WebSocket link, int code, String reason, boolean remote) { states.remove(link); }

    @Override public void onMessage(WebSocket link, String text) {
        try { peers(link, new JSONObject(text)); } catch (JSONException ignored) {}
    }

    @Override public void onMessage(WebSocket link, ByteBuffer samples) {
        try { relay(link, samples); } catch (JSONException ignored) {}
    }

    private void peers(WebSocket link, JSONObject message) throws JSONException {
        if (!"state".equals(message.optString("type"))) return;
        states.put(link, message.getJSONObject("state"));
        for (Map.Entry<WebSocket, JSONObject> other : states.entrySet()) {
            long self = other.getValue().getLong("id");
            Map<Long, Boolean> muted = new HashMap<>();
            for (JSONObject state : states.values())
                if (state.getLong("id") != self) muted.merge(state.getLong("id"), state.getBoolean("muted"), Boolean::logicalAnd);
            JSONArray peers = new JSONArray();
            for (Map.Entry<Long, Boolean> peer : muted.entrySet())
                peers.put(new JSONObject().put("id", peer.getKey()).put("muted", peer.getValue()));
            other.getKey().send(new JSONObject().put("type", "peers").put("peers", peers).toString());
        }
    }

    private void relay(WebSocket link, ByteBuffer samples) throws JSONException {
        JSONObject speaker = states.get(link);
        if (speaker == null || samples.remaining() != 1280) return;
        ByteBuffer frame = ByteBuffer.allocate(1284).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt((int) speaker.getLong("id")).put(samples).flip();
        JSONArray visible = speaker.getJSONArray("visible");
        for (Map.Entry<WebSocket, JSONObject> listener : states.entrySet()) {
            JSONObject state = listener.getValue();
            if (!state.getString("channel").equals("global") || state.getLong("id") == speaker.getLong("id")) continue;
            boolean heard = speaker.getString("channel").equals("global");
            for (int i = 0; !heard && i < visible.length(); i++) heard = visible.getLong(i) == state.getLong("id");
            if (heard) listener.getKey().send(frame.duplicate());
        }
    }

    @Override public void onError(WebSocket link, Exception error) {}

    @Override public void onStart() {}
}
