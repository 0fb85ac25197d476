// Stand-in for the room client library's error (obfuscated name b.a.a.b.c_2): a code and message.
package b.a.a.b;

public class c_2 {
	private final int code;
	private final String message;

	c_2(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "RoomError " + code + ": " + message;
	}
}
