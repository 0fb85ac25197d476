package com.ralnozo.zcgbim.support;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The TURN relays the calls may use, filled by MainActivity from Home/GetAPPTrunInfo after login
 * and read by each call when it builds its peer connection.
 */
public class IceServerRegistry {
	private static final List<TurnServer> servers = new ArrayList<TurnServer>();

	public static synchronized void clearServers() {
		servers.clear();
	}

	public static synchronized void addServer(TurnServer server) {
		servers.add(server);
	}

	/** Adds every known relay to a peer connection's ICE server list. */
	public static synchronized void addIceServers(List<PeerConnection.IceServer> iceServers) {
		for (int i = 0; i < servers.size(); i++) {
			TurnServer server = servers.get(i);
			iceServers.add(new PeerConnection.IceServer(server.getUri(), server.getUsername(), server.getPassword()));
		}
	}
}
