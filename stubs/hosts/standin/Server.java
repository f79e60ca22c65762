/*
 * Stand-in for the app's HTTP server, which can't be had here: a small working replacement with
 * its state in memory, on a loopback port, for every call that the app makes (paths after
 * /index.php). It stands in for the SMS gateway too: the codes it sends are printed on its console.
 * Tests and the start run it in-process; main() runs it alone:
 *   java -cp <test classpath> standin.Server [port]
 * The app reaches it through HttpUtils' "app.server" setting.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Server {
	/** An account: its password, its baby, its records by time and what else it sent. */
	public static class User {
		public final long id;
		public final String phone;
		public String password;
		public boolean member;
		public String phoneUuid = "";
		public final long created = System.currentTimeMillis() / 1000;
		public int loginTimes = 0;
		public final String token;
		public final Map<String, String> baby = new HashMap<String, String>();
		public final TreeMap<Long, JsonObject> records = new TreeMap<Long, JsonObject>();

		/** Keeps a record as the app uploads it: its time (seconds since 1970) and values. */
		public void keepRecord(long utc, int temperature, int steps, int calorie) {
			JsonObject r = new JsonObject();
			r.addProperty("datausertime", utc);
			r.addProperty("datatemperature", temperature);
			r.addProperty("datastep", steps);
			r.addProperty("datacalorie", calorie);
			r.addProperty("datasleep", 255);
			r.addProperty("datautral", 0);
			records.put(utc, r);
		}

		User(long id, String phone, String password, String token) {
			this.id = id;
			this.phone = phone;
			this.password = password;
			this.token = token;
			for (String f : new String[] { "babyname", "babypic", "babygender", "babyheight", "babyweight", "babybirth", "babyedittime" }) {
				baby.put(f, "");
			}
		}
	}

	public final Map<String, User> users = new HashMap<String, User>();
	public final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	public final List<String> feedback = new ArrayList<String>();
	public final List<Map<String, String>> pushTokens = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> resets = new ArrayList<Map<String, String>>();
	/** The app's newest version, for the update check. */
	public int appVersionCode = Integer.getInteger("standin.app.versioncode", 1);
	public String appVersionName = System.getProperty("standin.app.versionname", "1.0");
	public String appNotes = System.getProperty("standin.app.notes", "");
	/** The folder of firmware images, each named by its version: 3.bin. */
	public File firmware = new File(System.getProperty("standin.firmware", "stubs/hosts/firmware"));
	/** Where the SMS codes are printed. */
	public PrintStream console = System.out;

	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, User> sessions = new HashMap<String, User>();
	final SecureRandom random = new SecureRandom();
	HttpServer http;
	long nextId = 1000;

	public static Server start(int port) throws IOException {
		Server s = new Server();
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		String member = System.getProperty("standin.member");
		if (member != null) {
			s.addMember(member.split(":")[0], member.split(":")[1]);
		}
		return s;
	}

	public static void main(String[] args) throws IOException {
		Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.console.println("The stand-in server runs at " + s.url());
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized User addUser(String phone, String password) {
		User u = new User(nextId++, phone, password, "token" + Long.toHexString(random.nextLong()));
		users.put(phone, u);
		return u;
	}

	public synchronized User addMember(String phone, String password) {
		User u = addUser(phone, password);
		u.member = true;
		return u;
	}

	/** How many sessions the user has open. */
	public synchronized int sessionsOf(User u) {
		int n = 0;
		for (User s : sessions.values()) {
			n += s == u ? 1 : 0;
		}
		return n;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (pictures.containsKey(path)) {
				send(ex, "image/jpeg", pictures.get(path));
				return;
			}
			Map<String, String> in = form(ex);
			User user = sessions.get(cookie(ex));
			JsonObject out = answer(path.replaceFirst("^/index\\.php/", ""), in, user, ex);
			send(ex, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace(console);
			ex.sendResponseHeaders(500, -1);
			ex.close();
		}
	}

	JsonObject answer(String call, Map<String, String> in, User user, HttpExchange ex) {
		JsonObject out = new JsonObject();
		String phone = in.get("usercellphone");
		switch (call) {
		case "Loginapp/sendcode":
			return info(!isPhone(phone) ? "0" : users.containsKey(phone) ? "2" : sendCode("register", phone));
		case "Loginapp/userfindpasdsendcode":
			return info(!isPhone(phone) ? "0" : !users.containsKey(phone) ? "2" : sendCode("find", phone));
		case "Loginapp/testcodereg":
			return info(codeIs("register", phone, in.get("code")) ? "1" : "0");
		case "Loginapp/testcodefind":
			return info(codeIs("find", phone, in.get("code")) ? "1" : "0");
		case "Loginapp/userregister": {
			if (users.containsKey(phone)) {
				return info("2");
			}
			if (!codeIs("register", phone, in.get("code"))) {
				return info("3");
			}
			User u = addUser(phone, in.get("userpasd"));
			u.phoneUuid = in.get("phoneuuid");
			return open(ex, u);
		}
		case "Loginapp/userlogin":
		case "Loginapp/memberlogin": {
			User u = users.get(phone);
			boolean asMember = call.endsWith("memberlogin");
			if (u == null || u.member != asMember || !u.password.equals(in.get("userpasd"))) {
				return info("0");
			}
			u.phoneUuid = in.get("phoneuuid");
			return logIn(ex, u);
		}
		case "Loginapp/autologin": {
			User u = users.get(in.get("autocellphone"));
			if (u == null || !u.phoneUuid.equals(in.get("phoneuuid"))) {
				return info("0");
			}
			return logIn(ex, u);
		}
		case "Loginapp/userfindpasd": {
			User u = users.get(phone);
			if (u == null || !codeIs("find", phone, in.get("code"))) {
				return info("0");
			}
			u.password = in.get("newpasd");
			return info("1");
		}
		case "Loginapp/userlogout":
			sessions.remove(cookie(ex));
			return info("1");
		case "Fankuiapp/fankui":
			feedback.add(in.get("data"));
			return info("1");
		case "Tuisongapp/tokenidget":
			pushTokens.add(in);
			return info("1");
		case "Deviceapp/devicereset":
			resets.add(in);
			return info("1");
		case "Appupdate/latest": {
			out = info("1");
			JsonObject data = new JsonObject();
			data.addProperty("versioncode", appVersionCode);
			data.addProperty("versionname", appVersionName);
			data.addProperty("notes", appNotes);
			out.add("data", data);
			return out;
		}
		case "Gujianapp/update": {
			long newest = -1;
			for (File f : listImages()) {
				newest = Math.max(newest, Long.parseLong(f.getName().replace(".bin", "")));
			}
			if (newest < 0) {
				return info("0");
			}
			out = info("1");
			out.addProperty("data", Long.toString(newest));
			return out;
		}
		case "Gujianapp/download": {
			File image = new File(firmware, in.get("gjbanben") + ".bin");
			if (!image.isFile()) {
				return info("0");
			}
			out = info("1");
			JsonObject data = new JsonObject();
			try {
				data.addProperty("gjdata", Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath())));
			} catch (IOException e) {
				return info("0");
			}
			out.add("data", data);
			return out;
		}
		default:
			break;
		}
		if (user == null) {
			return info("0");
		}
		switch (call) {
		case "Userapp/userchangpasd":
			if (!user.password.equals(in.get("oldpasd"))) {
				return info("0");
			}
			user.password = in.get("newpasd1");
			return info("1");
		case "Babyapp/babyedit": {
			for (String f : user.baby.keySet()) {
				if (!f.equals("babypic") && in.containsKey(f)) {
					user.baby.put(f, in.get(f));
				}
			}
			String pic = in.get("babypic");
			if (pic != null && pic.startsWith("data:image/")) {
				byte[] jpg = Base64.getMimeDecoder().decode(pic.substring(pic.indexOf(',') + 1));
				String picPath = "/Uploads/baby/" + user.id + "_" + (pictures.size() + 1) + ".jpg";
				pictures.put(picPath, jpg);
				user.baby.put("babypic", picPath);
			}
			out = info("1");
			JsonObject data = new JsonObject();
			data.addProperty("babypic", user.baby.get("babypic"));
			out.add("data", data);
			return out;
		}
		case "Babyapp/babydetail":
			out = info("1");
			for (Map.Entry<String, String> f : user.baby.entrySet()) {
				out.addProperty(f.getKey(), f.getValue());
			}
			return out;
		case "Usernewsapp/databao": {
			JsonArray records = JsonParser.parseString(in.get("data").replace('~', '"')).getAsJsonArray();
			for (JsonElement r : records) {
				JsonObject o = r.getAsJsonObject();
				user.records.put(o.get("datausertime").getAsLong(), o);
			}
			return info("1");
		}
		case "Usernewsapp/download": {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(Long.parseLong(in.get("datatime")) * 1000);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			long start = day.getTimeInMillis() / 1000;
			JsonArray data = new JsonArray();
			for (JsonObject r : user.records.subMap(start, start + 86400).values()) {
				JsonObject o = new JsonObject();
				for (String f : new String[] { "datacalorie", "datasleep", "datastep", "datautral", "datatemperature", "datausertime" }) {
					o.addProperty(f, r.get(f).getAsString());
				}
				data.add(o);
			}
			out = info("1");
			out.add("data", data);
			return out;
		}
		default:
			return info("0");
		}
	}

	JsonObject userJson(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("id", u.id);
		o.addProperty("username", "");
		o.addProperty("usercreattime", u.created);
		o.addProperty("userpic", "");
		o.addProperty("usermail", "");
		o.addProperty("userlogintimes", u.loginTimes);
		o.addProperty("userlastloginip", "127.0.0.1");
		o.addProperty("usertoken", u.token);
		// the calorie totals of the last twelve months, this month first
		JsonArray year = new JsonArray();
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 12; i++) {
			long start = month.getTimeInMillis() / 1000;
			month.add(Calendar.MONTH, 1);
			long end = month.getTimeInMillis() / 1000;
			month.add(Calendar.MONTH, -2);
			long total = 0;
			for (JsonObject r : u.records.subMap(start, end).values()) {
				total += r.get("datacalorie").getAsLong();
			}
			JsonObject m = new JsonObject();
			m.addProperty("t", total);
			year.add(m);
		}
		o.add("dataforyear", year);
		return o;
	}

	File[] listImages() {
		File[] images = firmware.listFiles((dir, name) -> name.matches("\\d+\\.bin"));
		return images == null ? new File[0] : images;
	}

	static boolean isPhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	String sendCode(String purpose, String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(purpose + ":" + phone, code);
		console.println("SMS to " + phone + " (" + purpose + "): " + code);
		return "1";
	}

	boolean codeIs(String purpose, String phone, String code) {
		return code != null && code.equals(codes.get(purpose + ":" + phone));
	}

	/** Opens the user's session; the answer holds the user. */
	JsonObject open(HttpExchange ex, User u) {
		String id = Long.toHexString(random.nextLong());
		sessions.put(id, u);
		ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
		JsonObject out = info("1");
		JsonObject data = new JsonObject();
		data.add("user", userJson(u));
		out.add("data", data);
		return out;
	}

	/** Counts the user's login and opens a session; the answer holds the user and the baby. */
	JsonObject logIn(HttpExchange ex, User u) {
		u.loginTimes++;
		JsonObject out = open(ex, u);
		JsonObject baby = new JsonObject();
		for (Map.Entry<String, String> f : u.baby.entrySet()) {
			baby.addProperty(f.getKey(), f.getValue());
		}
		out.getAsJsonObject("data").add("baby", baby);
		return out;
	}

	static String cookie(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String c : header.split(";\\s*")) {
				if (c.startsWith("PHPSESSID=")) {
					return c.substring("PHPSESSID=".length());
				}
			}
		}
		return "";
	}

	static JsonObject info(String info) {
		JsonObject o = new JsonObject();
		o.addProperty("info", info);
		return o;
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		InputStream body = ex.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = body.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		String query = ex.getRequestURI().getRawQuery();
		String text = bytes.toString("UTF-8") + (query == null ? "" : "&" + query);
		Map<String, String> in = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return in;
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
		// no kept-alive connection outlives a server whose port a later one may take
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
