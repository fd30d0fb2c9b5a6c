/*
 * Stand-in for the app's backend (the /index.php/Api/... routes and /Public/... files of HttpUrls):
 * an HTTP server on 127.0.0.1 whose state lives in memory, seeded at start from a data folder
 * (brands.json, colors.json, device.json, Public/). Users start empty. Every answer is JSON with
 * "errcode" (0 = success); times are in seconds. A sent verification code is printed in the log.
 * Parameters sent under an empty name are ignored. This file holds the core and the account, car
 * and device routes; BackendMedia adds the media routes.
 *
 * Error codes (errcode 0 = success):
 * 102: login: no account has this login name (its phone number or e-mail address).
 * 103: login: u_pwd is not the MD5 of the account's password.
 * 104: getCode for registering (sms_type 1) or for a new e-mail (sms_type 2): an account already has this name.
 * 105: register / findpwd: the password is empty.
 * 107: register / findpwd: the two passwords differ.
 * 108: register / findpwd: no unused code was sent for this name (getCode sms_type 1 / 3).
 * 109: register / findpwd: the code is not the one sent.
 * 112: getCode / register / setEmail: the name is no phone number of 11 digits (type 1) or e-mail address (type 2, and every new e-mail).
 * 113: getCode for a new password (sms_type 3): no account has this name.
 * 115: getCode / register / setEmail: the login name (the new address) is empty.
 * 116: findpwd: no account has this login name.
 * 118: register / findpwd / setEmail: the verification code is empty.
 * 122: setEmail: the code is not the one sent to the new address (getCode sms_type 2), or none was sent.
 * 123: setEmail: u_email is not the account's current address ("" when it has none).
 * 200: uid names no account (setEmail, setUserinfo, sosInfo, setSos, addMessage, logout, userCarList, bind_out).
 * 204: bind_out: carid names no car of this uid; delCar: id names no car.
 * 209: bindTach: carid names no car of this uid.
 * 214: createCar: uid names no account.
 * 215: createCar / editCar: car_number is empty.
 * 216: createCar: the account has 10 cars already.
 * 217: editCar: id names no car (AddCarActivity sends the id under an empty name, so it never arrives).
 * 218: createCar / editCar: another car has this car_number.
 * 220: setEmail: another account has the new address as its login name.
 * 601: bind_out: machine_id is not the chat account of the device bound to the car (or none is bound).
 * 702: bindTach: mid names no device.
 * 703: bindTach: password is not the device's password.
 * 705: bindTach: the device is bound to another car.
 * 801: getCode: a code for this name and sms_type was sent less than 60 seconds ago.
 */
