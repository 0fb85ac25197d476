// Stand-in for the room client library's listener (obfuscated name b.a.a.b.d_2): a(f) a response to a request,
// a(c_2) an error, a(e) a notification from the room, d() connected, e() disconnected.
package b.a.a.b;

public interface d_2 {
	void a(f response);

	void a(c_2 error);

	void a(e notification);

	void d();

	void e();
}
