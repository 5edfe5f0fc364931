/*
 * Every method has an empty body, so a subclass overrides just the callbacks it needs and any
 * other callback is a no-op. Nothing here keeps state or calls another method; the only type it
 * needs beyond the package is WebRTC's VideoTrack.
 */
package com.cybera.move;

import java.util.Map;

import org.webrtc.VideoTrack;

public class MoveListener {
    public void onMoveMessage (String json, String model, String operation) {}
    /**
     * Raw Map: neither key nor value types are fixed, so overrides must cast what they read.
     */
    public void retrieveEventHistory(Map data) {}
    public void notificationReceived (Map data) {}
    public void PlaySirenEvent(String cameraId) {}
    public void StopPlaySirenEvent(String cameraId) { }
    public void RecordVideoEvent(String cameraId, String id, String key) {}
    public void StopRecordVideoEvent(String id) {}
    public void SnapShotEvent(String id, String key_1) {}
    public void cameraThumbnailURLReceived(String key, String value) {}
    public void onReady() {}
    public void onCallId(String id, String from) {}
    public void onHangup(String from) {}
    public void onHangupPeer(String from, int duration) {}
    public void onPromptForAnswerCall(String friendName, String friendCID) {}
    public void onVideo() {}
    /**
     * Local and remote track callbacks have add and remove forms taking the same VideoTrack type,
     * so an override can pair them by track reference.
     */
    public void onAddLocalTrack(VideoTrack track) {}
    public void onAddRemoteTrack(String friendName, String friendCID, VideoTrack track) {}
    public void onRemoveLocalTrack(VideoTrack track) {}
    public void onRemoveRemoteTrack(String friendName, String friendCID, VideoTrack track) {}
    public void onSetupResponse(String status) {}
    /**
     * Map<String, Object> values carry no fixed types, so overrides must check or cast each value.
     */
    public void onSignalInfo(Map<String, Object> info, String camera_id) {}
    public void onSdCardInfo(Map<String, Object> info, String camera_id) {}
    public void onSdCardFormat(String status, String camera_id) {}
    public void onSdCardDeleteFile(String msg, String camera_id) {}
    public void onForwardResponse(String cameraId, String response) {}
    public void addDevice(MoveDevice device, String id) {}
    public void addDeviceFail(String id, String error) {}
    /**
     * Boolean parameters are boxed, so an override should handle null before unboxing.
     */
    public void audioMuted(Boolean mute, String camera_id, String caller_id) {}
    public void videoFrozen(Boolean freeze, String camera_id, String caller_id) {}
    public void onConfigReceived(MoveDevice info, String camera_id) {}
    public void onConfigChange(Map<String, Object> info, String camera_id) {}
    public void onMonitorPeer(String caller_id, int freezeTime) {}
}