package com.pridero.dvr.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

	public interface Route {
		JSONObject handle(Request request) throws Exception;
	}

	/** The parameters of one request: form fields and query (params), uploaded files (files). */
	public static final class Request {
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, File> files = new LinkedHashMap<>();

		/** The value sent under name, or null when absent. */
		public String param(String name) {
			return params.get(name);
		}
	}

	private static final int MAX_CARS = 10;
	private static final long CODE_INTERVAL_MS = 60_000;
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	public final Map<String, JSONObject> users = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, JSONObject> cars = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, JSONObject> devices = Collections.synchronizedMap(new LinkedHashMap<>());

	/** A verification code sent for one name and sms_type. */
	private record Code(String value, long sentAt) {
	}

	private final Map<String, Code> codes = new LinkedHashMap<>();
	private final Map<String, JSONObject> sos = new LinkedHashMap<>();
	private final JSONArray brands = new JSONArray();
	private final JSONArray colors = new JSONArray();
	private final Random random = new Random();
	private int nextUid = 1;
	private int nextCarId = 1;

	private final Map<String, Route> routes = new ConcurrentHashMap<>();
	private final AtomicInteger uploads = new AtomicInteger();
	private final File dataDir;
	private final Path root;
	private final File publicDir;
	private final HttpServer http;
	private final ExecutorService executor;

	private BackendServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		root = Files.createTempDirectory("dvr-backend");
		publicDir = root.resolve("Public").toFile();
		File seedPublic = new File(dataDir, "Public");
		if (seedPublic.isDirectory()) {
			copyTree(seedPublic.toPath(), publicDir.toPath());
		} else {
			publicDir.mkdirs();
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "backend-stand-in");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", this::exchange);
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port), seeded from dataDir. */
	public static BackendServer start(int port, File dataDir) throws IOException {
		BackendServer server = new BackendServer(port, dataDir);
		try {
			server.seed();
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed data in " + dataDir, e);
		}
		server.installRoutes();
		BackendMedia.install(server);
		server.http.start();
		server.log("backend stand-in at " + server.baseUrl() + ", data " + dataDir);
		return server;
	}

	/** Arguments: [port (default 8080)] [data dir (default stubs/data)]; prints the base URL. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
		BackendServer server = start(port, dataDir);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println(server.baseUrl());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port();
	}

	public File dataDir() {
		return dataDir;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		try (Stream<Path> paths = Files.walk(root)) {
			paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		} catch (IOException e) {
			log("could not remove " + root + ": " + e);
		}
	}

	public void route(String path, Route route) {
		routes.put(path, route);
	}

	public File publicDir() {
		return publicDir;
	}

	public String publicUrl(String relativePath) {
		return baseUrl() + "/Public/" + relativePath;
	}

	/** Copies an uploaded file to publicDir/subdir under a new name; returns its public URL. */
	public String store(File upload, String subdir) {
		String name = uploads.incrementAndGet() + "-" + upload.getName();
		File target = new File(new File(publicDir, subdir), name);
		try {
			target.getParentFile().mkdirs();
			Files.copy(upload.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("could not store " + upload, e);
		}
		return publicUrl(subdir + "/" + name);
	}

	public static JSONObject reply(int errcode) {
		try {
			return new JSONObject().put("errcode", errcode);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the server printed, in order (a run or test reads a sent code here, as a user reads the SMS). */
	public final List<String> logLines = Collections.synchronizedList(new ArrayList<>());

	public void log(String line) {
		logLines.add(line);
		System.out.println("[backend] " + line);
	}

	// ---------------------------------------------------------------- seed

	private void seed() throws IOException, JSONException {
		JSONArray brandSeed = new JSONArray(read("brands.json"));
		List<JSONObject> sorted = new ArrayList<>();
		for (int i = 0; i < brandSeed.length(); i++) {
			sorted.add(brandSeed.getJSONObject(i));
		}
		sorted.sort(Comparator.comparing((JSONObject b) -> b.optString("car_index"))
				.thenComparing(b -> b.optString("car_name")));
		for (JSONObject b : sorted) {
			brands.put(b);
		}
		JSONArray colorSeed = new JSONArray(read("colors.json"));
		for (int i = 0; i < colorSeed.length(); i++) {
			colors.put(colorSeed.getJSONObject(i));
		}
		JSONObject device = new JSONObject(read("device.json"));
		device.put("car_id", "");
		devices.put(device.getString("tach_id"), device);
	}

	private String read(String name) throws IOException {
		return Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void exchange(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/Public/")) {
				exchange.getRequestBody().readAllBytes();
				serveFile(exchange, path.substring("/Public/".length()));
				return;
			}
			Route route = routes.get(path);
			Request request = parse(exchange);
			if (route == null) {
				log(exchange.getRequestMethod() + " " + path + ": no such route");
				send(exchange, 404, "text/plain; charset=UTF-8", "no such route".getBytes(StandardCharsets.UTF_8));
				return;
			}
			JSONObject answer;
			try {
				synchronized (this) {
					answer = route.handle(request);
				}
			} catch (Exception e) {
				log(path + " failed: " + e);
				e.printStackTrace(System.out);
				send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				return;
			}
			log(path + " " + request.params.keySet() + request.files.keySet() + " -> errcode "
					+ answer.optInt("errcode"));
			send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange, String relative) throws IOException {
		Path base = publicDir.toPath().normalize();
		Path file = base.resolve(relative).normalize();
		if (!file.startsWith(base) || !Files.isRegularFile(file)) {
			log("/Public/" + relative + ": no such file");
			send(exchange, 404, "text/plain; charset=UTF-8", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, contentType(file.getFileName().toString()), Files.readAllBytes(file));
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		String extension = lower.substring(lower.lastIndexOf('.') + 1);
		switch (extension) {
		case "png":
			return "image/png";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "txt":
			return "text/plain; charset=UTF-8";
		case "json":
			return "application/json; charset=UTF-8";
		case "mp4":
			return "video/mp4";
		default:
			return "application/octet-stream";
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Query string, then a form-urlencoded or multipart/form-data body. */
	private Request parse(HttpExchange exchange) throws IOException {
		Request request = new Request();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			parseForm(query, request);
		}
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		Headers headers = exchange.getRequestHeaders();
		String type = headers.getFirst("Content-Type");
		if (type == null || body.length == 0) {
			return request;
		}
		String lower = type.toLowerCase();
		if (lower.startsWith("application/x-www-form-urlencoded")) {
			parseForm(new String(body, StandardCharsets.UTF_8), request);
		} else if (lower.startsWith("multipart/form-data")) {
			String boundary = attribute(type, "boundary");
			if (boundary == null) {
				throw new IOException("multipart body without a boundary");
			}
			parseMultipart(body, boundary, request);
		}
		return request;
	}

	private static void parseForm(String form, Request request) {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			if (!name.isEmpty()) {
				request.params.put(name, value);
			}
		}
	}

	private void parseMultipart(byte[] body, String boundary, Request request) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				throw new IOException("multipart body without a closing delimiter");
			}
			int split = indexOf(body, headEnd, start);
			if (split < 0 || split > next) {
				throw new IOException("multipart part without headers");
			}
			String head = new String(body, start, split - start, StandardCharsets.UTF_8);
			int contentStart = split + headEnd.length;
			int contentEnd = Math.max(contentStart, next - 2); // CRLF before the next delimiter
			String disposition = null;
			for (String line : head.split("\r\n")) {
				if (line.toLowerCase().startsWith("content-disposition:")) {
					disposition = line;
				}
			}
			String name = disposition == null ? null : attribute(disposition, "name");
			String fileName = disposition == null ? null : attribute(disposition, "filename");
			if (name != null && !name.isEmpty()) {
				if (fileName == null) {
					request.params.put(name, new String(body, contentStart, contentEnd - contentStart,
							StandardCharsets.UTF_8));
				} else if (!fileName.isEmpty()) {
					File dir = root.resolve("uploads").resolve(String.valueOf(uploads.incrementAndGet())).toFile();
					dir.mkdirs();
					File file = new File(dir, safeName(fileName));
					Files.write(file.toPath(), Arrays.copyOfRange(body, contentStart, contentEnd));
					request.files.put(name, file);
				}
			}
			at = next;
		}
	}

	/** The value of attribute name in a header value such as {@code form-data; name="a"; filename="b"}. */
	private static String attribute(String header, String name) {
		String[] pieces = header.split(";");
		for (int i = 1; i < pieces.length; i++) {
			String piece = pieces[i].trim();
			int eq = piece.indexOf('=');
			if (eq > 0 && piece.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String value = piece.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				return value;
			}
		}
		return null;
	}

	private static String safeName(String fileName) {
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return name.isEmpty() || name.startsWith(".") ? "file" + name : name;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- helpers

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The account whose phone number or e-mail address is name, or null. */
	private JSONObject account(String name) {
		if (empty(name)) {
			return null;
		}
		for (JSONObject user : users.values()) {
			if (name.equals(user.optString("u_phone")) || name.equals(user.optString("u_email"))) {
				return user;
			}
		}
		return null;
	}

	private JSONObject user(Request request) {
		String uid = request.param("uid");
		return uid == null ? null : users.get(uid);
	}

	/** 112 unless name fits type: "1" = 11 digits, "2" = an e-mail address. */
	private static boolean validName(String name, String type) {
		return ("1".equals(type) && name.matches("\\d{11}")) || ("2".equals(type) && name.matches(EMAIL));
	}

	/** A name now belongs to an account: codes to register it or to take it as new e-mail are void. */
	private void nameTaken(String name) {
		codes.remove("1:" + name);
		codes.remove("2:" + name);
	}

	private static JSONObject body(JSONObject reply, Object body) throws JSONException {
		return reply.put("body", body);
	}

	// ---------------------------------------------------------------- routes

	private void installRoutes() {
		route("/index.php/Api/Login/login", this::login);
		route("/index.php/Api/Login/register", this::register);
		route("/index.php/Api/Login/getCode", this::getCode);
		route("/index.php/Api/Login/findpwd", this::findpwd);
		route("/index.php/Api/Login/logout", this::logout);
		route("/index.php/Api/User/setEmail", this::setEmail);
		route("/index.php/Api/User/setUserinfo", this::setUserinfo);
		route("/index.php/Api/User/sosInfo", this::sosInfo);
		route("/index.php/Api/User/setSos", this::setSos);
		route("/index.php/Api/User/addMessage", this::addMessage);
		route("/index.php/Api/User/carLogoList", this::carLogoList);
		route("/index.php/Api/User/carColor", this::carColor);
		route("/index.php/Api/User/userCarList", this::userCarList);
		route("/index.php/Api/User/createCar", this::createCar);
		route("/index.php/Api/User/editCar", this::editCar);
		route("/index.php/Api/User/delCar", this::delCar);
		route("/index.php/Api/User/bindTach", this::bindTach);
		route("/index.php/Api/User/bind_out", this::bindOut);
	}

	/** LOGINURL (LoginActivity, SplashActivity): login_name, u_pwd (MD5), key; body = the profile. */
	private JSONObject login(Request request) throws JSONException {
		JSONObject user = account(request.param("login_name"));
		if (user == null) {
			return reply(102);
		}
		if (!user.getString("u_pwd").equalsIgnoreCase(String.valueOf(request.param("u_pwd")))) {
			return reply(103);
		}
		return body(reply(0), new JSONObject(user.toString()));
	}

	/** GETCODEURL (RegistActivity, PwdrecoveryActivity, PersonalMailSet): login_name, type, sms_type. */
	private JSONObject getCode(Request request) {
		String name = request.param("login_name");
		String smsType = request.param("sms_type");
		if (empty(name)) {
			return reply(115);
		}
		if (!validName(name, request.param("type"))) {
			return reply(112);
		}
		if (("1".equals(smsType) || "2".equals(smsType)) && account(name) != null) {
			return reply(104);
		}
		if ("3".equals(smsType) && account(name) == null) {
			return reply(113);
		}
		String key = smsType + ":" + name;
		Code last = codes.get(key);
		long nowMs = System.currentTimeMillis();
		if (last != null && nowMs - last.sentAt() < CODE_INTERVAL_MS) {
			return reply(801);
		}
		String code = String.valueOf(1000 + random.nextInt(999000));
		codes.put(key, new Code(code, nowMs));
		log("code for " + name + ": " + code + " (sms_type " + smsType + ")");
		return reply(0);
	}

	/** Checks the code sent for smsType and name: 0, 118, 108 or 109. */
	private int checkCode(String smsType, String name, String code) {
		if (empty(code)) {
			return 118;
		}
		Code sent = codes.get(smsType + ":" + name);
		if (sent == null) {
			return 108;
		}
		return sent.value().equals(code) ? 0 : 109;
	}

	/** REGISTERURL (RegistActivity): login_name, u_pwd, u_pwd2 (plain), code, type; stores MD5(u_pwd). */
	private JSONObject register(Request request) throws JSONException {
		String name = request.param("login_name");
		String type = request.param("type");
		String pwd = request.param("u_pwd");
		if (empty(name)) {
			return reply(115);
		}
		if (!validName(name, type)) {
			return reply(112);
		}
		if (empty(pwd)) {
			return reply(105);
		}
		if (!pwd.equals(request.param("u_pwd2"))) {
			return reply(107);
		}
		int check = checkCode("1", name, request.param("code"));
		if (check != 0) {
			return reply(check);
		}
		// getCode gives no register code for a taken name, and taking a name voids its codes.
		String uid = String.valueOf(nextUid++);
		JSONObject user = new JSONObject().put("uid", uid).put("u_name", name).put("u_pwd", md5(pwd))
				.put("u_phone", "1".equals(type) ? name : "").put("u_email", "2".equals(type) ? name : "")
				.put("u_weixin", "").put("u_sex", "2").put("u_old", "").put("u_avator", "").put("u_detail", "")
				.put("create_time", now()).put("u_huaixin", "user" + uid);
		users.put(uid, user);
		nameTaken(name);
		log("registered " + name + " as uid " + uid);
		return reply(0);
	}

	/** FINDPWDURL (PwdrecoveryActivity): login_name, code, new_pwd, new_pwd2 (plain). */
	private JSONObject findpwd(Request request) throws JSONException {
		String name = request.param("login_name");
		JSONObject user = account(name);
		String pwd = request.param("new_pwd");
		if (user == null) {
			return reply(116);
		}
		if (empty(pwd)) {
			return reply(105);
		}
		if (!pwd.equals(request.param("new_pwd2"))) {
			return reply(107);
		}
		int check = checkCode("3", name, request.param("code"));
		if (check != 0) {
			return reply(check);
		}
		user.put("u_pwd", md5(pwd));
		codes.remove("3:" + name);
		log("new password for uid " + user.getString("uid"));
		return reply(0);
	}

	/** EXITLOGIN (SettingActivity): uid. */
	private JSONObject logout(Request request) {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		log("logout of uid " + user.optString("uid"));
		return reply(0);
	}

	/** MODIFY_MAIL_URL (PersonalMailSet): uid, new_email, u_email (the current one), code. */
	private JSONObject setEmail(Request request) throws JSONException {
		JSONObject user = user(request);
		String address = request.param("new_email");
		if (user == null) {
			return reply(200);
		}
		if (empty(address)) {
			return reply(115);
		}
		if (!address.matches(EMAIL)) {
			return reply(112);
		}
		if (!user.getString("u_email").equals(request.param("u_email"))) {
			return reply(123);
		}
		JSONObject owner = account(address);
		if (owner != null && owner != user) {
			return reply(220);
		}
		String code = request.param("code");
		if (empty(code)) {
			return reply(118);
		}
		Code sent = codes.get("2:" + address);
		if (sent == null || !sent.value().equals(code)) {
			return reply(122);
		}
		user.put("u_email", address);
		nameTaken(address);
		log("uid " + user.getString("uid") + " has e-mail " + address);
		return reply(0);
	}

	/** SETUSERINFO_URL (PersonalAlter, multipart): uid, u_name, u_sex, u_old, u_detail, file (the avatar). */
	private JSONObject setUserinfo(Request request) throws JSONException {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		for (String field : new String[] {"u_name", "u_sex", "u_old", "u_detail"}) {
			String value = request.param(field);
			if (value != null) {
				user.put(field, value);
			}
		}
		File avatar = request.files.get("file");
		if (avatar != null) {
			user.put("u_avator", store(avatar, "avatar"));
		}
		return reply(0);
	}

	private static final String[] SOS_FIELDS = {"u_sos_name1", "u_sos_phone1", "u_sos_email1", "u_sos_name2",
			"u_sos_phone2", "u_sos_email2"};

	/** SOSINFO (SOSSeting): uid; body = the two contacts ("" until set). */
	private JSONObject sosInfo(Request request) throws JSONException {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		JSONObject contacts = sos.get(user.getString("uid"));
		JSONObject out = new JSONObject();
		for (String field : SOS_FIELDS) {
			out.put(field, contacts == null ? "" : contacts.optString(field));
		}
		return body(reply(0), out);
	}

	/** SOS_SET_URL (SOSSeting): uid and the six u_sos_* fields. */
	private JSONObject setSos(Request request) throws JSONException {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		JSONObject contacts = new JSONObject();
		for (String field : SOS_FIELDS) {
			String value = request.param(field);
			contacts.put(field, value == null ? "" : value);
		}
		sos.put(user.getString("uid"), contacts);
		return reply(0);
	}

	/** ADDMESSAGE (YijianFankuiActivity): uid, message. */
	private JSONObject addMessage(Request request) throws JSONException {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		String message = request.param("message");
		log("feedback from uid " + user.getString("uid") + ": " + message);
		return reply(0);
	}

	/** CARBRANDURL (AddCarByBrand): body = [{car_index, module: [{car_name, car_logo, car_index}]}] by car_index. */
	private JSONObject carLogoList(Request request) throws JSONException {
		JSONArray body = new JSONArray();
		JSONObject group = null;
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			String index = brand.getString("car_index");
			if (group == null || !group.getString("car_index").equals(index)) {
				group = new JSONObject().put("car_index", index).put("module", new JSONArray());
				body.put(group);
			}
			group.getJSONArray("module").put(new JSONObject().put("car_index", index)
					.put("car_name", brand.getString("car_name"))
					.put("car_logo", publicUrl(brand.getString("car_logo"))));
		}
		return body(reply(0), body);
	}

	/** CARCOLORURL (PlusCarColorActivity): body = [{code_desc}]. */
	private JSONObject carColor(Request request) throws JSONException {
		return body(reply(0), new JSONArray(colors.toString()));
	}

	private List<JSONObject> carsOf(String uid) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject car : cars.values()) {
			if (car.optString("uid").equals(uid)) {
				found.add(car);
			}
		}
		return found;
	}

	/** The car with this id owned by uid, or null. */
	private JSONObject carOf(String carId, String uid) {
		JSONObject car = carId == null ? null : cars.get(carId);
		return car != null && uid != null && car.optString("uid").equals(uid) ? car : null;
	}

	private boolean numberTaken(String number, String exceptCarId) {
		for (JSONObject car : cars.values()) {
			if (car.optString("car_number").equals(number) && !car.optString("id").equals(exceptCarId)) {
				return true;
			}
		}
		return false;
	}

	/** USERCARLIST (PersonalCenterActivity): uid; body = the user's cars. */
	private JSONObject userCarList(Request request) throws JSONException {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		JSONArray body = new JSONArray();
		for (JSONObject car : carsOf(user.getString("uid"))) {
			body.put(new JSONObject(car.toString()));
		}
		return body(reply(0), body);
	}

	private static final String[] CAR_FIELDS = {"car_name", "car_type_num", "car_color", "car_number", "car_cert",
			"car_engine_num", "car_year", "car_volume"};

	/** Sets the car fields sent, and car_avator from an uploaded file or a string part. */
	private void setCarFields(JSONObject car, Request request) throws JSONException {
		for (String field : CAR_FIELDS) {
			String value = request.param(field);
			if (value != null) {
				car.put(field, value);
			}
		}
		File avatar = request.files.get("car_avator");
		if (avatar != null) {
			car.put("car_avator", store(avatar, "car"));
		} else if (request.param("car_avator") != null) {
			car.put("car_avator", request.param("car_avator"));
		}
	}

	/** ADDCAR (AddCarActivity, multipart): uid, car_color, car_engine_num, car_number, car_type_num, car_volume, car_avator. */
	private JSONObject createCar(Request request) throws JSONException {
		JSONObject user = user(request);
		String number = request.param("car_number");
		if (user == null) {
			return reply(214);
		}
		if (empty(number)) {
			return reply(215);
		}
		if (carsOf(user.getString("uid")).size() >= MAX_CARS) {
			return reply(216);
		}
		if (numberTaken(number, null)) {
			return reply(218);
		}
		String id = String.valueOf(nextCarId++);
		JSONObject car = new JSONObject().put("id", id).put("uid", user.getString("uid")).put("car_avator", "")
				.put("car_tach_id", "").put("car_hx", "").put("create_time", now());
		for (String field : CAR_FIELDS) {
			car.put(field, "");
		}
		setCarFields(car, request);
		cars.put(id, car);
		log("car " + id + " (" + number + ") created for uid " + user.getString("uid"));
		return reply(0);
	}

	/** EDITCAR (AddCarActivity "edit", multipart): id and the fields of createCar. */
	private JSONObject editCar(Request request) throws JSONException {
		String id = request.param("id");
		JSONObject car = id == null ? null : cars.get(id);
		String number = request.param("car_number");
		if (car == null) {
			return reply(217);
		}
		if (number != null && number.isEmpty()) {
			return reply(215);
		}
		if (number != null && numberTaken(number, id)) {
			return reply(218);
		}
		setCarFields(car, request);
		log("car " + id + " edited");
		return reply(0);
	}

	/** Removes the binding between a car and its device. */
	private void unbind(JSONObject car) throws JSONException {
		JSONObject device = devices.get(car.optString("car_tach_id"));
		if (device != null && device.optString("car_id").equals(car.getString("id"))) {
			device.put("car_id", "");
		}
		car.put("car_tach_id", "").put("car_hx", "");
	}

	/** DELETECAR (CarManage): id. */
	private JSONObject delCar(Request request) throws JSONException {
		String id = request.param("id");
		JSONObject car = id == null ? null : cars.get(id);
		if (car == null) {
			return reply(204);
		}
		unbind(car);
		cars.remove(id);
		log("car " + id + " deleted");
		return reply(0);
	}

	/** BINDTACH (BindChezaiyi, multipart): carid, mid, password, uid; body.huaixing = the device's chat account. */
	private JSONObject bindTach(Request request) throws JSONException {
		JSONObject car = carOf(request.param("carid"), request.param("uid"));
		String mid = request.param("mid");
		JSONObject device = mid == null ? null : devices.get(mid);
		if (car == null) {
			return reply(209);
		}
		if (device == null) {
			return reply(702);
		}
		if (!device.getString("tach_pwd").equals(request.param("password"))) {
			return reply(703);
		}
		String boundTo = device.optString("car_id");
		if (!boundTo.isEmpty() && !boundTo.equals(car.getString("id"))) {
			return reply(705);
		}
		unbind(car);
		device.put("car_id", car.getString("id"));
		car.put("car_tach_id", mid).put("car_hx", device.getString("huaixing"));
		log("device " + mid + " bound to car " + car.getString("id"));
		return body(reply(0), new JSONObject().put("huaixing", device.getString("huaixing")));
	}

	/** UNBINDTACH (CarManage): carid, machine_id (the device's chat account), uid. */
	private JSONObject bindOut(Request request) throws JSONException {
		JSONObject user = user(request);
		if (user == null) {
			return reply(200);
		}
		JSONObject car = carOf(request.param("carid"), user.getString("uid"));
		if (car == null) {
			return reply(204);
		}
		String machine = request.param("machine_id");
		if (car.optString("car_hx").isEmpty() || !car.optString("car_hx").equals(machine)) {
			return reply(601);
		}
		log("device " + car.optString("car_tach_id") + " unbound from car " + car.getString("id"));
		unbind(car);
		return reply(0);
	}
}
