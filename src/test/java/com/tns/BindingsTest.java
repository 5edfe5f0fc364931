/*
 * Checks that generated bindings pass each Java callback on under the JS method's name with
 * arguments in order, by reading back, through Robolectric's ShadowLog, what was logged under
 * Runtime.TAG. forwardsEveryEvent calls every declared method of a binding and compares count and
 * order with lines it builds itself; the WebSocket binding is instead run against a local
 * MoveServer.
 */
package com.tns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.event.ProgressEvent;
import com.tns.gen.androidx.viewpager2.widget.ViewPager2_OnPageChangeCallback_vendor_1_2472384_PageChangeCallbackImpl;
import com.tns.gen.com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.tns.gen.com.cybera.move.MoveClient_Callback;
import com.tns.gen.com.cybera.move.MoveClient_VideoTrackCallback;
import com.tns.gen.com.cybera.move.MoveListener_vendor___PepperMoveListenerImpl;
import com.tns.gen.com.shripalsoni.natiescriptwebviewinterface.WebViewInterface_vendor_1_8314069_;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import moveserver.MoveServer;
import technology.master.nativescript.WebSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each binding forwards its events to JavaScript under the JS method's exact name, arguments in order. */
@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    private static List<String> forwarded() {
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag(Runtime.TAG).forEach(item -> calls.add(item.msg));
        return calls;
    }

    /** Calls every event method of the binding, and reads each call back from what reached JS. */
    private static void forwardsEveryEvent(Object binding, int events) throws Exception {
        // Clearing first keeps calls from earlier tests, or from the first binding in a test that
        // checks two, out of the comparison.
        ShadowLog.clear();
        List<String> expected = new ArrayList<>();
        // getDeclaredMethods has no fixed order, but expected is filled in calling order, so the
        // lists line up as long as each call logs before returning.
        for (Method method : binding.getClass().getDeclaredMethods()) {
            // Methods ending in __super, like hashCode__super, are not events and are not counted.
            if (method.getName().endsWith("__super")) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Values depend on position so a swapped argument shows in the line: parameters
                // String, int and float get arg0, 2 and 2.5. Any other type gets null.
                args[i] = types[i] == String.class ? "arg" + i
                        : types[i] == int.class ? (Object) (i + 1)
                        : types[i] == float.class ? (Object) (i + 0.5f)
                        : types[i] == Boolean.class ? Boolean.TRUE
                        : types[i] == java.util.Map.class ? Collections.singletonMap("k", i)
                        : types[i] == ProgressEvent.class ? new ProgressEvent(ProgressEvent.COMPLETED_EVENT_CODE, 1024)
                        : null;
            }
            method.invoke(binding, args);
            expected.add(binding.getClass().getSimpleName() + "." + method.getName() + Arrays.toString(args));
        }
        // The count pins how many event methods the binding declares, so one added or lost fails
        // here.
        assertEquals(events, expected.size());
        assertEquals(expected, forwarded());
    }

    @Test
    public void moveListenerForwardsEveryEvent() throws Exception {
        forwardsEveryEvent(new MoveListener_vendor___PepperMoveListenerImpl(), 32);
    }

    @Test
    public void moveClientCallbacksForwardTheirEvents() throws Exception {
        forwardsEveryEvent(new MoveClient_Callback(), 2);
        forwardsEveryEvent(new MoveClient_VideoTrackCallback(), 2);
    }

    @Test
    public void pageChangeCallbackForwardsItsEvents() throws Exception {
        forwardsEveryEvent(new ViewPager2_OnPageChangeCallback_vendor_1_2472384_PageChangeCallbackImpl(), 3);
    }

    @Test
    public void s3ProgressListenerForwardsItsEvents() throws Exception {
        forwardsEveryEvent(new S3ProgressListener(), 2);
        // ProgressEvent prints as ClassName@hash, so only that prefix of the line can be matched.
        assertTrue(forwarded().stream().anyMatch(call -> call.startsWith("S3ProgressListener.progressChanged[com.amazonaws.event.ProgressEvent@")));
    }

    @Test
    public void webViewEventFromThePluginReachesJs() {
        new WebViewInterface_vendor_1_8314069_("web-1").handleEventFromWebView("loaded", "{\"page\":1}");
        assertEquals(Arrays.asList("WebViewInterface_vendor_1_8314069_.onWebViewEvent[web-1, loaded, {\"page\":1}]"), forwarded());
    }

    /** The binding, with a latch on the text message that it forwards. */
    static class Socket extends WebSocket {
        final CountDownLatch message = new CountDownLatch(1);

        Socket(URI uri) {
            super(uri);
        }

        @Override
        public void onMessage(String text) {
            super.onMessage(text);
            message.countDown();
        }
    }

    @Test
    public void webSocketForwardsOpenMessageAndClose() throws Exception {
        MoveServer server = new MoveServer(0);
        server.launch();
        try {
            Socket socket = new Socket(new URI(server.url()));
            assertTrue(socket.connectBlocking());
            // The server answers subscribe with the empty registration envelope asserted below as
            // the third call.
            socket.send("{\"model\":\"registration\",\"operation\":\"subscribe\"}");
            assertTrue(socket.message.await(10, TimeUnit.SECONDS));
            // closeBlocking waits for the close to finish, so onClose is logged before the log is
            // read.
            socket.closeBlocking();
            List<String> calls = forwarded();
            assertTrue(calls.get(0).startsWith("Socket.onWebsocketHandshakeReceivedAsClient["));
            assertTrue(calls.get(1).startsWith("Socket.onOpen[org.java_websocket.handshake.HandshakeImpl1Server"));
            assertEquals("Socket.onMessage[{\"version\":\"1.0\",\"model\":\"registration\",\"operation\":\"subscribe\",\"fields\":{},\"result\":{}}]", calls.get(2));
            // Code 1000 is a normal close, the reason is empty, and remote is false since this
            // side closed.
            assertEquals("Socket.onClose[1000, , false]", calls.get(3));
        } finally {
            // Done in finally, so the server stops even when an assertion fails.
            server.stop(1000);
        }
    }
}
