// Stand-in for the app's backend service (http://app.example:8006/client): the NetData actions
// (DES form), the Ion project actions, images, head images and the trial APKs, with all state in
// memory, seeded from stubs/server/data.json (read relative to the working directory).
// It listens where app.example resolves (the hosts file of -Djdk.net.hosts.file maps it to this
// machine). Tests call BackendServer.start(); the README says how to run it alone.
// (-Dbackend.apkDir=<dir> names where the built trial APKs are, default target/apks).
package backend;

import com.aldavan.finance.util.en.DES;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	static final String BASE = "http://app.example:8006/client";
	static final String[] MEDIA = {"wechat", "qq", "sina"};
	static final List<String> ION = Arrays.asList("getCondition", "getProjectList", "getProjectDetail",
			"getProjectDynamic", "getProjectComment");
	static final String MODIFIED = DateTimeFormatter.RFC_1123_DATE_TIME.format(
			Instant.ofEpochSecond(System.currentTimeMillis() / 1000).atZone(ZoneOffset.UTC));
	static final Map<String, String> codes = new HashMap<>();
	static final Map<String, byte[]> heads = new HashMap<>();
	static final Random rnd = new Random();
	static HttpServer server;
	static JsonObject db;

	/** A refused request: its message is the answer's error (404 for GET). */
	static class No extends RuntimeException {
		No(String m) {
			super(m);
		}
	}

	public static synchronized void start() {
		try {
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("app.example"), 8006), 0);
				server.createContext("/client", BackendServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r);
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			db = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), UTF_8))
					.getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		codes.clear();
		heads.clear();
		for (JsonElement e : arr(db, "users")) {
			JsonObject u = e.getAsJsonObject();
			balances(arr(u, "cash"), n(u, "money"), "type", "money");
			balances(arr(u, "points"), n(u, "integral"), "money", "integral");
		}
	}

	/** Walks back from the current balance so every seeded record shows the balance after it. */
	static void balances(JsonArray r, int b, String minusKey, String amount) {
		for (int i = r.size() - 1; i >= 0; i--) {
			JsonObject o = r.get(i).getAsJsonObject();
			o.addProperty("balance", b);
			boolean minus = minusKey.equals("type") ? n(o, "type") == 0 : n(o, "money") > 0;
			b += minus ? n(o, amount) : -n(o, amount);
		}
	}

	public static synchronized String outbox(String phone) {
		return codes.get(phone);
	}

	/** Closes the server, so that requests fail as with no network; start() opens it again. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("backend on " + BASE);
		Thread.currentThread().join();
	}

	static void handle(HttpExchange x) throws IOException {
		int code = 200;
		byte[] out;
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		try {
			synchronized (BackendServer.class) {
				out = "POST".equals(x.getRequestMethod()) ? post(x) : get(x);
			}
		} catch (No e) {
			code = 404;
			out = e.getMessage().getBytes(UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = e.toString().getBytes(UTF_8);
		}
		String range = x.getRequestHeaders().getFirst("Range");
		if (code == 200 && range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from > 0 && from < out.length) {
				x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (out.length - 1) + "/" + out.length);
				out = Arrays.copyOfRange(out, from, out.length);
				code = 206;
			}
		}
		x.getResponseHeaders().set("Last-Modified", MODIFIED);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	static byte[] get(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/client".length());
		String name = path.substring(path.lastIndexOf('/') + 1);
		String id = name.replaceAll("\\.[a-z]+$", "");
		java.nio.file.Path apk = Paths.get(System.getProperty("backend.apkDir", "target/apks"), name);
		if (path.equals("/outbox")) {
			return Objects.toString(codes.get(form(x.getRequestURI().getRawQuery()).get("phone")), "").getBytes(UTF_8);
		} else if (path.equals("/feedback")) {
			return db.get("feedback").toString().getBytes(UTF_8);
		} else if (path.startsWith("/img/")) {
			BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < 64 * 64; i++)
				im.setRGB(i % 64, i / 64, id.hashCode() & 0xffffff);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(im, "png", b);
			x.getResponseHeaders().set("Content-Type", "image/png");
			return b.toByteArray();
		} else if (path.startsWith("/head/") && heads.containsKey(id)) {
			x.getResponseHeaders().set("Content-Type", "image/png");
			return heads.get(id);
		} else if (path.startsWith("/apk/") && Files.exists(apk)) {
			x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			return Files.readAllBytes(apk);
		} else if (path.startsWith("/desc/") && project(id) != null) {
			x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			JsonObject p = project(id);
			return ("<html><head><title>" + s(p, "name") + "</title></head><body><p>" + s(p, "summary") + "</p></body></html>").getBytes(UTF_8);
		}
		throw new No("not found: " + path);
	}

	static byte[] post(HttpExchange x) throws IOException {
		byte[] body = x.getRequestBody().readAllBytes();
		String ct = Objects.toString(x.getRequestHeaders().getFirst("Content-Type"), "");
		Map<String, byte[]> parts = ct.startsWith("multipart/") ? multipart(body, ct.replaceAll(".*boundary=\"?([^\";]+).*", "$1")) : null;
		String s = new String(body, UTF_8);
		Map<String, String> f = parts != null ? Map.of("req", new String(parts.get("req"), UTF_8), "encrypt", new String(parts.getOrDefault("encrypt", new byte[0]), UTF_8))
				: s.startsWith("{") ? Map.of("req", s) : form(s);
		boolean enc = "1".equals(f.get("encrypt"));
		String req = enc ? new String(DES.decryptDES(Base64.getMimeDecoder().decode(f.get("req"))), UTF_8) : f.get("req");
		JsonObject q = new JsonParser().parse(req).getAsJsonObject();
		String action = s(q, "action");
		JsonObject a = new JsonObject();
		if (ION.contains(action)) {
			try {
				JsonElement data = ion(action, q);
				a.addProperty("status", 1);
				a.addProperty("msg", "");
				a.add("data", data);
			} catch (No e) {
				a.addProperty("status", 0);
				a.addProperty("msg", e.getMessage());
			}
			return a.toString().getBytes(UTF_8);
		}
		try {
			JsonElement data = net(action, q, parts);
			a.addProperty("error", "");
			a.add("data", data);
		} catch (No e) {
			a.addProperty("error", e.getMessage());
			a.add("data", new JsonObject());
		}
		byte[] out = a.toString().getBytes(UTF_8);
		return enc ? Base64.getEncoder().encode(DES.encryptDES(out)) : out;
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		for (String kv : Objects.toString(s, "").split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> m = new HashMap<>();
		for (String p : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
			int i = p.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(p);
			if (i >= 0 && name.find() && name.start() < i)
				m.put(name.group(1), p.substring(i + 4, p.length() - 2).getBytes(ISO_8859_1));
		}
		return m;
	}

	static JsonElement net(String action, JsonObject q, Map<String, byte[]> parts) {
		JsonObject u = find("uid", s(q, "uid")), d = new JsonObject();
		switch (action) {
		case "register": {
			u = find("imei", s(q, "imei"));
			if (u == null)
				u = find("androidId", s(q, "androidId"));
			int reg = u == null ? 0 : u.has("phone") ? 2 : 1;
			if (u == null) {
				int max = 10000;
				for (JsonElement e : arr(db, "users"))
					max = Math.max(max, n(e.getAsJsonObject(), "uid"));
				u = new JsonObject();
				u.addProperty("uid", String.valueOf(max + 1));
				u.addProperty("imei", s(q, "imei"));
				u.addProperty("androidId", s(q, "androidId"));
				arr(db, "users").add(u);
			}
			JsonObject p = profile(u);
			p.addProperty("IsRegister", reg);
			return p;
		}
		case "login": {
			if (n(q, "type") == 1) {
				u = find("phone", s(q, "phone"));
				if (u == null)
					throw new No("用户不存在");
				if (!Objects.equals(s(u, "password"), s(q, "password")))
					throw new No("密码错误");
			} else {
				String key = MEDIA[n(q, "type") - 2] + "Id";
				JsonObject bound = find(key, s(q, "aid"));
				if (bound != null)
					u = bound;
				else if (u != null)
					u.addProperty(key, s(q, "aid"));
				need(u);
			}
			return profile(u);
		}
		case "sendYZM": {
			JsonObject owner = find("phone", s(q, "phone"));
			if (n(q, "smsType") == 1 && owner != null && owner != u)
				throw new No("该手机号已被绑定");
			if (n(q, "smsType") == 2 && owner == null)
				throw new No("该手机号未注册");
			codes.put(s(q, "phone"), String.format("%06d", rnd.nextInt(1000000)));
			return d;
		}
		case "complete": {
			need(u);
			if (q.has("phone")) {
				checkCode(q);
				JsonObject owner = find("phone", s(q, "phone"));
				if (owner != null && owner != u)
					throw new No("该手机号已被绑定");
				u.addProperty("phone", s(q, "phone"));
				u.addProperty("password", s(q, "password"));
			}
			for (String k : new String[] {"nickName", "name", "alipay"})
				if (q.has(k))
					u.addProperty(k, s(q, k));
			for (String k : MEDIA)
				if (q.has(k)) {
					JsonElement e = q.get(k);
					JsonObject m = e.isJsonObject() ? e.getAsJsonObject() : new JsonParser().parse(e.getAsString()).getAsJsonObject();
					u.addProperty(k, s(m, "nickName"));
					u.addProperty(k + "Id", s(m, "unionid"));
				}
			return profile(u);
		}
		case "findPassword": {
			JsonObject owner = find("phone", s(q, "phone"));
			if (owner == null)
				throw new No("该手机号未注册");
			checkCode(q);
			owner.addProperty("password", s(q, "newPassword"));
			return d;
		}
		case "updatePassword":
			need(u);
			if (!Objects.equals(s(u, "password"), s(q, "password")))
				throw new No("原密码错误");
			u.addProperty("password", s(q, "newPassword"));
			return d;
		case "getShare":
			return db.get("share");
		case "feedback":
			arr(db, "feedback").add(q);
			return d;
		case "getMyTaskAllStateCount": {
			need(u);
			d.addProperty("money", n(u, "money"));
			d.addProperty("integral", n(u, "integral"));
			d.addProperty("apprentice", invitees(u).size());
			d.addProperty("message", n(u, "message"));
			int[] count = new int[7];
			JsonArray tasks = new JsonArray();
			for (Map.Entry<String, JsonElement> e : obj(u, "tasks").entrySet()) {
				int st = e.getValue().getAsInt();
				if (st >= 3 && st <= 6)
					count[st]++;
				JsonObject t = new JsonObject();
				t.addProperty("tid", e.getKey());
				t.addProperty("taskState", st);
				tasks.add(t);
			}
			for (int i = 3; i <= 6; i++)
				d.addProperty("taskState" + i, count[i]);
			d.add("tasks", tasks);
			return d;
		}
		case "getMyMoneyToAlipay":
			need(u);
			if (n(q, "money") < 1000)
				throw new No("提现金额不能少于10元");
			if (n(q, "money") > n(u, "money"))
				throw new No("余额不足");
			cash(u, "提现到支付宝", 0, n(q, "money"));
			return d;
		case "getExchangeIntegral": {
			need(u);
			int i = n(q, "integral"), m = i * n(obj(db, "rate"), "money") / n(obj(db, "rate"), "integral");
			if (i <= 0 || i > n(u, "integral"))
				throw new No("积分不足");
			points(u, "积分兑换现金", m, i);
			cash(u, "积分兑换", 1, m);
			return d;
		}
		case "getMoneyORIntegralRecord": {
			need(u);
			int type = n(q, "type");
			JsonArray all = type == 0 ? arr(u, "points") : type == 1 ? arr(u, "cash") : invitees(u);
			if (type == 0)
				d.addProperty("sumIntegral", n(u, "integral"));
			else if (type == 1) {
				int rank = 1;
				for (JsonElement e : arr(db, "users"))
					rank += n(e.getAsJsonObject(), "money") > n(u, "money") ? 1 : 0;
				d.addProperty("sumMoney", n(u, "money"));
				d.addProperty("rank", rank);
			} else
				d.addProperty("sumPeoper", all.size());
			d.add("record", page(all, n(q, "page"), n(db, "pageSize"), true));
			return d;
		}
		case "taskList": {
			need(u);
			if (n(q, "type") == 2)
				return taskOut(obj(db, "guide"), u);
			JsonArray all = new JsonArray();
			for (JsonElement e : arr(db, "tasks")) {
				JsonObject t = taskOut(e.getAsJsonObject(), u);
				if (n(q, "type") == 1 && n(t, "recommend") != 1)
					continue;
				if (n(q, "isMy") == 1 && (!t.has("taskState") || n(q, "taskState") != 7 && n(t, "taskState") != n(q, "taskState")))
					continue;
				all.add(t);
			}
			int size = n(db, "pageSize");
			d.add("tasks", page(all, n(q, "page"), size, false));
			d.addProperty("page", n(q, "page"));
			d.addProperty("totalPage", Math.max(1, (all.size() + size - 1) / size));
			return d;
		}
		case "taskDetail":
			need(u);
			return taskOut(task(s(q, "tid")), u);
		case "updateTask": {
			need(u);
			String tid = s(task(s(q, "tid")), "tid");
			JsonObject st = obj(u, "tasks");
			st.addProperty(tid, Math.max(st.has(tid) ? n(st, tid) : -100, n(q, "newTaskState")));
			return d;
		}
		case "updateSubTask": {
			need(u);
			JsonObject t = task(s(q, "tid")), subs = obj(u, "subs");
			String sid = s(q, "sid"), tid = s(t, "tid");
			subs.addProperty(sid, Math.max(subs.has(sid) ? n(subs, sid) : -1, n(q, "state")));
			boolean done = true;
			for (JsonElement e : arr(t, "subtasks"))
				done &= subs.has(s(e.getAsJsonObject(), "sid")) && n(subs, s(e.getAsJsonObject(), "sid")) >= 2;
			if (done && !obj(u, "paid").has(tid)) {
				obj(u, "paid").addProperty(tid, 1);
				obj(u, "tasks").addProperty(tid, t.has("doneState") ? n(t, "doneState") : 5);
				if (n(t, "money") > 0)
					cash(u, "完成任务:" + s(t, "title"), 1, n(t, "money"));
				if (n(t, "integral") > 0)
					points(u, "完成任务:" + s(t, "title"), 0, n(t, "integral"));
			}
			return d;
		}
		case "checkGetInvitationORNewTask":
			need(u);
			d.addProperty("isGet", u.has("gift") ? 1 : 0);
			d.add("reward", db.get("reward"));
			return d;
		case "invitation":
			need(u);
			if (u.has("gift"))
				throw new No("已经领取过了");
			u.addProperty("gift", 1);
			if (n(q, "isMoneyORIntegral") == 1)
				cash(u, "新手红包", 1, n(q, "moneyORIntegral"));
			else
				points(u, "新手积分", 0, n(q, "moneyORIntegral"));
			return d;
		case "updateHeadImg":
			need(u);
			if (parts == null || !parts.containsKey("imgs"))
				throw new No("没有图片");
			heads.put(s(u, "uid"), parts.get("imgs"));
			u.addProperty("headImgUrl", BASE + "/head/" + s(u, "uid") + ".png");
			return profile(u);
		}
		throw new No("未知请求: " + action);
	}

	static JsonElement ion(String action, JsonObject q) {
		if (action.equals("getCondition"))
			return db.get("condition");
		if (action.equals("getProjectList")) {
			String c = s(q, "category"), pid = s(q, "process"), sort = s(q, "sort");
			String all = null, today = LocalDate.now().toString();
			for (JsonElement e : arr(obj(db, "condition"), "catagory"))
				if ("全部".equals(s(e.getAsJsonObject(), "name")))
					all = s(e.getAsJsonObject(), "categoryId");
			List<JsonObject> l = new ArrayList<>();
			for (JsonElement e : arr(db, "projects")) {
				JsonObject p = e.getAsJsonObject();
				boolean soon = s(p, "begin").compareTo(today) > 0, success = progress(p) >= 100;
				if ((c == null || c.isEmpty() || c.equals(all) || c.equals(s(p, "categoryId")))
						&& (pid == null || pid.isEmpty() || pid.equals("1") || pid.equals("2") && !soon && !success
								|| pid.equals("3") && success || pid.equals("4") && soon))
					l.add(p);
			}
			int sid = sort == null || sort.isEmpty() ? 1 : Integer.parseInt(sort);
			String key = new String[] {"", "", "begin", "targetMoney", "supportCount", "supportMoney"}[sid];
			if (sid == 2)
				l.sort((a, b) -> s(b, key).compareTo(s(a, key)));
			else if (sid > 2)
				l.sort((a, b) -> Double.compare(b.get(key).getAsDouble(), a.get(key).getAsDouble()));
			JsonArray rows = new JsonArray();
			for (JsonObject p : l)
				rows.add(row(p));
			return page(rows, n(q, "pageNo"), n(db, "projectPageSize"), false);
		}
		JsonObject p = project(s(q, "projectId"));
		if (p == null)
			throw new No("项目不存在");
		if (action.equals("getProjectDynamic"))
			return page(arr(p, "news"), n(q, "pageNo"), n(db, "projectPageSize"), false);
		if (action.equals("getProjectComment"))
			return page(arr(p, "comments"), n(q, "pageNo"), n(db, "projectPageSize"), false);
		JsonObject o = row(p);
		for (String k : new String[] {"summary", "supportMoney", "targetMoney", "owner", "projectImages", "repays"})
			o.add(k, p.get(k));
		o.addProperty("descUrl", BASE + "/desc/" + s(p, "projectID") + ".html");
		List<JsonObject> others = new ArrayList<>();
		for (JsonElement e : arr(db, "projects"))
			if (e != p)
				others.add(e.getAsJsonObject());
		others.sort((a, b) -> Boolean.compare(!s(a, "categoryId").equals(s(p, "categoryId")), !s(b, "categoryId").equals(s(p, "categoryId"))));
		JsonArray like = new JsonArray();
		for (JsonObject y : others.subList(0, Math.min(3, others.size())))
			like.add(row(y));
		o.add("youlike", like);
		return o;
	}

	static int progress(JsonObject p) {
		return (int) (p.get("supportMoney").getAsDouble() * 100 / p.get("targetMoney").getAsDouble());
	}

	/** The fields of a project-list row. */
	static JsonObject row(JsonObject p) {
		JsonObject o = new JsonObject();
		for (String k : new String[] {"projectID", "name", "imageUrl", "dayLeft", "from", "tag"})
			o.add(k, p.get(k));
		o.addProperty("progress", progress(p));
		for (JsonElement e : arr(obj(db, "condition"), "catagory"))
			if (s(p, "categoryId").equals(s(e.getAsJsonObject(), "categoryId")))
				o.addProperty("category", s(e.getAsJsonObject(), "name"));
		return o;
	}

	static JsonObject project(String id) {
		for (JsonElement e : arr(db, "projects"))
			if (Objects.equals(id, s(e.getAsJsonObject(), "projectID")))
				return e.getAsJsonObject();
		return null;
	}

	static JsonObject task(String tid) {
		for (JsonElement e : arr(db, "tasks"))
			if (Objects.equals(tid, s(e.getAsJsonObject(), "tid")))
				return e.getAsJsonObject();
		if (Objects.equals(tid, s(obj(db, "guide"), "tid")))
			return obj(db, "guide");
		throw new No("任务不存在");
	}

	/** The task with this user's task and subtask states merged in (absent where never set). */
	static JsonObject taskOut(JsonObject t, JsonObject u) {
		JsonObject o = copy(t), st = obj(u, "tasks"), ss = obj(u, "subs");
		JsonArray subs = new JsonArray();
		if (st.has(s(t, "tid")))
			o.add("taskState", st.get(s(t, "tid")));
		for (JsonElement e : arr(t, "subtasks")) {
			JsonObject sub = copy(e.getAsJsonObject());
			if (ss.has(s(sub, "sid")))
				sub.add("state", ss.get(s(sub, "sid")));
			subs.add(sub);
		}
		o.add("subtasks", subs);
		return o;
	}

	static JsonArray invitees(JsonObject u) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonElement e : arr(db, "users"))
			if (s(u, "uid").equals(s(e.getAsJsonObject(), "inviter")))
				l.add(e.getAsJsonObject());
		l.sort((a, b) -> s(a, "invTime").compareTo(s(b, "invTime")));
		JsonArray r = new JsonArray();
		for (JsonObject i : l) {
			JsonObject o = new JsonObject();
			o.add("nickName", i.get("nickName"));
			o.addProperty("money", n(i, "invMoney"));
			o.addProperty("uid", s(i, "uid"));
			o.addProperty("invCreateTime", s(i, "invTime"));
			r.add(o);
		}
		return r;
	}

	/** The user's profile; IsRegister 2 with a phone, else 1 (register sets its own). */
	static JsonObject profile(JsonObject u) {
		JsonObject p = new JsonObject();
		for (String k : new String[] {"uid", "phone", "nickName", "alipay", "wechat", "qq", "sina", "headImgUrl"})
			if (s(u, k) != null)
				p.addProperty(k, s(u, k));
		p.addProperty("IsRegister", u.has("phone") ? 2 : 1);
		return p;
	}

	static void checkCode(JsonObject q) {
		if (s(q, "yzm") == null || !s(q, "yzm").equals(codes.get(s(q, "phone"))))
			throw new No("验证码错误");
	}

	/** Adds a cash record; type 0 takes money out, type 1 puts it in. */
	static void cash(JsonObject u, String remark, int type, int money) {
		u.addProperty("money", n(u, "money") + (type == 0 ? -money : money));
		JsonObject r = new JsonObject();
		r.addProperty("remark", remark);
		r.addProperty("type", type);
		r.addProperty("money", money);
		r.addProperty("balance", n(u, "money"));
		r.addProperty("createTime", now());
		arr(u, "cash").add(r);
	}

	/** Adds a points record; money > 0 means the points were turned into that much cash. */
	static void points(JsonObject u, String remark, int money, int integral) {
		u.addProperty("integral", n(u, "integral") + (money > 0 ? -integral : integral));
		JsonObject r = new JsonObject();
		r.addProperty("remark", remark);
		r.addProperty("money", money);
		r.addProperty("integral", integral);
		r.addProperty("balance", n(u, "integral"));
		r.addProperty("createTime", now());
		arr(u, "points").add(r);
	}

	/** Page p (from 1) of the list, newest (last) first when reversed. */
	static JsonArray page(JsonArray all, int p, int size, boolean reversed) {
		JsonArray r = new JsonArray();
		for (int i = Math.max(0, (p - 1) * size); i < p * size && i < all.size(); i++)
			r.add(all.get(reversed ? all.size() - 1 - i : i));
		return r;
	}

	static void need(JsonObject u) {
		if (u == null)
			throw new No("用户不存在");
	}

	static JsonObject find(String key, String value) {
		for (JsonElement e : arr(db, "users"))
			if (value != null && value.equals(s(e.getAsJsonObject(), key)))
				return e.getAsJsonObject();
		return null;
	}

	static JsonObject copy(JsonObject o) {
		JsonObject c = new JsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			c.add(e.getKey(), e.getValue());
		return c;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String s(JsonObject o, String k) {
		return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
	}

	static int n(JsonObject o, String k) {
		return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0;
	}

	static JsonObject obj(JsonObject o, String k) {
		if (!o.has(k))
			o.add(k, new JsonObject());
		return o.getAsJsonObject(k);
	}

	static JsonArray arr(JsonObject o, String k) {
		if (!o.has(k))
			o.add(k, new JsonArray());
		return o.getAsJsonArray(k);
	}
}
