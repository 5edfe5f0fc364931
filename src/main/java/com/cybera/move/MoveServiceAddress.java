/*
 * Pairs an address with its type; the one-argument constructor leaves addressType null.
 */
package com.cybera.move;

public class MoveServiceAddress {
    public String address;
    public String addressType;
    public MoveServiceAddress(String addr, String type) {
        this.address = addr;
        this.addressType = type;
    }

    public MoveServiceAddress(String addr) {
        this.address = addr;
    }
}
