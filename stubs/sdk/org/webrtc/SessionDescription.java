// Stand-in for the WebRTC Android library class org.webrtc.SessionDescription: an SDP offer or answer. fromCanonicalForm takes the type in any case ("offer", "OFFER").
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
	public enum Type {
		OFFER, PRANSWER, ANSWER;

		public String canonicalForm() {
			return name().toLowerCase(Locale.US);
		}

		public static Type fromCanonicalForm(String canonical) {
			return Type.valueOf(canonical.trim().toUpperCase(Locale.US));
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
