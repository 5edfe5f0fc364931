/*
 * Subclasses MoveListener so that each callback it overrides is handled by a script object. The
 * constructor binds the instance through com.tns.Runtime. Each method then copies its parameters
 * into an Object array in declaration order and calls callJSMethod with its own name and a void
 * return type. No state is kept on the Java side: maps, tracks and device objects go into the
 * array as the same references. hashCode__super and equals__super give access to the superclass
 * versions of those methods.
 */
package com.tns.gen.com.cybera.move;

public class MoveListener_vendor___PepperMoveListenerImpl extends com.cybera.move.MoveListener implements com.tns.NativeScriptHashCodeProvider {
	public MoveListener_vendor___PepperMoveListenerImpl() {
		super();
		// Java requires super() to run first, so binding comes after it. From this point every
		// override can find its script counterpart.
		com.tns.Runtime.initInstance(this);
	}

	/**
	 * The string given to callJSMethod picks the script method, and it must match that method
	 * exactly. Renaming only the Java method does not change which script method runs.
	 */
	public void onCallId(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onCallId", void.class, args);
	}

	public void cameraThumbnailURLReceived(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "cameraThumbnailURLReceived", void.class, args);
	}

	/**
	 * The raw Map is passed on unchanged and its keys are not checked. A null map stays a null
	 * element in the array.
	 */
	public void notificationReceived(java.util.Map arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "notificationReceived", void.class, args);
	}

	public void retrieveEventHistory(java.util.Map arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "retrieveEventHistory", void.class, args);
	}

	public void onConfigReceived(com.cybera.move.MoveDevice arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onConfigReceived", void.class, args);
	}

	/**
	 * This map is typed String to Object, unlike the raw Map in notificationReceived. Only the
	 * static type differs, and the slot holds the same reference.
	 */
	public void onConfigChange(java.util.Map<java.lang.String, java.lang.Object> arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onConfigChange", void.class, args);
	}

	public void addDevice(com.cybera.move.MoveDevice arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "addDevice", void.class, args);
	}

	public void addDeviceFail(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "addDeviceFail", void.class, args);
	}

	/**
	 * The name is sent with a leading capital, so the script method must use the same casing. The
	 * same holds for the other capitalised event names below.
	 */
	public void RecordVideoEvent(java.lang.String arg0, java.lang.String arg1, java.lang.String arg2) {
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "RecordVideoEvent", void.class, args);
	}

	public void StopRecordVideoEvent(java.lang.String arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "StopRecordVideoEvent", void.class, args);
	}

	public void SnapShotEvent(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "SnapShotEvent", void.class, args);
	}

	public void PlaySirenEvent(java.lang.String arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "PlaySirenEvent", void.class, args);
	}

	public void StopPlaySirenEvent(java.lang.String arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "StopPlaySirenEvent", void.class, args);
	}

	public void onSignalInfo(java.util.Map<java.lang.String, java.lang.Object> arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onSignalInfo", void.class, args);
	}

	public void onSdCardInfo(java.util.Map<java.lang.String, java.lang.Object> arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onSdCardInfo", void.class, args);
	}

	public void onSdCardFormat(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onSdCardFormat", void.class, args);
	}

	public void onSdCardDeleteFile(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onSdCardDeleteFile", void.class, args);
	}

	public void onPromptForAnswerCall(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onPromptForAnswerCall", void.class, args);
	}

	public void onHangup(java.lang.String arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onHangup", void.class, args);
	}

	public void onVideo() {
		// Even with no parameters, a zero-length array is passed, never null.
		Object[] args = new Object[0];
		com.tns.Runtime.callJSMethod(this, "onVideo", void.class, args);
	}

	public void onRemoveLocalTrack(org.webrtc.VideoTrack arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onRemoveLocalTrack", void.class, args);
	}

	/**
	 * This method has the same shape as onAddRemoteTrack: two strings and then the track, in slots
	 * 0 to 2.
	 */
	public void onRemoveRemoteTrack(java.lang.String arg0, java.lang.String arg1, org.webrtc.VideoTrack arg2) {
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "onRemoveRemoteTrack", void.class, args);
	}

	public void onAddLocalTrack(org.webrtc.VideoTrack arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onAddLocalTrack", void.class, args);
	}

	public void onAddRemoteTrack(java.lang.String arg0, java.lang.String arg1, org.webrtc.VideoTrack arg2) {
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "onAddRemoteTrack", void.class, args);
	}

	public void onReady() {
		Object[] args = new Object[0];
		com.tns.Runtime.callJSMethod(this, "onReady", void.class, args);
	}

	public void onMoveMessage(java.lang.String arg0, java.lang.String arg1, java.lang.String arg2) {
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "onMoveMessage", void.class, args);
	}

	public void onForwardResponse(java.lang.String arg0, java.lang.String arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onForwardResponse", void.class, args);
	}

	public void onSetupResponse(java.lang.String arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onSetupResponse", void.class, args);
	}

	/**
	 * arg0 is already a boxed Boolean, so unlike a primitive it can arrive here as null.
	 */
	public void videoFrozen(java.lang.Boolean arg0, java.lang.String arg1, java.lang.String arg2) {
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "videoFrozen", void.class, args);
	}

	public void audioMuted(java.lang.Boolean arg0, java.lang.String arg1, java.lang.String arg2) {
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "audioMuted", void.class, args);
	}

	/**
	 * The int arg1 is autoboxed, so 5 becomes Integer 5 in slot 1.
	 */
	public void onMonitorPeer(java.lang.String arg0, int arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onMonitorPeer", void.class, args);
	}

	public void onHangupPeer(java.lang.String arg0, int arg1) {
		Object[] args = new Object[2];
		args[0] = arg0;
		args[1] = arg1;
		com.tns.Runtime.callJSMethod(this, "onHangupPeer", void.class, args);
	}

           /**
            * Returns the superclass hashCode and bypasses any override, as
            * NativeScriptHashCodeProvider requires.
            */
           public int hashCode__super() {
               return super.hashCode();
           }
       
           /**
            * Returns the superclass equals result, which ignores any override.
            */
           public boolean equals__super(java.lang.Object obj) {
               return super.equals(obj);
           }
       }
