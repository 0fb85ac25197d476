// Stand-in for the room client library's notification (obfuscated name b.a.a.b.e): b() the method
// (participantJoined, participantPublished, participantLeft, iceCandidate, sendMessage), a() its parameters,
// a(key) one parameter.
package b.a.a.b;

import java.util.HashMap;
import java.util.Map;

public class e {
	private final String method;
	private final Map<String, Object> params;

	e(String method, Map<String, Object> params) {
		this.method = method;
		this.params = new HashMap<String, Object>(params);
	}

	public Map<String, Object> a() {
		return params;
	}

	public String b() {
		return method;
	}

	public Object a(String key) {
		return params.get(key);
	}
}
