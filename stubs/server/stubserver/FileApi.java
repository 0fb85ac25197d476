// Replacement server (a stand-in): file upload and download. An upload is kept in memory and served back by GET
// under the absolute URL the upload answered (http://127.0.0.1:PORT/files/NNNNNN/<the file's own name>).
//   POST Home/UploadFile     multipart (any field name; the first file part) or a raw body with ?name=  -> URL as text
//   POST Home/HeadImgAndroid multipart avatar                                                       -> {options: URL}
//   GET  files/NNNNNN/<name>                                                                         -> the bytes
package stubserver;

import java.net.URLConnection;

import stubserver.StubServer.Request;

public final class FileApi {

	private FileApi() {
	}

	/** Saves the request's first file part (or its raw body); returns the URL, or "" when nothing came. */
	public static String save(StubServer s, Request r) {
		StubServer.Part p = r.firstFile();
		if (p != null) {
			return s.saveFile(p.fileName, p.data);
		}
		if (r.files.isEmpty() && r.form.isEmpty() && r.body.length > 0) {
			return s.saveFile(r.param("name"), r.body);
		}
		return "";
	}

	public static void register(final StubServer s) {
		s.route("Home/UploadFile", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return save(s, r);
			}
		});
		s.route("Home/HeadImgAndroid", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				String url = save(s, r);
				return StubServer.json("flag", !url.isEmpty(), "options", url);
			}
		});
		s.route("files/*", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				StubServer.Part p = s.savedFile(r.path);
				if (p == null) {
					return new StubServer.Reply(404, "text/plain", new byte[0]);
				}
				String type = URLConnection.guessContentTypeFromName(r.path);
				return new StubServer.Reply(200, type == null ? "application/octet-stream" : type, p.data);
			}
		});
	}
}
