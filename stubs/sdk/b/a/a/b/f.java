// Stand-in for the room client library's response (obfuscated name b.a.a.b.f): a() the request id, c() the request
// method, b() the room's participants at join (id -> has published), a(key) the values under a key ("sdpAnswer").
package b.a.a.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class f {
	private final int id;
	private final b_2.a_2 method;
	private final Map<String, Boolean> users;
	private final Map<String, List<String>> values = new HashMap<String, List<String>>();

	f(int id, b_2.a_2 method, Map<String, Boolean> users) {
		this.id = id;
		this.method = method;
		this.users = users != null ? users : new HashMap<String, Boolean>();
	}

	f put(String key, String value) {
		List<String> list = values.get(key);
		if (list == null) {
			list = new ArrayList<String>();
			values.put(key, list);
		}
		list.add(value);
		return this;
	}

	public int a() {
		return id;
	}

	public b_2.a_2 c() {
		return method;
	}

	public Map<String, Boolean> b() {
		return users;
	}

	public List<String> a(String key) {
		List<String> list = values.get(key);
		return list != null ? list : new ArrayList<String>();
	}
}
