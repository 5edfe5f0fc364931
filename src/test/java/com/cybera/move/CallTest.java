package com.cybera.move;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CallTest extends MoveTestSupport {
    @Test
    public void answeredCallReachesTheRemoteTrackOnBothSides() throws Exception {
        TestClient[] parties = call();
        assertTrue(parties[0].client.inCall());
        assertTrue(parties[1].client.inCall());
        assertEquals(parties[0].await("onCallId")[1], parties[1].await("onCallId")[1]);
    }
}
