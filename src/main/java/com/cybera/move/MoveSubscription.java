/*
 * Pairs a subscription name with a status; the one-argument constructor leaves status null.
 */
package com.cybera.move;

public class MoveSubscription {
    String status;
    String name;

    public MoveSubscription(String status, String name) {
        this.status = status;
        this.name=name;
    }

    public MoveSubscription(String name) {
        this.name = name;
    }
}
