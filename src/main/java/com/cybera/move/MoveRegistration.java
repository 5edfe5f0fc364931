/*
 * Holds a registration record and looks up camera services and a phone number in its services
 * list, which must be set before any lookup or it throws NullPointerException.
 */
package com.cybera.move;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MoveRegistration {
    String registrationId;
    Date created;
    Date updated;
    String accountId;
    String name;
    String username;
    String tn;
    public List<MoveService> services;

    public String getRegistrationId() {
        return this.registrationId;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Keeps scanning after a hit, since break leaves only the address loop, so the last camera
     * service with an address equal to name ignoring case wins: two cameras both addressed "front"
     * return the second.
     */
    public MoveService getCamerabyName(String name) {
        MoveService match = null;
        for (MoveService service : services) {
            if (service.type.equalsIgnoreCase("camera")) {
                for (MoveServiceAddress address : service.addresses) {
                    if (address.address.equalsIgnoreCase(name)) {
                        match = service;
                        break;
                    }
                }
            }
        }
        return match;
    }

    /**
     * Unlike getCamerabyName, returns the first camera whose id matches ignoring case, or null.
     */
    public MoveService getCamerabyID(String id) {
        Iterator<MoveService> iterator = services.iterator();
        while (iterator.hasNext()) {
            MoveService service = iterator.next();
            if (service.type.equalsIgnoreCase("camera") && service.id.equalsIgnoreCase(id)) {
               return service;
            }
        }
        return null;
    }

    /**
     * Returns "" when no voice service has a "TN" address; as above, a later voice service
     * overrides an earlier one's number.
     */
    public String getTN() {
        String tn = "";
        for (MoveService service : services) {
            if (service.type.equalsIgnoreCase("voice")) {
                for (MoveServiceAddress address : service.addresses) {
                    if (address.addressType.equalsIgnoreCase("TN")) {
                        tn = address.address;
                        break;
                    }
                }
            }
        }
        return tn;
    }
}
