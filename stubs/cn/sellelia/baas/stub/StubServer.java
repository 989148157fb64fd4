/*
 * Answers each request in handle, which sends it to route: route reads the model from the third
 * path segment with its last letter cut off, parses the query's filter and the JSON body, and
 * picks list, create, merge, findOne, count, account, delete, get, replace, download, link or
 * relation reads by method and path length. Reads go through select, which filters with matches
 * and test, sorts, pages and shapes each record, while shape and related follow the RELATIONS
 * table through linked. All tables, sessions and file bytes stay in memory for the server's life,
 * and every new id comes from one counter shared by all models. Any RuntimeException becomes a
 * JSON error reply, with status 400 unless it is a Failure.
 */
package cn.sellelia.baas.stub;

/*
 * A stand-in for the SDK's back-end REST service, not the service itself: a small server on the
 * JDK's com.sun.net.httpserver that keeps its records in memory and answers the requests the SDK
 * sends, written from what the SDK sends and reads. Paths are /<root>/<version>/<Model>s[/more];
 * each model is a table of JSON records with string ids. Started by the tests on a free port, or
 * alone (main) on port 3000, which the SDK's default settings point at.
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer implements HttpHandler {

	/**
	 * Relations: model, name, kind, target model, key[, link model, link's target key]. "one": the
	 * target whose id is the record's key; "ids": the targets whose ids are in the record's key
	 * list; "many": the targets whose key is the record's id; "through": the targets named by the
	 * link records whose key is the record's id; "via": the targets of the relation named last, on
	 * the model before it, of each record of the relation named by key; "up": the chain of targets
	 * named by key, root first.
	 */
	private static final String[][] RELATIONS = {
		{"Student", "user", "one", "User", "userId"},
		{"Teacher", "user", "one", "User", "userId"},
		{"Parent", "user", "one", "User", "userId"},
		{"Class", "grade", "one", "Grade", "gradeId"},
		{"Class", "school", "one", "School", "schoolId"},
		{"Class", "classTeacher", "one", "Teacher", "classTeacherId"},
		{"Grade", "school", "one", "School", "schoolId"},
		{"Student", "class", "one", "Class", "classId"},
		{"User", "roles", "ids", "Role", "roleIds"},
		{"Class", "students", "many", "Student", "classId"},
		{"School", "classes", "many", "Class", "schoolId"},
		{"Class", "teachers", "through", "Teacher", "classId", "ClassTeacher", "teacherId"},
		{"Teacher", "classes", "through", "Class", "teacherId", "ClassTeacher", "classId"},
		{"Student", "parents", "through", "Parent", "childId", "ParentChild", "parentId"},
		{"Parent", "children", "through", "Student", "parentId", "ParentChild", "childId"},
		{"User", "apps", "through", "App", "userId", "AppUser", "appId"},
		{"App", "users", "through", "User", "appId", "AppUser", "userId"},
		{"Class", "parents", "via", "Parent", "students", "Student", "parents"},
		{"Region", "getParentsInfo", "up", "Region", "parentId"},
	};

	/** Records that take their "userId" as their id. */
	private static final List<String> USER_ROLES = Arrays.asList("Student", "Teacher", "Parent");

	private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
	/** Live session tokens and the id of the user each belongs to. */
	private final Map<String, String> sessions = new HashMap<>();
	/** The bytes of each uploaded file, by file id. */
	private final Map<String, byte[]> blobs = new HashMap<>();
	private int lastId = 0;
	private HttpServer server;

	public static StubServer start(int port) throws IOException {
		StubServer stub = new StubServer();
		stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		stub.server.createContext("/", stub);
		stub.server.start();
		return stub;
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
		System.out.println("stand-in server on http://localhost:" + stub.getPort() + "/api/v1");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** An error reply: {"error": {"statusCode": status, "message": message}}. */
	private static class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object reply;
		try {
			reply = route(ex);
		} catch (RuntimeException e) {
			status = e instanceof Failure ? ((Failure) e).status : 400;
			Map<String, Object> error = new HashMap<>();
			error.put("statusCode", status);
			error.put("message", String.valueOf(e.getMessage()));
			reply = Collections.singletonMap("error", error);
		}
		boolean bytes = reply instanceof byte[];
		byte[] out = bytes ? (byte[]) reply : JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", bytes ? "application/octet-stream" : "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private Object route(HttpExchange ex) throws IOException {
		List<String> path = new ArrayList<>();
		for (String segment : ex.getRequestURI().getPath().split("/")) {
			if (!segment.isEmpty()) {
				path.add(segment);
			}
		}
		if (path.size() < 3) {
			throw new Failure(404, "no model in " + ex.getRequestURI().getPath());
		}
		String model = path.get(2).substring(0, path.get(2).length() - 1);
		List<String> rest = path.subList(3, path.size());
		String method = ex.getRequestMethod();
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		JSONObject filter = params.containsKey("filter") ? JSON.parseObject(params.get("filter")) : new JSONObject();
		byte[] raw = read(ex.getRequestBody());
		if ("File".equals(model) && "POST".equals(method) && rest.isEmpty()) {
			return upload(ex, raw);
		}
		JSONObject body = raw.length == 0 ? new JSONObject() : JSON.parseObject(new String(raw, StandardCharsets.UTF_8));
		Map<String, JSONObject> table = table(model);

		if (rest.isEmpty()) {
			if ("GET".equals(method)) {
				return select(model, table.values(), filter);
			}
			JSONObject old = table.get(body.getString("id"));
			if ("POST".equals(method) || old == null) {
				return create(model, body, ex.getRequestHeaders().getFirst("KW-App-Id"));
			}
			return merge(old, body);
		}
		String id = rest.get(0);
		if (rest.size() == 1 && "GET".equals(method) && "findOne".equals(id)) {
			List<JSONObject> found = select(model, table.values(), filter);
			if (found.isEmpty()) {
				throw new Failure(404, model + " not found");
			}
			return found.get(0);
		}
		if (rest.size() == 1 && "GET".equals(method) && "count".equals(id)) {
			filter = new JSONObject();
			filter.put("where", params.containsKey("where") ? JSON.parseObject(params.get("where")) : null);
			return count(select(model, table.values(), filter).size());
		}
		if (rest.size() == 1 && "POST".equals(method) && "User".equals(model)) {
			return account(id, body, params, ex.getRequestHeaders().getFirst("KW-Session-Token"));
		}
		if (rest.size() == 1 && "DELETE".equals(method)) {
			if ("File".equals(model)) {
				blobs.remove(id);
			}
			return count(table.remove(id) == null ? 0 : 1);
		}
		JSONObject record = find(model, id);
		if (rest.size() == 1) {
			if ("PATCH".equals(method)) {
				return merge(record, body);
			}
			if ("PUT".equals(method)) {
				record.clear();
				return merge(record, body).fluentPut("id", id);
			}
			return shape(model, record, filter);
		}
		String name = rest.get(1);
		if ("File".equals(model) && "download".equals(name)) {
			return blobs.get(id);
		}
		if (rest.size() == 4 && "rel".equals(rest.get(2)) && ("PUT".equals(method) || "DELETE".equals(method))) {
			return link(method, relation(model, name), record, rest.get(3), body);
		}
		Object related = related(model, record, name, filter);
		if (rest.size() == 3 && related instanceof List) {
			for (Object one : (List<?>) related) {
				if (equal(((JSONObject) one).get("id"), rest.get(2))) {
					return one;
				}
			}
			related = null;
		}
		if (related == null) {
			throw new Failure(404, model + " " + id + " has no " + name);
		}
		return related;
	}

	/** POST /Files: stores the one part of the multipart body; returns [{id, name, size, url}]. */
	private Object upload(HttpExchange ex, byte[] raw) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		String text = new String(raw, StandardCharsets.ISO_8859_1);
		int start = boundary.find() ? text.indexOf("--" + boundary.group(1)) : -1;
		int head = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
		int end = head < 0 ? -1 : text.indexOf("\r\n--" + boundary.group(1), head);
		if (end < 0) {
			throw new Failure(400, "a multipart body with one part expected");
		}
		Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(start, head));
		String id = String.valueOf(++lastId);
		JSONObject file = new JSONObject(new LinkedHashMap<String, Object>()).fluentPut("id", id)
				.fluentPut("name", name.find() ? new String(name.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "file")
				.fluentPut("size", end - head - 4)
				.fluentPut("url", "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath() + "/" + id + "/download");
		table("File").put(id, file);
		blobs.put(id, Arrays.copyOfRange(raw, head + 4, end));
		return Collections.singletonList(file);
	}

	/** PUT or DELETE .../<relation>/rel/<target id>: makes or ends the link. */
	private Object link(String method, String[] relation, JSONObject record, String targetId, JSONObject body) {
		JSONObject target = find(relation[3], targetId);
		String id = record.getString("id");
		if ("many".equals(relation[2])) {
			boolean linked = equal(target.get(relation[4]), id);
			if ("PUT".equals(method)) {
				return target.fluentPut(relation[4], id);
			}
			if (linked) {
				target.remove(relation[4]);
			}
			return count(linked ? 1 : 0);
		}
		if (!"through".equals(relation[2])) {
			throw new Failure(400, "no links on " + relation[1]);
		}
		Map<String, JSONObject> links = table(relation[5]);
		JSONObject link = null;
		int removed = 0;
		for (Iterator<JSONObject> it = links.values().iterator(); it.hasNext(); ) {
			JSONObject each = it.next();
			if (equal(each.get(relation[4]), id) && equal(each.get(relation[6]), targetId)) {
				link = each;
				if ("DELETE".equals(method)) {
					it.remove();
					removed++;
				}
			}
		}
		if ("DELETE".equals(method)) {
			return count(removed);
		}
		if (link == null) {
			link = new JSONObject().fluentPut("id", String.valueOf(++lastId));
			links.put(link.getString("id"), link);
		}
		return merge(link, body).fluentPut(relation[4], id).fluentPut(relation[6], targetId);
	}

	private static Map<String, Integer> count(int count) {
		return Collections.singletonMap("count", count);
	}

	/** Users/login, Users/logout and Users/reset. */
	private Object account(String action, JSONObject body, Map<String, String> params, String header) {
		if ("login".equals(action)) {
			for (JSONObject user : table("User").values()) {
				if (user.get("username") != null && equal(user.get("username"), body.get("username"))
						&& equal(user.get("password"), body.get("password"))) {
					String token = UUID.randomUUID().toString();
					sessions.put(token, user.getString("id"));
					return new JSONObject().fluentPut("id", token).fluentPut("userId", user.getString("id"));
				}
			}
			throw new Failure(401, "login failed");
		}
		String token = body.containsKey("access_token") ? body.getString("access_token")
				: params.containsKey("access_token") ? params.get("access_token") : header;
		if ("logout".equals(action)) {
			sessions.remove(token);
			return new JSONObject();
		}
		if (!"reset".equals(action)) {
			throw new Failure(404, "no route Users/" + action);
		}
		JSONObject user = table("User").get(sessions.get(token));
		if (user == null) {
			throw new Failure(401, "no live session");
		}
		if (!equal(user.get("password"), body.get("oldPassword"))) {
			throw new Failure(400, "wrong old password");
		}
		user.put("password", body.get("password"));
		return new JSONObject();
	}

	private JSONObject create(String model, JSONObject body, String appId) {
		String id = USER_ROLES.contains(model) ? body.getString("userId") : null;
		body.put("id", id == null || id.isEmpty() ? String.valueOf(++lastId) : id);
		if (!body.containsKey("appId") && appId != null) {
			body.put("appId", appId);
		}
		table(model).put(body.getString("id"), body);
		return body;
	}

	private static JSONObject merge(JSONObject record, JSONObject body) {
		body.remove("id");
		record.putAll(body);
		return record;
	}

	private Map<String, JSONObject> table(String model) {
		Map<String, JSONObject> table = tables.get(model);
		if (table == null) {
			tables.put(model, table = new LinkedHashMap<>());
		}
		return table;
	}

	private JSONObject find(String model, String id) {
		JSONObject record = table(model).get(id);
		if (record == null) {
			throw new Failure(404, model + " " + id + " not found");
		}
		return record;
	}

	/** The records that match the filter's where, in its order, after skip, up to limit, shaped. */
	private List<JSONObject> select(String model, Collection<JSONObject> records, JSONObject filter) {
		List<JSONObject> found = new ArrayList<>();
		Map<String, Object> where = filter.getJSONObject("where");
		for (JSONObject record : records) {
			if (where == null || matches(record, where)) {
				found.add(record);
			}
		}
		Object order = filter.get("order");
		if (order != null) {
			Comparator<JSONObject> by = null;
			for (Object key : order instanceof Collection ? (Collection<?>) order : Collections.singleton(order)) {
				final String[] parts = key.toString().trim().split("\\s+");
				Comparator<JSONObject> next = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
				next = parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
				by = by == null ? next : by.thenComparing(next);
			}
			found.sort(by);
		}
		int skip = Math.min(filter.getIntValue("skip"), found.size());
		int limit = filter.containsKey("limit") ? filter.getIntValue("limit") : found.size();
		List<JSONObject> page = new ArrayList<>();
		for (JSONObject record : found.subList(skip, Math.min(found.size(), skip + limit))) {
			page.add(shape(model, record, filter));
		}
		return page;
	}

	/** A copy of the record with the filter's fields, and its include relations added. */
	private JSONObject shape(String model, JSONObject record, JSONObject filter) {
		JSONObject out = new JSONObject(new LinkedHashMap<String, Object>());
		Map<String, Object> fields = filter.getJSONObject("fields");
		boolean only = fields != null && fields.containsValue(true);
		for (Map.Entry<String, Object> entry : record.entrySet()) {
			Object flag = fields == null ? null : fields.get(entry.getKey());
			if (only ? Boolean.TRUE.equals(flag) || "id".equals(entry.getKey()) : !Boolean.FALSE.equals(flag)) {
				out.put(entry.getKey(), entry.getValue());
			}
		}
		Object include = filter.get("include");
		if (include != null) {
			for (Object name : include instanceof Collection ? (Collection<?>) include : Collections.singleton(include)) {
				out.put(name.toString(), related(model, record, name.toString(), new JSONObject()));
			}
		}
		return out;
	}

	/** The related record (or null) or list of records, under the filter. */
	private Object related(String model, JSONObject record, String name, JSONObject filter) {
		String[] relation = relation(model, name);
		List<JSONObject> list = linked(relation, record);
		if ("one".equals(relation[2])) {
			return list.isEmpty() ? null : shape(relation[3], list.get(0), filter);
		}
		return select(relation[3], list, filter);
	}

	private static String[] relation(String model, String name) {
		for (String[] relation : RELATIONS) {
			if (relation[0].equals(model) && relation[1].equals(name)) {
				return relation;
			}
		}
		throw new Failure(404, model + " has no relation " + name);
	}

	/** The stored records the relation links to the record. */
	private List<JSONObject> linked(String[] relation, JSONObject record) {
		Map<String, JSONObject> targets = table(relation[3]);
		List<JSONObject> list = new ArrayList<>();
		if ("many".equals(relation[2])) {
			for (JSONObject target : targets.values()) {
				if (equal(target.get(relation[4]), record.get("id"))) {
					list.add(target);
				}
			}
			return list;
		}
		if ("via".equals(relation[2])) {
			for (JSONObject middle : linked(relation(relation[0], relation[4]), record)) {
				for (JSONObject target : linked(relation(relation[5], relation[6]), middle)) {
					if (!list.contains(target)) {
						list.add(target);
					}
				}
			}
			return list;
		}
		if ("up".equals(relation[2])) {
			JSONObject up = targets.get(record.getString(relation[4]));
			for (; up != null && !list.contains(up); up = targets.get(up.getString(relation[4]))) {
				list.add(0, up);
			}
			return list;
		}
		List<Object> ids = new ArrayList<>();
		if ("through".equals(relation[2])) {
			for (JSONObject link : table(relation[5]).values()) {
				if (equal(link.get(relation[4]), record.get("id"))) {
					ids.add(link.get(relation[6]));
				}
			}
		} else {
			Object key = record.get(relation[4]);
			ids.addAll(key instanceof Collection ? (Collection<?>) key : Collections.singleton(key));
		}
		for (Object id : ids) {
			JSONObject target = id == null ? null : targets.get(id.toString());
			if (target != null && !list.contains(target)) {
				list.add(target);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private boolean matches(JSONObject record, Map<String, Object> where) {
		for (Map.Entry<String, Object> entry : where.entrySet()) {
			String key = entry.getKey();
			if ("and".equals(key) || "or".equals(key)) {
				boolean any = false, all = true;
				for (Object sub : (List<?>) entry.getValue()) {
					boolean match = matches(record, (Map<String, Object>) sub);
					any |= match;
					all &= match;
				}
				if ("and".equals(key) ? !all : !any) {
					return false;
				}
			} else if (!test(record.get(key), entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	/** Whether the value meets the condition: a plain value, or {op: argument, ...}. */
	@SuppressWarnings("unchecked")
	private static boolean test(Object value, Object condition) {
		if (!(condition instanceof Map)) {
			return equal(value, condition);
		}
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) condition).entrySet()) {
			String op = entry.getKey();
			Object arg = entry.getValue();
			String negated = "neq".equals(op) ? "eq" : "nin".equals(op) ? "inq" : "nlike".equals(op) ? "like" : null;
			if (negated != null) {
				if (test(value, Collections.singletonMap(negated, arg))) {
					return false;
				}
				continue;
			}
			if (value == null && !"eq".equals(op)) {
				return false;
			}
			boolean ok;
			switch (op) {
			case "eq": ok = equal(value, arg); break;
			case "gt": ok = compare(value, arg) > 0; break;
			case "gte": ok = compare(value, arg) >= 0; break;
			case "lt": ok = compare(value, arg) < 0; break;
			case "lte": ok = compare(value, arg) <= 0; break;
			case "between":
				List<?> range = arg instanceof Map ? Arrays.asList(((Map<?, ?>) arg).get("0"), ((Map<?, ?>) arg).get("1")) : (List<?>) arg;
				ok = compare(value, range.get(0)) >= 0 && compare(value, range.get(1)) <= 0;
				break;
			case "inq":
				ok = false;
				for (Object item : (List<?>) arg) {
					ok |= equal(value, item);
				}
				break;
			case "like": ok = Pattern.matches(likePattern(arg.toString()), value.toString()); break;
			case "regexp": ok = Pattern.compile(arg.toString()).matcher(value.toString()).find(); break;
			default: throw new Failure(400, "unknown operator " + op);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** A SQL pattern as a regular expression: % any run, _ one character. */
	private static String likePattern(String like) {
		StringBuilder regex = new StringBuilder();
		for (char ch : like.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return regex.toString();
	}

	private static boolean equal(Object a, Object b) {
		return a == null || b == null ? a == b : compare(a, b) == 0;
	}

	/** As numbers when both are numbers or numeric text, else as text; null comes first. */
	private static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		Double x = number(a), y = number(b);
		return x != null && y != null ? Double.compare(x, y) : a.toString().compareTo(b.toString());
	}

	private static Double number(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		String text = value.toString().trim();
		return text.matches("-?\\d+(\\.\\d+)?") ? Double.valueOf(text) : null;
	}

	private static Map<String, String> params(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int at = pair.indexOf('=');
			if (at > 0) {
				params.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
