// Stand-in for the room client of group calls (obfuscated name b.a.a.b.b_2; a JSON-RPC room API over a web socket in
// the original). No media server is here: the rooms live in this process, kept per room URL and room name, and the
// client answers its requests and reports the room's events to its listeners on its task thread (b.a.a.c.a_2):
// a() connects (then d()), a(user, room, ..., id) joins (the response carries the participants already there, the
// others get participantJoined), a(sdpOffer, ..., id) publishes and a(sender, stream, sdpOffer, id) receives (both
// answered with an "sdpAnswer" and an iceCandidate event; the others get participantPublished), b(room, user,
// message, id) sends a message to everyone in the room (sendMessage), a(id) leaves (the others get
// participantLeft), c() disconnects at once (then e()); a request made while not connected gets an error a(c_2).
package b.a.a.b;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class b_2 {
	public enum a_2 {
		JOIN_ROOM, PUBLISH_VIDEO, UNPUBLISH_VIDEO, RECEIVE_VIDEO, STOP_RECEIVE_VIDEO, ON_ICE_CANDIDATE, LEAVE_ROOM,
		SEND_MESSAGE, CUSTOM_REQUEST
	}

	/** The rooms of this process: room key -> participant id -> client. */
	private static final Map<String, Map<String, b_2>> ROOMS = new HashMap<String, Map<String, b_2>>();

	private final b.a.a.c.a_2 executor;
	private final String uri;
	private final List<d_2> listeners = new CopyOnWriteArrayList<d_2>();
	private volatile boolean connected;
	private String roomKey;
	private String roomName;
	private String userId;
	private boolean published;

	public b_2(b.a.a.c.a_2 executor, String uri, d_2 listener) {
		this.executor = executor;
		this.uri = uri;
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/** Adds a trusted certificate (nothing to check here). */
	public void a(String alias, Certificate certificate) {
	}

	/** Whether self-signed server certificates are trusted (nothing to check here). */
	public void a(boolean trustSelfSigned) {
	}

	/** Adds a listener. */
	public void a(d_2 listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public boolean b() {
		return connected;
	}

	/** Connects to the room URL. */
	public void a() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					return;
				}
				connected = true;
				for (d_2 listener : listeners) {
					listener.d();
				}
			}
		});
	}

	/**
	 * Disconnects at once, leaving the room if in one: requests sent before still take effect in the room, but
	 * their responses (and the room's events) no longer arrive.
	 */
	public void c() {
		if (!connected) {
			return;
		}
		connected = false;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				leaveRoom();
				for (d_2 listener : listeners) {
					listener.e();
				}
			}
		});
	}

	/** Joins the room as the user. */
	public void a(final String user, final String room, boolean dataChannels, final int id) {
		if (!checkConnected(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				leaveRoom();
				Map<String, Boolean> present = new LinkedHashMap<String, Boolean>();
				List<b_2> others;
				synchronized (ROOMS) {
					roomKey = uri + "|" + room;
					roomName = room;
					userId = user;
					published = false;
					Map<String, b_2> members = ROOMS.get(roomKey);
					if (members == null) {
						members = new LinkedHashMap<String, b_2>();
						ROOMS.put(roomKey, members);
					}
					for (Map.Entry<String, b_2> member : members.entrySet()) {
						present.put(member.getKey(), member.getValue().published);
					}
					others = new ArrayList<b_2>(members.values());
					members.put(user, b_2.this);
				}
				respond(new f(id, a_2.JOIN_ROOM, present));
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", user);
				for (b_2 other : others) {
					other.notifyListeners("participantJoined", params);
				}
			}
		});
	}

	/**
	 * Leaves the room. No response comes back: the callers disconnect right after (the answer of a server would
	 * arrive after that).
	 */
	public void a(final int id) {
		if (!checkConnected(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				leaveRoom();
			}
		});
	}

	/** Publishes the own stream with the SDP offer. */
	public void a(final String sdpOffer, boolean loopback, final int id) {
		if (!checkConnected(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!checkJoined(id)) {
					return;
				}
				List<b_2> others;
				synchronized (ROOMS) {
					published = true;
					others = othersInRoom();
				}
				respond(new f(id, a_2.PUBLISH_VIDEO, null).put("sdpAnswer", answer(sdpOffer)));
				serverCandidate(userId);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("id", userId);
				params.put("streams", "webcam");
				for (b_2 other : others) {
					other.notifyListeners("participantPublished", params);
				}
			}
		});
	}

	/** Receives the sender's stream with the SDP offer. */
	public void a(final String sender, String streamId, final String sdpOffer, final int id) {
		if (!checkConnected(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!checkJoined(id)) {
					return;
				}
				respond(new f(id, a_2.RECEIVE_VIDEO, null).put("sdpAnswer", answer(sdpOffer)));
				serverCandidate(sender);
			}
		});
	}

	/** Sends an ICE candidate of the endpoint. */
	public void a(String endpointName, String candidate, String sdpMid, String sdpMLineIndex, final int id) {
		if (!checkConnected(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (checkJoined(id)) {
					respond(new f(id, a_2.ON_ICE_CANDIDATE, null));
				}
			}
		});
	}

	/** Sends a message to everyone in the room. */
	public void b(final String room, final String user, final String message, final int id) {
		if (!checkConnected(id)) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!checkJoined(id)) {
					return;
				}
				List<b_2> everyone;
				synchronized (ROOMS) {
					everyone = othersInRoom();
					everyone.add(b_2.this);
				}
				respond(new f(id, a_2.SEND_MESSAGE, null));
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("room", room);
				params.put("user", user);
				params.put("message", message);
				for (b_2 member : everyone) {
					member.notifyListeners("sendMessage", params);
				}
			}
		});
	}

	private boolean checkConnected(int id) {
		if (!connected) {
			error(id, "not connected");
		}
		return connected;
	}

	private boolean checkJoined(int id) {
		synchronized (ROOMS) {
			if (roomKey != null) {
				return true;
			}
		}
		error(id, "not in a room");
		return false;
	}

	private void error(final int id, final String message) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				c_2 error = new c_2(id, message);
				for (d_2 listener : listeners) {
					listener.a(error);
				}
			}
		});
	}

	private void respond(f response) {
		if (!connected) {
			return;
		}
		for (d_2 listener : listeners) {
			listener.a(response);
		}
	}

	private void notifyListeners(final String method, final Map<String, Object> params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!connected) {
					return;
				}
				e notification = new e(method, params);
				for (d_2 listener : listeners) {
					listener.a(notification);
				}
			}
		});
	}

	/** The media server's own ICE candidate for the endpoint's connection. */
	private void serverCandidate(String endpointName) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("endpointName", endpointName);
		params.put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0");
		params.put("sdpMid", "audio");
		params.put("sdpMLineIndex", 0);
		notifyListeners("iceCandidate", params);
	}

	// Caller holds ROOMS.
	private List<b_2> othersInRoom() {
		List<b_2> others = new ArrayList<b_2>();
		Map<String, b_2> members = roomKey != null ? ROOMS.get(roomKey) : null;
		if (members != null) {
			for (b_2 member : members.values()) {
				if (member != this) {
					others.add(member);
				}
			}
		}
		return others;
	}

	private void leaveRoom() {
		List<b_2> others;
		String leaving;
		String room;
		synchronized (ROOMS) {
			if (roomKey == null) {
				return;
			}
			others = othersInRoom();
			Map<String, b_2> members = ROOMS.get(roomKey);
			if (members != null) {
				members.remove(userId);
				if (members.isEmpty()) {
					ROOMS.remove(roomKey);
				}
			}
			leaving = userId;
			room = roomName;
			roomKey = null;
			roomName = null;
			published = false;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", leaving);
		params.put("room", room);
		for (b_2 other : others) {
			other.notifyListeners("participantLeft", params);
		}
	}

	/** The media server's answer to an offer: the same sections, each direction seen from the other side. */
	private static String answer(String offer) {
		StringBuilder sb = new StringBuilder();
		for (String line : offer.split("\r?\n")) {
			if (line.startsWith("o=")) {
				line = "o=- " + Math.abs(offer.hashCode()) + " 2 IN IP4 127.0.0.1";
			} else if (line.equals("a=sendonly")) {
				line = "a=recvonly";
			} else if (line.equals("a=recvonly")) {
				line = "a=sendonly";
			}
			sb.append(line).append("\r\n");
		}
		return sb.toString();
	}
}
