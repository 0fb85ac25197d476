// Replacement server (a stand-in): the work area. Work logs, service experiences and planning reports are three
// parallel modules, each with its own endpoints and table (worklogs, workexperiences, planningreports); attendance
// (sign-in position from table work_clock, records in attendance); the policy / "other stone" news pages
// (work_nodes, work_news); cadre mien (work_mien). The work tab's notice line reads NoticeApi's Home/NoticeReadList.
// Seeded from stubs/server/seed-work.json; "{base}" in stored URLs becomes the server's base URL.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubserver.StubServer.Request;

public final class WorkApi {

	private WorkApi() {
	}

	public static void register(final StubServer s) {
		final Store st = s.store;

		module(s, "worklogs", "WorkLog/DoWorkLog", "WorkLog/EditWorkLog", "WorkLog/GetWorkLogList",
				"WorkLog/GetWorkLogAllList", "WorkLog/GetWorkLogInfo");
		module(s, "workexperiences", "WorkExperience/DoWorkExperience", "WorkExperience/EditWorkExperience",
				"WorkExperience/GetWorkExperienceList", "WorkExperience/GetWorkExperienceAllList",
				"WorkExperience/GetWorkExperienceInfo");
		module(s, "planningreports", "PlanningReport/DoPlanningReport", "PlanningReport/EditPlanningReport",
				"PlanningReport/GetPlanningReportList", null, "PlanningReport/GetPlanningReportInfo");

		// recommendations received by the user's items, per module
		s.route("WorkLog/GetWorkLogPoint", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				String uid = r.param("uid").trim();
				return StubServer.json("WorkLogPoint", points(st, "worklogs", uid),
						"WorkExperiencePoint", points(st, "workexperiences", uid),
						"PlanningReportPoint", points(st, "planningreports", uid));
			}
		});

		// ---- attendance ----
		s.route("AttendanceInfo/AttendanceOpen", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONObject c = clock(st);
				return c.optBoolean("open", true) ? StubServer.json("code", 0, "msg", "")
						: StubServer.json("code", 1, "msg", c.optString("msg", "考勤未开放"));
			}
		});
		s.route("AttendanceInfo/ClockPosition", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				if (st.user(r.param("uid")) == null) {
					return StubServer.json("code", 1, "msg", "用户不存在");
				}
				JSONObject c = clock(st);
				return StubServer.json("code", 0, "range", c.optInt("range"), "addrlat", c.optDouble("addrlat"),
						"addrlng", c.optDouble("addrlng"), "address", c.optString("address"));
			}
		});
		s.route("AttendanceInfo/DoAttendanceInfo", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				int type = r.intParam("type", -1);
				String remarks = r.param("remarks").trim();
				if (u == null) {
					return StubServer.json("code", 1, "msg", "用户不存在");
				}
				if (type != 0 && type != 1 && type != 2 && type != 5) {
					return StubServer.json("code", 1, "msg", "考勤类型错误");
				}
				if ((type == 1 || type == 2) && remarks.isEmpty()) {
					return StubServer.json("code", 1, "msg", "备注内容不能为空");
				}
				double lat, lng;
				try {
					lat = Double.parseDouble(r.param("lat").trim());
					lng = Double.parseDouble(r.param("lng").trim());
				} catch (NumberFormatException e) {
					return StubServer.json("code", 1, "msg", "未获取到位置");
				}
				st.table("attendance").add(StubServer.json("id", st.nextId("attendance"), "uid", u.uid(), "type", type,
						"lat", lat, "lng", lng, "address", r.param("address"), "remarks", remarks, "date", Store.now()));
				String msg = type == 0 ? "打卡成功" : type == 5 ? "外勤打卡成功" : type == 1 ? "请假已提交" : "出差已提交";
				return StubServer.json("code", 0, "msg", msg);
			}
		});
		s.route("AttendanceInfo/GetAttendanceInfoList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				String uid = r.param("uid").trim();
				int type = r.intParam("type", 0);
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject a : st.table("attendance")) {
					int t = a.optInt("type");
					// the sign-in tab lists in-range and out-of-range sign-ins
					if (uid.equals(a.optString("uid")) && (t == type || (type == 0 && t == 5))) {
						rows.add(a);
					}
				}
				sortNewest(rows, "date");
				JSONArray list = new JSONArray();
				int page = Math.max(1, r.intParam("page", 1)), size = Math.max(1, r.intParam("size", 20));
				for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
					JSONObject a = rows.get(i);
					list.put(StubServer.json("ID", a.optString("id"), "Address", a.optString("address"),
							"InsertDate", a.optString("date"), "Lat", a.optDouble("lat"), "Lng", a.optDouble("lng"),
							"AttendanceType", a.optInt("type"), "Remarks", a.optString("remarks")));
				}
				return StubServer.json("PageIndex", page, "TotalItem", rows.size(), "list", list);
			}
		});

		// ---- policy / other-stone news ----
		s.route("AttendanceInfo/appIndexNode", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONArray data = new JSONArray();
				for (JSONObject n : st.table("work_nodes")) {
					data.put(StubServer.json("name", n.optString("name"), "nodeId", n.optString("nodeId")));
				}
				return StubServer.json("code", 200, "data", data);
			}
		});
		s.route("AttendanceInfo/queryChildrenNodesOrInfosOfNode", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject n : st.table("work_news")) {
					if (n.optString("nodeId").equals(r.param("nodeId").trim())) {
						rows.add(n);
					}
				}
				sortNewest(rows, "publishDate");
				JSONArray data = new JSONArray();
				int page = Math.max(1, r.intParam("page", 1)), size = 10;
				for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
					data.put(news(rows.get(i)));
				}
				return StubServer.json("code", 200, "totalCount", rows.size(), "data", data);
			}
		});
		s.route("AttendanceInfo/queryInfoByInfoId", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				for (JSONObject n : st.table("work_news")) {
					if (n.optString("infoId").equals(r.param("infoId").trim())) {
						return StubServer.json("code", 200, "data", news(n));
					}
				}
				return StubServer.json("code", 404, "data", null);
			}
		});

		// ---- cadre mien ----
		s.route("Mien/GetMienAllList", new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				List<JSONObject> rows = new ArrayList<JSONObject>(st.table("work_mien"));
				sortNewest(rows, "date");
				JSONArray list = new JSONArray();
				int page = Math.max(1, r.intParam("page", 1)), size = Math.max(1, r.intParam("size", 10));
				for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
					JSONObject m = rows.get(i);
					list.put(StubServer.json("ID", m.optString("id"), "Title", m.optString("title"),
							"Content", m.optString("content"), "SubmitDate", m.optString("date"),
							"Urls", m.optString("urls").replace("{base}", s.baseUrl()),
							"AdminID", m.optString("adminId"), "AdminName", m.optString("adminName"),
							"AdminAreaName", m.optString("areaName")));
				}
				return StubServer.json("PageIndex", page, "TotalItem", rows.size(), "list", list);
			}
		});
		// the seeded pictures: a plain PNG whose colour follows the name
		s.route("workimg/*", new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				return new StubServer.Reply(200, "image/png", png(r.path.hashCode() & 0xffffff, 320, 200));
			}
		});
	}

	/** Save, edit, own list, everyone's list (when the app reads one) and one item of a module. */
	private static void module(final StubServer s, final String table, String doPath, String editPath,
			String listPath, String allPath, String infoPath) {
		final Store st = s.store;
		s.route(doPath, new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				Store.User u = st.user(r.param("uid"));
				if (u == null) {
					return StubServer.json("code", 1, "msg", "用户不存在");
				}
				String bad = check(r);
				boolean recommend = "1".equals(r.param("search_MyRecommend").trim());
				if (bad == null && recommend && r.param("content").trim().length() < 400) {
					bad = "自荐内容要求大于400字";
				}
				if (bad == null && recommend && files(r.param("url")) < 2) {
					bad = "自荐附件要求大于2个";
				}
				if (bad != null) {
					return StubServer.json("code", 1, "msg", bad);
				}
				st.table(table).add(StubServer.json("id", st.nextId(table), "uid", u.uid(), "title", r.param("title").trim(),
						"content", r.param("content").trim(), "subdate", r.param("subdate").trim(), "urls", r.param("url").trim(),
						"ocid", r.param("ocid").trim(), "icid", r.param("icid").trim(), "point", 0, "recommend", recommend ? 1 : 0));
				return StubServer.json("code", 0, "msg", "提交成功");
			}
		});
		s.route(editPath, new StubServer.Handler() {
			@Override
			public Object handle(Request r) throws Exception {
				JSONObject row = st.find(table, r.param("id").trim());
				if (row == null || !row.optString("uid").equals(r.param("uid").trim())) {
					return StubServer.json("code", 1, "msg", "记录不存在");
				}
				String bad = check(r);
				if (bad != null) {
					return StubServer.json("code", 1, "msg", bad);
				}
				row.put("title", r.param("title").trim());
				row.put("content", r.param("content").trim());
				row.put("subdate", r.param("subdate").trim());
				row.put("urls", r.param("url").trim());
				return StubServer.json("code", 0, "msg", "修改成功");
			}
		});
		s.route(listPath, new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				return page(s, table, r, r.param("uid").trim());
			}
		});
		if (allPath != null) {
			s.route(allPath, new StubServer.Handler() {
				@Override
				public Object handle(Request r) {
					return page(s, table, r, null);
				}
			});
		}
		s.route(infoPath, new StubServer.Handler() {
			@Override
			public Object handle(Request r) {
				JSONObject row = st.find(table, r.param("id").trim());
				return row == null ? "" : item(s, row);
			}
		});
	}

	/** The message for a form a module can't take, or null. */
	private static String check(Request r) {
		if (r.param("title").trim().isEmpty()) {
			return "请输入标题";
		}
		if (r.param("content").trim().isEmpty()) {
			return "请输入内容";
		}
		if (files(r.param("url")) > 9) {
			return "附件最多9个";
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
			f.setLenient(false);
			f.parse(r.param("subdate").trim());
		} catch (Exception e) {
			return "日期格式错误";
		}
		return null;
	}

	private static int files(String urls) {
		int n = 0;
		for (String u : urls.split(",")) {
			n += u.trim().isEmpty() ? 0 : 1;
		}
		return n;
	}

	private static JSONObject page(StubServer s, String table, Request r, String uid) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : s.store.table(table)) {
			if (uid == null || uid.equals(row.optString("uid"))) {
				rows.add(row);
			}
		}
		sortNewest(rows, "subdate");
		int page = Math.max(1, r.intParam("page", 1)), size = Math.max(1, r.intParam("size", 20));
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) {
			list.put(item(s, rows.get(i)));
		}
		return StubServer.json("PageIndex", page, "TotalItem", rows.size(), "list", list);
	}

	private static JSONObject item(StubServer s, JSONObject row) {
		Store.User u = s.store.user(row.optString("uid"));
		return StubServer.json("ID", row.optString("id"), "Title", row.optString("title"),
				"Content", row.optString("content"), "SubmitDate", row.optString("subdate"),
				"InCompanyID", row.optString("icid"), "InCompanyName", companyName(s.store, row.optString("icid")),
				"OutCompanyID", row.optString("ocid"), "OutCompanyName", companyName(s.store, row.optString("ocid")),
				"Urls", row.optString("urls").replace("{base}", s.baseUrl()), "UserID", row.optString("uid"),
				"UserName", u == null ? "" : u.nickName, "Point", row.optInt("point"),
				"MyRecommend", row.optInt("recommend"));
	}

	/** A company's name from the users who belong to it. */
	private static String companyName(Store st, String id) {
		for (Store.User u : st.users.values()) {
			if (!id.isEmpty() && id.equals(u.pcid)) {
				return u.pcUnitName;
			}
			if (!id.isEmpty() && id.equals(u.pzid)) {
				return u.pzUnitName;
			}
		}
		return "";
	}

	private static int points(Store st, String table, String uid) {
		int n = 0;
		for (JSONObject row : st.table(table)) {
			n += uid.equals(row.optString("uid")) ? row.optInt("point") : 0;
		}
		return n;
	}

	private static JSONObject clock(Store st) {
		List<JSONObject> t = st.table("work_clock");
		return t.isEmpty() ? new JSONObject() : t.get(0);
	}

	private static JSONObject news(JSONObject n) {
		return StubServer.json("infoId", n.optString("infoId"), "title", n.optString("title"),
				"text", n.optString("text"), "publishDate", n.optString("publishDate"));
	}

	/** Newest first by a "yyyy-MM-dd HH:mm:ss" field, then by id. */
	private static void sortNewest(List<JSONObject> rows, final String field) {
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				int c = b.optString(field).compareTo(a.optString(field));
				return c != 0 ? c : b.optInt("id") - a.optInt("id");
			}
		});
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int rgb, int w, int h) throws Exception {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < h; y++) {
			z.write(0);
			for (int x = 0; x < w; x++) {
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(ihdr);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(d, "IHDR", ihdr.toByteArray());
		chunk(d, "IDAT", raw.toByteArray());
		chunk(d, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream d, String type, byte[] data) throws Exception {
		byte[] t = type.getBytes("ISO-8859-1");
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
