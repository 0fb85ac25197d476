// Stand-in for the WebRTC Android library class org.webrtc.MediaConstraints: mandatory and optional key/value constraints.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		private final String key;
		private final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
	public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

	String get(String key) {
		for (KeyValuePair pair : mandatory) {
			if (pair.key.equals(key)) {
				return pair.value;
			}
		}
		for (KeyValuePair pair : optional) {
			if (pair.key.equals(key)) {
				return pair.value;
			}
		}
		return null;
	}
}
