// Stand-in for LeanCloud's REST service, which can't be had here: a small HTTP server on loopback
// that keeps objects in memory and answers only the calls the app's LeanCloud SDK makes: create,
// update and query objects, and request and verify an SMS login code (printed here, as the SMS).
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class LeanCloudServer {
	private final HttpServer server;
	private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
	private final Map<String, List<String>> smsCodes = new HashMap<>();
	private final Random random = new Random();

	public LeanCloudServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	// the stored objects of a class
	public synchronized List<JSONObject> objects(String className)
	{
		return new ArrayList<>(table(className).values());
	}

	// the codes sent to a phone, the last one in force
	public synchronized List<String> smsCodes(String phone)
	{
		return new ArrayList<>(smsCodes.getOrDefault(phone, new ArrayList<>()));
	}

	private Map<String, JSONObject> table(String className)
	{
		return classes.computeIfAbsent(className, name -> new HashMap<>());
	}

	/**
	 * Requests are never checked for the LeanCloud app id or key headers here, unlike the real
	 * service, which rejects a request without them.
	 */
	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().replaceFirst("^/1\\.1/", "").split("/", -1);
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = iso.format(new Date());
		int status = 200;
		JSONObject answer = new JSONObject();
		if (path[0].equals("classes") && path.length == 2 && method.equals("POST")) {
			String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
			body.put("objectId", objectId);
			body.put("createdAt", now);
			body.put("updatedAt", now);
			table(path[1]).put(objectId, body);
			status = 201;
			answer.put("objectId", objectId);
			answer.put("createdAt", now);
		} else if (path[0].equals("classes") && path.length == 3 && method.equals("PUT")
				&& table(path[1]).containsKey(path[2])) {
			JSONObject object = table(path[1]).get(path[2]);
			// Fields are stored as sent, so an __op operation such as Increment is stored as that
			// object rather than applied as LeanCloud would.
			object.putAll(body);
			object.put("updatedAt", now);
			answer.put("objectId", path[2]);
			answer.put("updatedAt", now);
		} else if (path[0].equals("classes") && path.length == 2 && method.equals("GET")) {
			JSONObject where = new JSONObject();
			String query = exchange.getRequestURI().getRawQuery();
			for (String parameter : query == null ? new String[0] : query.split("&")) {
				if (parameter.startsWith("where=")) {
					where = JSON.parseObject(URLDecoder.decode(parameter.substring(6), StandardCharsets.UTF_8));
				}
			}
			List<JSONObject> results = new ArrayList<>();
			for (JSONObject object : table(path[1]).values()) {
				// Only plain equal values in where match here; a field given an operator such as
				// $gt matches no object, and limit, order and other parameters are ignored, unlike
				// LeanCloud.
				if (object.entrySet().containsAll(where.entrySet())) {
					results.add(object);
				}
			}
			answer.put("results", results);
		} else if (path[0].equals("requestSmsCode") && method.equals("POST")) {
			String phone = body.getString("mobilePhoneNumber");
			String code = String.format("%06d", random.nextInt(1000000));
			// Codes never expire here, whatever ttl says.
			smsCodes.computeIfAbsent(phone, number -> new ArrayList<>()).add(code);
			System.out.println("SMS to " + phone + ": " + body.getString("name") + " " + body.getString("op")
					+ " code " + code + ", valid " + body.getString("ttl") + " minutes");
		} else if (path[0].equals("verifySmsCode") && path.length == 2 && method.equals("POST")) {
			List<String> codes = smsCodes(body.getString("mobilePhoneNumber"));
			if (codes.isEmpty() || !codes.get(codes.size() - 1).equals(path[1])) {
				status = 400;
				answer.put("code", 603);
				answer.put("error", "Invalid SMS code.");
			}
		} else {
			status = 404;
			answer.put("code", 101);
			answer.put("error", "Not found: " + method + " " + exchange.getRequestURI());
		}
		byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
