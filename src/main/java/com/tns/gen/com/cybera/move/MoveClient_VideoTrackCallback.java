/*
 * Forwards local and remote video-track notifications to the same-named script methods through
 * com.tns.Runtime, after the constructor has bound the instance.
 */
package com.tns.gen.com.cybera.move;

public class MoveClient_VideoTrackCallback implements com.tns.NativeScriptHashCodeProvider, com.cybera.move.MoveClient.VideoTrackCallback {
	public MoveClient_VideoTrackCallback() {
		super();
		com.tns.Runtime.initInstance(this);
	}

	public void onLocalTrack(org.webrtc.VideoTrack arg0) {
		Object[] args = new Object[1];
		args[0] = arg0;
		com.tns.Runtime.callJSMethod(this, "onLocalTrack", void.class, args);
	}

	public void onRemoteTrack(java.lang.String arg0, java.lang.String arg1, org.webrtc.VideoTrack arg2) {
		// The two strings and the track go into slots 0 to 2 in parameter order. The script
		// receives them by position, so reordering them shifts every value.
		Object[] args = new Object[3];
		args[0] = arg0;
		args[1] = arg1;
		args[2] = arg2;
		com.tns.Runtime.callJSMethod(this, "onRemoteTrack", void.class, args);
	}

           public int hashCode__super() {
               return super.hashCode();
           }
       
           public boolean equals__super(java.lang.Object obj) {
               return super.equals(obj);
           }
       }
