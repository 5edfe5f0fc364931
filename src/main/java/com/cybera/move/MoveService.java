/*
 * Holds one service: its id, type, feature names, subscriptions and addresses, with lists that
 * start empty.
 */
package com.cybera.move;

import java.util.ArrayList;
import java.util.List;

public class MoveService {
    public String id;
    public String type;
    public List<String> features = new ArrayList<>();
    public List<MoveSubscription> subscriptions = new ArrayList<>();
    public List<MoveServiceAddress> addresses = new ArrayList<>();

    public MoveService () {}

    /**
     * Returns the first address typed "camera", ignoring case, or null; a null addressType met
     * first throws.
     */
    public String getCameraAddress() {
        String address = null;
        for (MoveServiceAddress addr : addresses) {
            if (addr.addressType.equalsIgnoreCase("camera")) {
                address = addr.address;
                break;
            }
        }
        return address;
    }
}
