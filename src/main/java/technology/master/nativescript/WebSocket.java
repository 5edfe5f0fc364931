/*
 * Bridges the Java-WebSocket client to JavaScript. Each constructor hands its arguments to
 * WebSocketClient and then registers the new instance with the NativeScript runtime. Each
 * overridden callback packs its arguments into an Object array and forwards them by method name to
 * the JavaScript implementation through Runtime.callJSMethod. The two __super methods expose the
 * base class hashCode and equals, as NativeScriptHashCodeProvider requires.
 */
package technology.master.nativescript;

import com.tns.JavaScriptImplementation;
import com.tns.NativeScriptHashCodeProvider;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Links this class to its JavaScript implementation in the named bundle file.
 */
@JavaScriptImplementation(javaScriptFile = "./vendor.js")
public class WebSocket extends WebSocketClient implements NativeScriptHashCodeProvider {
    public WebSocket(URI serverUri) {
        super(serverUri);
        // Runs after super returns, so the runtime registers a fully built object; every
        // constructor repeats this step.
        com.tns.Runtime.initInstance(this);
    }

    public WebSocket(URI serverURI, Draft draft) {
        super(serverURI, draft);
        com.tns.Runtime.initInstance(this);
    }

    public WebSocket(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
        com.tns.Runtime.initInstance(this);
    }

    public WebSocket(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders) {
        super(serverUri, protocolDraft, httpHeaders);
        com.tns.Runtime.initInstance(this);
    }

    public WebSocket(URI serverUri, Draft protocolDraft, Map<String, String> httpHeaders, int connectTimeout) {
        super(serverUri, protocolDraft, httpHeaders, connectTimeout);
        com.tns.Runtime.initInstance(this);
    }


    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Object[] args = new Object[1];
        args[0] = handshakedata;
        // void.class tells the runtime that no return value is expected from the JavaScript
        // handler.
        com.tns.Runtime.callJSMethod(this, "onOpen", void.class, args);
    }

    @Override
    public void onMessage(String message) {
        Object[] args = new Object[1];
        args[0] = message;
        com.tns.Runtime.callJSMethod(this, "onMessage", void.class, args);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Object[] args = new Object[3];
        // The int code and boolean remote are autoboxed to Integer and Boolean because args is an
        // Object array.
        args[0] = code;
        args[1] = reason;
        args[2] = remote;
        com.tns.Runtime.callJSMethod(this, "onClose", void.class, args);
    }

    @Override
    public void onError(Exception ex) {
        Object[] args = new Object[1];
        args[0] = ex;
        com.tns.Runtime.callJSMethod(this, "onError", void.class, args);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        Object[] args = new Object[1];
        args[0] = bytes;
        // Binary frames reach the same JavaScript name "onMessage" as text frames, so the handler
        // must tell a String from a ByteBuffer argument.
        com.tns.Runtime.callJSMethod(this, "onMessage", void.class, args);
    }

    @Override
    public void onFragment(Framedata frame) {
        Object[] args = new Object[1];
        args[0] = frame;
        com.tns.Runtime.callJSMethod(this, "onFragment", void.class, args);
    }

    @Override
    public void onWebsocketHandshakeReceivedAsClient(org.java_websocket.WebSocket conn, ClientHandshake request, ServerHandshake response) {
        Object[] args = new Object[3];
        args[0] = conn;
        args[1] = request;
        args[2] = response;
        com.tns.Runtime.callJSMethod(this, "onWebsocketHandshakeReceivedAsClient", void.class, args);
    }

    @Override
    public int hashCode__super() {
        // Calls the superclass hashCode directly, so the runtime can reach the base behaviour even
        // if hashCode is overridden.
        return super.hashCode();
    }

    @Override
    public boolean equals__super(Object other) {
        return super.equals(other);
    }
}
