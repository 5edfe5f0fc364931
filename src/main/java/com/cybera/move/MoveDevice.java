/*
 * Device record that Gson fills from result device and config entries, camera settings in parms.
 */
package com.cybera.move;

public class MoveDevice {
    String id;
    String camera_id;
    String type;
    String device_id;
    String account;
    String version;
    CameraParms parms;
}
