/*
 * Stand-in of the WebRTC engine (org.webrtc), whose native media engine, camera and microphone
 * cannot run here. It holds only what MoveClient uses and runs the call code in-process.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Negotiates in-process: descriptions are SDP texts with one m= line for each kind of media, and
 * every callback runs synchronously on the calling thread. No media flows.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final List<String> DIRECTIONS = Arrays.asList("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive");
    private static final AtomicInteger nextPort = new AtomicInteger(50000);
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(constraints, null)));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(constraints, remoteDescription.description)));
    }

    /** Keeps the description, then gathers one host candidate on 127.0.0.1. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Unlike the engine, the type is not checked against the signaling state, and neither
        // onSignalingChange nor onIceGatheringChange fires.
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + nextPort.getAndIncrement() + " typ host"));
    }

    /**
     * Keeps the description. Where it sends media, the remote stream, with a track for each kind
     * that is sent, goes to Observer.onAddStream. The stream takes the sender's stream id, as in
     * the engine; the tracks take the sender's track ids behind "remote-", so that the logs tell
     * them from local ones.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Never fails, unlike the engine, which rejects malformed or out-of-state descriptions.
        remoteDescription = sdp;
        List<String> video = section(sdp.description, "video");
        List<String> audio = section(sdp.description, "audio");
        if (sends(video) || sends(audio)) {
            MediaStream remote = new MediaStream(msid(sends(video) ? video : audio)[0]);
            if (sends(video)) {
                remote.addTrack(new VideoTrack("remote-" + msid(video)[1]));
            }
            if (sends(audio)) {
                remote.addTrack(new AudioTrack("remote-" + msid(audio)[1]));
            }
            observer.onAddStream(remote);
        }
        sdpObserver.onSetSuccess();
    }

    /**
     * Always accepted here, while the engine refuses a candidate before a remote description is
     * set.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        Logging.d("PeerConnection", "Remote candidate " + candidate);
        return remoteCandidates.add(candidate);
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** Ends the connection; the observer hears that its ICE connection is closed. */
    public void close() {
        // The engine also reports the signaling state CLOSED; here only the ICE state changes.
        Logging.d("PeerConnection", "Closed");
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    /**
     * An offer has an m= line for each kind that is sent or asked for. An answer has one for each
     * kind of the offer, sending what the offer receives and receiving what it sends.
     */
    private String describe(MediaConstraints constraints, String offer) {
        // Carries no ICE credentials or fingerprints, which the engine puts in every description.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int mid = 0;
        for (String kind : new String[]{"audio", "video"}) {
            MediaStream owner = null;
            MediaStreamTrack track = null;
            for (MediaStream stream : localStreams) {
                List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
                if (track == null && !tracks.isEmpty()) {
                    owner = stream;
                    track = tracks.get(0);
                }
            }
            boolean send = track != null;
            boolean receive = wants(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            if (offer != null) {
                List<String> offered = section(offer, kind);
                if (offered == null) {
                    continue;
                }
                send &= offered.contains("a=sendrecv") || offered.contains("a=recvonly");
                receive &= sends(offered);
            } else if (!send && !receive) {
                continue;
            }
            sdp.append("m=").append(kind).append(kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96").append("\r\n");
            sdp.append("a=mid:").append(mid++).append("\r\n");
            sdp.append(DIRECTIONS.get(send ? (receive ? 0 : 1) : (receive ? 2 : 3))).append("\r\n");
            if (send) {
                sdp.append("a=msid:").append(owner.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return pair.getValue().equals("true");
            }
        }
        return false;
    }

    /** The lines of the m= section of that kind, or null when the SDP has none. */
    private static List<String> section(String sdp, String kind) {
        List<String> lines = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                if (lines != null) {
                    break;
                }
                if (line.startsWith("m=" + kind + " ")) {
                    lines = new ArrayList<>();
                }
            } else if (lines != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static boolean sends(List<String> section) {
        return section != null && (section.contains("a=sendrecv") || section.contains("a=sendonly"));
    }

    /** The stream id and the track id that a sending section names. */
    private static String[] msid(List<String> section) {
        for (String line : section) {
            if (line.startsWith("a=msid:")) {
                return line.substring("a=msid:".length()).split(" ");
            }
        }
        return new String[]{"stream", "track"};
    }
}
