/*
 * Runs an Android client for a JSON signalling service over a websocket and uses it to set up
 * WebRTC calls. Outgoing requests are built either as Models message objects or as Gson
 * JsonObjects and passed to ws.sendMessage. Incoming text goes through processMessage, which
 * branches on model and operation, stores the registration identity and fills the maps of calls
 * and peers, then notifies MoveListener instances and the single Callback fields. A Call holds
 * Peers keyed by CID, and each Peer owns one PeerConnection plus its SDP observers; offers,
 * answers and ICE candidates travel as "data_video" messages. One PeerConnectionFactory and one
 * local MediaStream serve every peer; startCall creates them when first needed and hangup disposes
 * them. connect must come before any request, and register before calls, because the returned cid
 * is used as the id of most later messages.
 */
package com.cybera.move;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.LegacyAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Holds one signalling session and its calls; all of its state is kept in plain fields without
 * locking.
 */
public class MoveClient {

    /**
     * Also used by the static ProxyVideoSink, which logs through WebRTC's Logging class instead of
     * android.util.Log.
     */
    private static final String TAG = "MoveClient-1.143.1";
    /**
     * The four media flags are read when a call, accept, monitor or join request is built, where
     * they fill the sender and listener fields, and again in startCall for the OfferToReceive
     * constraints and to decide whether the local stream is attached. A change only affects calls
     * set up after it.
     */
    public boolean receiveAudio = true;
    public boolean receiveVideo = true;
    public boolean sendAudio = true;
    public boolean sendVideo = true;
    /**
     * Each operation has one callback slot, and the public overload that takes a callback
     * overwrites that slot. hangupCallback is run only by processMessage, for a hangup, unanswered
     * or decline reply that has no call id or no matching call.
     */
    public Callback hangupCallback;
    public Callback cancelCallCallback;
    public Callback declineCallCallback;
    public Callback answerCallCallback;
    public Callback placeCallCallback;
    public Callback registerCallback;
    /**
     * Replaced by a new object on every register reply that carries a result id.
     */
    protected MoveRegistration currentRegistration;
    /**
     * Sent as device_type only by deleteAccount; the register messages always send "android".
     */
    protected String deviceType = "web";
    /**
     * tn, cid, accountId and username stay null until the first successful register reply.
     * Requests built before that carry null identity fields, and cid goes out as the id of almost
     * every message.
     */
    protected String tn;
    protected String cid;
    protected String accountId;
    protected String username;
    /**
     * Created by connect. Most request methods call ws.sendMessage directly, so connect has to run
     * first.
     */
    protected MoveWebsocket ws;
    /**
     * Call lookups through Calls.getCall also create the call, so any non-null id read from a
     * message or passed by a caller adds an entry.
     */
    protected Calls calls = new Calls();
    int video_width = 1920;
    int video_height = 1080;
    int video_fps = 30;
    /**
     * Shared by the encoder and decoder factories and by the capture SurfaceTextureHelper, so
     * setEglBase must be called before the first call starts.
     */
    private EglBase.Context eglBase;
    /**
     * Needed by the Camera2 support check, the camera enumerator, PeerConnectionFactory.initialize
     * and capturer initialisation.
     */
    private Context context;
    /**
     * The single local stream that is added to every peer connection. getStream builds it once and
     * caches it; hangup and switchCamera dispose it and set it back to null.
     */
    private MediaStream stream;
    /**
     * Set by a register reply and cleared by a delete reply.
     */
    private boolean registered;
    /**
     * Built lazily by startCall and disposed in hangup, so each new call after a hangup starts a
     * fresh factory.
     */
    private PeerConnectionFactory factory;
    /**
     * These media handles belong to the shared local stream and are replaced whenever getStream
     * rebuilds it.
     */
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    PeerConnection.RTCConfiguration webrtcConfiguration;
    MediaConstraints webrtcConstraints;
    /**
     * Stays null until the first addListener call. The dispatch loops iterate it directly, so a
     * listener has to be added before any message is processed.
     */
    private List<MoveListener> listeners;
    /**
     * Set through setVideoTrackCallbacks. The add callback hears about local and remote tracks;
     * the remove callback hears about remote tracks only.
     */
    private VideoTrackCallback onAddTrackCallback;
    private VideoTrackCallback onRemoveTrackCallback;
    /**
     * Read only when getStream starts capture, so a change takes effect the next time the local
     * stream is built.
     */
    private Quality selectedQuality = Quality.QualityNone;
    private boolean globalsInitialized = false;
    private boolean firstFrame = false;
    /**
     * Read by createCameraCapturer and changed by switchCamera through setFrontFacing.
     */
    private boolean frontFacing = true;
    /**
     * A single counter shared by text, SDP and candidate messages, incremented after each use, so
     * msgCounter values across all three kinds rise together starting from 0.
     */
    private int messageCounter = 0;
    /**
     * Turns incoming JSON text into the MoveMessage subclasses that processMessage casts to.
     */
    private Models models = new Models();
    /**
     * A new random id for each client instance. It is sent by both register variants and by
     * deleteAccount; the deviceId parameters of the camera methods hide this field.
     */
    protected String deviceId   = UUID.randomUUID().toString();

    /**
     * Returns a capturer for the first device name whose facing matches frontFacing, or null if
     * none does. For example, a phone with only back cameras and frontFacing true yields null, and
     * getStream then creates a video source with no capture. The null second argument means no
     * camera event handler.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        Log.d(TAG, "Got camera devices: " + Arrays.toString(deviceNames));

        if (frontFacing) {
            // First, try to find front facing camera
            Log.d(TAG, "Looking for front facing cameras.");
            for (String deviceName : deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Log.d(TAG, "Creating front facing camera capturer.");
                    return enumerator.createCapturer(deviceName, null);
                }
            }
        } else {
            // Look for a camera that is not front facing
            Log.d(TAG, "Looking for other cameras.");
            for (String deviceName : deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    Log.d(TAG, "Creating other camera capturer: " + deviceName);
                    return enumerator.createCapturer(deviceName, null);
                }
            }
        }

        return null;
    }

    /**
     * Prefers Camera2 whenever the context reports support. The Camera1 fallback passes true so
     * frames are captured to a texture, which matches the SurfaceTextureHelper used in getStream.
     */
    private VideoCapturer getVideoCapturer() {
        if (Camera2Enumerator.isSupported(context)) {
            Log.d(TAG, "Using camera2 api");
            return createCameraCapturer(new Camera2Enumerator(context));
        } else {
            Log.d(TAG, "Using camera1 api");
            return createCameraCapturer(new Camera1Enumerator(true));
        }
    }

    /**
     * Returns {width, height, fps} for startCapture. Any value not listed, including QualityNone,
     * goes to the default branch, which gives the medium triple; for example QualityNone → {640,
     * 480, 25}.
     */
    private int[] getConstraints(Quality q) {
        switch (q) {
            case QualityLow:
                return lowQualityConstraints();
            case QualityMedium:
                return mediumQualityConstraints();
            case QualityHigh:
                return highQualityConstraints();
            default:
                return noQualityConstraints();
        }
    }

    // 480x360 @ 20fps
    private int[] lowQualityConstraints() {
        return new int[]{480, 360, 20};
    }

    // 640x480 @ 25fps
    private int[] mediumQualityConstraints() {
        return new int[]{640, 480, 25};
    }

    // 960x540 @ 30fps
    private int[] highQualityConstraints() {
        return new int[]{960, 540, 30};
    }

    /**
     * The default branch of getConstraints lands here, which is why the medium settings also serve
     * QualityNone.
     */
    private int[] noQualityConstraints() {
        return mediumQualityConstraints();
    }

    /**
     * Chosen through setQuality and turned into capture settings by getConstraints.
     */
    public enum Quality {
        QualityNone, QualityLow, QualityMedium, QualityHigh
    }

    /**
     * Returns null until connect has stored a URL.
     */
    public String getServerURL() {
        return serverURL;
    }

    private String serverURL;

