/*
 * Camera settings as package-private fields that Gson fills by reflection inside MoveDevice.parms,
 * so each field name must match its JSON key exactly, including case.
 */
package com.cybera.move;

import java.util.List;

public class CameraParms {
    String name;
    Boolean debug;
    Boolean watermark;
    String watermarkfile;
    Boolean privacyMode;
    String timezone;
    Integer PIRZoneMode;
    String PIRdistance;
    Boolean timeStamp;
    String sirenDur;
    String recordDur;
    List<Integer> imageMotionGrid;
    Integer imageFlip;
    String language;
    String nightVision;
    String imageQuality;
    String imageMotion;
    String DND;
}
