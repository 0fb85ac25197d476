// Stand-in for the room client library's peer connection wrapper (obfuscated name b.a.a.d.c_2): a() the endpoint
// (connection) id; it holds the org.webrtc PeerConnection and the remote stream it got.
package b.a.a.d;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class c_2 {
	private final String connectionId;
	PeerConnection peerConnection;
	MediaStream remoteStream;

	c_2(String connectionId) {
		this.connectionId = connectionId;
	}

	public String a() {
		return connectionId;
	}
}