    /**
     * Duplicates are found with equals through contains, so adding the same listener twice
     * registers it once.
     */
    public void addListener(MoveListener listener) {
        if (this.listeners == null) {
            this.listeners = new ArrayList<MoveListener>();
        }
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Does nothing when no listener was ever added or the argument is null; otherwise it removes
     * the first equal entry.
     */
    public void removeListener(MoveListener listener) {
        if (this.listeners != null && listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Must be set before the first startCall, because the factories and the texture helper are
     * built from it once and reused until hangup.
     */
    public void setEglBase(EglBase.Context eglBase) {
        this.eglBase = eglBase;
    }

    /**
     * An Android Context; it must be set before connect because processMessage can start a call
     * that needs it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    //Set Video Quality. Must be done before starting a call. QualityNone (default) uses the medium settings.
    public Quality getQuality() {
        return selectedQuality;
    }

    /**
     * Only stores the value; streams that already exist keep their current capture size.
     */
    public void setQuality(Quality q) {
        selectedQuality = q;
    }

    /**
     * Each call builds a new MoveWebsocket bound to this client and replaces ws; the callback is
     * attached before connect() so the connection event reaches it.
     */
    public void connect(String url, Callback callback) {
        serverURL = url;
        ws = new MoveWebsocket(url, this);
        ws.onConnectCallback = callback;
        ws.connect();
    }

    /**
     * Both methods use ws directly, so they need connect to have run first.
     */
    public void close() {
        ws.close();
    }

    public boolean isConnected() {
        return ws.connected;
    }

    /**
     * Sends a join registration under the current cid.
     */
    protected void join() {
        Models.RegistrationMessage registration = new Models.RegistrationMessage("join");
        registration.id = cid;
        ws.sendMessage(registration);
    }

    /**
     * The only entry point for server traffic. op is set to "" when the message has none so the
     * inner String switches fall to default instead of switching on null.
     */
    protected void processMessage(String text) {
        Models.MoveMessage move = models.jsonToObject(text);
        String op = "";
        if (move.operation != null) {
            op = move.operation;
        }

        Log.d(TAG, "Processing message with operation: " + op + " and model: " + move.model);

        // Branches on the message's model first and on op within each model.
        switch (move.model) {
            case "registration":
                Log.d(TAG, "Got registration");
                switch (op) {
                    // A register reply counts only when result.id is present; the identity fields
                    // and currentRegistration are then filled from the same result.
                    case "register":
                        if (move.result.id != null) {
                            registered = true;
                            username = move.result.username;
                            cid = move.result.id;
                            tn = move.result.screen_id;
                            accountId = move.result.account_id;
                            this.currentRegistration = new MoveRegistration();
                            this.currentRegistration.registrationId = move.result.id;
                            this.currentRegistration.accountId = move.result.account_id;
                            this.currentRegistration.username = move.result.username;
                            this.currentRegistration.tn = move.result.screen_id;
                            this.currentRegistration.services = move.result.services;

                            // Only the first service is subscribed. Its id is first set to the
                            // screen id and sent, then set to the account id and sent again, so
                            // with both ids known two subscribe requests go out for one register.
                            if (move.result.services.size() > 0) {
                                if (this.tn != null) {
                                    move.result.services.get(0).id = this.tn;
                                    subscribe(move.result);
                                }
                                move.result.services.get(0).id = move.result.account_id;
                                subscribe(move.result);
                            }
                        }
                        break;
                    case "update":
                        break;
                    // Runs once for each subscribe reply, so after a register that sent two
                    // subscribes the callback can run twice.
                    case "subscribe":
                        if (registerCallback != null) {
                            registerCallback.onSuccess();
                        }
                        break;
                    case "delete":
                        // A delete reply clears only cid and registered; username, tn and
                        // accountId keep their old values.
                        cid = null;
                        registered = false;
                        break;
                    default:
                        break;
                }
                break;
            case "call":
                // Call replies carry the call id in one of several places and may also bring ICE
                // servers for that call.
                Log.d(TAG, "Processing call message");
                // The call id is taken from the first non-null source in this order:
                // fields.call_id, fields.room, result.call_id, then the message id. If all of them
                // are null, callId stays null and call is null.
                String callId = null;
                if (move.fields.call_id != null) {
                    callId = move.fields.call_id;
                } else if (move.fields.room != null) {
                    callId = move.fields.room;
                } else if (move.result.call_id != null) {
                    callId = move.result.call_id;
                } else if (move.id != null) {
                    callId = move.id;
                }
                Log.d(TAG,"Got call id: " + callId);
                // getCall creates an empty Call for an unseen id and returns null only when callId
                // is null.
                Call call = calls.getCall(callId);
                // the room already exists, so monitor it instead
                if (move.error_message != null && move.error_message.equals("Room already exists")) {
                    Log.d(TAG, "Room already exists, monitoring");
                    // A join that hits an existing room switches to monitoring it with the room
                    // name, and the rest of this branch still runs for the same message.
                    monitorCall(move.fields.room);
                }
                // Servers are appended to the call's list, which startCall later passes into each
                // peer's RTCConfiguration. Only entries with an address are kept, and a missing
                // username or password becomes "", as IceServer needs strings.
                if (move.result.ICE_Candidate != null && move.result.ICE_Candidate[0] != null) {
                    for (Models.IceCandidate candidate : move.result.ICE_Candidate) {
                        if (candidate.address != null) {
                            call.iceServers.add(new PeerConnection.IceServer(candidate.address, candidate.username != null ? candidate.username : "", candidate.password != null ? candidate.password : ""));
                        }
                    }
                }
                // op here is the reply's operation; the nested notification operations are handled
                // further down.
                switch (op) {
                    case "call":
                    case "accept":
                        // A reply to call or accept either reports failure through the matching
                        // callback or tells listeners about the new call id.
                        Log.d(TAG, "Got call response");
                        // When the server reports the call as already hung up, the local call is
                        // torn down and only the failure callback runs.
                        if (move.error_message != null && move.error_message.equals("Already hung up")) {
                            Log.d(TAG, "Call already hung up");
                            hangupCall(call);
                            if (op.equals("call")) {
                                if (placeCallCallback != null) {
                                    placeCallCallback.onFailure();
                                }
                            } else {
                                if (answerCallCallback != null) {
                                    answerCallCallback.onFailure();
                                }
                            }
                        } else if (op.equals("call")) {
                            // The placed call's id and the CID from the reply's from field go to
                            // listeners before placeCallCallback runs.
                            for (MoveListener ml : listeners) {
                                ml.onCallId(call.id, move.fields.from.CID);
                            }
                            if (placeCallCallback != null) {
                                placeCallCallback.onSuccess();
                            }
                        } else {
                            if (answerCallCallback != null) {
                                answerCallCallback.onSuccess();
                            }
                        }
                        break;
                    case "monitor":
                        // Each CID in the result is a remote party of the monitored call, except
                        // our own cid, compared without regard to case. Each one becomes a peer,
                        // is started as the offerer and is announced to listeners.
                        Log.d(TAG, "Got monitor response");
                        if (move.result.CID != null) {
                            for (String CID_to : move.result.CID) {
                                if (!CID_to.equalsIgnoreCase(cid)) {
                                    Peer peer = call.getPeer(CID_to);
                                    startMonitor(peer);
                                    for (MoveListener ml : listeners) {
                                        ml.onCallId(call.id, CID_to);
                                    }
                                }
                            }
                        } else if (move.error_message != null) {
                            Log.d(TAG, "Got error message: " + move.error_message );
                        } else {
                            Log.d(TAG, "Received monitor request with no CID");
                        }

                        break;
                    case "hangup":
                    case "unanswered":
                    case "decline":
                        // When fields.call_id is set it was also the chosen callId, so the equals
                        // check below holds whenever both values are non-null. A null call id or
                        // null call only runs hangupCallback.
                        Log.d(TAG, "HERE !!!   " + move.fields.call_id + "  " + call);
                        if (move.fields.call_id == null || call == null) {
                            if (hangupCallback != null) {
                                hangupCallback.onSuccess();
                            }
                        } else if (move.fields.call_id.equals(call.id)) {
                            Log.d(TAG, "Call hangup for this call");
                            // hangupCall sends a hangup back to the server and then tears down
                            // local media.
                            hangupCall(call);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // The message is cast to the event variant when op is "event" and to the plain variant
            // otherwise, so the parser has to produce the matching subclass.
            case "notification":
                Models.Notification notification = null;
                if (move.operation.equalsIgnoreCase("event")) {
                    notification = ((Models.EventNotificationMessage) move).notification;
                } else {
                    notification = ((Models.NotificationMessage) move).notification;
                }
                // video = offer, answer, candidate
                if (notification.type.equals("data_video")) {
                    // Remote calling, SDP and ICE traffic all arrive as data_video notifications.
                    Peer peer;
                    // Peer resolution order: with no call id anywhere, the peer is searched across
                    // all calls by CID and its call is adopted; a sender in no call leaves both
                    // null. Otherwise the call is taken from the message or its sender, and the
                    // peer is looked up there, which creates it if missing.
                    if (notification.message.call_id == null && notification.message.from.call_id == null) {
                        Log.d(TAG, "Getting a peer without a callID " + notification.message.from.CID);
                        peer = getPeer(notification.message.from.CID);
                        call = peer != null ? peer.call : null;
                    } else if (notification.message.call_id == null) {
                        call = calls.getCall(notification.message.from.call_id);
                        peer = call.getPeer(notification.message.from);
                    } else {
                        call = calls.getCall(notification.message.call_id);
                        peer = call.getPeer(notification.message.from);
                    }
                    // A nested operation marks a call-control message; without one, data.video
                    // names the SDP or candidate content.
                    if (notification.message.operation != null) {
                        Log.d(TAG, "Got notification with non null");
                        switch (notification.message.operation) {
                            case "accept":
                                // The remote side accepted our call, so this side becomes the
                                // offerer and startCall creates the offer.
                                Log.d(TAG, "Accept");
                                peer.offer = true;
                                startCall(peer);
                                break;
                            case "decline":
                                Log.d(TAG, "decline received");
                                hangupCall(call);
                                break;
                            case "unanswered":
                                Log.d(TAG, "unanswered received");
                                hangupCall(call);
                                break;
                            case "hangup":
                                Log.d(TAG, "Hang up received");
                                hangupCall(call);
                                break;
                            case "hangup-peer":
                                // Only listeners are told, with the peer's id and the server's
                                // count; the peer connection stays open.
                                Log.d(TAG, "Hang up received");
                                hangupPeer(peer, notification.message.count);
                                break;
                            case "call":
                                // An incoming call: listeners are asked to prompt the user, then
                                // told the call id, always in that order.
                                Log.d(TAG, "Calling onPromptForAnswerCall");
                                for (MoveListener ml : listeners) {
                                    ml.onPromptForAnswerCall(call.id, peer.CID);
                                }
                                for (MoveListener ml : listeners) {
                                    ml.onCallId(call.id, peer.CID);
                                }
                                Log.d(TAG, "Called onPromptForAnswerCall");
                                break;
                            case "accept-update":
                                // The accept-update is echoed back with the same call id and only
                                // when that id is present.
                                Log.d(TAG, "Update accept received");
                                if (notification.message.call_id != null) {
                                    updateAccept(notification.message.call_id);
                                }
                                break;
                            case "notify":
                                // flag is true for any value other than "NO". mute(true) sends
                                // "YES", so a remote mute arrives as audioMuted(true, …); freeze
                                // sends VideoEnabled the same way.
                                Boolean flag = !notification.message.value.equals("NO");
                                if (notification.message.name.equals("AudioEnabled")) {
                                    for (MoveListener ml : listeners) {
                                        ml.audioMuted(flag, notification.message.from.CID, "Remote");
                                    }
                                } else if (notification.message.name.equals("VideoEnabled")) {
                                    for (MoveListener ml : listeners) {
                                        ml.videoFrozen(flag, notification.message.from.CID, "Remote");
                                    }
                                }
                                break;
                            default:
                        }
                    } else if (notification.message.data.video.equals("offer")) {
                        // acceptOffer makes a connection for the peer and sets the offer; the
                        // answer is created later in SDPObserverRemote.onSetSuccess.
                        Log.d(TAG, "received video offer notification");
                        acceptOffer(peer, notification.message.data.payload, notification.message.data.video);
                    } else if (notification.message.data.video.equals("answer")) {
                        // An answer is used only if this side made the offer, because
                        // gotRemoteAccept sets it on the connection that created that offer.
                        Log.d(TAG, "received video answer notification");
                        if (peer != null) {
                            if (peer.offer) {
                                gotRemoteAccept(peer, notification.message.data.payload, notification.message.data.video);
                                peer.accepted = true;
                            }
                        }
                    } else if (notification.message.data.video.equals("candidate")) {
                        // Fields are mapped as sendIceCandidate writes them: data.id is the
                        // sdpMid, data.label the m-line index, and payload the candidate line.
                        Log.d(TAG, "Received Incoming Video Candidate Notification");
                        processCandidate(peer, new IceCandidate(notification.message.data.id, notification.message.data.label, notification.message.data.payload));
                    } else if (notification.type != null && notification.type.equals("data_video") && notification.message.data.payload != null) {
                        // exit, screen_ready
                        switch (notification.message.data.payload) {
                            // Reached when data.video is set but is none of offer, answer or
                            // candidate; the payload string then chooses the action.
                            case "screen_ready":
                                for (MoveListener ml : listeners) {
                                    ml.onReady();
                                }
                                break;
                            case "exit":
                                break;
                            default:
                                // A sender in no call is named by the message itself.
                                Models.Sender sender = peer != null ? peer : notification.message.from;
                                for (MoveListener ml : listeners) {
                                    ml.onMoveMessage(sender.contact_id, sender.CID, notification.message.data.payload);
                                }
                        }
                    }
                } else if (notification.type.equals("Camera_updateConfig")) {
                    // For this type the device id and config map come from move.result, not from
                    // the notification body.
                    Log.d("MoveClient", "Camera_updateConfig");
                    String CId = move.result.from.device_id;
                    Map mp = move.result.data;
                    for (MoveListener ml : listeners) {
                        ml.onConfigChange(mp, CId);
                    }

                } else if (notification.type.equals("Camera_addService")) {
                    // A non-empty error_message reports a failure for the camera id; otherwise the
                    // returned config is passed to listeners under its own device_id.
                    if (move.error_message != null && !move.error_message.isEmpty()) {
                        String errorId = move.result.from.camera_id;
                        String reason = move.error_message;
                        for (MoveListener ml : listeners) {
                            ml.addDeviceFail(errorId, reason);
                        }

                    } else {
                        MoveDevice cfg = move.result.config;

                        for (MoveListener ml : listeners) {
                            ml.addDevice(cfg, cfg.device_id);
                        }
                    }
                }else if (notification.type.equals("signalInfo")) {
                    // Errors are dropped without any callback. On success the sender's device_id
                    // names the device, with contact_id used when device_id is absent; the SdCard
                    // branches below work the same way.
                    if (move.error_message != null && !move.error_message.isEmpty()) {

                    } else {
                        String CId = notification.message.from.device_id;
                        if (CId == null)  CId = notification.message.from.contact_id;
                        for (MoveListener ml : listeners) {
                            ml.onSignalInfo(notification.message.data.info, CId);
                        }
                    }
                }else if (notification.type.equals("SdCardInfo")) {
                    if (move.error_message != null && !move.error_message.isEmpty()) {

                    } else {
                        String CId = notification.message.from.device_id;
                        if (CId == null)  CId = notification.message.from.contact_id;
                        for (MoveListener ml : listeners) {
                            ml.onSdCardInfo(notification.message.data.info, CId);
                        }
                    }
                }else if (notification.type.equals("SdCardFormat")) {
                    if (move.error_message != null && !move.error_message.isEmpty()) {

                    } else {
                        // The success entry of the info map is cast to String, so it must arrive
                        // as a JSON string.
                        String msg = (String) notification.message.data.info.get("success");
                        String CId = notification.message.from.device_id;
                        if (CId == null)  CId = notification.message.from.contact_id;
                        for (MoveListener ml : listeners) {
                            ml.onSdCardFormat(msg, CId);
                        }
                    }
                }else if (notification.type.equals("SdCardDeleteFile")) {
                    if (move.error_message != null && !move.error_message.isEmpty()) {

                    } else {
                        String msg = (String) notification.message.data.info.get("success");
                        String CId = notification.message.from.device_id;
                        if (CId == null)  CId = notification.message.from.contact_id;
                        for (MoveListener ml : listeners) {
                            ml.onSdCardDeleteFile(msg, CId);
                        }
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("RecordVideo")) {
                    // Camera events are matched on event.type without regard to case, and
                    // event.parent is passed as the device the event belongs to.
                    String snapshotUrl = notification.snapshot_download_url;
                    String recordUrl = notification.record_download_url;
                    String to = notification.event.parent;
                    Log.d(TAG, "about to call back for RecordVideo");
                    for (MoveListener ml : listeners) {
                        ml.RecordVideoEvent(snapshotUrl, recordUrl, to);
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("StopRecordVideo")) {
                    String to = notification.event.parent;
                    for (MoveListener ml : listeners) {
                        ml.StopRecordVideoEvent(to);
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("SnapShot")) {
                    String snapshotUrl = notification.snapshot_download_url;
                    String to = notification.event.parent;
                    for (MoveListener ml : listeners) {
                        ml.SnapShotEvent(snapshotUrl, to);
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("PlaySiren")) {
                    String to = notification.event.parent;
                    for (MoveListener ml : listeners) {
                        ml.PlaySirenEvent(to);
                    }
                } else if (notification.type.equals("Camera_event") && notification.event.type.equalsIgnoreCase("StopSiren")) {
                    String to = notification.event.parent;
                    for (MoveListener ml : listeners) {
                        ml.StopPlaySirenEvent(to);
                    }
                }

                break;

            case "camera":
                // Replies to the camera requests built by getCameraURL, getConfig and
                // retrieveEventHistory.
                Log.d(TAG, "Received camera message");
                if (op.equals("getThumbnailURL")) {
                    for (MoveListener ml : listeners) {
                        ml.cameraThumbnailURLReceived(move.result.snapshot_download_url, move.fields.device_id);
                    }
                } else if (op.equalsIgnoreCase("getConfig")) {
                    Log.d(TAG, "Received camera message" + move.fields.from.device_id);
                    for (MoveListener ml : listeners) {

                        // Every listener receives every device in the result, together with the
                        // device id from the reply's from block.
                        for ( MoveDevice device: move.result.device ) {
                            ml.onConfigReceived(device, move.fields.from.device_id);
                        }

                    }
                } else if (op.equalsIgnoreCase("retrieveEventHistory")) {
                    for (MoveListener ml : listeners) {
                        ml.retrieveEventHistory(move.result.data);
                    }
                }
                break;
            case "stream":
                // A forward reply reaches listeners only when both call_id and moveId are present;
                // a setup reply needs move_id.
                if (op.equals("forward")) {
                    if (move.result.call_id != null && move.result.moveId != null) {
                        for (MoveListener ml : listeners) {
                            ml.onForwardResponse(move.result.call_id, move.result.moveId);
                        }
                    }
                } else if (op.equals("setup")) {
                    if (move.result.move_id != null) {
                        for (MoveListener ml : listeners) {
                            ml.onSetupResponse(move.result.move_id);
                        }
                    }
                }

                break;

            case "message":
                break;
            case "account":
                // An account index reply makes this client send createAccount at once.
                if (op.equals("index")) {
                    createAccount();
                }
                break;
            default:
                break;

        }
    }

    /**
     * Looking the call up creates an empty Call when the id is unknown, so a notify goes out even
     * for a call this client never saw.
     */
    public void sendCallNotify(String callID, String name, String value) {
        Call call = calls.getCall(callID);
        sendCallNotify(call, name, value);
    }

    /**
     * Used by mute and freeze with the names AudioEnabled and VideoEnabled and the values YES and
     * NO, which the receiver reads in the "notify" case.
     */
    private void sendCallNotify(Call call, String name, String value) {
        Models.CallMessage msg = new Models.CallMessage("notify");
        msg.id = cid;
        msg.fields.from = from();
        msg.fields.call_id = call.id;
        ((Models.CallFields) msg.fields).name = name;
        ((Models.CallFields) msg.fields).value = value;
        ws.sendMessage(msg);
    }

    /**
     * Sends a data_text message: to_type goes into the CID field and the destination id into
     * contact_id. Each send takes the next msgCounter value.
     */
    private void sendMessage(String to, String to_type, String message) {
        Models.TextMessage msg = new Models.TextMessage("send");
        msg.id = cid;
        msg.fields.messageClass = "data_text";
        msg.fields.from = from();
        msg.fields.from.contact_id = tn;
        msg.fields.to = new Models.Sender();
        msg.fields.to.CID = to_type;
        msg.fields.to.contact_id = to;
        msg.fields.priority = "medium";
        msg.fields.data = new Models.MoveData();
        msg.fields.data.msgCounter = messageCounter++;
        msg.fields.data.payload = message;
        ws.sendMessage(msg);
    }

    /**
     * Stores the callback that runs on each subscribe reply, which follows a successful register.
     */
    public void register(String username, Callback callback) {
        registerCallback = callback;
        register(username);
    }

    /**
     * The reply is handled under registration/register in processMessage, which fills the identity
     * fields and subscribes.
     */
    public void register(String username) {
        Models.RegistrationMessage registration = new Models.RegistrationMessage("register");
        registration.fields.username = username;
        registration.fields.device_type = "android";
        registration.fields.device_id = deviceId;
        ws.sendMessage(registration);
    }

    /**
     * Builds the JSON by hand so the token and vendor can be added. id is the current cid, which
     * is null on a first registration.
     */
    public void register(String username, String token, String vendor, Callback callback) {
        registerCallback = callback;
        JsonObject fields = new JsonObject();
        fields.addProperty("username", username);
        fields.addProperty("device_type", "android");
        fields.addProperty("device_id", deviceId);
        fields.addProperty("token", token);
        fields.addProperty("vendor", vendor);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "registration");
        msg.addProperty("operation", "register");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * The from block names this client by cid and the target device by deviceId; the reply comes
     * back under camera/getConfig and reaches onConfigReceived.
     */
    public void getConfig(String deviceId) {
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("device_id", deviceId);
        from.addProperty("account", accountId);
        from.addProperty("location", "Android Client");
        JsonObject fields = new JsonObject();
        fields.add("from", from);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "getConfig");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * The config map is turned into JSON with Gson's toJsonTree, so it can hold nested maps and
     * lists.
     */
    public void updateConfig(String deviceId, Map cfg) {
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("device_id", deviceId);
        from.addProperty("account", accountId);
        from.addProperty("location", "Android Client");
        JsonObject fields = new JsonObject();
        fields.add("from", from);
        fields.add("data", new Gson().toJsonTree(cfg));
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "updateConfig");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * setToken sends the account and user with the token; deleteToken below sends the same message
     * without the user field.
     */
    public void setToken(String token) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("user", username);
        fields.addProperty("type", "firebase");
        fields.addProperty("token", token);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "registerForNotifications");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    public void deleteToken(String token) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("type", "firebase");
        fields.addProperty("token", token);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "unregisterForNotifications");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * The reply arrives as camera/getThumbnailURL and reaches listeners with the requested
     * device_id.
     */
    public void getCameraURL(String deviceId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "getThumbnailURL");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * type names the event; the same createEvent operation also carries file upload requests in
     * sdCardUploadFile.
     */
    public void createEvent(String type, String deviceId) {
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("location", "Android Client");
        JsonObject fields = new JsonObject();
        fields.add("from", from);
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        fields.addProperty("type", type);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "createEvent");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * These three requests differ only in operation name and in which filter field they send,
     * none, device_id or event_id, all scoped by accountId.
     */
    public void retrieveEventHistoryByDevice(String deviceId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventsByDevice");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    public void retrieveEventHistory() {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventHistory");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    public void retrieveEventById(String eventId) {
        JsonObject fields = new JsonObject();
        fields.addProperty("account", accountId);
        fields.addProperty("event_id", eventId);
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "retrieveEventById");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * Builds a cameraNotif request with a class name and an optional data object; the sender is
     * named by username, cid and accountId, and expected_results is the string "false".
     */
    private void sendCameraNotif(String deviceId,String clazz,JsonObject data){
        JsonObject from = new JsonObject();
        from.addProperty("contact_id", username);
        from.addProperty("CID", cid);
        from.addProperty("account_id", accountId);
        JsonObject fields = new JsonObject();
        fields.addProperty("class",clazz);
        fields.addProperty("device_id", deviceId);
        fields.addProperty("expected_results", "false");
        fields.add("from",from);
        if(data != null) {
            fields.add("data", data);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "cameraNotif");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    public void signalInfo( String deviceId) {
        sendCameraNotif(deviceId,"signalInfo",null);
    }

    public void sdCardInfo( String deviceId) {
        sendCameraNotif(deviceId,"sdCardInfo",null);
    }
    public void sdCardFormat( String deviceId) {
        sendCameraNotif(deviceId,"sdCardFormat",null);
    }
    /**
     * The file name goes in the data object, as the only field.
     */
    public void sdCardDeleteFile( String deviceId,String fileName) {
        JsonObject data = new JsonObject();
        data.addProperty("filename", fileName);
        sendCameraNotif(deviceId,"sdCardDelete", data);
    }

    /**
     * An upload is requested as a createEvent of type UploadSDCardFile, with the file name in
     * data.
     */
    public void sdCardUploadFile( String deviceId,String fileName) {
        JsonObject from = new JsonObject();
        from.addProperty("cid", cid);
        from.addProperty("location", "Android Client");
        JsonObject data = new JsonObject();
        data.addProperty("filename", fileName);

        JsonObject fields = new JsonObject();
        fields.add("from", from);
        fields.addProperty("account", accountId);
        fields.addProperty("device_id", deviceId);
        fields.add("data", data);
        fields.addProperty("type", "UploadSDCardFile");
        JsonObject msg = new JsonObject();
        msg.addProperty("version", "1.0");
        msg.addProperty("model", "camera");
        msg.addProperty("operation", "createEvent");
        msg.addProperty("id", cid);
        msg.add("fields", fields);
        ws.sendMessage(msg);
    }

    /**
     * The server's delete reply is what clears cid and registered in processMessage.
     */
    public void unRegister() {
        Models.RegistrationMessage registration = new Models.RegistrationMessage("delete");
        registration.id = cid;
        ws.sendMessage(registration);
    }

    /**
     * Marks each available subscription as subscribed and clears features on the first service.
     * currentRegistration.services refers to the same list, so these changes show there too.
     */
    private void subscribe(Models.Result result) {
        Log.d(TAG,"service id = " + result.services.get(0).id);
        for (MoveSubscription s : result.services.get(0).subscriptions) {
            if (s.status.equals("available")) {
                s.status = "subscribed";
            }
        }
        Models.RegistrationMessage registration = new Models.RegistrationMessage("subscribe");
        registration.id = cid;
        registration.fields.services.add(result.services.get(0));
        registration.fields.services.get(0).features = null;
        ws.sendMessage(registration);
    }

    private void updateAccept(String CallId) {
        // The lookup only chooses a log line, but getCall also creates an empty Call entry for an
        // unknown id.
        Models.CallMessage call = new Models.CallMessage("accept-update");
        Call c = calls.getCall(CallId);
        if (c != null) {
            Log.d(TAG, "**** update-accept: In call  ******");
        } else {
            Log.d(TAG, "**** update-accept: Not in call  ******");
        }
        call.id = cid;
        call.fields.call_id = CallId;
        ws.sendMessage(call);
    }

    /**
     * Sent in response to an account index reply, with the stored accountId.
     */
    public void createAccount() {
        Models.AccountMessage account = new Models.AccountMessage("create");
        account.id = cid;
        account.fields.account = accountId;
        ws.sendMessage(account);
    }

    /**
     * Rebuilds the voice service under the screen id tn with its three subscription types, and
     * names the device by deviceId and deviceType.
     */
    public void deleteAccount() {
        Models.AccountMessage account = new Models.AccountMessage("delete");
        account.fields.device_id = deviceId;
        account.fields.device_type = deviceType;
        account.fields.username = username;
        MoveService svc = new MoveService();
        svc.type = "voice";
        svc.id = tn;
        svc.subscriptions.add(new MoveSubscription("incoming_call"));
        svc.subscriptions.add(new MoveSubscription("data_video"));
        svc.subscriptions.add(new MoveSubscription("data_text"));
        account.fields.services.add(svc);
        ws.sendMessage(account);
    }

    private void startMonitor(Peer peer) {
        // The peer always becomes the offerer, but a connection is started only when it has none,
        // so a repeated monitor reply for the same peer does not build a second connection.
        peer.offer = true;
        if (peer.localPeerConnection == null) {
            startCall(peer);
        }
    }

    public void monitorCall(String CallID) {
        Models.CallMessage call = new Models.CallMessage("monitor");
        call.id = cid;
        call.fields.call_id = CallID;
        // sender is "false" only when both send flags are off; listener is "true" when either
        // receive flag is on.
        call.fields.sender = (!sendAudio && !sendVideo) ? "false" : "true";
        call.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        ws.sendMessage(call);
    }

    public void monitorCallForward(String CallID, String forwardCID) {
        // Forces receive-only mode. The flag changes stay after this call, and looking up the call
        // here creates it so forwardCID can be stored on it.
        sendVideo = false;
        sendAudio = false;
        receiveVideo = true;
        receiveAudio = true;
        Models.CallMessage call = new Models.CallMessage("monitor");
        call.id = cid;
        call.fields.call_id = CallID;
        call.fields.listener = (!receiveAudio && !receiveVideo) ? "false" : "true";
        calls.getCall(CallID).forwardCID = forwardCID;
        ws.sendMessage(call);
    }

    public void streamForward() {
        // Both stream requests carry only the cid; setup also carries the RTSP URL in its
        // stream-specific fields.
        Models.StreamMessage call = new Models.StreamMessage("forward");
        call.id = cid;
        ws.sendMessage(call);
    }

    public void streamSetup(String url) {
        Models.StreamMessage call = new Models.StreamMessage("setup");
        call.id = cid;
        ((Models.StreamFields) call.fields).rtsp = url;
        ws.sendMessage(call);
    }

    public void placeCall(String to, String type, Callback callback) {
        // Stores the callback that the call reply will complete, then sends the same request as
        // the overload below.
        placeCallCallback = callback;
        placeCall(to, type);
    }

    public void placeCall(String to, String type) {
        Log.d(TAG, "placing call to " + to);
        // The target is given as one endpoint with an id and an id type. result and services are
        // cleared before sending.
        Models.CallMessage call = new Models.CallMessage("call");
        call.id = cid;
        ((Models.CallFields) call.fields).call_type = "WebRTC";
        Models.Endpoint e = new Models.Endpoint();
        e.to_id = to;
        e.to_id_type = type;
        ((Models.CallFields) call.fields).endpoints.add(e);
        call.fields.from = from();
        call.fields.sender = (!sendAudio && !sendVideo) ? "false" : "true";
        call.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        call.result = null;
        call.fields.services = null;
        // Only this request checks ws for null and catches send exceptions, which are logged.
        try {

            if (ws != null) {
                ws.sendMessage(call);
            }
        }catch(Exception e2){
            Log.d(TAG, "not connected, or webSocket is null");
        }
    }

    public void joinRoom(String room, boolean owner) {
        // The room name is used as the call id by processMessage. If the room exists, the reply
        // switches this client to monitoring it.
        Models.CallMessage call = new Models.CallMessage("call");
        call.id = cid;
        ((Models.CallFields) call.fields).call_type = "WebRTC";
        call.fields.from = from();
        call.fields.sender = (!sendAudio && !sendVideo) ? "false" : "true";
        call.fields.listener = (!receiveAudio && !receiveVideo) ? "false" : "true";
        call.fields.room = room;
        call.fields.owner = owner ? "true" : "false";
        ws.sendMessage(call);
    }

    private void acceptOffer(Peer peer, String payload, String type) {
        Log.d(TAG, "handling offer");
        // A null peer, which happens when a message sender belongs to no call, makes the offer be
        // dropped.
        if (peer != null) {
            Log.d(TAG, "Accepting remote offer");
            gotRemoteOffer(peer, new SessionDescription(SessionDescription.Type.OFFER, payload));
        }
    }

    private void processCandidate(Peer peer, IceCandidate candidate) {
        // A candidate is applied at once only when the connection exists and the peer is accepted.
        // Otherwise it is queued for applyQueuedCandidates, which gotRemoteOffer and
        // gotRemoteAccept call.
        if (peer.localPeerConnection != null && peer.accepted) {
            peer.localPeerConnection.addIceCandidate(candidate);
        } else {
            peer.iceCandidates.add(candidate);
        }
    }

    private void gotRemoteOffer(Peer peer, SessionDescription offer) {
        // startCall creates a new connection; peer.offer is false on this path, so no offer is
        // made, and setting the remote description then triggers the answer in SDPObserverRemote.
        startCall(peer);
        if (peer.sdpObserverRemote == null) {
            Log.d(TAG, "Created sdp remote observer");
            peer.sdpObserverRemote = new SDPObserverRemote(peer);
        }

        // setRemoteDescription is asynchronous; queued candidates are added right after this call
        // has been issued.
        peer.localPeerConnection.setRemoteDescription(peer.sdpObserverRemote, offer);

        // Queued candidates are flushed now that the remote description is set.
        applyQueuedCandidates(peer);
    }

    public void acceptCall(String callID) {
        // Only sends the accept; the peer connection is built later, when the caller's offer
        // arrives.
        Call call = calls.getCall(callID);
        acceptCall(call);
    }

    private void acceptCall(Call call) {
        Log.d(TAG, "Answering call from " + call.id);
        Models.CallMessage msg = new Models.CallMessage("accept");
        msg.id = cid;
        ((Models.CallFields) msg.fields).call_id = call.id;
        msg.fields.sender = (!sendAudio && !sendVideo) ? "false" : "true";
        msg.fields.listener = (receiveAudio || receiveVideo) ? "true" : "false";
        msg.fields.from = from();
        ws.sendMessage(msg);
    }

    public void hangupCall(String callID) {
        // getCall creates the call for any non-null id, so this check only filters out a null
        // callID; the second lookup returns the same object.
        if (calls.getCall(callID) != null) {
            Call call = calls.getCall(callID);
            hangupCall(call);
        }
    }

    private void hangupCall(Call call) {
        // The hangup is sent to the server before local teardown, so the message uses the call id
        // while it is still known.
        Log.d(TAG, "Hanging up call");
        Models.CallMessage msg = new Models.CallMessage("hangup");
        msg.id = cid;
        msg.fields.call_id = call.id;
        msg.fields.from = from();
        ws.sendMessage(msg);
        hangup(call);
    }

    public void hangupPeer(Peer peer, int count) {
        // Only notifies listeners with the peer's id and the count; no connection is closed.
        for (MoveListener ml : listeners) {
            ml.onHangupPeer(peer.id, count);
        }
    }

    /**
     * Tells listeners and the remove callback about the remote video track, then detaches the
     * stream, closes the connection and drops the peer from its call. If the call is still
     * registered and has no peers left, the whole call is hung up. Any exception is logged and not
     * rethrown.
     */
    private void closePeer(Peer peer) {
        Log.d(TAG, "Closing peer connection: " + peer.CID);
        try {
            if (peer.localPeerConnection != null) {
                if (peer.stream != null) {
                    for (MoveListener ml : listeners) {
                        // The check for a video track is repeated for each listener inside the
                        // loop.
                        if (peer.stream.videoTracks.size() > 0) {
                            ml.onRemoveRemoteTrack(peer.call.id, peer.CID, peer.stream.videoTracks.get(0));
                        }
                    }
                    Log.d(TAG, "Local peer connection - removing stream: " + peer.stream);
                    // The shared local stream is not what is removed here; peer.stream is the
                    // remote stream that onAddStream stored.
                    peer.localPeerConnection.removeStream(peer.stream);
                    if (onRemoveTrackCallback != null && peer.stream.videoTracks.size() > 0) {
                        Log.d(TAG, "removing track from view: " + peer.stream.videoTracks.size() + " stream:" + peer.stream);
                        onRemoveTrackCallback.onRemoteTrack(peer.call.id, peer.CID, peer.stream.videoTracks.get(0));
                    }
                }
                Log.d(TAG, "closing the local peer connection");
                peer.localPeerConnection.close();
            }
            Call call = peer.call;
            call.removePeer(peer);
            Log.e(TAG, "Peer closed: for " + peer.CID + " on call " + call.id);
            // hangup removes the call before closing its peers, so closing inside hangup never
            // recurses. After an ICE failure the call is still registered, and closing its last
            // peer hangs up the whole call.
            if (calls.calls.containsKey(call.id)) {
                if (call.peerCount() < 1) {
                    hangupCall(call.id);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception Closing peer connection: " + peer.CID , e);
        }
    }

    /**
     * The call is removed before its peers are closed. Local media, the local stream and the shared
     * factory are then disposed, so the next startCall rebuilds them. The peers are iterated as a
     * snapshot array because closePeer removes them from the call's map.
     */
    private void hangup(Call call) {
        Log.d(TAG, "Hangup call.");
        // Removing the call first also stops closePeer from starting a second hangup of this call.
        calls.removeCall(call.id);
        for (Peer peer : getPeers(call)) {
            Log.d(TAG, "closing peer:" + peer);
            closePeer(peer);
            Log.d(TAG, "done closing peer:" + peer);
        }
        // Stop the local media
        if (null != audioSource) {
            // Local media is released in this order: audio source, capturer stopped and disposed
            // with its texture helper, video source, stream, then the factory after stopping any
            // AEC dump.
            audioSource.dispose();
            audioSource = null;
        }

        if (null != videoCapturer) {
            Log.d(TAG, "Hangup call. stop the videoCapturer");
            try {
                // stopCapture waits for the capture thread, which is why it can throw
                // InterruptedException.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            videoCapturer.dispose();
            videoCapturer = null;
            surfaceTextureHelper.dispose();
        }
        if (null != videoSource) {
            Log.d(TAG, "Hangup call. stop the videoSource");
            videoSource.dispose();
            videoSource = null;
        }

        if (null != stream) {
            Log.d(TAG, "Hangup call. null the stream");
            stream.dispose();
            stream = null;
        }

        if (null != factory) {
            Log.d(TAG, "Hangup call. stop the factory");
            factory.stopAecDump();
            factory.dispose();
            // With factory null, the next startCall runs PeerConnectionFactory.initialize again
            // and builds a new factory.
            factory = null;
        }

        for (MoveListener ml : listeners) {
            // Listeners hear of the hangup only after all peers and local media are released.
            Log.d(TAG, "Hangup call. call the callback for hangup");
            ml.onHangup(call.id);
        }
    }

    /**
     * Applies the candidates that arrived before a remote description was set, in arrival order.
     */
    private void applyQueuedCandidates(Peer peer) {
        Log.d(TAG, "applying cached candidates");
        // Needs localPeerConnection to be set. The queue is cleared afterwards, so each candidate
        // is applied once.
        for (IceCandidate candidate : peer.iceCandidates) {
            peer.localPeerConnection.addIceCandidate(candidate);
        }
        peer.iceCandidates.clear();
    }

    /**
     * Sets the remote answer on the connection the offer was made on, then flushes queued
     * candidates as gotRemoteOffer does.
     */
    private void gotRemoteAccept(Peer peer, String sdp, String type) {
        // The answer is set through the remote observer; its onSetSuccess does nothing more
        // because peer.offer is true on this path.
        peer.localPeerConnection.setRemoteDescription(peer.sdpObserverRemote, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        Log.d(TAG, "Answer from Remote Connection: \n" + sdp);
        applyQueuedCandidates(peer);
        peer.accepted = true;
    }

    /*
        Sets the callbacks for added and removed video tracks; a null argument keeps the current one.
     */
    public void setVideoTrackCallbacks(VideoTrackCallback addCallback, VideoTrackCallback removeCallback) {
        if (addCallback != null) {
            onAddTrackCallback = addCallback;
        }
        if (removeCallback != null) {
            onRemoveTrackCallback = removeCallback;
        }
    }

    private void startCall(Peer peer) {
        Log.d(TAG,"Starting Call");
        try {
            // The factory is created only once per session between hangups. Creation errors,
            // including native Throwables, are logged and not rethrown, and the code below then
            // uses factory as it is.
            if (factory == null) {
                final AudioDeviceModule adm = createLegacyAudioDevice();

                DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglBase, false,true);
                DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglBase);

                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
                factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(adm)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
                Log.d(TAG, "Peer connection factory created.");
            }
        } catch (Exception e) {
            Log.e(TAG, "pcf exception", e);
        }catch (Throwable e) {
            Log.e(TAG, "pcf  throwable", e);
        }
        // The SDP observers are created once per peer and reused across connections. A new
        // PCObserver is made for each connection.
        if (peer.sdpObserver == null) {
            peer.sdpObserver = new SDPObserver(peer);
            peer.sdpObserverRemote = new SDPObserverRemote(peer);
        }
        peer.peerConnectionObserver = new PCObserver(peer);
        // Built per peer from the ICE servers collected from the call's replies. Continual
        // gathering keeps onIceCandidate firing, and each candidate is sent as it comes.
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(peer.call.iceServers);
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        Log.d(TAG, "Creating Peer Connection for: " + peer.CID+" for call"+peer.call.id);

        peer.localPeerConnection = factory.createPeerConnection(rtcConfig, peer.peerConnectionObserver);
        peer.media_constraints = new MediaConstraints();
        // The same constraints serve for createOffer, for the answer in SDPObserverRemote and,
        // through the first peer, for rebuilding the stream in switchCamera.
        peer.media_constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", receiveAudio ? "true" : "false"));
        peer.media_constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", receiveVideo ? "true" : "false"));
        //Begin Streaming
        if (sendVideo || sendAudio) {
            // One shared stream is attached to every connection that sends media; getStream
            // returns the cached stream after the first call.
            peer.localPeerConnection.addStream(getStream(peer.media_constraints));
        }
        // Only the offerer creates an offer here; the answering side creates its answer once the
        // remote offer has been set.
        if (peer.offer) {
            Log.d(TAG, "creating offer " + receiveVideo);
            peer.localPeerConnection.createOffer(peer.sdpObserver, peer.media_constraints);
        }

    }

    /**
     * Allows OpenSL ES on all devices and turns on WebRTC's own echo canceller and noise
     * suppressor in place of the platform effects.
     */
    AudioDeviceModule createLegacyAudioDevice() {
        Log.d(TAG, "Allow OpenSL ES audio if device supports it");
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false);
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);

        return new LegacyAudioDeviceModule();
    }

    private MediaStream getStream(MediaConstraints media_constraints) {
        Log.d(TAG,"Starting Streams");
        // The cached stream is returned whatever the constraints or flags are now, so quality and
        // facing changes need the stream to be disposed first.
        if (stream != null) {
            return stream;
        }
        // With null constraints an empty stream is returned and not cached.
        MediaStream aStream = factory.createLocalMediaStream("stream1");
        if (media_constraints != null) {
            if (sendVideo) {
                // The video source is created even when no camera matched, so the video track is
                // still added but carries no frames.
                videoCapturer = getVideoCapturer();
                videoSource = factory.createVideoSource(false);
                int[] capture_con = getConstraints(selectedQuality);
                // The capturer hands its frames to the source's observer. With no camera there is
                // no capturer, and the source stays without frames.
                if (videoCapturer != null) {
                    // A helper thread named CaptureThread supplies the camera frames using the
                    // shared EGL context.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase);
                    videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                    videoCapturer.startCapture(capture_con[0], capture_con[1], capture_con[2]);
                }
                if (sendVideo || isForwardCID()) {
                    // The track id "stream1v0" sits inside the stream id "stream1".
                    VideoTrack videoTrack = factory.createVideoTrack("stream1v0" , videoSource);
                    // Listeners and the add callback get the local video track as soon as it is
                    // created, before the stream is attached to any connection.
                    videoTrack.setEnabled(true);
                    aStream.addTrack(videoTrack);
                    Log.d(TAG, "Adding Local Audio Stream");
                    for (MoveListener ml : listeners) {
                        ml.onAddLocalTrack(aStream.videoTracks.get(0));
                    }
                    if (onAddTrackCallback != null) {
                        onAddTrackCallback.onLocalTrack(aStream.videoTracks.get(0));
                    }
                }
            }
            // The audio source is built with empty constraints, so WebRTC's default audio
            // processing applies.
            if (sendAudio || isForwardCID()) {
                audioSource = factory.createAudioSource(new MediaConstraints());
                AudioTrack audioTrack = factory.createAudioTrack("stream1a0", audioSource);
                audioTrack.setVolume(99);
                aStream.addTrack(audioTrack);
                Log.d(TAG, "Adding Local Audio Stream");
            }
            // Caching happens only here, after all tracks are added.
            stream = aStream;
        }
        Log.d(TAG,"Returning Stream");
        return aStream;
    }

    public void cancelCall(String callID, Callback callback) {
        // The callback runs as soon as the request is sent, without waiting for a server reply,
        // and the local call entry is kept.
        cancelCallCallback = callback;
        Call call = calls.getCall(callID);
        cancelCall(call);
    }

    private void cancelCall(Call call) {
        Models.CallMessage msg = new Models.CallMessage("cancel");
        msg.id = cid;
        msg.fields.call_id = call.id;
        msg.fields.from = from();
        Log.d(TAG, "Canceling call");
        ws.sendMessage(msg);
        if (cancelCallCallback != null) {
            cancelCallCallback.onSuccess();
        }
    }

    public void declineCall(String callID, Callback callback) {
        // The callback runs right after sending, like cancelCall, and the call is not torn down
        // locally.
        declineCallCallback = callback;
        Call call = calls.getCall(callID);
        declineCall(call);
    }

    private void declineCall(Call call) {
        Models.CallMessage msg = new Models.CallMessage("decline");
        msg.id = cid;
        msg.fields.call_id = call.id;
        msg.fields.from = from();
        Log.d(TAG, "Hangingup call");
        ws.sendMessage(msg);
        if (declineCallCallback != null) {
            declineCallCallback.onSuccess();
        }
    }

    /**
     * The SDP type is lowercased, so OFFER becomes "offer" and ANSWER becomes "answer", which are
     * the data.video values the receiving side compares against.
     */
    private void sendVideoMessage(Peer peer, SessionDescription message) {
        Models.TextMessage msg = new Models.TextMessage("send");
        msg.id = cid;
        msg.fields.call_id = peer.call.id;
        msg.fields.messageClass = "data_video";
        msg.fields.to = peer.getSender();
        msg.fields.priority = "medium";
        msg.fields.from = from();
        msg.fields.expected_results = "false";
        Models.MoveData data = new Models.MoveData();
        data.video = message.type.toString().toLowerCase();
        data.msgCounter = messageCounter++;
        data.payload = message.description;
        msg.fields.data = data;
        ws.sendMessage(msg);
    }

    /**
     * The candidate's sdpMid, m-line index and sdp go into id, label and payload, the fields the
     * receiving side reads back in processMessage.
     */
    private void sendIceCandidate(Peer peer, IceCandidate candidate) {
        Models.TextMessage msg = new Models.TextMessage("send");
        msg.id = cid;
        msg.fields.from = from();
        msg.fields.to = peer.getSender();
        msg.fields.call_id = peer.call.id;
        msg.fields.priority = "medium";
        msg.fields.messageClass = "data_video";
        msg.fields.expected_results = "false";
        Models.MoveData data = new Models.MoveData();
        data.video = "candidate";
        data.msgCounter = messageCounter++;
        data.id = candidate.sdpMid;
        data.label = candidate.sdpMLineIndex;
        data.payload = candidate.sdp;
        msg.fields.data = data;
        ws.sendMessage(msg);
    }

    /**
     * Enables or disables each local video track and sends a VideoEnabled notify to every call for
     * each track, "YES" meaning frozen.
     */
    public void freeze(boolean flag) {
        if (stream != null) {
            for (VideoTrack track : stream.videoTracks) {
                track.setEnabled(!flag);
                for (Call call : getAllCalls()) {
                    sendCallNotify(call, "VideoEnabled", (flag ? "YES" : "NO"));
                }
            }
        }
    }

    /**
     * The notify goes out once per call after all audio tracks are toggled, and only when the
     * stream has at least one audio track.
     */
    public void mute(boolean flag) {
        if (stream != null) {
            boolean flagSent = false;
            for (AudioTrack track : stream.audioTracks) {
                track.setEnabled(!flag);
                flagSent = true;
            }
            if (flagSent) {
                for (Call call : getAllCalls()) {
                    sendCallNotify(call, "AudioEnabled", (flag ? "YES" : "NO"));
                }
            }
        }
    }

    /**
     * Enables or disables the first remote audio track of each peer locally; nothing is sent to
     * the remote side.
     */
    public void muteRemote(String callId, boolean flag) {
        if (calls.getCall(callId) != null) {
            Call call = calls.getCall(callId);
            Peer[] allPeers = getPeers(call);
            try {
                for (int i = 0; i < allPeers.length; i++) {
                    Peer peer = allPeers[i];
                    if (peer != null && peer.stream != null && !peer.stream.audioTracks.isEmpty()) {
                        peer.stream.audioTracks.get(0).setEnabled(!flag);
                    }
                }
            } catch (Exception error) {
                Log.e(TAG, "error trying to mute remote audio tracks",error);
            }
        }
    }

    /**
     * True as soon as any call has a forward CID set; getStream then adds video and audio tracks
     * even when the send flags are off.
     */
    private boolean isForwardCID() {
        for (Call call : getAllCalls()) {
            if (call.forwardCID != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy as an array, so callers can change the map while they iterate.
     */
    private Call[] getAllCalls() {
        List<Call> cs = new LinkedList<Call>();
        for (HashMap.Entry<String, Call> entry : this.calls.calls.entrySet()) {
            cs.add(entry.getValue());
        }
        return cs.toArray(new Call[cs.size()]);
    }

    /**
     * Returns the first peer with a matching CID across all calls. If the same CID is in two
     * calls, HashMap order decides which one is returned.
     */
    private Peer getPeer(String peer_CID) {
        for (Peer peer : getAllPeers()) {
            if (peer.CID.equals(peer_CID)) {
                return peer;
            }
        }
        return null;
    }

    private Peer[] getAllPeers() {

        List<Peer> ps = new LinkedList<Peer>();
        for (Call call : getAllCalls()) {
            for (HashMap.Entry<String, Peer> entry : call.peers.entrySet()) {
                ps.add(entry.getValue());
            }
        }
        return ps.toArray(new Peer[ps.size()]);
    }

    /**
     * A snapshot array of the call's peers, which hangup needs because closePeer removes entries
     * from the map during the loop.
     */
    private Peer[] getPeers(Call call) {

        List<Peer> ps = new LinkedList<Peer>();

        for (HashMap.Entry<String, Peer> entry : call.peers.entrySet()) {
            Peer peer = entry.getValue();
            Log.d(TAG,"returning peer: " +   peer.CID);
            ps.add(peer);
        }
        Log.d(TAG,"Peers size =" + ps.size());

        return ps.toArray(new Peer[ps.size()]);
    }

    public void switchCamera(boolean frontFacing) {

        // Rebuilds the whole local stream, audio included, with the new facing. The old stream is
        // removed from every connection, disposed and recreated with the first peer's constraints,
        // then added back, so at least one peer must exist.
        Peer[] aPeers = getAllPeers();
        if (stream != null) {
            setFrontFacing(frontFacing);
            for (Peer peer : aPeers) {
                if (peer.localPeerConnection != null) {
                    peer.localPeerConnection.removeStream(this.stream);
                }
            }
            if (null != videoCapturer) {
                videoCapturer.dispose();
                surfaceTextureHelper.dispose();
            }
            if (null != videoSource) {
                videoSource.dispose();
            }
            if (null != audioSource) {
                audioSource.dispose();
            }
            this.stream.dispose();
            this.stream = null;
            this.stream = getStream(aPeers[0].media_constraints);
            for (Peer peer : aPeers) {
                if (peer.localPeerConnection != null) {
                    peer.localPeerConnection.addStream(this.stream);
                }
            }
        }
    }

    /**
     * A new Sender is built on every call, so callers such as sendMessage can change it without
     * affecting later messages.
     */
    private Models.Sender from() {
        Models.Sender sender = new Models.Sender();
        sender.contact_id = tn;
        sender.name = username;
        sender.CID = cid;
        return sender;
    }

    /**
     * Builds a Sender that carries only a CID.
     */
    private Models.Sender to(String CID) {
        Models.Sender sender = new Models.Sender();
        sender.CID = CID;
        return sender;
    }

    /**
     * accepted turns true once a peer has created its local offer or answer, or has applied a
     * remote answer, so this can report true before media flows.
     */
    public boolean inCall() {
        for (Peer peer : getAllPeers()) {
            if (peer.accepted) {
                return true;
            }
        }
        return false;
    }

    public PeerConnection.RTCConfiguration getWebrtcConfiguration() {
        return webrtcConfiguration;
    }

    public void setWebrtcConfiguration(PeerConnection.RTCConfiguration config) {
        this.webrtcConfiguration = config;
    }

    public MediaConstraints getWebrtcConstraints() {
        return webrtcConstraints;
    }

    public void setWebrtcConstraints(MediaConstraints constraints) {
        this.webrtcConstraints = constraints;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void setFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
    }

    public void setVideoResolution(int video_width, int video_height, int video_fps) {
        this.video_width = video_width;
        this.video_height = video_height;
        this.video_fps = video_fps;
    }

    public boolean isRegistered() {
        return this.registered;
    }

    public String getTn() {
        return this.tn;
    }

    public String getCid() {
        return this.cid;
    }
    // returns the registration from the last successful register response
    public MoveRegistration getCurrentRegistration() {
        Log.d(TAG, "Get the CurrentReg");

        return this.currentRegistration;
    }

    /**
     * Forwards frames to a target that can be replaced; onFrame and setTarget are synchronized so
     * a frame is never delivered to a target that is being swapped. Frames are dropped while the
     * target is null.
     */
    public static class ProxyVideoSink implements VideoSink {
        private VideoSink target;
        private boolean bFirstFrame = false;
        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }
            // The first frame that is forwarded, not one that is dropped, calls firstFame once for
            // this sink; subclasses override it to react.
            if (!bFirstFrame) {
                bFirstFrame =true;
                firstFame();
            }
            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }

        /**
         * Empty by default; only a subclass gives it behaviour.
         */
        public void firstFame(){}
    }

    /**
     * onLocalTrack receives the local camera track; onRemoteTrack receives a remote track together
     * with its call id and peer CID.
     */
    public interface VideoTrackCallback {
        public void onLocalTrack(VideoTrack vtrack);

        public void onRemoteTrack(String CallId, String PeerCID, VideoTrack vtrack);
    }

    /**
     * Completes one request: register, place, answer, cancel, decline or a hangup without a call.
     */
    public interface Callback {
        void onSuccess();

        void onFailure();
    }


    /**
     * Observes setRemoteDescription. When the remote offer has been set and this side is not the
     * offerer, it creates the answer through the peer's local observer.
     */
    private class SDPObserverRemote implements SdpObserver {
        Peer peer;
        private SessionDescription localSdp;

        SDPObserverRemote(Peer peer) {
            this.peer = peer;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            Log.d(TAG, "SDP remote on create success");
        }

        @Override
        public void onSetSuccess() {
            Log.d(TAG, "SDP remote on set success");
            // On the offering side the remote description is the answer, so nothing more is
            // needed.
            if (!peer.offer) {
                Log.d(TAG, "SDP remote Creating answer");
                peer.localPeerConnection.createAnswer(peer.sdpObserver, peer.media_constraints);
            }
        }

        @Override
        public void onCreateFailure(String s) {
            Log.d(TAG, "SDP on create Failure: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "SDP on set failure: " + s);
        }
    }

    /**
     * Observes offer and answer creation and setLocalDescription; one instance lives for the whole
     * peer.
     */
    private class SDPObserver implements SdpObserver {
        Peer peer;
        private SessionDescription localSdp;

        SDPObserver(Peer peer) {
            this.peer = peer;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            Log.d(TAG, "SDP on create success");
            // Only the first description this observer creates is applied and signalled; later
            // ones are ignored because localSdp stays set.
            if (localSdp == null) {
                Log.d(TAG, "Setting local description");
                localSdp = sdp;
                peer.localPeerConnection.setLocalDescription(peer.sdpObserver, sdp);

                // The SDP is sent right after setLocalDescription is called, without waiting for
                // onSetSuccess, and accepted lets later candidates go straight to the connection.
                sendVideoMessage(peer, localSdp);
                peer.accepted = true;
            }
        }

        @Override
        public void onSetSuccess() {
            // Reads localSdp, which onCreateSuccess sets before it calls setLocalDescription.
            Log.d(TAG, "SDP on set success with localsdp: " + localSdp.description);
        }

        @Override
        public void onCreateFailure(String s) {
            Log.d(TAG, "SDP on create Failure: " + s);
        }

        @Override
        public void onSetFailure(String s) {
            Log.d(TAG, "SDP on set failure: " + s);
        }
    }

    /**
     * Connects one peer's connection events to signalling: each local candidate is sent at once
     * and an ICE failure closes the peer.
     */
    private class PCObserver implements PeerConnection.Observer {

        Peer peer;

        PCObserver(Peer peer) {
            this.peer = peer;
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Candidates are sent as they are gathered, without waiting for the remote side to
            // accept.
            sendIceCandidate(peer, iceCandidate);
            Log.d(TAG, "Got ice candiate: " + iceCandidate);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {

        }

        @Override
        public void onDataChannel(DataChannel arg0) {

        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onRenegotiationNeeded() {

        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
            Log.d(TAG, "PC on signaling change: " + state);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            Log.d(TAG, "PC on ICE conn. change: " + state);
            // Only FAILED closes the peer; DISCONNECTED and CLOSED are just logged.
            if (state == PeerConnection.IceConnectionState.FAILED) {
                closePeer(peer);
            }
            Log.d(TAG, "Done with PC on ICE conn. change: " + state);

        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            Log.d(TAG, "PC on ICE Gather change: " + state);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            Log.d(TAG, "PC on add stream");
            // Only the locally created stream itself is local, whatever the remote stream's id.
            // Every other stream is remote: its first video track, where it has one, is
            // reported, and the stream is kept on the peer for muting and later removal.
            if (stream == MoveClient.this.stream) {
                // Takes videoTracks.get(0) without a check, so the shared local stream is expected
                // to have a video track.
                for (MoveListener ml : listeners) {
                    ml.onAddLocalTrack(stream.videoTracks.get(0));
                }
                Log.d(TAG, "adding Local Stream" + peer);
                if (onAddTrackCallback != null) {
                    onAddTrackCallback.onLocalTrack(stream.videoTracks.get(0));
                }
            } else {
                for (MoveListener ml : listeners) {
                    ml.onVideo();
                }

                if (stream.videoTracks.size() > 0) {
                    for (MoveListener ml : listeners) {
                        ml.onAddRemoteTrack(peer.call.id, peer.CID, stream.videoTracks.get(0));

                    }

                    if (onAddTrackCallback != null) {
                        onAddTrackCallback.onRemoteTrack(peer.call.id, peer.CID, stream.videoTracks.get(0));
                    }
                }
                // The remote stream is kept even when it has no video, so muteRemote and closePeer
                // can still reach its audio.
                peer.stream = stream;
            }
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            // Notifies listeners and the remove callback, but peer.stream stays set.
            Log.d(TAG, "PC on remove stream");
            for (MoveListener ml : listeners) {
                if (stream.videoTracks.size() > 0) {
                    ml.onRemoveRemoteTrack(peer.call.id, peer.CID, stream.videoTracks.get(0));
                }
            }
            if (onRemoveTrackCallback != null && stream.videoTracks.size() > 0) {
                onRemoveTrackCallback.onRemoteTrack(peer.call.id, peer.CID, stream.videoTracks.get(0));
            }
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaArray) {
            Log.d(TAG, "PC on Add Track");

        }
    }

    /**
     * A remote participant. It extends Sender so the identity fields come with it, and its id is
     * always its CID.
     */
    private class Peer extends Models.Sender {
        PeerConnection localPeerConnection;
        SDPObserver sdpObserver;
        SDPObserverRemote sdpObserverRemote;
        PeerConnection.Observer peerConnectionObserver;
        MediaConstraints media_constraints;
        /**
         * Not read by any shown method; getSender builds the addressing copy instead.
         */
        Models.Sender to = new Models.Sender();
        MediaStream stream;
        boolean offer = false;
        Call call;
        boolean accepted = false;
        /**
         * Candidates that arrived before the peer could use them, kept in arrival order.
         */
        List<IceCandidate> iceCandidates = new ArrayList<IceCandidate>();

        Peer(String CID) {
            this.CID = CID;
            this.id = CID;
        }

        Peer(String CID, Call call) {
            this.CID = CID;
            this.id = CID;
            this.call = call;
        }

        /**
         * A new Sender with only the identity fields, used as the "to" of SDP and candidate
         * messages.
         */
        Models.Sender getSender() {

            Models.Sender sender = new Models.Sender();
            sender.contact_id = contact_id;
            sender.name = name;
            sender.CID = CID;
            sender.phone_number = phone_number;
            return sender;
        }

        /**
         * Copies only the non-null fields of the sender and keeps the current values for the rest.
         */
        void copy(Models.Sender sender) {
            contact_id = sender.contact_id != null ? sender.contact_id : this.contact_id;
            id = sender.id != null ? sender.id : this.id;
            name = sender.name != null ? sender.name : this.name;
            CID = sender.CID != null ? sender.CID : this.CID;
            phone_number = sender.phone_number != null ? sender.phone_number : this.phone_number;
        }
    }

    /**
     * One call: its peers keyed by CID, the ICE servers from the call replies, and an optional
     * forward CID.
     */
    private class Call {
        HashMap<String, Peer> peers = new HashMap<String, Peer>();
        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        String id;
        String forwardCID;

        public Call(String CallId) {
            this.id = CallId;
        }

        /**
         * Creates the peer on first lookup, so any CID from a message becomes a member of the
         * call.
         */
        public Peer getPeer(String CID) {
            if (!peers.containsKey(CID)) {
                peers.put(CID, new Peer(CID, this));
            }
            return peers.get(CID);
        }

        /**
         * Identity is copied from the sender only when the peer is created; later messages from
         * the same CID do not update it.
         */
        public Peer getPeer(Models.Sender sender) {
            if (!peers.containsKey(sender.CID)) {
                Peer peer = new Peer(sender.CID, this);
                peer.copy(sender);
                peers.put(sender.CID, peer);
            }
            return peers.get(sender.CID);
        }

        public void removePeer(Peer peer) {
            // Removes by CID, so a different peer object with the same CID is removed as well.
            peers.remove(peer.CID);
        }

        public int peerCount() {
            return peers.size();
        }
    }

    /**
     * The calls known to this client, keyed by call id.
     */
    private class Calls {
        HashMap<String, Call> calls;

        public Calls() {
            calls = new HashMap<String, Call>();
        }

        /**
         * Creates the call for an unknown non-null id. A null id returns null, because no null key
         * is ever stored.
         */
        public Call getCall(String CallId) {
            if (CallId != null) {
                if (!calls.containsKey(CallId)) {
                    calls.put(CallId, new Call(CallId));
                }
            }
            return calls.get(CallId);
        }

        public void removeCall(String CallId) {
            // Removing an unknown id has no effect; the log line is written either way.
            calls.remove(CallId);
            Log.d(TAG, "Removing call " + CallId);
        }
    }
}
