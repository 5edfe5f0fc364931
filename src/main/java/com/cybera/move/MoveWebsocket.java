package com.cybera.move;

import android.util.Log;

import com.google.gson.JsonObject;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Wraps one socket; text frames go to moveClient.processMessage.
 */
public class MoveWebsocket {
    private URI uri;
    public boolean connected = false;
    public MoveClient.Callback onConnectCallback;
    public MoveClient.Callback callback;
    MoveClient moveClient;
    private Models.MoveMessage pendingMessage;

    WebSocketFactory factory;
    private WebSocket ws;

    public MoveWebsocket(String path, MoveClient moveClient) {
       uri = URI.create(path);
        this.moveClient = moveClient;
    }

    /**
     * Each call makes a new socket. If creation fails, ws keeps its old value and nothing is
     * connected.
     */
    public void connect() {
        factory = new WebSocketFactory().setConnectionTimeout(5000);
        try {
            ws = factory.createSocket(uri);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The listener is added before the async connect starts, so no early event is missed.
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String message) throws Exception {
                Log.d("Websocket", "Got message: " + message);
                moveClient.processMessage(message);
            }

            @Override
            public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                // connected only becomes true when a callback is waiting; a plain connect leaves
                // it false.
                if (onConnectCallback != null) {
                    connected = true;
                    onConnectCallback.onSuccess();
                    // The callback runs once and then is cleared.
                    onConnectCallback = null;
                }
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                connected = false;
            }
        });
        ws.connectAsynchronously();
    }

    /**
     * On a closed socket, reconnects, rejoins, then resends. A later failed send runs the pending
     * callback first, so every message is retried in order and the client joins once.
     */
    public void sendMessage(final Models.MoveMessage message) {
        if (ws.isOpen()) {
            Log.d("Websocket", "Sending message with model: " + message.model + " and operation: " + message.operation + " with body: " + message.toJson());
            ws.sendText(message.toJson());
        } else {
            resendAfterReconnect(() -> sendMessage(message));
        }
    }

    /**
     * Same retry path as the message version; ws must be set before either send is called.
     */
    public void sendMessage(final JsonObject json) {
        if (ws.isOpen()) {
            Log.d("Websocket", "Sending message with model: " + json.get("model") + " and operation: " + json.get("operation") + " with body: " + json.toString());
            ws.sendText(json.toString());
        } else {
            resendAfterReconnect(() -> sendMessage(json));
        }
    }

    /**
     * Reconnects, unless the newest socket is still being opened, and queues the resend behind the
     * pending callback: on connect, the first retry joins and each message is resent in order.
     */
    private void resendAfterReconnect(final Runnable resend) {
        Log.e("Websocket", "Unable to send message, socket not open, attempting reconnect");
        final MoveClient.Callback earlier = onConnectCallback;
        onConnectCallback = new MoveClient.Callback() {
            @Override
            public void onSuccess() {
                if (earlier != null) {
                    earlier.onSuccess();
                } else {
                    moveClient.join();
                }
                resend.run();
            }

            @Override
            public void onFailure() {

            }
        };
        if (ws.getState() != WebSocketState.CREATED && ws.getState() != WebSocketState.CONNECTING) {
            connect();
        }
    }

    /**
     * Sends a close frame only; connected is reset by onDisconnected.
     */
    public void close() {
        ws.sendClose();
    }
}
